/*
 * Robolectric tests that start the app's screens with the data they expect. The first test clears
 * the user code, launches the package's launcher intent into ViewMenuActivity and follows it to
 * ViewLoginActivity, checking that both credential fields are shown. The second logs in against
 * StandInServer, then builds every activity the manifest declares with the extras its callers
 * supply (extras, table, map, rows). For each one it waits for the threads that screen started,
 * drains the main looper and binds each list row, gathering every failure into a single assertion.
 * A new server is started before each test and stopped, after its request threads settle, when the
 * test ends.
 */
package it.renvemex.MyPayRoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.data.request.AppSettings;
import app.data.request.CryptoUtils;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** A small table reply of the kind the menu and the universal table hand to a nested table (parse type 2010). */
    private static final String TABLE = "<Root><UniversalTableType><Items>"
            + "<Item><Key>name</Key><ParentKey>hr</ParentKey><GroupKey>a</GroupKey><GroupTitle>Dati</GroupTitle><Attrib>Pasto</Attrib>"
            + "<Description1>Nome</Description1><Value>Mario</Value><DataType>TypeString</DataType><Editable>True</Editable></Item>"
            + "<Item><Key>dept</Key><ParentKey>hr</ParentKey><GroupKey>a</GroupKey><Attrib>Pasto</Attrib><Description1>Reparto</Description1>"
            + "<ValueFK>D1</ValueFK><Value>Vendite</Value><DataType>TypeKeyValuePair</DataType><Editable>True</Editable>"
            + "<DataTableListOfValues>D1=Vendite|D2=Acquisti</DataTableListOfValues></Item></Items></UniversalTableType></Root>";

    /**
     * Created anew for each test in startServer, so every test has its own data folder and server,
     * and stopped in stopServer.
     */
    private StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        standIn = new StandInServer();
        // The login-less test never calls logIn, which is the other place this context is set, so
        // it must be set here before any screen touches the file store.
        SecureFileStore.appContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // stop first joins the app's request threads and idles the main looper, and only then
        // shuts the server, so threads still talking to it finish before it goes.
        standIn.stop();
    }

    @Test
    public void launcherWithoutSessionOpensTheLoginForm() {
        // Clearing the user code is how this test puts the app in the state without a session.
        AppSettings.setUserCode("");
        // The package manager's launcher intent is used so the menu is started just as the home
        // screen would start it, with its launcher action and category.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

        // setup runs create, start and resume; the forward to the login screen happens inside
        // these callbacks, so it is read afterwards as the next started activity. The cast fails
        // if the launcher activity is not ViewMenuActivity.
        ViewMenuActivity menu = (ViewMenuActivity) Robolectric.buildActivity(ViewMenuActivity.class, launch).setup().get();

        // getNextStartedActivity returns null when nothing was started, in which case the next
        // line throws and the test fails.
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ViewLoginActivity.class.getName(), next.getComponent().getClassName());
        // Building the login screen from the captured intent checks that it starts with exactly
        // what the menu passed.
        ViewLoginActivity login = Robolectric.buildActivity(ViewLoginActivity.class, next).setup().get();
        // isShown holds only when the view and all of its ancestors are visible, so a hidden form
        // fails even if the field exists.
        assertTrue(login.findViewById(R.id.userNameField).isShown());
        assertTrue(login.findViewById(R.id.passwordField).isShown());
    }

    @Test
    public void everyActivityOpens() throws Exception {
        // With a session in AppSettings the screens load their data instead of forwarding to the
        // login screen.
        standIn.logIn();
        // GET_ACTIVITIES fills the activities array from the manifest, so the launcher and login
        // screens are built here too.
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Each entry is "class: throwable"; comparing against an empty list at the end makes the
        // failure message name every broken screen at once.
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            // Snapshot of the threads alive before the screen is built, so that only threads this
            // screen starts are waited for below.
            Set<Thread> running = Thread.getAllStackTraces().keySet();
            try {
                // The simple class name is the text after the last dot, e.g.
                // "it.x.ViewSurveyActivity" gives "ViewSurveyActivity"; a name with no dot gives
                // lastIndexOf -1, so the whole name is used. asSubclass throws for a class that is
                // not an Activity, and that is recorded like any other failure.
                Activity screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                        extras(info.name.substring(info.name.lastIndexOf('.') + 1), new Intent().setClassName(info.packageName, info.name))).setup().get();
                for (Thread t : Thread.getAllStackTraces().keySet()) { // the screen's own requests answer it, not the next screen
                    // Daemon threads are skipped since they may never end; each new non-daemon
                    // thread gets up to ten seconds, so a hung request slows the test instead of
                    // blocking it.
                    if (!running.contains(t) && !t.isDaemon()) {
                        t.join(10000);
                    }
                }
                // idle runs the tasks the finished threads posted, so their replies reach the
                // screen before its rows are drawn.
                shadowOf(Looper.getMainLooper()).idle();
                // Only ListActivity screens have an adapter; for the rest rows is null and the
                // loop below does nothing.
                ListAdapter rows = screen instanceof ListActivity ? ((ListActivity) screen).getListAdapter() : null;
                for (int i = 0; rows != null && i < rows.getCount(); i++) { // draw every row and cell
                    // Passing null as convertView makes the adapter inflate and bind a fresh view
                    // for each row, so binding errors surface as failures of this screen.
                    rows.getView(i, null, ((ListActivity) screen).getListView());
                }
            } catch (Throwable e) {
                // Throwable also catches errors such as failed assertions or linkage errors, so
                // one broken screen does not stop the others from being tried.
                failed.add(info.name + ": " + e);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }

    /** The extras the screen's caller in the app puts on the Intent (the fullest one where callers differ). */
    private Intent extras(String screen, Intent i) throws Exception {
        // Keyed by the simple class name; the default case hands the intent back unchanged, so
        // screens without a case start with only their component set.
        switch (screen) {
            case "ViewAssegniFamiliariEditorActivity":
                // The editor gets the whole row as one string: the ParamMap is flattened with
                // toDelimitedString and the same multi-character separator used for the
                // net-to-gross screen below.
                return i.putExtra("DataSourceString", map("Id=F1;FamilyType1=A;FamilyType2=A1;Spouses=1;MinorSons=1;AdultSonsHandicap=0;Others=0;"
                        + "Income=30000.00;EmploymentIncome=25000.00").toDelimitedString("\u00a7$|&\u00a7")).putExtra("setTitle", "Coniugi con figli");
            case "ViewBudgetAllMonthsActivity":
                return i.putExtra("Key", "2024");
            case "ViewBudgetMonthDetail":
                return i.putExtra("Title", "Marzo 2024").putExtra("MonthName", "Marzo").putExtra("Key", "202403").putExtra("Year", "2024");
            case "ViewBudgetEditorActivity":
                return i.putExtra("Key", "spesa").putExtra("Year", "2024").putExtra("MonthKey", "202403").putExtra("MonthName", "Marzo")
                        .putExtra("Real", "2100.00").putExtra("Planned", "2000.00").putExtra("Params", "").putExtra("SetTitle", "Marzo 2024")
                        .putExtra("TopTitle", "Uscite: Spesa");
            case "ViewCommunicationsDetailActivity":
                return i.putExtra("Image", "received").putExtra("Message", "Benvenuto in azienda").putExtra("Date", "2024-03-01 09:30");
            case "ViewCorsiConfirmIdentity":
            case "ViewCorsiDescrizione": // the course the confirmation stored, on its day
                // InizioCorso is computed when the test runs, in BASIC_ISO_DATE form (yyyyMMdd),
                // so the screens always see the course on the current day. toBundle puts each
                // field in as its own extra, unlike the single-string form used for the editors.
                return i.putExtras(map("CodCorso=K1;TitoloCorso=Sicurezza;DescrizioneCorso=Corso base;InizioCorso="
                        + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ";OraInizioCorso=1100;Cognome=Rossi;Nome=Mario;"
                        + "CodiceFiscale=RSSMRA80A01H501U;GpsLat=41.9;GpsLong=12.5;OriginalQrCode=K1RSSMRA").toBundle());
            case "ViewDocumentsActivity":
                return i.putExtra("Key", "documents").putExtra("ViewType", "documents");
            case "ViewFilterActivity": // the payslips' pay-item picker
                // The picker row names another extra through KVParray=KVParray1, and that extra
                // carries the picker's choices; the two names must match.
                return i.putExtra("setTitle", "MyPayRoll - Buste paga")
                        .putStringArrayListExtra("DataSourceOriginal", rows("Title=Stipendio;Type=PickerKVP;Value=V1;Keyboard=None;KVParray=KVParray1"))
                        .putStringArrayListExtra("KVParray1", rows("Key=V1;Description=Stipendio", "Key=V2;Description=Tredicesima"));
            case "ViewKvpTableActivity": // a grouped lookup row of a table
                // Extra types are kept as each caller sends them: isRequired is the string "false"
                // while SubmitOnSelection is a boolean, because getStringExtra and getBooleanExtra
                // give their defaults when the stored type differs.
                return i.putStringArrayListExtra("DataSourceOriginal", rows("Key=RM;Description=Roma;GroupName=Lazio", "Key=MI;Description=Milano;GroupName=Lombardia"))
                        .putExtra("GroupsMustCollapse", true).putExtra("GroupName", "GroupName").putExtra("SubmitOnSelection", true)
                        .putExtra("Key", "RM").putExtra("setTitle", "Città").putExtra("OnSelectReturnField", "Key").putExtra("isRequired", "false")
                        .putExtra("CellName", 20);
            case "ViewKvpTableActivityWithSearch": // the travel customer picker
                return i.putStringArrayListExtra("DataSourceOriginal", rows("Key=P1;Value=Cliente Alfa;Icon=icon_project", "Key=P2;Value=Cliente Beta"))
                        .putExtra("setTitle", "MyPayRoll - Cliente").putExtra("Key", "P1").putExtra("OnSelectReturnField", "Key")
                        .putExtra("CellName", 30).putExtra("SearchOnFields", "Key|Value").putExtra("SearchType", 100);
            case "ViewMenuActivity": // a submenu
                // parentKey equals the ParentKey both TABLE rows carry, so the submenu's rows
                // belong to it.
                return table(i, "TableViewTemplateMenu").putExtra("method", "menu2").putExtra("params", "").putExtra("parentKey", "hr");
            case "ViewMultiContractActivity":
                return i.putStringArrayListExtra("DataSourceOriginal", rows("IdContratto=C-1;TitoloContratto=Privacy;DescContratto=I tuoi dati",
                        "IdContratto=C-2;TitoloContratto=Condizioni;DescContratto=Uso dell'app"));
            case "ViewNettoLordoAnagraficActivity":
                // Each code field comes with its matching Desc field, flattened with the same
                // separator as the family allowance editor above.
                return i.putExtra("DataSourceString", map("Contract=C1;ContractDesc=Commercio;Level=L3;LevelDesc=3° livello;Qualification=IMP;"
                        + "QualificationDesc=Impiegato;INPSQualification=I1;INPSQualificationDesc=Impiegato INPS;FamilyDeduction=D0;FamilyDeductionDesc=Nessuna;"
                        + "Province=RM;ProvinceDesc=Roma;Municipality=H501;MunicipalityDesc=Roma;PartTimePercentual=100;PensionFund=No")
                        .toDelimitedString("\u00a7$|&\u00a7"));
            case "ViewPdfPlugActivity": { // a table's document to confirm, as its download leaves it
                byte[] pdf = "%PDF-1.4".getBytes(StandardCharsets.UTF_8);
                AppSettings.setKey(pdf);
                // The file is stored encrypted with the app's cipher under Files, with the same
                // name passed as FileToOpen, so the viewer finds it where a download would have
                // left it.
                SecureFileStore.writeBytesSubfolder("Files", "assemblea.pdf", CryptoUtils.encryptBytes(pdf, AppSettings.getCipher()));
                // One toolbar button row, handed whole to the screen as the ToolbarButtons extra.
                RowList buttons = new RowList();
                buttons.add(map("Description=Letto;ColorDescription=ColorGreen"));
                return i.putExtra("HasByteArray", true).putExtra("FileToOpen", "assemblea.pdf").putExtra("CanDelete", true).putExtra("Key", "D1")
                        .putExtra("ConfirmRead", "true").putExtra("SubmitForValidation", "true").putExtra("ToolbarButtons", buttons);
            }
            case "ViewPhotoActivity": // an attached picture, written where the table leaves it
                // The image goes through ImageManagement.writeImageToFile before the screen
                // starts, so the screen has a file to show and can offer deleting it.
                ImageManagement.writeImageToFile(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}, "", "", "");
                return i.putExtra("CanDelete", true);
            case "ViewPignoramentiDetailActivity":
                return i.putExtra("Params", "P1").putExtra("Action", "foreclosuresMortages").putExtra("setTitle", "Riscossione");
            case "ViewPublicDocumentsActivity":
                // The document list comes inline in the XML extra; its FileName is the name the
                // ViewPdfPlugActivity case writes.
                return i.putExtra("Key", "publicDocuments").putExtra("XML", "<Root><Documents><Item><Title>Regolamento</Title><SubTitle>Aziendale</SubTitle>"
                        + "<Image>pdf</Image><Action>getDocument</Action><Params>D1</Params><FileName>assemblea.pdf</FileName>"
                        + "<FileExtension>pdf</FileExtension></Item></Documents></Root>");
            case "ViewSurveyActivity":
                return i.putExtra("Key", "survey1").putExtra("Params", "S1").putExtra("setTitle", "Mensa");
            case "ViewTravelMainActivity":
                // ConfigParams is split into sections by "§"; inside a section entries are
                // separated by ";" and an entry's own value follows ":". AuxData1 names the method
                // of the extra-fields table.
                return i.putExtra("ConfigParams", "Expense=OCR.Confidence:0.5;OCR.Api:demo-key;ExtraData.Required§Button=Fattura.Show§MultiCdC=MaxElems:2"
                        + "§Time=MaxMonthBack:3;Granularity:15§Customers=Show").putExtra("AuxData1", "wsUnivTableTravelExtraFields").putExtra("AuxData2", "x");
            case "ViewTravelNewTimeActivity":
                return i.putExtra("Project", "P1").putExtra("ShowCustomerWhenBrowse", "True").putExtra("DefaultDateIsLast", "True")
                        .putExtra("MaxMonthBack", "3").putExtra("TimeGranularity", "15");
            case "ViewTravelKmActivity":
                return i.putExtra("Project", "P1").putExtra("ShowCustomerWhenBrowse", "True").putExtra("DefaultDateIsLast", "True").putExtra("MaxMonthBack", "3");
            case "ViewTravelNewExpenseActivity":
                // The receipt-type lists pair a key and its label with "¦" and separate pairs with
                // "|"; the short list carries the same keys with abbreviated labels.
                return i.putExtra("Project", "P1").putExtra("ShowFatturaButton", "True").putExtra("FatturaKvp", "F\u00a6Fattura|R\u00a6Ricevuta")
                        .putExtra("FatturaKvpShort", "F\u00a6Fatt.|R\u00a6Ric.").putExtra("ShowCustomerWhenBrowse", "True").putExtra("MultiCdCmaxNumber", "2")
                        .putExtra("MultiCdCrequired", "True").putExtra("DefaultDateIsLast", "True").putExtra("PictureRequired", "True").putExtra("MaxMonthBack", "3")
                        .putExtra("TravelOCRConfidence", 0.5).putExtra("TravelOCRConfidence2", 0.5).putExtra("TravelOCRApi", "demo-key")
                        .putExtra("Picture.MaxWidth", 1200).putExtra("Picture.MaxHeight", 1200).putExtra("ExtraRequired", true)
                        .putExtra("AuxData1", "wsUnivTableTravelExtraFields").putExtra("ExtraDataIsFiltered", true);
            case "ViewTravelKmTextAndTableActivity": // the route, with a suggestion
                return i.putStringArrayListExtra("DataSourceOriginal", rows("Key=Milano;Value=Milano")).putExtra("Key", "").putExtra("Value", "Roma")
                        .putExtra("setTitle", "Percorso").putExtra("OnSelectReturnField", "Key").putExtra("CellName", 10);
            case "ViewTravelSelectCdCActivity":
                return i.putExtra("Key", "").putExtra("OnSelectReturnField", "Key").putExtra("CellName", 10).putExtra("isRequired", "true")
                        .putExtra("DefaultCdc", "C1=100").putExtra("CanEdit", true).putExtra("MultiCdCmaxNumber", 2);
            case "ViewUniversalTableEditActivity": // the notes of a travel entry
                return i.putExtra("Value", "Cliente").putExtra("Description1", "").putExtra("DataEditExtraInfo", "Note").putExtra("KeyboardType", "")
                        .putExtra("DataMinLen", "0").putExtra("DataMaxLen", "500").putExtra("specialCheck", "400").putExtra("CanEdit", true);
            case "ViewUniversalTableEditActivity2": // a table's TypeTime row
                // The six-digit time strings compare in order, so the value 093000 lies inside the
                // range 080000 to 180000 given as minimum and maximum.
                return i.putExtra("Value", "093000").putExtra("Description1", "Entrata").putExtra("DataEditExtraInfo", "").putExtra("DataMinValue", "080000")
                        .putExtra("DataMaxValue", "180000").putExtra("showRemoveButton", true).putExtra("TimeIntervalValue", "15").putExtra("specialCheck", "600");
            case "ViewUniversalTableActivity": // a PDF toolbar button's table
                return table(i, "TableViewTemplate01").putExtra("returnParams", "");
            case "ViewUniversalTableBookingDayActivity":
                // multiSelectKeys "name" is the Key of the first TABLE row.
                return table(i, "TableViewTemplateBookingDay01").putExtra("method", "wsUnivTableBooking").putExtra("params", "").putExtra("multiSelectKeys", "name");
            case "ViewUniversalTableInstantMenu": // the quick-login menu
                return table(i, "TableViewTemplate01").putExtra("setTitle", "Menu");
            case "ViewUniversalTableInstantTimesheetActivity":
                return table(i, "InstantTimesheetUnivTableType").putExtra("method", "wsUnivTableInstantTimesheet").putExtra("params", "");
            case "ViewUniversalTableMensaMenuSelectActivity":
                return table(i, "TableViewTemplateMensaMenuSelect").putExtra("method", "wsUnivTableMyMensaMenu").putExtra("params", "20240105");
            case "ViewUniversalTableMensaMenuSelectFlatActivity":
                return table(i, "TableViewTemplateMensaMenuSelect").putExtra("method", "wsUnivTableMyMensaMenu2").putExtra("params", "20240105");
            case "ViewUniversalTableMensaServizioSelectActivity":
                return table(i, "TableViewTemplateMensaServizio").putExtra("method", "wsUnivTableMyMensaServizio").putExtra("params", "");
            case "ViewUniversalTableTravelApprovActivity":
                return table(i, "TableViewTemplateTravelApprov01").putExtra("method", "wsUnivTableTravelApprov").putExtra("params", "")
                        .putExtra("multiSelectKeys", "name");
            case "ViewUniversalTableTravelExtraData": // an expense's extra fields, read-only
                return table(i, "TableViewTemplate01").putExtra("method", "wsUnivTableTravelExtraFields").putExtra("params", "")
                        .putExtra("ExtraData", "name\u00a6Luigi|dept\u00a6D2").putExtra("FORCE_READ_ONLY", true)
                        .putStringArrayListExtra("FilterAttribsForExtraFields", new ArrayList<>(List.of("Pasto")));
            case "ViewUniversalTableWithHeaderChat":
                return table(i, "TableViewTemplateEditWithHeaderChat01").putExtra("method", "wsUnivTableChat").putExtra("params", "");
            case "ViewUniversalTableWithHeaderEdit": // the 2FA check
                return table(i, "TableViewTemplateEditWithHeader01").putExtra("method", "wsUnivTableVerify2FAitem").putExtra("params", "");
            case "ViewUniversalTableWithSearch":
                // monoSelectKey again points at the "name" row; here the search fields are
                // separated by commas.
                return table(i, "TableViewTemplate01").putExtra("method", "wsUnivTableDelegate").putExtra("params", "").putExtra("monoSelectKey", "name")
                        .putExtra("DataTableSearchMode", "Contains").putExtra("DataTableSearchOnFields", "Description1,Value").putExtra("submitOnSelection", true);
            case "ViewWebBrowserActivity": // a menu's web page
                // The page is served by the local server; its URL is the SOAP endpoint with
                // "myws/wsdata.asmx" replaced by the file's path, so it keeps the same host and
                // port.
                standIn.write("files/orari.html", "<html><body>Orari</body></html>");
                return i.putExtra("Url", standIn.server.endpoint().replace("myws/wsdata.asmx", "files/orari.html")).putExtra("setTextTitle", "Orari");
            case "ViewWebBrowserWithFileDownloaderActivity":
                return i.putExtra("Url", "https://www.payroll.example/doc").putExtra("setTextTitle", "Orari").putExtra("Action", "getDocument")
                        .putExtra("Params", "D2").putExtra("FileName", "orari.html").putExtra("FileExtension", "html").putExtra("backButtonCaption", "Indietro");
            default:
                return i;
        }
    }

    /** A nested table that is given its rows (sourceXml) instead of loading them. */
    private static Intent table(Intent i, String configType) {
        // Every nested-table case shares these four extras; configType picks the template the
        // screen lays out, and the callers add method and params on top.
        return i.putExtra("configType", configType).putExtra("setTitle", "Tabella").putExtra("sourceXml", TABLE).putExtra("ResponseParseType", 2010);
    }

    private static ParamMap map(String fields) {
        // Fields are split by ";" and each into key and value by "=", e.g.
        // "Key=V1;Description=Stipendio" gives the entries Key and Description.
        return ParamMap.parse(fields, ";", "=");
    }

    /** Rows as callers hand them over (RowList.toMapList). */
    private static ArrayList<String> rows(String... records) {
        // Each record becomes one ParamMap row; toMapList turns the list into one string per row,
        // the form putStringArrayListExtra accepts.
        RowList list = new RowList();
        for (String r : records) {
            list.add(map(r));
        }
        return list.toMapList();
    }
}
