/*
 * Drives the document screens under Robolectric against a StandInServer that is started and logged
 * in before each test: document and payslip lists with their filters, the PDF and web viewers,
 * contracts, the employment picker, the log and the print page. Each test first writes the
 * server's data files, then builds one activity with the Intent its caller would send. It waits
 * through await, which keeps idling the main looper so that callbacks from background loads get to
 * run. Started activities are caught with getNextStartedActivity and answered with receiveResult,
 * so each screen runs alone rather than as part of a chain. The helpers turn list rows, taps,
 * filter answers and the encrypted file store into plain values that the tests can assert on.
 */
package it.renvemex.MyPayRoll;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.data.request.AppSettings;
import app.data.request.CryptoUtils;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;
import app.data.request.XmlResponseParser;

/** Documents, payslips, viewers, contracts, employment choice, log and cloud print against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Prefix of the logged-in user's data folder on the server; lists written under it, such as
     * documents.txt, are served only to StandInServer.USER.
     */
    private static final String U = "users/" + StandInServer.USER + "/";
    /**
     * Bytes served as files/doc.pdf; every copy the app downloads, keeps, shares or reads back is
     * compared with them.
     */
    private static final String PDF = "%PDF-1.4 stand-in document";
    private final Context app = RuntimeEnvironment.getApplication();
    private StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        // A new server for each test gives every test its own data; the two files written next are
        // shared by the document, payslip and contract tests.
        standIn = new StandInServer();
        standIn.write("files/doc.pdf", PDF);
        standIn.write("files/note.html", "<html><body>Circolare ferie</body></html>");
        // Claimed tokens are cleared before logIn so that token state from an earlier test in the
        // same JVM does not carry into this session.
        AppSettings.clearClaimedTokens();
        standIn.logIn();
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    /**
     * Polls done every 25 ms and idles the main looper after each sleep; it fails with "timed out"
     * once 1200 polls have gone by, which is about 30 seconds of sleeping.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1200);
            Thread.sleep(25);
            // Without this idle, results that background work posts to the main thread would never
            // run under Robolectric's paused looper, and done could never become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the list to show count rows and returns their Title values. */
    private static String titles(ListActivity a, int count) throws InterruptedException {
        // Items are ParamMap rows, and a group header row counts toward count as well, which is
        // why the contract list reports one row more than it has records.
        await(() -> a.getListAdapter().getCount() == count);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) {
            b.append(((ParamMap) a.getListAdapter().getItem(i)).getString("Title")).append(';');
        }
        return b.toString();
    }

    /** Taps row pos and waits for the screen it opens. */
    private static Intent tap(ListActivity a, int pos) throws InterruptedException {
        ListView list = a.getListView();
        // getView builds a row view from the adapter even when the ListView has laid out no
        // children, and performItemClick only needs that view and its position.
        View row = list.getAdapter().getView(pos, null, list);
        list.performItemClick(row, pos, pos);
        // The one-element array lets the lambda keep the Intent it found; polling is needed
        // because a tap may start the next screen only after a download has finished.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Expects the last started activity to be ViewFilterActivity and answers it with RESULT_OK and
     * Values in the order that screen's filter fields use. For documents that is text, a flag and
     * two yyyyMMdd dates, while HrTest passes only a from and a to date.
     */
    static void filter(Activity a, String... values) {
        Intent filter = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewFilterActivity.class.getName(), filter.getComponent().getClassName());
        shadowOf(a).receiveResult(filter, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("Values", new ArrayList<>(Arrays.asList(values))));
    }

    /**
     * Reads the app's stored copy from the Files subfolder and decrypts it with the session
     * cipher, so a match with PDF shows the file was saved encrypted and can be restored intact.
     */
    private static byte[] kept(String name) throws Exception {
        return CryptoUtils.decryptBytes(SecureFileStore.readBytesSubfolder("Files", name), AppSettings.getCipher());
    }

    @Test
    public void documentsListFilterAndOpenOnlineAndOffline() throws Exception {
        // Records are Key=Value lines separated by a blank line; D1 is a PDF and D2 is an HTML
        // page.
        standIn.write(U + "documents.txt", "Id=D1\nTitle=Regolamento\nDate=2024-01-15\nImage=pdf\nFile=doc.pdf\n\n"
                + "Id=D2\nTitle=Circolare ferie\nDate=2024-04-02\nFile=note.html\n");
        ListActivity docs = Robolectric.buildActivity(ViewDocumentsActivity.class, new Intent(app, ViewDocumentsActivity.class)
                .putExtra("Key", "documents").putExtra("ViewType", "documents")).setup().get();
        // Rows keep the server's order.
        assertEquals("Regolamento;Circolare ferie;", titles(docs, 2));

        // Menu item 0 opens the filter. Text "ferie", flag false and a from-date in March with no
        // to-date leave only D2, which is dated in April.
        shadowOf(docs).clickMenuItem(0);
        filter(docs, "ferie", "false", "20240301", "");
        assertEquals("Circolare ferie;", titles(docs, 1));
        // An HTML document opens in ViewWebBrowserActivity, which loads the page as data with a
        // base URL rather than by address, so the check reads the loaded data.
        Intent html = tap(docs, 0);
        assertEquals(ViewWebBrowserActivity.class.getName(), html.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(ViewWebBrowserActivity.class, html).setup().get();
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webpageView)).getLastLoadDataWithBaseURL().data.contains("Circolare"));

        shadowOf(docs).clickMenuItem(0);
        // A cancelled filter clears the earlier one, and both rows come back.
        shadowOf(docs).receiveResult(shadowOf(docs).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        titles(docs, 2);
        // Online, the PDF goes over in memory: HasByteArray is set and AppSettings' key slot holds
        // the downloaded bytes, the same slot that pdfViewer fills below. The stored file differs
        // from the plain bytes, yet decrypting it restores them.
        Intent pdf = tap(docs, 0);
        assertEquals(ViewPdfPlugActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getBooleanExtra("HasByteArray", false));
        assertEquals("doc.pdf", pdf.getStringExtra("FileToOpen"));
        assertArrayEquals(PDF.getBytes(), AppSettings.getKey());
        assertFalse(Arrays.equals(PDF.getBytes(), SecureFileStore.readBytesSubfolder("Files", "doc.pdf")));
        assertArrayEquals(PDF.getBytes(), kept("doc.pdf"));

        // offline the kept copy opens
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the row opens the kept encrypted copy: the Intent names the file
        // and has no HasByteArray extra.
        Intent offline = tap(docs, 0);
        assertEquals(ViewPdfPlugActivity.class.getName(), offline.getComponent().getClassName());
        assertFalse(offline.hasExtra("HasByteArray"));
        assertEquals("doc.pdf", offline.getStringExtra("FileToOpen"));
    }

    @Test
    public void payslipsFilterByVoiceAndDynamicPayslipDownloads() throws Exception {
        // Voices are the payslip kinds that the filter offers; the picker's KVParray1 gets one
        // entry per voice, two here.
        standIn.write("voices.txt", "Key=ORD\nDescription=Ordinaria\n\nKey=TRD\nDescription=Tredicesima\n");
        // P2's Page names note.html, which the busteDyn view opens for that row instead of the
        // file.
        standIn.write(U + "payslips.txt", "Id=P2\nTitle=Dicembre\nVoice=ORD\nFile=doc.pdf\nPage=note.html\n\n"
                + "Id=P1\nTitle=Tredicesima\nVoice=TRD\nFile=doc.pdf\n");
        ListActivity slips = Robolectric.buildActivity(ViewDocumentsActivity.class, new Intent(app, ViewDocumentsActivity.class)
                .putExtra("Key", "buste").putExtra("ViewType", "buste")).setup().get();
        assertEquals("Dicembre;Tredicesima;", titles(slips, 2));
        shadowOf(slips).clickMenuItem(0);
        // peek leaves the filter Intent in place so that filter() can take and answer it.
        await(() -> shadowOf(slips).peekNextStartedActivity() != null);
        assertEquals(2, shadowOf(slips).peekNextStartedActivity().getStringArrayListExtra("KVParray1").size());
        // Picking voice TRD leaves only P1.
        filter(slips, "TRD");
        assertEquals("Tredicesima;", titles(slips, 1));

        // Same payslip key, but with view type busteDyn; its rows open a web viewer that can also
        // download the payslip file.
        ListActivity dynamic = Robolectric.buildActivity(ViewDocumentsActivity.class, new Intent(app, ViewDocumentsActivity.class)
                .putExtra("Key", "buste").putExtra("ViewType", "busteDyn")).setup().get();
        titles(dynamic, 2);
        Intent page = tap(dynamic, 0);
        assertEquals(ViewWebBrowserWithFileDownloaderActivity.class.getName(), page.getComponent().getClassName());
        // Fetching the Url directly shows that it points at the server's note.html.
        assertEquals("<html><body>Circolare ferie</body></html>",
                new String(new URL(page.getStringExtra("Url")).openStream().readAllBytes(), StandardCharsets.UTF_8));
        Activity viewer = Robolectric.buildActivity(ViewWebBrowserWithFileDownloaderActivity.class, page).setup().get();
        assertEquals(page.getStringExtra("Url"), shadowOf((WebView) viewer.findViewById(R.id.webpageView)).getLastLoadedUrl());
        // After the forward button the viewer starts the PDF viewer, and the stored doc.pdf
        // decrypts to the served bytes.
        viewer.findViewById(R.id.buttonForward).performClick();
        Intent[] pdf = new Intent[1];
        await(() -> (pdf[0] = shadowOf(viewer).getNextStartedActivity()) != null);
        assertEquals(ViewPdfPlugActivity.class.getName(), pdf[0].getComponent().getClassName());
        assertArrayEquals(PDF.getBytes(), kept("doc.pdf"));
    }

    /**
     * Starts the PDF viewer the way a download does: the key slot holds the document and
     * HasByteArray tells the viewer to read it from there. Extras from the caller come last, so
     * they add options such as CanDelete or replace the defaults.
     */
    private Activity pdfViewer(Intent extras) {
        AppSettings.setKey(PDF.getBytes());
        return Robolectric.buildActivity(ViewPdfPlugActivity.class, new Intent(app, ViewPdfPlugActivity.class)
                .putExtra("HasByteArray", true).putExtra("FileToOpen", "doc.pdf").putExtra("setTitle", "Cedolino")
                .putExtras(extras)).setup().get();
    }

    @Test
    public void pdfViewerSharesDeletesAndConfirmsRead() {
        Activity viewer = pdfViewer(new Intent());
        // Sharing asks first. After the positive button the viewer starts a chooser whose wrapped
        // Intent sends application/pdf through a content URI whose authority is the package name
        // plus ".provider".
        viewer.findViewById(R.id.pdfviewer_email).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        assertEquals(app.getPackageName() + ".provider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // With CanDelete the share button is hidden. The delete question is confirmed with its
        // negative button, and the viewer then sets result text "deleted".
        Activity deletable = pdfViewer(new Intent().putExtra("CanDelete", true));
        assertEquals(View.GONE, deletable.findViewById(R.id.pdfviewer_email).getVisibility());
        deletable.findViewById(R.id.pdfviewer_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("deleted", shadowOf(deletable).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));

        // A toolbar button is a map holding its label plus the XML source and parse type that are
        // passed to ViewUniversalTableActivity.
        HashMap<String, String> button = new HashMap<>();
        button.put("Description", "Conferma lettura");
        button.put("UniversalTableSourceXml", "<Root/>");
        button.put("UniversalTableParseTypeInt", "2010");
        Activity confirm = pdfViewer(new Intent().putExtra("ConfirmRead", "true").putExtra("Key", "K")
                .putExtra("ToolbarButtons", new ArrayList<>(Arrays.asList(button))));
        TextView first = confirm.findViewById(R.id.pdfviewer_toolbar_button1);
        assertEquals("Conferma lettura", first.getText().toString());
        first.performClick();
        Intent table = shadowOf(confirm).getNextStartedActivity();
        assertEquals(ViewUniversalTableActivity.class.getName(), table.getComponent().getClassName());
        // The table returns Data "row|ok". The viewer keeps the part after '|' and joins it to Key
        // K with '~', which gives "K~ok"; it sets that as its result and finishes.
        shadowOf(confirm).receiveResult(table, Activity.RESULT_OK, new Intent().putExtra("Data", "row|ok"));
        assertEquals("K~ok", shadowOf(confirm).getResultIntent().getStringExtra("Key"));
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void webViewerUrlHistoryPhotoAndImageDelete() throws Exception {
        // The page address is built from the server endpoint by replacing its service path with
        // the path of the served file.
        String url = standIn.server.endpoint().replace("/myws/wsdata.asmx", "/files/note.html");
        Activity web = Robolectric.buildActivity(ViewWebBrowserActivity.class, new Intent(app, ViewWebBrowserActivity.class)
                .putExtra("Url", url).putExtra("setTextTitle", "Intranet")).setup().get();
        WebView view = web.findViewById(R.id.webpageView);
        ShadowWebView page = shadowOf(view);
        assertEquals(url, page.getLastLoadedUrl());
        assertEquals("Intranet", ((TextView) web.findViewById(R.id.titleTextView)).getText().toString());
        page.performSuccessfulPageLoadClientCallbacks(); // from now on every load calls the page callbacks
        // ShadowWebView keeps its history only as the test pushes it, so each load is entered by
        // hand. The client's shouldOverrideUrlLoading is what loads the link into the app's own
        // view.
        page.pushEntryToHistory(url);
        page.getWebViewClient().shouldOverrideUrlLoading(view, url + "?p=2"); // a link on the page
        page.pushEntryToHistory(url + "?p=2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url + "?p=2", page.getLastLoadedUrl());
        // On the newest history entry there is nothing to go forward to, so Forward is disabled.
        assertFalse(web.findViewById(R.id.buttonForward).isEnabled());
        web.findViewById(R.id.buttonBack).performClick();
        // Back moves the view to the first entry; the finish callback is then delivered by hand,
        // as a real load would deliver it.
        page.getWebViewClient().onPageFinished(view, view.getUrl());
        assertEquals(url, view.getUrl());
        web.findViewById(R.id.buttonForward).performClick();
        assertEquals(url + "?p=2", view.getUrl());
        // The client catches the photo link (AllegaFoto=1), takes a picture through
        // TableTest.camera and reloads the same address with a HashFoto parameter added.
        page.getWebViewClient().shouldOverrideUrlLoading(view, url + "?GUID=g1&AllegaFoto=1"); // the page's photo link
        TableTest.camera(web); // the photo goes through the FileProvider
        assertEquals(url + "?GUID=g1&AllegaFoto=1&HashFoto=1234", page.getLastLoadedUrl());

        // An image page with CanDelete. The positive button of the first question leaves no
        // result; the second question's negative button, labelled OK, deletes the image and sets
        // "deleted".
        Activity image = Robolectric.buildActivity(ViewWebBrowserActivity.class, new Intent(app, ViewWebBrowserActivity.class)
                .putExtra("PublicUrlImage", url).putExtra("CanDelete", true)).setup().get();
        image.findViewById(R.id.buttonDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(image).getResultIntent());
        image.findViewById(R.id.buttonDelete).performClick();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OK", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("deleted", shadowOf(image).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contractsListFilterAndOpen() throws Exception {
        // Both contracts share one Group, so the list puts a header row before them, and that
        // header takes its Title from the group's first row.
        standIn.write(U + "contractdocs.txt", "Id=C1\nTitle=Assunzione\nDate=2015-03-01\nGroup=Acme\nFile=doc.pdf\n\n"
                + "Id=C2\nTitle=Trasferimento\nDate=2020-06-01\nGroup=Acme\nFile=doc.pdf\n");
        ListActivity contracts = Robolectric.buildActivity(ViewContractsActivity.class,
                new Intent(app, ViewContractsActivity.class)).setup().get();
        assertEquals("Assunzione;Assunzione;Trasferimento;", titles(contracts, 3)); // group header, rows
        shadowOf(contracts).clickMenuItem(0);
        // A from-date in 2019 drops C1, and the header now takes the title of the one row left, so
        // the tap goes to position 1 to skip the header.
        filter(contracts, "20190101", "");
        assertEquals("Trasferimento;Trasferimento;", titles(contracts, 2));
        Intent pdf = tap(contracts, 1);
        assertEquals(ViewPdfPlugActivity.class.getName(), pdf.getComponent().getClassName());
        assertArrayEquals(PDF.getBytes(), kept("doc.pdf"));
    }

    @Test
    public void contractTextsAndEmploymentChoice() throws Exception {
        // Contratto and Brevetti hold the two texts the contract screen shows; logIn runs again
        // after user.txt is rewritten.
        standIn.write(U + "user.txt", "password=" + StandInServer.PASSWORD + "\nContratto=Termini\nBrevetti=Brevetti X\n");
        standIn.write(U + "rapporti.txt", "CodRapporto=R1\nDesAzienda=Acme\nDataAssunzione=01/03/2015\n\n"
                + "CodRapporto=R2\nDesAzienda=Beta\nDataAssunzione=01/01/2020\n");
        standIn.logIn();
        Activity contract = Robolectric.buildActivity(ViewContractActivity.class).setup().get();
        TextView text = contract.findViewById(R.id.contract_textview);
        assertEquals("Termini", text.getText().toString());
        // The patents button swaps the text in the same view, and accepting ends with RESULT_OK.
        contract.findViewById(R.id.menubutton_patentattext).performClick();
        assertEquals("Brevetti X", text.getText().toString());
        contract.findViewById(R.id.menubutton_accepttext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(contract).getResultCode());

        ListActivity rapporti = Robolectric.buildActivity(ViewRapportiActivity.class).setup().get();
        await(() -> rapporti.getListAdapter().getCount() == 2);
        // Choosing the second employment starts WsClientServiceClass rather than an activity. The
        // test runs that IntentService by hand, and once its reply reaches the main thread the
        // screen returns Rapporto R2. The server's user.txt then records rapporto=R2.
        rapporti.getListView().performItemClick(rapporti.getListView().getAdapter().getView(1, null, null), 1, 1);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(WsClientServiceClass.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("R2", shadowOf(rapporti).getResultIntent().getStringExtra("Rapporto"));
        assertTrue(new String(Files.readAllBytes(new File(standIn.dataDir, U + "user.txt").toPath())).contains("rapporto=R2"));
    }

    @Test
    public void logRowOpensItsSubmenu() throws Exception {
        standIn.write(U + "logs.txt", "Date=2024-02-27\nTitle=Nuovo documento\nDescription=Regolamento\nMenu=buste\n");
        ListActivity log = Robolectric.buildActivity(ViewLogActivity.class, new Intent(app, ViewLogActivity.class)).setup().get();
        assertEquals("Nuovo documento;", titles(log, 1));
        // The log row opens ViewMenuActivity for its Menu key.
        Intent menu = tap(log, 0);
        assertEquals(ViewMenuActivity.class.getName(), menu.getComponent().getClassName());
        AppSettings.setSessionStartTime(System.currentTimeMillis()); // the root menu was just shown
        ListActivity sub = Robolectric.buildActivity(ViewMenuActivity.class, menu).setup().get();
        // The submenu lists only the row for the log's key buste.
        await(() -> sub.getListAdapter().getCount() > 0);
        StringBuilder keys = new StringBuilder();
        for (int r = 0; r < sub.getListAdapter().getCount(); r++) {
            keys.append(((ParamMap) sub.getListAdapter().getItem(r)).getString("Key")).append(';');
        }
        assertEquals("buste;", keys.toString());
    }

    @Test
    public void cloudPrintLoadsTheSetPageAndAnswersItsBridge() throws Exception {
        // Serves the page from stubs/data/files and checks that it defines setPrintDocument before
        // the activity loads it.
        standIn.write("files/cloudprint.html", new String(Files.readAllBytes(Paths.get("stubs/data/files/cloudprint.html")), StandardCharsets.UTF_8));
        String pageUrl = standIn.server.endpoint().replace("/myws/wsdata.asmx", "/files/cloudprint.html");
        assertTrue(new String(new URL(pageUrl).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("setPrintDocument"));
        // The print activity takes its page address from the mypayroll.printpage property, as the
        // next assert shows.
        System.setProperty("mypayroll.printpage", pageUrl);
        File doc = new File(app.getCacheDir(), "print.pdf");
        Files.write(doc.toPath(), PDF.getBytes());
        ViewPrintGoogleCloudActivity print = Robolectric.buildActivity(ViewPrintGoogleCloudActivity.class,
                new Intent(app, ViewPrintGoogleCloudActivity.class).setDataAndType(Uri.fromFile(doc), "application/pdf")
                        .putExtra("title", "Cedolino")).setup().get();
        WebView view = print.findViewById(R.id.webView);
        assertEquals(pageUrl, shadowOf(view).getLastLoadedUrl());
        // When the page finishes, the activity loads a javascript: URL that links the page's
        // messages to the AndroidPrintDialog bridge.
        shadowOf(view).getWebViewClient().onPageFinished(view, pageUrl);
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("AndroidPrintDialog.onPostMessage"));

        ViewPrintGoogleCloudActivity.PrintDialogJavaScriptInterface bridge =
                (ViewPrintGoogleCloudActivity.PrintDialogJavaScriptInterface) shadowOf(view).getJavascriptInterface("AndroidPrintDialog");
        // The bridge gives the page the title and MIME type from the Intent, and the file content
        // in Base64; decoding that returns the bytes written to print.pdf.
        assertEquals("Cedolino", bridge.getTitle());
        assertEquals("application/pdf", bridge.getType());
        assertArrayEquals(PDF.getBytes(), Base64.decode(bridge.getContent(), Base64.DEFAULT));
        assertNotEquals("", bridge.getEncoding());
        // The page's close message finishes the activity.
        bridge.onPostMessage("cp-dialog-on-close");
        assertTrue(print.isFinishing());
    }
}
