package com.gitlab.torvivex.premake

/**
 * The operating systems that premake binaries are available for.
 */
enum Platform {
    LINUX,
    WINDOWS,
    MACOSX
}
