// Stand-in for the company server, used in development and tests only: the universal table methods (request types 470/480/490, documents 251/252/253) and the literal table methods.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.CompanyServer.Call;
import stubserver.CompanyServer.Fault;

/**
 * The app's table engine sends a table's own parameter template back with its values filled in: the macros
 * #Key# (a row's ValueFK, else its Value), ##Key## (the KeyMultiselect of the rows with that Key whose Value
 * is true, joined by '§') and #operationType# (refreshData in a validation round, with "|Key" of the edited
 * row appended; updateData on submit; deleteData on delete; left as it is on a plain load).
 *
 * Lists (format: see CompanyServer):
 *   utable_T   table T: its first record without Key holds the table fields sent to the app (SubmitButtonCaption,
 *              SubmitWsParamsKeys, DeleteButtonCaption, ...); fields OnUpdate.F / OnDelete.F are sent as F
 *              after a submit / delete. Every record with Key is a row; a row with VisibleWhen=K=v is sent
 *              only while row K holds v. A submit or delete writes the user's own copy of the table.
 *   lookup_L   Key, Description, ...: the rows of lookup L (wsUnivTableLookup)
 *   utable_messages  the dashboard's HRDirect messages (may be missing: no messages)
 *   myplanner  Day (yyyyMMdd), Date, Description, Text
 * files/NAME   the documents wsUnivTableDocument hands out (one that is a documents record with a ConfirmRead gets
 *              its button, see DocsMethods; its TypeDocument row needs SubmitForValidation=true).
 */
final class TableMethods {
    private TableMethods() {
    }

    static void register(CompanyServer s) {
        // the generic table: params "T|..." (the table's own SubmitWsParamsKeys, or the opening row's ParamsKeys)
        s.register("wsUnivTable", true, c -> reply(table(s, c, c.p(0))));
        // the dashboard's HRDirect messages
        s.register("wsUnivTableMessagesList", true, c -> reply(table(s, c, "messages")));
        // 2FA: submitting the user's one-time code (user.txt otp) hands out the token the app keeps as Menu2FAToken
        // (the server keeps it as user.txt menu2FAToken)
        s.register("wsUnivTableVerify2FAitem", true, c -> {
            Table t = table(s, c, "verify2fa");
            if (t.op.equals("updateData")) {
                Map<String, String> u = s.store.user(c.user);
                if (u.getOrDefault("otp", "").isEmpty() || !u.get("otp").equals(value(t.rows, "Code"))) {
                    throw new Fault("5", "2FA", "Wrong verification code.");
                }
                String token = UUID.randomUUID().toString();
                s.store.set(c.user, "menu2FAToken", token);
                t.head.put("CustomCommandAfterParsing", "saveparameter->Menu2FAToken=^^CustomCommandParamAfterParsing^^");
                t.head.put("CustomCommandParamAfterParsing", token);
                t.head.put("CloseViewAfterParsing", "true");
            }
            return reply(t);
        });
        // 480: the rows of a lookup
        s.register("wsUnivTableLookup", true, c -> new Xml().open("Root").open("KeyValuePair")
                .items("Items", "Item", s.store.list(c.user, "lookup_" + c.p(0))).close("KeyValuePair").close("Root").toString());
        // 251/252/253: where the app downloads a document from
        s.register("wsUnivTableDocument", true, c -> {
            if (!c.p(0).matches("[\\w.-]+") || !new java.io.File(s.store.filesDir(), c.p(0)).isFile()) {
                throw new Fault("4", "Document", "Document not found.");
            }
            return DocsMethods.fromUrl(s, c, c.p(0), DocsMethods.toConfirm(s, c, c.p(0)));
        });
        // the planner, with the filter's dates "from|to" (yyyyMMdd, either may be empty)
        s.register("myPlanner", true, c -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> r : s.store.list(c.user, "myplanner")) {
                String day = r.getOrDefault("Day", "");
                if ((c.p(0).isEmpty() || day.compareTo(c.p(0)) >= 0) && (c.p(1).isEmpty() || day.compareTo(c.p(1)) <= 0)) {
                    rows.add(r);
                }
            }
            return new Xml().open("Root").open("MyPlanner").items("Items", "Item", rows).close("MyPlanner").close("Root").toString();
        });
    }

    private static final class Table {
        Map<String, String> head = new LinkedHashMap<>();
        List<Map<String, String>> rows = new ArrayList<>();
        String op = "";
    }

    /** Reads table name, applies the posted values of a validation round, submit or delete, and stores the last two. */
    private static Table table(CompanyServer s, Call c, String name) throws Fault {
        Table t = new Table();
        for (Map<String, String> r : s.store.list(c.user, "utable_" + name)) {
            if (r.containsKey("Key")) {
                t.rows.add(r);
            } else {
                t.head = r;
            }
        }
        if (t.rows.isEmpty() && !name.equals("messages")) {
            throw new Fault("4", "Table", "Unknown table: " + name);
        }
        String[] tpl = t.head.getOrDefault("SubmitWsParamsKeys", "").split("\\|", -1);
        for (int i = 0; i < tpl.length; i++) {
            if (tpl[i].equals("#operationType#")) {
                t.op = c.p(i);
            }
        }
        // a document row whose reading is to be confirmed (DocumentConfirmRead while unread): the viewer's confirm
        // button sends a validation round with the row's Key appended, which marks the document read
        for (Map<String, String> r : t.rows) {
            Map<String, String> doc = "TypeDocument".equals(r.get("DataType")) ? DocsMethods.toConfirm(s, c, r.getOrDefault("ParamsKeys", "")) : null;
            if (doc != null && t.op.equals("refreshData") && r.get("Key").equals(c.p(tpl.length))) {
                DocsMethods.markRead(s, c, doc.get("Id"));
            }
            if (doc != null) {
                r.put("DocumentConfirmRead", String.valueOf(DocsMethods.unread(s, c, doc)));
            }
        }
        if (!Arrays.asList("refreshData", "updateData", "deleteData").contains(t.op)) {
            return t;
        }
        for (int i = 0; i < tpl.length; i++) {
            String v = i < c.p.length ? c.p[i] : "";
            if (tpl[i].matches("##\\w+##")) {
                List<String> chosen = Arrays.asList(v.split("\u00a7"));
                for (Map<String, String> r : t.rows) {
                    if (r.get("Key").equals(tpl[i].replace("#", "")) && r.containsKey("Value")) {
                        r.put("Value", String.valueOf(chosen.contains(r.getOrDefault("KeyMultiselect", ""))));
                    }
                }
            } else if (tpl[i].matches("#\\w+#") && !tpl[i].equals("#operationType#")) {
                for (Map<String, String> r : t.rows) {
                    if (r.get("Key").equals(tpl[i].replace("#", ""))) {
                        put(s, c, r, t.op.equals("deleteData") ? "" : v);
                    }
                }
            }
        }
        if (!t.op.equals("refreshData")) {
            List<Map<String, String>> all = new ArrayList<>();
            all.add(t.head);
            all.addAll(t.rows);
            s.store.writeList(c.user, "utable_" + name, all);
            String prefix = t.op.equals("updateData") ? "OnUpdate." : "OnDelete.";
            for (Map.Entry<String, String> e : new ArrayList<>(t.head.entrySet())) {
                if (e.getKey().startsWith(prefix)) {
                    t.head.put(e.getKey().substring(prefix.length()), e.getValue());
                }
            }
        }
        return t;
    }

    /** A key/value row keeps the key in ValueFK and shows its description (from its list of values or its lookup). */
    private static void put(CompanyServer s, Call c, Map<String, String> r, String v) {
        if (!r.containsKey("ValueFK")) {
            r.put("Value", v);
            return;
        }
        r.put("ValueFK", v);
        String desc = "";
        for (String kv : r.getOrDefault("DataTableListOfValues", "").split("\\|")) {
            if (kv.startsWith(v + "=")) {
                desc = kv.substring(v.length() + 1).split("#")[0];
            }
        }
        for (Map<String, String> l : s.store.list(c.user, "lookup_" + r.getOrDefault("DataTableWsActionParams", ""))) {
            if (v.equals(l.get("Key"))) {
                desc = l.getOrDefault("Description", "");
            }
        }
        r.put("Value", v.isEmpty() ? "" : desc);
    }

    private static String value(List<Map<String, String>> rows, String key) {
        for (Map<String, String> r : rows) {
            if (key.equals(r.get("Key"))) {
                return r.containsKey("ValueFK") ? r.get("ValueFK") : r.getOrDefault("Value", "");
            }
        }
        return "";
    }

    /** Root/UniversalTableType: the table fields (not the server's OnUpdate./OnDelete. ones) and the visible rows. */
    private static String reply(Table t) {
        Xml x = new Xml().open("Root").open("UniversalTableType");
        t.head.forEach((k, v) -> {
            if (!k.startsWith("OnUpdate.") && !k.startsWith("OnDelete.")) {
                x.field(k, v);
            }
        });
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : t.rows) {
            String[] when = r.getOrDefault("VisibleWhen", "").split("=", 2);
            if (when.length < 2 || value(t.rows, when[0]).equals(when[1])) {
                Map<String, String> out = new LinkedHashMap<>(r);
                out.remove("VisibleWhen");
                rows.add(out);
            }
        }
        return x.items("Items", "Item", rows).close("UniversalTableType").close("Root").toString();
    }
}
