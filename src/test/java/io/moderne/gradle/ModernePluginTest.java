/*
 * Runs whole Gradle builds that apply the plugin, then checks their console output, the ast jars
 * under build/libs and a private Maven local repository. runBuilds makes two builds once through
 * build, which writes the files and commits them to a git repository, and run, which starts a
 * process and fails on a nonzero exit. The static fields keep the directories and output of those
 * builds for every test, which only reads them. readAst decompresses a jar's tree entry and
 * indexes the parsed files by source path, and assertMarkers checks that a file carries each
 * marker type.
 */
package io.moderne.gradle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeSerializer;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.marker.JavaVersion;
import org.openrewrite.java.style.Checkstyle;
import org.openrewrite.marker.BuildTool;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.Marker;
import org.openrewrite.marker.Markers;
import org.openrewrite.style.NamedStyles;

// Runs Debian's gradle command on builds written into a temporary folder, with this build's plugin
// on their buildscript classpath.
public class ModernePluginTest {
    /**
     * Remote URL that build adds to every test repository; the ast jar's git.properties must
     * report it as the origin.
     */
    private static final String ORIGIN = "https://example.com/team/repo.git";

    /**
     * A class rule gives one folder for the whole class, so builds made in runBuilds stay on disk
     * for every test and are removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set once by runBuilds before any test runs; tests read these and never change them.
     */
    private static Path twoProjects;
    private static Path mavenLocal;
    private static String twoProjectsOutput;
    private static Path withoutJava;
    private static String withoutJavaOutput;

    @BeforeClass
    public static void runBuilds() throws Exception {
        twoProjects = build("apply plugin: 'io.moderne.gradle'\n"
                        + "allprojects {\n"
                        + "    apply plugin: 'java'\n"
                        + "    apply plugin: 'maven-publish'\n"
                        + "    group = 'com.example'\n"
                        + "    version = '1.0'\n"
                        + "    publishing { publications { maven(MavenPublication) { from components.java } } }\n"
                        + "}\n"
                        + "apply plugin: 'checkstyle'\n"
                        + "rewrite { activeStyles = ['com.example.Style'] }\n",
                "settings.gradle", "rootProject.name = 'root'\ninclude 'sub'\n",
                "rewrite.yml", "type: specs.openrewrite.org/v1beta/style\nname: com.example.Style\nstyleConfigs:\n"
                        + "  - org.openrewrite.java.style.TabsAndIndentsStyle:\n      useTabCharacter: true\n",
                "config/checkstyle/checkstyle.xml", "<!DOCTYPE module PUBLIC \"-//Checkstyle//DTD Checkstyle Configuration 1.3//EN\" "
                        + "\"https://checkstyle.org/dtds/configuration_1_3.dtd\">\n"
                        + "<module name=\"Checker\"><module name=\"TreeWalker\"><module name=\"NeedBraces\"/></module></module>\n",
                "src/main/java/a/A.java", "package a;\n\npublic class A {\n}\n",
                "src/main/resources/app.yml", "greeting: hello\n",
                "sub/src/main/java/b/B.java", "package b;\n\npublic class B {\n}\n",
                "sub/src/main/resources/sub.yml", "greeting: hello\n");
        // A fresh Maven local repository, so publishToMavenLocal writes into the temporary folder
        // and the publication test can look there.
        mavenLocal = temp.newFolder().toPath();
        // Both tasks run in one invocation; plain console output prints each task as a line
        // starting with its path, which the ordering test searches for.
        twoProjectsOutput = run(twoProjects, "gradle", "moderneAst", "publishToMavenLocal", "--console=plain", "-Dmaven.repo.local=" + mavenLocal);

        // A build without the java plugin whose config file is set on purpose to a file that does
        // not exist.
        withoutJava = build("apply plugin: 'io.moderne.gradle'\nversion = '1.0'\nrewrite { configFile = file('missing.yml') }\n",
                "settings.gradle", "rootProject.name = 'plain'\n",
                "src/main/java/p/P.java", "package p;\n\nclass P {\n}\n",
                "src/main/resources/app.yml", "greeting: hello\n");
        withoutJavaOutput = run(withoutJava, "gradle", "moderneAst", "--console=plain");
    }

    @Test
    public void everyProjectOfTheRootGetsModerneAstAfterDependencyResolution() throws Exception {
        // The leading newline matches a task line only at its start, so "\n:moderneAst" cannot
        // match inside ":sub:moderneAst".
        int resolve = twoProjectsOutput.indexOf("\n:rewriteResolveDependencies");
        assertTrue(twoProjectsOutput, resolve >= 0);
        // indexOf gives -1 for a missing task, which also fails here because resolve is at least
        // 0.
        assertTrue(twoProjectsOutput, resolve < twoProjectsOutput.indexOf("\n:moderneAst"));
        assertTrue(twoProjectsOutput, resolve < twoProjectsOutput.indexOf("\n:sub:moderneAst"));

        // The plugin is applied to the subproject only, and no project may then get a moderneAst
        // task.
        Path subprojectOnly = build("project(':sub') { apply plugin: 'io.moderne.gradle' }\n", "settings.gradle", "include 'sub'\n");
        assertFalse(run(subprojectOnly, "gradle", "tasks", "--all").contains("moderneAst"));
    }

    @Test
    public void moderneAstWritesGitPropertiesThenMarkedTrees() throws Exception {
        // The jar name is the root project's name, its version and the "ast" classifier.
        try (JarFile jar = new JarFile(twoProjects.resolve("build/libs/root-1.0-ast.jar").toFile())) {
            // Entry order matters: git.properties must come before the tree entry.
            assertEquals(asList("git.properties", "root.ast"), Collections.list(jar.entries()).stream().map(ZipEntry::getName).collect(toList()));
            Properties git = new Properties();
            git.load(jar.getInputStream(jar.getEntry("git.properties")));
            assertEquals(ORIGIN, git.getProperty("origin"));
            // Branch and commit are checked against what git itself reports in the same
            // repository.
            assertEquals(run(twoProjects, "git", "rev-parse", "--abbrev-ref", "HEAD").trim(), git.getProperty("branch"));
            assertEquals(run(twoProjects, "git", "rev-parse", "HEAD").trim(), git.getProperty("change"));
        }

        // Keys are paths relative to the root project directory, for Java sources and resources
        // alike.
        Map<String, SourceFile> root = readAst(twoProjects, "root");
        for (String path : asList("src/main/java/a/A.java", "src/main/resources/app.yml")) {
            // Both the Java source and the resource carry all five markers, including the source
            // set.
            assertMarkers(root.get(path), JavaProject.class, JavaVersion.class, BuildTool.class, GitProvenance.class, JavaSourceSet.class);
        }
        // The subproject's files are in its own jar, not the root's.
        assertFalse(root.keySet().toString(), root.keySet().stream().anyMatch(path -> path.startsWith("sub/")));
        // The subproject's jar sits in its own build/libs, yet its file's path still starts with
        // "sub/".
        assertMarkers(readAst(twoProjects.resolve("sub"), "sub").get("sub/src/main/java/b/B.java"), JavaSourceSet.class);
    }

    @Test
    public void activeStyleAndCheckstyleConfigurationReachTheJavaParser() throws Exception {
        // The style named by activeStyles, loaded from rewrite.yml, arrives as a NamedStyles
        // marker.
        Markers markers = readAst(twoProjects, "root").get("src/main/java/a/A.java").getMarkers();
        assertTrue(markers.findAll(NamedStyles.class).stream().anyMatch(styles -> styles.getName().equals("com.example.Style")));
        assertTrue(markers.findFirst(Checkstyle.class).isPresent());
    }

    @Test
    public void mavenPublicationsGetTheAstJar() {
        // Maven layout: group path, artifact, version, then the file with the "ast" classifier,
        // one for each project.
        assertTrue(Files.isRegularFile(mavenLocal.resolve("com/example/root/1.0/root-1.0-ast.jar")));
        assertTrue(Files.isRegularFile(mavenLocal.resolve("com/example/sub/1.0/sub-1.0-ast.jar")));
    }

    @Test
    public void missingConfigFileSetOnPurposeOnlyWarns() {
        // run already asserts a zero exit code, so the missing file gives only this message and
        // the jar is still written.
        assertTrue(withoutJavaOutput, withoutJavaOutput.contains("missing.yml does not exist."));
        assertTrue(Files.isRegularFile(withoutJava.resolve("build/libs/plain-1.0-ast.jar")));
    }

    @Test
    public void withoutJavaPluginOnlyProjectDirectoryResourcesWithoutSourceSet() throws Exception {
        // Exactly these two files are expected; gradle.properties is the one build writes, and
        // P.java is not among them without the java plugin.
        Map<String, SourceFile> parsed = readAst(withoutJava, "plain");
        assertEquals(asList("gradle.properties", "src/main/resources/app.yml"), parsed.keySet().stream().sorted().collect(toList()));
        for (SourceFile sourceFile : parsed.values()) {
            // Without a source set, only the project and git markers are required.
            assertMarkers(sourceFile, JavaProject.class, GitProvenance.class);
            assertFalse(sourceFile.getMarkers().findFirst(JavaSourceSet.class).isPresent());
        }
    }

    @SafeVarargs
    private static void assertMarkers(SourceFile sourceFile, Class<? extends Marker>... types) {
        for (Class<? extends Marker> type : types) {
            // The failure message names the file and the marker type it lacks.
            assertTrue(sourceFile.getSourcePath() + " " + type, sourceFile.getMarkers().findFirst(type).isPresent());
        }
    }

    private static Map<String, SourceFile> readAst(Path projectDir, String name) throws IOException {
        try (JarFile jar = new JarFile(projectDir.resolve("build/libs/" + name + "-1.0-ast.jar").toFile())) {
            // The tree entry is name plus ".ast", LZMA-compressed and read back with OpenRewrite's
            // TreeSerializer.
            List<SourceFile> sourceFiles = new TreeSerializer<>().readList(new LZMACompressorInputStream(jar.getInputStream(jar.getEntry(name + ".ast"))));
            // toMap throws IllegalStateException if two files share a path.
            return sourceFiles.stream().collect(toMap(sourceFile -> sourceFile.getSourcePath().toString(), sourceFile -> sourceFile));
        }
    }

    // A git repository with an origin and a commit, holding the build script and the given files.
    private static Path build(String buildScript, String... files) throws Exception {
        // Each call gets its own new folder, so builds never share files.
        Path dir = temp.newFolder().toPath();
        Properties metadata = new Properties();
        // The plugin's implementation classpath comes from a properties file on the test
        // classpath.
        metadata.load(ModernePluginTest.class.getResourceAsStream("/plugin-under-test-metadata.properties"));
        Properties gradleProperties = new Properties();
        // Becomes the pluginClasspath property, which the build script splits on
        // File.pathSeparator to put the plugin on its buildscript classpath.
        gradleProperties.setProperty("pluginClasspath", metadata.getProperty("implementation-classpath"));
        // Exports the javac packages code, comp, file, main, tree and util of jdk.compiler to
        // unnamed modules in the Gradle JVM.
        gradleProperties.setProperty("org.gradle.jvmargs", Stream.of("code", "comp", "file", "main", "tree", "util")
                .map(name -> "--add-exports=jdk.compiler/com.sun.tools.javac." + name + "=ALL-UNNAMED")
                .collect(joining(" ")));
        try (OutputStream out = Files.newOutputStream(dir.resolve("gradle.properties"))) {
            gradleProperties.store(out, null);
        }
        // Every script gets the plugin classpath and Maven Central in front of the test's own
        // script.
        write(dir, "build.gradle", "buildscript { dependencies { classpath files(pluginClasspath.split(File.pathSeparator)) } }\n"
                + "repositories { mavenCentral() }\n" + buildScript);
        // The varargs alternate path and contents, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            write(dir, files[i], files[i + 1]);
        }
        run(dir, "git", "init");
        run(dir, "git", "add", ".");
        // The identity is given inline, so the commit does not depend on the machine's git
        // configuration.
        run(dir, "git", "-c", "user.name=Test", "-c", "user.email=test@example.com", "commit", "-m", "Test build");
        // The remote exists only so the build can read an origin; nothing is pushed.
        run(dir, "git", "remote", "add", "origin", ORIGIN);
        return dir;
    }

    private static void write(Path dir, String path, String text) throws IOException {
        // Creates missing parent directories, such as src/main/java/a, before writing.
        Files.createDirectories(dir.resolve(path).getParent());
        Files.write(dir.resolve(path), text.getBytes(UTF_8));
    }

    private static String run(Path dir, String... command) throws Exception {
        File output = temp.newFile();
        // Output and errors go together into a file rather than a pipe, so a talkative process
        // cannot block on a full buffer before waitFor returns.
        int exitCode = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(output).start().waitFor();
        String text = new String(Files.readAllBytes(output.toPath()), UTF_8);
        // A nonzero exit fails the test with the whole output as the message.
        assertEquals(text, 0, exitCode);
        return text;
    }
}
