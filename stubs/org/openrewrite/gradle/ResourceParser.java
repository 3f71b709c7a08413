/*
 * Stand-in for the OpenRewrite Gradle plugin's resource parser: parses the YAML, properties and
 * XML files below a directory with the OpenRewrite parsers of RewriteReflectiveFacade.
 */
package org.openrewrite.gradle;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;

public class ResourceParser {
    private final RewriteReflectiveFacade facade;

    public ResourceParser(RewriteReflectiveFacade facade) {
        this.facade = facade;
    }

    // Paths in alreadyParsed are skipped, and each parsed path is added, so no file is parsed twice.
    public List<RewriteReflectiveFacade.SourceFile> parse(Path dir, Set<Path> alreadyParsed, RewriteReflectiveFacade.InMemoryExecutionContext ctx) throws IOException {
        Project project = facade.task.getProject();
        // Build output, and the build's other projects, which their own tasks cover.
        Set<Path> skipped = new HashSet<>();
        skipped.add(project.getBuildDir().toPath());
        for (Project other : project.getRootProject().getAllprojects()) {
            if (other != project) {
                skipped.add(other.getProjectDir().toPath());
            }
        }

        Map<Object, List<Path>> sources = new LinkedHashMap<>();
        for (String parser : new String[]{"org.openrewrite.yaml.YamlParser", "org.openrewrite.properties.PropertiesParser", "org.openrewrite.xml.XmlParser"}) {
            sources.put(facade.invoke(parser, null, null), new ArrayList<>());
        }
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attrs) {
                String name = directory.getFileName().toString();
                return name.equals(".git") || name.equals(".gradle") || skipped.contains(directory)
                        ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                Path path = file.toAbsolutePath().normalize();
                for (Map.Entry<Object, List<Path>> parser : sources.entrySet()) {
                    if ((Boolean) facade.invoke("org.openrewrite.Parser", "accept", parser.getKey(), path) && alreadyParsed.add(path)) {
                        parser.getValue().add(path);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });

        // Paths are relative to the root project, as for the Java sources.
        Path rootDir = project.getRootDir().toPath();
        List<RewriteReflectiveFacade.SourceFile> parsed = new ArrayList<>();
        for (Map.Entry<Object, List<Path>> parser : sources.entrySet()) {
            parsed.addAll(facade.parse(parser.getKey(), parser.getValue(), rootDir, ctx));
        }
        return parsed;
    }
}
