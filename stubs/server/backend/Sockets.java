// Stand-in for the app's backend server: the push socket. TCP, UTF-8 JSON, one object per line,
// envelope {"code":"<string>","data":"<JSON string>"}; heartbeat "10" binds the connection to its user.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Sockets {
    private final Backend backend;
    private final ServerSocket server;
    private final Map<String, Conn> byUser = new ConcurrentHashMap<>();
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;

    Sockets(Backend backend, int port) throws IOException {
        this.backend = backend;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon(this::acceptLoop, "backend-socket");
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                daemon(c::read, "backend-socket-conn");
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    /** Sends {code, data} to the user's bound connection; false when the user has none. */
    boolean push(String userId, String code, JsonObject data) {
        Conn c = byUser.get(userId);
        if (c == null) return false;
        c.send(Data.obj("code", code, "data", data.toString()).toString());
        return true;
    }

    /** Same user logged in elsewhere: tell the old connection ("20") and unbind it. */
    void kick(String userId) {
        Conn c = byUser.remove(userId);
        if (c == null) return;
        c.userId = null;
        c.send(Data.obj("code", "20", "data", "{}").toString());
    }

    boolean online(String userId) {
        return byUser.containsKey(userId);
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) c.close();
    }

    private void onLine(Conn c, String line) {
        JsonObject m = JsonParser.parseString(line).getAsJsonObject();
        if (!"10".equals(Data.s(m, "code"))) return;
        JsonElement e = m.get("data");
        JsonObject d = e.isJsonObject() ? e.getAsJsonObject() : JsonParser.parseString(e.getAsString()).getAsJsonObject();
        String id = Data.s(d, "id");
        if (!backend.onHeartbeat(id, Data.d(d, "lat"), Data.d(d, "lon"))) return;
        if (c.userId != null && !c.userId.equals(id)) byUser.remove(c.userId, c);
        c.userId = id;
        byUser.put(id, c);
    }

    private final class Conn {
        final Socket socket;
        final Writer out;
        volatile String userId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isBlank()) continue;
                    try {
                        onLine(this, line.trim());
                    } catch (RuntimeException e) {
                        System.out.println("[backend] bad socket message: " + line);
                    }
                }
            } catch (IOException ignored) {
            }
            close();
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            conns.remove(this);
            if (userId != null) byUser.remove(userId, this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
