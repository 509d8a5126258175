/* Stand-in for the GPS-tracking server: REST under api/, the WebSocket api/socket, devices' reports on /?id=uniqueId&lat&lon...
 * Users, devices, server attributes and first positions come from stubs/server/data.json; state is kept in memory. */
package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;

@SuppressWarnings("unchecked")
public class TrackingServer extends Dispatcher {
    static final ObjectMapper JSON = new ObjectMapper();
    public final MockWebServer web = new MockWebServer();
    public final Map<String, Object> server;
    public final List<Map<String, Object>> users, devices, positions, commands = new ArrayList<>();
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    final Map<String, Map<String, Object>> sessions = new HashMap<>();

    public TrackingServer(File data, int port) throws IOException {
        Map<String, Object> d = JSON.readValue(data, Map.class);
        server = (Map<String, Object>) d.get("server");
        users = (List<Map<String, Object>>) d.get("users");
        devices = (List<Map<String, Object>>) d.get("devices");
        positions = (List<Map<String, Object>>) d.get("positions");
        web.setDispatcher(this);
        web.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public static void main(String[] args) throws IOException {
        TrackingServer s = new TrackingServer(new File("stubs/server/data.json"), Integer.getInteger("port", 8082));
        System.out.println("Tracking server stand-in at " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath(), body = request.getBody().readUtf8();
        try {
            if (path.equals("/")) {
                return report(url);
            }
            if (path.equals("/api/session")) {
                HttpUrl form = HttpUrl.get("http://form/?" + body);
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
            if (signedIn(request) == null) {
                return text(401, "Não autenticado");
            }
            switch (path) {
                case "/api/server":
                    return json(server);
                case "/api/devices":
                    // Every device goes to any signed-in user; the real server lists only the
                    // devices that user may see.
                    return json(url.queryParameter("id") == null ? devices : List.of(find(devices, "id", url.queryParameter("id"))));
                case "/api/positions":
                    // With no deviceId this list comes back empty, where the real server gives the
                    // latest position of every device the user may see.
                    return json(latest(url.queryParameter("deviceId")));
                case "/api/reports/route":
                    List<Map<String, Object>> route = new ArrayList<>();
                    for (Map<String, Object> p : positions) {
                        Instant time = Instant.parse((String) p.get("fixTime"));
                        // Only one deviceId is matched here; the real route report takes several
                        // deviceId and groupId parameters.
                        if (String.valueOf(p.get("deviceId")).equals(url.queryParameter("deviceId"))
                                && !time.isBefore(Instant.parse(url.queryParameter("from"))) && !time.isAfter(Instant.parse(url.queryParameter("to")))) {
                            route.add(p);
                        }
                    }
                    return json(route);
                case "/api/commands/send":
                    Map<String, Object> command = JSON.readValue(body, Map.class);
                    if (find(devices, "id", command.get("deviceId")) == null) {
                        return text(400, "Dispositivo desconhecido");
                    }
                    commands.add(command);
                    return json(command);
                case "/api/socket":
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
                    });
            }
            if (path.startsWith("/api/users/") && request.getMethod().equals("PUT")) {
                // Only attributes and a non-empty password are taken from the body, where the real
                // server stores the whole user object sent.
                Map<String, Object> changed = JSON.readValue(body, Map.class), user = find(users, "id", path.substring(11));
                user.put("attributes", changed.get("attributes"));
                if (changed.get("password") != null && !changed.get("password").equals("")) {
                    user.put("password", changed.get("password"));
                }
                return json(withoutPassword(user));
            }
            return text(404, "Não encontrado");
        } catch (IOException e) {
            return text(400, e.getMessage());
        }
    }

    /** A device reports a position: it becomes online, and every open socket gets both. */
    MockResponse report(HttpUrl url) {
        Map<String, Object> device = find(devices, "uniqueId", url.queryParameter("id")), attributes = new HashMap<>();
        if (device == null) {
            return text(400, "Dispositivo desconhecido");
        }
        for (String name : url.queryParameterNames()) {
            String value = url.queryParameter(name);
            if (!List.of("id", "lat", "lon", "speed", "bearing", "timestamp", "address").contains(name)) {
                attributes.put(name, value.matches("true|false") ? Boolean.valueOf(value) : value.matches("-?[\\d.]+") ? Double.valueOf(value) : value);
            }
        }
        String timestamp = url.queryParameter("timestamp");
        String time = (timestamp == null ? Instant.now() : Instant.ofEpochSecond(Long.parseLong(timestamp))).toString();
        Map<String, Object> p = new HashMap<>(Map.of("deviceId", device.get("id"), "latitude", number(url, "lat"), "longitude", number(url, "lon"),
                "speed", number(url, "speed"), "course", number(url, "bearing"), "fixTime", time, "attributes", attributes));
        p.put("address", url.queryParameter("address"));
        positions.add(p);
        device.put("status", "online");
        device.put("lastUpdate", time);
        for (WebSocket socket : sockets) {
            socket.send(write(Map.of("devices", List.of(device))));
            socket.send(write(Map.of("positions", List.of(p))));
        }
        return text(200, "OK");
    }

    static double number(HttpUrl url, String name) {
        return Double.parseDouble(Objects.requireNonNullElse(url.queryParameter(name), "0"));
    }

    /** The user of the session cookie, or of Basic credentials. */
    Map<String, Object> signedIn(RecordedRequest request) {
        String cookie = Objects.requireNonNullElse(request.getHeader("Cookie"), ""), authorization = request.getHeader("Authorization");
        if (cookie.contains("JSESSIONID=")) {
            return sessions.get(cookie.replaceAll(".*JSESSIONID=([^;]+).*", "$1"));
        }
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6))).split(":", 2);
        Map<String, Object> user = find(users, "email", credentials[0]);
        return user != null && user.get("password").equals(credentials[1]) ? user : null;
    }

    List<Map<String, Object>> latest(Object deviceId) {
        List<Map<String, Object>> latest = new ArrayList<>();
        for (Map<String, Object> p : positions) {
            if (String.valueOf(p.get("deviceId")).equals(String.valueOf(deviceId))) {
                latest = List.of(p);
            }
        }
        return latest;
    }

    static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
        for (Map<String, Object> item : items) {
            if (String.valueOf(item.get(key)).equals(String.valueOf(value))) {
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
