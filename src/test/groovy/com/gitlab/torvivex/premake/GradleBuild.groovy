package com.gitlab.torvivex.premake

/**
 * Writes a Gradle build that puts this build's output on its buildscript classpath and applies the
 * plugin by its id, and runs Debian's gradle on it.
 */
class GradleBuild {
    final File dir
    String output
    int exitCode

    GradleBuild(File dir, String body) {
        this.dir = dir
        def classpath = [new File('target/classes')] + new File('target/lib').listFiles().toList()
        new File(dir, 'build.gradle').text = """\
            buildscript { dependencies { classpath files(${classpath.collect { "'${it.absolutePath}'" }.join(', ')}) } }
            apply plugin: 'com.gitlab.torvivex.premake'
            """.stripIndent() + body
    }

    /** Copies the example's premake4.lua into a folder of the build, for Premake to generate from. */
    File script(String folder) {
        def target = new File(dir, folder)
        target.mkdirs()
        new File(target, 'premake4.lua').text = new File('example/premake4.lua').text
        target
    }

    GradleBuild run(String... args) {
        def process = new ProcessBuilder(['gradle', '--offline', '--continue'] + args.toList())
                .directory(dir).redirectErrorStream(true).start()
        output = process.inputStream.text
        exitCode = process.waitFor()
        this
    }
}
