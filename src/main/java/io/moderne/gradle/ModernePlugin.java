package io.moderne.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.quality.CheckstyleExtension;
import org.gradle.api.plugins.quality.CheckstylePlugin;
import org.gradle.api.publish.Publication;
import org.gradle.api.publish.PublicationContainer;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenArtifact;
import org.gradle.api.publish.maven.MavenPublication;
import org.openrewrite.gradle.ResolveRewriteDependenciesTask;
import org.openrewrite.gradle.RewriteExtension;
import org.openrewrite.gradle.RewritePlugin;

public class ModernePlugin implements Plugin<Project> {

    @Override
    public void apply(Project rootProject) {
        // Applied to a subproject, the plugin does nothing; the root registers tasks for all
        // projects.
        if (!rootProject.getPath().equals(":")) {
            return;
        }

        // Ensures the rewrite extension and resolve task looked up below exist.
        if (!rootProject.getPluginManager().hasPlugin("org.openrewrite.rewrite")) {
            rootProject.getPluginManager().apply(RewritePlugin.class);
        }

        RewriteExtension rewriteExtension = rootProject.getExtensions().getByType(RewriteExtension.class);

        ResolveRewriteDependenciesTask dependencyTask = (ResolveRewriteDependenciesTask) rootProject.getTasks().getByPath("rewriteResolveDependencies");

        // allprojects includes the root project itself, so every project gets its own moderneAst
        // task.
        rootProject.allprojects(project -> {
            ModerneAstTask moderneAst = project.getTasks().create("moderneAst", ModerneAstTask.class)
                    .withExtension(rewriteExtension)
                    .withDependencyTask(dependencyTask);

            project.getPlugins().all(plugin -> {
                if (plugin instanceof CheckstylePlugin) {
                    CheckstyleExtension checkstyle = project.getExtensions().getByType(CheckstyleExtension.class);
                    rewriteExtension.setCheckstyleConfigProvider(checkstyle::getConfigFile);
                    rewriteExtension.setCheckstylePropertiesProvider(checkstyle::getConfigProperties);
                }
            });

            // Deferred until the project is evaluated so the build script's publishing setup is in
            // place.
            project.afterEvaluate(p -> {
                PublishingExtension publishing = project.getExtensions().findByType(PublishingExtension.class);
                if (publishing != null) {
                    publishing.publications((PublicationContainer it) -> {
                        it.all((Publication publication) -> {
                            if (publication instanceof MavenPublication) {
                                ((MavenPublication) publication)
                                        .artifact(moderneAst.getOutputFile(), (MavenArtifact artifact) -> {
                                            artifact.builtBy(moderneAst);
                                            artifact.setExtension("jar");
                                            artifact.setClassifier("ast");
                                        });
                            }
                        });
                    });

                }
            });
        });
    }
}
