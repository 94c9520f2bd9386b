// Stand-in for the company server, used in development and tests only: the family budget.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubserver.CompanyServer.Call;
import stubserver.CompanyServer.Fault;

/**
 * The budget lines are kept per user in users/USER/budget.txt, one record per line of a month: Month (yyyymm),
 * Group (IN = income, OUT = spending), Key (unique within its month), Title, Planned, Real (plain decimals,
 * e.g. 850.00). Every answer is computed from them, with the real amounts giving inputs, outputs and saving:
 *   familyBudgetSummary                  Root/familyBudgetSummary/Item (Title, Key = year, GroupName), newest first
 *   familyBudgetYearSummary  year        Root/FamilyBudgetYearSummary (Year, Months/Month: Title, Inputs, Outputs,
 *                                        Saving, Key = yyyymm), the year's total first
 *   familyBudgetMonth        yyyymm      Root/FamilyBudgetMonth (Year, Month, Contents/Item): per group a summary
 *                                        row (the app shows its Title as the group's header) and its lines
 *                                        (Params = Month|Key, Editable), then the month's saving (IsTotal)
 *   setFamilyBudgetVoice     Month|Key|planned|real   changes one line and answers its month as familyBudgetMonth
 */
final class BudgetMethods {
    private static final String[] MONTHS = {"Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio",
            "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};
    private static final String[][] GROUPS = {{"IN", "Entrate"}, {"OUT", "Uscite"}};

    private BudgetMethods() {
    }

    static void register(CompanyServer s) {
        s.register("familyBudgetSummary", true, c -> years(s, c));
        s.register("familyBudgetYearSummary", true, c -> year(s, c, c.p(0)));
        s.register("familyBudgetMonth", true, c -> month(s, c, c.p(0)));
        s.register("setFamilyBudgetVoice", true, c -> {
            String planned = c.p(2);
            String real = c.p(3);
            if (!amount(planned) || !amount(real)) {
                throw new Fault("4", "Budget", "Importo non valido: " + (amount(planned) ? real : planned));
            }
            List<Map<String, String>> lines = s.store.list(c.user, "budget");
            Map<String, String> line = lines.stream().filter(l -> c.p(0).equals(l.get("Month")) && c.p(1).equals(l.get("Key")))
                    .findFirst().orElseThrow(() -> new Fault("4", "Budget", "Voce di budget non trovata."));
            line.put("Planned", new BigDecimal(planned).setScale(2, RoundingMode.HALF_UP).toPlainString());
            line.put("Real", new BigDecimal(real).setScale(2, RoundingMode.HALF_UP).toPlainString());
            s.store.writeList(c.user, "budget", lines);
            return month(s, c, c.p(0));
        });
    }

    /** A decimal as the editor sends it: digits with an optional fraction (".00" is an empty field). */
    private static boolean amount(String v) {
        return v.matches("\\d*(\\.\\d+)?") && !v.isEmpty();
    }

    private static String years(CompanyServer s, Call c) {
        TreeMap<String, BigDecimal> saving = new TreeMap<>();
        for (Map<String, String> l : s.store.list(c.user, "budget")) {
            saving.merge(l.get("Month").substring(0, 4), signed(l, "Real"), BigDecimal::add);
        }
        Xml x = new Xml().open("Root").open("familyBudgetSummary");
        for (Map.Entry<String, BigDecimal> y : saving.descendingMap().entrySet()) {
            x.open("Item").field("Title", y.getKey() + " - risparmio " + money(y.getValue(), true))
                    .field("Key", y.getKey()).field("GroupName", "Anni").close("Item");
        }
        return x.close("familyBudgetSummary").close("Root").toString();
    }

    private static String year(CompanyServer s, Call c, String year) {
        TreeMap<String, BigDecimal[]> months = new TreeMap<>();
        BigDecimal[] total = {BigDecimal.ZERO, BigDecimal.ZERO};
        for (Map<String, String> l : s.store.list(c.user, "budget")) {
            if (l.get("Month").startsWith(year)) {
                int g = "IN".equals(l.get("Group")) ? 0 : 1;
                BigDecimal real = new BigDecimal(l.get("Real"));
                BigDecimal[] m = months.computeIfAbsent(l.get("Month"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                m[g] = m[g].add(real);
                total[g] = total[g].add(real);
            }
        }
        Xml x = new Xml().open("Root").open("FamilyBudgetYearSummary").field("Year", year).open("Months");
        summary(x, "Totale " + year, total, null);
        months.forEach((k, v) -> summary(x, MONTHS[Integer.parseInt(k.substring(4)) - 1], v, k));
        return x.close("Months").close("FamilyBudgetYearSummary").close("Root").toString();
    }

    private static void summary(Xml x, String title, BigDecimal[] inOut, String key) {
        x.open("Month").field("Title", title).field("Inputs", money(inOut[0], false)).field("Outputs", money(inOut[1], false))
                .field("Saving", money(inOut[0].subtract(inOut[1]), true)).field("Key", key).close("Month");
    }

    private static String month(CompanyServer s, Call c, String month) {
        List<Map<String, String>> lines = new ArrayList<>();
        for (Map<String, String> l : s.store.list(c.user, "budget")) {
            if (month.equals(l.get("Month"))) {
                lines.add(l);
            }
        }
        Xml x = new Xml().open("Root").open("FamilyBudgetMonth").field("Year", month.length() > 4 ? month.substring(0, 4) : month)
                .field("Month", month).open("Contents");
        BigDecimal planned = BigDecimal.ZERO;
        BigDecimal real = BigDecimal.ZERO;
        for (String[] g : GROUPS) {
            List<Map<String, String>> group = new ArrayList<>();
            BigDecimal p = BigDecimal.ZERO;
            BigDecimal r = BigDecimal.ZERO;
            for (Map<String, String> l : lines) {
                if (g[0].equals(l.get("Group"))) {
                    group.add(l);
                    p = p.add(signed(l, "Planned"));
                    r = r.add(signed(l, "Real"));
                }
            }
            if (!group.isEmpty()) {
                item(x, g[0], g[1], money(p, true), money(r, true), null, g, false);
                for (Map<String, String> l : group) {
                    item(x, l.get("Key"), l.get("Title"), money(signed(l, "Planned"), true), money(signed(l, "Real"), true),
                            month + "|" + l.get("Key"), g, false);
                }
                planned = planned.add(p);
                real = real.add(r);
            }
        }
        if (!lines.isEmpty()) {
            item(x, "SAVING", "Risparmio del mese", money(planned, true), money(real, true), null, new String[]{"SAVING", "Risparmio"}, true);
        }
        return x.close("Contents").close("FamilyBudgetMonth").close("Root").toString();
    }

    private static void item(Xml x, String key, String title, String planned, String real, String params, String[] group, boolean total) {
        x.open("Item").field("Key", key).field("Title", title).field("Planned", planned).field("Real", real)
                .field("Params", params).field("Group", group[0]).field("GroupTitle", group[1])
                .field("Editable", String.valueOf(params != null)).field("IsTotal", String.valueOf(total)).close("Item");
    }

    /** The line's amount, negative for spending. */
    private static BigDecimal signed(Map<String, String> line, String field) {
        BigDecimal v = new BigDecimal(line.get(field));
        return "IN".equals(line.get("Group")) ? v : v.negate();
    }

    /** Italian format, "1.234,50"; with sign "+1.234,50" / "-1.234,50". */
    private static String money(BigDecimal v, boolean sign) {
        return (sign ? (v.signum() < 0 ? "-" : "+") : "") + String.format(Locale.ITALY, "%,.2f", v.abs());
    }
}
