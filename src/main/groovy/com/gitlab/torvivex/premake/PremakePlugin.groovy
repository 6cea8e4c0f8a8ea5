/*
 * Registers a premake task on a project after applying the base plugin. Static helpers detect the
 * host OS from the os.name property, pick the premake executable name and the default premake
 * version for that OS, and supply the plugin logger. Platform detection runs inside the static
 * initializer, so on an unrecognised OS the first use of the class already fails with the
 * PremakeException thrown by getPlatform.
 */
package com.gitlab.torvivex.premake

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

/**
 * The Premake plugin.
 */
class PremakePlugin implements Plugin<Project> {
    /**
     * The name of the premake-plugin.
     */
    public static String PLUGIN_NAME = 'gradle-premake-plugin'
    /**
     * The home page of the premake plugin.
     */
    public static String PROJECT_URL = 'https://code.example/premake-plugin/gradle-premake-plugin'
    /**
     * The name of the latest premake version this gradle plugin automatically supports.
     */
    public static String LATEST_PREMAKE_VERSION

    static {
        if (getPlatform() == Platform.LINUX)
            LATEST_PREMAKE_VERSION = '5.0.0-beta1'
        else
            LATEST_PREMAKE_VERSION = '5.0.0-beta2'
    }

    /**
     * Apply the premake plugin to the specified project.
     * @param project The project.
     */
    @Override
    void apply(Project project) {
        project.apply plugin: 'base'

        project.task([type: PremakeTask, description: 'Executes premake with the specified options.', group: 'build'], 'premake')
    }

    /**
     * Return the underlying OS.
     */
    def static Platform getPlatform() {                
        String osName = System.getProperty('os.name')

        // Matching is by case-sensitive prefix, so 'Linux' and 'LINUX' match but 'linux' falls
        // through to the exception below.
        if (osName.startsWith("Linux") || osName.startsWith("LINUX"))
            return Platform.LINUX

        if (osName.startsWith("Windows"))
            return Platform.WINDOWS

        if (osName.startsWith("Mac OS X"))
            return Platform.MACOSX

        // Passing true appends the report-a-bug guidance, since reaching this point is treated as
        // the plugin's fault.
        throw new PremakeException("Unsupported operating system '${osName}'.\nPremake binaries are only available for Linux, Windows and macOS, so only these OSs are supported.\nIf you are using one of these OSs then then you are getting this message in error.", true)
    }

    /**
     * Return the platform specific premake executable name.
     */
    def static String getPremakeExecutableName() {
        // Windows binaries carry the .exe suffix; Linux and macOS use the bare name.
        return getPlatform() == Platform.WINDOWS ? "premake5.exe" : "premake5"
    }

    /**
     * Return the logger used by the plugin.
     */
    def static Logger getLogger() {
        return Logging.getLogger(PremakePlugin)
    }
}
