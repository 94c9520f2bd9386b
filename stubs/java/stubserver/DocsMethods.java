// Stand-in for the company server, used in development and tests only: documents, payslips, contracts, logs, setAzienda and the files they hand out.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import stubserver.CompanyServer.Call;
import stubserver.CompanyServer.Fault;

/**
 * Lists (users/USER/NAME.txt, else the shared NAME.txt), one record each:
 *   documents     Id, Title, SubTitle, Date (yyyy-MM-dd), Image, GroupName, File (a name in files/),
 *                 Action (getDocument, the default, or getAltro), CodRapporto (optional, see setAzienda),
 *                 ConfirmRead (optional: the caption of the button that confirms its reading; see getDocument)
 *   payslips      Id, Title, SubTitle, Date, Image, GroupName, Voice (a Key of voices), File, Page (the HTML
 *                 page in files/ that shows the payslip as a dynamic one), CodRapporto
 *   voices        Key, Description: the pay items the payslip filter offers
 *   contractdocs  Id, Title, Date, Image, Group, File
 *   logs          Date, Title, Description, Menu (menu Keys joined by ','; the row opens them as a submenu)
 * Written to user.txt: readDocuments (the Ids of the documents fetched, joined by |) and rapporto.
 *
 * Methods (params split on '|'):
 *   documents      text|onlyUnread (true/false)|from|to (yyyyMMdd)   Root/Documents/Item
 *   payRollSlips   "" all, DYNAMIC (rows with a Page carry its Url), or a voice Key   Root/PayRollSlips/Item
 *   voicesPay                                                        Root/VoicesPay/Item (Key, Description)
 *   getDocument, getAltro, getPayRollSlip, getContract   Id          Root/getFromURL/URL: where the record's File
 *                  is served (GET /files/NAME on this server); getDocument and getAltro mark the document read, or,
 *                  for one with ConfirmRead, send its button (Buttons/Button) until the user confirms it (TableMethods)
 *   contracts      from|to                                           Root/Contracts/Items/Item
 *   logs           from|to                                           Root/Logs/Items/Item
 *   setAzienda     CodRapporto (one of the user's rapporti)          Root/Rapporto; from then on documents and
 *                  payslips with a CodRapporto show only when it is that one
 */
final class DocsMethods {
    private DocsMethods() {
    }

    static void register(CompanyServer s) {
        s.register("documents", true, c -> {
            Set<String> read = ids(s, c);
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> d : ofRapporto(s, c, "documents")) {
                String text = c.p(0).toLowerCase();
                boolean textOk = (val(d, "Title") + " " + val(d, "SubTitle")).toLowerCase().contains(text);
                if (textOk && !("true".equals(c.p(1)) && read.contains(val(d, "Id"))) && inDates(d, c.p(2), c.p(3))) {
                    rows.add(row(s, d, val(d, "Action").isEmpty() ? "getDocument" : val(d, "Action"), null));
                }
            }
            return new Xml().open("Root").items("Documents", "Item", rows).close("Root").toString();
        });
        s.register("payRollSlips", true, c -> {
            boolean dynamic = "DYNAMIC".equals(c.p(0));
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> p : ofRapporto(s, c, "payslips")) {
                if (dynamic || c.p(0).isEmpty() || c.p(0).equals(val(p, "Voice"))) {
                    rows.add(row(s, p, "getPayRollSlip", dynamic ? val(p, "Page") : null));
                }
            }
            return new Xml().open("Root").items("PayRollSlips", "Item", rows).close("Root").toString();
        });
        s.register("voicesPay", true, c -> new Xml().open("Root").items("VoicesPay", "Item", s.store.list(c.user, "voices"))
                .close("Root").toString());
        s.register("getDocument", true, c -> file(s, c, "documents"));
        s.register("getAltro", true, c -> file(s, c, "documents"));
        s.register("getPayRollSlip", true, c -> file(s, c, "payslips"));
        s.register("getContract", true, c -> file(s, c, "contractdocs"));
        s.register("contracts", true, c -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> k : s.store.list(c.user, "contractdocs")) {
                if (inDates(k, c.p(0), c.p(1))) {
                    Map<String, String> r = row(s, k, "getContract", null);
                    r.put("Date", val(k, "Date"));
                    r.put("Group", val(k, "Group"));
                    r.put("GroupName", val(k, "Group"));
                    rows.add(r);
                }
            }
            return new Xml().open("Root").open("Contracts").items("Items", "Item", rows).close("Contracts")
                    .close("Root").toString();
        });
        s.register("logs", true, c -> {
            List<Map<String, String>> menu = s.store.list(c.user, "menu");
            Xml x = new Xml().open("Root").open("Logs").open("Items");
            for (Map<String, String> l : s.store.list(c.user, "logs")) {
                if (inDates(l, c.p(0), c.p(1))) {
                    x.open("Item").field("Date", val(l, "Date")).field("Title", val(l, "Title"))
                            .field("Description", val(l, "Description"));
                    x.submenu(menu, val(l, "Menu")).close("Item");
                }
            }
            return x.close("Items").close("Logs").close("Root").toString();
        });
        s.register("setAzienda", true, c -> {
            Map<String, String> r = s.store.list(c.user, "rapporti").stream()
                    .filter(k -> !c.p(0).isEmpty() && c.p(0).equals(val(k, "CodRapporto"))).findFirst()
                    .orElseThrow(() -> new Fault("4", "Rapporto", "Rapporto di lavoro sconosciuto: " + c.p(0)));
            s.store.set(c.user, "rapporto", c.p(0));
            return new Xml().open("Root").open("Rapporto").field("CodRapporto", c.p(0))
                    .field("DesAzienda", val(r, "DesAzienda")).close("Rapporto").close("Root").toString();
        });
    }

    /** One list row: the record's shown fields, with Action, Params (its Id), FileName, FileExtension and, for a
     *  page, the Url it is served at. */
    private static Map<String, String> row(CompanyServer s, Map<String, String> d, String action, String page) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String k : new String[]{"Title", "SubTitle", "Image", "GroupName"}) {
            r.put(k, val(d, k));
        }
        String file = val(d, "File");
        r.put("Action", action);
        r.put("Params", val(d, "Id"));
        r.put("FileName", file);
        r.put("FileExtension", file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "");
        if (page != null && !page.isEmpty()) {
            r.put("Url", url(s, page));
        }
        r.values().removeIf(String::isEmpty);
        return r;
    }

    /** getFromURL for the record of list whose Id is params (getDocument and getAltro also mark it read, one with
     *  ConfirmRead only once confirmed). */
    private static String file(CompanyServer s, Call c, String list) throws Fault {
        Map<String, String> d = ofRapporto(s, c, list).stream().filter(r -> c.p(0).equals(val(r, "Id"))).findFirst()
                .orElseThrow(() -> new Fault("4", "Documenti", "Documento non trovato."));
        if (val(d, "File").isEmpty()) {
            throw new Fault("4", "Documenti", "Il documento non ha un file.");
        }
        Map<String, String> confirm = list.equals("documents") && !val(d, "ConfirmRead").isEmpty() ? d : null;
        if (list.equals("documents") && confirm == null) {
            markRead(s, c, c.p(0));
        }
        return fromUrl(s, c, val(d, "File"), confirm);
    }

    /** getFromURL for files/NAME; while confirm (a ConfirmRead document, or null) is unread, with the button that
     *  confirms its reading (Buttons/Button, Description = its ConfirmRead). */
    static String fromUrl(CompanyServer s, Call c, String name, Map<String, String> confirm) {
        Xml x = new Xml().open("Root").open("getFromURL").field("URL", url(s, name));
        if (confirm != null && unread(s, c, confirm)) {
            x.open("Buttons").open("Button").field("Description", val(confirm, "ConfirmRead")).close("Button").close("Buttons");
        }
        return x.close("getFromURL").close("Root").toString();
    }

    /** The user's document with a ConfirmRead whose Id or File is key, or null. */
    static Map<String, String> toConfirm(CompanyServer s, Call c, String key) {
        return ofRapporto(s, c, "documents").stream().filter(d -> !val(d, "ConfirmRead").isEmpty()
                && (key.equals(val(d, "Id")) || key.equals(val(d, "File")))).findFirst().orElse(null);
    }

    static boolean unread(CompanyServer s, Call c, Map<String, String> doc) {
        return !ids(s, c).contains(val(doc, "Id"));
    }

    static void markRead(CompanyServer s, Call c, String id) {
        Set<String> read = ids(s, c);
        read.add(id);
        s.store.set(c.user, "readDocuments", String.join("|", read));
    }

    /** The list's records that belong to every employment or to the one setAzienda chose. */
    private static List<Map<String, String>> ofRapporto(CompanyServer s, Call c, String list) {
        Map<String, String> u = s.store.user(c.user);
        String chosen = u == null ? "" : val(u, "rapporto");
        return s.store.list(c.user, list).stream()
                .filter(d -> chosen.isEmpty() || val(d, "CodRapporto").isEmpty() || chosen.equals(val(d, "CodRapporto")))
                .collect(Collectors.toList());
    }

    private static Set<String> ids(CompanyServer s, Call c) {
        Map<String, String> u = s.store.user(c.user);
        String v = u == null ? "" : val(u, "readDocuments");
        return new LinkedHashSet<>(v.isEmpty() ? List.of() : Arrays.asList(v.split("\\|")));
    }

    /** Date (yyyy-MM-dd) within from..to (yyyyMMdd, either may be empty). */
    private static boolean inDates(Map<String, String> d, String from, String to) {
        String day = val(d, "Date").replace("-", "");
        return (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0);
    }

    /** Where this server serves files/NAME: its own address, as the app reached it. */
    private static String url(CompanyServer s, String name) {
        String endpoint = s.endpoint();
        return endpoint.substring(0, endpoint.indexOf("/myws/")) + "/files/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String val(Map<String, String> m, String k) {
        String v = m.get(k);
        return v == null ? "" : v;
    }
}
