/*
 * Drives the budget screens against StandInServer. Each test starts from reset settings and a
 * logged-in user whose budget.txt holds income and outgoing lines for three months across two
 * years. The tests walk the years, months and month-detail lists and compare the joined row texts
 * with totals worked out from that file. Saves go through the editor's Back-then-Yes dialog and
 * are checked in the server's own budget.txt through lines(). Offline runs must show the screens'
 * kept copies.
 */
package it.renvemex.MyPayRoll;

import static it.renvemex.MyPayRoll.MenuTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import app.data.request.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {
    /**
     * Holds the spesa record with planned then real as format arguments, so tests can write it
     * once and later search for it with other amounts.
     */
    private static final String SPESA = "Key=spesa\nTitle=Spesa\nPlanned=%s\nReal=%s\n";
    private StandInServer standIn;

    @Before
    public void logIn() throws Exception {
        // Settings are reset before the server starts, so values from another test do not carry
        // over.
        AppSettings.resetAll();
        standIn = new StandInServer();
        // Records are key=value blocks separated by blank lines. Only the latest month has a spesa
        // line, so editing it changes just that month and its year.
        standIn.write("users/" + StandInServer.USER + "/budget.txt", "Month=202403\nGroup=IN\nKey=stipendio\nTitle=Stipendio\nPlanned=2000.00\nReal=2100.00\n\n"
                + "Month=202403\nGroup=OUT\nKey=affitto\nTitle=Affitto\nPlanned=800.00\nReal=800.00\n\n"
                + "Month=202403\nGroup=OUT\n" + String.format(SPESA, "400.00", "455.50") + "\n"
                + "Month=202402\nGroup=IN\nKey=stipendio\nTitle=Stipendio\nPlanned=2000.00\nReal=2000.00\n\n"
                + "Month=202402\nGroup=OUT\nKey=affitto\nTitle=Affitto\nPlanned=800.00\nReal=800.00\n\n"
                + "Month=202312\nGroup=IN\nKey=stipendio\nTitle=Stipendio\nPlanned=2000.00\nReal=2000.00\n");
        standIn.logIn();
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    /** Starts a list screen with the Intent its caller built and waits for its rows. */
    private static <T extends ListActivity> ActivityController<T> open(Class<T> screen, Intent intent) throws InterruptedException {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        // A non-empty adapter means the rows have arrived, whether from the server or from the
        // kept copy.
        waitFor(() -> c.get().getListAdapter().getCount() > 0);
        return c;
    }

    /** The rows as the user sees them: a row's texts joined by '|', rows by new lines. */
    private static String rows(ListActivity screen) {
        // Each row view is built fresh with getView, so the text reflects the adapter's current
        // data.
        StringBuilder b = new StringBuilder();
        for (int r = 0; r < screen.getListAdapter().getCount(); r++) {
            ViewGroup row = (ViewGroup) screen.getListAdapter().getView(r, null, screen.getListView());
            for (int i = 0; i < row.getChildCount(); i++) {
                // A newline goes before the first child of every row but the first, a '|' before
                // every later child, and nothing before the very first text. A one-child header
                // row therefore appears as its bare text, such as '  Uscite'.
                b.append(r > 0 && i == 0 ? "\n" : i > 0 ? "|" : "").append(((TextView) row.getChildAt(i)).getText());
            }
        }
        return b.toString();
    }

    /**
     * Clicks the view the adapter builds for that position, passing position as the id too. It
     * returns the Intent the click started, or null if it started none.
     */
    private static Intent tap(ListActivity screen, int position) {
        ListView list = screen.getListView();
        list.performItemClick(screen.getListAdapter().getView(position, null, list), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Menu key familyBudget, then the year 2024, then March. */
    private List<ActivityController<? extends ListActivity>> browse() throws InterruptedException {
        ActivityController<ViewBudgetAllYearsActivity> years = open(ViewBudgetAllYearsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewBudgetAllYearsActivity.class));
        // Row 0 of the years list is the newest year. In its months list, row 2 is the latest
        // month, after the year total row and the earlier month.
        ActivityController<ViewBudgetAllMonthsActivity> months = open(ViewBudgetAllMonthsActivity.class, tap(years.get(), 0));
        return Arrays.asList(years, months, open(ViewBudgetMonthDetail.class, tap(months.get(), 2)));
    }

    /** Types the amounts, leaves with Back and answers Yes to saving; waits for the reply. */
    private static void save(ViewBudgetEditorActivity editor, String planned, String real) throws InterruptedException {
        ((EditText) editor.findViewById(R.id.budgetedit_planned)).setText(planned);
        ((EditText) editor.findViewById(R.id.budgetedit_real)).setText(real);
        // Back on the edited form asks whether to save, and the positive button sends the amounts.
        editor.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the reply either closes the editor or shows an alert (the progress dialog is an AlertDialog too)
        waitFor(() -> editor.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != ask
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    private String lines() throws Exception {
        return new String(Files.readAllBytes(new File(standIn.dataDir, "users/" + StandInServer.USER + "/budget.txt").toPath()), StandardCharsets.UTF_8);
    }

    private static void goOffline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void browsesYearsMonthsAndAMonthsLinesWithTheirTotals() throws Exception {
        List<ActivityController<? extends ListActivity>> s = browse();

        // The newest year's saving is income 2100 + 2000 = 4100 minus outgoings 800 + 455.50 + 800
        // = 2055.50, giving 2044.50. Amounts use '.' for thousands and ',' for decimals.
        assertEquals("2024 - risparmio +2.044,50\n2023 - risparmio +2.000,00", rows(s.get(0).get()));
        // A month row lists income, outgoings and saving; for example, the latest month is 2100 -
        // (800 + 455.50) = 844.50.
        assertEquals("Totale 2024|4.100,00|2.055,50|+2.044,50\nFebbraio|2.000,00|800,00|+1.200,00\nMarzo|2.100,00|1.255,50|+844,50",
                rows(s.get(1).get()));
        assertEquals("MyPayRoll - Budget: Marzo 2024", s.get(2).get().getTitle().toString());
        // Each group total shows real then planned. Outgoings are 800 + 455.50 = 1255.50 real
        // against 800 + 400 = 1200 planned, and the planned saving is 2000 - 1200 = 800.
        assertEquals("  Entrate\n|+2.100,00|+2.000,00\nStipendio|+2.100,00|+2.000,00\n  Uscite\n|-1.255,50|-1.200,00\n"
                + "Affitto|-800,00|-800,00\nSpesa|-455,50|-400,00\n  Risparmio del mese\nRisparmio del mese|+844,50|+800,00", rows(s.get(2).get()));
    }

    @Test
    public void savedAmountsReachTheServerAndTheMonthYearAndYearsShowThem() throws Exception {
        List<ActivityController<? extends ListActivity>> s = browse();
        // Counting the detail rows above, index 6 is Spesa: header, total and Stipendio for income
        // come first, then header, total and Affitto for outgoings.
        ViewBudgetEditorActivity editor = Robolectric.buildActivity(ViewBudgetEditorActivity.class, tap(s.get(2).get(), 6)).setup().get();
        assertEquals("Uscite: Spesa", ((TextView) editor.findViewById(R.id.budgetedit_title)).getText().toString());
        assertEquals("400.00", ((EditText) editor.findViewById(R.id.budgetedit_planned)).getText().toString());

        save(editor, "450", ""); // an empty amount goes as ".00": zero

        assertTrue(editor.isFinishing());
        // The file now holds 450.00 planned and 0.00 real for spesa.
        assertTrue(lines().contains(String.format(SPESA, "450.00", "0.00")));
        // Pausing and resuming the detail and months screens makes them reload. The wait covers
        // both replies before the exact rows are checked.
        s.get(2).pause().resume();
        s.get(1).pause().resume();
        waitFor(() -> rows(s.get(2).get()).contains("Spesa|+0,00|-450,00") && rows(s.get(1).get()).contains("Marzo|2.100,00|800,00|+1.300,00"));
        // Real outgoings drop to 800, so the month saves 2100 - 800 = 1300. The planned saving
        // becomes 2000 - 800 - 450 = 750.
        assertTrue(rows(s.get(2).get()).contains("Spesa|+0,00|-450,00\n  Risparmio del mese\nRisparmio del mese|+1.300,00|+750,00"));
        assertTrue(rows(s.get(1).get()).contains("Marzo|2.100,00|800,00|+1.300,00"));
        // A fresh browse shows the year's saving as 4100 - (800 + 800) = 2500.
        assertTrue(rows(browse().get(0).get()).startsWith("2024 - risparmio +2.500,00"));
    }

    @Test
    public void aRefusedOrOfflineSaveShowsWhyAndKeepsTheEditorOpen() throws Exception {
        ViewBudgetEditorActivity editor = Robolectric.buildActivity(ViewBudgetEditorActivity.class, tap(browse().get(2).get(), 6)).setup().get();

        save(editor, "1,5", "455.50"); // sent as typed, "1,5.00", which the server refuses
        // The server's refusal text is shown in an alert.
        assertEquals("Importo non valido: 1,5.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal, the planned field shows the stored 400.00 again, not the typed text.
        assertEquals("400.00", ((EditText) editor.findViewById(R.id.budgetedit_planned)).getText().toString());

        goOffline();
        save(editor, "450", "455.50");
        // With no active network the save does not reach the server. The editor stays open, and
        // budget.txt keeps 400.00 and 455.50.
        assertEquals("File does not exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
        assertTrue(lines().contains(String.format(SPESA, "400.00", "455.50")));
    }

    @Test
    public void offlineEachScreenShowsItsKeptCopy() throws Exception {
        // The first browse, made online, fills each screen's kept copy. The second browse, with no
        // active network, must rebuild identical rows for the years, months and detail screens.
        List<ActivityController<? extends ListActivity>> online = browse();
        goOffline();
        List<ActivityController<? extends ListActivity>> offline = browse();

        for (int i = 0; i < 3; i++) {
            assertEquals(rows(online.get(i).get()), rows(offline.get(i).get()));
        }
    }
}
