// Stand-in for the company server, used in development and tests only: the travel (MyTravel) methods.
package stubserver;

import static stubserver.DataStore.record;

import java.io.StringReader;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import stubserver.CompanyServer.Call;
import stubserver.CompanyServer.Fault;

/**
 * Each user's travel data, in users/USER/ (format: see CompanyServer):
 *   travelitems    List (Project, TimeType, Category, Payment, Currency, Vehicles or Cdc) and the fields the app reads
 *                  (Code, Description, Icon, IsDefault, IsDeleted, Cust, Attrib, Symbol, KmRefund, YearlyDistance,
 *                  StartDate, EndDate); Stamp = when the server last changed it (empty: sent on full syncs only)
 *   travelentries  Type (Time, Km or Expense), IdServer, IdClient, TimeStampServer, Deleted=true, and the fields
 *                  mtSetEntries received (ProjectCode, CategoryCode or VehicleCode, EntryDate, Value, Notes, ...)
 *   travelpictures IdClient, TimeStampClient, PictureType, Picture (as received: base64 of the app's encrypted jpeg)
 *   travelsql      Id, Execute (SQL the app runs on its travel database), Result (done or failed, from the app)
 *   travel         one record: Stamp (last stamp given), NextId, and the one-shot flags DeleteAllAuxData,
 *                  DeleteAllTimeData, DeleteAllExpensesData, DeleteAllKmData (=true; cleared once sent)
 * Stamps are yyyy-MM-ddTHH:mm:ss.SSS, growing with every change.
 *
 * mtSyncronizeData gets the app's entries (ids and stamps: all of them with an empty LastTimeStampServer, else the
 * unsent ones). While nothing it sent waits for its server id, entries the server lacks (or has older) and pictures
 * it lacks come back as UploadList; the app then sends them (mtSetEntries, mtSetExpensesPicture) and asks again.
 * Otherwise the answer lists what the app must change: ResponseList (server ids and stamps of received entries),
 * InsertList (items; entries it lacks or that changed since its stamp), UpdateList and DeleteList (entries changed
 * or deleted on the server), PhysicalDeleteList (entries the server never had), SqlList and the DeleteAll flags.
 */
final class TravelMethods {
    private static final String[] LISTS = {"Project", "TimeType", "Category", "Payment", "Currency", "Vehicles", "Cdc"};
    private static final String[] TYPES = {"Time", "Km", "Expense"};
    private static final String[] WIPE = {"DeleteAllTimeData", "DeleteAllKmData", "DeleteAllExpensesData"};
    private static final String NO_STAMP = "0001-01-01T00:00:00";

    private TravelMethods() {
    }

    static void register(CompanyServer s) {
        DataStore st = s.store;
        s.register("mtSyncronizeData", true, c -> sync(st, c));
        s.register("mtSetEntries", true, c -> setEntries(st, c));
        s.register("mtSetExpensesPicture", true, c -> setPictures(st, c));
        s.register("mtSqlListDone", true, c -> {
            List<Map<String, String>> sql = st.list(c.user, "travelsql");
            for (String id : c.p) {
                for (Map<String, String> q : sql) {
                    if (!id.isEmpty() && q.get("Id").equals(id.replace("-", ""))) {
                        q.put("Result", id.startsWith("-") ? "failed" : "done");
                    }
                }
            }
            st.writeList(c.user, "travelsql", sql);
            return "<Root/>";
        });
        s.register("mtUnivTableYearlyDistance", true, c -> yearlyDistance(st, c));
        s.register("mtUnivTableKmRefundList", true, c -> refunds(st, c));
    }

    private static String sync(DataStore st, Call c) throws Fault {
        Element req = request(c.params, "MTSyncronizeData");
        String since = text(req, "LastTimeStampServer");
        Map<String, String> set = settings(st, c.user);
        List<Map<String, String>> entries = st.list(c.user, "travelentries");
        List<Map<String, String>> pictures = st.list(c.user, "travelpictures");
        // per answer list: the entries of each type (Time, Km, Expense)
        String[] lists = {"UploadList", "InsertList", "UpdateList", "DeleteList", "PhysicalDeleteList", "ResponseList"};
        Xml[] out = new Xml[lists.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = new Xml();
        }
        Xml pics = new Xml().open("PictureExpenseEntries");
        boolean toUpload = false;
        boolean toConfirm = false;
        boolean wipe = "true".equals(set.get("DeleteAllAuxData"));
        for (int t = 0; t < TYPES.length; t++) {
            boolean wiped = "true".equals(set.get(WIPE[t]));
            wipe |= wiped;
            // a list the app is told to wipe counts as empty
            List<Map<String, String>> mine = wiped ? new ArrayList<>() : items(req, TYPES[t] + "Entries");
            for (Xml o : out) {
                o.open(TYPES[t] + "Entries");
            }
            for (Map<String, String> r : mine) {
                String idServer = r.getOrDefault("IdServer", "");
                Map<String, String> e = idServer.isEmpty() ? find(entries, TYPES[t], "IdClient", r.get("IdClient"))
                        : find(entries, TYPES[t], "IdServer", idServer);
                if (idServer.isEmpty() && (e == null || !stamp(e.get("TimeStampClient")).equals(stamp(r.get("TimeStampClient"))))) {
                    out[0].open("Item").field("IdClient", r.get("IdClient")).close("Item");
                    toUpload = true;
                } else if (idServer.isEmpty()) {
                    out[5].open("Item").field("IdClient", r.get("IdClient")).field("IdServer", e.get("IdServer"))
                            .field("TimeStampServer", e.get("TimeStampServer")).close("Item");
                    toConfirm = true;
                } else if (e == null && since.isEmpty()) {
                    out[4].open("Item").field("IdServer", idServer).close("Item");
                }
                String pic = stamp(r.get("TimeStampPic"));
                Map<String, String> p = find(pictures, null, "IdClient", r.get("IdClient"));
                if (!pic.isEmpty() && (p == null || !pic.equals(p.get("TimeStampClient")))) {
                    pics.open("Item").field("IdClient", r.get("IdClient")).close("Item");
                    toUpload = true;
                }
            }
            for (Map<String, String> e : entries) {
                if (!TYPES[t].equals(e.get("Type"))) {
                    continue;
                }
                Map<String, String> r = find(mine, null, "IdServer", e.get("IdServer"));
                boolean changed = since.isEmpty() || wiped || e.get("TimeStampServer").compareTo(since) > 0;
                if ("true".equals(e.get("Deleted"))) {
                    if (r != null || !since.isEmpty() && changed) {
                        out[3].open("Item").field("IdServer", e.get("IdServer")).close("Item");
                    }
                } else if (r != null && !e.get("TimeStampServer").equals(stamp(r.get("TimeStampServer")))) {
                    entry(out[2], e);
                } else if (r == null && find(mine, null, "IdClient", e.get("IdClient")) == null && changed) {
                    entry(out[1], e);
                }
            }
            for (Xml o : out) {
                o.close(TYPES[t] + "Entries");
            }
        }
        StringBuilder x = new StringBuilder("<Root><MTSyncronizeData>");
        if (toUpload && !toConfirm && !wipe) {
            return x.append("<UploadList>").append(out[0]).append(pics.close("PictureExpenseEntries")).append("</UploadList>")
                    .append("</MTSyncronizeData></Root>").toString();
        }
        Xml head = new Xml().field("LastTimeStampServer", next(st, c.user, set));
        for (String flag : new String[] {"DeleteAllAuxData", WIPE[0], WIPE[1], WIPE[2]}) {
            head.field(flag, "true".equals(set.remove(flag)) ? "true" : "");
        }
        Xml items = new Xml();
        for (String list : LISTS) {
            items.open(list + "Entries");
            for (Map<String, String> item : st.list(c.user, "travelitems")) {
                if (list.equals(item.get("List")) && (since.isEmpty() || wipe || item.getOrDefault("Stamp", "").compareTo(since) > 0)) {
                    items.open("Item");
                    item.forEach((k, v) -> {
                        if (!k.equals("List") && !k.equals("Stamp")) {
                            items.field(k, v);
                        }
                    });
                    items.close("Item");
                }
            }
            items.close(list + "Entries");
        }
        x.append(head).append("<InsertList>").append(items).append(out[1]).append("</InsertList>");
        for (int i = 2; i < lists.length; i++) {
            x.append('<').append(lists[i]).append('>').append(out[i]).append("</").append(lists[i]).append('>');
        }
        Xml sql = new Xml().open("SqlList").open("SqlCommands");
        for (Map<String, String> q : st.list(c.user, "travelsql")) {
            if (q.getOrDefault("Result", "").isEmpty()) {
                sql.open("Item").field("Id", q.get("Id")).field("Execute", q.get("Execute")).close("Item");
            }
        }
        st.writeList(c.user, "travel", List.of(set));
        return x.append(sql.close("SqlCommands").close("SqlList")).append("</MTSyncronizeData></Root>").toString();
    }

    private static String setEntries(DataStore st, Call c) throws Fault {
        Element req = request(c.params, "MTSetEntries");
        List<Map<String, String>> entries = st.list(c.user, "travelentries");
        List<Map<String, String>> items = st.list(c.user, "travelitems");
        Map<String, String> set = settings(st, c.user);
        Xml x = new Xml().open("Root").open("MTSetEntries");
        for (String type : TYPES) {
            x.open(type + "Entries");
            for (Map<String, String> in : items(req, type + "Entries")) {
                String error = "";
                String category = type.equals("Km") ? "VehicleCode" : "CategoryCode";
                if (find(items, "Project", "Code", in.get("ProjectCode")) == null) {
                    error = "Progetto sconosciuto: " + in.getOrDefault("ProjectCode", "");
                } else if (find(items, type.equals("Km") ? "Vehicles" : type.equals("Time") ? "TimeType" : "Category", "Code", in.get(category)) == null) {
                    error = (type.equals("Km") ? "Veicolo sconosciuto: " : "Categoria sconosciuta: ") + in.getOrDefault(category, "");
                } else if (!in.getOrDefault("EntryDate", "").matches("\\d{4}-\\d{2}-\\d{2}")) {
                    error = "Data non valida.";
                }
                if (error.isEmpty()) {
                    Map<String, String> e = find(entries, type, "IdClient", in.get("IdClient"));
                    if (e == null) {
                        e = new LinkedHashMap<>();
                        e.put("Type", type);
                        int id = Integer.parseInt(set.getOrDefault("NextId", "1"));
                        e.put("IdServer", String.valueOf(id));
                        set.put("NextId", String.valueOf(id + 1));
                        entries.add(e);
                    }
                    in.remove("IdServer");
                    // an extra field the expense's category left out comes unfilled (Key¦#Key#): it has no value
                    in.computeIfPresent("Extra", (k, v) -> v.replaceAll("(^|\\|)([^|¦]+)¦#\\2#(?=\\||$)", "").replaceFirst("^\\|", ""));
                    e.putAll(in);
                    e.put("TimeStampServer", next(st, c.user, set));
                }
                x.open("Item").field("IdClient", in.get("IdClient")).field("Result", error.isEmpty() ? "OK" : "KO")
                        .field("ErrorMessage", error).close("Item");
            }
            x.close(type + "Entries");
        }
        st.writeList(c.user, "travelentries", entries);
        st.writeList(c.user, "travel", List.of(set));
        return x.close("MTSetEntries").close("Root").toString();
    }

    private static String setPictures(DataStore st, Call c) throws Fault {
        Element req = request(c.params, "MTSetExpensesPicture");
        List<Map<String, String>> pictures = st.list(c.user, "travelpictures");
        List<Map<String, String>> entries = st.list(c.user, "travelentries");
        Xml x = new Xml().open("Root").open("MTSetExpensesPictureResponse").open("ResponseList");
        for (Map<String, String> in : items(req, "PictureExpenseEntries")) {
            String error = find(entries, "Expense", "IdClient", in.get("IdClient")) == null ? "Spesa sconosciuta: " + in.get("IdClient")
                    : in.getOrDefault("Picture", "").isEmpty() ? "Foto mancante." : "";
            if (error.isEmpty()) {
                pictures.remove(find(pictures, null, "IdClient", in.get("IdClient")));
                in.put("Picture", in.get("Picture").replaceAll("\\s", ""));
                pictures.add(in);
            }
            x.open("Item").field("IdClient", in.get("IdClient")).field("Result", error.isEmpty() ? "OK" : "KO")
                    .field("ErrorMessage", error).close("Item");
        }
        st.writeList(c.user, "travelpictures", pictures);
        return x.close("ResponseList").close("MTSetExpensesPictureResponse").close("Root").toString();
    }

    /** The vehicles' yearly distance, editable; saving sends the changed vehicles back to the app (syncvehicle). */
    private static String yearlyDistance(DataStore st, Call c) throws Fault {
        List<Map<String, String>> items = st.list(c.user, "travelitems");
        Map<String, String> head = new LinkedHashMap<>();
        if (c.p(0).equals("updateData")) {
            Map<String, String> set = settings(st, c.user);
            Xml vehicles = new Xml().open("Root").open("MTSyncronizeData").open("InsertList").open("VehiclesEntries");
            for (String kv : c.p(1).split("§")) {
                Map<String, String> v = find(items, "Vehicles", "Code", kv.substring(0, Math.max(0, kv.indexOf('='))));
                String km = kv.substring(kv.indexOf('=') + 1).trim();
                if (v == null || !km.matches("\\d{1,6}")) {
                    throw new Fault("4", "Percorrenza annua", "Percorrenza non valida: " + km);
                }
                v.put("YearlyDistance", km);
                v.put("Stamp", next(st, c.user, set));
                vehicles.open("Item");
                v.forEach((k, val) -> {
                    if (!k.equals("List") && !k.equals("Stamp")) {
                        vehicles.field(k, val);
                    }
                });
                vehicles.close("Item");
            }
            st.writeList(c.user, "travelitems", items);
            st.writeList(c.user, "travel", List.of(set));
            head.put("AlertAfterParsing", "Percorrenza annua salvata.");
            head.put("CustomCommandAfterParsing", "syncvehicle");
            head.put("CustomCommandParamAfterParsing", vehicles.close("VehiclesEntries").close("InsertList")
                    .close("MTSyncronizeData").close("Root").toString());
        }
        List<Map<String, String>> rows = new ArrayList<>();
        StringBuilder params = new StringBuilder();
        for (Map<String, String> v : items) {
            if ("Vehicles".equals(v.get("List")) && !"true".equalsIgnoreCase(v.get("IsDeleted"))) {
                String key = "Vehicle" + v.get("Code");
                rows.add(record("Key", key, "Description1", v.get("Description"), "Description2", "Percorrenza annua prevista (km)",
                        "Value", v.getOrDefault("YearlyDistance", "0").replaceAll("\\.0*$", ""), "DataType", "TypeInteger",
                        "DataMinValue", "0", "DataMaxValue", "999999", "Editable", "true", "DataEditTitle", v.get("Description")));
                params.append(params.length() == 0 ? "" : "§").append(v.get("Code")).append("=#").append(key).append('#');
            }
        }
        head.put("SubmitButtonCaption", "Salva");
        head.put("SubmitWsParamsKeys", "#operationType#|" + params);
        return Xml.table(head, rows);
    }

    /** This year's km of each vehicle with a refund rate, and what they are worth. */
    private static String refunds(DataStore st, Call c) {
        List<Map<String, String>> rows = new ArrayList<>();
        String year = String.valueOf(LocalDate.now().getYear());
        double total = 0;
        for (Map<String, String> v : st.list(c.user, "travelitems")) {
            if (!"Vehicles".equals(v.get("List")) || v.getOrDefault("KmRefund", "").isEmpty()) {
                continue;
            }
            double km = 0;
            for (Map<String, String> e : st.list(c.user, "travelentries")) {
                if ("Km".equals(e.get("Type")) && v.get("Code").equals(e.get("VehicleCode")) && !"true".equals(e.get("Deleted"))
                        && e.getOrDefault("EntryDate", "").startsWith(year)) {
                    km += Double.parseDouble(e.getOrDefault("TotalDistance", "0"));
                }
            }
            double rate = Double.parseDouble(v.get("KmRefund"));
            total += km * rate;
            rows.add(record("Key", "Refund" + v.get("Code"), "Description1", v.get("Description"),
                    "Description2", String.format(Locale.ITALY, "%.0f km × %.2f €/km", km, rate), "Value", String.format(Locale.ITALY, "%.2f", km * rate)));
        }
        rows.add(record("Key", "RefundTotal", "Description1", "Totale rimborso " + year, "Value", String.format(Locale.ITALY, "%.2f", total)));
        return Xml.table(record("SubmitButtonCaption", ""), rows);
    }

    private static void entry(Xml x, Map<String, String> e) {
        x.open("Item");
        e.forEach((k, v) -> {
            if (!k.equals("Type") && !k.equals("Deleted")) {
                x.field(k, v);
            }
        });
        x.close("Item");
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String typeOrList, String key, String value) {
        for (Map<String, String> r : rows) {
            if (value != null && !value.isEmpty() && value.equals(r.get(key))
                    && (typeOrList == null || typeOrList.equals(r.get("Type")) || typeOrList.equals(r.get("List")))) {
                return r;
            }
        }
        return null;
    }

    private static String stamp(String s) {
        return s == null || s.equals(NO_STAMP) ? "" : s;
    }

    private static Map<String, String> settings(DataStore st, String user) {
        List<Map<String, String>> l = st.list(user, "travel");
        return l.isEmpty() ? new LinkedHashMap<>() : l.get(0);
    }

    /** A new stamp, later than every one given before (kept in the settings the caller writes). */
    private static String next(DataStore st, String user, Map<String, String> set) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
        LocalDateTime now = LocalDateTime.now();
        String last = set.getOrDefault("Stamp", "");
        if (!last.isEmpty() && !now.isAfter(LocalDateTime.parse(last, f))) {
            now = LocalDateTime.parse(last, f).plusNanos(1_000_000);
        }
        set.put("Stamp", now.format(f));
        return set.get("Stamp");
    }

    /** The element `name` under Root of the XML the app sent as params. */
    private static Element request(String xml, String name) throws Fault {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            Element e = child(root, name);
            if (e != null) {
                return e;
            }
        } catch (Exception e) {
            // answered below
        }
        throw new Fault("4", "MyTravel", "Dati non validi.");
    }

    private static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }

    /** The Items of the list `name`: each Item's child elements by name. */
    private static List<Map<String, String>> items(Element parent, String name) {
        List<Map<String, String>> out = new ArrayList<>();
        Element list = child(parent, name);
        for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals("Item")) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling()) {
                    if (f instanceof Element) {
                        m.put(f.getNodeName(), f.getTextContent());
                    }
                }
                out.add(m);
            }
        }
        return out;
    }
}
