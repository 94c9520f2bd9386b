/*
 * Drives the menu, dashboard and planner screens under Robolectric against a StandInServer that
 * serves the data files each test writes before it starts a screen. Each test gets a new server
 * that is already logged in, and the server is stopped afterwards. The helpers waitFor, find and
 * click are static so that TableTest can reuse them. Screens load their rows in the background, so
 * a freshly opened list is checked only after waitFor has polled for rows while pumping the main
 * looper. Launched screens are inspected through the shadow activity's queue of started intents.
 */
package it.renvemex.MyPayRoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.data.request.AppSettings;
import app.data.request.ParamMap;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Created anew before each test and stopped after it; every data file a test relies on is
     * written through it.
     */
    private StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        standIn = new StandInServer();
        standIn.logIn();
        // Resets the session start and last sync times to -1 so a test does not inherit times left
        // in AppSettings by an earlier one.
        AppSettings.setSessionStartTime(-1);
        AppSettings.setLastSyncTime(-1);
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    /**
     * Polls done up to 1200 times with a 25 ms sleep each, about 30 seconds in all, and idles the
     * main looper after each sleep so results posted by background loads get delivered. On timeout
     * it returns silently, so the assertion that follows is what fails.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Scans the adapter for the first row whose Key equals key and which does not carry
     * RowList.groupHeaderKey, so group headers never match. Returns -1 when nothing matches, which
     * the menu test asserts for a row that must stay hidden.
     */
    static int find(ListActivity a, String key) {
        for (int i = 0; i < a.getListAdapter().getCount(); i++) {
            ParamMap row = (ParamMap) a.getListAdapter().getItem(i);
            if (key.equals(row.getString("Key")) && !row.containsKey(app.data.request.RowList.groupHeaderKey)) return i;
        }
        return -1;
    }

    /**
     * Builds the row view through the adapter and passes it to performItemClick, using the
     * position as the row id too. Idling afterwards runs whatever the click posted, so the caller
     * can read the started intent or dialog straight away.
     */
    static View click(ListActivity a, int pos) {
        View v = a.getListAdapter().getView(pos, null, a.getListView());
        a.getListView().performItemClick(v, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    /**
     * Starts the menu with the package's launcher intent, the same intent a tap on the app icon
     * sends, and returns only once its rows have loaded.
     */
    ViewMenuActivity startMenu() throws InterruptedException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ViewMenuActivity menu = Robolectric.buildActivity(ViewMenuActivity.class, launch).setup().get();
        waitFor(() -> menu.getListAdapter().getCount() > 0);
        return menu;
    }

    @Test
    public void eachMenuKeyOpensItsScreen() throws Exception {
        // Each entry holds a menu key and the simple name of the activity its row must open. An
        // optional third element holds extra row lines that the key needs in order to pick its
        // screen.
        String[][] keys = {{"familyBudget", "ViewBudgetAllYearsActivity"}, {"dashboard", "ViewDashboardActivity"},
                {"news", "ViewNewsActivity"}, {"documents", "ViewDocumentsActivity"}, {"buste", "ViewDocumentsActivity"},
                {"contractualIncr", "ViewAumentiContrattualiActivity"}, {"storicoScatti", "ViewStoricoScattiActivity"},
                {"futuriScatti", "ViewFuturiScattiActivity"}, {"pignoramenti", "ViewPignoramentiActivity"},
                {"communications", "ViewCommunicationsActivity"}, {"myPlanner", "ViewMyPlannerActivity"},
                {"730", "ViewMod730Activity"}, {"contracts", "ViewContractsActivity"}, {"log", "ViewLogActivity"},
                {"assegniFam", "ViewAssegniFamiliariActivity"}, {"calcoloMutuo", "ViewCalcoloPrestitoActivity"},
                {"cambioPwd", "ViewNewPasswordActivity"}, {"myTravel", "ViewTravelSyncActivity"},
                {"currencyConvert", "ViewCurrencyConverterActivity"}, {"nettoLordo", "ViewNettoLordoActivity"},
                {"hr", "ViewMenuActivity", "UniversalTableType=TableViewTemplateMenu"}, {"poll", "ViewSurveyActivity", "Method=getSurvey"},
                {"site", "ViewWebBrowserActivity", "Method=web"}, {"table", "ViewUniversalTableActivity", "DataType=UniversalTable\nEditable=True"}};
        StringBuilder menu = new StringBuilder();
        // For {"poll", ..., "Method=getSurvey"} this appends "Key=poll\nMethod=getSurvey\n\n"; a
        // two-element entry appends "Key=news\n\n\n", which leaves an empty line where the extras
        // would be.
        for (String[] k : keys) menu.append("Key=").append(k[0]).append("\n").append(k.length > 2 ? k[2] : "").append("\n\n");
        // Appends a row sub whose ParentKey is hr, and a logout row, after the listed keys.
        standIn.write("menu.txt", menu + "Key=sub\nParentKey=hr\n\nKey=logout\n");
        ViewMenuActivity m = startMenu();
        // A row with a ParentKey is left out of the top-level menu.
        assertEquals(-1, find(m, "sub"));
        Intent sub = null;
        for (String[] k : keys) {
            // Each click must start exactly one activity. The key is passed as the assertion
            // message, so a failure names the row.
            click(m, find(m, k[0]));
            Intent next = shadowOf(m).getNextStartedActivity();
            assertEquals(k[0], "it.renvemex.MyPayRoll." + k[1], next.getComponent().getClassName());
            // Keeps the intent from hr so the submenu can be opened from it below.
            if (k[0].equals("hr")) sub = next;
        }
        // Opened with the hr intent, the menu lists only rows whose ParentKey is hr, here the
        // single row sub.
        ViewMenuActivity submenu = Robolectric.buildActivity(ViewMenuActivity.class, sub).setup().get();
        waitFor(() -> submenu.getListAdapter().getCount() > 0);
        assertEquals(1, submenu.getListAdapter().getCount());
        assertEquals(0, find(submenu, "sub"));

        // Logout finishes the menu and clears the stored user code.
        click(m, find(m, "logout"));
        assertTrue(m.isFinishing());
        assertEquals("", AppSettings.getUserCode());
    }

    @Test
    public void starTogglesAFavouriteKeptAcrossStarts() throws Exception {
        // Two rows with cell layout cell_menu_01 and Tag1=favorite, which draw a star and its
        // button.
        standIn.write("menu.txt", "Key=news\nCellType=cell_menu_01\nTag1=favorite\n\nKey=log\nCellType=cell_menu_01\nTag1=favorite\n");
        ViewMenuActivity m = startMenu();
        assertEquals(2, m.getListAdapter().getCount());
        // The log row starts with the empty star because it is not yet a favourite.
        View row = m.getListAdapter().getView(find(m, "log"), null, m.getListView());
        assertEquals(R.drawable.icon_star_blue_empty, shadowOf(((android.widget.ImageView) row.findViewById(R.id.cellUniversalTable_star)).getDrawable()).getCreatedFromResId());
        // Tapping the star button marks log. Finishing this menu lets startMenu build a new one
        // that must read the choice back.
        row.findViewById(R.id.cellUniversalTable_imagebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        m.finish();

        ViewMenuActivity again = startMenu();
        // favourites group header, the favourite, a blank header, then both rows
        assertEquals(5, again.getListAdapter().getCount());
        // The favourite comes right after its group header at position 0, and its star is now
        // filled.
        assertEquals("log", ((ParamMap) again.getListAdapter().getItem(1)).getString("Key"));
        row = again.getListAdapter().getView(1, null, again.getListView());
        assertEquals(R.drawable.icon_star_blue_filled, shadowOf(((android.widget.ImageView) row.findViewById(R.id.cellUniversalTable_star)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void dashboardShowsItsRowsTheMessagesStateAndLinks() throws Exception {
        // Rewrites the logged-in user's file with the same password plus hrDirect=True for this
        // test.
        standIn.write("users/" + StandInServer.USER + "/user.txt", "password=" + StandInServer.PASSWORD + "\nhrDirect=True\n");
        standIn.write("dashboard.txt", "Key=netPay\nDescription1=Last net pay\nValue=1854.20\n");
        standIn.write("utable_messages.txt", "Key=m1\nDescription1=Welcome\n\nKey=m2\nDescription1=Holidays\n");
        // Keeps the controller as well as the activity so the same dashboard can be paused and
        // resumed later.
        org.robolectric.android.controller.ActivityController<ViewDashboardActivity> shown = Robolectric.buildActivity(ViewDashboardActivity.class).setup();
        ViewDashboardActivity d = shown.get();
        waitFor(() -> d.getListAdapter().getCount() > 0);
        assertEquals("Last net pay", ((ParamMap) d.getListAdapter().getItem(0)).getString("Description1"));
        android.widget.ImageButton messages = d.findViewById(R.id.link_messages);
        assertEquals(View.VISIBLE, messages.getVisibility());
        // The messages link is visible, with the available-notification icon, because the messages
        // file has rows.
        assertEquals(R.drawable.notification_available, shadowOf(messages.getDrawable()).getCreatedFromResId()); // True: messages are there

        // The link opens a universal table that lists both message rows under the HRDirect title.
        messages.performClick();
        Intent list = shadowOf(d).getNextStartedActivity();
        ViewUniversalTableActivity table = Robolectric.buildActivity(ViewUniversalTableActivity.class, list).setup().get();
        waitFor(() -> table.getListAdapter().getCount() > 0);
        assertEquals(2, table.getListAdapter().getCount());
        assertEquals("MyPayRoll - HRDirect", table.getTitle().toString());

        // The menu link starts ViewMenuActivity.
        d.findViewById(R.id.link_menu).performClick();
        assertEquals(ViewMenuActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

        // a later visit refreshes and finds no rows: the old ones are not left to tap, and the messages still open
        standIn.write("dashboard.txt", "");
        // Resets the last sync time again, as startServer does, before the dashboard is paused and
        // resumed.
        AppSettings.setLastSyncTime(-1);
        shown.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, d.getListAdapter().getCount());
        d.findViewById(R.id.link_messages).performClick();
        assertEquals(ViewUniversalTableActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plannerListsItsEntriesAndNarrowsThemByTheFilterDates() throws Exception {
        // Two entries fall early in 2024 and one in 2099. A filter from 1 February to today drops
        // Visit by its start and Later by its end, leaving only Course.
        standIn.write("myplanner.txt", "Day=20240110\nDate=10/01/2024\nDescription=Visit\nText=Medical\n\n"
                + "Day=20240220\nDate=20/02/2024\nDescription=Course\nText=Safety\n\nDay=20991231\nDate=31/12/2099\nDescription=Later\nText=x\n");
        ViewMyPlannerActivity p = Robolectric.buildActivity(ViewMyPlannerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewMyPlannerActivity.class)).setup().get();
        waitFor(() -> p.getListAdapter().getCount() == 3);
        // A row's title joins Date and Description with a space.
        assertEquals("20/02/2024 Course", ((android.widget.TextView) p.getListAdapter().getView(1, null, p.getListView())
                .findViewById(R.id.myplannerTitle)).getText().toString());

        // Menu item 0 starts the filter screen for result, and TableTest.child builds it from that
        // intent.
        shadowOf(p).clickMenuItem(0);
        ViewFilterActivity f = TableTest.child(p, ViewFilterActivity.class);
        // Row 0 of the filter opens a date picker. DatePicker months are zero-based, so (2024, 1,
        // 1) is 1 February 2024.
        click(f, 0);
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        date.updateDate(2024, 1, 1);
        date.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Going back asks whether to apply the filter. Confirming finishes the filter, and
        // TableTest.done passes its result to the planner.
        f.onBackPressed();
        TableTest.alert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TableTest.done(p, f);
        // from 1 February up to today
        waitFor(() -> p.getListAdapter().getCount() == 1);
        assertEquals("Course", ((ParamMap) p.getListAdapter().getItem(0)).getString("Description"));
    }

    @Test
    public void withoutSessionTheMenuAndDashboardAskForOneLogin() throws Exception {
        // An empty user code means there is no session.
        AppSettings.setUserCode("");
        for (Class<? extends ListActivity> screen : java.util.Arrays.asList(ViewMenuActivity.class, ViewDashboardActivity.class)) {
            ListActivity a = Robolectric.buildActivity(screen).setup().get();
            // Each screen starts the login screen and nothing else; the second read of the queue
            // must be null.
            assertEquals(ViewLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertEquals(null, shadowOf(a).getNextStartedActivity());
        }
    }
}
