/*
 * Stand-in for the OpenRewrite Gradle plugin, which no registry serves at a version holding these
 * classes: it gives the project it is applied to the "rewrite" extension and the
 * "rewriteResolveDependencies" task.
 */
package org.openrewrite.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class RewritePlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        project.getExtensions().create("rewrite", RewriteExtension.class, project);
        project.getTasks().create("rewriteResolveDependencies", ResolveRewriteDependenciesTask.class);
    }
}
