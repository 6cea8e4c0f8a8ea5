/*
 * A stand-in for GitHub's release list and release downloads, for runs and tests on machines that
 * cannot reach GitHub. It serves on 127.0.0.1:
 *   /releases                                    a JSON array of {tag_name} for the given tags
 *   /download/v<version>/premake-<version>-linux.tar.gz, -macosx.tar.gz   premake5 (mode 755)
 *   /download/v<version>/premake-<version>-windows.zip                     premake5.exe
 * packing the given executable on the fly, only for versions whose tag v<version> is listed.
 * Start, after mvn -B install (commons-compress and its needs are in target/lib):
 *   groovy -cp 'target/lib/*' stubs/GitHubStandIn.groovy <port> <executable> <tag>...
 * with the tags newest first; then -Dpremake.releasesUrl=http://127.0.0.1:<port>/releases
 * -Dpremake.downloadUrl=http://127.0.0.1:<port>/download point the plugin at it.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream

class GitHubStandIn {
    final HttpServer server

    GitHubStandIn(int port, File executable, List<String> tags) {
        server = HttpServer.create(new InetSocketAddress('127.0.0.1', port), 0)
        server.createContext('/releases') { HttpExchange exchange ->
            exchange.responseHeaders.add('Content-Type', 'application/json')
            send(exchange, JsonOutput.toJson(tags.collect { [tag_name: it] }).bytes)
        }
        server.createContext('/download/') { HttpExchange exchange ->
            def match = exchange.requestURI.path =~ /^\/download\/v([^\/]+)\/premake-\1-(?:(?:linux|macosx)\.tar\.gz|(windows)\.zip)$/
            if (!match.matches() || !tags.contains('v' + match.group(1))) {
                send(exchange, null)
            } else {
                send(exchange, pack(executable, match.group(2) != null))
            }
        }
    }

    /** A zip holding premake5.exe, or a tar.gz holding premake5 with mode 755. */
    private static byte[] pack(File executable, boolean zip) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()
        def out = zip ? new ZipArchiveOutputStream(bytes) : new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))
        def entry = zip ? new ZipArchiveEntry('premake5.exe') : new TarArchiveEntry('premake5')
        entry.size = executable.length()
        if (!zip) {
            entry.mode = 0100755
        }
        out.putArchiveEntry(entry)
        out.write(executable.bytes)
        out.closeArchiveEntry()
        out.close()
        bytes.toByteArray()
    }

    /** Sends the body, or a 404 when there is none. */
    private static void send(HttpExchange exchange, byte[] body) {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length)
        exchange.responseBody.withStream { if (body != null) it.write(body) }
    }

    static void main(String[] args) {
        def standIn = new GitHubStandIn(args[0] as int, new File(args[1]), args.drop(2) as List)
        standIn.server.start()
        println "GitHub stand-in on http://127.0.0.1:${standIn.server.address.port}"
    }
}
