// Stand-in for the company server, used in development and tests only: the methods of the universal table variants (search, header edit and chat, booking, canteen, instant timesheet, travel approval).
package stubserver;

import static stubserver.DataStore.record;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.CompanyServer.Call;
import stubserver.CompanyServer.Fault;

/**
 * Every reply is a parse-2010 table (Root/UniversalTableType: header fields, Items/Item rows). params arrive
 * '|'-separated, after the app's macros (#operationType# is refreshData, updateData or deleteData, or stays
 * literal on a first load). Lists (format: see CompanyServer):
 *   colleagues         Key, Name, Department (wsUnivTableDelegate; the choice goes to user.txt delegate)
 *   hr_requests        Date, Text, Status (wsUnivTableHrRequest appends)
 *   chat               From (me or hr), Text, Time (wsUnivTableHrChat appends)
 *   approvals          Key, Employee, Trip, Amount, Status (pending, approved, rejected)
 *   desks, deskbookings  Key, Description / Desk, Date (yyyyMMdd)
 *   mensa_services     Key, Description, Menu (wsUnivTableMyMensaMenu: pages, or wsUnivTableMyMensaMenu2: flat list)
 *   mensa_menu         Service, Date (yyyyMMdd), Key, Description, Category
 *   mensa_bookings     Service, Date, Dish (one dish per service and day)
 *   projects, timesheet  Key, Description, Color (#AARRGGBB) / Project, Start, End (yyyy-MM-dd HH.mm.ss)
 *   travel_extra_fields  the rows of wsUnivTableTravelExtraFields (Key, Description1, DataType, Editable, Value,
 *                      Attrib: the expense category Attribs it shows for, ...)
 */
final class VariantMethods {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm.ss");

    private VariantMethods() {
    }

    static void register(CompanyServer s) {
        DataStore st = s.store;
        // searchable mono-select list (ViewUniversalTableWithSearch): the user's delegate among the colleagues
        s.register("wsUnivTableDelegate", true, c -> {
            Map<String, String> head = head("SubmitButtonCaption", "Save", "SubmitWsParamsKeys", "#operationType#|##colleague##");
            if (c.p(0).equals("updateData")) {
                if (c.p(1).isEmpty()) {
                    throw new Fault("4", "Delegate", "Choose a colleague first.");
                }
                st.set(c.user, "delegate", c.p(1));
                head.put("AlertAfterParsing", "Your delegate has been saved.");
            }
            String delegate = st.user(c.user).getOrDefault("delegate", "");
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> m : st.list(c.user, "colleagues")) {
                if (!m.get("Key").equalsIgnoreCase(c.user)) {
                    rows.add(record("Key", "colleague", "KeyMultiselect", m.get("Key"), "DataType", "TypeSelectableBoolean", "Editable", "true",
                            "Description1", m.get("Name"), "Description2", m.get("Department"), "Value", String.valueOf(m.get("Key").equals(delegate))));
                }
            }
            return Xml.table(head, rows);
        });
        // free-text request above its list (ViewUniversalTableWithHeaderEdit)
        s.register("wsUnivTableHrRequest", true, c -> {
            Map<String, String> head = head("HeaderViewType", "Custom", "HeaderViewContent", "requestText", "HeaderViewHeight", "110",
                    "SubmitButtonCaption", "Send", "SubmitWsParamsKeys", "#operationType#|#requestText#");
            List<Map<String, String>> requests = st.list(c.user, "hr_requests");
            if (c.p(0).equals("updateData")) {
                requests.add(record("Date", LocalDate.now().format(DAY), "Text", required(c.p(1), "Please write your request."), "Status", "Sent"));
                st.writeList(c.user, "hr_requests", requests);
                head.put("AlertAfterParsing", "Your request has been sent.");
            }
            List<Map<String, String>> rows = list(record("Key", "requestText", "Attrib", "CellIsHeader", "Description1", "Your request to HR", "Value", ""));
            for (Map<String, String> m : requests) {
                rows.add(record("Key", "req" + rows.size(), "Description1", m.get("Text"), "Description2", m.get("Date") + " " + m.get("Status")));
            }
            return Xml.table(head, rows);
        });
        // conversation with HR (ViewUniversalTableWithHeaderChat): the send button submits the header row's text
        s.register("wsUnivTableHrChat", true, c -> {
            List<Map<String, String>> chat = st.list(c.user, "chat");
            if (c.p(0).equals("updateData")) {
                chat.add(record("From", "me", "Text", required(c.p(1), "Write a message first."), "Time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))));
                st.writeList(c.user, "chat", chat);
            }
            List<Map<String, String>> rows = list(record("Key", "chatText", "Attrib", "CellIsHeader", "Value", ""));
            for (Map<String, String> m : chat) {
                rows.add(record("Key", "msg" + rows.size(), "Attrib", "me".equals(m.get("From")) ? "Cella-io" : "Cella-altro",
                        "Description1", m.get("Text"), "Description3", m.get("Time")));
            }
            return Xml.table(head("SubmitWsParamsKeys", "#operationType#|#chatText#"), rows);
        });
        // travel requests waiting for this user's approval (ViewUniversalTableTravelApprovActivity) and one request's detail
        s.register("wsUnivTableTravelApprov", true, c -> {
            List<Map<String, String>> rows = list(record("Key", "summary"));
            for (Map<String, String> m : st.list(c.user, "approvals")) {
                if ("pending".equals(m.get("Status"))) {
                    rows.add(record("Key", m.get("Key"), "Attrib", "isExpandable", "CellType", "cell_universal_table_approv_expandable_01",
                            "Description1", m.get("Employee"), "Value", m.get("Amount"), "Description2", m.get("Trip"), "DataType", "UniversalTable",
                            "UniversalTableType", "TableViewTemplate01", "UniversalTableTitle", m.get("Trip"), "Method", "wsUnivTableTravelApprovDetail",
                            "Tag1", m.get("Key"), "ReloadForValidation", "true"));
                }
            }
            rows.get(0).put("Description1", (rows.size() - 1) + " requests to approve");
            return Xml.table(head(), rows);
        });
        s.register("wsUnivTableTravelApprovDetail", true, c -> {
            List<Map<String, String>> all = st.list(c.user, "approvals");
            boolean decide = c.p(0).equals("updateData") || c.p(0).equals("deleteData");
            String key = decide ? c.p(1) : c.p(0);
            Map<String, String> m = all.stream().filter(a -> key.equals(a.get("Key"))).findFirst()
                    .orElseThrow(() -> new Fault("4", "Approval", "Unknown request " + key + "."));
            if (decide) {
                m.put("Status", c.p(0).equals("updateData") ? "approved" : "rejected");
                st.writeList(c.user, "approvals", all);
                return Xml.table(head("CloseViewAfterParsing", "true"), list());
            }
            return Xml.table(head("SubmitButtonCaption", "Approve", "DeleteButtonCaption", "Reject", "DeleteConfirmationAlert", "Reject this request?",
                    "SubmitWsParamsKeys", "#operationType#|" + key), list(record("Key", "employee", "Description1", m.get("Employee")),
                    record("Key", "trip", "Description1", m.get("Trip")), record("Key", "amount", "Description1", "Amount", "Value", m.get("Amount"))));
        });
        // desks of one week (ViewUniversalTableBookingDayActivity): params = selected day|desk|day; a desk with a day
        // books that desk, or frees it when the user has it already
        s.register("wsUnivTableDeskBooking", true, c -> {
            List<Map<String, String>> booked = st.list(c.user, "deskbookings");
            if (!literal(c.p(1)) && !literal(c.p(2))) {
                Map<String, String> b = record("Desk", c.p(1), "Date", LocalDate.parse(c.p(2), DAY).format(DAY));
                if (!booked.remove(b)) {
                    booked.add(b);
                }
                st.writeList(c.user, "deskbookings", booked);
            }
            LocalDate day = literal(c.p(0)) ? LocalDate.now() : LocalDate.parse(c.p(0), DAY);
            LocalDate monday = day.with(DayOfWeek.MONDAY);
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < 7; i++) {
                LocalDate d = monday.plusDays(i);
                String name = d.format(DateTimeFormatter.ofPattern("dd;EEE", Locale.ITALIAN));
                // weekend days come without colours
                days.append(d.format(DAY)).append('=').append(name).append(i > 4 ? "" : d.format(DateTimeFormatter.ofPattern(";MMM", Locale.ITALIAN))
                        + (d.equals(day) ? ";colorblue;colorwhite" : ";colorlightgray;colorblack")).append('|');
            }
            days.append("selected=").append(day.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)));
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> desk : st.list(c.user, "desks")) {
                Map<String, String> r = record("Key", desk.get("Key"), "GroupKey", desk.get("Key"), "GroupTitle", desk.get("Description"),
                        "CellType", "cell_booking_week_with_buttons_01", "Method", "wsUnivTableDeskBooking");
                for (int i = 1; i <= 5; i++) {
                    String d = monday.plusDays(i - 1).format(DAY);
                    boolean mine = booked.contains(record("Desk", desk.get("Key"), "Date", d));
                    r.put("Description" + i, mine ? "Booked-by you" : "Free");
                    r.put("ColorIcon" + i, mine ? "colorred" : "colorgreen");
                    r.put("Tag" + i, d);
                }
                rows.add(r);
            }
            return Xml.table(head("HeaderViewType", "Custom", "HeaderViewContent", days.toString(), "HeaderViewHeight", "90"), rows);
        });
        // canteen: services, their days, a day's dishes as pages or as a flat list; bookings per service and day
        s.register("wsUnivTableMyMensaServizi", true, c -> {
            List<Map<String, String>> booked = st.list(c.user, "mensa_bookings");
            if (c.p(0).equals("ButtonsView_update") && booked.removeIf(b -> c.p(2).equals(b.get("Service") + "_" + b.get("Date")))) {
                st.writeList(c.user, "mensa_bookings", booked);
            }
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> sv : st.list(c.user, "mensa_services")) {
                rows.add(record("Key", sv.get("Key"), "CellType", "cell_mensa_item_01", "Description1", sv.get("Description"),
                        "Method", "wsUnivTableMyMensaDay", "UniversalTableTitle", sv.get("Description"), "Tag1", "1"));
            }
            for (Map<String, String> b : booked) {
                rows.add(record("Key", b.get("Service") + "_" + b.get("Date"), "CellType", "cell_mensa_item_01", "Description1", dish(st, c, b),
                        "Description2", b.get("Date"), "Attrib", "wsUnivTableMyMensaServizi§Bookings", "Tag1", "1"));
            }
            return Xml.table(head(), rows);
        });
        s.register("wsUnivTableMyMensaDay", true, c -> {
            Map<String, String> sv = service(st, c, c.p(1));
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> m : st.list(c.user, "mensa_menu")) {
                String key = sv.get("Key") + "_" + m.get("Date");
                if (m.get("Service").equals(sv.get("Key")) && rows.stream().noneMatch(r -> r.get("Key").equals(key))) {
                    rows.add(record("Key", key, "CellType", "cell_mensa_item_01", "Description1", m.get("Date"), "Method", sv.get("Menu"),
                            "UniversalTableTitle", sv.get("Description") + " " + m.get("Date"), "Tag1", "1"));
                }
            }
            return Xml.table(head(), rows);
        });
        s.register("wsUnivTableMyMensaMenu", true, c -> menu(st, c, true));
        s.register("wsUnivTableMyMensaMenu2", true, c -> menu(st, c, false));
        // quick timesheet (ViewUniversalTableInstantTimesheetActivity): params = event|shown projects|timestamp;
        // the event is a project to start working on, or "stop"
        s.register("wsUnivTableInstantTimesheet", true, c -> {
            List<Map<String, String>> sheet = st.list(c.user, "timesheet");
            Map<String, String> running = sheet.stream().filter(t -> t.getOrDefault("End", "").isEmpty()).findFirst().orElse(null);
            if (!c.p(2).isEmpty()) {
                String now = LocalDateTime.parse(c.p(2)).format(STAMP);
                if (running != null) {
                    running.put("End", now);
                    running = null;
                }
                if (!c.p(0).equals("stop")) {
                    running = record("Project", c.p(0), "Start", now, "End", "");
                    sheet.add(running);
                }
                st.writeList(c.user, "timesheet", sheet);
            }
            String keys = "#setEventToActivity#|#currentShownProjects#|#timeStamp#";
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> p : st.list(c.user, "projects")) {
                if (running != null && p.get("Key").equals(running.get("Project"))) {
                    rows.add(0, record("Key", "Running", "Editable", "True", "DataType", "TypeSelectableBoolean", "Value", running.get("Start"),
                            "Description1", p.get("Description"), "Description2", "Since " + running.get("Start").substring(11, 16).replace('.', ':'),
                            "ColorIcon1", p.get("Color"), "Tag1", p.get("Key"), "Tag9", "stop", "Method", "wsUnivTableInstantTimesheet", "ParamsKeys", keys));
                }
                rows.add(record("Key", p.get("Key"), "GroupKey", "Projs", "GroupTitle", "Projects", "CellType", "cell_timesheet_project_01", "Description1", p.get("Description"),
                        "Tag1", p.get("Key"), "Method", "wsUnivTableInstantTimesheet", "ParamsKeys", keys));
            }
            return Xml.table(head(), rows);
        });
        // travel extra fields (ViewUniversalTableTravelExtraData): the fields; in delegate mode the submit hands their
        // values back to the expense as "Key¦value|...", which it sends as its Extra
        s.register("wsUnivTableTravelExtraFields", true, c -> {
            List<Map<String, String>> rows = st.list(c.user, "travel_extra_fields");
            StringBuilder keys = new StringBuilder();
            rows.forEach(r -> keys.append(keys.length() == 0 ? "" : "|").append(r.get("Key")).append("¦#").append(r.get("Key")).append('#'));
            return Xml.table(head("SubmitButtonCaption", "Save", "SubmitInDelegate", "true", "SubmitWsParamsKeys", keys.toString()), rows);
        });
    }

    /** A day's dishes (params: tag|service_day, or book|service_day|dish from a dish's button). */
    private static String menu(DataStore st, Call c, boolean pages) throws Fault {
        String day = c.p(1);
        Map<String, String> sv = service(st, c, day.substring(0, Math.max(0, day.lastIndexOf('_'))));
        String date = day.substring(day.lastIndexOf('_') + 1);
        List<Map<String, String>> booked = st.list(c.user, "mensa_bookings");
        Map<String, String> mine = booked.stream().filter(b -> b.get("Service").equals(sv.get("Key")) && b.get("Date").equals(date))
                .findFirst().orElse(null);
        if (c.p(0).equals("book")) {
            booked.remove(mine);
            mine = record("Service", sv.get("Key"), "Date", date, "Dish", c.p(2));
            booked.add(mine);
            st.writeList(c.user, "mensa_bookings", booked);
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> m : st.list(c.user, "mensa_menu")) {
            if (m.get("Service").equals(sv.get("Key")) && m.get("Date").equals(date)) {
                boolean chosen = mine != null && m.get("Key").equals(mine.get("Dish"));
                rows.add(record("Key", m.get("Key"), "CellType", "cell_mensa_item_01", "Description1", m.get("Description"),
                        "Description2", m.get("Category"), "Value", chosen ? "Booked" : "", "Method", c.method, "ParamsKeys", "book|" + day + "|" + m.get("Key")));
                if (chosen && pages) {
                    rows.add(record("Key", "booked", "GroupKey", "Booked", "GroupTitle", "Your booking", "Description1", m.get("Description")));
                }
            }
        }
        return Xml.table(head(), rows);
    }

    private static Map<String, String> service(DataStore st, Call c, String key) throws Fault {
        return st.list(c.user, "mensa_services").stream().filter(s -> s.get("Key").equals(key)).findFirst()
                .orElseThrow(() -> new Fault("4", "Canteen", "Unknown service " + key + "."));
    }

    private static String dish(DataStore st, Call c, Map<String, String> booking) {
        return st.list(c.user, "mensa_menu").stream().filter(m -> m.get("Service").equals(booking.get("Service"))
                && m.get("Date").equals(booking.get("Date")) && m.get("Key").equals(booking.get("Dish")))
                .map(m -> m.get("Description")).findFirst().orElse(booking.get("Dish"));
    }

    /** A placeholder the app left unexpanded (#name#), or nothing. */
    private static boolean literal(String p) {
        return p.isEmpty() || p.startsWith("#");
    }

    private static String required(String value, String message) throws Fault {
        if (value.trim().isEmpty()) {
            throw new Fault("4", "Request", message);
        }
        return value.trim();
    }

    private static Map<String, String> head(String... kv) {
        return record(kv);
    }

    @SafeVarargs
    private static List<Map<String, String>> list(Map<String, String>... rows) {
        return new ArrayList<>(List.of(rows));
    }
}
