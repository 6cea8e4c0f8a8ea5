/*
 * Runs gradle once on a build that lists its tasks and runs three PremakeTasks. The extension's
 * premake task uses /usr/bin/premake4 on Linux. The args task runs a shell script that records its
 * arguments, and the missing task has no executable. The tests check the output, the generated
 * files, the recorded arguments and the exit code. Two further tests use their own build for an
 * invalid option, or change os.name in this JVM.
 */
package com.gitlab.torvivex.premake

import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class PremakePluginTest {
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder()

    /** One run for the task list, premake with premake4, the arguments with a recorder and a missing executable. */
    static GradleBuild build

    @BeforeClass
    static void runBuild() {
        // Only the Linux executable exists, so this run expects a Linux host.
        build = new GradleBuild(temp.newFolder(), '''
            premake {
                windowsPremakeExecutable = 'no-such-windows-premake'
                linuxPremakeExecutable = '/usr/bin/premake4'
                macOSPremakeExecutable = 'no-such-macos-premake'
                action = 'gmake'
                directory = file('gen')
            }
            task args(type: com.gitlab.torvivex.premake.PremakeTask) {
                premakeExecutable = file('record.sh')
                action = 'vs2010'
                options = [Os: 'linux', Verbose: true, Dropped: 'x', Gone: 'y', Count: 3, File: new File('a.lua')]
                option 'Scripts', 'lib'
                option 'dropped', false
                option 'gone', null
            }
            task missing(type: com.gitlab.torvivex.premake.PremakeTask)
            '''.stripIndent())
        build.script('gen')
        def recorder = new File(build.dir, 'record.sh')
        // The script writes each argument on its own line to args.txt, which the test then reads
        // from the build's folder.
        recorder.text = '#!/bin/sh\nprintf \'%s\\n\' "$@" > args.txt\n'
        recorder.executable = true
        // 'missing' fails, and --continue still lets 'premake' and 'args' run.
        build.run('tasks', 'premake', 'args', 'missing')
    }

    @Test
    void pluginAddsPremakeTaskToBuildGroupBesideBasePlugin() {
        // The group is captured from the "Build tasks" heading and its dashes up to the first
        // blank line.
        def buildTasks = build.output.find(/(?s)Build tasks\n-+\n(.*?)\n\n/) { all, tasks -> tasks }
        assertTrue(build.output, buildTasks.contains('premake - Executes premake with the specified options.'))
        assertTrue(build.output, buildTasks.contains('assemble'))
        assertTrue(build.output, build.output.contains('clean - Deletes the build directory.'))
    }

    @Test
    void premakeRunsInDirectoryWithThePlatformExecutable() {
        assertTrue(build.output, new File(build.dir, 'gen/Makefile').exists())
        assertTrue(build.output, build.output.contains(':premake'))
    }

    @Test
    void optionsBecomeArgumentsAfterTheAction() {
        // Names are lowercased, and true gives a bare flag. The later option calls with false and
        // null remove Dropped and Gone. File and scripts come right after the action.
        assertEquals(['vs2010', '--file=a.lua', '--scripts=lib', '--os=linux', '--verbose', '--count=3'],
                new File(build.dir, 'args.txt').readLines())
    }

    @Test
    void missingExecutableWithoutDownloadFails() {
        assertEquals(1, build.exitCode)
        assertTrue(build.output, build.output.contains("'premake5' does not exist. If you wish it to be automatically downloaded, set enableDownload = true."))
        // Only the missing task fails, so the extension's premake task ran to success.
        assertFalse(build.output, build.output.contains("Execution failed for task ':premake'"))
    }

    @Test
    void booleanFileOptionFailsTheBuild() {
        // A separate build keeps this failure from mixing with the shared run's output.
        def failing = new GradleBuild(temp.newFolder(), "premake { option 'file', true }\n").run('premake')
        assertEquals(1, failing.exitCode)
        assertTrue(failing.output, failing.output.contains("Option 'file' may not be of type Boolean"))
    }

    @Test
    void unsupportedOperatingSystemIsNamed() {
        // the static initializer runs under the real OS first
        assertNotNull(PremakePlugin.LATEST_PREMAKE_VERSION)
        String osName = System.getProperty('os.name')
        System.setProperty('os.name', 'Haiku')
        try {
            // getPlatform reads os.name at call time, so the changed value is the one it sees.
            PremakePlugin.getPlatform()
            fail('no exception for Haiku')
        } catch (PremakeException e) {
            assertTrue(e.message, e.message.startsWith("Unsupported operating system 'Haiku'."))
            assertTrue(e.message, e.message.contains("please report this issue at ${PremakePlugin.PROJECT_URL}"))
        } finally {
            System.setProperty('os.name', osName)
        }
    }
}
