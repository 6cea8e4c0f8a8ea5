package com.gitlab.torvivex.premake

import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class PremakeDownloaderTest {
    // A class rule keeps the folder for the whole class, so the single build and the Windows test
    // share it.
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder()

    static GitHubStandIn gitHub, emptyList, noV
    static GradleBuild build

    // Port 0 lets the system pick a free port. Every server packs /usr/bin/premake4, so the
    // "downloaded" premake can generate a Makefile from the example premake4.lua.
    static GitHubStandIn standIn(List<String> tags) {
        def standIn = new GitHubStandIn(0, new File('/usr/bin/premake4'), tags)
        standIn.server.start()
        standIn
    }

    // The port is read back from the bound server, because it is only known after start.
    static String url(GitHubStandIn standIn, String path) {
        "http://127.0.0.1:${standIn.server.address.port}/${path}"
    }

    /** One run for the given, default and latest version downloads and the error paths, each its own task; the list tasks point the setting elsewhere. */
    @BeforeClass
    static void runBuild() {
        // The downloads return 404 for any version whose v-tag is absent here, so
        // LATEST_PREMAKE_VERSION must be one of these tags for defaultVersion to pass.
        gitHub = standIn(['v5.0.0-beta2', 'v5.0.0-beta1', 'v4.0'])
        emptyList = standIn([])
        noV = standIn(['x5.0', 'v', 'release'])
        // This server is started and then stopped at once, so its port refuses connections and the
        // fetch-failure message is produced.
        def unreachable = standIn([])
        unreachable.server.stop(0)
        // releasesFrom sets premake.releasesUrl in a doFirst, which overrides the command-line
        // value just before that task runs. The three list tasks are named last on the command
        // line, so the earlier tasks still see the gitHub server.
        build = new GradleBuild(temp.newFolder(), """
            import com.gitlab.torvivex.premake.PremakeTask
            def releasesFrom(task, url) { task.doFirst { System.setProperty('premake.releasesUrl', url) } }
            premake {
                action = 'gmake'
                downloadVersion = '5.0.0-beta2'
                downloadedPremakeExecutable = file('given/premake5')
                directory = file('given')
                enableDownload = true
            }
            task defaultVersion(type: PremakeTask) {
                action = 'gmake'
                directory = file('default')
                enableDownload = true
            }
            task latest(type: PremakeTask) {
                action = 'gmake'
                downloadVersion = ''
                downloadedPremakeExecutable = file('latest/premake5')
                directory = file('latest')
                enableDownload = true
            }
            task undownloadable(type: PremakeTask) { downloadVersion = '9.9'; enableDownload = true }
            [emptyList: '${url(emptyList, 'releases')}', noV: '${url(noV, 'releases')}', unreachable: '${url(unreachable, 'releases')}'].each { name, url ->
                releasesFrom(task(name, type: PremakeTask) { downloadVersion = ''; enableDownload = true }, url)
            }
            """.stripIndent())
        // Each download task's folder needs premake4.lua, or the downloaded premake would have
        // nothing to generate a Makefile from.
        ['given', 'default', 'latest'].each { build.script(it) }
        // --debug is needed because the "Downloading" lines and the task boundaries that
        // assertDownloaded searches for appear in the debug output.
        build.run('--debug', "-Dpremake.releasesUrl=${url(gitHub, 'releases')}", "-Dpremake.downloadUrl=${url(gitHub, 'download')}",
                'premake', 'defaultVersion', 'latest', 'undownloadable', 'emptyList', 'noV', 'unreachable')
    }

    @AfterClass
    static void stopStandIns() {
        [gitHub, emptyList, noV]*.server*.stop(0)
    }

    /** The task, in the --debug output, downloaded the version's Linux archive, and its Premake ran. */
    static void assertDownloaded(String task, String version, String folder, String executable) {
        // (?s) lets .*? cross lines, and the lazy match runs from this task's start line to its
        // own "completed" line. For 'latest', only the log between "] :latest" and "'Task :latest'
        // completed" is checked.
        def run = build.output.find(/(?s)\] :${task}\n.*?'Task :${task}' completed/)
        assertNotNull(build.output, run)
        assertTrue(run, run.contains("Downloading ${url(gitHub, "download/v${version}/premake-${version}-linux.tar.gz")}"))
        // canExecute shows that mode 755 from the tar entry survived extraction.
        assertTrue(build.output, new File(build.dir, executable).canExecute())
        assertTrue(build.output, new File(build.dir, "${folder}/Makefile").exists())
    }

    @Test
    void givenVersionIsDownloadedExtractedAndRun() {
        assertDownloaded('premake', '5.0.0-beta2', 'given', 'given/premake5')
    }

    @Test
    void defaultVersionIsTheLatestSupported() {
        // This task sets neither downloadVersion nor downloadedPremakeExecutable, so the default
        // version and build/premake5 are expected.
        assertDownloaded('defaultVersion', PremakePlugin.LATEST_PREMAKE_VERSION, 'default', 'build/premake5')
    }

    @Test
    void emptyVersionTakesTheFirstReleaseAndOnLinuxBeta2BecomesTheDefault() {
        assertDownloaded('latest', '5.0.0-beta1', 'latest', 'latest/premake5')
    }

    @Test
    void errorPathsEachTellWhatFailedAndHowToReport() {
        // The last message stops at the host because its port is the stopped server's. \Q…\E makes
        // quotes and dots in each message match literally.
        ["Failed to download version '9.9' from '${url(gitHub, 'download/v9.9/premake-9.9-linux.tar.gz')}'",
         'Returned list of premake releases is empty',
         "Failed to find any release starting with a 'v'",
         "Failed to fetch premake releases from GitHub using 'http://127.0.0.1:"].each { message ->
            def failure = build.output.find(/(?s)\Q${message}\E.*?please report this issue at/)
            assertNotNull("${message}\n${build.output}", failure)
        }
    }

    @Test
    void windowsReleaseIsAZipHoldingPremake5Exe() {
        // Reading the constant first runs PremakePlugin's static setup before os.name is changed.
        assertNotNull(PremakePlugin.LATEST_PREMAKE_VERSION)
        String osName = System.getProperty('os.name')
        System.setProperty('os.name', 'Windows 10')
        System.setProperty('premake.downloadUrl', url(gitHub, 'download'))
        try {
            def exe = new File(temp.newFolder(), 'premake5.exe')
            // With os.name set to Windows, the request becomes
            // download/v4.0/premake-4.0-windows.zip, which is served because v4.0 is listed.
            new PremakeDownloader(version: '4.0').download(exe)
            assertArrayEquals(new File('/usr/bin/premake4').bytes, exe.bytes)
        } finally {
            // Both properties are restored so that later tests in this JVM see the real OS and the
            // default URL.
            System.setProperty('os.name', osName)
            System.clearProperty('premake.downloadUrl')
        }
    }
}
