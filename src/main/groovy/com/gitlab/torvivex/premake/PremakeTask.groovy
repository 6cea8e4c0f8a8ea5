/*
 * Runs a Premake executable as a Gradle task, building its command line from an action plus named
 * options. Options arrive through setOptions or the setOption overloads, which lowercase every
 * name, store the three file-valued names (file, scripts, systemscript) in their own fields and
 * keep everything else in a string map. getOptions feeds both stores into Gradle's up-to-date
 * check, while getArguments turns them into Premake flags. When the task runs, call resolves the
 * executable, downloads it into the build directory if it is missing and downloading is enabled,
 * then runs it from the configured directory.
 */
package com.gitlab.torvivex.premake

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction

/**
 * Task for calling Premake
 */
class PremakeTask extends DefaultTask {
    // premake action
    @Input
    String action = ''

    // options
    def premakeExecutable
    /**
     * Defaults to the project directory, and as an input directory it must exist when the task
     * runs.
     */
    @InputDirectory
    File directory = project.getProjectDir()
    @Input
    Boolean enableDownload = false
    @Internal
    File downloadedPremakeExecutable = new File(project.getBuildDir(), PremakePlugin.getPremakeExecutableName())
    private File file
    private File scripts
    private File systemscript
    /**
     * Keys are always lowercase; an empty-string value means a bare flag with no value.
     */
    private final Map<String, String> options = [:]
    private PremakeDownloader downloader = new PremakeDownloader()

    // platform specific methods
    void setLinuxPremakeExecutable(Object premakeExecutable) {
        // Only the setter that matches the current platform takes effect, so a build script can
        // call all three setters safely.
        if (PremakePlugin.getPlatform() == Platform.LINUX) {
            this.premakeExecutable = premakeExecutable
        } else {
            PremakePlugin.getLogger().debug("setLinuxPremakeExecutable ignored because platform (${PremakePlugin.getPlatform()}) is not Linux")
        }
    }
    void setWindowsPremakeExecutable(Object premakeExecutable) {
        if (PremakePlugin.getPlatform() == Platform.WINDOWS) {
            this.premakeExecutable = premakeExecutable
        } else {
            PremakePlugin.getLogger().debug("setWindowsPremakeExecutable ignored because platform (${PremakePlugin.getPlatform()}) is not Windows")
        }
    }
    void setMacOSPremakeExecutable(Object premakeExecutable) {
        if (PremakePlugin.getPlatform() == Platform.MACOSX) {
            this.premakeExecutable = premakeExecutable
        } else {
            PremakePlugin.getLogger().debug("setMacOSPremakeExecutable ignored because platform (${PremakePlugin.getPlatform()}) is not macOS")
        }
    }

    // options
    void setOptions(values) {
        // Dispatches on the value's type; for example [Verbose: true, Os: 'linux', File: new
        // File('p.lua')] gives a bare verbose flag, os=linux and the file field.
        values.each {
            switch (it.value) {
                // File and Boolean values go to their own overloads
                case File:
                case Boolean:
                    setOption(it.key.toLowerCase(), it.value)
                    break
                // Inside this case closure, it is the switch value, and the cast selects the
                // String overload, where null removes the option.
                case { it == null }:
                    setOption(it.key.toLowerCase(), (String) null)
                    break
                default:
                    // convert other types to string
                    setOption(it.key.toLowerCase(), it.value.toString())
            }
        }
    }

    // one option at a time, as `option 'name', value` in a build script
    void option(String name, value) {
        setOptions([(name): value])
    }

    // String overload
    void setOption(String name, String value) {
        // check if it's an option that specifies a file
        if (isFileOption(name)) {
            // A null or empty string clears the file field, because an empty string is falsy in
            // Groovy.
            setOption(name, (File) (value ? new File(value) : null))
        } else {
            // lowercase so we don't get duplicates
            String nameLow = name.toLowerCase()
            if (value == null) {
                // remove null arguments
                options.remove(nameLow)
            } else {
                options[nameLow] = value
            }
        }
    }

    // Boolean overload
    void setOption(String name, Boolean enable) {
        // check if it's an option that specifies a file
        if (isFileOption(name)) {
            // File options need a path, so they cannot act as on/off flags.
            throw new PremakeException("Option '${name}' may not be of type Boolean")
        } else if (enable) {
            // True is stored as an empty string, which getArguments renders as a bare --name.
            setOption(name, "")
        } else {
            // False removes the option entirely, rather than writing a false value.
            setOption(name, (String) null)
        }
    }

    // File overload
    void setOption(String name, File path) {
        // lowercase so we don't get duplicate options
        String nameLow = name.toLowerCase()

        // check if it's an option that specifies a file
        switch (nameLow) {
            case "file":
                file = path
                break
            case "scripts":
                scripts = path
                break
            case "systemscript":
                systemscript = path
                break
            default:
            setOption(nameLow, path.toString())
        }
    }

    // options are included for the up-to-date check
    @Input
    Object getOptions() {
        // file and scripts are input files
        LinkedHashMap opts = [:]
        // Each set file is keyed by itself, so the path is part of the input snapshot; the string
        // option keys cannot collide with these File keys.
        if (file)
            opts[file] = file
        if (scripts)
            opts[scripts] = scripts
        if (systemscript)
            opts[systemscript] = systemscript
        return opts + options
    }

    // arguments are just a helper
    @Internal
    List<String> getArguments() {
        // The action always comes first, then the file flags, then the options in insertion order;
        // for example action gmake2, file /a/p.lua and options cc=clang and verbose='' give
        // [gmake2, --file=/a/p.lua, --cc=clang, --verbose].
        List args = [action]

        if (file) {
            args << "--file=${file}".toString()
        }
        if (scripts) {
            args << "--scripts=${scripts}".toString()
        }
        if (systemscript) {
            args << "--systemscript=${systemscript}".toString()
        }

        // add options
        args += options.collect {
            // An empty string is falsy, so flag options print without =.
            if (!it.value) {
                // output non-value option
                return "--${it.key}".toString()
            } else {
                // output name-value pair
                return "--${it.key}=${it.value}".toString()
            }
        }

        return args
    }

    // version of Premake to download
    void setDownloadVersion(Object version) {
        // The version lives on the downloader; the getter is an input, so changing the version
        // makes the task out of date.
        this.downloader.version = version
    }
    @Input
    String getDownloadVersion() {
        return this.downloader.version
    }

    // the directory which Premake should invoked from
    void setDirectory(Object path) {
        this.directory = makeFile(path)
    }

    // the Premake executable to call
    @Internal
    File getPremakeExecutable() {
        // With no executable set, this is the bare platform name, and exists() resolves it against
        // the JVM's working directory.
        if (!premakeExecutable) {
            return new File(PremakePlugin.getPremakeExecutableName())
        } else {
            return makeFile(premakeExecutable)
        }
    }
    @InputFile
    @Optional
    File getPremakeExecutableInternal() {
        // Returns null while the file is missing, so the optional input passes validation before a
        // download.
        File executable = getPremakeExecutable()
        // can't include premake executable as an input if it doesn't exist yet
        if (executable.exists()) {
            return executable
        }
        return null
    }

    // downloaded premake executable is not included in the task inputs
    void setDownloadedPremakeExecutable(Object path) {
        this.downloadedPremakeExecutable = makeFile(path)
    }

    /**
     * Common implementation for calling Premake
     * <p>This downloads Premake and creates the command-line args.
     */
    @TaskAction
    void call() {
        File premakeExecutable = getPremakeExecutable()

        // The download happens only when the resolved executable is missing, and the downloaded
        // path then replaces it for this run.
        if (!premakeExecutable.exists()) {
            if (enableDownload) {
                premakeExecutable = downloadedPremakeExecutable

                // A blank version is logged as <latest>.
                PremakePlugin.getLogger().info("Premake executable not found, downloading version '${downloadVersion ? downloadVersion : "<latest>"}' to '$premakeExecutable'...")

                // download Premake
                downloader.download(premakeExecutable)
            } else {
                throw new PremakeException("'$premakeExecutable' does not exist. If you wish it to be automatically downloaded, set enableDownload = true.")
            }
        }

        // The working directory is the configured directory, not the location of the executable.
        project.exec {
            executable = premakeExecutable
            workingDir = getDirectory()
            args = getArguments()
        }
    }

    /**
     * Creates a `File` from any valid parameter.
     * @param value Any valid parameter
     * @return a `File` object.
     */
    private static File makeFile(Object value) {
        if (value instanceof File) {
            return value
        } else {
            // Non-File values such as strings go through the File constructor.
            return new File(value)
        }
    }

    private String writeValue(File value) {
        return writeValue(value.toString())
    }

    private String writeValue(String value) {
        // Any run of whitespace causes quoting; for example, my dir becomes "my dir" and abc stays
        // unchanged.
        return value =~ "\\s+" ? "\"${value}\"" : value
    }

    private Boolean isFileOption(String name) {
        // The comparison ignores case, matching the lowercasing done in the setters.
        return name.equalsIgnoreCase('file') ||
            name.equalsIgnoreCase('scripts') ||
            name.equalsIgnoreCase('systemscript')
    }
}
