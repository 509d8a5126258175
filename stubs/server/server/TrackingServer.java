/*
 * Stand-in for the GPS-tracking server that the app is a client of: its REST API under api/, the live WebSocket
 * api/socket, and the HTTP position reports of devices (query parameters id = uniqueId, lat, lon, speed, bearing,
 * timestamp, address and other attributes). Users, devices, server attributes and first positions come from
 * stubs/server/data.json; all state is kept in memory.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=server.TrackingServer [-Dport=8082]
 */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@SuppressWarnings("unchecked")
public class TrackingServer extends Dispatcher {
    static final ObjectMapper JSON = new ObjectMapper();

    public final MockWebServer web = new MockWebServer();
    public final Map<String, Object> server;
    public final List<Map<String, Object>> users, devices, positions;
    public final List<Map<String, Object>> commands = new ArrayList<>();
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    final Map<String, Map<String, Object>> sessions = new HashMap<>();

    public TrackingServer(File data, int port) throws IOException {
        Map<String, Object> d = JSON.readValue(data, Map.class);
        server = (Map<String, Object>) d.get("server");
        users = (List<Map<String, Object>>) d.get("users");
        devices = (List<Map<String, Object>>) d.get("devices");
        positions = (List<Map<String, Object>>) d.get("positions");
        for (int i = 0; i < positions.size(); i++) {
            positions.get(i).put("id", i + 1);
        }
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public static void main(String[] args) throws IOException {
        TrackingServer s = new TrackingServer(new File(System.getProperty("data", "stubs/server/data.json")), Integer.getInteger("port", 8082));
        System.out.println("Tracking server stand-in at " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            return answer(request, request.getRequestUrl(), request.getRequestUrl().encodedPath());
        } catch (IOException e) {
            return text(400, e.getMessage());
        }
    }

    MockResponse answer(RecordedRequest request, HttpUrl url, String path) throws IOException {
        if (path.equals("/")) {
            return report(url);
        }
        if (path.equals("/api/session") && request.getMethod().equals("POST")) {
            HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
            Map<String, Object> user = find(users, "email", form.queryParameter("email"));
            if (user == null || !user.get("password").equals(form.queryParameter("password"))) {
                return text(401, "Usuário ou senha inválidos");
            }
            if (Boolean.TRUE.equals(user.get("disabled"))
                    || user.get("expirationTime") != null && Instant.parse((String) user.get("expirationTime")).isBefore(Instant.now())) {
                return text(401, "Conta desativada ou expirada");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            return json(withoutPassword(user)).addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        }
        Map<String, Object> user = signedIn(request);
        if (user == null) {
            return text(401, "Não autenticado");
        }
        if (path.equals("/api/server")) {
            return json(server);
        }
        if (path.equals("/api/devices")) {
            String id = url.queryParameter("id");
            return json(id == null ? devices : List.of(find(devices, "id", Long.valueOf(id))));
        }
        if (path.equals("/api/positions")) {
            return json(latest(Long.valueOf(url.queryParameter("deviceId"))));
        }
        if (path.equals("/api/reports/route")) {
            Instant from = Instant.parse(url.queryParameter("from")), to = Instant.parse(url.queryParameter("to"));
            List<Map<String, Object>> route = new ArrayList<>();
            for (Map<String, Object> p : positions) {
                Instant time = Instant.parse((String) p.get("fixTime"));
                if (matches(p, "deviceId", url.queryParameter("deviceId")) && !time.isBefore(from) && !time.isAfter(to)) {
                    route.add(p);
                }
            }
            return json(route);
        }
        if (path.equals("/api/commands/send")) {
            Map<String, Object> command = JSON.readValue(request.getBody().readUtf8(), Map.class);
            if (find(devices, "id", command.get("deviceId")) == null) {
                return text(400, "Dispositivo desconhecido");
            }
            commands.add(command);
            return json(command);
        }
        if (path.startsWith("/api/users/") && request.getMethod().equals("PUT")) {
            Map<String, Object> changed = JSON.readValue(request.getBody().readUtf8(), Map.class);
            Map<String, Object> target = find(users, "id", path.substring("/api/users/".length()));
            target.put("attributes", changed.get("attributes"));
            if (changed.get("password") != null && !changed.get("password").toString().isEmpty()) {
                target.put("password", changed.get("password"));
            }
            return json(withoutPassword(target));
        }
        if (path.equals("/api/socket")) {
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    synchronized (TrackingServer.this) {
                        sockets.add(socket);
                        List<Map<String, Object>> latest = new ArrayList<>();
                        for (Map<String, Object> device : devices) {
                            latest.addAll(latest(device.get("id")));
                        }
                        socket.send(write(Map.of("devices", devices)));
                        socket.send(write(Map.of("positions", latest)));
                    }
                }

                @Override
                public void onFailure(WebSocket socket, Throwable t, Response response) {
                    sockets.remove(socket);
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    sockets.remove(socket);
                    socket.close(1000, null);
                }
            });
        }
        return text(404, "Não encontrado");
    }

    /** A device reports a position: it becomes online, and every open socket gets both. */
    MockResponse report(HttpUrl url) {
        Map<String, Object> device = find(devices, "uniqueId", url.queryParameter("id"));
        if (device == null) {
            return text(400, "Dispositivo desconhecido");
        }
        String timestamp = url.queryParameter("timestamp");
        Instant time = timestamp == null ? Instant.now() : Instant.ofEpochSecond(Long.parseLong(timestamp));
        Map<String, Object> attributes = new HashMap<>();
        for (String name : url.queryParameterNames()) {
            if (!List.of("id", "lat", "lon", "speed", "bearing", "timestamp", "address").contains(name)) {
                String value = url.queryParameter(name);
                attributes.put(name, value.matches("true|false") ? Boolean.valueOf(value) : value.matches("-?[\\d.]+") ? Double.valueOf(value) : value);
            }
        }
        Map<String, Object> position = new HashMap<>();
        position.put("id", positions.size() + 1);
        position.put("deviceId", device.get("id"));
        position.put("latitude", Double.valueOf(url.queryParameter("lat")));
        position.put("longitude", Double.valueOf(url.queryParameter("lon")));
        position.put("speed", Double.valueOf(url.queryParameter("speed") == null ? "0" : url.queryParameter("speed")));
        position.put("course", Double.valueOf(url.queryParameter("bearing") == null ? "0" : url.queryParameter("bearing")));
        position.put("fixTime", time.toString());
        position.put("address", url.queryParameter("address"));
        position.put("attributes", attributes);
        positions.add(position);
        device.put("status", "online");
        device.put("lastUpdate", time.toString());
        for (WebSocket socket : sockets) {
            socket.send(write(Map.of("devices", List.of(device))));
            socket.send(write(Map.of("positions", List.of(position))));
        }
        return text(200, "OK");
    }

    Map<String, Object> signedIn(RecordedRequest request) {
        String cookie = request.getHeader("Cookie"), authorization = request.getHeader("Authorization");
        if (cookie != null && cookie.contains("JSESSIONID=")) {
            return sessions.get(cookie.replaceAll(".*JSESSIONID=([^;]+).*", "$1"));
        }
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6))).split(":", 2);
            Map<String, Object> user = find(users, "email", credentials[0]);
            return user != null && user.get("password").equals(credentials[1]) ? user : null;
        }
        return null;
    }

    List<Map<String, Object>> latest(Object deviceId) {
        Map<String, Object> last = null;
        for (Map<String, Object> p : positions) {
            if (matches(p, "deviceId", deviceId)) {
                last = p;
            }
        }
        return last == null ? List.of() : List.of(last);
    }

    static boolean matches(Map<String, Object> item, String key, Object value) {
        return String.valueOf(item.get(key)).equals(String.valueOf(value));
    }

    static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
        for (Map<String, Object> item : items) {
            if (matches(item, key, value)) {
                return item;
            }
        }
        return null;
    }

    static Map<String, Object> withoutPassword(Map<String, Object> user) {
        Map<String, Object> copy = new HashMap<>(user);
        copy.remove("password");
        return copy;
    }

    static String write(Object value) {
        try {
            return JSON.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static MockResponse json(Object value) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(write(value));
    }

    static MockResponse text(int code, String message) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(message);
    }
}
