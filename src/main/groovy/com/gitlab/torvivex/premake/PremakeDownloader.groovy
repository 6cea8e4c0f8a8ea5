package com.gitlab.torvivex.premake

import groovy.transform.CompileStatic

import groovyx.net.http.HttpBuilder
import groovyx.net.http.HttpConfig
import groovyx.net.http.optional.Download

import java.nio.file.Files

import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.compress.utils.IOUtils

/**
 * Abstracts the process of finding and downloading premake executable from GitHub.
 */
class PremakeDownloader {

    /**
     * The version of premake executable to download.
     *
     * The value may be empty if the user of PremakePlugin does not really care about exact version
     * and downloader is able to fetch (and return) the latest version. When empty, consumers
     * must call {@link #findVersion()} to retrieve actual value.
     */
    String version = PremakePlugin.LATEST_PREMAKE_VERSION

    /**
     * Download premake executable and copy it to specified location.
     * @param outputExe File where premake executable should be copied after download
     */
    @CompileStatic
    void download(File outputExe) {
        String downloadVersion = findVersion()
        String url = getDownloadLink(downloadVersion)
        // let the JVM create an empty temp file for us
        File downloadedFile = Files.createTempFile(null, getArchiveFileName(downloadVersion)).toFile()
        PremakePlugin.logger.debug("Downloading $url to $downloadedFile")
        try {
            HttpBuilder.configure { request.uri = url }.get { Download.toFile(delegate as HttpConfig, downloadedFile) }
        } catch (Exception e) {
            downloadedFile.delete()
            GString message = "Failed to download version '$downloadVersion' from '$url': ${e.message}"
            if (version) {
                message += "\nPlease make sure the provided version is valid and that you can access GitHub."
            } else {
                message += "\nPlease check that you can access GitHub."
            }
            message += " If that's not the issue then:"
            throw new PremakeException(message, true)
        }
        String exeName = PremakePlugin.premakeExecutableName
        PremakePlugin.logger.debug("Extracting $exeName from $downloadedFile")
        Boolean success
        try {
            success = extract(downloadedFile, exeName, outputExe)
        } finally {
            downloadedFile.delete()
        }
        if (!success) {
            throw new PremakeException("Downloaded zip file for version '$downloadVersion' " +
                    "from '$url' does not contain '$exeName'", true)
        }

        PremakePlugin.logger.debug("$outputExe successfully extracted")
    }

    /**
     * This is the best way to unpack premake5 archives ¯\_(ツ)_/¯
     * @param input archive file
     * @param fileName file to be extracted (excluding the path within archive)
     * @param output target file to which the fileName should be extracted, determines the output directory too
     * @return {Boolean} indicates success (true)
     */
    @CompileStatic
    private Boolean extract(File input, String fileName, File output) {
        BufferedInputStream fileStream = null
        ArchiveInputStream archiveStream = null
        try {
            fileStream = input.newInputStream()
            BufferedInputStream compressorStream
            try {
                compressorStream = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(fileStream))
            } catch (Exception e) {
                // we tried to detect compressor but this may be plain zip archive so we use the stream we already have
                compressorStream = fileStream
            }

            archiveStream = new ArchiveStreamFactory().createArchiveInputStream(compressorStream)
            ArchiveEntry entry
            while((entry = archiveStream.nextEntry)) {
                if (!entry.isDirectory() && entry.name == fileName) {
                    // ensure the output directory or else we get FileNotFoundException
                    output.parentFile.mkdirs()

                    output.withOutputStream { OutputStream outputStream -> IOUtils.copy(archiveStream, outputStream) }

                    // we have to make the extracted file executable
                    output.setExecutable(true)
                    return true
                }
            }

        } catch (Exception e) {
            throw new PremakeException("Failed to process downloaded archive '$input': ${e.message}", true)
        } finally {
            archiveStream?.close()
            fileStream?.close()
        }

        return false
    }

    @CompileStatic
    private static String getArchiveFileName(String version) {
        switch (PremakePlugin.platform) {
            case Platform.LINUX: return "premake-$version-linux.tar.gz"
            case Platform.WINDOWS: return "premake-$version-windows.zip"
            case Platform.MACOSX: return "premake-$version-macosx.tar.gz"
        }
        throw new PremakeException("Unexpected platform '${PremakePlugin.platform}'", true)
    }

    @CompileStatic
    private static String getDownloadLink(String version) {
        String base = System.getProperty('premake.downloadUrl', 'https://github.com/premake/premake-core/releases/download')
        "${base}/v${version}/${getArchiveFileName(version)}"
    }

    /**
     * If {@link #version} is not empty then returns this value.
     * Otherwise attempts to fetch latest version available at GitHub.
     * @return version of premake to download
     */
    String findVersion() {
        // user specified a version so let's use that
        if (version) {
            return version
        }

        // we do not know the version so we have to ask Github
        def versions = fetchReleasesJson().collect { it.tag_name }
        if (!versions) {
            throw new PremakeException("Returned list of premake releases is empty", true)
        }

        // filter out too short strings and strings that don't start with a 'v'
        versions = versions.findAll { it.length() > 2 && it.startsWith('v') }

        if (!versions) {
            throw new PremakeException("Failed to find any release starting with a 'v'", true)
        }

        // and return the first match
        def latestVersion = versions[0].substring(1)
        // on Linux, 5.0.0-beta2 is replaced by the default version
        if (PremakePlugin.platform == Platform.LINUX && latestVersion == "5.0.0-beta2") {
            return PremakePlugin.LATEST_PREMAKE_VERSION
        }

        latestVersion
    }

    def fetchReleasesJson() {
        def url = System.getProperty('premake.releasesUrl', "https://api.github.com/repos/premake/premake-core/releases?per_page=100")
        try {
            return HttpBuilder
                .configure {
                    request.uri = url
                    request.accept = "application/vnd.github.v3+json"
                }
                .get { response.parser('application/json') }
        }
        catch (Exception e) {
            def message = "Failed to fetch premake releases from GitHub using '$url': ${e.message}\nPlease check that you can access GitHub. If that's not the issue then:\n"
            throw new PremakeException(message, true)
        }
    }
}
