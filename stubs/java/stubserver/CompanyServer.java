// Stand-in for the company SOAP server (wsdata.asmx, operation Fun), used in development and tests only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * POST /myws/wsdata.asmx answers the app's Fun envelope; GET /files/NAME serves dataDir/files/NAME.
 *
 * Data directory (UTF-8 text files, read on every call, so tests may change them at any time).
 * Format of every file: "key=value" lines, '#' comments, records separated by blank lines; in user.txt
 * a key given twice keeps its last value, so a test may just append a line.
 *
 * users/USER/user.txt - one record per user; USER is the lower-case login name (the app's users are
 * fiscal codes, and the app finds its rapporti file only when the two are the same). Keys:
 *   password        the current password (plain text)
 *   status          a pending step login3 answers instead of OK: CAMBIO_PASS_SIMPLE, CAMBIO_PASS_STRONG,
 *                   CAMBIO_PASS_OTP, REGISTRAZIONE or REGISTRAZIONE_NEW; a good changePwd3 clears it
 *   passwordExpiry  yyyyMMdd; after that day login3 answers CAMBIO_PASS_SIMPLE (changePwd3 sets today+90)
 *   loginOtp=true   login3 answers LOGIN_OTP until it is sent again with Otp=OTP
 *   otp             the one-time code the stand-in "sends"; otpChannel / otpAltChannel are SMS or EMAIL.
 *                   With otpChannel set, a password change from inside the app needs the code too
 *   secretQuestion, pin   CAMBIO_PASS_STRONG shows the question and wants the pin; registration sets both
 *   resetCode       the verification code forgotPassword3 wants
 *   instantButton=true    logins hand out InstantButton and a DeviceAuthToken; quick login works
 *   hrDirect        the dashboard's HRDirect value (True, False or Hidden; default Hidden)
 *   CodiceFiscale (default: USER upper-cased), Cognome, Nome, Contratto, Brevetti, NoteLegali, BioRevoke,
 *   BioDisable      sent as they are in login replies
 *   Written by the server: cipher (made once), deviceAuthToken, device.ANDROIDID=DeviceCode (the device's
 *   number among the user's devices), acceptedContracts (ids joined by |), and the keys above that a change
 *   or reset alters.
 *
 * Lists: users/USER/NAME.txt, or when that is missing the shared NAME.txt at the top of the data
 * directory. Each record becomes one Item whose child elements are its keys, in file order.
 *   menu       menu2 rows (Key, ParentKey, Description1, Icon, UniversalTableType, Method, ParamsKeys, ...)
 *   dashboard  dashboard rows
 *   rapporti   employments (CodRapporto, DesAzienda, DesTipoRisorsa, DataAssunzione, InizioRapporto, ...)
 *   contracts  IdContratto, TitoloContratto, DescContratto; those not yet accepted are sent at login
 *   weak       quick-login functions (UniversalTableType, UniversalTableTitle, Method, Params, ...);
 *              a quick-login session may call only their Methods
 *   questions  Key, Description: secret questions offered at registration (the last means "own question")
 * files/NAME   documents for the URLs the server hands out.
 *
 * ErrCode: 0 ok; 1 wrong user or password; 2 no live session (or not allowed to a quick-login session);
 * 3 unknown method; 4 invalid data; 5 wrong one-time code, answer or verification code; 6 contracts must be
 * accepted first; 7 silent device login refused (the app then forgets its saved login); 99 server error.
 */
public class CompanyServer {
    static final String NS = "https://service.example/myws";
    private static final String[] FIELDS = {"guid", "userName", "method", "params", "otherParams"};
    private static final long SESSION_IDLE_MS = 30 * 60 * 1000L;

    /** One server method; returns the Data text of a successful reply or throws a Fault. */
    public interface Method {
        String call(Call c) throws Fault;
    }

    /** An error reply: non-zero ErrCode with a title and a message the app shows. */
    public static class Fault extends Exception {
        final String code;
        final String title;

        public Fault(String code, String title, String message) {
            super(message);
            this.code = code;
            this.title = title;
        }
    }

    public static class Session {
        public final String guid = UUID.randomUUID().toString();
        public final String user;
        public final Set<String> allowed; // null = every method; quick-login sessions get a list
        final long created = System.nanoTime();
        long lastUsed = System.currentTimeMillis();
        boolean contractsPending;

        Session(String user, Set<String> allowed) {
            this.user = user;
            this.allowed = allowed;
        }
    }

    /** One request: the envelope fields, params split on '|', and the checked session if any. */
    public static class Call {
        public final String guid, user, method, params, otherParams;
        public final String[] p;
        public Session session;

        Call(Map<String, String> f) {
            guid = f.get("guid").trim();
            user = f.get("userName").trim().toLowerCase();
            method = f.get("method").trim();
            params = f.get("params");
            otherParams = f.get("otherParams");
            p = params.split("\\|", -1);
        }

        /** Field i of params, trimmed, or "" when absent. */
        public String p(int i) {
            return i < p.length ? p[i].trim() : "";
        }

        /** Value of KEY in otherParams ("KEY=value|KEY2=value"), or "". */
        public String other(String key) {
            for (String kv : otherParams.split("\\|")) {
                int e = kv.indexOf('=');
                if (e > 0 && kv.substring(0, e).trim().equalsIgnoreCase(key)) {
                    return kv.substring(e + 1).trim();
                }
            }
            return "";
        }
    }

    final DataStore store;
    private final Map<String, Method> methods = new HashMap<>();
    private final Set<String> needSession = new HashSet<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer http;

    public CompanyServer(File dataDir) {
        store = new DataStore(dataDir);
        LoginMethods.register(this);
        MenuMethods.register(this);
        TableMethods.register(this);
        VariantMethods.register(this);
        DocsMethods.register(this);
        BudgetMethods.register(this);
        HrMethods.register(this);
        TravelMethods.register(this);
    }

    /** Adds a method; with needsSession the call must carry the guid of a live session of its user. */
    public void register(String name, boolean needsSession, Method m) {
        methods.put(name, m);
        if (needsSession) {
            needSession.add(name);
        }
    }

    public int start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    public String endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/myws/wsdata.asmx";
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        CompanyServer s = new CompanyServer(new File(args.length > 1 ? args[1] : "stubs/data"));
        s.start(port);
        System.out.println(s.endpoint());
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/myws/wsdata.asmx") && ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(ex, 200, "text/xml; charset=utf-8", handle(body).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/") && ex.getRequestMethod().equals("GET")) {
            File root = store.filesDir().getCanonicalFile();
            File f = new File(root, path.substring(7)).getCanonicalFile();
            if (f.isFile() && f.getPath().startsWith(root.getPath() + File.separator)) {
                String type = URLConnection.guessContentTypeFromName(f.getName());
                send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Answers one SOAP request body with a reply envelope. */
    String handle(String body) {
        Call c = new Call(readEnvelope(body));
        String code = "0";
        String reply;
        try {
            Method m = methods.get(c.method);
            if (m == null) {
                throw new Fault("3", "Request", "Unknown method: " + c.method);
            }
            if (needSession.contains(c.method)) {
                c.session = checkSession(c);
            }
            reply = envelope("0", "", "", m.call(c));
        } catch (Fault f) {
            code = f.code;
            reply = envelope(f.code, f.title, f.getMessage(), "");
        } catch (RuntimeException e) {
            code = "99";
            reply = envelope(code, "Server", "Server error: " + e, "");
        }
        System.out.println("[stubserver] " + c.method + " user=" + c.user + " -> " + code);
        return reply;
    }

    private Session checkSession(Call c) throws Fault {
        Session s = session(c.guid);
        if (s == null || !s.user.equals(c.user)) {
            throw new Fault("2", "Session", "Your session has expired. Please log in again.");
        }
        if (s.allowed != null && !s.allowed.contains(c.method)) {
            throw new Fault("2", "Session", "This function needs a full login.");
        }
        if (s.contractsPending) {
            throw new Fault("6", "Contracts", "Please accept the contracts first.");
        }
        return s;
    }

    /** The envelope's fields; when the body is not well-formed XML (the app does not escape params) each
     *  field is taken as the text between its tags. */
    static Map<String, String> readEnvelope(String body) {
        Map<String, String> f = new HashMap<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler());
            Document d = db.parse(new InputSource(new StringReader(body)));
            for (String k : FIELDS) {
                NodeList n = d.getElementsByTagNameNS("*", k);
                f.put(k, n.getLength() > 0 ? n.item(0).getTextContent() : "");
            }
        } catch (Exception e) {
            for (String k : FIELDS) {
                Matcher m = Pattern.compile("<" + k + ">(.*?)</" + k + ">", Pattern.DOTALL).matcher(body);
                f.put(k, m.find() ? Xml.unescape(m.group(1)) : "");
            }
        }
        return f;
    }

    static String envelope(String code, String title, String message, String data) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><FunResponse xmlns=\"" + NS + "\"><FunResult>"
                + "<ErrCode>" + Xml.esc(code) + "</ErrCode><ErrTitle>" + Xml.esc(title) + "</ErrTitle>"
                + "<ErrMessage>" + Xml.esc(message) + "</ErrMessage><Data>" + Xml.esc(data) + "</Data>"
                + "</FunResult></FunResponse></soap:Body></soap:Envelope>";
    }

    // ---- sessions (in memory; idle ones expire) ----

    Session newSession(String user, Set<String> allowed) {
        expire();
        Session s = new Session(user, allowed);
        sessions.put(s.guid, s);
        return s;
    }

    Session session(String guid) {
        expire();
        Session s = sessions.get(guid);
        if (s != null) {
            s.lastUsed = System.currentTimeMillis();
        }
        return s;
    }

    /** The user's newest live full (not quick-login) session, or null. */
    Session latestSession(String user) {
        expire();
        return sessions.values().stream().filter(s -> s.user.equals(user) && s.allowed == null)
                .max(Comparator.comparingLong(s -> s.created)).orElse(null);
    }

    void endSessions(String user) {
        sessions.values().removeIf(s -> s.user.equals(user));
    }

    private void expire() {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> now - s.lastUsed > SESSION_IDLE_MS);
    }
}
