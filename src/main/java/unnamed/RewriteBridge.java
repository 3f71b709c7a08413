/*
 * Builds OpenRewrite objects from classes loaded by the facade's class loader and wraps each in a
 * bridge that keeps a back-reference to this facade for later reflective calls.
 */
package unnamed;

import java.nio.file.Path;
import java.util.Collection;

import org.gradle.api.Task;
import org.openrewrite.gradle.RewriteExtension;
import org.openrewrite.gradle.RewriteReflectiveFacade;

/**
 * Facade that creates OpenRewrite objects reflectively through the facade's class loader.
 */
public class RewriteBridge extends RewriteReflectiveFacade {
    public RewriteBridge(Collection classpath, RewriteExtension extension, Task gradleTask) {
        super(classpath, extension, gradleTask);
    }

    public TreeSerializerBridge newTreeSerializer() {
        try {
            // Requires the loaded TreeSerializer class to have a no-argument constructor; any
            // failure to load or create it is rethrown as a RuntimeException.
            return new TreeSerializerBridge(this, getClassLoader().loadClass("org.openrewrite.TreeSerializer").getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public GitProvenanceBridge gitProvenance(Path sourceDirectory) {
        try {
            // fromProjectDirectory is called as a static method, hence the null receiver passed to
            // invoke.
            return new GitProvenanceBridge(this, getClassLoader()
                    .loadClass("org.openrewrite.marker.GitProvenance")
                    .getMethod("fromProjectDirectory", Path.class)
                    .invoke(null, sourceDirectory));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
