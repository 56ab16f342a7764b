/*
 * Runs standin.TvStandIn in a child JVM that a test drives through its standard input and reads
 * through what it prints. start launches the process and blocks until the ready line appears,
 * while the constructor's reader thread keeps every output line for printed and count. close asks
 * the process to quit and kills it if it lingers.
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The TV stand-in (stubs/tv) run as its own process on this machine; what it prints is kept.
 */
public final class Tv implements AutoCloseable {

    public static final int REMOTE_PORT = 6466;
    private final Process process;
    private final PrintWriter console;
    /**
     * Copy-on-write because the reader thread appends while the test thread searches. The list
     * only grows, so a search sees all output since start.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    private Tv(Process process) {
        this.process = process;
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("[tv] " + line);
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("[tv] " + e);
            }
        });
        // The thread is a daemon so that it cannot keep the test JVM alive. It ends by itself once
        // the process's output closes.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * settings are name=value pairs of the stand-in's settings, such as tv.privateCast=false.
     */
    public static Tv start(String... settings) throws Exception {
        // The paths are relative, so the tests must run from the project directory. A missing
        // target/runtime-classpath.txt throws here, before any process starts.
        String classpath = "target/test-classes" + File.pathSeparator + "target/classes" + File.pathSeparator
                + Files.readString(Paths.get("target/runtime-classpath.txt")).trim();
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "-Dorg.jupnp.network.useInterfaces=" + System.getProperty("org.jupnp.network.useInterfaces")));
        for (String setting : settings) {
            command.add("-D" + setting);
        }
        command.add("standin.TvStandIn");
        // Error output is merged into standard output, so error lines also land in lines and can
        // be matched.
        Tv tv = new Tv(new ProcessBuilder(command).redirectErrorStream(true).start());
        long end = System.currentTimeMillis() + 30000;
        // Polls every 50 ms. It fails after 30 s, or as soon as the process exits, and closes the
        // process first so that none is left running.
        while (tv.printed("TV stand-in ready") == null) {
            if (System.currentTimeMillis() > end || !tv.process.isAlive()) {
                tv.close();
                throw new IllegalStateException("the TV stand-in did not start");
            }
            Thread.sleep(50);
        }
        return tv;
    }

    /**
     * The last line printed that contains text, or null.
     */
    public String printed(String text) {
        // Searches from the newest line. With lines "vol 30" and then "vol 55", printed("vol")
        // gives "vol 55".
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).contains(text)) {
                return lines.get(i);
            }
        }
        return null;
    }

    public long count(String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    /**
     * A command on the stand-in's console, such as "volume 55".
     */
    public void command(String line) {
        console.println(line);
    }

    @Override
    public void close() throws InterruptedException {
        // The process gets up to 10 s to exit on "quit". After that it is killed, and the second
        // waitFor returns only once it is gone.
        command("quit");
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
