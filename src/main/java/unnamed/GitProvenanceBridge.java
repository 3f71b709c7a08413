/*
 * Exposes the origin, branch and change of a GitProvenance marker held from another class loader,
 * by looking up the same-named public getter on the marker's runtime class and invoking it.
 */
package unnamed;

import org.openrewrite.gradle.RewriteReflectiveFacade;

/**
 * Reflective wrapper around an OpenRewrite GitProvenance marker.
 */
public class GitProvenanceBridge extends RewriteReflectiveFacade.Marker {
    /**
     * The raw marker object; its type is not used at compile time, so every getter reaches it only
     * through reflection.
     */
    private final Object marker;
    final RewriteBridge facade;

    public GitProvenanceBridge(RewriteBridge facade, Object marker) {
        super(facade, marker);
        this.facade = facade;
        this.marker = marker;
    }

    public String getOrigin() {
        try {
            // A failed lookup or call, or a non-String result, is rethrown as a RuntimeException
            // wrapping the cause.
            return (String) marker.getClass()
                    .getMethod("getOrigin")
                    .invoke(marker);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getBranch() {
        try {
            return (String) marker.getClass()
                    .getMethod("getBranch")
                    .invoke(marker);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String getChange() {
        try {
            return (String) marker.getClass()
                    .getMethod("getChange")
                    .invoke(marker);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
