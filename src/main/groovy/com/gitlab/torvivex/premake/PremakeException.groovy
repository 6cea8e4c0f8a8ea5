/*
 * Defines the plugin's Gradle failure type. When the caller flags a plugin bug, the message is
 * extended with upgrade and reporting guidance built from PremakePlugin's constants.
 */
package com.gitlab.torvivex.premake

import org.gradle.api.GradleException

/**
 * Thrown when there is an exception inside the plugin.
 */
class PremakeException extends GradleException {
    
    /**
     * Create a new premake exception.
     * @param message The message.
     * @param meaCulpa Pass `true` if this exception was because of a bug in the plugin.
     */
    PremakeException(String message, Boolean meaCulpa = false) {
        // The flag only decides which text reaches GradleException; false passes the message
        // through unchanged.
        super(meaCulpa ? createMeaCulpaMessage(message) : message)
    }

    /**
     * Return a formatted "It's my fault!" string.
     */
    private static String createMeaCulpaMessage(String message) {
        return "${message}\n\nPlease check that you are using the latest version of ${PremakePlugin.PLUGIN_NAME}.\nIf you are, please report this issue at ${PremakePlugin.PROJECT_URL} and include the full exception details."
    }
}
