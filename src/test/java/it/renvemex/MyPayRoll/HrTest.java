/*
 * Exercises the HR screens under Robolectric: communications, news, surveys, the currency
 * converter, the loan and net-to-gross calculators, 730 forms, family allowances, contractual and
 * seniority raises, and garnishments. Before each test, settings are reset, a StandInServer gets
 * every list these screens read, and the session logs in with a start time of now. Each screen is
 * built from a plain Intent, and list screens are awaited until they have rows. What the user sees
 * is read back as text, with '|' between the texts of a row and '\n' between rows. Pickers,
 * filters and editors are started on their own from the captured Intent, and their results are
 * handed back to the caller with receiveResult.
 */
package it.renvemex.MyPayRoll;

import static it.renvemex.MyPayRoll.MenuTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.request.AppSettings;
import app.data.request.ParamMap;
import app.data.request.RowList;

/** The HR screens, each started with the Intent the menu builds for its key, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HrTest {
    private static final String U = "users/" + StandInServer.USER + "/";
    private StandInServer standIn;

    @Before
    public void logIn() throws Exception {
        // resetAll clears settings that earlier tests in the same JVM left behind, before the
        // server and the session are set up.
        AppSettings.resetAll();
        standIn = new StandInServer();
        // Each pair is a list name and its records. Names under U belong to the user, the rest are
        // shared tables, and a blank line separates records.
        String[][] files = {
                {U + "communications", "Image=received\nDate=2024-03-01 09:30\nMessage=Benvenuto in azienda\n\n"
                        + "Image=sent\nDate=2024-02-28 18:00\nMessage=Richiesta badge"},
                {U + "documents", "Id=D1\nFile=assemblea.pdf\n\nId=D2\nFile=orari.html"},
                {U + "news", "Date=2024-03-10\nTitle=Assemblea\nSubTitle=Sala riunioni\nImage=pdf\nDocument=D1\n\n"
                        + "Date=2024-01-20\nTitle=Servizi\nSubTitle=Per i dipendenti\nImage=pdf\nMenu=buste\n\n"
                        + "Date=2024-02-05\nTitle=Orari estivi\nSubTitle=Dal 1 luglio\nImage=pdf\nDocument=D2"},
                {"surveys", "Key=S1\nTitle=Mensa\nDescription=<p>Come giudichi la mensa?</p>"},
                {"surveyoptions", "Survey=S1\nKey=1\nDescription=Buona\n\nSurvey=S1\nKey=2\nDescription=Da migliorare"},
                {"currencies", "Key=USD\nDescription=Dollaro USA\nExchangeRate=1.10\nSource=BCE\nGroupName=Principali\nDate=2024-03-28\n\n"
                        + "Key=GBP\nDescription=Sterlina\nExchangeRate=0.85\nSource=BCE\nGroupName=Principali\nDate=2024-03-28"},
                {U + "netgross", "Contract=C1\nLevel=L3\nQualification=IMP\nINPSQualification=I1\nFamilyDeduction=D0\n"
                        + "Province=RM\nMunicipality=H501\nPartTimePercentual=100\nPensionFund=No"},
                {"ngcontracts", "Key=C1\nDescription=Commercio\nMonths=13"},
                {"nglevels", "Key=L3\nDescription=3° livello\nContract=C1\nGross=2000.00"},
                {"ngqualifications", "Key=IMP\nDescription=Impiegato"},
                {"nginps", "Key=I1\nDescription=Impiegato INPS\nQualification=IMP\nRate=10"},
                {"ngdeductions", "Key=D0\nDescription=Nessuna\nAmount=0"},
                {"ngprovinces", "Key=RM\nDescription=Roma\nRate=1.5\n\nKey=MI\nDescription=Milano\nRate=1.5"},
                {"ngmunicipalities", "Key=H501\nDescription=Roma\nProvince=RM\nRate=0.5\n\nKey=F205\nDescription=Milano\n"
                        + "Province=MI\nRate=0.8\n\nKey=B300\nDescription=Busto Garolfo\nProvince=MI\nRate=0.8"},
                {U + "mod730", "Type=730/2024\nDateReceipt=2024-06-20\nToHold=350.00\nToRefund=1200.50\nDocument=D1\n\n"
                        + "Type=730/2023\nDateReceipt=2023-06-15\nToHold=120.00\nToRefund=0\nMenu=documents"},
                {U + "familychecks", "Id=F1\nFamilyType1=A\nFamilyType2=A1\nSpouses=1\nMinorSons=1\nAdultSonsHandicap=0\n"
                        + "Others=0\nIncome=30000.00\nEmploymentIncome=25000.00"},
                {"familytypes", "Key=A\nDescription=Coniugi con figli\n\nKey=B\nDescription=Genitore solo"},
                {"familytypes2", "Key=A1\nDescription=Nucleo ordinario\nFamilyType=A\nMinorSonsEditable=true\n"
                        + "AdultSonsHandicapEditable=false\nOthersEditable=true"},
                {"contractualincr", "Contract=C1\nDate=2024-04-01\nAmount=40.00\n\nContract=C9\nDate=2024-05-01\nAmount=99.00\n\n"
                        + "Contract=C1\nDate=2025-03-01\nAmount=60.00"},
                {U + "increments", "Date=2010-01-01\nAmount=20.00\nDescription=Primo scatto\n\nDate=2099-01-01\nAmount=25.00\n"
                        + "Description=Terzo scatto\n\nDate=2012-01-01\nAmount=20.00\nDescription=Secondo scatto"},
                {U + "foreclosures", "Id=P1\nAgency=Riscossione\nDueDate=2025-12-31\nAmount=1200.00"},
                {U + "foreclosurelines", "Foreclosure=P1\nMonth=2024-01\nEstimated=200.00\nDeduction=200.00\n\n"
                        + "Foreclosure=P1\nMonth=2024-02\nEstimated=200.00\nDeduction=180.00\n\nForeclosure=P1\nMonth=2024-03\nEstimated=200.00"}};
        for (String[] f : files) {
            // The added newline ends the last line of the last record.
            standIn.write(f[0] + ".txt", f[1] + "\n");
        }
        standIn.write("files/assemblea.pdf", "%PDF-1.4");
        standIn.write("files/orari.html", "<html><body>Orari</body></html>");
        standIn.logIn();
        AppSettings.setSessionStartTime(System.currentTimeMillis()); // the root menu has just loaded
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    // ---- driving the screens ----

    private static Intent menu(Class<?> screen) {
        // Only the target class is set; callers add whatever extras a menu key would carry.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** Starts a screen with the Intent its caller built; a list screen is waited for until it has rows. */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // Only list screens are waited for, until their adapter has a row; other screens are
        // returned right after setup.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        if (a instanceof ListActivity) {
            waitFor(() -> ((ListActivity) a).getListAdapter().getCount() > 0);
        }
        return a;
    }

    /** The texts a view shows, joined by '|'. */
    private static String text(View v) {
        // Recurses depth first through view groups. An empty child adds no separator, so children
        // "A", "" and "B" give "A|B".
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            b.append(b.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
        }
        return b.toString();
    }

    private static View row(ListActivity screen, int position) {
        // No convertView is passed, so each call builds a new row view that the caller can read or
        // click.
        return screen.getListAdapter().getView(position, null, screen.getListView());
    }

    /** The list's rows as the user sees them, one a line. */
    private static String rows(ListActivity screen) {
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < screen.getListAdapter().getCount(); r++) {
            b.append(r > 0 ? "\n" : "").append(text(row(screen, r)));
        }
        return b.toString();
    }

    /**
     * Runs what the click posted on the main looper, then returns the next started activity, or
     * null if nothing has started yet.
     */
    private static Intent tap(ListActivity screen, int position) {
        screen.getListView().performItemClick(row(screen, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Taps a row and waits for the screen to start its next activity (after a download, which may come during the tap); returns its Intent. */
    private static Intent next(ListActivity screen, int position) throws InterruptedException {
        Intent[] started = {tap(screen, position)};
        // Uses the Intent from the tap if one already started; otherwise it polls until a download
        // lets the screen start one.
        waitFor(() -> started[0] != null || (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertNotNull("nothing was started", started[0]);
        return started[0];
    }

    /** Opens the picker the caller started, taps the row whose Key is key and hands the picker's answer back. */
    private static void pick(Activity caller, Intent picker, String key) throws InterruptedException {
        // Taps each row whose Key matches and that is not a group header, then requires the picker
        // to have finished. Its result goes back through the original picker Intent so that the
        // caller's onActivityResult matches its request.
        ViewKvpTableActivity kvp = open(ViewKvpTableActivity.class, picker);
        for (int i = 0; i < kvp.getListAdapter().getCount(); i++) {
            ParamMap r = (ParamMap) kvp.getListAdapter().getItem(i);
            if (key.equals(r.getString("Key")) && !r.containsKey(RowList.groupHeaderKey)) {
                tap(kvp, i);
            }
        }
        assertTrue("no row " + key, kvp.isFinishing());
        shadowOf(caller).receiveResult(picker, shadowOf(kvp).getResultCode(), shadowOf(kvp).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen's filter (menu item 0), hands back the two dates picked there and waits for count rows. */
    private static void filter(ListActivity screen, String from, String to, int count) throws InterruptedException {
        // Menu item 0 opens the filter, which is answered with just a from and a to date.
        shadowOf(screen).clickMenuItem(0);
        DocumentsTest.filter(screen, from, to);
        waitFor(() -> screen.getListAdapter().getCount() == count);
        assertEquals(count, screen.getListAdapter().getCount());
    }

    /** The latest message or question shown (a request's progress dialog aside). */
    private static AlertDialog alert() {
        // Shown dialogs are kept in order, so the search runs from the end. ProgressDialog extends
        // AlertDialog, so it has to be excluded by name.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** Types into the latest dialog's field and presses its positive button. */
    private static void answer(String typed) {
        AlertDialog d = alert();
        ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Back and answers Yes to the question it asks; waits for the screen to close. */
    private static void backAndConfirm(Activity screen) throws InterruptedException {
        // Back asks whether to save or send, and the positive button confirms it.
        screen.onBackPressed();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);
    }

    private static String message() {
        // Reads the standard message view of the latest alert.
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    private String stored(String list) throws Exception {
        // Reads the user's list file from the server's data folder to see what a request stored
        // there.
        return new String(Files.readAllBytes(new File(standIn.dataDir, U + list + ".txt").toPath()), StandardCharsets.UTF_8);
    }

    // ---- the jobs ----

    @Test
    public void communicationsListOpenReplyAndTheSentMessageIsListed() throws Exception {
        ActivityController<ViewCommunicationsActivity> list = Robolectric.buildActivity(ViewCommunicationsActivity.class,
                menu(ViewCommunicationsActivity.class)).setup();
        waitFor(() -> list.get().getListAdapter().getCount() > 0);
        // The list ends with a row for writing a new message, and tapping that row opens the
        // answer screen.
        assertEquals("2024-03-01 09:30|Benvenuto in azienda\n2024-02-28 18:00|Richiesta badge\n"
                + "Scrivi un nuovo messaggio", rows(list.get()));
        assertEquals(ViewCommunicationsAnswerActivity.class.getName(), tap(list.get(), 2).getComponent().getClassName());

        // Tapping a received message opens its detail, with the date in the title and a reply
        // button.
        ViewCommunicationsDetailActivity detail = open(ViewCommunicationsDetailActivity.class, tap(list.get(), 0));
        assertEquals("MyPayRoll - 2024-03-01 09:30", detail.getTitle().toString());
        assertEquals("Messaggio ricevuto", ((TextView) detail.findViewById(R.id.readingstate)).getText().toString());
        assertEquals("Benvenuto in azienda", ((TextView) detail.findViewById(R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reply).getVisibility());
        detail.findViewById(R.id.reply).performClick();
        ViewCommunicationsAnswerActivity compose = open(ViewCommunicationsAnswerActivity.class,
                shadowOf(detail).getNextStartedActivity());
        ((EditText) compose.findViewById(R.id.answer_message)).setText(" Grazie | a presto ");
        backAndConfirm(compose);

        // " Grazie | a presto " is stored trimmed and without the '|', which gives "Grazie  a
        // presto" with two spaces.
        assertTrue(stored("communications").contains("Image=sent\nDate=") && stored("communications").contains("Message=Grazie  a presto"));
        // Pausing and resuming reloads the list. The sent message comes first, and with the
        // new-message row there are four rows.
        list.pause().resume();
        waitFor(() -> list.get().getListAdapter().getCount() == 4);
        assertTrue(rows(list.get()), text(row(list.get(), 0)).endsWith("|Grazie  a presto"));
    }

    @Test
    public void aRefusedMessageShowsTheServersReasonAndStaysToEdit() throws Exception {
        ViewCommunicationsAnswerActivity compose = open(ViewCommunicationsAnswerActivity.class,
                menu(ViewCommunicationsAnswerActivity.class));
        ((EditText) compose.findViewById(R.id.answer_message)).setText(" | ");
        compose.onBackPressed();
        AlertDialog ask = alert();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> alert() != ask);

        assertEquals("Il messaggio è vuoto.", message());
        assertFalse(compose.isFinishing());
        assertEquals("", ((EditText) compose.findViewById(R.id.answer_message)).getText().toString());

        // With no active network the message is not sent, and a different alert appears.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((EditText) compose.findViewById(R.id.answer_message)).setText("Ciao");
        compose.onBackPressed();
        AlertDialog offline = alert();
        offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> alert() != offline);
        assertEquals("File does not exists", message()); // offline it is not sent, and says why
    }

    @Test
    public void newsListDocumentsSubmenuAndDateFilter() throws Exception {
        ViewNewsActivity news = open(ViewNewsActivity.class, menu(ViewNewsActivity.class));
        // News rows are ordered newest first by Date, not in the order the server wrote them.
        assertEquals("Assemblea|Sala riunioni\nOrari estivi|Dal 1 luglio\nServizi|Per i dipendenti", rows(news));
        assertNotNull(((ImageView) row(news, 0).findViewById(R.id.menuRowIcon)).getDrawable());

        // A row with Document looks its id up in the user's documents. D1 is assemblea.pdf and
        // opens the PDF viewer; D2 is orari.html and opens the web viewer.
        Intent pdf = next(news, 0);
        assertEquals(ViewPdfPlugActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("assemblea.pdf", pdf.getStringExtra("FileToOpen"));
        assertEquals(ViewWebBrowserActivity.class.getName(), next(news, 1).getComponent().getClassName());
        AppSettings.setSessionStartTime(System.currentTimeMillis() - Duration.ofMinutes(6).toMillis()); // the root menu loaded long ago
        ViewMenuActivity sub = open(ViewMenuActivity.class, tap(news, 2));
        // The submenu for Menu=buste contains the payslips entry and not the documents entry.
        assertTrue(rows(sub), rows(sub).contains("Buste paga") && !rows(sub).contains("Documenti"));

        shadowOf(news).clickMenuItem(0);
        Intent filter = shadowOf(news).getNextStartedActivity();
        assertEquals(ViewFilterActivity.class.getName(), filter.getComponent().getClassName());
        // A February range keeps only the item dated in February.
        shadowOf(news).receiveResult(filter, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("Values", new ArrayList<>(Arrays.asList("20240201", "20240229"))));
        waitFor(() -> news.getListAdapter().getCount() == 1);
        assertEquals("Orari estivi|Dal 1 luglio", rows(news));
    }

    @Test
    public void surveyAnswerIsSentAndShownOnTheNextVisit() throws Exception {
        // Params carries the survey key S1; its options are the surveyoptions rows with Survey=S1.
        Intent fromMenu = menu(ViewSurveyActivity.class).putExtra("Key", "survey1").putExtra("Params", "S1")
                .putExtra("setTitle", "Mensa");
        ViewSurveyActivity survey = open(ViewSurveyActivity.class, fromMenu);
        View button = survey.findViewById(R.id.answer_button);
        // The answer button becomes visible once the survey has loaded.
        waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertEquals("MyPayRoll - Mensa", survey.getTitle().toString());

        button.performClick();
        // Picking option 2 shows that option's description in answer_view.
        pick(survey, shadowOf(survey).getNextStartedActivity(), "2");
        assertEquals("Da migliorare", ((TextView) survey.findViewById(R.id.answer_view)).getText().toString());
        survey.onBackPressed();
        AlertDialog ask = alert();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(survey::isFinishing);
        // An OK reply closes the survey without another alert, so the latest alert is still the
        // question.
        assertTrue("an OK reply closes the survey at once", survey.isFinishing() && alert() == ask);

        // A second visit shows the saved answer and hides the answer button.
        ViewSurveyActivity again = open(ViewSurveyActivity.class, fromMenu);
        TextView shown = again.findViewById(R.id.answer_view);
        waitFor(() -> shown.getVisibility() == View.VISIBLE);
        assertEquals("Da migliorare", shown.getText().toString());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.answer_button).getVisibility());
    }

    @Test
    public void currencyConverterUsesTheServersRatesAndThePickedCurrencies() throws Exception {
        ViewCurrencyConverterActivity conv = open(ViewCurrencyConverterActivity.class, menu(ViewCurrencyConverterActivity.class));
        TextView result = conv.findViewById(R.id.resultText);
        // At start, 100 is converted at USD's rate, 100 × 1.10 = 110,00, with a decimal comma; the
        // rate date is shown as dd/MM/yyyy.
        waitFor(() -> result.getText().toString().equals("110,00"));
        assertEquals("110,00", result.getText().toString());
        assertEquals("Cambi del: 28/03/2024", ((TextView) conv.findViewById(R.id.dateText)).getText().toString());

        // Making GBP the target gives 100 × 0.85 = 85,00.
        conv.findViewById(R.id.toButton).performClick();
        pick(conv, shadowOf(conv).getNextStartedActivity(), "GBP");
        assertEquals("85,00", result.getText().toString());
        conv.findViewById(R.id.fromButton).performClick();
        pick(conv, shadowOf(conv).getNextStartedActivity(), "USD");
        assertEquals("77,27", result.getText().toString()); // 100 / 1.10 * 0.85
        // With a non-euro source, a notice says the rates are relative to the euro.
        assertTrue(message().startsWith("I cambi sono riferiti all'euro"));

        ((EditText) conv.findViewById(R.id.amountEdit)).setText("12,5"); // a decimal comma is read as a point
        conv.findViewById(R.id.convertButton).performClick();
        // 12.5 / 1.10 × 0.85 = 9.659…, which is shown as 9,66.
        assertEquals("9,66", result.getText().toString());
        ((EditText) conv.findViewById(R.id.amountEdit)).setText(","); // no number: the result stays
        conv.findViewById(R.id.convertButton).performClick();
        assertEquals("9,66", result.getText().toString());
    }

    @Test
    public void loanCalculatorComputesAndRecomputesTheEditedInputs() throws Exception {
        ViewCalcoloPrestitoActivity loan = open(ViewCalcoloPrestitoActivity.class, menu(ViewCalcoloPrestitoActivity.class));
        assertEquals(15 + 60, loan.getListAdapter().getCount()); // 3 groups of inputs and results, then 60 instalments
        // The defaults are 10,000 over 60 months. The first instalment row shows 188.20 split into
        // 41 interest and 147 principal, leaving 9,853.
        assertEquals("Tasso nominale annuo (TAN %)|4.89", text(row(loan, 10)));
        assertEquals("Tasso annuo effettivo globale (TAEG %)|5.00", text(row(loan, 11)));
        assertEquals("Importo della rata|188.20", text(row(loan, 12)));
        assertEquals("1|10,000|41|147|9,853", text(row(loan, 15)));

        tap(loan, 6); // initial costs
        answer("200");
        tap(loan, 8); // costs per instalment
        answer("2");
        assertEquals("Spese iniziali|200.00", text(row(loan, 6)));
        assertEquals("Spese per rata|2.00", text(row(loan, 8)));
        // Adding 200 up front and 2 per instalment raises the TAEG from 5.00 to 6.34.
        assertEquals("Tasso annuo effettivo globale (TAEG %)|6.34", text(row(loan, 11)));
        tap(loan, 2);
        answer("20000");
        // An amount of 20000 gives an instalment of 376.41, about twice the 188.20 for 10,000.
        assertEquals("Importo della rata|376.41", text(row(loan, 12)));

        tap(loan, 1);
        answer("600");
        // A duration outside 1 to 480 is refused with a message, and the row keeps 60.
        assertEquals("Durata (mesi) deve essere compreso tra 1 e 480", message());
        assertEquals("Durata (mesi)|60", text(row(loan, 1)));
    }

    @Test
    public void netGrossSimulationFollowsEditedAmountsAndPersonalData() throws Exception {
        ViewNettoLordoActivity sim = open(ViewNettoLordoActivity.class, menu(ViewNettoLordoActivity.class));
        // Gross 2000 comes from level L3. Contributions are 10% = 200; regional 1.5% plus
        // municipal 0.5% of the remaining 1800 is 36; net is 2000 − 200 − 234,69 − 36 = 1.529,31.
        assertEquals("Mensile|% del lordo\nContributi previdenziali|200,00|10,00\nIRPEF|234,69|11,73\n"
                + "Addizionali regionale e comunale|36,00|1,80\nRetribuzione lorda|2.000,00|100,00\n"
                + "Retribuzione netta|1.529,31|76,47\nAnnuale|% del lordo", rows(sim).substring(0, rows(sim).indexOf("\nContributi", 20)));
        // Row 11 is the annual net over the contract's 13 months, at the same 76,47% of gross.
        assertEquals("Retribuzione netta|19.881,08|76,47", text(row(sim, 11)));

        tap(sim, 5); // the monthly net
        answer("1600");
        // The recomputation after the dialog can finish later, so the row is polled.
        waitFor(() -> text(row(sim, 5)).startsWith("Retribuzione netta|1.600,00"));
        assertEquals("Retribuzione netta|1.600,00", text(row(sim, 5)).substring(0, 27));

        Intent edit = tap(sim, 12);
        ViewNettoLordoAnagraficActivity data = open(ViewNettoLordoAnagraficActivity.class, edit);
        Intent[] picker = new Intent[1];
        // Tapping row 5 starts nothing until the tables have loaded, so it is retried.
        waitFor(() -> (picker[0] = tap(data, 5)) != null); // the tables have arrived
        // Picking province MI sets the municipality to Milano, the first MI municipality listed.
        pick(data, picker[0], "MI");
        waitFor(() -> text(row(data, 6)).equals("Comune|Milano"));
        assertEquals("Provincia|Milano\nComune|Milano", rows(data).split("\n", 6)[5].substring(0, 30));
        // The municipality picker then lists only towns of province MI.
        ViewKvpTableActivity towns = open(ViewKvpTableActivity.class, tap(data, 6));
        assertTrue(rows(towns), rows(towns).contains("Busto Garolfo") && !rows(towns).contains("Roma"));

        backAndConfirm(data);
        shadowOf(sim).receiveResult(edit, shadowOf(data).getResultCode(), shadowOf(data).getResultIntent());
        // Back on the simulation, gross is 2000 again and the municipal rate is Milano's 0.8%.
        // That makes 2,3% of 1800 = 41,40, so net is 2000 − 200 − 234,69 − 41,40 = 1.523,91.
        waitFor(() -> text(row(sim, 5)).startsWith("Retribuzione netta|1.523,91"));
        assertEquals("Retribuzione netta|1.523,91|76,20", text(row(sim, 5)));
    }

    @Test
    public void mod730ListSubmenuAndDocument() throws Exception {
        ViewMod730Activity m = open(ViewMod730Activity.class, menu(ViewMod730Activity.class));
        // Saldo is the refund minus the amount due: 1200,50 − 350 = +850,50 and 0 − 120 = −120,00.
        assertEquals("Modello|Ricevuto il|A debito|A credito|Saldo\n730/2024|20/06/2024|350,00|1.200,50|+850,50\n"
                + "730/2023|15/06/2023|120,00|0,00|-120,00", rows(m));

        // Row 1 has Document D1 and opens the PDF viewer; row 2 has Menu=documents and opens a
        // submenu.
        assertEquals(ViewPdfPlugActivity.class.getName(), next(m, 1).getComponent().getClassName());
        ViewMenuActivity sub = open(ViewMenuActivity.class, tap(m, 2));
        assertTrue(rows(sub), rows(sub).contains("Documenti") && !rows(sub).contains("Buste paga"));
        // A from-date at the start of that year keeps the header row and the newer form.
        filter(m, "20240101", "", 2);
        assertEquals("730/2024|20/06/2024|350,00|1.200,50|+850,50", text(row(m, 1)));
    }

    @Test
    public void familyAllowanceRequestIsEditedSentAndReloaded() throws Exception {
        ViewAssegniFamiliariActivity list = open(ViewAssegniFamiliariActivity.class, menu(ViewAssegniFamiliariActivity.class));
        // Total dependants is spouses plus minor sons plus handicapped adult sons plus others: 1 +
        // 1 + 0 + 0 = 2.
        assertEquals("Coniugi con figli|Totale familiari a carico: 2", rows(list));

        Intent edit = tap(list, 0);
        ViewAssegniFamiliariEditorActivity editor = open(ViewAssegniFamiliariEditorActivity.class, edit);
        assertEquals("MyPayRoll - Coniugi con figli", editor.getTitle().toString());
        assertEquals("Nucleo ordinario", text(row(editor, 2)));
        assertEquals("Reddito del nucleo familiare|30.000,00", text(row(editor, 10)));
        // Raising minor sons to 3 gives 1 + 3 = 4.
        tap(editor, 5); // minor sons
        answer("3");
        assertEquals("Totale familiari a carico|4", text(row(editor, 8)));
        backAndConfirm(editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The stored request has the new MinorSons, and Income is kept as written.
        assertTrue(stored("familychecks").contains("MinorSons=3") && stored("familychecks").contains("Income=30000.00"));

        // The list reports the update and reloads with the new total.
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals("Richiesta F1 aggiornata: 4 familiari a carico.", message());
        waitFor(() -> rows(list).endsWith(": 4"));
        assertEquals("Coniugi con figli|Totale familiari a carico: 4", rows(list));
    }

    @Test
    public void contractualFutureAndPastIncrements() throws Exception {
        ViewAumentiContrattualiActivity raises = open(ViewAumentiContrattualiActivity.class, menu(ViewAumentiContrattualiActivity.class));
        // Only increments of the user's contract C1 are listed, as a percentage of the previous
        // pay and as cumulative pay: 40/2000 = 2,00% and 60/2040 = 2,94%.
        assertEquals("Livello|3° livello\nRetribuzione attuale|2.000,00\nDecorrenza|Aumento|Nuova retribuzione\n"
                + "01/04/2024|40,00|+2,00%|2.040,00|+40,00\n01/03/2025|60,00|+2,94%|2.100,00|+100,00", rows(raises));
        // The four rows are the level, pay and header rows plus the later raise.
        filter(raises, "20250101", "", 4);
        assertEquals("01/03/2025|60,00|+2,94%|2.100,00|+100,00", text(row(raises, 3)));

        ViewFuturiScattiActivity future = open(ViewFuturiScattiActivity.class, menu(ViewFuturiScattiActivity.class));
        // Only the increment dated in the future is listed. Its total counts all three, 20 + 20 +
        // 25 = 65, and the last column is the whole months until then.
        long months = ChronoUnit.MONTHS.between(LocalDate.now(), LocalDate.of(2099, 1, 1));
        assertEquals("Data|Importo|Totale scatti|Tra mesi\n01/01/2099|25,00|65,00|" + months, rows(future));
        ViewKvpTableActivity details = open(ViewKvpTableActivity.class, tap(future, 1));
        assertEquals("MyPayRoll - Dettaglio scatto", details.getTitle().toString());
        // The detail shows increment number 3 and a pay of 2000 + 65 = 2065.
        assertTrue(rows(details), rows(details).contains("Scatto n.|3") && rows(details).contains("Retribuzione|2.065,00"));
        // A to-date before the future increment leaves only the header.
        filter(future, "", "20500101", 1);

        ViewStoricoScattiActivity past = open(ViewStoricoScattiActivity.class, menu(ViewStoricoScattiActivity.class));
        // Past increments are listed in date order, with running totals of 20 and then 40 added to
        // the pay of 2000.
        assertEquals("Data|Descrizione|Importo|Totale scatti|Retribuzione\n01/01/2010|Primo scatto|20,00|20,00|2.020,00\n"
                + "01/01/2012|Secondo scatto|20,00|40,00|2.040,00", rows(past));
        filter(past, "20110101", "", 2);
        assertEquals("01/01/2012|Secondo scatto|20,00|40,00|2.040,00", text(row(past, 1)));
    }

    @Test
    public void garnishmentsAndAMonthlyDetail() throws Exception {
        ViewPignoramentiActivity list = open(ViewPignoramentiActivity.class, menu(ViewPignoramentiActivity.class));
        // The amount left is the amount due minus the deductions: 1200 − 200 − 180 = 820.
        assertEquals("Riscossione|Scadenza: 31/12/2025|Da pagare: 820,00", rows(list));

        ViewPignoramentiDetailActivity detail = open(ViewPignoramentiDetailActivity.class, tap(list, 0));
        assertEquals("MyPayRoll - Riscossione", detail.getTitle().toString());
        // March has an estimate but no deduction, so its row has one figure fewer.
        assertEquals("Creditore|Riscossione\nImporto dovuto|1.200,00\nTrattenuto finora|380,00\n"
                + "Anno|Mese|Previsto|Trattenuto|Residuo\n2024|gennaio|200,00|200,00|1.000,00\n"
                + "2024|febbraio|200,00|180,00|820,00\n2024|marzo|200,00|620,00", rows(detail));
    }

    @Test
    public void currencyConverterLogsInAgainAfterTheSessionExpires() throws Exception {
        ActivityController<ViewCurrencyConverterActivity> conv = Robolectric.buildActivity(ViewCurrencyConverterActivity.class,
                menu(ViewCurrencyConverterActivity.class)).setup();
        // After StandInServer.awayFor six minutes, resuming the converter starts the login form
        // instead of reloading.
        StandInServer.awayFor(Duration.ofMinutes(6));
        conv.pause().resume();
        Intent form = shadowOf(conv.get()).getNextStartedActivity();
        ViewLoginActivity login = Robolectric.buildActivity(ViewLoginActivity.class, form).setup().get();
        ((EditText) login.findViewById(R.id.userNameField)).setText(StandInServer.USER);
        ((EditText) login.findViewById(R.id.passwordField)).setText(StandInServer.PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A RESULT_OK login handed back to the converter keeps it open.
        shadowOf(conv.get()).receiveResult(form, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertFalse(conv.get().isFinishing()); // the user is back on the converter
    }
}
