/*
 * Gives each test a freshly started server with an empty plugins folder and captures standard
 * output and "Minecraft" logger messages so that tests can inspect them. start deletes the old
 * folder, redirects output and hooks the logger before the host is built. stop undoes these steps
 * and replays the captured output on the real console. Tests drive the host with run, read results
 * with said, last and printed, and can seed files with write and then call restart.
 */
package de.symemex.ServerSigns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the plugin from target/classes in the stand-in server, in a fresh plugins folder, and
 * reads what it printed, logged and what players were told.
 */
abstract class PluginRun {
    StandInServer host;
    final List<String> logged = new ArrayList<String>();
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Handler log = new Handler() {
        public void publish(LogRecord r) {
            logged.add(r.getMessage());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @BeforeEach
    void start() throws Exception {
        if (new File("plugins").exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(new File("plugins").toPath())) {
                // Reverse order puts children before their directory, so each directory is already
                // empty when File.delete reaches it.
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        // Output is redirected before the host starts, so anything printed during plugin startup
        // is captured as well.
        System.setOut(new PrintStream(out, true));
        Logger.getLogger("Minecraft").addHandler(log);
        host = new StandInServer(new File("classes"));
    }

    @AfterEach
    void stop() {
        host.stop();
        Logger.getLogger("Minecraft").removeHandler(log);
        System.setOut(stdout);
        // The captured text is echoed to the real stdout, so it still shows up in the test output.
        stdout.print(out);
    }

    void restart() throws Exception {
        host.stop();
        // Files written with write before this call are what the new host reads at startup.
        host = new StandInServer(new File("classes"));
    }

    void run(String... lines) {
        for (String line : lines) {
            host.line(line);
        }
    }

    List<String> said(String player) {
        return host.server.getPlayer(player).getMessages();
    }

    String last(String player) {
        List<String> messages = said(player);
        // Returns "" for a player with no messages instead of failing on index -1.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    String printed() {
        return out.toString();
    }

    void write(String file, String text) throws IOException {
        File f = new File("plugins/ServerSigns", file);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }
}
