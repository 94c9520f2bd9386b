/*
 * Runs MyTravel's menu dispatch, sync and main list against a StandInServer, and holds the
 * fixtures and helpers TravelEntriesTest imports statically. server() seeds employment, items and
 * one stamped entry, logs in, and sets the device code. Tests open a screen with open(), read the
 * Intent it started with next(), and hand results back with finish() or answer(). The main looper
 * is idled after each step so posted work runs. Background work such as syncs and table loads is
 * awaited with waitFor, which sleeps and advances the looper in turns.
 */
package it.renvemex.MyPayRoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import app.data.request.AppSettings;
import app.data.request.DbAdapter;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;

/**
 * MyTravel against the stand-in, each screen started with the Intent its caller builds: the menu's dispatch, the
 * sync and the main list (the entry screens: TravelEntriesTest). Also the setup and helpers both classes share.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TravelTest.ReceiptCamera.class)
public class TravelTest {
    /**
     * The user's folder inside the server's data directory; write() and stored() build their file
     * paths from it.
     */
    static final String DIR = "users/" + StandInServer.USER + "/";
    /**
     * Records of key=value lines separated by blank lines, with one IsDefault record per List. The
     * vehicle's KmRefund and YearlyDistance feed the km tests, and Pasti's Attrib=Pasto matches
     * the Coperti extra field.
     */
    static final String ITEMS = "List=Project\nCode=P1\nDescription=Cliente Alfa\nIsDefault=true\n\n"
            + "List=Project\nCode=P2\nDescription=Cliente Beta\n\nList=TimeType\nCode=1\nDescription=Ordinario\nIsDefault=true\n\n"
            + "List=Category\nCode=1\nDescription=Pasti\nAttrib=Pasto\nIsDefault=true\n\nList=Payment\nCode=1\nDescription=Carta\nIsDefault=true\n\n"
            + "List=Currency\nCode=EUR\nDescription=Euro\nSymbol=€\nIsDefault=true\n\n"
            + "List=Vehicles\nCode=1\nDescription=Auto propria\nIcon=icon_accessory_checkmark_on\nKmRefund=0.35\nYearlyDistance=15000\nIsDefault=true\n\n"
            + "List=Cdc\nCode=C1\nDescription=Vendite\nCust=Commerciale\n";
    /** An entry the server already has: approved time on project P1. */
    static final String ENTRY = "Type=Time\nIdServer=90\nProjectCode=P1\nCategoryCode=1\nEntryDate=2025-01-10\nTotalTime=08:00:00\n"
            + "TimeStampServer=2025-01-11T08:00:00.000\nTimeStampClient=2025-01-10T18:00:00+01:00\n";
    /**
     * The positive button, pressed both on alert dialogs and on the date picker.
     */
    static final int YES = DialogInterface.BUTTON_POSITIVE;
    /**
     * Read once when the class loads, so all tests and helpers compare against the same day.
     */
    static final LocalDate TODAY = LocalDate.now();
    /**
     * Used for InizioRapporto in rapporti.txt, for example 20250101.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    /** The employment's first day: the first of last month. */
    static final LocalDate HIRED = TODAY.minusMonths(1).withDayOfMonth(1);
    /**
     * A km entry the server has stamped, on entry 90's date, used by the full-sync test.
     */
    static final String KM = "Type=Km\nIdServer=91\nProjectCode=P1\nVehicleCode=1\nEntryDate=2025-01-10\nTotalDistance=40\nUnitOfDistance=km\n"
            + "Route=Milano\nTimeStampServer=2025-01-11T09:00:00.000\n";

    StandInServer standIn;
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        standIn = server();
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    /** The stand-in with the user's travel data and employment (since HIRED), logged in. */
    static StandInServer server() throws Exception {
        StandInServer standIn = new StandInServer();
        // The employment starts at HIRED, which makes dates before it invalid for time entries.
        standIn.write(DIR + "rapporti.txt", "CodRapporto=1\nDescrizione=Sede\nInizioRapporto=" + HIRED.format(DAY) + "\n");
        standIn.write(DIR + "travelitems.txt", ITEMS);
        standIn.write(DIR + "travelentries.txt", ENTRY);
        standIn.logIn();
        // the device code the login hands out: the six-character tail of every local entry code
        LoginPrefs.setDeviceCode(RuntimeEnvironment.getApplication(), "000001", StandInServer.USER);
        return standIn;
    }

    @Test
    public void theMenuSyncsFirstThenListsTheProjectsEntriesByDate() throws Exception {
        // The first time the menu row is used it opens the sync screen rather than the list.
        ViewTravelSyncActivity first = open(ViewTravelSyncActivity.class, menuRow());
        assertEquals(app.getString(R.string.sync_successfuly), sync(first, false));

        ViewTravelMainActivity main = open(ViewTravelMainActivity.class, menuRow());
        // The project button starts on the default project, P1.
        assertEquals("Cliente Alfa", ((TextView) main.findViewById(R.id.projectButton)).getText().toString());
        assertEquals("[January 10, 2025]\nOrdinario 08:00 *\n", rows(main));
    }

    @Test
    public void fullSyncTakesServerChangesAndDropsWhatTheServerForgotAndTheWipeFlagClearsKm() throws Exception {
        // Entry 90, km 91, and a copy of 90 as entry 92 dated the day before.
        standIn.write(DIR + "travelentries.txt", ENTRY + "\n" + KM + "\n" + ENTRY.replace("=90", "=92").replace("01-10", "01-09"));
        sync(syncScreen(), false);
        ViewTravelMainActivity main = main("");
        assertEquals("[January 10, 2025]\nOrdinario 08:00 *\nMilano 40 km *\n[January 09, 2025]\nOrdinario 08:00 *\n", rows(main));

        // the server corrects entry 90, no longer has 92 and has the device rename a route
        String corrected = ENTRY.replace("08:00:00", "06:00:00").replace("2025-01-11T08", "2025-02-01T08");
        standIn.write(DIR + "travelentries.txt", corrected + "\n" + KM);
        // Two commands for the device to run, one renaming the Milano route and one setting notes
        // on entry 91.
        standIn.write(DIR + "travelsql.txt", "Id=7\nExecute=UPDATE expenses SET route='Milano centro' WHERE route='Milano'\n\n"
                + "Id=8\nExecute=UPDATE expenses SET notes='visto' WHERE idServer='91'\n");
        // The full sync drops entry 92, which the server no longer lists, along with its date
        // header.
        assertEquals(app.getString(R.string.sync_successfuly), syncFrom(main, true));
        assertEquals("[January 10, 2025]\nOrdinario 06:00 *\nMilano centro 40 km *\n", rows(main));
        // Three pieces after splitting means two "Result=done" marks, one per command. unchecked()
        // lets stored() throw inside waitFor.
        waitFor(unchecked(() -> stored(standIn, "travelsql").split("Result=done").length == 3));

        // the server wipes the device's km entries
        standIn.write(DIR + "travelentries.txt", corrected);
        // The flag is put in front of whatever travel.txt already holds.
        standIn.write(DIR + "travel.txt", "DeleteAllKmData=true\n" + stored(standIn, "travel"));
        assertEquals(app.getString(R.string.sync_successfuly), syncFrom(main, false));
        assertEquals("[January 10, 2025]\nOrdinario 06:00 *\n", rows(main));
        // After applying the flag the sync clears it on the server, so a later sync will not wipe
        // the km entries again.
        assertFalse(stored(standIn, "travel").contains("DeleteAllKmData"));
    }

    @Test
    public void theListDeletesAnEntryOnlyWhileTheServerHasNotStampedIt() throws Exception {
        sync(syncScreen(), false);
        ViewTravelMainActivity main = main("");
        addTime(main);
        // Row order is today's header, the new 01:00 entry, January 10's header, then entry 90.
        assertEquals(header(TODAY) + "\nOrdinario 01:00\n[January 10, 2025]\nOrdinario 08:00 *\n", rows(main));
        // Row 3 is the stamped entry 90, so deletion is refused with a message.
        longPress(main, 3, 1);
        assertEquals(app.getString(R.string.app_alert_in_stamp_message), message());
        // Row 1 is unstamped, so it reaches the confirmation, and YES deletes it.
        longPress(main, 1, 1);
        press(YES);
        assertEquals("[January 10, 2025]\nOrdinario 08:00 *\n", rows(main));
    }

    @Test
    public void kmWaitForTheVehiclesYearlyDistanceWhenTheMenuRequiresIt() throws Exception {
        // Removes the vehicle's yearly distance so the Required setting has nothing to use.
        standIn.write(DIR + "travelitems.txt", ITEMS.replace("YearlyDistance=15000\n", ""));
        sync(syncScreen(), false);
        ViewTravelMainActivity main = main("Km=YearlyDistance:Required");
        click(main, R.id.kmButton);
        assertEquals(app.getString(R.string.view_travel_no_yearly_km_required_question), message());
        // Accepting the question opens the vehicle table instead of the km screen.
        press(YES);
        ViewUniversalTableActivity table = open(ViewUniversalTableActivity.class, next(main));
        waitFor(() -> table.getListAdapter() != null && table.getListAdapter().getCount() == 1);
        table.getListView().performItemClick(table.getListAdapter().getView(0, null, table.getListView()), 0, 0);
        // The row click starts the value editor, which types 12000 and returns.
        edit(table, next(table), "12000");
        click(table, R.id.universaltable_submit_button);
        // The save runs in the background, so the test waits until the local data reports budget
        // categories.
        waitFor(() -> new DbAdapter(app).hasBudgetCategories());
        assertTrue(stored(standIn, "travelitems").contains("YearlyDistance=12000"));
        click(main, R.id.kmButton);
        // With the distance set, the km button now goes straight to the km screen.
        assertEquals(ViewTravelKmActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void entriesAndPicturesTheServerRefusesAreListedAfterTheSync() throws Exception {
        sync(syncScreen(), false);
        ViewTravelMainActivity main = main("");
        click(main, R.id.expensesButton);
        Intent add = next(main);
        ViewTravelNewExpenseActivity expense = open(ViewTravelNewExpenseActivity.class, add);
        click(expense, R.id.projectButton);
        // Picks project P2 by faking the picker's answer.
        answer(expense, next(expense), new Intent().putExtra("Selected", "P2-100"));
        ((TextView) expense.findViewById(R.id.amountEdit)).setText("12.00");
        ReceiptCamera.picture = receipt("TOTALE 12,00");
        takePicture(expense);
        click(expense, R.id.saveButton);
        finish(expense, main, add);
        // the server no longer knows project P2
        standIn.write(DIR + "travelitems.txt", ITEMS.replace("List=Project\nCode=P2\nDescription=Cliente Beta\n\n", ""));

        click(main, R.id.syncButton);
        ViewTravelSyncActivity s = open(ViewTravelSyncActivity.class, next(main));
        // A refusal still lets the sync finish, but the status reports errors and a dialog offers
        // the list of them.
        assertEquals(app.getString(R.string.sync_complete_with_errors), sync(s, false));
        assertEquals(app.getString(R.string.sync_errors_prompt), message());
        press(YES);
        StringBuilder errors = new StringBuilder();
        // Each row is a serialized ParamMap, and its Value field holds the error text.
        for (String row : next(s).getStringArrayListExtra("DataSourceOriginal")) {
            ParamMap error = new ParamMap();
            error.parse(row);
            errors.append(error.getString("Value")).append('\n');
        }
        // One error names P2, the other the expense by its local code: 12 digits followed by the
        // device code 000001.
        assertTrue(errors.toString(), errors.toString().matches("Progetto sconosciuto: P2\nSpesa sconosciuta: \\d{12}000001\n"));
    }

    // ---- helpers ----

    Intent menuRow() throws Exception {
        // A single menu row that carries the Km setting as its ParamsKeys.
        standIn.write("menu.txt", "Key=myTravel\nDescription1=MyTravel\nParamsKeys=Km=YearlyDistance:Required\n");
        AppSettings.setSessionStartTime(-1);
        ViewMenuActivity menu = open(ViewMenuActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The menu fills in the background, so the test waits before clicking row 0.
        waitFor(() -> menu.getListAdapter().getCount() > 0);
        menu.getListView().performItemClick(menu.getListAdapter().getView(0, null, menu.getListView()), 0, 0);
        return next(menu);
    }

    /** The main list as the menu opens it (ConfigParams from the menu row). */
    static ViewTravelMainActivity main(String config) {
        return open(ViewTravelMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewTravelMainActivity.class).putExtra("ConfigParams", config));
    }

    /** Adds a time entry of today, 9 to 10, on the list's time button. */
    static void addTime(ViewTravelMainActivity main) {
        click(main, R.id.timeButton);
        Intent add = next(main);
        ViewTravelNewTimeActivity time = open(ViewTravelNewTimeActivity.class, add);
        setTime(time, R.id.startTimePicker, 9, 0);
        setTime(time, R.id.endTimePicker, 10, 0);
        click(time, R.id.saveButton);
        finish(time, main, add);
    }

    /** Long-presses row i of the main list and picks an item of its context menu. */
    static void longPress(ViewTravelMainActivity main, int i, int menuItem) {
        // Calls the list's long-click listener directly, then selects the context item whose id is
        // menuItem.
        main.getListView().getOnItemLongClickListener().onItemLongClick(main.getListView(),
                main.getListAdapter().getView(i, null, main.getListView()), i, i);
        main.onContextItemSelected(new RoboMenuItem(menuItem));
        idle();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the Intent targets another screen; setup() then takes the activity
        // through create, start and resume.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent next(Activity a) {
        // Idles first so a startActivity the click posted has run. getNextStartedActivity takes
        // the Intent off the queue, or returns null if there is none.
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // At most 3000 rounds of 10 ms real sleep plus 25 ms of looper time, about 30 s of wall
        // time. The sleep lets background threads work, and idleFor runs what they post back.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // Rechecked after the loop so a timeout fails with a message instead of passing quietly.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Lets a condition throw checked exceptions, such as file reads in stored().
     */
    interface Check {
        boolean test() throws Exception;
    }

    static BooleanSupplier unchecked(Check c) {
        return () -> {
            try {
                return c.test();
            } catch (Exception e) {
                // Turns any exception into an AssertionError, so it fails the test instead of
                // being treated as false.
                throw new AssertionError(e);
            }
        };
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The answer `child` finished with, handed to `parent` as Android does. */
    static void finish(Activity child, Activity parent, Intent started) {
        // The child must have called finish(). Its result code and result Intent are then
        // delivered to the parent's onActivityResult for the Intent that started it.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void answer(Activity parent, Intent started, Intent data) {
        // Delivers RESULT_OK with data as if a child screen answered, without ever opening it.
        shadowOf(parent).receiveResult(started, Activity.RESULT_OK, data);
        idle();
    }

    /** Types text into the value editor a table started and accepts it there. */
    static void edit(Activity table, Intent started, String text) {
        ViewUniversalTableEditActivity2 editor = open(ViewUniversalTableEditActivity2.class, started);
        ((TextView) editor.findViewById(R.id.inputText)).setText(text);
        click(editor, R.id.acceptButton);
        finish(editor, table, started);
    }

    /** Presses the latest dialog's button. */
    static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static String message() {
        // Reads the newest alert dialog, so it must be called right after the dialog appears.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs a sync (or full sync) on the sync screen the caller started, and returns its status. */
    static String sync(ViewTravelSyncActivity s, boolean full) throws Exception {
        // A full sync uses FullSyncButton, otherwise SyncButton.
        click(s, full ? R.id.FullSyncButton : R.id.SyncButton);
        // Polls the screen's running field until the background sync ends.
        waitFor(() -> !s.running);
        return text(s.getWindow().getDecorView(), R.id.StatusText);
    }

    static ViewTravelSyncActivity syncScreen() {
        return open(ViewTravelSyncActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewTravelSyncActivity.class));
    }

    /** The main list's rows as "title value" (entries) or "[date]" (headers). */
    static String rows(ListActivity a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.getListAdapter().getCount(); i++) {
            View v = a.getListAdapter().getView(i, null, a.getListView());
            // Each row view carries a ViewHolder tag; viewType 2 marks a date header.
            ViewTravelMainActivity.ViewHolder h = (ViewTravelMainActivity.ViewHolder) v.getTag();
            b.append(h.viewType == 2 ? "[" + h.titleView.getText().toString().trim() + "]"
                    : h.titleView.getText() + " " + h.valueView.getText() + (h.stampView.getVisibility() == View.VISIBLE ? " *" : "")).append('\n');
        }
        return b.toString();
    }

    static ParamMap item(ListActivity a, int i) {
        return (ParamMap) a.getListAdapter().getItem(i);
    }

    static String stored(StandInServer standIn, String name) throws Exception {
        File f = new File(standIn.dataDir, DIR + name + ".txt");
        // Returns "" when the server has not written the file, so contains() checks simply fail.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** A date as the main list's header shows it, e.g. "[January 09, 2025]". */
    static String header(LocalDate d) {
        // The day is always two digits, for example 2025-03-05 becomes "[March 05, 2025]".
        return "[" + d.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + String.format(" %02d, %d]", d.getDayOfMonth(), d.getYear());
    }

    /** Taps row i of a list and returns the screen it starts. */
    static Intent tap(ListActivity a, int i) {
        // Passes the row index as both position and id.
        a.getListView().performItemClick(a.getListAdapter().getView(i, null, a.getListView()), i, i);
        return next(a);
    }

    /** Picks a day in the date dialog the button opens. */
    static void pickDate(Activity a, int button, LocalDate d) {
        click(a, button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, hence the -1.
        dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        // Confirming with the positive button delivers the date to the screen.
        dialog.getButton(YES).performClick();
        idle();
    }

    /** Syncs from the main list's sync button and goes back to the list. */
    static String syncFrom(ViewTravelMainActivity main, boolean full) throws Exception {
        click(main, R.id.syncButton);
        Intent started = next(main);
        ViewTravelSyncActivity s = open(ViewTravelSyncActivity.class, started);
        String status = sync(s, full);
        // Going back finishes the sync screen, so finish() can hand its result to the list.
        s.onBackPressed();
        finish(s, main, started);
        return status;
    }

    static void setTime(Activity a, int picker, int hour, int minute) {
        TimePicker p = a.findViewById(picker);
        // Only sets the picker's values; the screen reads them when it saves.
        p.setHour(hour);
        p.setMinute(minute);
    }

    /** The phone's camera: it sees the receipt drawn in `picture`. */
    @Implements(Camera.class)
    public static class ReceiptCamera extends ShadowCamera {
        /**
         * Static and never cleared, so each test sets it before the shot it needs.
         */
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is called, with the stored bytes; shutter and raw are
            // ignored.
            jpeg.onPictureTaken(picture, null);
        }
    }

    /** A receipt photographed: black lines of text on white, as a JPEG. */
    static byte[] receipt(String... lines) {
        // 120 px plus 70 px per line, so three lines make 330 px with baselines at 90, 160 and
        // 230.
        Bitmap b = Bitmap.createBitmap(640, 120 + 70 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setTextSize(36);
        p.setAntiAlias(true);
        for (int i = 0; i < lines.length; i++) {
            c.drawText(lines[i], 40, 90 + 70 * i, p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed at quality 90.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Takes a picture with the in-app camera the expense screen opens. */
    static void takePicture(ViewTravelNewExpenseActivity expense) {
        // Granted first so the camera button starts the picture screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(expense, R.id.takePhotoButton);
        Intent started = next(expense);
        ViewTakePictureActivity camera = open(ViewTakePictureActivity.class, started);
        ShadowSurfaceView surface = Shadow.extract(camera.cameraPreview);
        // Robolectric never creates the preview surface, so each callback gets surfaceCreated by
        // hand. The list is copied in case a callback changes it during the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(surface.getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(surface.getFakeSurfaceHolder());
        }
        // The click triggers ReceiptCamera.takePicture, and the camera screen finishes with its
        // result.
        click(camera, R.id.takePictureButton);
        finish(camera, expense, started);
    }

    @Test
    public void aSyncAfterACancelledOneStillAppliesTheServersData() throws Exception {
        ViewTravelSyncActivity s = syncScreen();
        // Clicked without idling so the cancel arrives while the first sync is still in progress.
        s.findViewById(R.id.SyncButton).performClick();
        click(s, R.id.CancelButton);
        // Waits for the cancelled run to reach full progress before starting the next one.
        waitFor(() -> ((ProgressBar) s.findViewById(R.id.ProgressBar)).getProgress() == 100);
        assertEquals(app.getString(R.string.sync_successfuly), sync(s, false));
        // Entry 90 reaching the list shows that the second sync applied the server's data.
        assertEquals("[January 10, 2025]\nOrdinario 08:00 *\n", rows(main("")));
    }
}
