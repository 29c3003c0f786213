package com.valdetec.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN for the cloud's HTTP API server (not the real one), with a {@link StubSignalServer} beside it.
 * Listens on 127.0.0.1 only, keeps all state in memory and answers only what the app calls, in the wire
 * protocol written in the README. Sign-up mints a request code and a verification code and puts the
 * verification SMS in an outbox (this server plays the SMS network's part); every sessioned call refuses
 * an unknown session key with status 403 and {"success":false}. Test hooks live under /test/.
 * Run alone: java -cp <test classes + gson> com.valdetec.stubs.StubApiServer [apiPort [signalPort]]
 */
public class StubApiServer {

    /** Sender of the verification SMS: one of DeviceCarbonUtil.KNOWN_VALDETEC_NUMBERS. */
    public static final String SMS_SENDER = "20000000";
    /** The session the app sends logs under when it has no key (LogsUploadFeature); logs/save accepts it. */
    public static final String NO_SESSION = "SESSION_KEY_PLACEHOLDER";

    public static class Sms {
        public final String from;
        public final String to;
        public final String body;

        Sms(String from, String to, String body) {
            this.from = from;
            this.to = to;
            this.body = body;
        }
    }

    /** A cloud contact, in the JSON shape of contact/list. */
    public static class Contact {
        public long id;
        public String firstName;
        public String lastName;
        public String mobileNumber;
        public String email;
        public boolean deleted;
    }

    public static class Upload {
        public final String mimeType;
        public final byte[] bytes;

        Upload(String mimeType, byte[] bytes) {
            this.mimeType = mimeType;
            this.bytes = bytes;
        }
    }

    /** What the cloud knows of one session; filled by the calls the phone makes. */
    public static class Session {
        public String key;
        public String mobileNumber;
        public String portal;
        public String deviceType;
        public Boolean enabled;
        public Integer version;
        public final List<String> registrations = new ArrayList<String>();
        public final List<String> unenrolled = new ArrayList<String>();
        /** Carbon XML batches received on carbon/event/receive, decoded. */
        public final List<String> carbons = new ArrayList<String>();
        public final List<Contact> contacts = new ArrayList<Contact>();
        public String clientId;
        public String subscriptionId;
        public List<String> channels;
    }

    private static class Challenge {
        String mobileNumber;
        String portal;
        String verificationCode;
    }

    private static class Face {
        String firstName;
        String lastName;
        byte[] image;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final HttpServer http;
    private final ExecutorService executor;
    private final StubSignalServer signals;
    private long counter;
    private final Map<String, Challenge> challenges = new HashMap<String, Challenge>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<Sms> outbox = new ArrayList<Sms>();
    private final Map<String, List<Upload>> logs = new HashMap<String, List<Upload>>();
    private final Map<String, Upload> mms = new HashMap<String, Upload>();
    private final Map<String, Face> faces = new HashMap<String, Face>();
    private volatile boolean verbose;
    private volatile boolean down;
    private int subscribesToRefuse;

    private StubApiServer(int port, StubSignalServer signals) throws IOException {
        this.signals = signals;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stub-api");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts both stand-ins on 127.0.0.1; a port of 0 picks a free one. */
    public static StubApiServer start(int apiPort, int signalPort) throws IOException {
        return new StubApiServer(apiPort, new StubSignalServer(signalPort));
    }

    public static StubApiServer start() throws IOException {
        return start(0, 0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The API_HOST the app must use: "http://127.0.0.1:port". */
    public String getHost() {
        return "http://127.0.0.1:" + getPort();
    }

    public StubSignalServer getSignalServer() {
        return signals;
    }

    /** Points ApiConnectionConfiguration at these servers; call before any com.valdetec class loads. */
    public void setSystemProperties() {
        System.setProperty("valdetec.api.host", getHost());
        System.setProperty("valdetec.signals.host", "127.0.0.1");
        System.setProperty("valdetec.signals.port", String.valueOf(signals.getPort()));
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        signals.stop();
    }

    /** Test hook: while down, every API call is answered 503 (the server is unavailable). */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The SMS this server has "sent" (the verification codes), oldest first. */
    public synchronized List<Sms> getOutbox() {
        return new ArrayList<Sms>(outbox);
    }

    public synchronized Session getSession(String key) {
        return sessions.get(key);
    }

    /** The carbon XML batches the phone sent under this session (empty for an unknown one). */
    public synchronized List<String> getCarbons(String key) {
        Session session = sessions.get(key);
        return session == null ? Collections.<String>emptyList() : new ArrayList<String>(session.carbons);
    }

    /** Opens a session for a number without the SMS round trip and returns its key. */
    public synchronized String newSession(String mobileNumber) {
        Session session = new Session();
        session.key = UUID.randomUUID().toString().replace("-", "");
        session.mobileNumber = mobileNumber;
        sessions.put(session.key, session);
        return session.key;
    }

    /** Adds (or renames, by mobile number) a cloud contact of the session. */
    public synchronized Contact addContact(String key, String firstName, String lastName, String mobileNumber, String email) {
        Contact contact = putContact(sessions.get(key), firstName, lastName, mobileNumber);
        contact.email = email;
        return contact;
    }

    /** Uploads of logs/save under a session string (including NO_SESSION). */
    public synchronized List<Upload> getLogs(String session) {
        List<Upload> list = logs.get(session);
        return list == null ? Collections.<Upload>emptyList() : new ArrayList<Upload>(list);
    }

    /** Stores MMS bytes as if uploaded through mms/save and returns their URL. */
    public synchronized String putMms(String mimeType, byte[] bytes) {
        String id = "m" + (++counter);
        mms.put(id, new Upload(mimeType, bytes));
        return getHost() + "/mms/get/" + id;
    }

    /** What the face calls answer for a number; image may be null (then 404). */
    public synchronized void putFace(String mobileNumber, String firstName, String lastName, byte[] image) {
        Face face = new Face();
        face.firstName = firstName;
        face.lastName = lastName;
        face.image = image;
        faces.put(mobileNumber, face);
    }

    /**
     * Pushes a signal to the socket subscribed for the session. A content that is not already a JSON
     * object is taken as carbon XML and sent as {"carbonDescriptor":"<xml>"}. False when the session has
     * no socket subscribed to this type's channel.
     */
    public synchronized boolean pushSignal(String key, String type, String event, String content) {
        Session session = sessions.get(key);
        if (session == null || session.clientId == null || !session.channels.contains(type)) {
            return false;
        }
        if (content != null && !content.trim().startsWith("{")) {
            content = gson.toJson(Collections.singletonMap("carbonDescriptor", content));
        }
        return signals.push(session.clientId, type, event, content);
    }

    /** The next count signal subscribes are refused (as for an unknown client id); returns how many were left. */
    public synchronized int refuseSubscribes(int count) {
        int left = subscribesToRefuse;
        subscribesToRefuse = count;
        return left;
    }

    public boolean pushSignal(String key, String event, String carbonXml) {
        return pushSignal(key, "carbon", event, carbonXml);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                reply = down ? new Reply(503, "{\"success\":false}") : route(path, request);
            }
        } catch (Exception e) {
            reply = new Reply(500, "{\"success\":false,\"error\":" + gson.toJson(String.valueOf(e)) + "}");
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(String path, Request request) throws Exception {
        if (path.equals("/session/v2/challenge")) {
            return challenge(request);
        } else if (path.equals("/session/challenge/confirm")) {
            return confirm(request);
        } else if (path.startsWith("/test/")) {
            return testHook(path, request);
        } else if (path.equals("/logs/save")) {
            String key = request.get("session");
            if (!sessions.containsKey(key) && !NO_SESSION.equals(key)) {
                return refused();
            }
            if (!logs.containsKey(key)) {
                logs.put(key, new ArrayList<Upload>());
            }
            logs.get(key).add(new Upload(request.get("mimeType"), request.data));
            return json(Collections.singletonMap("data", "log-" + (++counter)));
        }

        Session session = sessions.get(request.get("session"));
        if (session == null) {
            return refused();
        } else if (path.equals("/v1/carbon/enable")) {
            session.enabled = Boolean.valueOf(request.get("enabled"));
            session.version = request.get("version") == null ? null : Integer.valueOf(request.get("version"));
            return success(true);
        } else if (path.equals("/v1/carbon/register")) {
            session.registrations.add(request.get("registrationId"));
            return success(null);
        } else if (path.equals("/user/unenroll")) {
            session.unenrolled.add(request.get("subscriptionPackage"));
            return success(null);
        } else if (path.equals("/contact/list")) {
            int offset = Integer.parseInt(request.get("offset"));
            int limit = Integer.parseInt(request.get("limit"));
            int from = Math.min(offset, session.contacts.size());
            return success(session.contacts.subList(from, Math.min(from + limit, session.contacts.size())));
        } else if (path.equals("/signal/subscribe")) {
            return subscribe(session, request);
        } else if (path.equals("/carbon/event/receive")) {
            String xml = new String(Base64.getMimeDecoder().decode(request.get("payload")), StandardCharsets.UTF_8);
            session.carbons.add(xml);
            readSyncContacts(session, xml);
            return success(null);
        } else if (path.equals("/mms/save")) {
            return success(Collections.singletonMap("url", putMms(request.get("mimeType"), request.data)));
        } else if (path.startsWith("/mms/get/")) {
            Upload upload = mms.get(path.substring("/mms/get/".length()));
            return upload == null ? notFound() : new Reply(200, upload.mimeType, upload.bytes);
        } else if (path.startsWith("/v1/face/") && path.endsWith("/image")) {
            Face face = faces.get(path.substring("/v1/face/".length(), path.length() - "/image".length()));
            return face == null || face.image == null ? notFound() : new Reply(200, "image/jpeg", face.image);
        } else if (path.startsWith("/v1/face/") && path.endsWith("/name")) {
            Face face = faces.get(path.substring("/v1/face/".length(), path.length() - "/name".length()));
            Map<String, String> names = new LinkedHashMap<String, String>();
            if (face != null) {
                names.put("firstName", face.firstName);
                names.put("lastName", face.lastName);
            }
            return success(names);
        }
        return notFound();
    }

    private Reply challenge(Request request) {
        Challenge challenge = new Challenge();
        challenge.mobileNumber = request.get("mobileNumber");
        challenge.portal = request.get("portal");
        challenge.verificationCode = String.valueOf(100000 + random.nextInt(900000));
        String requestCode = "r" + (++counter) + "-" + Integer.toHexString(random.nextInt());
        challenges.put(requestCode, challenge);
        outbox.add(new Sms(SMS_SENDER, challenge.mobileNumber, ".signup verify " + challenge.verificationCode));
        return success(requestCode);
    }

    private Reply confirm(Request request) {
        Challenge challenge = challenges.get(request.get("requestCode"));
        if (challenge == null || !challenge.verificationCode.equals(request.get("responseCode"))) {
            return refused();
        }
        challenges.remove(request.get("requestCode"));
        Session session = sessions.get(newSession(challenge.mobileNumber));
        session.portal = challenge.portal;
        session.deviceType = request.get("deviceType");
        return success(session.key);
    }

    private Reply subscribe(Session session, Request request) {
        String clientId = request.get("clientId");
        if (!signals.isKnownClient(clientId) || subscribesToRefuse > 0) {
            subscribesToRefuse = Math.max(0, subscribesToRefuse - 1);
            return refused();
        }
        session.clientId = clientId;
        session.subscriptionId = request.get("subscriptionId") != null ? request.get("subscriptionId") : "s-" + (++counter);
        session.channels = request.all("channels");
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("subscriptionId", session.subscriptionId);
        result.put("channels", session.channels);
        return success(result);
    }

    private Reply testHook(String path, Request request) {
        Session session = sessions.get(request.get("session"));
        if (path.equals("/test/sms")) {
            List<Sms> list = new ArrayList<Sms>();
            for (Sms sms : outbox) {
                if (request.get("mobileNumber") == null || request.get("mobileNumber").equals(sms.to)) {
                    list.add(sms);
                }
            }
            return success(list);
        } else if (session == null) {
            return refused();
        } else if (path.equals("/test/events")) {
            return success(session.carbons);
        } else if (path.equals("/test/session")) {
            return success(session);
        } else if (path.equals("/test/contact")) {
            return success(addContact(session.key, request.get("firstName"), request.get("lastName"),
                    request.get("mobileNumber"), request.get("email")));
        } else if (path.equals("/test/signal")) {
            String type = request.get("type") != null ? request.get("type") : "carbon";
            return pushSignal(session.key, type, request.get("event"), request.get("content")) ? success(null) : notFound();
        }
        return notFound();
    }

    /** Collects the contacts of every SYNC carbon in the batch into the session's cloud contacts. */
    private void readSyncContacts(Session session, String xml) {
        Document document;
        try {
            document = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return; // kept as received, but holds no readable contacts
        }
        for (Element carbon : elements(document.getDocumentElement(), "carbon")) {
            if ("SYNC".equalsIgnoreCase(field(carbon, "action"))) {
                for (Element contact : elements(carbon, "contact")) {
                    putContact(session, field(contact, "firstName"), field(contact, "lastName"), field(contact, "mobileNumber"));
                }
            }
        }
    }

    private Contact putContact(Session session, String firstName, String lastName, String mobileNumber) {
        Contact contact = null;
        for (Contact known : session.contacts) {
            if (mobileNumber != null && mobileNumber.equals(known.mobileNumber)) {
                contact = known;
            }
        }
        if (contact == null) {
            contact = new Contact();
            contact.id = ++counter;
            contact.mobileNumber = mobileNumber;
            session.contacts.add(contact);
        }
        contact.firstName = firstName;
        contact.lastName = lastName;
        return contact;
    }

    /** The element itself and its descendants whose name is name, ignoring case. */
    private static List<Element> elements(Element root, String name) {
        List<Element> list = new ArrayList<Element>();
        if (root.getTagName().equalsIgnoreCase(name)) {
            list.add(root);
        }
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (((Element) all.item(i)).getTagName().equalsIgnoreCase(name)) {
                list.add((Element) all.item(i));
            }
        }
        return list;
    }

    /** An attribute of the element, or else the text of its child element of that name. */
    private static String field(Element element, String name) {
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equalsIgnoreCase(name)) {
                return child.getTextContent();
            }
        }
        return null;
    }

    private Reply success(Object response) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("success", true);
        if (response != null) {
            reply.put("response", response);
        }
        return json(reply);
    }

    private Reply json(Object value) {
        return new Reply(200, gson.toJson(value));
    }

    private static Reply refused() {
        return new Reply(403, "{\"success\":false}");
    }

    private static Reply notFound() {
        return new Reply(404, "{\"success\":false}");
    }

    private static class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String json) {
            this(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType == null ? "application/octet-stream" : contentType;
            this.body = body;
        }
    }

    /** Query, form (url-encoded) and multipart parameters of a request; the multipart "data" part as bytes. */
    private static class Request {
        private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
        final Map<String, List<String>> params = new HashMap<String, List<String>>();
        byte[] data;

        Request(HttpExchange exchange) throws IOException {
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(new String(body, StandardCharsets.ISO_8859_1), type.replaceAll(".*boundary=\"?([^\";]*).*", "$1"));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.ISO_8859_1));
            }
        }

        String get(String name) {
            List<String> values = params.get(name);
            return values == null ? null : values.get(0);
        }

        List<String> all(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        private void add(String name, String value) {
            if (!params.containsKey(name)) {
                params.put(name, new ArrayList<String>());
            }
            params.get(name).add(value);
        }

        private void parseForm(String form) throws UnsupportedEncodingException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        /** The body is held as ISO-8859-1 text so that every byte maps to one char and back. */
        private void parseMultipart(String body, String boundary) {
            String delimiter = "\r\n--" + boundary;
            int start = body.indexOf(delimiter.substring(2));
            while (start >= 0) {
                start += delimiter.length() - 2;
                if (body.startsWith("--", start)) {
                    break;
                }
                int end = body.indexOf(delimiter, start);
                int headersEnd = body.indexOf("\r\n\r\n", start);
                if (end < 0 || headersEnd < 0) {
                    break;
                }
                Matcher name = NAME.matcher(body.substring(start, headersEnd));
                byte[] content = body.substring(Math.min(headersEnd + 4, end), end).getBytes(StandardCharsets.ISO_8859_1);
                if (name.find()) {
                    add(name.group(1), new String(content, StandardCharsets.UTF_8));
                    if ("data".equals(name.group(1))) {
                        data = content;
                    }
                }
                start = end + 2;
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static void main(String[] args) throws IOException {
        StubApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                args.length > 1 ? Integer.parseInt(args[1]) : 18081);
        server.verbose = true;
        System.out.println("API stand-in at " + server.getHost() + ", signal stand-in at 127.0.0.1:" + server.signals.getPort());
        System.out.println("App properties: -Dvaldetec.api.host=" + server.getHost()
                + " -Dvaldetec.signals.host=127.0.0.1 -Dvaldetec.signals.port=" + server.signals.getPort());
    }
}
