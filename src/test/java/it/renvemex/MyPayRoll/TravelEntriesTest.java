/*
 * Drives the time, km and expense entry screens the way the main list starts them, using the
 * helpers and constants imported statically from TravelTest. Before each test a fresh
 * StandInServer is built by server() and a plain sync is run, so the local data already holds the
 * items and entry 90. Each test acts on widgets, reads the main list with rows(), syncs with
 * syncFrom and then checks what the server stored with stored(). The expense tests start an
 * OcrServer and put its endpoint in the mypayroll.ocr system property, clearing it again in
 * finally. Camera shots come from the ReceiptCamera shadow, which returns whatever JPEG
 * ReceiptCamera.picture holds.
 */
package it.renvemex.MyPayRoll;

import static it.renvemex.MyPayRoll.TravelTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.TimeZone;

import app.data.request.AppSettings;
import app.data.request.Base64Utils;
import app.data.request.CryptoUtils;
import app.data.request.ParamMap;
import app.data.request.SecureFileStore;
import app.data.request.TravelXml;
import stubocr.OcrServer;

/** The time, km and expense entry screens (with camera and receipt reading) as the main list starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TravelTest.ReceiptCamera.class)
public class TravelEntriesTest {
    /**
     * Replaced for every test in startServer and stopped in stopServer, so no server state carries
     * over between tests.
     */
    StandInServer standIn;
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        standIn = server();
        // The expected rows of every test include entry 90's "[January 10, 2025]" header, which
        // this first sync brings into the local data.
        sync(syncScreen(), false);
    }

    @After
    public void stopServer() {
        // JUnit runs this after failing tests too, so a failed assertion does not leave the server
        // running.
        standIn.stop();
    }

    @Test
    public void timeIsAddedAndEditedWithinTheEmploymentThenLockedOnceSent() throws Exception {
        ViewTravelMainActivity main = main("Time=MaxMonthBack:2");
        click(main, R.id.timeButton);
        Intent add = next(main);
        ViewTravelNewTimeActivity time = open(ViewTravelNewTimeActivity.class, add);
        // HIRED minus one day falls before the employment starts, so the first save is refused.
        pickDate(time, R.id.dateButton, HIRED.minusDays(1));
        setTime(time, R.id.startTimePicker, 9, 0);
        setTime(time, R.id.endTimePicker, 17, 30);
        click(time, R.id.saveButton);
        // The expected text is the resource string with its %@ placeholder replaced by HIRED in
        // English "MMM dd, yyyy" form.
        assertEquals(app.getString(R.string.messageInvalidStartDateForTimesheet)
                .replace("%@", HIRED.format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH))), message());
        pickDate(time, R.id.dateButton, TODAY);
        // With a valid date the save goes through, and finish() hands the screen's result back to
        // the list.
        click(time, R.id.saveButton);
        finish(time, main, add);
        // 09:00 to 17:30 gives 08:30 on today's row, which has no " *" because the server has not
        // stamped it yet; entry 90 below keeps its star.
        String sent = header(TODAY) + "\nOrdinario 08:30\n[January 10, 2025]\nOrdinario 08:00 *\n";
        assertEquals(sent, rows(main));

        // Row 0 is today's header, so row 1 is the entry just added.
        Intent edit = tap(main, 1);
        time = open(ViewTravelNewTimeActivity.class, edit);
        // Moving the end to 18:00 turns the total from 08:30 into 09:00.
        setTime(time, R.id.endTimePicker, 18, 0);
        click(time, R.id.saveButton);
        finish(time, main, edit);
        assertEquals(sent.replace("08:30", "09:00"), rows(main));

        assertEquals(app.getString(R.string.sync_successfuly), syncFrom(main, false));
        // After the sync the server has stamped the entry, so its row gains the " *" mark.
        assertEquals(sent.replace("08:30", "09:00 *"), rows(main));
        // The server receives start, end and total time with seconds added.
        assertTrue(stored(standIn, "travelentries").contains("StartTime=09:00:00\nEndTime=18:00:00\nTotalTime=09:00:00"));
        time = open(ViewTravelNewTimeActivity.class, tap(main, 1));
        // A stamped entry still opens, but with its save button hidden, so it cannot be changed
        // any more.
        assertEquals(View.INVISIBLE, time.findViewById(R.id.saveButton).getVisibility());

        // an entry until midnight, the end of its day, opens with its times and takes a new start
        time.finish();
        click(main, R.id.timeButton);
        add = next(main);
        time = open(ViewTravelNewTimeActivity.class, add);
        pickDate(time, R.id.dateButton, TODAY);
        setTime(time, R.id.startTimePicker, 22, 0);
        // An end of 0:00 counts as midnight at the close of the same day, so 22:00 to 0:00 makes
        // two hours.
        setTime(time, R.id.endTimePicker, 0, 0);
        click(time, R.id.saveButton);
        finish(time, main, add);
        // Rows are header, the stamped 09:00 entry, then this one.
        edit = tap(main, 2); // Ordinario 02:00
        time = open(ViewTravelNewTimeActivity.class, edit);
        setTime(time, R.id.startTimePicker, 21, 0);
        click(time, R.id.saveButton);
        finish(time, main, edit);
        // Moving the start to 21:00 keeps the midnight end, so the total becomes 03:00.
        assertEquals(sent.replace("08:30", "09:00 *\nOrdinario 03:00"), rows(main));
    }

    /**
     * Menu ConfigParams with sections split by §, settings by ; and list pairs by |. It holds OCR
     * settings, required and filtered extra data, the Fattura button with long and short labels,
     * at most two CdC items, and a required picture bounded at 1200 by 1200.
     */
    static final String EXPENSES = "Expense=OCR.Confidence:0.5;OCR.Api:demo-key;ExtraData.Required;ExtraData.isFiltered"
            + "§Button=Fattura.Show;Fattura.Kvp:F¦Fattura|R¦Ricevuta;Fattura.KvpShort:F¦Fatt.|R¦Ric.§MultiCdC=MaxElems:2"
            + "§Picture=Required;MaxWidth:1200;MaxHeight:1200";

    @Test
    public void expenseWithReceiptPhotoReadSplitAndExtraDataIsSentWithItsPicture() throws Exception {
        OcrServer ocr = new OcrServer();
        // The OCR server must be running before the property is set, because endpoint() is read
        // from the started server.
        ocr.start(0);
        System.setProperty("mypayroll.ocr", ocr.endpoint());
        standIn.write(DIR + "travel_extra_fields.txt", "Key=Coperti\nDescription1=Coperti\nDataType=TypeInteger\nEditable=true\nValue=\n"
                + "DataMinValue=1\nDataMaxValue=20\nAttrib=Pasto\n\nKey=nights\nDescription1=Notti\nDataType=TypeInteger\nEditable=true\nValue=\nAttrib=Albergo\n");
        try {
            ViewTravelMainActivity main = open(ViewTravelMainActivity.class, new Intent(app, ViewTravelMainActivity.class)
                    .putExtra("ConfigParams", EXPENSES).putExtra("AuxData1", "wsUnivTableTravelExtraFields"));
            click(main, R.id.expensesButton);
            Intent add = next(main);
            ViewTravelNewExpenseActivity expense = open(ViewTravelNewExpenseActivity.class, add);
            // The receipt is dated HIRED, always the first of a month, so after reading the day
            // label shows "01".
            ReceiptCamera.picture = receipt("BAR CENTRALE", "DATA " + HIRED.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), "TOTALE EUR 23,40");
            takePicture(expense);
            // The OCR reply arrives in the background, so the test polls until the amount appears,
            // written with a dot even though the receipt uses a comma.
            waitFor(() -> text(expense.getWindow().getDecorView(), R.id.amountEdit).equals("23.40"));
            assertEquals("01", text(expense.getWindow().getDecorView(), R.id.dayLabel));

            click(expense, R.id.fatturaButton);
            // The picker's answer is faked with code F, and the button then shows F's short label
            // from KvpShort.
            answer(expense, next(expense), new Intent().putExtra("Selected", "F"));
            assertEquals("Fatt.", text(expense.getWindow().getDecorView(), R.id.fatturaButton));
            click(expense, R.id.cdcButton);
            Intent split = next(expense);
            ViewTravelSelectCdCActivity cdc = open(ViewTravelSelectCdCActivity.class, split);
            ListAdapter rows = cdc.getListAdapter();
            // Clicks the row whose categoryName is Vendite, which is centre C1 in ITEMS.
            for (int i = 0; i < rows.getCount(); i++) {
                if ("Vendite".equals(((ParamMap) rows.getItem(i)).getString("categoryName"))) {
                    cdc.getListView().performItemClick(rows.getView(i, null, cdc.getListView()), i, i);
                }
            }
            click(cdc, R.id.cmdList);
            finish(cdc, expense, split);
            click(expense, R.id.saveButton);
            // Extra data is required by EXPENSES, so the first save is refused until Coperti is
            // filled in.
            assertEquals(app.getString(R.string.travel_expense_extra_missing), message());
            // the meal's extra field; the hotel's is left out
            click(expense, R.id.extraButton);
            Intent extra = next(expense);
            ViewUniversalTableTravelExtraData fields = open(ViewUniversalTableTravelExtraData.class, extra);
            waitFor(() -> fields.getListAdapter() != null && fields.getListAdapter().getCount() == 1);
            // Row 0 is Coperti, and it gets the value 2, inside its 1 to 20 range.
            edit(fields, tap(fields, 0), "2");
            click(fields, R.id.universaltable_submit_button);
            finish(fields, expense, extra);
            click(expense, R.id.saveButton);
            finish(expense, main, add);
            // The row is filed under the receipt's date (HIRED) and the category default Pasti,
            // with the amount shown using a comma.
            assertTrue(rows(main), rows(main).startsWith(header(HIRED) + "\nPasti EUR 23,40\n"));

            assertEquals(app.getString(R.string.sync_successfuly), syncFrom(main, false));
            String sent = stored(standIn, "travelentries");
            // The whole amount goes to C1 (100), and the extra field travels as key¦value.
            assertTrue(sent, sent.contains("Value=23.40") && sent.contains("Fattura=F") && sent.contains("CDC=C1=100") && sent.contains("Extra=Coperti¦2\n"));
            // Row 0 is HIRED's header, so row 1 is the new expense.
            String code = item(main, 1).getString("expenseCode");
            // Keeps only the non-space value after "Picture=" in the stored upload.
            String picture = stored(standIn, "travelpictures").replaceAll("(?s).*Picture=(\\S+).*", "$1");
            // The upload must equal the locally kept JPEG once it is Base64-decoded and decrypted
            // with the app's cipher.
            assertArrayEquals(SecureFileStore.readBytesNested("MyTravel", TravelXml.formatCode(code) + ".jpeg"),
                    CryptoUtils.decryptBytes(Base64Utils.decode(picture), AppSettings.getCipher()));
        } finally {
            ocr.stop();
            // Clearing the property stops later tests from reaching the stopped OCR server.
            System.clearProperty("mypayroll.ocr");
        }
    }

    @Test
    public void kmAreKeyedWithTheirRouteAndCountInTheRefundList() throws Exception {
        // Yearly distance is required here, but the default vehicle already has 15000, so the km
        // screen opens without asking.
        ViewTravelMainActivity main = main("Km=YearlyDistance:Required");
        click(main, R.id.kmButton);
        Intent add = next(main);
        ViewTravelKmActivity km = open(ViewTravelKmActivity.class, add);
        Button vehicle = km.findViewById(R.id.btn_select_vehicle);
        assertEquals("Auto propria", vehicle.getText().toString());
        assertNotNull(vehicle.getCompoundDrawables()[0]);
        // The budget line shows the vehicle's YearlyDistance from ITEMS.
        assertEquals("15000 km", text(km.getWindow().getDecorView(), R.id.yearbudgettext));
        // Keypad digits are typed in order, building 125.
        for (int key : new int[] {R.id.keypad_1, R.id.keypad_2, R.id.keypad_5}) {
            click(km, key);
        }
        click(km, R.id.btn_select_route);
        Intent route = next(km);
        ViewTravelKmTextAndTableActivity routes = open(ViewTravelKmTextAndTableActivity.class, route);
        ((EditText) routes.findViewById(R.id.value_edit)).setText("Milano - Torino ");
        click(routes, R.id.closeButton);
        finish(routes, km, route);
        click(km, R.id.btnRecord);
        finish(km, main, add);
        assertTrue(rows(main), rows(main).startsWith(header(TODAY) + "\nMilano - Torino 125 km\n"));
        assertEquals(app.getString(R.string.sync_successfuly), syncFrom(main, false));

        // nothing in the app starts the refund disclaimer: it is opened as it is
        ViewTravelKmDisclaimerActivity disclaimer = open(ViewTravelKmDisclaimerActivity.class, new Intent(app, ViewTravelKmDisclaimerActivity.class));
        click(disclaimer, R.id.disclaimerButton);
        ViewUniversalTableActivity refunds = open(ViewUniversalTableActivity.class, next(disclaimer));
        // Waits for the refund table to load its two rows in the background.
        waitFor(() -> refunds.getListAdapter() != null && refunds.getListAdapter().getCount() == 2);
        ParamMap car = (ParamMap) refunds.getListAdapter().getItem(0);
        // 125 km at the vehicle's KmRefund of 0.35 gives 43.75, shown with a decimal comma.
        assertEquals("125 km × 0,35 €/km 43,75", car.getString("Description2") + " " + car.getString("Value"));
    }

    @Test
    public void theClientStampIsTheLocalTimeOnTheTwentyFourHourClock() throws Exception {
        // a zone where it is now mid-afternoon
        TimeZone zone = TimeZone.getDefault();
        // Picks a whole-hour offset in -12..+11 that makes local time about 15:00. For example, at
        // 03 UTC floorMod(24, 24) - 12 = -12, and 03 - 12 gives 15:00 the day before; at 10 UTC it
        // is 17 - 12 = +5, giving 15:00. In the afternoon a 12-hour stamp would be twelve hours
        // off.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(Math.floorMod(15 - OffsetDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12)));
        try {
            ViewTravelMainActivity main = main("");
            addTime(main);
            assertEquals(app.getString(R.string.sync_successfuly), syncFrom(main, false));
            String stamp = stored(standIn, "travelentries").replaceAll("(?s).*TimeStampClient=(\\S+).*", "$1");
            // The stamp must parse with its offset and lie within ten minutes of now, which a 03
            // in place of 15 would fail.
            assertTrue(stamp, Math.abs(Duration.between(OffsetDateTime.parse(stamp), OffsetDateTime.now()).toMinutes()) < 10);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aDatePickedBeforeTheReceiptIsReadStays() throws Exception {
        OcrServer ocr = new OcrServer();
        ocr.start(0);
        System.setProperty("mypayroll.ocr", ocr.endpoint());
        try {
            ViewTravelMainActivity main = main("Expense=OCR.Confidence:0.5;OCR.Api:demo-key");
            click(main, R.id.expensesButton);
            Intent add = next(main);
            ViewTravelNewExpenseActivity expense = open(ViewTravelNewExpenseActivity.class, add);
            LocalDate picked = TODAY.minusDays(1);
            // Yesterday is picked before the photo, and the receipt carries a different date
            // (HIRED).
            pickDate(expense, R.id.dateButton, picked);
            ReceiptCamera.picture = receipt("DATA " + HIRED.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), "TOTALE EUR 23,40");
            takePicture(expense);
            waitFor(() -> text(expense.getWindow().getDecorView(), R.id.amountEdit).equals("23.40"));
            click(expense, R.id.saveButton);
            finish(expense, main, add);
            // The row sits under the picked day, so the receipt's date did not replace the choice
            // the user had already made.
            assertTrue(rows(main), rows(main).startsWith(header(picked) + "\nPasti EUR 23,40\n"));
        } finally {
            // Stopped in finally so a failed wait does not leave the OCR server running.
            ocr.stop();
            System.clearProperty("mypayroll.ocr");
        }
    }
}
