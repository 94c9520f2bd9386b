/*
 * Exercises the generic table screen with its editors, pickers, documents, two-factor lock,
 * offline cache and filter screen, against data files written to the StandInServer. A test opens a
 * table with an intent shaped like the one a nested row builds, taps rows with MenuTest.click, and
 * takes each screen the table started for result with child. It drives that screen, then feeds the
 * result back with done. Submissions run in the background, so they are checked by polling, with
 * waitFor, the file the server stored for the user. The remaining helpers build request rows, read
 * row fields and read a row's checkmark drawable.
 */
package it.renvemex.MyPayRoll;

import static it.renvemex.MyPayRoll.MenuTest.click;
import static it.renvemex.MyPayRoll.MenuTest.find;
import static it.renvemex.MyPayRoll.MenuTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import app.data.request.AppSettings;
import app.data.request.ParamMap;

@RunWith(RobolectricTestRunner.class)
public class TableTest {
    private StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        standIn = new StandInServer();
        standIn.logIn();
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    /** The nested table a row with DataType UniversalTable opens (the intent ViewUniversalTableActivity builds). */
    static Intent table(String params) {
        // In these tests the first part of params names the data file: "form|#operationType#"
        // loads the rows written to utable_form.txt.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ViewUniversalTableActivity.class)
                .putExtra("configType", "TableViewTemplate01").putExtra("setTitle", "T").putExtra("method", "wsUnivTable").putExtra("params", params);
    }

    /**
     * Sets up the activity and waits until its adapter holds at least one row. If no rows arrive,
     * it returns after the waitFor timeout and leaves the caller's assertions to fail.
     */
    static <T extends ListActivity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T a = Robolectric.buildActivity(type, intent).setup().get();
        waitFor(() -> a.getListAdapter().getCount() > 0);
        return a;
    }

    /** Starts what the parent started, lets the test drive it, and hands its result back. */
    static <T extends Activity> T child(Activity parent, Class<T> type) {
        // Pops the parent's next launch for result, so each call consumes one. The class check
        // reports a wrong screen before any cast.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The child is built from the very intent the parent started, so it sees every extra the
        // parent set.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Idles first so the child's finish has run, and requires that it finished. It then delivers
     * the child's result code and data to the parent for the request recorded with that intent,
     * and idles again so the parent's handling completes.
     */
    static void done(Activity parent, Activity c) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());
        shadowOf(parent).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String value(ListActivity a, String key, String field) {
        // Reads one field from the first non-header row with this key.
        return ((ParamMap) a.getListAdapter().getItem(find(a, key))).getString(field);
    }

    /**
     * Reads the server's saved copy at users/<USER>/<name>.txt as UTF-8. It returns an empty
     * string while the file does not exist, so waitFor can poll it before the first save. Wrapping
     * the IOException unchecked lets it be called inside a BooleanSupplier.
     */
    String stored(String name) {
        File f = new File(standIn.dataDir, "users/" + StandInServer.USER + "/" + name + ".txt");
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void editorsWriteEachTypeAndSubmitStoresTheTable() throws Exception {
        // SubmitWsParamsKeys names the submitted rows with #key# markers; when is not among them.
        standIn.write("utable_form.txt", "SubmitButtonCaption=Save\nSubmitWsParamsKeys=form|#operationType#|#name#|#mail#|#age#|#note#|#day#|#hour#|#total#|#terms#\n"
                + "DeleteButtonCaption=Delete\nDeleteConfirmationAlert=Delete all?\nOnUpdate.AlertAfterParsing=Saved\n\n"
                + "Key=name\nGroupKey=a\nGroupTitle=Person\nDataType=TypeString\nEditable=True\nDataMinLen=2\nDataMaxLen=20\nDataEditDisclaimer=Privacy\nValue=\n\n"
                + "Key=mail\nGroupKey=a\nDataType=TypeEmail\nEditable=True\nDataMinLen=0\nDataMaxLen=60\nValue=\n\n"
                + "Key=age\nGroupKey=a\nDataType=TypeInteger\nEditable=True\nDataMinValue=18\nDataMaxValue=99\nValue=\n\n"
                + "Key=note\nGroupKey=b\nGroupTitle=Other\nDataType=TypeMemo\nEditable=True\nDataMinLen=0\nDataMaxLen=200\nValue=\n\n"
                + "Key=day\nGroupKey=b\nDataType=TypeDate\nEditable=True\nValue=20240105\n\n"
                + "Key=when\nGroupKey=b\nDataType=TypeDateTime\nEditable=True\nValue=20240105093000\n\n"
                + "Key=hour\nGroupKey=b\nDataType=TypeTime\nEditable=True\nValue=093000\n\n"
                + "Key=total\nGroupKey=b\nDataType=TypeTotalTime\nEditable=True\nValue=020000\n\n"
                + "Key=terms\nGroupKey=b\nDataType=TypeDisclaimerAcceptance\nEditable=True\nDataEditDisclaimer=Terms\nValue=\n");
        ViewUniversalTableActivity t = open(ViewUniversalTableActivity.class, table("form|#operationType#"));
        assertEquals(11, t.getListAdapter().getCount()); // two group headers
        // A GroupTitle header shows the title upper-cased and prefixed by a newline, a carriage
        // return and two spaces: Person becomes "\n\r  PERSON".
        assertEquals("\n\r  PERSON", ((TextView) t.getListAdapter().getView(0, null, t.getListView())
                .findViewById(R.id.cellUniversalTableHeader_name)).getText().toString());

        // the text editor first asks to accept its disclaimer; declining closes it
        click(t, find(t, "name"));
        ViewUniversalTableEditActivity2 edit = child(t, ViewUniversalTableEditActivity2.class);
        // Answers the editor's disclaimer request directly, without building that screen, and the
        // cancel finishes the editor.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(edit.isFinishing());

        String[][] typed = {{"name", "Mario"}, {"mail", "m@x.it"}, {"age", "42"}, {"note", "Long note, 10$ \\ 2"}}; // "$" and "\" are plain text
        for (String[] k : typed) {
            click(t, find(t, k[0]));
            edit = child(t, ViewUniversalTableEditActivity2.class);
            if (k[0].equals("name")) { // accepting the disclaimer (the older editor in mode 700) keeps the editor open
                ViewUniversalTableEditActivity disclaimer = child(edit, ViewUniversalTableEditActivity.class);
                disclaimer.findViewById(R.id.button1).performClick();
                // Passes the accepted disclaimer's result back to the text editor rather than to
                // the table.
                done(edit, disclaimer);
                assertTrue(!edit.isFinishing());
            }
            if (k[0].equals("age")) { // out of its range the number is refused
                ((EditText) edit.findViewById(R.id.inputText)).setText("5");
                edit.findViewById(R.id.acceptButton).performClick();
                assertTrue(!edit.isFinishing());
            }
            ((EditText) edit.findViewById(R.id.inputText)).setText(k[1]);
            edit.findViewById(R.id.acceptButton).performClick();
            done(t, edit);
            assertEquals(k[1], value(t, k[0], "Value"));
        }
        click(t, find(t, "day"));
        edit = child(t, ViewUniversalTableEditActivity2.class);
        ((DatePicker) edit.findViewById(R.id.datePicker)).updateDate(2024, 1, 20);
        edit.findViewById(R.id.dateTimeAcceptButton).performClick();
        done(t, edit);
        // These rows are accepted with their preset values, so hour stays 093000 and total stays
        // 020000 in the saved file.
        for (String k : new String[] {"when", "hour", "total"}) {
            click(t, find(t, k));
            edit = child(t, ViewUniversalTableEditActivity2.class);
            edit.findViewById(R.id.dateTimeAcceptButton).performClick();
            done(t, edit);
        }
        // Accepting the disclaimer row gives it the value 1.
        click(t, find(t, "terms"));
        edit = child(t, ViewUniversalTableEditActivity2.class);
        edit.findViewById(R.id.acceptButton).performClick();
        done(t, edit);

        t.findViewById(R.id.universaltable_submit_button).performClick();
        waitFor(() -> !stored("utable_form").isEmpty());
        String saved = stored("utable_form");
        // Each value must appear as a whole line "Value=...\n". This also checks that the $ and
        // the backslash in the note are saved unchanged.
        for (String v : new String[] {"Mario", "m@x.it", "42", "Long note, 10$ \\ 2", "20240220", "093000", "020000", "1"}) {
            assertTrue(v, saved.contains("Value=" + v + "\n"));
        }
        // The OnUpdate.AlertAfterParsing text is shown once the save is answered.
        waitFor(() -> alert() != null);
        assertEquals("Saved", shadowOf(alert()).getMessage().toString());
        alert().dismiss();

        // Delete first shows the DeleteConfirmationAlert text. Confirming it rewrites the stored
        // table without the entered values, the disclaimer's 1 included.
        t.findViewById(R.id.universaltable_delete_button).performClick();
        assertEquals("Delete all?", shadowOf(alert()).getMessage().toString());
        alert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !stored("utable_form").contains("Mario"));
        assertTrue(!stored("utable_form").contains("Value=1\n"));
    }

    /**
     * Returns the latest alert only while it is showing, else null, so a dismissed dialog is never
     * handed back to a waitFor or a button press.
     */
    static android.app.AlertDialog alert() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    @Test
    public void pickersLookupsAndValidationReload() throws Exception {
        // kind asks the server to validate its choice, and row which is shown only when kind is O.
        // A city entry such as LT=Latina#Lazio pairs a code with a description and, after #, its
        // group. dept loads its choices through the lookup named depts, which is answered from
        // lookup_depts.txt.
        standIn.write("utable_kinds.txt", "SubmitButtonCaption=Save\nSubmitWsParamsKeys=kinds|#operationType#|#kind#|#city#|#dept#\n\n"
                + "Key=kind\nDataType=TypeKeyValuePair\nEditable=True\nDataTableListOfValues=E=Employee|O=Other\nSubmitForValidation=True\nValueFK=\nValue=\n\n"
                + "Key=which\nVisibleWhen=kind=O\nDataType=TypeString\nEditable=True\nValue=\n\n"
                + "Key=city\nDataType=TypeKeyValuePairGrouped\nDataTableCanSearch=true\nEditable=True\nDataTableListOfValues=RM=Roma#Lazio|LT=Latina#Lazio|MI=Milano#Lombardia\nValueFK=\nValue=\n\n"
                + "Key=dept\nDataType=TypeTable\nEditable=True\nDataTableTitle=Department\nDataTableWsAction=wsUnivTableLookup\nDataTableWsActionParams=depts\nValueFK=D1\nValue=Sales\n");
        standIn.write("lookup_depts.txt", "Key=D1\nDescription=Sales\n\nKey=D2\nDescription=Accounting\n");
        ViewUniversalTableActivity t = open(ViewUniversalTableActivity.class, table("kinds|#operationType#"));
        // which is hidden while kind is empty, so three of the four rows show.
        assertEquals(3, t.getListAdapter().getCount());

        // a plain key/value picker; its row asks the server to validate, which then shows the row "which"
        click(t, find(t, "kind"));
        ViewKvpTableActivity kvp = child(t, ViewKvpTableActivity.class);
        assertEquals(2, kvp.getListAdapter().getCount());
        // Position 1 is O=Other. The validation round trip then shows which, and the count reaches
        // 4.
        click(kvp, 1);
        done(t, kvp);
        waitFor(() -> t.getListAdapter().getCount() == 4);
        assertEquals("Other", value(t, "kind", "Value"));

        // grouped and searchable
        click(t, find(t, "city"));
        ViewKvpTableActivityWithSearch search = child(t, ViewKvpTableActivityWithSearch.class);
        assertEquals(5, search.getListAdapter().getCount()); // two group headers
        ((EditText) search.findViewById(R.id.searchbox)).setText("lat");
        assertEquals(2, search.getListAdapter().getCount());
        click(search, 1);
        done(t, search);
        assertEquals("LT", value(t, "city", "ValueFK"));

        // a lookup the server answers (480), opened on the row's current choice
        click(t, find(t, "dept"));
        // The picker starts only after the lookup has been answered. peek waits for the launch
        // without consuming it, so child can still take it.
        waitFor(() -> shadowOf(t).peekNextStartedActivityForResult() != null);
        kvp = child(t, ViewKvpTableActivity.class);
        // The picker receives the row's current ValueFK, D1, as Key and shows row 0 checked. Its
        // title is DataTableTitle after the MyPayRoll prefix.
        assertEquals("D1", kvp.getIntent().getStringExtra("Key"));
        assertEquals("MyPayRoll - Department", kvp.getTitle().toString());
        assertEquals(R.drawable.icon_accessory_checkmark_on, shadowOf(((android.widget.ImageView) kvp.getListAdapter()
                .getView(0, null, kvp.getListView()).findViewById(R.id.icon_simple)).getDrawable()).getCreatedFromResId());
        // Position 1 is D2, Accounting.
        click(kvp, 1);
        done(t, kvp);
        assertEquals("Accounting", value(t, "dept", "Value"));

        t.findViewById(R.id.universaltable_submit_button).performClick();
        waitFor(() -> stored("utable_kinds").contains("ValueFK=D2"));
        // Each choice is saved as its ValueFK line directly followed by its Value line.
        assertTrue(stored("utable_kinds").contains("ValueFK=O\nValue=Other"));
        assertTrue(stored("utable_kinds").contains("ValueFK=LT\nValue=Latina"));
    }

    /**
     * Returns the resource id of the accessory drawable on the first row with this key, so it can
     * be compared with the checkmark on and off ids.
     */
    static int checkmark(ListActivity a, String key) {
        return shadowOf(((android.widget.ImageView) a.getListAdapter().getView(find(a, key), null, a.getListView())
                .findViewById(R.id.cellUniversalTable_accessory)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void nestedTablesSelectAndHandBackTheirChoice() throws Exception {
        // items takes several choices, with keys joined by § and starting as A and C. size takes
        // one choice, and DataTableSubmitOnSelection makes it return as soon as a row is tapped.
        standIn.write("utable_order.txt", "SubmitButtonCaption=Save\nSubmitWsParamsKeys=order|#operationType#|#items#|#size#\n\n"
                + "Key=items\nDataType=UniversalTableMultiKey\nEditable=True\nMethod=wsUnivTable\nParamsKeys=pick|#operationType#\nValueFK=A\u00a7C\nValue=\n\n"
                + "Key=size\nDataType=UniversalTableMonoKey\nEditable=True\nMethod=wsUnivTable\nParamsKeys=sizes|#operationType#\nDataTableSubmitOnSelection=true\nValueFK=M\nValue=\n");
        String rows = "";
        // All three rows share Key item and differ only by KeyMultiselect A, B and C, so find on
        // item always returns the A row.
        for (String k : new String[] {"A", "B", "C"}) rows += "\n\nKey=item\nKeyMultiselect=" + k + "\nDescription1=" + k + "\nDataType=TypeSelectableBoolean\nEditable=True\nValue=";
        standIn.write("utable_pick.txt", "SubmitButtonCaption=OK\nSubmitInDelegate=true\nSelectAllButton=true\nSubmitWsParamsKeys=##item##" + rows);
        // The sizes rows reuse these with A renamed to M, so the keys are M, B and C, and the
        // preset choice M is row 0.
        standIn.write("utable_sizes.txt", "SubmitButtonCaption=OK\nSubmitInDelegate=true\nSubmitWsParamsKeys=##item##" + rows.replace("Key=item\nKeyMultiselect=A", "Key=item\nKeyMultiselect=M"));
        ViewUniversalTableActivity t = open(ViewUniversalTableActivity.class, table("order|#operationType#"));

        click(t, find(t, "items"));
        ViewUniversalTableActivity pick = child(t, ViewUniversalTableActivity.class);
        waitFor(() -> pick.getListAdapter().getCount() == 3);
        int on = R.drawable.icon_accessory_checkmark_on, off = R.drawable.icon_accessory_checkmark_off;
        // Row A starts checked because A is in the parent's ValueFK.
        assertEquals(on, checkmark(pick, "item"));
        // Checking B selects all three, since A and C came from the preset, so the button now
        // offers to unselect all.
        click(pick, 1);
        android.widget.Button all = pick.findViewById(R.id.universaltable_select_all);
        assertEquals(pick.getString(R.string.table_title_unselect_all), all.getText().toString());
        // The first press clears every row and the second selects every row again. Tapping C then
        // leaves A and B, handed back as A§B.
        all.performClick();
        assertEquals(off, checkmark(pick, "item"));
        all.performClick();
        click(pick, 2); // C off again
        pick.findViewById(R.id.universaltable_submit_button).performClick();
        done(t, pick);
        assertEquals("A\u00a7B", value(t, "items", "ValueFK"));
        // The parent row shows how many choices were made.
        assertEquals("2 selezionati", ((TextView) t.getListAdapter().getView(find(t, "items"), null, t.getListView())
                .findViewById(R.id.cellUniversalTable_value)).getText().toString());

        // one choice only, handed back as soon as it is made
        click(t, find(t, "size"));
        ViewUniversalTableActivity size = child(t, ViewUniversalTableActivity.class);
        waitFor(() -> size.getListAdapter().getCount() == 3);
        // Position 2 is C. Tapping it hands the choice back without the submit button.
        click(size, 2);
        done(t, size);
        assertEquals("C", value(t, "size", "ValueFK"));

        t.findViewById(R.id.universaltable_submit_button).performClick();
        waitFor(() -> stored("utable_order").contains("ValueFK=C"));
        assertTrue(stored("utable_order").contains("ValueFK=A\u00a7B"));
    }

    /**
     * Encodes an 8x8 RGB image as JPEG through ImageIO, giving real image bytes for the camera and
     * gallery answers.
     */
    static byte[] jpeg() throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Acts as the camera app: writes a photo where the capture intent's FileProvider URI points, then answers OK. */
    static void camera(Activity a) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        android.net.Uri out = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme()); // a camera app can write no file: URI into the app's files
        // the provider's one path, <files-path name="files" path="."/>
        Files.write(new File(a.getFilesDir(), out.getPath().substring("/files/".length())).toPath(), jpeg());
        // Answers OK with no data intent, so the table must read the photo from the file it named
        // in EXTRA_OUTPUT.
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void documentsLinksCallsAttachmentsAndPictures() throws Exception {
        // Grants camera and image-reading permissions up front so no permission request comes
        // between a tap and its picker.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_MEDIA_IMAGES);
        standIn.write("files/guide.pdf", "%PDF-1.4 guide");
        standIn.write("files/page.html", "<html>page</html>");
        // CustomCommandAfterParsing holds four commands separated by |.
        // ^^CustomCommandParamAfterParsing^^ takes that field's value docs, which saveparameter
        // stores under lastTable.
        standIn.write("utable_docs.txt", "SubmitButtonCaption=Send\nSubmitWsParamsKeys=docs|#operationType#|#receipt#|#scan#|#photo#\n"
                + "CustomCommandAfterParsing=saveparameter->lastTable=^^CustomCommandParamAfterParsing^^|clipboard->IT60X054|flushdashboardtimestamp|openurl->Url=http://help.example,UrlTitle=Help\n"
                + "CustomCommandParamAfterParsing=docs\n\n"
                + "Key=guide\nDataType=TypeDocument\nEditable=True\nMethod=wsUnivTableDocument\nParamsKeys=guide.pdf\nDocumentFileExtension=pdf\nDocumentFileName=guide.pdf\n\n"
                + "Key=page\nDataType=TypeDocument\nEditable=True\nMethod=wsUnivTableDocument\nParamsKeys=page.html\nDocumentFileExtension=html\n\n"
                + "Key=site\nDataType=TypeUrl\nEditable=True\nUrl=http://site.example\n\nKey=ext\nDataType=TypeUrl|ExternalBrowser\nEditable=True\nUrl=http://ext.example\n\n"
                + "Key=call\nDataType=TypeLaunchPhoneCall\nEditable=True\nParamsKeys=+39 (06) 1234\n\n"
                + "Key=receipt\nDataType=TypeAttachment\nEditable=True\nDataPictureMaxWidth=100\nDataPictureMaxHeight=100\nValue=\n\n"
                + "Key=scan\nDataType=TypeAttachment\nEditable=True\nDataPictureMaxWidth=100\nDataPictureMaxHeight=100\nValue=\n\n"
                + "Key=photo\nDataType=TypePicture\nEditable=True\nDataPictureMaxWidth=100\nDataPictureMaxHeight=100\nValue=\n");
        // Starts from a non-zero last sync time, so the check below shows that
        // flushdashboardtimestamp reset it to 0.
        AppSettings.setLastSyncTime(5L);
        ViewUniversalTableActivity t = open(ViewUniversalTableActivity.class, table("docs|#operationType#"));
        // the commands after parsing
        assertEquals("docs", app.data.request.AppUtils.getPrefString(t, "lastTable"));
        assertEquals("IT60X054", ((android.content.ClipboardManager) t.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(0L, AppSettings.getLastSyncTime());
        // openurl started a screen for result carrying the Url extra.
        assertEquals("http://help.example", shadowOf(t).getNextStartedActivityForResult().intent.getStringExtra("Url"));

        click(t, find(t, "guide"));
        // The document is fetched first, so the viewer starts later. The pdf goes to
        // ViewPdfPlugActivity with FileToOpen set to its DocumentFileName.
        waitFor(() -> shadowOf(t).peekNextStartedActivityForResult() != null);
        Intent pdf = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(ViewPdfPlugActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("guide.pdf", pdf.getStringExtra("FileToOpen"));
        click(t, find(t, "page"));
        waitFor(() -> shadowOf(t).peekNextStartedActivityForResult() != null);
        assertEquals(ViewWebBrowserActivity.class.getName(), shadowOf(t).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(t, find(t, "site"));
        assertEquals("http://site.example", shadowOf(t).getNextStartedActivityForResult().intent.getStringExtra("Url"));
        // The ExternalBrowser suffix on the type opens the address with ACTION_VIEW instead of the
        // in-app browser.
        click(t, find(t, "ext"));
        Intent ext = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW + " http://ext.example", ext.getAction() + " " + ext.getData());
        // A call asks for confirmation first, and the number is dialled with spaces and brackets
        // removed: +39 (06) 1234 becomes tel:+39061234.
        click(t, find(t, "call"));
        alert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:+39061234", shadowOf(t).getNextStartedActivityForResult().intent.getData().toString());

        // attachment from the camera, attachment from the gallery, picture from the camera
        click(t, find(t, "receipt"));
        // Item 2 of the attachment source dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        camera(t);
        // An attachment value has the form ~False~<Base64 text>~jpg, ending with the file
        // extension.
        assertTrue(value(t, "receipt", "Value").matches("~False~[A-Za-z0-9+/=\\s]+~jpg"));
        click(t, find(t, "scan"));
        // Item 1 is the gallery, answered below with a file URI to a temporary JPEG.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(t).getNextStartedActivityForResult();
        File picked = File.createTempFile("pick", ".jpg");
        Files.write(picked.toPath(), jpeg());
        shadowOf(t).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        assertTrue(value(t, "scan", "Value").matches("~False~[A-Za-z0-9+/=\\s]+~jpg"));
        click(t, find(t, "photo"));
        camera(t);
        // A picture value is only checked to be longer than 20 characters.
        assertTrue(value(t, "photo", "Value").length() > 20);

        t.findViewById(R.id.universaltable_submit_button).performClick();
        waitFor(() -> stored("utable_docs").contains("~jpg"));
    }

    @Test
    public void rowsGrantedTwoFactorOpenOnlyAfterTheCodeIsVerified() throws Exception {
        // Gives the user the one-time code that the verify screen must accept.
        standIn.write("users/" + StandInServer.USER + "/user.txt", "password=" + StandInServer.PASSWORD + "\notp=482913\n");
        standIn.write("utable_secure.txt", "Key=salary\nGrant=2FA\nDataType=UniversalTable\nEditable=True\nMethod=wsUnivTable\nParamsKeys=pay|#operationType#\n");
        // Copies the verify table from stubs/data, a path resolved against the working directory.
        standIn.write("utable_verify2fa.txt", new String(Files.readAllBytes(new File("stubs/data/utable_verify2fa.txt").toPath()), "UTF-8"));
        // Removes any stored Menu2FAToken so the Grant=2FA row starts locked.
        app.data.request.LoginPrefs.removePreference(org.robolectric.RuntimeEnvironment.getApplication(), "Menu2FAToken");
        ViewUniversalTableActivity t = open(ViewUniversalTableActivity.class, table("secure|#operationType#"));
        android.view.View lock = t.getListAdapter().getView(0, null, t.getListView()).findViewById(R.id.cellUniversalTable_locker);
        assertEquals(android.view.View.VISIBLE, lock.getVisibility());

        // Tapping a locked row opens the verify table, method wsUnivTableVerify2FAitem, instead of
        // the row's own table.
        click(t, 0);
        Intent verify = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals("wsUnivTableVerify2FAitem", verify.getStringExtra("method"));
        ViewUniversalTableWithHeaderEdit v = open(ViewUniversalTableWithHeaderEdit.class, verify);
        ((EditText) v.findViewById(R.id.tableHeaderTextEdit)).setText("482913");
        v.findViewById(R.id.universaltable_submit_button).performClick();
        // The right code finishes the verify screen and stores a Menu2FAToken.
        waitFor(v::isFinishing);
        assertTrue(app.data.request.LoginPrefs.hasMenu2FAToken(t));

        // With the token stored, the same row opens its nested table and its lock is hidden.
        click(t, 0);
        assertEquals(ViewUniversalTableActivity.class.getName(), shadowOf(t).getNextStartedActivityForResult().intent.getComponent().getClassName());
        lock = t.getListAdapter().getView(0, null, t.getListView()).findViewById(R.id.cellUniversalTable_locker);
        assertEquals(android.view.View.INVISIBLE, lock.getVisibility());
    }

    @Test
    public void offlineTheTableAndItsLookupComeFromTheCache() throws Exception {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // what a saving 2010 / 2030 parse leaves in Temp/universaltable.xml and Temp/kvptable.xml
        new app.data.request.XmlResponseParser(app, "<Root><UniversalTableType><SubmitButtonCaption>Save</SubmitButtonCaption><Items><Item><Key>dept</Key>"
                + "<DataType>TypeTable</DataType><Editable>True</Editable><DataTableWsAction>wsUnivTableLookup</DataTableWsAction>"
                + "<ValueFK>D1</ValueFK><Value>Sales</Value></Item></Items></UniversalTableType></Root>", 2010, true);
        new app.data.request.XmlResponseParser(app, "<Root><KeyValuePair><Items><Item><Key>D1</Key><Description>Sales</Description></Item>"
                + "<Item><Key>D2</Key><Description>Accounting</Description></Item></Items></KeyValuePair></Root>", 2030, true);
        // Removes the active network so the screen cannot load online and has to use the cached
        // parse results.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        ViewUniversalTableActivity t = open(ViewUniversalTableActivity.class, table("kinds|#operationType#"));
        assertEquals("Sales", value(t, "dept", "Value"));
        assertEquals(android.view.View.VISIBLE, t.findViewById(R.id.universaltable_submit_button).getVisibility());
        // Row 0, dept, opens its lookup from the cache with both items.
        click(t, 0);
        ViewKvpTableActivity kvp = child(t, ViewKvpTableActivity.class);
        assertEquals(2, kvp.getListAdapter().getCount());
    }

    /**
     * Builds a ParamMap from alternating key and value arguments and returns its toMap() string,
     * the form the filter screen reads from its array-list extras. An odd argument count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    static String row(String... kv) {
        ParamMap m = new ParamMap();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m.toMap();
    }

    @Test
    public void filterScreenEditsEachKindAndReturnsItsValues() throws Exception {
        // One filter row of each kind: two dates, a switch, a numeric text field and a picker
        // whose choices come from KVParray1.
        java.util.ArrayList<String> rows = new java.util.ArrayList<>(java.util.Arrays.asList(row("Title", "From", "Type", "Date", "Value", "EMPTY"),
                row("Title", "To", "Type", "Date", "Value", "TODAY"), row("Title", "Read", "Type", "Switch", "Value", "false"),
                row("Title", "Year", "Type", "Text", "Value", "", "Keyboard", "Number"), row("Title", "Ordinary", "Type", "PickerKVP", "Value", "ORD")));
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ViewFilterActivity.class).putExtra("setTitle", "Payslips")
                .putStringArrayListExtra("DataSourceOriginal", rows).putStringArrayListExtra("KVParray1",
                        new java.util.ArrayList<>(java.util.Arrays.asList(row("Key", "ORD", "Description", "Ordinary"), row("Key", "TRD", "Description", "13th"))));
        // A plain Activity is the caller, so the filter is started for result and child can take
        // it from that caller.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        caller.startActivityForResult(intent, 7001);
        ViewFilterActivity f = child(caller, ViewFilterActivity.class);
        assertEquals(5, f.getListAdapter().getCount());

        // Tapping the switch turns false to true. Tapping Year opens a text dialog, where 2024 is
        // typed and confirmed.
        click(f, 2);
        click(f, 3);
        ((EditText) shadowOf(alert()).getView()).setText("2024");
        alert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(f, 4);
        ViewKvpTableActivity kvp = child(f, ViewKvpTableActivity.class);
        // Position 1 is TRD, whose description 13th then shows as the row's subtitle.
        click(kvp, 1);
        done(f, kvp);
        assertEquals("13th", ((TextView) f.getListAdapter().getView(4, null, f.getListView()).findViewById(R.id.subtitle)).getText().toString());

        // Going back asks whether to apply, and confirming returns the values to the caller.
        f.onBackPressed();
        alert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        done(caller, f);
        // From stays EMPTY and comes back as an empty string, while TODAY comes back as today's
        // date in yyyyMMdd.
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        assertEquals(java.util.Arrays.asList("", today, "true", "2024", "TRD"), shadowOf(f).getResultIntent().getStringArrayListExtra("Values"));
    }
}
