/*
 * Stand-in for the OpenRewrite Gradle plugin's dependency task: resolves OpenRewrite and Checkstyle
 * from the root project's repositories, for the class loader of RewriteReflectiveFacade.
 */
package org.openrewrite.gradle;

import java.io.File;
import java.util.Set;
import java.util.stream.Stream;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

public class ResolveRewriteDependenciesTask extends DefaultTask {
    private Set<File> resolvedDependencies;

    @TaskAction
    public void resolve() {
        Project rootProject = getProject().getRootProject();
        // 7.16.3 is the last release holding org.openrewrite.TreeSerializer. Its
        // CheckstyleConfigLoader needs Checkstyle, which it does not bring.
        Dependency[] dependencies = Stream.of("org.openrewrite:rewrite-java-11:7.16.3",
                "org.openrewrite:rewrite-yaml:7.16.3",
                "org.openrewrite:rewrite-xml:7.16.3",
                "org.openrewrite:rewrite-properties:7.16.3",
                "com.puppycrawl.tools:checkstyle:9.1")
                .map(rootProject.getDependencies()::create)
                .toArray(Dependency[]::new);
        resolvedDependencies = rootProject.getConfigurations().detachedConfiguration(dependencies).resolve();
    }

    @Internal
    public Set<File> getResolvedDependencies() {
        return resolvedDependencies;
    }
}
