/*
 * Parses a Gradle project's Java sources and resources into OpenRewrite trees through a reflective
 * bridge, serializes them LZMA-compressed, and packages them with git metadata into an AST jar
 * under build/libs. run() drives the sequence: build the recipe environment and active styles,
 * create an execution context, parse every source set plus the project directory, write the
 * compressed trees to a temp file, then write a jar holding a git.properties entry followed by a
 * "<project>.ast" entry. withExtension and withDependencyTask must be called before the task runs,
 * because the lazily created bridge reads both the extension and the dependency task's resolved
 * dependencies.
 */
package io.moderne.gradle;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.gradle.api.DefaultTask;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.TaskAction;
import org.gradle.util.GradleVersion;
import org.openrewrite.gradle.ResolveRewriteDependenciesTask;
import org.openrewrite.gradle.ResourceParser;
import org.openrewrite.gradle.RewriteExtension;
import org.openrewrite.gradle.RewriteReflectiveFacade;

import unnamed.GitProvenanceBridge;
import unnamed.RewriteBridge;
import unnamed.TreeSerializerBridge;

/**
 * Suppresses warnings for the raw List, Set, Map and Iterator types used throughout.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ModerneAstTask extends DefaultTask {
    private static final Logger logger = Logging.getLogger(ModerneAstTask.class);

    // Set by withExtension; getActiveStyles, run, createEnvironment and parseSources all
    // dereference it.
    private RewriteExtension extension;
    private RewriteBridge facade;
    // Supplies the resolved dependencies the bridge is built from; set by withDependencyTask.
    private ResolveRewriteDependenciesTask dependencyTask;

    ModerneAstTask withExtension(RewriteExtension extension) {
        this.extension = extension;
        return this;
    }

    ModerneAstTask withDependencyTask(ResolveRewriteDependenciesTask task) {
        this.dependencyTask = task;
        // Registering the dependency makes Gradle run the resolve task before this one, so its
        // resolved dependencies exist when getFacade first reads them.
        dependsOn(dependencyTask);
        return this;
    }

    // Marked @Internal so it is not treated as a task input; the plugin also uses it as the
    // published artifact's file. For example, project "core" at version "1.0" gives
    // build/libs/core-1.0-ast.jar.
    @Internal
    public File getOutputFile() {
        return new File(getProject().getBuildDir(), "libs/" + getProject().getName() + "-" + getProject().getVersion() + "-ast.jar");
    }

    private RewriteBridge getFacade() {
        // Created on first use and cached, so the dependency task's resolved dependencies are read
        // only at that first call during execution.
        if (facade == null) {
            facade = new RewriteBridge(dependencyTask.getResolvedDependencies(), extension, this);
        }
        return facade;
    }

    // The TreeSet copy sorts and deduplicates the styles, so the declared input does not depend on
    // their order.
    @Input
    public SortedSet getActiveStyles() {
        return new TreeSet(extension.getActiveStyles());
    }

    @TaskAction
    public void run() {
        RewriteReflectiveFacade.Environment env = createEnvironment();
        List styles = env.activateStyles(getActiveStyles());
        File checkstyleConfigFile = extension.getCheckstyleConfigFile();
        if (checkstyleConfigFile != null && checkstyleConfigFile.exists()) {
            styles.add(getFacade().loadCheckstyleConfig(checkstyleConfigFile.toPath(), extension.getCheckstyleProperties()));
        }

        RewriteReflectiveFacade.InMemoryExecutionContext ctx = createExecutionContext();

        List results = parseSources(styles, ctx);
        Path rootDir = getProject().getRootProject().getRootDir().toPath();

        GitProvenanceBridge gitProvenance = getFacade().gitProvenance(rootDir);
        TreeSerializerBridge serializer = getFacade().newTreeSerializer();

        // The serialized trees go to a temp file first because the jar entry is filled by copying
        // that file.
        Path tempFile;
        try {
            tempFile = Files.createTempFile("moderne", ".ast");
        } catch (IOException e) {
            throw new RuntimeException("Unable to produce AST file", e);
        }

        // try-with-resources closes the LZMA stream before the file stream, so the compressor's
        // trailing data reaches the file.
        try (OutputStream fos = Files.newOutputStream(tempFile);
             LZMACompressorOutputStream o = new LZMACompressorOutputStream(fos)) {
            serializer.write(results, o);
            o.flush();
            fos.flush();
        } catch (IOException e) {
            throw new RuntimeException("Unable to produce AST file", e);
        }

        File outputFile = getOutputFile();
        // The result of mkdirs is ignored; if the directory still cannot be created,
        // newOutputStream below throws and the task fails.
        if (!outputFile.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.getParentFile().mkdirs();
        }
        try (OutputStream out = Files.newOutputStream(outputFile.toPath());
             BufferedOutputStream bos = new BufferedOutputStream(out);
             JarOutputStream jar = new JarOutputStream(bos)) {

            // The provenance properties are stored to a temp file and then copied into the jar
            // entry, after which the temp file is deleted.
            Path tempProvenance = Files.createTempFile("git_metadata_", ".properties");
            Properties properties = new Properties();
            properties.setProperty("origin", gitProvenance.getOrigin());
            properties.setProperty("branch", gitProvenance.getBranch());
            properties.setProperty("change", gitProvenance.getChange());
            try (OutputStream provenanceOut = Files.newOutputStream(tempProvenance)) {
                properties.store(provenanceOut, "");
            }
            jar.putNextEntry(new JarEntry("git.properties"));
            Files.copy(tempProvenance, jar);
            jar.closeEntry();
            Files.delete(tempProvenance);

            // The AST entry is named after the project, for example "core.ast", and holds the
            // LZMA-compressed bytes unchanged.
            jar.putNextEntry(new JarEntry(getProject().getName() + ".ast"));
            Files.copy(tempFile, jar);
            jar.closeEntry();
            Files.delete(tempFile);

            // Writes the jar's central directory while the underlying streams are still open.
            jar.finish();
        } catch (IOException e) {
            throw new RuntimeException("Unable to produce AST jar", e);
        }
    }

    // Builds the recipe environment from the runtime classpath, the user home, and the rewrite
    // YAML config when present, with project properties available to the YAML loader.
    private RewriteReflectiveFacade.Environment createEnvironment() {
        // Null keys and values are dropped because Collectors.toMap throws on null values and
        // Properties rejects null keys and values.
        Map props = getProject().getProperties().entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
        Properties properties = new Properties();
        properties.putAll(props);
        RewriteReflectiveFacade.EnvironmentBuilder env = getFacade().environmentBuilder(properties)
                .scanRuntimeClasspath()
                .scanUserHome();
        File configFile = extension.getConfigFile();
        if (configFile.exists()) {
            try (FileInputStream in = new FileInputStream(configFile)) {
                env.load(getFacade().yamlResourceLoader(in, configFile.toURI(), properties));
            } catch (IOException e) {
                throw new RuntimeException("Unable to load rewrite configuration", e);
            }
        } else if (extension.getConfigFileSetDeliberately())
            logger.warn("Rewrite configuration file " + configFile + " does not exist.");
        return env.build();
    }

    private RewriteReflectiveFacade.InMemoryExecutionContext createExecutionContext() {
        // Errors reported to the context are logged as warnings with their stack traces rather
        // than failing the task.
        return getFacade().inMemoryExecutionContext(t -> {
            logger.warn(t.getMessage(), t);
        });
    }

    // Parses Java files source set by source set, then resources in each set's resource
    // directories, then the remaining project directory, tagging every result with shared
    // provenance markers. Any exception is rethrown unchecked and fails the task.
    private List parseSources(List styles, RewriteReflectiveFacade.InMemoryExecutionContext ctx) {
        try {
            Path rootDir = getProject().getRootProject().getRootDir().toPath();
            // Provenance values come from the project coordinates and from the JVM running Gradle.
            RewriteReflectiveFacade.JavaProjectProvenanceBuilder builder = getFacade()
                    .javaProjectProvenanceBuilder()
                    .projectName(getProject().getName())
                    .buildToolVersion(GradleVersion.current().getVersion())
                    .vmRuntimeVersion(System.getProperty("java.runtime.version"))
                    .vmVendor(System.getProperty("java.vm.vendor"))
                    .publicationGroupId(getProject().getGroup().toString())
                    .publicationArtifactId(getProject().getName())
                    .publicationVersion(getProject().getVersion().toString());
            JavaPluginConvention javaConvention = getProject().getConvention().findPlugin(JavaPluginConvention.class);
            Set sourceSets;
            // Without the Java plugin there are no source sets, so only the project-directory pass
            // runs and the compatibility fields stay unset.
            if (javaConvention == null) {
                sourceSets = Collections.emptySet();
            } else {
                sourceSets = javaConvention.getSourceSets();
                builder.sourceCompatibility(javaConvention.getSourceCompatibility().toString())
                        .targetCompatibility(javaConvention.getTargetCompatibility().toString());
            }

            // These markers, the project provenance plus git provenance, are attached to every
            // parsed file.
            List sharedMarkers = new ArrayList<>(builder.build());
            sharedMarkers.add(getFacade().gitProvenance(rootDir));

            List parsed = new ArrayList();
            ResourceParser resourceParser = new ResourceParser(getFacade());
            // Accumulates the normalized Java paths parsed so far; it is handed to every resource
            // parse.
            Set alreadyParsed = new HashSet();
            Iterator it = sourceSets.iterator();

            while (it.hasNext()) {
                SourceSet sourceSet = (SourceSet) it.next();
                // Paths are made absolute and normalized so they share one form with the paths
                // collected in alreadyParsed.
                List javaSources = sourceSet.getAllJava().getFiles().stream()
                        .filter(file -> file.isFile() && file.getName().endsWith(".java"))
                        .map(File::toPath)
                        .map(ModerneAstTask::toNormalizedPath)
                        .collect(Collectors.toList());
                List compileClasspath = sourceSet.getCompileClasspath().getFiles().stream()
                        .map(File::toPath)
                        .map(ModerneAstTask::toNormalizedPath)
                        .collect(Collectors.toList());
                // Created even when the set has no Java files, because the set's resources are
                // tagged with it as well.
                RewriteReflectiveFacade.Marker sourceSetProvenance = getFacade().javaSourceSet(sourceSet.getName(), compileClasspath, ctx);
                if (javaSources.size() > 0) {
                    List sources = getFacade().javaParserFromJavaVersion()
                            .relaxedClassTypeMatching(true)
                            .styles(styles)
                            .classpath(compileClasspath)
                            .logCompilationWarningsAndErrors(extension.getLogCompilationWarningsAndErrors())
                            .build()
                            .parse(javaSources, rootDir, ctx);
                    parsed.addAll(map(sources, markerOperator(sharedMarkers, sourceSetProvenance)));
                    alreadyParsed.addAll(javaSources);
                }

                Iterator srcIt = sourceSet.getResources().getSourceDirectories().iterator();

                while (srcIt.hasNext()) {
                    File resource = (File) srcIt.next();
                    // Resource directories that are declared but absent on disk are skipped.
                    if (resource.exists()) {
                        List parsedResources = resourceParser.parse(resource.toPath(), alreadyParsed, ctx);
                        parsed.addAll(map(parsedResources, markerOperator(sharedMarkers, sourceSetProvenance)));
                    }
                }
            }

            // The final pass over the whole project directory receives the Java paths from every
            // source set; its results get only the shared markers, since no source set applies.
            List parsedResources = resourceParser.parse(getProject().getProjectDir().toPath(), alreadyParsed, ctx);
            parsed.addAll(map(parsedResources, markerOperator(sharedMarkers, null)));
            return parsed;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Each application copies the shared markers, adds the source-set marker when given, and
    // returns the file from withMarkers with those markers appended to its existing ones.
    private UnaryOperator<RewriteReflectiveFacade.SourceFile> markerOperator(List sharedMarkers, @Nullable RewriteReflectiveFacade.Marker sourceSetProvenance) {
        return (s) -> {
            List markers = new ArrayList(sharedMarkers);
            if (sourceSetProvenance != null) {
                markers.add(sourceSetProvenance);
            }

            return s.withMarkers(s.getMarkers().addAll(markers));
        };
    }

    // For example, /a/b/../c/X.java becomes /a/c/X.java; relative paths are first resolved against
    // the working directory.
    private static Path toNormalizedPath(Path path) {
        return path.toAbsolutePath().normalize();
    }

    // Copy-on-write mapping: the input list is returned unchanged when every element maps to the
    // identical object, and a single copy is made at the first changed element. For example, [a,
    // b, c] with b mapped to b2 yields a new [a, b2, c], leaving the input intact. A null or empty
    // list is returned as is.
    public static List map(List list, UnaryOperator operator) {
        if (list != null && !list.isEmpty()) {
            List nList = list;

            for (int i = 0; i < list.size(); ++i) {
                Object before = list.get(i);
                Object after = operator.apply(before);
                if (after != before) {
                    if (nList == list) {
                        nList = new ArrayList(list);
                    }

                    nList.set(i, after);
                }
            }

            if (nList != list) {
                // Runs only on a copied list; each remove(null) drops the first null, so the loop
                // removes every null, including any that were already in the input.
                while (nList.remove(null)) {
                }
            }

            return nList;
        } else {
            return list;
        }
    }
}
