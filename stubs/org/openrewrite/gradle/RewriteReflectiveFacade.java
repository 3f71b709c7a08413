/*
 * Stand-in for the OpenRewrite Gradle plugin's reflective facade: it loads OpenRewrite from the
 * resolved dependencies and reaches its objects by reflection. Each nested class wraps the real
 * object of that class loader.
 */
package org.openrewrite.gradle;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import org.gradle.api.Task;

/**
 * Builds its class loader on first use from the given classpath, with this class's own loader as
 * parent, and reuses it afterwards. invoke loads a class by name and calls the first public
 * constructor or method whose name and argument count fit and whose parameter types accept the
 * arguments: a null argument fits any parameter, and among primitives only boolean matches its
 * wrapper. The extension passed to the constructor is not kept. Each nested wrapper holds the
 * facade and the loaded object, and sends its calls back through invoke, so every call crosses the
 * class-loader boundary by reflection.
 */
public class RewriteReflectiveFacade {
    private final Collection<File> classpath;
    final Task task;
    private ClassLoader classLoader;

    public RewriteReflectiveFacade(Collection<File> classpath, RewriteExtension extension, Task task) {
        this.classpath = classpath;
        this.task = task;
    }

    public ClassLoader getClassLoader() {
        if (classLoader == null) {
            List<URL> urls = new ArrayList<>();
            for (File file : classpath) {
                try {
                    urls.add(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
            }
            // The plugin's own loader is the parent, so jgit finds Gradle's slf4j.
            classLoader = new URLClassLoader(urls.toArray(new URL[0]), RewriteReflectiveFacade.class.getClassLoader());
        }
        return classLoader;
    }

    // Calls the public method of the named class, or its constructor when the name is null, whose
    // parameters take the given arguments.
    Object invoke(String className, String name, Object target, Object... args) {
        try {
            Class<?> type = getClassLoader().loadClass(className);
            for (Executable executable : name == null ? type.getConstructors() : type.getMethods()) {
                if ((name == null || executable.getName().equals(name)) && accepts(executable.getParameterTypes(), args)) {
                    return executable instanceof Method
                            ? ((Method) executable).invoke(target, args)
                            : ((Constructor<?>) executable).newInstance(args);
                }
            }
            throw new NoSuchMethodException(className + "." + name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i] == boolean.class ? Boolean.class : types[i];
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    List<SourceFile> parse(Object parser, Iterable<Path> sources, Path relativeTo, InMemoryExecutionContext ctx) {
        List<SourceFile> parsed = new ArrayList<>();
        for (Object sourceFile : (List<?>) invoke("org.openrewrite.Parser", "parse", parser, sources, relativeTo, ctx.real)) {
            parsed.add(new SourceFile(this, sourceFile));
        }
        return parsed;
    }

    public EnvironmentBuilder environmentBuilder(Properties properties) {
        return new EnvironmentBuilder(this, invoke("org.openrewrite.config.Environment", "builder", null, properties));
    }

    public Object yamlResourceLoader(InputStream yaml, URI source, Properties properties) {
        return invoke("org.openrewrite.config.YamlResourceLoader", null, null, yaml, source, properties);
    }

    public Object loadCheckstyleConfig(Path checkstyleConf, Map<String, Object> properties) {
        return invoke("org.openrewrite.java.style.CheckstyleConfigLoader", "loadCheckstyleConfig", null, checkstyleConf, properties);
    }

    public InMemoryExecutionContext inMemoryExecutionContext(Consumer<Throwable> onError) {
        return new InMemoryExecutionContext(this, invoke("org.openrewrite.InMemoryExecutionContext", null, null, onError));
    }

    public JavaProjectProvenanceBuilder javaProjectProvenanceBuilder() {
        return new JavaProjectProvenanceBuilder(this);
    }

    public Marker javaSourceSet(String sourceSetName, Iterable<Path> classpath, InMemoryExecutionContext ctx) {
        return new Marker(this, invoke("org.openrewrite.java.marker.JavaSourceSet", "build", null, sourceSetName, classpath, ctx.real));
    }

    public JavaParserBuilder javaParserFromJavaVersion() {
        return new JavaParserBuilder(this, invoke("org.openrewrite.java.JavaParser", "fromJavaVersion", null));
    }

    static class Real {
        final RewriteReflectiveFacade facade;
        final Object real;

        Real(RewriteReflectiveFacade facade, Object real) {
            this.facade = facade;
            this.real = real;
        }

        public Object getReal() {
            return real;
        }

        Object invoke(String className, String name, Object... args) {
            return facade.invoke(className, name, real, args);
        }
    }

    public static class Marker extends Real {
        public Marker(RewriteReflectiveFacade facade, Object real) {
            super(facade, real);
        }
    }

    public static class InMemoryExecutionContext extends Real {
        InMemoryExecutionContext(RewriteReflectiveFacade facade, Object real) {
            super(facade, real);
        }
    }

    public static class EnvironmentBuilder extends Real {
        private static final String TYPE = "org.openrewrite.config.Environment$Builder";

        EnvironmentBuilder(RewriteReflectiveFacade facade, Object real) {
            super(facade, real);
        }

        public EnvironmentBuilder scanRuntimeClasspath() {
            invoke(TYPE, "scanRuntimeClasspath", (Object) new String[0]);
            return this;
        }

        public EnvironmentBuilder scanUserHome() {
            invoke(TYPE, "scanUserHome");
            return this;
        }

        public EnvironmentBuilder load(Object resourceLoader) {
            invoke(TYPE, "load", resourceLoader);
            return this;
        }

        public Environment build() {
            return new Environment(facade, invoke(TYPE, "build"));
        }
    }

    public static class Environment extends Real {
        Environment(RewriteReflectiveFacade facade, Object real) {
            super(facade, real);
        }

        public List<Object> activateStyles(Iterable<String> activeStyles) {
            return new ArrayList<>((List<?>) invoke("org.openrewrite.config.Environment", "activateStyles", activeStyles));
        }
    }

    public static class JavaProjectProvenanceBuilder {
        private final RewriteReflectiveFacade facade;
        private String projectName;
        private String buildToolVersion;
        private String vmRuntimeVersion;
        private String vmVendor;
        private String publicationGroupId;
        private String publicationArtifactId;
        private String publicationVersion;
        private String sourceCompatibility;
        private String targetCompatibility;

        JavaProjectProvenanceBuilder(RewriteReflectiveFacade facade) {
            this.facade = facade;
        }

        public JavaProjectProvenanceBuilder projectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public JavaProjectProvenanceBuilder buildToolVersion(String buildToolVersion) {
            this.buildToolVersion = buildToolVersion;
            return this;
        }

        public JavaProjectProvenanceBuilder vmRuntimeVersion(String vmRuntimeVersion) {
            this.vmRuntimeVersion = vmRuntimeVersion;
            return this;
        }

        public JavaProjectProvenanceBuilder vmVendor(String vmVendor) {
            this.vmVendor = vmVendor;
            return this;
        }

        public JavaProjectProvenanceBuilder publicationGroupId(String publicationGroupId) {
            this.publicationGroupId = publicationGroupId;
            return this;
        }

        public JavaProjectProvenanceBuilder publicationArtifactId(String publicationArtifactId) {
            this.publicationArtifactId = publicationArtifactId;
            return this;
        }

        public JavaProjectProvenanceBuilder publicationVersion(String publicationVersion) {
            this.publicationVersion = publicationVersion;
            return this;
        }

        public JavaProjectProvenanceBuilder sourceCompatibility(String sourceCompatibility) {
            this.sourceCompatibility = sourceCompatibility;
            return this;
        }

        public JavaProjectProvenanceBuilder targetCompatibility(String targetCompatibility) {
            this.targetCompatibility = targetCompatibility;
            return this;
        }

        // The BuildTool, JavaVersion and JavaProject markers.
        public List<Marker> build() {
            Object gradle = facade.invoke("org.openrewrite.marker.BuildTool$Type", "valueOf", null, "Gradle");
            Object publication = facade.invoke("org.openrewrite.java.marker.JavaProject$Publication", null, null,
                    publicationGroupId, publicationArtifactId, publicationVersion);
            return Arrays.asList(
                    new Marker(facade, facade.invoke("org.openrewrite.marker.BuildTool", null, null,
                            UUID.randomUUID(), gradle, buildToolVersion)),
                    new Marker(facade, facade.invoke("org.openrewrite.java.marker.JavaVersion", null, null,
                            UUID.randomUUID(), vmRuntimeVersion, vmVendor, sourceCompatibility, targetCompatibility)),
                    new Marker(facade, facade.invoke("org.openrewrite.java.marker.JavaProject", null, null,
                            UUID.randomUUID(), projectName, publication)));
        }
    }

    public static class JavaParserBuilder extends Real {
        private static final String TYPE = "org.openrewrite.java.JavaParser$Builder";

        JavaParserBuilder(RewriteReflectiveFacade facade, Object real) {
            super(facade, real);
        }

        public JavaParserBuilder relaxedClassTypeMatching(boolean relaxedClassTypeMatching) {
            invoke(TYPE, "relaxedClassTypeMatching", relaxedClassTypeMatching);
            return this;
        }

        public JavaParserBuilder styles(List<Object> styles) {
            invoke(TYPE, "styles", styles);
            return this;
        }

        public JavaParserBuilder classpath(List<Path> classpath) {
            invoke(TYPE, "classpath", classpath);
            return this;
        }

        public JavaParserBuilder logCompilationWarningsAndErrors(boolean logCompilationWarningsAndErrors) {
            invoke(TYPE, "logCompilationWarningsAndErrors", logCompilationWarningsAndErrors);
            return this;
        }

        public JavaParser build() {
            return new JavaParser(facade, invoke(TYPE, "build"));
        }
    }

    public static class JavaParser extends Real {
        JavaParser(RewriteReflectiveFacade facade, Object real) {
            super(facade, real);
        }

        public List<SourceFile> parse(List<Path> sourceFiles, Path relativeTo, InMemoryExecutionContext ctx) {
            return facade.parse(real, sourceFiles, relativeTo, ctx);
        }
    }

    public static class SourceFile extends Real {
        private static final String TYPE = "org.openrewrite.SourceFile";

        SourceFile(RewriteReflectiveFacade facade, Object real) {
            super(facade, real);
        }

        public Markers getMarkers() {
            return new Markers(facade, invoke(TYPE, "getMarkers"));
        }

        public SourceFile withMarkers(Markers markers) {
            return new SourceFile(facade, invoke(TYPE, "withMarkers", markers.real));
        }
    }

    public static class Markers extends Real {
        private static final String TYPE = "org.openrewrite.marker.Markers";

        Markers(RewriteReflectiveFacade facade, Object real) {
            super(facade, real);
        }

        public Markers addAll(List<Marker> markers) {
            List<Object> all = new ArrayList<>((List<?>) invoke(TYPE, "getMarkers"));
            for (Marker marker : markers) {
                all.add(marker.real);
            }
            return new Markers(facade, invoke(TYPE, "withMarkers", all));
        }
    }
}
