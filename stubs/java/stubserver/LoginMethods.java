// Stand-in for the company server, used in development and tests only: the login, password and contract methods.
package stubserver;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.CompanyServer.Call;
import stubserver.CompanyServer.Fault;
import stubserver.CompanyServer.Session;

/** Replies are read by the app as parse type 100 (a Root of fields), except forgotPassword3 (plain text). */
final class LoginMethods {
    private static final String[] PROFILE = {"Cognome", "Nome", "Contratto", "Brevetti", "NoteLegali", "BioRevoke", "BioDisable"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final CompanyServer server;
    private final DataStore store;

    private LoginMethods(CompanyServer server) {
        this.server = server;
        this.store = server.store;
    }

    static void register(CompanyServer s) {
        LoginMethods m = new LoginMethods(s);
        s.register("login3", false, m::login3);
        s.register("login", false, m::deviceLogin);
        s.register("changePwd3", false, m::changePwd3);
        s.register("forgotPassword3", false, m::forgotPassword3);
        s.register("wsWeakLoginFunctions", false, m::weakLogin);
        s.register("wsMultiContract", false, m::multiContract);
    }

    /** login3: params = password (HTML-encoded, decoded by the XML parser)|lang|version|device|androidId|sdk|rapporto|blank;
     *  otherParams = Menu2FAToken=..[|ForcedOtpChanel=SMS|EMAIL][|Otp=code]. */
    private String login3(Call c) throws Fault {
        Map<String, String> u = checkPassword(c.user, c.p(0));
        String status = pendingStatus(u);
        if (status != null) {
            return statusReply(c, u, status);
        }
        if (isTrue(u.get("loginOtp"))) {
            if (c.other("Otp").isEmpty()) {
                return statusReply(c, u, "LOGIN_OTP");
            }
            checkOtp(u, c.other("Otp"));
        }
        return okReply(c, u, true, c.p(4), c.p(6));
    }

    /** login, the app's silent re-login: params = password|lang|version|device|androidId|sdk|rapporto|blank.
     *  ErrCode 7 makes the app forget the login it keeps. */
    private String deviceLogin(Call c) throws Fault {
        Map<String, String> u = store.user(c.user);
        if (u == null || c.p(0).isEmpty() || !c.p(0).equals(u.get("password")) || pendingStatus(u) != null
                || (isTrue(u.get("loginOtp")) && !u.containsKey(deviceKey(c.p(4))))) {
            throw new Fault("7", "Login", "Your saved login is no longer valid. Please log in again.");
        }
        return okReply(c, u, false, c.p(4), c.p(6));
    }

    /** changePwd3 from the login screen: lang|version|device|androidId|sdk|old|new|rapporto, then the OTP
     *  (otherParams VerifyOTP=True) or the pin, or for a registration pin|questionKey|ownQuestion.
     *  The change-password screen first sends lang|version|device|androidId|sdk|rapporto with no passwords to
     *  learn how the change is confirmed, then the full form with otherParams IsInternal=True[|VerifyOTP=True]. */
    private String changePwd3(Call c) throws Fault {
        if (c.p.length <= 6) {
            Map<String, String> u = store.user(c.user);
            if (u == null || server.latestSession(c.user) == null) {
                throw new Fault("2", "Session", "Your session has expired. Please log in again.");
            }
            return statusReply(c, u, val(u, "otpChannel", "").isEmpty() ? "CAMBIO_PASS_SIMPLE" : "CAMBIO_PASS_OTP");
        }
        Map<String, String> u = checkPassword(c.user, c.p(5));
        String pwd = c.p(6);
        String status = val(u, "status", "");
        boolean internal = isTrue(c.other("IsInternal"));
        if (pwd.length() < 8 || pwd.equals(c.p(5))) {
            throw new Fault("4", "Password", "The new password must have at least 8 characters and differ from the old one.");
        }
        if (status.equals("CAMBIO_PASS_OTP") || (internal && !val(u, "otpChannel", "").isEmpty())) {
            if (!isTrue(c.other("VerifyOTP"))) {
                throw new Fault("5", "Password", "A one-time code is needed to change the password.");
            }
            checkOtp(u, c.p(8));
        }
        if (status.equals("CAMBIO_PASS_STRONG") && (c.p(8).isEmpty() || !c.p(8).equals(val(u, "pin", "")))) {
            throw new Fault("5", "Password", "The answer to the security question is wrong.");
        }
        if (status.startsWith("REGISTRAZIONE")) {
            String question = c.p(10);
            for (Map<String, String> q : store.list(c.user, "questions")) {
                if (question.isEmpty() && c.p(9).equals(q.get("Key"))) {
                    question = val(q, "Description", "");
                }
            }
            if (c.p(8).length() < 4 || question.isEmpty()) {
                throw new Fault("4", "Registration", "Choose a security question and a PIN of at least 4 characters.");
            }
            store.set(c.user, "pin", c.p(8));
            store.set(c.user, "secretQuestion", question);
        }
        store.set(c.user, "password", pwd);
        store.set(c.user, "status", null);
        store.set(c.user, "passwordExpiry", LocalDate.now().plusDays(90).format(DAY));
        server.endSessions(c.user);
        return okReply(c, store.user(c.user), !internal, c.p(3), c.p(7));
    }

    /** forgotPassword3: params = verification code|lang|version|device|androidId|sdk. The app shows Data as text. */
    private String forgotPassword3(Call c) throws Fault {
        Map<String, String> u = store.user(c.user);
        String code = u == null ? "" : val(u, "resetCode", "");
        if (code.isEmpty() || !code.equals(c.p(0))) {
            throw new Fault("5", "Password", "User or verification code not valid.");
        }
        // The new temporary password is only stored here. Although the reply text says it has been
        // sent by the user's channel, no message goes out, so it can only be read from the data
        // store.
        store.set(c.user, "password", hex(5));
        store.set(c.user, "status", "CAMBIO_PASS_SIMPLE");
        server.endSessions(c.user);
        return "A temporary password has been sent to you by " + val(u, "otpChannel", "EMAIL")
                + ". You will be asked to change it at your next login.";
    }

    /** wsWeakLoginFunctions (quick login): params = DeviceAuthToken|lang|version|device|androidId|sdk||blank.
     *  One function comes as WeakLoginFunctions (the app opens it), several as a UniversalTableType menu. */
    private String weakLogin(Call c) throws Fault {
        Map<String, String> u = store.user(c.user);
        if (u == null) {
            throw new Fault("1", "Login", "Unknown user.");
        }
        String token = val(u, "deviceAuthToken", "");
        if (!isTrue(u.get("instantButton")) || token.isEmpty() || !token.equals(c.p(0))) {
            return new Xml().open("Root").open("WeakLoginFunctions").field("InstantButtonRevoke", "True")
                    .close("WeakLoginFunctions").close("Root").toString();
        }
        List<Map<String, String>> rows = store.list(c.user, "weak");
        if (rows.isEmpty()) {
            throw new Fault("4", "Login", "No quick functions are enabled for you.");
        }
        Set<String> allowed = rows.stream().map(r -> val(r, "Method", "")).collect(Collectors.toSet());
        if (allowed.contains("wsUnivTableMyMensaServizi")) {
            // the canteen service leads on to its days and menus
            allowed.addAll(java.util.Arrays.asList("wsUnivTableMyMensaDay", "wsUnivTableMyMensaMenu", "wsUnivTableMyMensaMenu2"));
        }
        Session s = server.newSession(c.user, allowed);
        String tag = rows.size() == 1 ? "WeakLoginFunctions" : "UniversalTableType";
        return new Xml().open("Root").open(tag).field("WeakGuid", s.guid).items("Items", "Item", rows)
                .close(tag).close("Root").toString();
    }

    /** wsMultiContract: params = the accepted IdContratto values joined by '|'. The app puts its Cipher slot in
     *  guid (ViewLoginActivity:1856), so an unknown guid falls back to the user's newest session that waits
     *  for contracts. */
    private String multiContract(Call c) throws Fault {
        Session s = server.session(c.guid);
        if (s == null || !s.user.equals(c.user) || s.allowed != null) {
            s = server.latestSession(c.user);
            if (s != null && !s.contractsPending) {
                s = null;
            }
        }
        if (s == null) {
            throw new Fault("2", "Session", "Your session has expired. Please log in again.");
        }
        Set<String> accepted = accepted(store.user(c.user));
        List<String> given = Arrays.stream(c.params.split("\\|")).map(String::trim).collect(Collectors.toList());
        for (Map<String, String> k : store.list(c.user, "contracts")) {
            if (given.contains(val(k, "IdContratto", ""))) {
                accepted.add(k.get("IdContratto"));
            }
        }
        store.set(c.user, "acceptedContracts", String.join("|", accepted));
        s.contractsPending = !pendingContracts(c.user, store.user(c.user)).isEmpty();
        return new Xml().open("Root").field("WcfStatus", "OK").field("AcceptedKeys", String.join("|", accepted))
                .close("Root").toString();
    }

    // ---- replies ----

    /** A successful login: new session, password due date, device code, profile and (interactive logins
     *  only) the contracts still to accept. */
    private String okReply(Call c, Map<String, String> u, boolean interactive, String androidId, String rapporto) {
        Session s = server.newSession(c.user, null);
        List<Map<String, String>> pending = interactive ? pendingContracts(c.user, u) : List.of();
        s.contractsPending = !pending.isEmpty();
        Xml x = new Xml().open("Root").field("WcfStatus", "OK").field("Guid", s.guid)
                .field("DataScadenzaPassword", val(u, "passwordExpiry", "99991231"))
                .field("DeviceCode", deviceCode(c.user, u, androidId));
        if (isTrue(u.get("instantButton"))) {
            x.field("InstantButton", "True").field("DeviceAuthToken", getOrMake(c.user, u, "deviceAuthToken"));
        }
        profile(x, c.user, u, rapporto);
        if (!pending.isEmpty()) {
            x.items("Contratti", "ItemContratto", pending);
        }
        return x.close("Root").toString();
    }

    /** A step the login screen must show first (WcfStatus other than OK); no session yet. */
    private String statusReply(Call c, Map<String, String> u, String status) {
        Xml x = new Xml().open("Root").field("WcfStatus", status);
        if (status.contains("OTP")) {
            String ch = val(u, "otpChannel", "");
            String alt = val(u, "otpAltChannel", "");
            if (!alt.isEmpty() && alt.equalsIgnoreCase(c.other("ForcedOtpChanel"))) {
                alt = ch;
                ch = c.other("ForcedOtpChanel");
            }
            x.field("OtpChanel", ch).field("OtpAlternativeChanel", alt);
            // In this stub the one-time code is never generated or sent: only this line is
            // printed, and checkOtp later compares against the fixed "otp" value already stored
            // for the user. The reply fields and this message still name the channel as if a
            // message had gone out by it.
            System.out.println("[stubserver] one-time code for " + c.user + " sent by " + ch);
        }
        if (status.equals("CAMBIO_PASS_STRONG")) {
            x.field("DomandaSegreta", u.get("secretQuestion"));
        }
        if (status.startsWith("REGISTRAZIONE")) {
            x.field("Domande", store.list(c.user, "questions").stream()
                    .map(q -> val(q, "Key", "") + "=" + val(q, "Description", "")).collect(Collectors.joining("|")));
        }
        profile(x, c.user, u, "");
        return x.close("Root").toString();
    }

    /** Fields every login reply carries (the app's parser needs CodiceFiscale, Cipher and Rapporti). */
    private void profile(Xml x, String user, Map<String, String> u, String rapporto) {
        x.field("CodiceFiscale", val(u, "CodiceFiscale", user.toUpperCase())).field("Cipher", getOrMake(user, u, "cipher"));
        for (String k : PROFILE) {
            x.field(k, u.get(k));
        }
        List<Map<String, String>> rap = store.list(user, "rapporti");
        x.items("Rapporti", "Rapporto", rap);
        if (rap.size() > 1) {
            // the menu shows the current employment as its first cell (parse type 2010)
            Map<String, String> cur = rap.stream().filter(r -> rapporto.equals(r.get("CodRapporto"))).findFirst().orElse(rap.get(0));
            Map<String, String> cell = new LinkedHashMap<>();
            cell.put("Key", "rapporto");
            cell.put("Description1", val(cur, "DesAzienda", ""));
            cell.put("Description2", val(cur, "DesTipoRisorsa", ""));
            cell.put("Value", val(cur, "CodRapporto", ""));
            x.field("RapportiCount", String.valueOf(rap.size())).field("RapportiUT", new Xml().open("Root")
                    .open("UniversalTableType").items("Items", "Item", List.of(cell)).close("UniversalTableType")
                    .close("Root").toString());
        }
    }

    // ---- helpers ----

    private Map<String, String> checkPassword(String user, String password) throws Fault {
        Map<String, String> u = store.user(user);
        if (u == null || password.isEmpty() || !password.equals(u.get("password"))) {
            throw new Fault("1", "Login", "Wrong user name or password.");
        }
        return u;
    }

    private static void checkOtp(Map<String, String> u, String code) throws Fault {
        if (val(u, "otp", "").isEmpty() || !u.get("otp").equals(code.trim())) {
            throw new Fault("5", "Login", "The one-time code is wrong.");
        }
    }

    /** The step login3 must answer before OK: the stored status, or a password change when it has expired. */
    private static String pendingStatus(Map<String, String> u) {
        String s = val(u, "status", "OK");
        if (!s.equals("OK")) {
            return s;
        }
        String due = val(u, "passwordExpiry", "");
        return !due.isEmpty() && LocalDate.now().format(DAY).compareTo(due) > 0 ? "CAMBIO_PASS_SIMPLE" : null;
    }

    private List<Map<String, String>> pendingContracts(String user, Map<String, String> u) {
        Set<String> done = accepted(u);
        return store.list(user, "contracts").stream().filter(k -> !done.contains(val(k, "IdContratto", "")))
                .collect(Collectors.toList());
    }

    private static Set<String> accepted(Map<String, String> u) {
        Set<String> s = new LinkedHashSet<>(Arrays.asList(val(u, "acceptedContracts", "").split("\\|")));
        s.remove("");
        return s;
    }

    /** A stored value, made (random hex) and saved the first time it is needed. */
    private String getOrMake(String user, Map<String, String> u, String key) {
        if (val(u, key, "").isEmpty()) {
            u.put(key, hex(16));
            store.set(user, key, u.get(key));
        }
        return u.get(key);
    }

    /** The number of this device among the user's devices (000001, 000002, ...): the app needs an integer
     *  (DbAdapter:640) and its travel codes end in these six digits. */
    private String deviceCode(String user, Map<String, String> u, String androidId) {
        String key = deviceKey(androidId);
        if (val(u, key, "").isEmpty()) {
            u.put(key, String.format("%06d", 1 + u.keySet().stream().filter(k -> k.startsWith("device.")).count()));
            store.set(user, key, u.get(key));
        }
        return u.get(key);
    }

    private static String deviceKey(String androidId) {
        return "device." + (androidId.isEmpty() ? "unknown" : androidId.replaceAll("[^A-Za-z0-9_-]", "_"));
    }

    private static String val(Map<String, String> m, String key, String dflt) {
        String v = m.get(key);
        return v == null || v.isEmpty() ? dflt : v;
    }

    private static boolean isTrue(String s) {
        return s != null && s.trim().equalsIgnoreCase("true");
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
