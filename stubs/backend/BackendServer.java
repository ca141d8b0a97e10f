// Stand-in for the app's PHP backend (agents.example, livestock-app.example: sign in, agent applications,
// push tokens, chat-file uploads and the files' URLs) and for the MyMemory translation service
// (api.mymemory.translated.net/get). A small NanoHTTPD server on 127.0.0.1; client() routes the app's hosts to it.
// Agents come from /backend/agents.json. No served package translates, so /get translates word by word
// from English with a small word list per language; unknown words are kept.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class BackendServer {
    private static final List<String> HOSTS =
            Arrays.asList("agents.example", "livestock-app.example", "api.mymemory.translated.net");
    private static final String FILES_URL = "https://livestock-app.example/mobileapp/files/";
    // English word -> translation, one line per target language
    private static final String[] WORDS = {
        "sw:hello=habari,good=nzuri,morning=asubuhi,thank=asante,you=wewe,cow=ng'ombe,goat=mbuzi,sick=mgonjwa,doctor=daktari,medicine=dawa,yes=ndiyo,no=hapana",
        "fr:hello=bonjour,good=bon,morning=matin,thank=merci,you=vous,cow=vache,goat=chèvre,sick=malade,doctor=médecin,medicine=médicament,yes=oui,no=non",
        "zh:hello=你好,good=好,morning=早上,thank=谢谢,you=你,cow=牛,goat=山羊,sick=生病,doctor=医生,medicine=药,yes=是,no=不",
        "es:hello=hola,good=bueno,morning=mañana,thank=gracias,you=tú,cow=vaca,goat=cabra,sick=enfermo,doctor=médico,medicine=medicina,yes=sí,no=no"
    };

    /** Applications received: their fields plus "file", the stored file's name. */
    public final List<Map<String, String>> applications = Collections.synchronizedList(new ArrayList<>());
    /** Push tokens by agent id ("" when the app sent none). */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();
    private final JsonArray agents;
    private final File dir;
    private final AtomicInteger counter = new AtomicInteger();
    private final NanoHTTPD http = new NanoHTTPD("127.0.0.1", 0) {
        @Override
        public Response serve(IHTTPSession session) {
            try {
                return handle(session);
            } catch (Exception e) {
                return json(Status.INTERNAL_ERROR, status(500, String.valueOf(e)));
            }
        }
    };

    private BackendServer() throws IOException {
        try (InputStreamReader r = new InputStreamReader(
                BackendServer.class.getResourceAsStream("/backend/agents.json"), StandardCharsets.UTF_8)) {
            agents = gson.fromJson(r, JsonArray.class);
        }
        dir = Files.createTempDirectory("backend-files").toFile();
    }

    public static BackendServer start() {
        try {
            BackendServer s = new BackendServer();
            s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() { http.stop(); }

    public int port() { return http.getListeningPort(); }

    /** An OkHttpClient sending requests for the app's hosts to this server (path and query kept). */
    public OkHttpClient client() {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            if (HOSTS.contains(url.host())) {
                url = url.newBuilder().scheme("http").host("127.0.0.1").port(port()).build();
            }
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
    }

    /** Stores a file and returns the URL the app would get for it. */
    public String store(String name, byte[] data) {
        String stored = counter.incrementAndGet() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            Files.write(new File(dir, stored).toPath(), data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return FILES_URL + stored;
    }

    @SuppressWarnings("deprecation")
    private Response handle(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        if (session.getMethod() == NanoHTTPD.Method.POST) session.parseBody(files);
        Map<String, String> p = session.getParms();
        String uri = session.getUri();
        switch (uri) {
            case "/mobileapp/agent/agent_sign_in.php":
                return signIn(p.get("login"), p.get("password"));
            case "/mobileapp/Agent/register_agent.php": {
                if (files.get("qualifications_file") == null || p.get("agent_type") == null) {
                    return json(Status.OK, status(400, "A qualifications file and an agent type are required"));
                }
                Map<String, String> a = new LinkedHashMap<>();
                for (String k : new String[] {"agent_type", "qualifications", "name", "phone_number", "email"}) {
                    a.put(k, p.getOrDefault(k, ""));
                }
                String url = storeUpload(files.get("qualifications_file"), p.get("qualifications_file"));
                a.put("file", url.substring(FILES_URL.length()));
                applications.add(a);
                return json(Status.OK, status(200, "Application received"));
            }
            case "/mobileapp/api/update_2019_December/update_firebase_token_doctor.php":
                tokens.put(p.getOrDefault("id", ""), p.getOrDefault("token", ""));
                return json(Status.OK, status(200, "Token updated"));
            case "/mobileapp/chat/upload_chat_file.php": {
                if (files.get("file") == null) return json(Status.OK, status(400, "No file"));
                JsonObject o = status(200, "Uploaded");
                o.addProperty("url", storeUpload(files.get("file"), p.get("file")));
                return json(Status.OK, o);
            }
            case "/get":
                return translate(p.getOrDefault("q", ""), p.getOrDefault("langpair", ""));
        }
        File f = new File(dir, uri.substring(uri.lastIndexOf('/') + 1));
        if (uri.startsWith("/mobileapp/files/") && f.isFile()) {
            byte[] data = Files.readAllBytes(f.toPath());
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            return NanoHTTPD.newFixedLengthResponse(Status.OK, mime == null ? "application/octet-stream" : mime,
                    new ByteArrayInputStream(data), data.length);
        }
        return json(Status.NOT_FOUND, status(404, "Not found"));
    }

    private Response signIn(String login, String password) {
        for (JsonElement e : agents) {
            JsonObject a = e.getAsJsonObject();
            boolean match = a.get("telephone").getAsString().equals(login)
                    || a.get("email").getAsString().equalsIgnoreCase(login);
            if (match && a.get("password").getAsString().equals(password)) {
                JsonObject agent = a.deepCopy();
                agent.remove("password");
                agent.remove("agent_type");
                JsonObject o = status(200, "Signed in");
                o.add("agent_type", a.get("agent_type"));
                o.add("agent", agent);
                return json(Status.OK, o);
            }
        }
        return json(Status.OK, status(401, "Wrong login or password"));
    }

    private Response translate(String text, String langpair) {
        Map<String, String> words = new HashMap<>();
        String[] pair = langpair.split("\\|");
        for (String line : WORDS) {
            // A pair not in the list, such as en|de, leaves words empty, so the text comes back
            // unchanged. MyMemory itself translates many more pairs.
            if (pair.length == 2 && pair[0].equals("en") && line.startsWith(pair[1] + ":")) {
                for (String w : line.substring(line.indexOf(':') + 1).split(",")) {
                    words.put(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
                }
            }
        }
        Matcher m = Pattern.compile("\\p{L}+").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String w = words.getOrDefault(m.group().toLowerCase(), m.group());
            m.appendReplacement(out, Matcher.quoteReplacement(w));
        }
        m.appendTail(out);
        // Only responseData.translatedText is sent back. MyMemory's own replies also carry fields
        // such as responseStatus and matches, which are absent here.
        JsonObject data = new JsonObject();
        data.addProperty("translatedText", out.toString());
        JsonObject o = new JsonObject();
        o.add("responseData", data);
        return json(Status.OK, o);
    }

    private String storeUpload(String tempPath, String name) throws IOException {
        return store(name == null ? "file" : name, Files.readAllBytes(new File(tempPath).toPath()));
    }

    private static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", code);
        o.addProperty("status_message", message);
        return o;
    }

    private Response json(Status status, JsonObject body) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", gson.toJson(body));
    }
}
