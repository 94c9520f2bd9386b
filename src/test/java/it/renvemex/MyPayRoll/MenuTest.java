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
    private StandInServer standIn;

    @Before
    public void startServer() throws Exception {
        standIn = new StandInServer();
        standIn.logIn();
        AppSettings.setSessionStartTime(-1);
        AppSettings.setLastSyncTime(-1);
    }

    @After
    public void stopServer() {
        standIn.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static int find(ListActivity a, String key) {
        for (int i = 0; i < a.getListAdapter().getCount(); i++) {
            ParamMap row = (ParamMap) a.getListAdapter().getItem(i);
            if (key.equals(row.getString("Key")) && !row.containsKey(app.data.request.RowList.groupHeaderKey)) return i;
        }
        return -1;
    }

    static View click(ListActivity a, int pos) {
        View v = a.getListAdapter().getView(pos, null, a.getListView());
        a.getListView().performItemClick(v, pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        return v;
    }

    ViewMenuActivity startMenu() throws InterruptedException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ViewMenuActivity menu = Robolectric.buildActivity(ViewMenuActivity.class, launch).setup().get();
        waitFor(() -> menu.getListAdapter().getCount() > 0);
        return menu;
    }

    @Test
    public void eachMenuKeyOpensItsScreen() throws Exception {
        String[][] keys = {{"familyBudget", "ViewBudgetAllYearsActivity"}, {"dashboard", "ViewDashboardActivity"},
                {"news", "ViewNewsActivity"}, {"documents", "ViewDocumentsActivity"}, {"buste", "ViewDocumentsActivity"},
                {"contractualIncr", "ViewAumentiContrattualiActivity"}, {"storicoScatti", "ViewStoricoScattiActivity"},
                {"futuriScatti", "ViewFuturiScattiActivity"}, {"pignoramenti", "ViewPignoramentiActivity"},
                {"communications", "ViewCommunicationsActivity"}, {"myPlanner", "ViewMyPlannerActivity"},
                {"730", "ViewMod730Activity"}, {"contracts", "ViewContractsActivity"}, {"log", "ViewLogActivity"},
                {"assegniFam", "ViewAssegniFamiliariActivity"}, {"calcoloMutuo", "ViewCalcoloPrestitoActivity"},
                {"cambioPwd", "ViewNewPasswordActivity"}, {"myTravel", "ViewTravelSyncActivity"},
                {"currencyConvert", "ViewCurrencyConverterActivity"}, {"nettoLordo", "ViewNettoLordoActivity"}};
        StringBuilder menu = new StringBuilder();
        for (String[] k : keys) menu.append("Key=").append(k[0]).append("\nDescription1=").append(k[0]).append("\n\n");
        standIn.write("menu.txt", menu + "Key=hr\nUniversalTableType=TableViewTemplateMenu\nUniversalTableTitle=HR\n\n"
                + "Key=sub\nParentKey=hr\nDescription1=Inside\n\nKey=poll\nMethod=getSurvey\n\nKey=site\nMethod=web\nParamsKeys=http://x.example\n\n"
                + "Key=table\nDataType=UniversalTable\nEditable=True\nMethod=wsSome\n\nKey=logout\n");
        ViewMenuActivity m = startMenu();
        assertEquals(-1, find(m, "sub"));
        String[][] more = {{"hr", "ViewMenuActivity"}, {"poll", "ViewSurveyActivity"}, {"site", "ViewWebBrowserActivity"},
                {"table", "ViewUniversalTableActivity"}};
        Intent sub = null;
        for (String[] k : concat(keys, more)) {
            click(m, find(m, k[0]));
            Intent next = shadowOf(m).getNextStartedActivity();
            assertEquals(k[0], "it.renvemex.MyPayRoll." + k[1], next.getComponent().getClassName());
            if (k[0].equals("hr")) sub = next;
        }
        ViewMenuActivity submenu = Robolectric.buildActivity(ViewMenuActivity.class, sub).setup().get();
        waitFor(() -> submenu.getListAdapter().getCount() > 0);
        assertEquals(1, submenu.getListAdapter().getCount());
        assertEquals(0, find(submenu, "sub"));

        click(m, find(m, "logout"));
        assertTrue(m.isFinishing());
        assertEquals("", AppSettings.getCountryCode());
    }

    static String[][] concat(String[][] a, String[][] b) {
        String[][] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void starTogglesAFavouriteKeptAcrossStarts() throws Exception {
        standIn.write("menu.txt", "Key=news\nDescription1=News\nTag1=favorite\n\nKey=log\nDescription1=Log\nTag1=favorite\n");
        ViewMenuActivity m = startMenu();
        assertEquals(2, m.getListAdapter().getCount());
        View row = m.getListAdapter().getView(find(m, "log"), null, m.getListView());
        assertEquals(R.drawable.icon_star_blue_empty, shadowOf(((android.widget.ImageView) row.findViewById(R.id.cellUniversalTable_star)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.cellUniversalTable_imagebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        m.finish();

        ViewMenuActivity again = startMenu();
        // favourites group header, the favourite, a blank header, then both rows
        assertEquals(5, again.getListAdapter().getCount());
        assertEquals("log", ((ParamMap) again.getListAdapter().getItem(1)).getString("Key"));
        row = again.getListAdapter().getView(1, null, again.getListView());
        assertEquals(R.drawable.icon_star_blue_filled, shadowOf(((android.widget.ImageView) row.findViewById(R.id.cellUniversalTable_star)).getDrawable()).getCreatedFromResId());
    }
}
