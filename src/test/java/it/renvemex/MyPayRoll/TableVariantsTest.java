/*
 * Robolectric tests that open each universal-table activity with the Intent its caller builds,
 * then drive it against a StandInServer that is started and logged in before every test. Most
 * tests get that Intent from route, which opens a one-row ViewUniversalTableActivity and taps the
 * row. Others build the Intent directly or follow it from the login screen. Each test writes the
 * server's data files and waits for replies with waitFor. It then acts on list cells by position
 * and checks both the shown rows and the files the server stored for the user.
 */
package it.renvemex.MyPayRoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import it.renvemex.MyPayRoll.Button.AdvButton;

/** The universal table variants, each started with the Intent its caller's routing builds, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TableVariantsTest {
    /**
     * Per-user data path under standIn.dataDir, shared by the write calls and stored.
     */
    private static final String USER_DIR = "users/" + StandInServer.USER + "/";
    private StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        // A new server per test keeps each test's data files apart; logging in happens before any
        // activity is opened.
        standIn = new StandInServer();
        standIn.logIn();
    }

    @After
    public void stopServer() {
        // Runs after every test, even a failed one, so no server outlives its test.
        standIn.stop();
    }

    /** A table holding one row with these fields (as a menu key's table gets it); tapping the row routes. */
    private Intent route(String... fields) {
        // Fields come as name/value pairs, even index the tag and odd index its text, written into
        // the XML as is. route("DataType", "UniversalTable") yields
        // <Item><Editable>true</Editable><DataType>UniversalTable</DataType>. An odd count fails
        // at fields[i + 1].
        StringBuilder item = new StringBuilder("<Item><Editable>true</Editable>");
        for (int i = 0; i < fields.length; i += 2) {
            item.append('<').append(fields[i]).append('>').append(fields[i + 1]).append("</").append(fields[i]).append('>');
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewUniversalTableActivity.class)
                .putExtra("sourceXml", "<Root><UniversalTableType><Items>" + item + "</Item></Items></UniversalTableType></Root>")
                .putExtra("ResponseParseType", 2010);
        // The row sits at position 0, so tapping it is what makes the table start the routed
        // activity.
        ViewUniversalTableActivity table = open(ViewUniversalTableActivity.class, intent);
        tap(table, 0);
        // Null if the tap started nothing; open then fails on the missing component.
        return shadowOf(table).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checking the target class first turns a routing change into a clear name mismatch rather
        // than a failure inside setup; setup then drives create, start and resume.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static View cell(ListActivity a, int position) {
        // With a null convertView the adapter builds a fresh view on each call, so tests fetch the
        // cell again after any change instead of reusing an old one.
        return a.getListAdapter().getView(position, null, a.getListView());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void tap(ListActivity a, int position) {
        // The position also serves as the item id passed to the click listener.
        a.getListView().performItemClick(cell(a, position), position, position);
    }

    private static void click(View v, int id) {
        v.findViewById(id).performClick();
    }

    private static int rows(ListActivity a) {
        return a.getListAdapter().getCount();
    }

    private String stored(String path) {
        File f = new File(standIn.dataDir, path);
        try {
            // A missing file reads as "", so contains and matches checks just return false until
            // the server writes it.
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            // Rethrown unchecked so stored can be called inside the BooleanSupplier lambdas given
            // to waitFor.
            throw new UncheckedIOException(e);
        }
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // At most 3000 rounds. Each sleeps 10 ms of real time so background work can progress,
        // then runs 25 ms of the main looper's queued work.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // The condition is checked once more, so a change made during the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void searchableListFindsAColleagueAndSavesTheChoice() throws Exception {
        // Three colleagues; only Verdi Luigi contains "verd" and only the two Sales rows contain
        // "sal".
        standIn.write("colleagues.txt", "Key=c1\nName=Bianchi Laura\nDepartment=Payroll\n\nKey=c2\nName=Verdi Luigi\nDepartment=Sales\n\n"
                + "Key=c3\nName=Neri Anna\nDepartment=Sales\n");
        ViewUniversalTableWithSearch t = open(ViewUniversalTableWithSearch.class, route("DataType", "UniversalTableMonoKey", "DataTableCanSearch", "true",
                "DataTableSearchOnFields", "Description1,Description2", "Method", "wsUnivTableDelegate", "ParamsKeys", "#operationType#|"));
        waitFor(() -> rows(t) == 3);
        EditText search = t.findViewById(R.id.searchText);

        search.setText("verd");
        assertEquals(1, rows(t));
        assertEquals(View.GONE, t.findViewById(R.id.addRowButton).getVisibility()); // the filter button, while searching
        assertEquals("Verdi Luigi", text(cell(t, 0), R.id.cellUniversalTable_description));
        // Tapping the filtered row picks it and brings back all three rows.
        tap(t, 0);
        assertEquals(3, rows(t));
        t.findViewById(R.id.universaltable_submit_button).performClick();

        // c2 is the key of the tapped Verdi row.
        waitFor(() -> stored(USER_DIR + "user.txt").contains("delegate=c2"));
        // the progress dialog comes first; the server's message follows with the reply
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Your delegate has been saved.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // after the save's reply the search runs over the new rows only once
        search.setText("sal");
        // Bianchi is in Payroll, so "sal" keeps Verdi and Neri only.
        assertEquals(2, rows(t));
        t.findViewById(R.id.clearTableButton).performClick();
        assertEquals(3, rows(t));
        // Clearing the search restores every row and shows the button again.
        assertEquals(View.VISIBLE, t.findViewById(R.id.addRowButton).getVisibility());
    }

    @Test
    public void headerEditSendsTheTypedRequest() throws Exception {
        ViewUniversalTableWithHeaderEdit t = open(ViewUniversalTableWithHeaderEdit.class, route("DataType", "UniversalTable",
                "UniversalTableType", "TableViewTemplateEditWithHeader01", "Method", "wsUnivTableHrRequest", "ParamsKeys", "#operationType#"));
        // The title comes from the server's reply, so the table is only ready once it appears.
        waitFor(() -> ((TextView) t.findViewById(R.id.textEditTitle)).getText().toString().equals("Your request to HR"));
        // the header row has no second title
        assertFalse(t.findViewById(R.id.textEditTitle2).isShown());

        ((EditText) t.findViewById(R.id.tableHeaderTextEdit)).setText("Ferie in agosto");
        // The typed header text goes out with the submit.
        t.findViewById(R.id.universaltable_submit_button).performClick();

        waitFor(() -> stored(USER_DIR + "hr_requests.txt").contains("Text=Ferie in agosto"));
        // The header row stays at position 0 and the new request appears at 1.
        waitFor(() -> rows(t) == 2);
        assertEquals("Ferie in agosto", text(cell(t, 1), R.id.cellUniversalTable_description));
    }

    @Test
    public void chatSendsTheMessageAndShowsIt() throws Exception {
        // One stored message to start with.
        standIn.write(USER_DIR + "chat.txt", "From=hr\nText=Come possiamo aiutarti?\nTime=09:00\n");
        ViewUniversalTableWithHeaderChat t = open(ViewUniversalTableWithHeaderChat.class, route("DataType", "UniversalTable",
                "UniversalTableType", "TableViewTemplateEditWithHeaderChat01", "Method", "wsUnivTableHrChat", "ParamsKeys", "#operationType#|#chatText#"));
        waitFor(() -> rows(t) == 2);
        EditText input = t.findViewById(R.id.ui_MessageInput);

        input.setText("Vorrei il CUD");
        t.findViewById(R.id.ui_ButtonSend).performClick();

        // The sent message is added as one more row, at position 2.
        waitFor(() -> rows(t) == 3);
        assertTrue(stored(USER_DIR + "chat.txt").contains("From=me\nText=Vorrei il CUD"));
        assertEquals("Vorrei il CUD", text(cell(t, 2), R.id.cellUniversalTable_description));
        // The input is emptied after sending.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void travelApprovalExpandsARequestAndItsDetailApprovesIt() throws Exception {
        // Two pending requests; after T17 is approved only T18 may remain listed.
        standIn.write(USER_DIR + "approvals.txt", "Key=T17\nEmployee=Rossi Mario\nTrip=Milano 3-4 marzo\nAmount=420,00\nStatus=pending\n\n"
                + "Key=T18\nEmployee=Neri Anna\nTrip=Roma 10 marzo\nAmount=150,00\nStatus=pending\n");
        ViewUniversalTableTravelApprovActivity t = open(ViewUniversalTableTravelApprovActivity.class, route("DataType", "UniversalTable",
                "UniversalTableType", "TableViewTemplateTravelApprov01", "Method", "wsUnivTableTravelApprov"));
        // Three rows for two requests, with T17 at position 1.
        waitFor(() -> rows(t) == 3);
        // Rows start collapsed.
        assertFalse(cell(t, 1).findViewById(R.id.row_universaltable_layout).getVisibility() == View.VISIBLE);

        tap(t, 1);
        View expanded = cell(t, 1);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.row_universaltable_layout).getVisibility());
        click(expanded, R.id.cellUniversalTable_button);
        // The row's button starts the detail for a result, handing it the request key as params.
        IntentForResult detailStart = shadowOf(t).getNextStartedActivityForResult();
        assertEquals("T17", detailStart.intent.getStringExtra("params"));
        ViewUniversalTableActivity detail = open(ViewUniversalTableActivity.class, detailStart.intent);
        waitFor(() -> rows(detail) == 3);
        detail.findViewById(R.id.universaltable_submit_button).performClick();
        // Submitting finishes the detail once the server replies.
        waitFor(detail::isFinishing);
        // Robolectric does not pass results between separately built activities, so the detail's
        // result is handed to the list by hand.
        shadowOf(t).receiveResult(detailStart.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());

        // T17 drops out, which moves Neri Anna up to position 1.
        waitFor(() -> rows(t) == 2);
        assertTrue(stored(USER_DIR + "approvals.txt").contains("Key=T17\nEmployee=Rossi Mario\nTrip=Milano 3-4 marzo\nAmount=420,00\nStatus=approved"));
        assertEquals("Neri Anna", text(cell(t, 1), R.id.cellUniversalTable_description));
    }

    @Test
    public void bookingDayShowsTheWeekAndBooksADesk() throws Exception {
        // Two desks; the first, D01, is booked from row 1.
        standIn.write("desks.txt", "Key=D01\nDescription=Scrivania 1\n\nKey=D02\nDescription=Scrivania 2\n");
        ViewUniversalTableBookingDayActivity t = open(ViewUniversalTableBookingDayActivity.class, route("DataType", "UniversalTable",
                "UniversalTableType", "TableViewTemplateBookingDay01", "Method", "wsUnivTableDeskBooking",
                "ParamsKeys", "#newSelectedDate#|#directBookItemId#|#directBookDate#"));
        waitFor(() -> rows(t) == 4);
        // a working day other than today
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // Day 2 is used unless its tag equals today's date in yyyyMMdd form, in which case day 3
        // is used.
        int day = today.equals(((AdvButton) t.findViewById(R.id.layout_universal_table_header_view_day2_btn)).tagValue) ? 3 : 2;
        AdvButton dayButton = t.findViewById(getId("layout_universal_table_header_view_day" + day + "_btn"));
        String date = dayButton.tagValue;
        TextView label = t.findViewById(R.id.layout_universal_table_header_label_on_header);

        dayButton.performClick();
        // For tag 20250310 the expected label is "lunedì 10 marzo".
        String dayName = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN));
        waitFor(() -> label.getText().toString().equals(dayName));
        // Button ids count from 0 while the day columns count from 1. For day 2 this clicks
        // cellUniversalTable_button_1 and later reads cellUniversalTable_description2 and
        // cellUniversalTable_description22.
        click(cell(t, 1), getId("cellUniversalTable_button_" + (day - 1)));

        waitFor(() -> text(cell(t, 1), getId("cellUniversalTable_description" + day)).equals("Booked"));
        assertTrue(stored(USER_DIR + "deskbookings.txt").contains("Desk=D01\nDate=" + date));
        assertEquals("by you", text(cell(t, 1), getId("cellUniversalTable_description2" + day)));
    }

    private static int getId(String name) {
        // Looks an id up by name at run time; an unknown name gives 0, and findViewById then
        // returns null.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    private void writeCanteen() throws Exception {
        // Two services, each naming in Menu the method that lists its dishes.
        standIn.write("mensa_services.txt", "Key=PR\nDescription=Pranzo\nMenu=wsUnivTableMyMensaMenu\n\nKey=CE\nDescription=Cena\nMenu=wsUnivTableMyMensaMenu2\n");
        // Each service has a first and a second course on 20250310; PR's second course is D2 and
        // CE's is D4.
        standIn.write("mensa_menu.txt", "Service=PR\nDate=20250310\nKey=D1\nDescription=Lasagne\nCategory=Primo\n\n"
                + "Service=PR\nDate=20250310\nKey=D2\nDescription=Branzino\nCategory=Secondo\n\n"
                + "Service=CE\nDate=20250310\nKey=D3\nDescription=Minestrone\nCategory=Primo\n\n"
                + "Service=CE\nDate=20250310\nKey=D4\nDescription=Frittata\nCategory=Secondo\n");
    }

    @Test
    public void canteenServiceLeadsThroughItsDaysToTheMenuPagesWhereADishIsBooked() throws Exception {
        writeCanteen();
        // An existing dinner booking of D3, shown on the service list before any choice is made.
        standIn.write(USER_DIR + "mensa_bookings.txt", "Service=CE\nDate=20250310\nDish=D3\n");
        ViewUniversalTableMensaServizioSelectActivity services = open(ViewUniversalTableMensaServizioSelectActivity.class,
                route("DataType", "UniversalTable", "UniversalTableType", "TableViewTemplateMensaServizio", "Method", "wsUnivTableMyMensaServizi"));
        // Two service rows plus the booking row, Minestrone at position 2.
        waitFor(() -> rows(services) == 3);
        assertEquals("Minestrone", text(cell(services, 2), R.id.cellUniversalTable_description));

        // the booking's button cancels it in place
        click(cell(services, 2), R.id.cellUniversalTable_button);
        // Cancelling the booking removes its row and its line in the stored file.
        waitFor(() -> rows(services) == 2);
        assertFalse(stored(USER_DIR + "mensa_bookings.txt").contains("D3"));

        // Row 0 is the lunch service PR, which opens its list of days.
        click(cell(services, 0), R.id.cellUniversalTable_button);
        ViewUniversalTableMensaServizioSelectActivity days = open(ViewUniversalTableMensaServizioSelectActivity.class,
                shadowOf(services).getNextStartedActivityForResult().intent);
        // PR has dishes on one date only.
        waitFor(() -> rows(days) == 1);
        click(cell(days, 0), R.id.cellUniversalTable_button);
        ViewUniversalTableMensaMenuSelectActivity menu = open(ViewUniversalTableMensaMenuSelectActivity.class,
                shadowOf(days).getNextStartedActivityForResult().intent);
        androidx.viewpager.widget.ViewPager pager = menu.findViewById(R.id.mensa_menu_select_pager);
        // PR's two dishes make two pages, Lasagne and then Branzino.
        waitFor(() -> pager.getAdapter().getCount() == 2);
        // The pager builds its neighbouring page, so child 1 exists while page 0 is shown.
        View page = pager.getChildAt(1);
        assertEquals("Branzino", text(page, R.id.item_mensa_menu_select_title));

        click(page, R.id.item_universal_table_action);
        // The booked dish joins the menu list at position 1.
        waitFor(() -> rows(menu) == 2);
        assertEquals("Branzino", text(cell(menu, 1), R.id.cellUniversalTable_description));
        assertTrue(stored(USER_DIR + "mensa_bookings.txt").contains("Service=PR\nDate=20250310\nDish=D2"));
    }

    @Test
    public void flatCanteenMenuExpandsADishAndBooksIt() throws Exception {
        writeCanteen();
        ViewUniversalTableMensaMenuSelectFlatActivity t = open(ViewUniversalTableMensaMenuSelectFlatActivity.class, route("DataType", "UniversalTable",
                "UniversalTableType", "TableViewTemplateMensaServizioSelect", "Method", "wsUnivTableMyMensaMenu2", "ParamsKeys", "1|CE_20250310"));
        // The two CE dishes, with Frittata (D4) at position 1.
        waitFor(() -> rows(t) == 2);
        assertFalse(cell(t, 1).findViewById(R.id.cellUniversalTable_description2).getVisibility() == View.VISIBLE);

        // Tapping a collapsed row shows its second description.
        tap(t, 1);
        assertEquals(View.VISIBLE, cell(t, 1).findViewById(R.id.cellUniversalTable_description2).getVisibility());
        click(cell(t, 1), R.id.cellUniversalTable_button);

        // The row's value turns to "Booked" once the server replies.
        waitFor(() -> text(cell(t, 1), R.id.cellUniversalTable_value).equals("Booked"));
        assertTrue(stored(USER_DIR + "mensa_bookings.txt").contains("Service=CE\nDate=20250310\nDish=D4"));
    }

    @Test
    public void quickLoginMenuOpensTheTimesheetWhereWorkStartsAndStops() throws Exception {
        // The user has the instant button on, and the token here matches the one saved in the
        // preferences below.
        standIn.write(USER_DIR + "user.txt", "password=" + StandInServer.PASSWORD + "\ninstantButton=true\ndeviceAuthToken=tok1\n");
        // Two menu entries, Timesheet first and Mensa second.
        standIn.write(USER_DIR + "weak.txt", "DataType=UniversalTable\nEditable=True\nDescription1=Timesheet\nUniversalTableType=InstantTimesheetUnivTableType\n"
                + "UniversalTableTitle=Timesheet\nMethod=wsUnivTableInstantTimesheet\nParamsKeys=\nParams=\n\n"
                + "DataType=UniversalTable\nEditable=True\nDescription1=Mensa\nUniversalTableType=TableViewTemplateMensaServizio\nMethod=wsUnivTableMyMensaServizi\n");
        standIn.write("projects.txt", "Key=P1\nDescription=Progetto Alfa\nColor=#FF0056BA\n\nKey=P2\nDescription=Progetto Beta\nColor=#FF08C037\n");
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPayRollPrefsFile", 0).edit()
                .putString("loginLastUserConnected", StandInServer.USER).putString("DeviceAuthToken", "tok1").commit();
        // Built without an Intent, as a fresh launch of the login screen.
        ViewLoginActivity login = Robolectric.buildActivity(ViewLoginActivity.class).setup().get();
        login.findViewById(R.id.imgBtnInstant).performClick();
        // The menu starts only after the server replies, so the test waits before taking the
        // started Intent.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ViewUniversalTableInstantMenu menu = open(ViewUniversalTableInstantMenu.class, shadowOf(login).getNextStartedActivity());
        waitFor(() -> rows(menu) == 2);

        tap(menu, 0);
        ViewUniversalTableInstantTimesheetActivity t = open(ViewUniversalTableInstantTimesheetActivity.class,
                shadowOf(menu).getNextStartedActivityForResult().intent);
        // Three rows for the two projects, with P1 (Progetto Alfa) at position 1.
        waitFor(() -> rows(t) == 3);
        View running = t.findViewById(R.id.layout_running_row);
        // No work is running yet.
        assertFalse(running.isShown());
        click(cell(t, 1), R.id.cellUniversalTable_button);

        // Starting work on P1 shows the running row.
        waitFor(running::isShown);
        assertEquals("Progetto Alfa", ((TextView) t.findViewById(R.id.running_description_1)).getText().toString());
        // Start holds 19 characters drawn from digits, '-', ' ' and '.', and End stays empty while
        // the work runs.
        assertTrue(stored(USER_DIR + "timesheet.txt").matches("Project=P1\nStart=[-0-9 .]{19}\nEnd=\n\n"));
        // The same button stops the running work, which fills End.
        t.findViewById(R.id.button_timesheet_start).performClick();
        waitFor(() -> !running.isShown());
        assertTrue(stored(USER_DIR + "timesheet.txt").matches("Project=P1\nStart=[-0-9 .]{19}\nEnd=[-0-9 .]{19}\n\n"));
    }

    @Test
    public void travelExtraDataStartedByIntentFillsAndLocksTheGivenFields() throws Exception {
        // opened with an Intent that hands it the expense's filled fields, locked
        standIn.write("travel_extra_fields.txt", "Key=costCenter\nDescription1=Centro di costo\nDataType=TypeKeyValuePair\nEditable=true\n"
                + "DataTableListOfValues=CC1=Vendite|CC2=Personale\nValue=\nValueFK=\n\nKey=purpose\nDescription1=Motivo\nDataType=TypeString\nEditable=true\nValue=\n");
        // ExtraData gives a field key and its value joined by '¦', and FORCE_READ_ONLY asks for
        // that field to be locked.
        ViewUniversalTableTravelExtraData t = open(ViewUniversalTableTravelExtraData.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewUniversalTableTravelExtraData.class).putExtra("method", "wsUnivTableTravelExtraFields")
                        .putExtra("params", "#operationType#").putExtra("ExtraData", "costCenter\u00a6CC2").putExtra("FORCE_READ_ONLY", true));
        // One row per field, costCenter first.
        waitFor(() -> rows(t) == 2);
        // CC2's label from the list of values is shown in place of its key.
        assertEquals("Personale", text(cell(t, 0), R.id.cellUniversalTable_value));

        // the filled field is locked, the other one still opens its editor
        tap(t, 0);
        // The locked field starts no editor.
        assertEquals(null, shadowOf(t).getNextStartedActivity());
        tap(t, 1);
        assertEquals(ViewUniversalTableEditActivity2.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        t.findViewById(R.id.universaltable_submit_button).performClick();
        // The result joins the fields with '|', each as key, '¦', value; purpose was never filled,
        // so its value is empty.
        assertEquals("costCenter\u00a6CC2|purpose\u00a6", shadowOf(t).getResultIntent().getStringExtra("Data"));
    }
}
