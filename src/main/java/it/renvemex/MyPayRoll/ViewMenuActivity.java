/*
 * Drives the app's menu on top of ViewUniversalTableActivity: it reorders and marks menu rows,
 * routes taps to other screens, and toggles favorites. passThrough receives the base's rows and
 * rebuilds dataRows for the current parentKey level, placing them in the order rapporti cell (root
 * only), AlwaysOnTop rows, favorites, then the rest. applyResponse keeps the XML in menuXml and
 * calls loadMenu, which may open a universal table chosen by app version from the push session's
 * tag. Submenus are further instances of this activity, started with a parentKey and the same
 * menuXml. The root reloads through refreshData once its session start time is more than five
 * minutes old.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.DbAdapter;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.PushSession;
import app.data.request.RowList;
import app.data.request.XmlResponseParser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.AbstractCollection;

public class ViewMenuActivity extends ViewUniversalTableActivity {
    /**
     * Empty marks the root menu. Only rows whose ParentKey equals this value, ignoring case, are
     * listed.
     */
    String parentKey = "";
    /**
     * XML last passed to applyResponse. It is handed to submenus and re-applied after a favorite
     * is toggled.
     */
    String menuXml = "";
    /**
     * Set through the EscludiFavoriti custom command; when true the favorites section is left out
     * of dataRows.
     */
    Boolean excludeFavorites = false;
    /**
     * One-shot flag set by the showDashboard extra and cleared in onResume before the dashboard is
     * started.
     */
    private boolean showDashboard = false;

    /**
     * Returns the last row whose minVersion lies between -1 and the app version inclusive, since a
     * later match overwrites an earlier one. With version 2.5 and rows of 1.0, 3.0 and 2.0, the
     * 2.0 row wins. An empty list or no match gives an empty map, which the caller treats as
     * nothing to open.
     */
    private ParamMap selectByVersion(RowList list) {
        ParamMap selected = new ParamMap();
        if (list.isEmpty()) {
            return selected;
        }
        double appVersion = Double.parseDouble(AppSettings.getAppVersion());

        for (ParamMap row : (Iterable<ParamMap>) list) {
            if (-1.0d <= Double.parseDouble(row.getNumberString("minVersion")) && Double.parseDouble(row.getNumberString("minVersion")) <= appVersion) {
                selected = row;
            }
        }
        return selected;
    }

    /**
     * Rows of any other DataType are ignored. Params pass through the inherited substituteMacros,
     * and the multi-key variant adds multiSelectKeys from ValueFK. The request code is 3000, the
     * same one submenus use.
     */
    private void openUniversalTable(ParamMap row) {
        if ("UniversalTable".equals(row.getString("DataType")) || "UniversalTableMultiKey".equals(row.getString("DataType"))) {
            Intent intent = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
            intent.putExtra("configType", row.getString("UniversalTableType"));
            intent.putExtra("setTitle", row.getString("UniversalTableTitle"));
            intent.putExtra("method", row.getString("Method"));
            intent.putExtra("params", substituteMacros(row.getString("ParamsKeys")));
            if ("UniversalTableMultiKey".equals(row.getString("DataType"))) {
                intent.putExtra("multiSelectKeys", row.getString("ValueFK"));
            }
            startActivityForResult(intent, 3000);
        }
    }

    /**
     * Produces at most one cell: the first parsed item, tagged with _additionalInfo isRapportoCell
     * so onRowClicked can recognize it. Any of these give an empty list: a missing preference, a
     * count of "0", a failed parse, or no items.
     */
    private RowList loadRapportiCells() {
        RowList cells = new RowList();
        String rapportiCount = AppUtils.getPrefString(context, "RapportiCount");
        String rapportiXml = AppUtils.getPrefString(context, "RapportiUT");
        if (!rapportiXml.isEmpty() && !rapportiCount.isEmpty()) {
            if (rapportiCount.equalsIgnoreCase("0")) {
                return cells;
            }
            XmlResponseParser xmlResponseParser = new XmlResponseParser(context, rapportiXml, 2010, false);
            if (xmlResponseParser.isDataLoaded()) {
                ParamMap values = xmlResponseParser.getValues();
                if (values.hasValue("itemsArrayDict")) {
                    RowList items = (RowList) values.get("itemsArrayDict");
                    if (items.count() > 0) {
                        ParamMap cell = (ParamMap) values.getSubMap("itemsArrayDict").get(0);
                        cell.put("_additionalInfo", "isRapportoCell");
                        cells.add(cell);
                        return cells;
                    }
                    return cells;
                }
                return cells;
            }
            return cells;
        }
        return cells;
    }

    /**
     * Resets the session start time to 0, so the next root menu's onResume finds now minus 0 above
     * 300000 ms and reloads.
     */
    private void logout() {
        LoginPrefs.logout(context);
        AppSettings.setCipher("");
        AppSettings.releaseOnce("dashboard.xml");
        AppSettings.releaseOnce("menu2.xml");
        AppSettings.releaseOnce("menu.xml");
        AppSettings.setSessionStartTime(0L);
        AppSettings.setLastSyncTime(0L);
        finish();
    }

    /**
     * The push session is reset whether or not parsing succeeded, so each tag is handled at most
     * once.
     */
    private void handleMenuResponse(String xml, int parseType) {
        XmlResponseParser xmlResponseParser = new XmlResponseParser(context, xml, parseType, false);
        if (xmlResponseParser.isDataLoaded()) {
            ParamMap values = xmlResponseParser.getValues();
            if (values.hasValue("itemsArrayDict")) {
                RowList items = (RowList) values.get("itemsArrayDict");
                ParamMap selected = selectByVersion(items);
                if (selected.size() > 0) {
                    openUniversalTable(selected);
                }
            }
        }
        PushSession.resetSession();
    }

    @Override
    protected void applyResponse(String xml, int parseType, boolean restored) {
        // The base processes the XML first, so its rows exist before loadMenu runs.
        super.applyResponse(xml, parseType, restored);
        menuXml = xml;
        loadMenu();
    }

    @Override
    public View bindTagButtons(int position, View convertView, ViewGroup parent, ParamMap row) {
        View rowView = super.bindTagButtons(position, convertView, parent, row);
        ViewUniversalTableActivity.RowViewHolder viewHolder = (RowViewHolder) rowView.getTag();
        if (viewHolder.starIcon != null) {
            // passThrough writes "True" or "False", so the comparison ignores case. Rows whose
            // layout has no star icon are left unchanged.
            if (row.getString("Value").equalsIgnoreCase("true")) {
                viewHolder.starIcon.setImageResource(getDrawableId("icon_star_blue_filled"));
            } else {
                viewHolder.starIcon.setImageResource(getDrawableId("icon_star_blue_empty"));
            }
        }
        return rowView;
    }

    @Override
    protected void runCustomCommands(String commands, String param) {
        for (String command : commands.split("\\|")) {
            String[] cmdParts = command.split("->");
            if (cmdParts.length > 0 && cmdParts[0].equalsIgnoreCase("setcustomcommand") && cmdParts.length > 1) {
                String[] kvpValues = cmdParts[1].split("=");
                if (kvpValues.length == 2 && kvpValues[0].equalsIgnoreCase("EscludiFavoriti")) {
                    this.excludeFavorites = Boolean.valueOf(kvpValues[1].equalsIgnoreCase("true"));
                }
            }
        }
        super.runCustomCommands(commands, param);
    }

    @Override
    public void refreshData() {
        // Forces the base to request the "menu2" method.
        this.method = "menu2";
        super.refreshData();
    }

    @Override
    public RowList passThrough(RowList rows) {
        AbstractCollection menuFavorites = AppUtils.loadMenuFavorites(context);
        RowList rapportiCells = loadRapportiCells();
        RowList onTopRows = new RowList();
        RowList favoriteRows = new RowList();
        RowList otherRows = new RowList();
        for (ParamMap row : (Iterable<ParamMap>) rows) {
            ParamMap favoriteRow = ParamMap.fromMap(row);
            ParamMap menuRow = ParamMap.fromMap(row);
            if (menuFavorites.contains(favoriteRow.getString("Key"))) {
                menuRow.put("Value", "True");
                favoriteRow.put("Value", "True");
                favoriteRow.put("GroupKey", "__________");
                favoriteRow.put("GroupTitle", getString(R.string.favorites));
                if (this.parentKey.isEmpty()) {
                    favoriteRows.add(favoriteRow);
                }
            } else {
                menuRow.put("Value", "False");
            }
            if (menuRow.getString("ParentKey").equalsIgnoreCase(this.parentKey)) {
                if (menuRow.getString("Attrib").contains("AlwaysOnTop")) {
                    onTopRows.add(menuRow);
                } else {
                    otherRows.add(menuRow);
                }
            }
        }
        // dataRows is emptied and refilled in display order, and the field itself is what is
        // handed on to the base.
        this.dataRows.clear();
        if (this.parentKey.isEmpty()) {
            this.dataRows.addAll(rapportiCells);
        }
        this.dataRows.addAll(onTopRows);
        if (!this.excludeFavorites.booleanValue()) {
            this.dataRows.addAll(favoriteRows);
        }
        this.dataRows.addAll(otherRows);
        return super.passThrough(this.dataRows);
    }

    /**
     * With no active push session it only starts a tag sync, and nothing is parsed on this call.
     */
    public void loadMenu() {
        if (PushSession.isSessionActive()) {
            handleMenuResponse(PushSession.getSessionTag(), 2010);
        } else {
            PushSession.syncTags(context);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle("MyPayRoll - Menu");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Only the presence of showDashboard matters, not its value. sourceXml fills the
            // base's field, which applyResponse later parses.
            if (extras.containsKey("showDashboard")) {
                this.showDashboard = true;
            }
            if (extras.containsKey("parentKey")) {
                this.parentKey = extras.getString("parentKey");
            }
            if (extras.containsKey("sourceXml")) {
                this.sourceXml = extras.getString("sourceXml");
            }
        }
    }

    @Override
    public void onResume() {
        AppSettings.checkSessionExpired();
        super.onResume();
        // Refreshes star icons in case favorites changed while this screen was hidden.
        this.listAdapter.notifyDataSetChanged();
        if (this.showDashboard) {
            this.showDashboard = false;
            startActivityForResult(new Intent(this, ViewDashboardActivity.class), 1010);
        } else if (this.parentKey.isEmpty() && !getIntent().hasExtra("sourceXml") && LoginPrefs.restoreSession(context)) {
            // Only the root menu reloads on resume, once a session exists (without one the base
            // has already opened the login screen). Submenus keep their rows.
            long sessionStartTime = AppSettings.getSessionStartTime();
            // reload the root menu after five minutes
            if (System.currentTimeMillis() - sessionStartTime > 300000L || sessionStartTime == -1) {
                // Example: a session started 400000 ms ago exceeds 300000, so the start time is
                // reset, the rows are cleared and the menu is fetched again; -1 forces the same
                // reload.
                AppSettings.setSessionStartTime(System.currentTimeMillis());
                this.dataRows.clear();
                refreshData();
            }
        }
    }

    @Override
    protected void onRowClicked(ParamMap row, int position) {
        // Marking the rapporti cell sets the base's source and validation flag, then dispatch
        // continues through the chain below.
        if (row.getString("_additionalInfo").equalsIgnoreCase("isRapportoCell")) {
            sourceXml = menuXml;
            submitForValidation = true;
        }
        // An empty menu shows an error toast and refetches instead of navigating.
        if (dataRows == null || dataRows.isEmpty()) {
            Toast.makeText(getApplicationContext(), getString(R.string.err_No_Dati), Toast.LENGTH_LONG).show();
            refreshData();
        } else if (row.getString("UniversalTableType").equalsIgnoreCase("TableViewTemplateMenu")) {
            if ("true".equalsIgnoreCase(row.getString("ReloadForBackButton"))) {
                sourceXml = menuXml;
                submitForValidation = true;
            }
            Intent intent = new Intent(getApplicationContext(), ViewMenuActivity.class);
            intent.putExtra("configType", row.getString("UniversalTableType"));
            intent.putExtra("setTitle", row.getString("UniversalTableTitle"));
            intent.putExtra("method", row.getString("Method"));
            intent.putExtra("params", row.getString("ParamsKeys"));
            intent.putExtra("sourceXml", menuXml);
            intent.putExtra("ResponseParseType", 2010);
            intent.putExtra("parentKey", row.getString("Key"));
            startActivityForResult(intent, 3000);
        } else if ("familyBudget".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewBudgetAllYearsActivity.class));
        } else if ("dashboard".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewDashboardActivity.class));
        } else if ("news".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewNewsActivity.class));
        } else if ("documents".equals(row.getString("Key"))) {
            Intent intent = new Intent(getApplicationContext(), ViewDocumentsActivity.class);
            intent.putExtra("Key", row.getString("Key"));
            intent.putExtra("ViewType", "documents");
            startActivity(intent);
        } else if ("buste".equals(row.getString("Key"))) {
            Intent intent = new Intent(getApplicationContext(), ViewDocumentsActivity.class);
            intent.putExtra("Key", row.getString("Key"));
            // A ParamsKeys of "DYNAMIC" selects the busteDyn view type, anything else selects
            // buste.
            intent.putExtra("ViewType", "DYNAMIC".equals(row.getString("ParamsKeys")) ? "busteDyn" : "buste");
            startActivity(intent);
        } else if ("contractualIncr".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewAumentiContrattualiActivity.class));
        } else if ("storicoScatti".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewStoricoScattiActivity.class));
        } else if ("futuriScatti".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewFuturiScattiActivity.class));
        } else if ("pignoramenti".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewPignoramentiActivity.class));
        } else if ("communications".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewCommunicationsActivity.class));
        } else if ("myPlanner".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewMyPlannerActivity.class));
        } else if ("730".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewMod730Activity.class));
        } else if ("contracts".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewContractsActivity.class));
        } else if ("log".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewLogActivity.class));
        } else if ("assegniFam".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewAssegniFamiliariActivity.class));
        } else if ("calcoloMutuo".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewCalcoloPrestitoActivity.class));
        } else if ("cambioPwd".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewNewPasswordActivity.class));
        } else if ("myTravel".equals(row.getString("Key"))) {
            // With no local categories, the travel timestamp is cleared and the sync screen opens
            // instead of the travel main screen.
            RowList arrViewData = new DbAdapter(context).getCategories("", 100);
            if (arrViewData.count() > 0) {
                Intent intent = new Intent(getApplicationContext(), ViewTravelMainActivity.class);
                if (row.hasValue("ParamsKeys")) {
                    intent.putExtra("ConfigParams", row.getString("ParamsKeys"));
                }
                if (row.hasValue("AuxData1")) {
                    intent.putExtra("AuxData1", row.getString("AuxData1"));
                }
                if (row.hasValue("AuxData2")) {
                    intent.putExtra("AuxData2", row.getString("AuxData2"));
                }
                startActivity(intent);
            } else {
                LoginPrefs.clearTravelLastTimeStamp(context);
                startActivity(new Intent(getApplicationContext(), ViewTravelSyncActivity.class));
            }
        } else if ("currencyConvert".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewCurrencyConverterActivity.class));
        } else if ("nettoLordo".equals(row.getString("Key"))) {
            startActivity(new Intent(getApplicationContext(), ViewNettoLordoActivity.class));
        } else if ("logout".equals(row.getString("Key"))) {
            logout();
        } else if ("getSurvey".equals(row.getString("Method"))) {
            Intent intent = new Intent(getApplicationContext(), ViewSurveyActivity.class);
            intent.putExtra("Key", row.getString("Key"));
            intent.putExtra("Params", row.getString("ParamsKeys"));
            intent.putExtra("setTitle", row.getString("Title"));
            startActivity(intent);
        } else if ("web".equals(row.getString("Method"))) {
            Intent intent = new Intent(getApplicationContext(), ViewWebBrowserActivity.class);
            intent.putExtra("Url", row.getString("ParamsKeys"));
            intent.putExtra("setTextTitle", row.getString("Title"));
            startActivity(intent);
        } else {
            super.onRowClicked(row, position);
        }
    }

    @Override
    protected void applyRowValue(String value) {
        String key = ((ParamMap) this.dataRows.get(this.selectedRow)).getString("Key");
        if (!key.isEmpty()) {
            AppUtils.toggleFavorite(context, key);
            super.applyResponse(this.menuXml, 2010, false);
            this.listAdapter.notifyDataSetChanged();
        }
    }
}
