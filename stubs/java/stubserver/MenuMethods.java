// Stand-in for the company server, used in development and tests only: the menu and dashboard tables.
package stubserver;

import java.util.Collections;
import java.util.Map;

import stubserver.CompanyServer.Call;

/** Both are read by the app as parse type 2010: Root/UniversalTableType with header fields and Items/Item rows. */
final class MenuMethods {
    private MenuMethods() {
    }

    static void register(CompanyServer s) {
        // menu2: the whole menu tree (the app picks the rows of each level by ParentKey itself)
        s.register("menu2", true, c -> table(s, c, "menu", null));
        // dashboard: the home rows, and HRDirect (True, False or Hidden) for the messages button
        s.register("dashboard", true, c -> {
            Map<String, String> u = s.store.user(c.user);
            String hr = u == null ? null : u.get("hrDirect");
            return table(s, c, "dashboard", hr == null || hr.isEmpty() ? "Hidden" : hr);
        });
    }

    private static String table(CompanyServer s, Call c, String list, String hrDirect) {
        return Xml.table(Collections.singletonMap("HRDirect", hrDirect), s.store.list(c.user, list));
    }
}
