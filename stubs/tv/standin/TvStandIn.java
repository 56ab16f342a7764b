/*
 * Stand-in for the TV, a program of its own on this machine (not part of the app). It is:
 * - a UPnP MediaRenderer (Renderer) that the app finds, connects, plays media on and keeps volume
 *   in step with;
 * - the TV assistant's HTTP endpoints on ConnectionUtils.HTTP_SERVER_PORT (GET /checkcast) and
 *   HTTP_SERVER_PORT2 (GET /volume, GET /volume/set?volume=N, from the renderer's own state);
 * - the Android TV remote endpoint of the remote library's stand-in, on port 6466;
 * - the mirror receiver on ConnectionUtils.MIRROR_SERVER_PORT.
 * It prints everything it receives. Settings (system properties): tv.name, tv.manufacturer,
 * tv.privateCast (true/false), tv.duration (seconds that each media plays), tv.text
 * (the text field's text). Commands on standard input: volume N, mute true|false, hide (the TV's
 * keyboard closes), quit.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvirel.utils.ConnectionUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;

/**
 * Starts each listener from main, then blocks in console(), which reads standard input until it
 * ends or the quit command exits the process. A single Renderer.Volume object is shared: it is
 * handed to the UPnP renderer, and both the /volume handlers and the console's volume and mute
 * commands read or change it. Each accepted socket is handled on its own thread. A remote's writer
 * joins remotes only after its SECRET matches, ignoring case, the six-hex-digit code printed for
 * that connection. The hide command then writes IME_HIDE to every writer in the set, holding the
 * set's lock while it does so.
 */
public final class TvStandIn {

    /**
     * Voice input ends on the TV's side after 2 s of 16 kHz, 16-bit mono sound.
     */
    private static final int REMOTE_PORT = 6466;
    private static final int VOICE_LIMIT_BYTES = 64000;
    private static final Set<PrintWriter> remotes = Collections.synchronizedSet(new HashSet<>());
    private static final Renderer.Volume volume = new Renderer.Volume();
    private static final String name = System.getProperty("tv.name", "Living Room TV");
    private static volatile String text = System.getProperty("tv.text", "hello tv");

    private TvStandIn() {
    }

    static void print(String line) {
        System.out.println(line);
    }

    public static void main(String[] args) throws Exception {
        String manufacturer = System.getProperty("tv.manufacturer", "Obbetia");
        boolean privateCast = Boolean.parseBoolean(System.getProperty("tv.privateCast", "true"));
        long durationMs = Long.parseLong(System.getProperty("tv.duration", "180")) * 1000;

        UpnpService upnp = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        upnp.startup();
        upnp.getRegistry().addDevice(Renderer.create(name, manufacturer, volume, new Renderer.Transport(durationMs)));
        Runtime.getRuntime().addShutdownHook(new Thread(upnp::shutdown));

        http(ConnectionUtils.HTTP_SERVER_PORT, "/checkcast", exchange -> answer(exchange, Map.of("success", true,
                "data", JSON.toJSONString(Map.of("privateCast", privateCast)))));
        http(ConnectionUtils.HTTP_SERVER_PORT2, "/volume", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (exchange.getRequestURI().getPath().equals("/volume/set") && query != null && query.startsWith("volume=")) {
                volume.changeVolume(Integer.parseInt(query.substring(7)));
                answer(exchange, Map.of("success", true));
            } else {
                answer(exchange, Map.of("result", List.of(Map.of("volume", volume.volume(), "mute", volume.mute()))));
            }
        });
        serve(REMOTE_PORT, TvStandIn::remote);
        serve(ConnectionUtils.MIRROR_SERVER_PORT, TvStandIn::mirror);
        print("TV stand-in ready: " + name + " by " + manufacturer + ", private cast " + privateCast
                + ", remote port " + REMOTE_PORT);
        console();
    }

    private static void http(int port, String path, Consumer<HttpExchange> handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext(path, exchange -> {
            print("assistant: GET " + exchange.getRequestURI());
            handler.accept(exchange);
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, Object body) {
        byte[] bytes = JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, bytes.length);
            out.write(bytes);
        } catch (IOException e) {
            print("assistant: " + e);
        }
    }

    private static void serve(int port, Consumer<Socket> handler) throws IOException {
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> handler.accept(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /**
     * One remote-control connection: pairing with a printed code, then keys, intents, voice and
     * text.
     */
    private static void remote(Socket socket) {
        String code = String.format("%06X", new Random().nextInt(0x1000000));
        long voiceBytes = 0;
        PrintWriter out = null;
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            out = new PrintWriter(s.getOutputStream(), true);
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.split(" ", 2);
                switch (words[0]) {
                    case "NAME":
                        out.println("NAME " + name);
                        break;
                    case "CONNECT":
                        print("remote: pairing code " + code);
                        out.println("PAIRING");
                        break;
                    case "SECRET":
                        boolean paired = words.length > 1 && words[1].equalsIgnoreCase(code);
                        print("remote: pairing " + (paired ? "accepted" : "refused, wrong code"));
                        out.println(paired ? "CONNECTED" : "PAIR_FAILED");
                        if (!paired) {
                            return;
                        }
                        remotes.add(out);
                        break;
                    case "CANCEL":
                        print("remote: pairing cancelled");
                        return;
                    case "VOICE_START":
                        voiceBytes = 0;
                        print("remote: voice started");
                        break;
                    case "VOICE":
                        long before = voiceBytes;
                        voiceBytes += Base64.getDecoder().decode(words[1]).length;
                        if (before < VOICE_LIMIT_BYTES && voiceBytes >= VOICE_LIMIT_BYTES) {
                            out.println("VOICE_END");
                        }
                        break;
                    case "VOICE_END":
                        print("remote: voice ended, " + voiceBytes + " bytes");
                        break;
                    case "TEXT?":
                        print("remote: text requested");
                        out.println("TEXT " + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
                        break;
                    default:
                        print("remote: " + line);
                }
            }
        } catch (IOException e) {
            print("remote: " + e.getMessage());
        } finally {
            remotes.remove(out);
        }
        print("remote: disconnected");
    }

    /**
     * One mirroring connection: the device info, then frames; it answers PLAY at the first frame.
     */
    private static void mirror(Socket socket) {
        int frames = 0;
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            print("mirror: device info " + in.readUTF());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                if (frames++ == 0) {
                    s.getOutputStream().write("PLAY\n".getBytes(StandardCharsets.US_ASCII));
                    print("mirror: playing");
                }
            }
        } catch (IOException e) {
            print("mirror: closed after " + frames + " frames");
        }
    }

    private static void console() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" ");
            if (words[0].equals("volume")) {
                volume.changeVolume(Integer.parseInt(words[1]));
                print("console: volume " + words[1]);
            } else if (words[0].equals("mute")) {
                volume.changeMute(Boolean.parseBoolean(words[1]));
                print("console: mute " + words[1]);
            } else if (words[0].equals("hide")) {
                synchronized (remotes) {
                    remotes.forEach(out -> out.println("IME_HIDE"));
                }
                print("console: keyboard hidden");
            } else if (words[0].equals("quit")) {
                System.exit(0);
            }
        }
    }
}
