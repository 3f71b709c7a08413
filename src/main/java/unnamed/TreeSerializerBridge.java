/*
 * Serializes source files by unwrapping each facade SourceFile to its real object and handing that
 * list, with the output stream, to the held serializer's write method.
 */
package unnamed;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.openrewrite.gradle.RewriteReflectiveFacade;

/**
 * Reflective wrapper around an OpenRewrite TreeSerializer loaded by the facade's class loader.
 */
public class TreeSerializerBridge {
    private final Object serializer;

    final RewriteBridge facade;

    TreeSerializerBridge(RewriteBridge facade, Object serializer) {
        this.facade = facade;
        this.serializer = serializer;
    }

    public void write(Iterable<? extends RewriteReflectiveFacade.SourceFile> sourceFiles, OutputStream outputStream) {
        // The whole input is unwrapped into a list first, so nothing is written until getReal has
        // succeeded for every file.
        List<Object> items = new ArrayList<>();
        for (RewriteReflectiveFacade.SourceFile file : sourceFiles) {
            items.add(file.getReal());
        }

        // write is looked up again on each call, on the class loaded by name through the facade's
        // loader, with Iterable and OutputStream parameter types.
        try {
            (facade.getClassLoader().loadClass("org.openrewrite.TreeSerializer")
                    .getMethod("write", Iterable.class, OutputStream.class))
                    .invoke(serializer, items, outputStream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
