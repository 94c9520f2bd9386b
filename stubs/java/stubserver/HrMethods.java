// Stand-in for the company server, used in development and tests only: the HR screens' methods.
package stubserver;

import static stubserver.DataStore.record;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubserver.CompanyServer.Call;
import stubserver.CompanyServer.Fault;

/**
 * Lists (users/USER/NAME.txt, else the shared NAME.txt); dates are yyyy-MM-dd, amounts plain (1234.50), and
 * the replies show them as the app expects (dd/MM/yyyy, 1.234,50):
 *   communications   Image (received or sent), Date (yyyy-MM-dd HH:mm), Message; sendCommunication adds one
 *   news             Date, Title, SubTitle, Image, Document (an Id of the documents list, see DocsMethods),
 *                    Menu (menu Keys joined by ','; the row opens them as a submenu)
 *   surveys          Key, Title, Description (HTML), Closed (true: no more answers)
 *   surveyoptions    Survey, Key, Description: the answers a survey offers
 *   surveyreplies    Survey, Answer: the user's answers (written by setSurvey)
 *   currencies       Key, Description, ExchangeRate (per euro), Source, Symbol, GroupName, Date
 *   netgross         one record: Contract, Level, Qualification, INPSQualification, FamilyDeduction, Province,
 *                    Municipality, PartTimePercentual, PensionFund: the user's data for the simulation
 *   ngcontracts      Key, Description, Months (monthly salaries a year)
 *   nglevels         Key, Description, Contract, Gross (full-time monthly gross)
 *   ngqualifications Key, Description
 *   nginps           Key, Description, Qualification, Rate (employee's social security contribution, %)
 *   ngdeductions     Key, Description, Amount (yearly tax deduction)
 *   ngprovinces      Key, Description, Rate (regional surtax, %)
 *   ngmunicipalities Key, Description, Province, Rate (municipal surtax, %)
 *   mod730           Type, DateReceipt, ToHold, ToRefund, Document, Menu (as in news)
 *   familychecks     Id, FamilyType1, FamilyType2, Spouses, MinorSons, AdultSonsHandicap, Others, Income,
 *                    EmploymentIncome: the family-allowance requests (setFamilyCheck changes one)
 *   familytypes      Key, Description: kinds of household
 *   familytypes2     Key, Description, FamilyType (a familytypes Key), MinorSonsEditable,
 *                    AdultSonsHandicapEditable, OthersEditable (true or false)
 *   contractualincr  Contract, Level (empty: every level), Date, Amount: increases of the contract's pay
 *   increments       Date, Amount, Description: seniority increments (past ones are the history, later ones
 *                    the future increments)
 *   foreclosures     Id, Agency, DueDate, Amount (total owed)
 *   foreclosurelines Foreclosure (an Id), Month (yyyy-MM), Estimated, Deduction (empty while not withheld)
 * The pay that contractual and seniority increments add to is the Gross of the user's netgross level.
 *
 * Methods (params split on '|'):
 *   communications                     Root/Communications/Items/Item, newest first
 *   sendCommunication  text             Root/SendCommunication (OK, Message)
 *   news               from|to (yyyyMMdd)   Root/News/Item, newest first
 *   getSurvey          survey Key       Root/getSurvey (Key, Title, Description, Enabled, Answer, Answers/Item);
 *                                      Enabled is false once the user has answered or the survey is closed
 *   setSurvey          survey Key|answer Key   Root/setSurvey (OK, Message=OK)
 *   getCurrenciesExchange              Root/getCurrenciesExchange (Date, Items/Item)
 *   netGrossTables                     Root/NetGrossTables: ContractsTable, ContractLevels, Qualifications,
 *                                      INPSQualifications, FamilyDeductions, Provinces, Municipalities (Item*);
 *                                      the dependent tables hold the rows of the user's contract, qualification
 *                                      and province
 *   contractLevels / INPSQualifications / municipalities   contract / qualification / province Key
 *                                      Root/ContractLevels (INPSQualifications, Municipalities)/Items/Item
 *   netGrossSimulation  "" (the stored data) or Contract|Level|Qualification|INPSQualification|
 *                      FamilyDeduction|Province|Municipality|PartTimePercentual|field|value, where field GM, NM,
 *                      GY or NY (gross/net, monthly/yearly) fixes that amount   Root/NetGrossSimulation (Head,
 *                      Items/Item: Description, C2/C3 monthly amount and % of gross, C4/C5 yearly)
 *   mod730             from|to (yyyyMMdd, of DateReceipt)   Root/Mod730/Items/Item, a heading row first
 *   getFamilyChecks                    Root: FamilyChecks, FamilyTypes, FamilyTypes2 (each Items/Item); no code of
 *                                      the app names this method: ViewAssegniFamiliariActivity asks for it by the
 *                                      name XmlResponseParser's comment on parse type 930 gives
 *   setFamilyCheck     Id|type1|type2|spouses|minor sons|adult sons|others|income|employment income
 *                                      Root/setFamilyCheck (OK, Message)
 *   contractualIncr / historicalIncr / futureIncr   from|to (yyyyMMdd)   Root/ContractualIncr (HistoricalIncr,
 *                                      FutureIncr)/Items/Item; totals count the increments before "from" too
 *   foreclosures                       Root/Foreclosures/Items/Item; each row's Action is
 *   foreclosuresMortages  Id           Root/ForeclosuresMortages/Items/Item: Top rows (Key, Description),
 *                                      then Bottom rows (Year, Month, Estimated, Deduction, Debt), the first
 *                                      of them the headings
 */
final class HrMethods {
    private static final String[] NET_GROSS_KEYS = {"Contract", "Level", "Qualification", "INPSQualification",
            "FamilyDeduction", "Province", "Municipality", "PartTimePercentual"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private HrMethods() {
    }

    static void register(CompanyServer s) {
        s.register("communications", true, c -> {
            List<Map<String, String>> rows = s.store.list(c.user, "communications");
            rows.sort(Comparator.comparing((Map<String, String> m) -> val(m, "Date")).reversed());
            return table("Communications", rows);
        });
        s.register("sendCommunication", true, c -> {
            String text = c.params.trim();
            if (text.isEmpty()) {
                throw new Fault("4", "Comunicazioni", "Il messaggio è vuoto.");
            }
            List<Map<String, String>> rows = s.store.list(c.user, "communications");
            rows.add(record("Image", "sent", "Date",
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "Message", text));
            s.store.writeList(c.user, "communications", rows);
            return new Xml().open("Root").open("SendCommunication").field("OK", "true")
                    .field("Message", "Messaggio inviato").close("SendCommunication").close("Root").toString();
        });
        s.register("news", true, c -> {
            List<Map<String, String>> news = s.store.list(c.user, "news").stream()
                    .filter(n -> inDates(val(n, "Date"), c.p(0), c.p(1)))
                    .sorted(Comparator.comparing((Map<String, String> m) -> val(m, "Date")).reversed())
                    .collect(Collectors.toList());
            Xml x = new Xml().open("Root").open("News");
            for (Map<String, String> n : news) {
                x.open("Item").field("Title", val(n, "Title")).field("SubTitle", val(n, "SubTitle"))
                        .field("Image", val(n, "Image"));
                document(s, c, x, n);
                x.close("Item");
            }
            return withMenuText(x.close("News").close("Root").toString());
        });
        s.register("getSurvey", true, c -> {
            Map<String, String> survey = survey(s, c);
            List<Map<String, String>> options = options(s, c);
            Map<String, String> reply = first(s.store.list(c.user, "surveyreplies"), m -> c.p(0).equals(val(m, "Survey")));
            String answer = reply == null ? "" : val(first(options, o -> val(reply, "Answer").equals(val(o, "Key"))), "Description");
            boolean open = reply == null && !"true".equals(val(survey, "Closed"));
            List<Map<String, String>> answers = options.stream().map(o -> record("Key", val(o, "Key"),
                    "Description", val(o, "Description"))).collect(Collectors.toList());
            return new Xml().open("Root").open("getSurvey").field("Key", c.p(0)).field("Title", val(survey, "Title"))
                    .field("Description", val(survey, "Description")).field("Enabled", String.valueOf(open))
                    .field("Answer", answer).items("Answers", "Item", answers).close("getSurvey").close("Root")
                    .toString();
        });
        s.register("setSurvey", true, c -> {
            Map<String, String> survey = survey(s, c);
            List<Map<String, String>> replies = s.store.list(c.user, "surveyreplies");
            if ("true".equals(val(survey, "Closed")) || first(replies, m -> c.p(0).equals(val(m, "Survey"))) != null) {
                throw new Fault("4", "Sondaggio", "Il sondaggio non accetta altre risposte.");
            }
            if (first(options(s, c), o -> c.p(1).equals(val(o, "Key"))) == null) {
                throw new Fault("4", "Sondaggio", "Risposta sconosciuta: " + c.p(1));
            }
            replies.add(record("Survey", c.p(0), "Answer", c.p(1)));
            s.store.writeList(c.user, "surveyreplies", replies);
            return new Xml().open("Root").open("setSurvey").field("OK", "true").field("Message", "OK")
                    .close("setSurvey").close("Root").toString();
        });
        s.register("getCurrenciesExchange", true, c -> {
            List<Map<String, String>> rates = s.store.list(c.user, "currencies");
            String date = rates.stream().map(r -> val(r, "Date")).filter(d -> !d.isEmpty()).max(String::compareTo).orElse("");
            List<Map<String, String>> rows = rates.stream().map(r -> record("Key", val(r, "Key"), "Description",
                    val(r, "Description"), "ExchangeRate", val(r, "ExchangeRate"), "Source", val(r, "Source"),
                    "Symbol", val(r, "Symbol"), "GroupName", val(r, "GroupName"))).collect(Collectors.toList());
            return new Xml().open("Root").open("getCurrenciesExchange").field("Date", day(date))
                    .items("Items", "Item", rows).close("getCurrenciesExchange").close("Root").toString();
        });
        s.register("netGrossTables", true, c -> {
            Map<String, String> data = netGross(s, c);
            return new Xml().open("Root").open("NetGrossTables")
                    .items("ContractsTable", "Item", keyed(s, c, "ngcontracts", null, null))
                    .items("ContractLevels", "Item", keyed(s, c, "nglevels", "Contract", val(data, "Contract")))
                    .items("Qualifications", "Item", keyed(s, c, "ngqualifications", null, null))
                    .items("INPSQualifications", "Item", keyed(s, c, "nginps", "Qualification", val(data, "Qualification")))
                    .items("FamilyDeductions", "Item", keyed(s, c, "ngdeductions", null, null))
                    .items("Provinces", "Item", keyed(s, c, "ngprovinces", null, null))
                    .items("Municipalities", "Item", keyed(s, c, "ngmunicipalities", "Province", val(data, "Province")))
                    .close("NetGrossTables").close("Root").toString();
        });
        s.register("contractLevels", true, c -> table("ContractLevels", keyed(s, c, "nglevels", "Contract", c.p(0))));
        s.register("INPSQualifications", true, c -> table("INPSQualifications", keyed(s, c, "nginps", "Qualification", c.p(0))));
        s.register("municipalities", true, c -> table("Municipalities", keyed(s, c, "ngmunicipalities", "Province", c.p(0))));
        s.register("netGrossSimulation", true, c -> simulation(s, c));
        s.register("mod730", true, c -> {
            Xml x = new Xml().open("Root").open("Mod730").open("Items").open("Item").field("Type", "Modello")
                    .field("DateReceipt", "Ricevuto il").field("ToHold", "A debito").field("ToRefund", "A credito")
                    .field("Final", "Saldo").close("Item");
            for (Map<String, String> m : s.store.list(c.user, "mod730")) {
                if (!inDates(val(m, "DateReceipt"), c.p(0), c.p(1))) {
                    continue;
                }
                double final1 = num(val(m, "ToRefund")) - num(val(m, "ToHold"));
                x.open("Item").field("Type", val(m, "Type")).field("DateReceipt", day(val(m, "DateReceipt")))
                        .field("ToHold", money(num(val(m, "ToHold")))).field("ToRefund", money(num(val(m, "ToRefund"))))
                        .field("Final", (final1 > 0 ? "+" : "") + money(final1));
                document(s, c, x, m);
                x.close("Item");
            }
            return withMenuText(x.close("Items").close("Mod730").close("Root").toString());
        });
        s.register("getFamilyChecks", true, c -> {
            List<Map<String, String>> checks = new ArrayList<>();
            for (Map<String, String> f : s.store.list(c.user, "familychecks")) {
                Map<String, String> r = new LinkedHashMap<>(f);
                r.put("Income", money(num(val(f, "Income"))));
                r.put("EmploymentIncome", money(num(val(f, "EmploymentIncome"))));
                checks.add(r);
            }
            return new Xml().open("Root").open("FamilyChecks").items("Items", "Item", checks).close("FamilyChecks")
                    .open("FamilyTypes").items("Items", "Item", s.store.list(c.user, "familytypes")).close("FamilyTypes")
                    .open("FamilyTypes2").items("Items", "Item", s.store.list(c.user, "familytypes2")).close("FamilyTypes2")
                    .close("Root").toString();
        });
        s.register("setFamilyCheck", true, c -> setFamilyCheck(s, c));
        s.register("contractualIncr", true, c -> {
            Map<String, String> data = netGross(s, c);
            Map<String, String> level = level(s, c, data);
            double pay = num(val(level, "Gross"));
            List<Map<String, String>> rows = new ArrayList<>();
            rows.add(record("Key", "Livello", "Description", val(level, "Description")));
            rows.add(record("Key", "Retribuzione attuale", "Description", money(pay)));
            rows.add(record("Data", "Decorrenza", "Value1", "Aumento", "Total", "Nuova retribuzione"));
            double total = 0;
            for (Map<String, String> i : s.store.list(c.user, "contractualincr")) {
                if (val(i, "Contract").equals(val(data, "Contract"))
                        && (val(i, "Level").isEmpty() || val(i, "Level").equals(val(data, "Level")))) {
                    double amount = num(val(i, "Amount"));
                    if (inDates(val(i, "Date"), c.p(0), c.p(1))) {
                        rows.add(record("Data", day(val(i, "Date")), "Value1", money(amount), "Total", money(pay + total + amount),
                                "Diff1", String.format(Locale.ITALY, "+%.2f%%", amount * 100 / (pay + total)),
                                "DiffTotal", "+" + money(total + amount)));
                    }
                    total += amount;
                }
            }
            return table("ContractualIncr", rows);
        });
        s.register("historicalIncr", true, c -> increments(s, c, false));
        s.register("futureIncr", true, c -> increments(s, c, true));
        s.register("foreclosures", true, c -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> f : s.store.list(c.user, "foreclosures")) {
                rows.add(record("Agency", val(f, "Agency"), "DueDate", day(val(f, "DueDate")),
                        "LoanAmount", money(num(val(f, "Amount")) - withheld(s, c, f)),
                        "Action", "foreclosuresMortages", "Params", val(f, "Id")));
            }
            return table("Foreclosures", rows);
        });
        s.register("foreclosuresMortages", true, c -> {
            Map<String, String> f = first(s.store.list(c.user, "foreclosures"), m -> c.p(0).equals(val(m, "Id")));
            if (f == null) {
                throw new Fault("4", "Pignoramenti", "Pignoramento sconosciuto: " + c.p(0));
            }
            double debt = num(val(f, "Amount"));
            List<Map<String, String>> rows = new ArrayList<>();
            rows.add(record("Group", "Top", "Key", "Creditore", "Description", val(f, "Agency")));
            rows.add(record("Group", "Top", "Key", "Importo dovuto", "Description", money(debt)));
            rows.add(record("Group", "Top", "Key", "Trattenuto finora", "Description", money(withheld(s, c, f))));
            rows.add(record("Group", "Bottom", "Year", "Anno", "Month", "Mese", "Estimated", "Previsto",
                    "Deduction", "Trattenuto", "Debt", "Residuo"));
            for (Map<String, String> l : lines(s, c, f)) {
                String deduction = val(l, "Deduction");
                debt -= num(deduction.isEmpty() ? val(l, "Estimated") : deduction);
                LocalDate month = LocalDate.parse(val(l, "Month") + "-01");
                rows.add(record("Group", "Bottom", "Year", String.valueOf(month.getYear()),
                        "Month", month.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.ITALY),
                        "Estimated", money(num(val(l, "Estimated"))),
                        "Deduction", deduction.isEmpty() ? "" : money(num(deduction)), "Debt", money(Math.max(debt, 0))));
            }
            return table("ForeclosuresMortages", rows);
        });
    }

    // ---- net/gross simulation ----

    private static String simulation(CompanyServer s, Call c) throws Fault {
        Map<String, String> in = new LinkedHashMap<>(netGross(s, c));
        if (!c.params.isEmpty()) {
            for (int i = 0; i < NET_GROSS_KEYS.length; i++) {
                in.put(NET_GROSS_KEYS[i], c.p(i));
            }
        }
        Map<String, String> contract = need(s, c, "ngcontracts", in, "Contract", null);
        Map<String, String> level = level(s, c, in);
        Map<String, String> inps = need(s, c, "nginps", in, "INPSQualification", "Qualification");
        Map<String, String> deduction = need(s, c, "ngdeductions", in, "FamilyDeduction", null);
        Map<String, String> province = need(s, c, "ngprovinces", in, "Province", null);
        Map<String, String> municipality = need(s, c, "ngmunicipalities", in, "Municipality", "Province");
        Map<String, String> qualification = need(s, c, "ngqualifications", in, "Qualification", null);
        double partTime = num(val(in, "PartTimePercentual").replace(',', '.'));
        if (partTime <= 0 || partTime > 100) {
            throw new Fault("4", "Simulazione", "Percentuale part-time non valida: " + val(in, "PartTimePercentual"));
        }
        double months = num(val(contract, "Months"));
        double[] rates = {num(val(inps, "Rate")), num(val(deduction, "Amount")), num(val(province, "Rate")) + num(val(municipality, "Rate"))};
        double gross = num(val(level, "Gross")) * partTime / 100 * months;
        double value = num(c.p(9));
        switch (c.p(8)) {
            case "GM": gross = value * months; break;
            case "GY": gross = value; break;
            case "NM": gross = grossForNet(value * months, rates); break;
            case "NY": gross = grossForNet(value, rates); break;
            default: break;
        }
        double[] parts = taxes(gross, rates); // social security, income tax, surtaxes
        double net = gross - parts[0] - parts[1] - parts[2];
        Map<String, String> u = s.store.user(c.user);
        Xml x = new Xml().open("Root").open("NetGrossSimulation").open("Head")
                .field("Employee", (val(u, "Cognome") + " " + val(u, "Nome")).trim());
        Map<String, Map<String, String>> found = new LinkedHashMap<>();
        found.put("Contract", contract);
        found.put("Level", level);
        found.put("Qualification", qualification);
        found.put("INPSQualification", inps);
        found.put("FamilyDeduction", deduction);
        found.put("Province", province);
        found.put("Municipality", municipality);
        for (Map.Entry<String, Map<String, String>> e : found.entrySet()) {
            x.field(e.getKey(), val(in, e.getKey())).field(e.getKey() + "Desc", val(e.getValue(), "Description"));
        }
        x.field("PartTimePercentual", money(partTime)).field("PensionFund", val(in, "PensionFund")).close("Head");
        List<Map<String, String>> items = new ArrayList<>();
        items.add(record("Description", "", "C2", "Mensile", "C3", "% del lordo", "C4", "Annuale", "C5", "% del lordo"));
        String[] names = {"Contributi previdenziali", "IRPEF", "Addizionali regionale e comunale"};
        for (int i = 0; i < 3; i++) {
            items.add(amounts(names[i], parts[i], gross, months));
        }
        items.add(amounts("Retribuzione lorda", gross, gross, months));
        items.add(amounts("Retribuzione netta", net, gross, months));
        return x.items("Items", "Item", items).close("NetGrossSimulation").close("Root").toString();
    }

    /** Yearly social security, income tax (after the work and family deductions) and surtaxes of a yearly gross;
     *  rates: social security %, family deduction, surtaxes %. */
    static double[] taxes(double gross, double[] rates) {
        double social = gross * rates[0] / 100;
        double taxable = gross - social;
        double tax = Math.min(taxable, 28000) * 0.23 + Math.max(0, Math.min(taxable, 50000) - 28000) * 0.35
                + Math.max(0, taxable - 50000) * 0.43;
        double work = taxable <= 15000 ? 1955 : taxable <= 28000 ? 1910 + 1190 * (28000 - taxable) / 13000
                : taxable <= 50000 ? 1910 * (50000 - taxable) / 22000 : 0;
        return new double[]{social, Math.max(0, tax - work - rates[1]), taxable * rates[2] / 100};
    }

    /** The yearly gross whose net is the given one (the net grows with the gross). */
    private static double grossForNet(double net, double[] rates) {
        double low = 0;
        double high = Math.max(net, 1) * 4;
        for (int i = 0; i < 100; i++) {
            double mid = (low + high) / 2;
            double[] t = taxes(mid, rates);
            if (mid - t[0] - t[1] - t[2] < net) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) / 2;
    }

    private static Map<String, String> amounts(String name, double yearly, double gross, double months) {
        String share = money(gross == 0 ? 0 : yearly * 100 / gross);
        return record("Description", name, "C2", money(yearly / months), "C3", share, "C4", money(yearly), "C5", share);
    }

    /** The user's stored simulation data (an empty record when there is none). */
    private static Map<String, String> netGross(CompanyServer s, Call c) {
        List<Map<String, String>> l = s.store.list(c.user, "netgross");
        return l.isEmpty() ? new LinkedHashMap<>() : l.get(0);
    }

    private static Map<String, String> level(CompanyServer s, Call c, Map<String, String> in) throws Fault {
        return need(s, c, "nglevels", in, "Level", "Contract");
    }

    /** The row of table whose Key is in's value of key (and, with parent, that belongs to in's parent value). */
    private static Map<String, String> need(CompanyServer s, Call c, String table, Map<String, String> in, String key,
                                            String parent) throws Fault {
        Map<String, String> r = first(s.store.list(c.user, table), m -> val(m, "Key").equals(val(in, key))
                && (parent == null || val(m, parent).equals(val(in, parent))));
        if (r == null) {
            throw new Fault("4", "Simulazione", "Valore non valido per " + key + ": " + val(in, key));
        }
        return r;
    }

    /** Key and Description of the table's rows (those whose parent field is value, when one is given). */
    private static List<Map<String, String>> keyed(CompanyServer s, Call c, String table, String parent, String value) {
        return s.store.list(c.user, table).stream().filter(m -> parent == null || val(m, parent).equals(value))
                .map(m -> record("Key", val(m, "Key"), "Description", val(m, "Description"))).collect(Collectors.toList());
    }

    private static String table(String name, List<Map<String, String>> rows) {
        return new Xml().open("Root").open(name).items("Items", "Item", rows).close(name).close("Root").toString();
    }

    // ---- family allowance ----

    private static String setFamilyCheck(CompanyServer s, Call c) throws Fault {
        List<Map<String, String>> checks = s.store.list(c.user, "familychecks");
        Map<String, String> check = first(checks, m -> c.p(0).equals(val(m, "Id")));
        if (check == null) {
            throw new Fault("4", "Assegni familiari", "Richiesta sconosciuta: " + c.p(0));
        }
        if (first(s.store.list(c.user, "familytypes"), m -> c.p(1).equals(val(m, "Key"))) == null
                || first(s.store.list(c.user, "familytypes2"), m -> c.p(2).equals(val(m, "Key"))
                && c.p(1).equals(val(m, "FamilyType"))) == null) {
            throw new Fault("4", "Assegni familiari", "Tipologia del nucleo non valida.");
        }
        int dependants = 0;
        String[] counts = {"Spouses", "MinorSons", "AdultSonsHandicap", "Others"};
        for (int i = 0; i < counts.length; i++) {
            if (!c.p(3 + i).matches("\\d{1,2}")) {
                throw new Fault("4", "Assegni familiari", "Numero di familiari non valido: " + c.p(3 + i));
            }
            dependants += Integer.parseInt(c.p(3 + i));
            check.put(counts[i], c.p(3 + i));
        }
        for (int i = 7; i <= 8; i++) {
            if (!c.p(i).matches("\\d+(\\.\\d+)?")) {
                throw new Fault("4", "Assegni familiari", "Importo non valido: " + c.p(i));
            }
        }
        check.put("FamilyType1", c.p(1));
        check.put("FamilyType2", c.p(2));
        check.put("Income", c.p(7));
        check.put("EmploymentIncome", c.p(8));
        s.store.writeList(c.user, "familychecks", checks);
        return new Xml().open("Root").open("setFamilyCheck").field("OK", "true")
                .field("Message", "Richiesta " + c.p(0) + " aggiornata: " + dependants + " familiari a carico.")
                .close("setFamilyCheck").close("Root").toString();
    }

    // ---- increments and garnishments ----

    /** Seniority increments up to today (history) or after it (future), each with the running totals over the
     *  level's pay. */
    private static String increments(CompanyServer s, Call c, boolean future) throws Fault {
        Map<String, String> data = netGross(s, c);
        double pay = num(val(level(s, c, data), "Gross"));
        LocalDate today = LocalDate.now();
        List<Map<String, String>> rows = new ArrayList<>();
        if (future) {
            rows.add(record("Value1", "Data", "Value2", "Scatto n.", "Value3", "Importo", "Value4", "Totale scatti",
                    "Value5", "Retribuzione", "Value6", "Descrizione", "Value7", "Tra mesi", "Value8", "Livello",
                    "Value9", "Contratto", "Value10", "Mesi dal precedente"));
        } else {
            rows.add(record("Value1", "Data", "Value2", "Descrizione", "Value3", "Importo", "Value4", "Totale scatti",
                    "Value5", "Retribuzione"));
        }
        List<Map<String, String>> all = s.store.list(c.user, "increments");
        all.sort(Comparator.comparing(m -> val(m, "Date")));
        double total = 0;
        LocalDate previous = null;
        for (int n = 1; n <= all.size(); n++) {
            Map<String, String> i = all.get(n - 1);
            LocalDate date = LocalDate.parse(val(i, "Date"));
            double amount = num(val(i, "Amount"));
            total += amount;
            boolean shown = inDates(val(i, "Date"), c.p(0), c.p(1));
            if (shown && future && date.isAfter(today)) {
                rows.add(record("Value1", day(val(i, "Date")), "Value2", String.valueOf(n), "Value3", money(amount),
                        "Value4", money(total), "Value5", money(pay + total), "Value6", val(i, "Description"),
                        "Value7", String.valueOf(ChronoUnit.MONTHS.between(today, date)),
                        "Value8", val(data, "Level"), "Value9", val(data, "Contract"),
                        "Value10", previous == null ? "" : String.valueOf(ChronoUnit.MONTHS.between(previous, date))));
            } else if (shown && !future && !date.isAfter(today)) {
                rows.add(record("Value1", day(val(i, "Date")), "Value2", val(i, "Description"), "Value3", money(amount),
                        "Value4", money(total), "Value5", money(pay + total)));
            }
            previous = date;
        }
        return table(future ? "FutureIncr" : "HistoricalIncr", rows);
    }

    private static List<Map<String, String>> lines(CompanyServer s, Call c, Map<String, String> f) {
        return s.store.list(c.user, "foreclosurelines").stream().filter(l -> val(f, "Id").equals(val(l, "Foreclosure")))
                .sorted(Comparator.comparing(l -> val(l, "Month"))).collect(Collectors.toList());
    }

    private static double withheld(CompanyServer s, Call c, Map<String, String> f) {
        return lines(s, c, f).stream().mapToDouble(l -> num(val(l, "Deduction"))).sum();
    }

    // ---- shared helpers ----

    private static Map<String, String> survey(CompanyServer s, Call c) throws Fault {
        Map<String, String> survey = first(s.store.list(c.user, "surveys"), m -> c.p(0).equals(val(m, "Key")));
        if (survey == null) {
            throw new Fault("4", "Sondaggio", "Sondaggio sconosciuto: " + c.p(0));
        }
        return survey;
    }

    private static List<Map<String, String>> options(CompanyServer s, Call c) {
        return s.store.list(c.user, "surveyoptions").stream().filter(o -> c.p(0).equals(val(o, "Survey")))
                .collect(Collectors.toList());
    }

    /** A row's document (Action, Params, FileName, FileExtension of the documents record it names) and submenu
     *  (the menu rows whose Keys it lists). */
    private static void document(CompanyServer s, Call c, Xml x, Map<String, String> row) {
        Map<String, String> d = first(s.store.list(c.user, "documents"), m -> !val(row, "Document").isEmpty()
                && val(row, "Document").equals(val(m, "Id")));
        if (d != null) {
            String file = val(d, "File");
            x.field("Action", val(d, "Action").isEmpty() ? "getDocument" : val(d, "Action")).field("Params", val(d, "Id"))
                    .field("FileName", file).field("FileExtension", file.substring(file.lastIndexOf('.') + 1));
        }
        x.submenu(s.store.list(c.user, "menu"), val(row, "Menu"));
    }

    /** A submenu element starts with a line break, as in an indented reply: ViewMod730Activity opens a row's
     *  Menu only when it has text of its own (ViewNewsActivity only asks that it is there). */
    private static String withMenuText(String xml) {
        return xml.replace("<Menu><Item>", "<Menu>\n<Item>");
    }

    private static Map<String, String> first(List<Map<String, String>> rows, Predicate<Map<String, String>> p) {
        return rows.stream().filter(p).findFirst().orElse(null);
    }

    /** Date (yyyy-MM-dd) within from..to (yyyyMMdd, either may be empty). */
    private static boolean inDates(String date, String from, String to) {
        String day = date.replace("-", "");
        return (from.isEmpty() || day.compareTo(from) >= 0) && (to.isEmpty() || day.compareTo(to) <= 0);
    }

    private static String day(String isoDate) {
        return isoDate.isEmpty() ? "" : LocalDate.parse(isoDate).format(DAY);
    }

    static String money(double v) {
        return String.format(Locale.ITALY, "%,.2f", v);
    }

    private static double num(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String val(Map<String, String> m, String k) {
        String v = m == null ? null : m.get(k);
        return v == null ? "" : v;
    }
}
