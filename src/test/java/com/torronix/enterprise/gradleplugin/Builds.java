/*
 * Test helpers that copy the example project, add lines to its scripts, run the Gradle stub as a
 * separate process with its own user home, and start the stub scan server. Tests pass one
 * temporary folder as both the user home and the place for the project, so stored build data can
 * be read back from it.
 */
package com.torronix.enterprise.gradleplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs real builds through stubs/gradle, as the README does.
 */
final class Builds {
    /**
     * The working directory, from which example/, stubs/ and target/classes are resolved.
     */
    static final Path ROOT = new File("").getAbsoluteFile().toPath();

    private Builds() {}

    /**
     * A copy of example/ in the given folder.
     */
    static Path example(Path dir) throws IOException {
        copy(ROOT.resolve("example"), dir.resolve("example"));
        return dir.resolve("example");
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields each folder before its contents, so folders exist before files are
            // copied into them; Files.copy fails if a target file already exists.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
    }

    static void append(Path file, String line) throws IOException {
        // The leading newline keeps the line apart from a file that does not end in one; CREATE
        // lets this start a new init script.
        Files.writeString(file, "\n" + line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * An init script that applies the plugin classes in the given folder to the settings, from
     * its own class loader.
     */
    static Path secondApplication(Path project, Path classes) throws IOException {
        Path script = project.resolve("init.gradle");
        // The classes are loaded by the init script's own class loader, which makes this a
        // separate application of the plugin; the printed extension names show what each
        // application registered.
        append(script, "initscript { dependencies { classpath files('" + classes + "') } }\n"
            + "settingsEvaluated { s ->\n"
            + "    s.plugins.apply(com.torronix.enterprise.gradleplugin.GradleEnterprisePlugin)\n"
            + "    println 'settings extensions: ' + s.extensions.extensionsSchema.elements*.name\n"
            + "}");
        return script;
    }

    /**
     * Runs the build, checks its exit status and answers its output.
     */
    static String gradle(int exitStatus, Path userHome, Path project, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(ROOT.resolve("stubs/gradle").toString(),
            "-p", project.toString(), "-g", userHome.toString()));
        command.addAll(List.of(arguments));
        // Standard error is merged into the output, and the output is read to its end before
        // waitFor, so a full pipe cannot stall the build.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        // The output is the assertion message, so a wrong exit status shows what the build
        // printed.
        assertEquals(exitStatus, process.waitFor(), output);
        return output;
    }

    static void assertContains(String output, String... expected) {
        for (String text : expected) {
            assertTrue(output.contains(text), "no '" + text + "' in:\n" + output);
        }
    }

    static int freePort() throws IOException {
        // Binding port 0 picks a free port, and the socket is closed at once, so nothing listens
        // there unless a server is started on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts java stubs/ScanServer.java on the port and waits until it listens.
     */
    static Process scanServer(int port) throws IOException {
        Process server = new ProcessBuilder("java", ROOT.resolve("stubs/ScanServer.java").toString(), Integer.toString(port))
            .redirectErrorStream(true).start();
        // Reads byte by byte until the server's first line ends; a process that exited before that
        // raises IOException.
        while (server.getInputStream().read() != '\n') {
            if (!server.isAlive()) {
                throw new IOException("scan server did not start");
            }
        }
        return server;
    }
}
