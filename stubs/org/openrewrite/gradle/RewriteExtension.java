/*
 * Stand-in for the OpenRewrite Gradle plugin's "rewrite" extension: what a build script sets for
 * the plugin, and the Checkstyle configuration answered by the providers that are handed in.
 */
package org.openrewrite.gradle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.gradle.api.Project;

public class RewriteExtension {
    private List<String> activeStyles = new ArrayList<>();
    private File configFile;
    private boolean configFileSetDeliberately;
    private boolean logCompilationWarningsAndErrors;
    private Supplier<File> checkstyleConfigProvider = () -> null;
    private Supplier<Map<String, Object>> checkstylePropertiesProvider = Collections::emptyMap;

    public RewriteExtension(Project project) {
        configFile = project.getRootProject().file("rewrite.yml");
    }

    public List<String> getActiveStyles() {
        return activeStyles;
    }

    public void setActiveStyles(List<String> activeStyles) {
        this.activeStyles = activeStyles;
    }

    public File getConfigFile() {
        return configFile;
    }

    public void setConfigFile(File configFile) {
        this.configFile = configFile;
        configFileSetDeliberately = true;
    }

    public boolean getConfigFileSetDeliberately() {
        return configFileSetDeliberately;
    }

    public boolean getLogCompilationWarningsAndErrors() {
        return logCompilationWarningsAndErrors;
    }

    public void setLogCompilationWarningsAndErrors(boolean logCompilationWarningsAndErrors) {
        this.logCompilationWarningsAndErrors = logCompilationWarningsAndErrors;
    }

    public void setCheckstyleConfigProvider(Supplier<File> checkstyleConfigProvider) {
        this.checkstyleConfigProvider = checkstyleConfigProvider;
    }

    public void setCheckstylePropertiesProvider(Supplier<Map<String, Object>> checkstylePropertiesProvider) {
        this.checkstylePropertiesProvider = checkstylePropertiesProvider;
    }

    public File getCheckstyleConfigFile() {
        return checkstyleConfigProvider.get();
    }

    public Map<String, Object> getCheckstyleProperties() {
        return checkstylePropertiesProvider.get();
    }
}
