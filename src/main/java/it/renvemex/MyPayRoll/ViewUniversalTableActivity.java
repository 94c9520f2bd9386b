package it.renvemex.MyPayRoll;

import app.data.request.AlertUtils;
import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.Base64Utils;
import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;
import app.data.request.RowList;
import app.data.request.SecureFileStore;
import app.data.request.SelectableListAdapter;
import app.data.request.TravelBatchOperations;
import app.data.request.XmlResponseParser;
import app.ui.TaggedView;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import it.renvemex.MyPayRoll.Button.AdvButton;
import it.renvemex.MyPayRoll.Button.AdvImageButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

public class ViewUniversalTableActivity extends ListActivity {
    Resources resources;
    /**
     * One request object is reused for every server call. Each caller sets its handler
     * (responseHandler or documentHandler) just before executing, so the last setHandler call
     * decides which handler receives the answer.
     */
    public CachedDataRequest webService;
    /**
     * Created in onCreate before any state is restored, because restoreState and applyResponse
     * hand rows to it.
     */
    public UniversalTableAdapter listAdapter;
    public Context context;
    /**
     * The row being edited. onRowClicked sets it from dataRows at selectedRow, and restoreState
     * sets it again after recreation. onActivityResult reads its flags and current values when a
     * child screen answers, so it must be set before any editor or picker is started.
     */
    public ParamMap currentRow;
    /**
     * Size bounds for picked or captured images. They are read from the row's DataPictureMaxWidth
     * and DataPictureMaxHeight before each scaling and are kept across recreation.
     */
    private int picMaxWidth;
    private int picMaxHeight;
    private Button submitButton;
    private Button deleteButton;
    private Button selectAllButton;
    private RelativeLayout headerLayout;
    private TextView headerTitleView;
    private WebView headerWebView;
    /**
     * The rows behind the list. applyResponse can replace this reference with the parsed list
     * object, while restoreState clears it and refills it in place.
     */
    public RowList dataRows = new RowList();
    private final RowList originalRows = new RowList();
    private final RowList filterRows = new RowList();
    /**
     * Choices of the key/value picker that is open now. They are filled from a row's
     * DataTableListOfValues or from a type 480 answer, and onKvpItemSelected and applyKvpSelection
     * read them back by index or by key.
     */
    public RowList kvpRows = new RowList();
    /**
     * When either flag is set, refreshData asks the server again even though rows are present.
     * reloadForValidation uses the launch copies of method and params; submitForValidation uses
     * the current ones and makes substituteMacros fill the submitted-row macros. applyResponse
     * clears both after each parse.
     */
    public boolean reloadForValidation = false;
    public boolean submitForValidation = false;
    /**
     * Chooses the #operationType# text in substituteMacros when no validation submit is pending:
     * the submit button sets updateMode (updateData) and the delete confirmation sets deleteMode
     * (deleteData).
     */
    public boolean updateMode = false;
    public boolean deleteMode = false;
    boolean savedInstance = false;
    /**
     * When true, onResume skips its automatic load. Only restoreState sets it, from the saved flag
     * or from rows still cached in AppSettings.
     */
    boolean containsData = false;
    private String title = "";
    public String method = "";
    public String params = "";
    public String paramsOther = "";
    private final String emptyValue = "";
    private String configType = "";
    /**
     * The last table answer and its types, kept so onSaveInstanceState can store it and
     * restoreState can parse it again.
     */
    private String responseData = "";
    private int responseParseType = 0;
    private int initialParseType = 0;
    private int requestType = 0;
    /**
     * Selected keys, each wrapped in section signs, so contains("§" + key + "§") matches only
     * whole keys. For example, launch keys 'a§b' are stored as '§a§b§'; that matches '§a§' but not
     * '§ab§'.
     */
    protected String multiSelectKeys = "";
    protected boolean multiSelectMode = false;
    protected boolean monoSelectMode = false;
    /**
     * When true, submit returns the expanded params to the caller as Data and closes instead of
     * calling the server. Only applyResponse sets it.
     */
    public boolean submitInDelegate = false;
    private String submitAnotherType = "";
    private String submitAnotherTitle = "";
    private boolean submitAnotherMode = false;
    /**
     * When true, substituteMacros HTML-encodes values placed into #Key# macros. It is set again on
     * every parse from SubmitWsAppliesEncoding.
     */
    private boolean appliesEncoding = false;
    /**
     * When true, tapping a TypeSelectableBoolean row presses submit at once.
     */
    protected boolean submitOnSelection = false;
    /**
     * Remembers that a permission request was already made. After that, a denied check for which
     * the system gives no rationale returns NOT GRANTED, so the caller can show an alert.
     */
    private boolean storagePermissionRequested = false;
    private boolean cameraPermissionRequested = false;
    /**
     * Launch values kept apart from method, params and paramsOther, which a response's SubmitWs*
     * keys may overwrite. A reloadForValidation request is sent with these copies.
     */
    public String methodCopy = "";
    public String paramsCopy = "";
    public String paramsOtherCopy = "";
    private String titleCopy = "";
    private String configTypeCopy = "";
    private String sourceXmlCopy = "";
    private boolean submitButtonVisible = false;
    private boolean selectAllEnabled = false;
    private boolean deleteButtonVisible = false;
    private String deleteButtonCaption = "";
    /**
     * The delete button does nothing unless this holds the confirmation text taken from
     * DeleteConfirmationAlert.
     */
    private String deleteConfirmation = "";
    private boolean closeAfterAlert = false;
    /**
     * Data index of the row being edited, not its list position. Positions differ from indexes
     * when group headers are shown, so taps convert them through listAdapter.getDataPosition.
     */
    public int selectedRow = 0;
    /**
     * Key from a read-confirmation result. substituteMacros puts it into #KEY# once and then
     * clears it.
     */
    public String pendingKey = "";
    /**
     * State of a tag-button edit. tagIndex is the button number counted from 1, and tagKey and
     * tagValue feed the tag macros. tagValueMode makes edits write TagValueN instead of Value, and
     * tagValueFkMode makes picks write TagValueFKN instead of ValueFK.
     */
    public int tagIndex = 0;
    public boolean tagValueMode = false;
    public boolean tagValueFkMode = false;
    public String tagKey = "";
    public String tagValue = "";
    /**
     * Table XML supplied by the caller. While it is non-empty, refreshData parses it instead of
     * calling the server, and submit returns the params to the caller rather than sending them.
     */
    protected String sourceXml = "";
    private String alertMessage = "";
    /**
     * Set when the 2FA screen is opened. The next refreshData that finds rows present then redraws
     * the list, so lock icons follow the new token state.
     */
    private boolean pendingRefresh = false;

    /**
     * Receives answers for request types 470 and 490 (from refreshData, submit and delete) and 480
     * (from downloadTable), and shows an alert for failures.
     */
    public Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result;
            Bundle b = msg.getData();
            if (b.containsKey("Caller")) {
                // Messages tagged with Caller TravelBatchOperations are dropped before the error
                // check, so they never raise an alert or touch the table.
                if ("TravelBatchOperations".equals(b.getString("Caller"))) {
                    return;
                }
            }
            // An empty or zero error code together with a non-zero parse type counts as success.
            // Anything else shows the server's message, or a generic no-response text when the
            // message is empty.
            if (("".equals(b.getString("ResponseErrCode")) || "0".equals(b.getString("ResponseErrCode")))
                    && b.getInt("ResponseParseType") != 0) {
                // An empty body only hides the progress indicator; the rows and settings stay as
                // they were.
                if ("".equals(b.getString("ResponseData"))) {
                    LoadingIndicator.hide();
                } else {
                    // Loads and submits both rebuild the table. The raw answer and its types are
                    // then stored so onSaveInstanceState and restoreState can replay them.
                    if (b.getInt("RequestType") == 470 || b.getInt("RequestType") == 490) {
                        applyResponse(b.getString("ResponseData"), b.getInt("ResponseParseType"), false);
                        responseData = b.getString("ResponseData");
                        responseParseType = b.getInt("ResponseParseType");
                        requestType = b.getInt("RequestType");
                        // The select-all label follows the new rows only when the answer enabled
                        // that button.
                        if (selectAllEnabled)
                            updateSelectAllLabel();
                    }
                    // A downloadTable answer does not replace the table; parseKvpResponse opens a
                    // picker with its rows.
                    if (b.getInt("RequestType") == 480) {
                        parseKvpResponse(b.getString("ResponseData"), b.getInt("ResponseParseType"));
                        responseData = b.getString("ResponseData");
                        responseParseType = b.getInt("ResponseParseType");
                        requestType = b.getInt("RequestType");
                    }
                }
            } else {
                if (!isFinishing() || !isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    result = b.getString("ResponseErrMessage", "");
                    if (result.isEmpty()) {
                        result = getString(R.string.alert_no_server_response);
                    }
                    builder.setMessage(result)
                            .setCancelable(true)
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            }
        }
    };

    /**
     * Receives file-request answers from the TypeDocument branch of onRowClicked and from
     * openDocument, and opens a viewer by type: 251 the PDF viewer, 252 the web viewer for a
     * stored HTML file, 253 the web viewer for an image URL.
     */
    private final Handler documentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            // A failed request or a zero parse type hides the indicator and reports the format as
            // not supported.
            if ((!"".equals(b.getString("ResponseErrCode")) && !"0".equals(b.getString("ResponseErrCode")))
                    || b.getInt("ResponseParseType") == 0) {
                LoadingIndicator.hide();
                AlertUtils.show(context, getResources().getString(R.string.alert_title_error), getResources().getString(R.string.alert_format_not_supported));
            } else if (!"".equals(b.getString("ResponseData"))) {
                if (b.getInt("RequestType") == 251) {
                    LoadingIndicator.hide();
                    // The PDF viewer opens only when the file was stored or bytes came back and
                    // the extension is pdf in any letter case; otherwise the indicator hides and
                    // nothing opens.
                    if ((b.getBoolean("FileExists", false) || b.containsKey("DataByteArray"))
                            && b.containsKey("FileExtension")
                            && "pdf".equals(b.getString("FileExtension").toLowerCase())) {
                        Intent intent = new Intent(context, ViewPdfPlugActivity.class);
                        if (b.containsKey("HasByteArray")) {
                            intent.putExtra("HasByteArray", true);
                        }
                        if (b.containsKey("FileName") && !"".equals(b.getString("FileName"))) {
                            intent.putExtra("FileToOpen", b.getString("FileName"));
                        }
                        if (b.containsKey("CanDelete")) {
                            intent.putExtra("CanDelete", b.getBoolean("CanDelete"));
                        }
                        // A ConfirmRead key always lets toolbar buttons from the answer
                        // (buttonsArrayDict) go to the viewer. Key and the flags are passed only
                        // when ConfirmRead is true, and the viewer's answer under 7001 can then
                        // start a validation submit carrying that key.
                        if (b.containsKey("ConfirmRead")) {
                            if ("true".equals(b.getString("ConfirmRead").toLowerCase())) {
                                intent.putExtra("Key", b.getString("Key"));
                                intent.putExtra("ConfirmRead", b.getString("ConfirmRead"));
                                intent.putExtra("SubmitForValidation", b.getString("SubmitForValidation"));
                            }
                            XmlResponseParser response = new XmlResponseParser(context, b.getString("ResponseData"),
                                    b.getInt("ResponseParseType"), false);
                            if (response.isDataLoaded() && response.getValues().containsKey("buttonsArrayDict")) {
                                intent.putExtra("ToolbarButtons", (RowList) response.getValues().get("buttonsArrayDict"));
                            }
                        }
                        // onActivityResult handles this result under 7001, the same code the
                        // filter screen uses.
                        startActivityForResult(intent, 7001);
                    }
                } else if (b.getInt("RequestType") == 252) {
                    LoadingIndicator.hide();
                    if (b.getBoolean("FileExists", false) || b.containsKey("DataByteArray")) {
                        Intent intent = new Intent(context, ViewWebBrowserActivity.class);
                        if (b.containsKey("HasByteArray")) {
                            intent.putExtra("HasByteArray", true);
                        }
                        if (b.containsKey("FileName") && !"".equals(b.getString("FileName"))) {
                            intent.putExtra("FileToOpen", b.getString("FileName"));
                        }
                        startActivity(intent);
                    }
                } else if (b.getInt("RequestType") == 253
                        && (b.getBoolean("FileExists", false) || b.containsKey("DataByteArray"))) {
                    Intent intent = new Intent(context, ViewWebBrowserActivity.class);
                    if (b.containsKey("URL")) {
                        if (!"".equals(b.getString("URL"))) {
                            intent.putExtra("PublicUrlImage", b.getString("URL"));
                        }
                        if (b.containsKey("CanDelete")) {
                            intent.putExtra("CanDelete", b.getBoolean("CanDelete"));
                        }
                    }
                    // This result shares 3234227 with the attachment viewers, so a 'deleted'
                    // answer marks the row's attachment as removed.
                    startActivityForResult(intent, 3234227);
                }
            } else {
                LoadingIndicator.hide();
            }
        }
    };

    /**
     * Wires a row's tag buttons after its cell is built. The outer loop only looks for the first
     * non-empty TagN (N from 1 to 9) and then breaks, so the pass over all nine slots runs at most
     * once per row. For TypeIntegerButtons rows, Value is a bit set and slot k shows IconOn when
     * every bit of Tag(k+1) is set in it. For example, Value 5 with Tag1 = 4 gives 5 & 4 = 4, so
     * on; with Tag2 = 2 it gives 0, so off.
     */
    public View bindTagButtons(int position, View convertView, ViewGroup parent, ParamMap row) {
        // A view without a holder is returned unchanged.
        RowViewHolder h = (RowViewHolder) convertView.getTag();
        if (h == null) {
            return convertView;
        }

        ImageView[] buttonIconViews = h.getButtonIcons();
        AdvButton[] buttonViews = h.getButtons();
        AdvImageButton[] imageButtonViews = h.getImageButtons();

        for (int l = 1; l <= 9; l++) {
            if (row.containsKey("Tag" + l) && !row.get("Tag" + l).equals("")) {
                int intValue = 0;
                try {
                    // When Value is not a number, intValue stays 0, so every slot whose tag has
                    // any bit set shows its off icon.
                    intValue = Integer.parseInt(row.getNumberString("Value"));
                } catch (NumberFormatException ignored) {
                }

                for (int k = 0; k < 9; k++) {
                    if (buttonIconViews[k] != null) {
                        if (row.getString("DataType").contains("TypeIntegerButtons")) {
                            int hb = Integer.parseInt(row.getNumberString("Tag" + (k + 1)));
                            if ((intValue & hb) == hb) {
                                int id = getDrawableId(row.getString("IconOn" + (k + 1)));
                                if (id > 0) {
                                    buttonIconViews[k].setImageResource(id);
                                } else {
                                    buttonIconViews[k].setImageURI(null);
                                }
                            } else {
                                int id = getDrawableId(row.getString("IconOff" + (k + 1)));
                                if (id > 0) {
                                    buttonIconViews[k].setImageResource(id);
                                } else {
                                    buttonIconViews[k].setImageURI(null);
                                }
                            }
                        }
                    }
                    // A ButtonBehaviourN of true or empty makes the button open a tag edit. Any
                    // other value clears its references and listener, so the button does nothing
                    // when tapped.
                    boolean useTaggedListener = row.getString("ButtonBehaviour" + (k + 1)).equalsIgnoreCase("true")
                            || row.getString("ButtonBehaviour" + (k + 1)).equalsIgnoreCase("");
                    // Each slot uses its AdvButton when the layout has one, otherwise its
                    // AdvImageButton; both are TaggedView, so they take the same references.
                    TaggedView target = buttonViews[k];
                    if (target != null || imageButtonViews[k] != null) {
                        if (target == null) {
                            target = imageButtonViews[k];
                        }
                        if (useTaggedListener && row.containsKey("Tag" + (k + 1))) {
                            target.setRefTitle(row.getString("TagLabel" + (k + 1)));
                            // The list position is stored here, and TagButtonClickListener turns
                            // it back into a data index with getDataPosition.
                            target.setRefIntTag(position);
                            target.setRefTagIndex(k + 1);
                            target.setRefStringTag(row.getString("Tag" + (k + 1)));
                            target.setOnClickListener(new TagButtonClickListener());
                            // The tag area is made visible only when at least one slot gets a
                            // working listener.
                            if (h.tagLayout != null) {
                                h.tagLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            target.setRefIntTag(0);
                            target.setRefTagIndex(0);
                            target.setRefStringTag("");
                            target.setRefStringTag2("");
                            target.setOnClickListener(null);
                        }
                    }

                    // Rows that are not bit sets style their image buttons from their own tag
                    // settings through applyTagStyle, numbering slots from 1.
                    if (!row.getString("DataType").contains("TypeIntegerButtons")) {
                        if (imageButtonViews[k] != null) {
                            imageButtonViews[k].applyTagStyle(context, row, (k + 1));
                        }
                    }
                }
                break;
            }
        }
        return convertView;
    }

    /**
     * Hook for subclasses to change a built cell before its tag buttons are bound; the default
     * returns the view unchanged.
     */
    public View decorateRow(int position, View convertView, ViewGroup parent, ParamMap row) {
        return convertView;
    }

    /**
     * Holds the views found in one cell and is stored as the view's tag, so click handlers can
     * read item, selectable and the buttons. Fields that the chosen layout lacks stay null, and
     * every user checks for null before touching them.
     */
    public static class RowViewHolder {
        public ParamMap item;
        public boolean selectable;
        public int viewType;
        public TextView descriptionView0;
        public TextView descriptionView1;
        public TextView descriptionView2;
        public TextView descriptionView3;
        public TextView descriptionView4;
        public TextView descriptionView5;
        public TextView descriptionView6;
        public TextView descriptionView7;
        public TextView descriptionView8;
        public TextView descriptionView9;
        public TextView descriptionView11;
        public TextView descriptionView12;
        public TextView descriptionView13;
        public TextView descriptionView14;
        public TextView descriptionView15;
        public TextView descriptionView16;
        public TextView descriptionView17;
        public TextView descriptionView18;
        public TextView descriptionView19;
        public TextView descriptionView21;
        public TextView descriptionView22;
        public TextView descriptionView23;
        public TextView descriptionView24;
        public TextView descriptionView25;
        public TextView descriptionView26;
        public TextView descriptionView27;
        public TextView descriptionView28;
        public TextView descriptionView29;
        public TextView valueView;
        public ImageView iconView0;
        public ImageView iconView1;
        public ImageView iconView2;
        public ImageView iconView3;
        public ImageView iconView4;
        public ImageView iconView5;
        public ImageView iconView6;
        public ImageView iconView7;
        public ImageView iconView8;
        public ImageView iconView9;
        public ImageView lockView;
        public ImageView starIcon;
        public ImageView buttonIconView0;
        public ImageView buttonIconView1;
        public ImageView buttonIconView2;
        public ImageView buttonIconView3;
        public ImageView buttonIconView4;
        public ImageView buttonIconView5;
        public ImageView buttonIconView6;
        public ImageView buttonIconView7;
        public ImageView buttonIconView8;
        public ImageView extraLineView;
        public ImageView checkmarkView;
        public AdvButton buttonView0;
        public AdvButton buttonView1;
        public AdvButton buttonView2;
        public AdvButton buttonView3;
        public AdvButton buttonView4;
        public AdvButton buttonView5;
        public AdvButton buttonView6;
        public AdvButton buttonView7;
        public AdvButton buttonView8;
        public AdvImageButton imageButtonView0;
        public AdvImageButton imageButtonView1;
        public AdvImageButton imageButtonView2;
        public AdvImageButton imageButtonView3;
        public AdvImageButton imageButtonView4;
        public AdvImageButton imageButtonView5;
        public AdvImageButton imageButtonView6;
        public AdvImageButton imageButtonView7;
        public AdvImageButton imageButtonView8;
        public LinearLayout rowLayout;
        public RelativeLayout tagLayout;

        /**
         * The button, image-button and icon arrays are indexed from 0, while the row's keys count
         * from 1, so slot k pairs with Tag(k+1), IconOn(k+1) and ButtonBehaviour(k+1).
         */
        public AdvButton[] getButtons() {
            // adding buttons to array
            return new AdvButton[]{buttonView0, buttonView1, buttonView2, buttonView3, buttonView4, buttonView5, buttonView6, buttonView7, buttonView8};
        }

        public AdvImageButton[] getImageButtons() {
            // adding image buttons to array
            return new AdvImageButton[]{imageButtonView0, imageButtonView1, imageButtonView2, imageButtonView3, imageButtonView4, imageButtonView5, imageButtonView6, imageButtonView7, imageButtonView8};
        }

        public ImageView[] getButtonIcons() {
            // adding button icons to array
            return new ImageView[]{buttonIconView0, buttonIconView1, buttonIconView2, buttonIconView3, buttonIconView4, buttonIconView5, buttonIconView6, buttonIconView7, buttonIconView8};
        }

        public ImageView[] getIcons() {
            // adding icons to array
            return new ImageView[]{iconView0, iconView1, iconView2, iconView3, iconView4, iconView5, iconView6, iconView7, iconView8, iconView9};
        }

        /**
         * Numbers 10 and 20, and any number outside 0 to 29, give null, matching the gaps in the
         * fields.
         */
        protected TextView getDescriptionView(int i) {
            // getting all the description layout views by index
            if (i == 0)
                return descriptionView0;
            if (i == 1)
                return descriptionView1;
            if (i == 2)
                return descriptionView2;
            if (i == 3)
                return descriptionView3;
            if (i == 4)
                return descriptionView4;
            if (i == 5)
                return descriptionView5;
            if (i == 6)
                return descriptionView6;
            if (i == 7)
                return descriptionView7;
            if (i == 8)
                return descriptionView8;
            if (i == 9)
                return descriptionView9;
            if (i == 11)
                return descriptionView11;
            if (i == 12)
                return descriptionView12;
            if (i == 13)
                return descriptionView13;
            if (i == 14)
                return descriptionView14;
            if (i == 15)
                return descriptionView15;
            if (i == 16)
                return descriptionView16;
            if (i == 17)
                return descriptionView17;
            if (i == 18)
                return descriptionView18;
            if (i == 19)
                return descriptionView19;
            if (i == 21)
                return descriptionView21;
            if (i == 22)
                return descriptionView22;
            if (i == 23)
                return descriptionView23;
            if (i == 24)
                return descriptionView24;
            if (i == 25)
                return descriptionView25;
            if (i == 26)
                return descriptionView26;
            if (i == 27)
                return descriptionView27;
            if (i == 28)
                return descriptionView28;
            if (i == 29)
                return descriptionView29;
            return null;
        }

        /**
         * Array order skips 10 and 20, so entries 0 to 9 match their numbers but entry 10 is
         * descriptionView11. getView reads only entries 1 to 9.
         */
        public TextView[] getDescriptionViews() {
            // adding description to array
            return new TextView[]{descriptionView0, descriptionView1, descriptionView2, descriptionView3, descriptionView4, descriptionView5, descriptionView6, descriptionView7, descriptionView8, descriptionView9, descriptionView11, descriptionView12, descriptionView13, descriptionView14, descriptionView15, descriptionView16, descriptionView17, descriptionView18, descriptionView19, descriptionView21, descriptionView22, descriptionView23, descriptionView24, descriptionView25, descriptionView26, descriptionView27, descriptionView28, descriptionView29};
        }
    }

    // classe che permette, al click del label di un determinato elemento, l'apertura di un altra result
    protected class TagButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Both button kinds are handled. Any other view type leaves b null and the click is
            // ignored.
            TaggedView b = null;
            if (v instanceof AdvButton) {
                b = (AdvButton) v;
            }
            if (v instanceof AdvImageButton) {
                b = (AdvImageButton) v;
            }
            if (b == null) {
                return;
            }

            // The button holds a list position; selectedRow must be a data index for the
            // write-back and the macros.
            selectedRow = listAdapter.getDataPosition(b.getRefIntTag());
            // Tag state is reset first, so a failed parse below leaves no mode behind from an
            // earlier tap.
            tagValue = "";
            tagValueMode = false;
            tagValueFkMode = false;
            tagIndex = 0;
            tagKey = "";
            int index = b.getRefTagIndex();

            ParamMap item = listAdapter.getItem(b.getRefIntTag());
            // TagCellN holds an XML description of the row this button edits. It is parsed with
            // type 2010, and only the first item is used.
            String cellStr = item.getString("TagCell" + index);
            if (!cellStr.equals("")) {
                XmlResponseParser result = new XmlResponseParser(context, cellStr, 2010, false);
                if (result.isDataLoaded()) {
                    tagIndex = index;
                    tagKey = item.getString("TagKey" + tagIndex);
                    ParamMap resultDict = result.getValues();
                    if (resultDict.getSubMap("itemsArrayDict").count() > 0) {
                        ParamMap clickedRow = (ParamMap) resultDict.getSubMap("itemsArrayDict").get(0);
                        // When TagCanUpdValueN is not true, the edit targets the row's TagValueN
                        // (tagValueMode) and the opened row starts with that text. When it is
                        // true, the edit targets Value and the opened row starts with the row's
                        // Value.
                        if (!item.isTrue("TagCanUpdValue" + index)) {
                            tagValueMode = true;
                            clickedRow.put("Value", item.getString("TagValue" + index));
                        } else {
                            tagValueMode = false;
                            clickedRow.put("Value", item.getString("Value"));
                        }
                        // The same choice for keys: when TagCanUpdValueFKN is not true,
                        // tagValueFkMode sends picks to TagValueFKN, and the opened row gets the
                        // row's ValueFK under that name.
                        if (!item.isTrue("TagCanUpdValueFK" + index)) {
                            tagValueFkMode = true;
                            clickedRow.put("TagValueFK" + index, item.getString("ValueFK"));
                        } else {
                            tagValueFkMode = false;
                            clickedRow.put("ValueFK" + index, item.getString("ValueFK"));
                        }
                        // onRowClicked routes by the parsed row's DataType, but results are still
                        // written into dataRows at selectedRow.
                        onRowClicked(clickedRow, selectedRow);
                    }
                }
            } else {
                // Without a TagCellN, the button's fixed TagN string becomes the row's value, and
                // the row's SubmitForValidation flag decides whether refreshData sends a
                // validation request.
                applyRowValue(b.getRefStringTag());
                if (item.isTrue("SubmitForValidation")) {
                    submitForValidation = true;
                }
                refreshData();
            }
        }
    }

    /**
     * Rebuilds fields from the bundle written by onSaveInstanceState. String keys that were empty
     * were not saved, so they keep their defaults. Rows come from replaying responseData when it
     * was short enough to be saved, otherwise from the copy left in AppSettings under method.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("setTitle")) {
            title = savedInstanceState.getString("setTitle");
            setTitle("MyPayRoll - " + savedInstanceState.getString("setTitle"));
        }
        if (savedInstanceState.containsKey("configType")) {
            configType = savedInstanceState.getString("configType");
        }
        if (savedInstanceState.containsKey("method")) {
            method = savedInstanceState.getString("method");
        }
        if (savedInstanceState.containsKey("params")) {
            params = savedInstanceState.getString("params");
        }
        if (savedInstanceState.containsKey("paramsOther")) {
            paramsOther = savedInstanceState.getString("paramsOther");
        }
        if (savedInstanceState.containsKey("sourceXml")) {
            sourceXml = savedInstanceState.getString("sourceXml");
        }
        selectedRow = savedInstanceState.getInt("selectedRow", 0);
        picMaxWidth = savedInstanceState.getInt("picMaxWidth", 0);
        picMaxHeight = savedInstanceState.getInt("picMaxHeight", 0);
        multiSelectKeys = savedInstanceState.getString("multiSelectKeys", multiSelectKeys);
        multiSelectMode = savedInstanceState.getBoolean("multiSelectMode", false);
        monoSelectMode = savedInstanceState.getBoolean("monoSelectMode", false);
        submitOnSelection = savedInstanceState.getBoolean("submitOnSelection", false);
        methodCopy = savedInstanceState.getString("methodCopy", methodCopy);
        paramsCopy = savedInstanceState.getString("paramsCopy", paramsCopy);
        paramsOtherCopy = savedInstanceState.getString("paramsOtherCopy", paramsOtherCopy);
        titleCopy = savedInstanceState.getString("titleCopy", titleCopy);
        configTypeCopy = savedInstanceState.getString("configTypeCopy", configTypeCopy);
        sourceXmlCopy = savedInstanceState.getString("sourceXmlCopy", sourceXmlCopy);
        // An answer of 200 characters or more was saved as an empty string, so larger tables fall
        // back to the AppSettings rows below.
        responseData = savedInstanceState.getString("responseData");
        responseParseType = savedInstanceState.getInt("responseParseType", 0);
        requestType = savedInstanceState.getInt("requestType", 0);
        containsData = savedInstanceState.getBoolean("ContainsData", false);
        // Rows cached in AppSettings also count as data, which stops onResume from reloading.
        if (!containsData) {
            containsData = AppSettings.hasExtra(method);
        }

        if (!"".equals(responseData)) {
            if (requestType == 470 || requestType == 490) {
                // Passing restored as true makes applyResponse take the rows cached in
                // AppSettings, which keep local edits, while header and button settings still come
                // from the stored XML.
                applyResponse(responseData, responseParseType, true);
                if (selectAllEnabled)
                    updateSelectAllLabel();
            }
            if (requestType == 480) {
                parseKvpResponse(responseData, responseParseType);
            }
        } else if (AppSettings.hasExtra(method)) {
            dataRows.clear();
            dataRows.addAll((RowList) AppSettings.getExtra(method));
        }
        // the row an open editor or picker answers for
        if (selectedRow < dataRows.count()) {
            currentRow = (ParamMap) dataRows.get(selectedRow);
        }
    }

    /**
     * Gate for rows whose Grant is 2FA. Without a stored menu token it opens the 2FA verification
     * table and returns false, so the tap goes no further. pendingRefresh then makes the next
     * refreshData redraw the list. Rows with any other Grant pass straight through.
     */
    private boolean check2FA(ParamMap rDict, int position) {
        if (rDict.getString("Grant").equals("2FA")) {
            if (!LoginPrefs.hasMenu2FAToken(context)) {
                Intent intent = new Intent(getApplicationContext(), ViewUniversalTableWithHeaderEdit.class);
                intent.putExtra("configType", "TableViewTemplateEditWithHeader01");
                intent.putExtra("setTitle", getResources().getString(R.string.table_title_verify_2fa));
                intent.putExtra("method", "wsUnivTableVerify2FAitem");
                intent.putExtra("params", "");
                pendingRefresh = true;
                startActivity(intent);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * True as soon as one row has a non-empty value under aKey; an empty list gives false. Each
     * caller uses it with GroupKey to choose grouped or flat adapter content.
     */
    protected boolean hasNonEmptyValue(RowList datarows, String aKey) {
        for (Object r : datarows) {
            if (!((ParamMap) r).getString(aKey).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * applyResponse reads every header, button, submit and command setting from the map this
     * returns, so an override can add or change those keys before they take effect.
     */
    protected ParamMap transformResponse(ParamMap values) {
        // hook for subclasses; returns the values unchanged by default
        return values;
    }

    /**
     * applyResponse stores the returned list as dataRows before the adapter gets it. It is not
     * called when a restore uses rows from AppSettings.
     */
    public RowList passThrough(RowList datarows) {
        // hook for subclasses; returns the rows unchanged by default
        return datarows;
    }

    /**
     * Cancel action of the key/value alert; the row stays unchanged.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Runs a command string taken from CustomCommandAfterParsing. Commands are separated by |,
     * each is written name->argument, names are matched ignoring case, and unknown names are
     * skipped. For example, 'saveparameter->lang=it|clipboard->ABC' stores the preference lang as
     * it and copies ABC. param is the response's CustomCommandParamAfterParsing value.
     */
    protected void runCustomCommands(String sourceCmds, String param) {
        // A command without -> still gives one part, so commands without an argument, such as
        // flushdashboardtimestamp, work.
        for (int k = 0; k < sourceCmds.split("\\|").length; k++) {
            String[] cmdParts = sourceCmds.split("\\|")[k].split("->");
            if (cmdParts.length > 0) {
                if (cmdParts[0].equalsIgnoreCase("saveparameter")) {
                    if (cmdParts.length > 1) {
                        // Only pairs with exactly one = are stored: 'a=b=c' splits into three
                        // parts and 'a=' into one, so both are ignored. The argument
                        // ^^CustomCommandParamAfterParsing^^ is replaced by param.
                        String[] kvpValues = cmdParts[1].split("=");
                        if (kvpValues.length == 2) {
                            if (kvpValues[1].equalsIgnoreCase("^^CustomCommandParamAfterParsing^^")) {
                                LoginPrefs.putPreference(context, kvpValues[0], param);
                            } else {
                                LoginPrefs.putPreference(context, kvpValues[0], kvpValues[1]);
                            }
                        }
                    }
                }
                // flushxmlcache takes a comma list of cached file names and skips empty entries.
                // dashboard.xml also zeroes the last sync time, and menu.xml also zeroes the
                // session start time.
                if (cmdParts[0].equalsIgnoreCase("flushxmlcache")) {
                    if (cmdParts.length > 1) {
                        String[] xmlFiles = cmdParts[1].split(",");
                        for (String fn : xmlFiles) {
                            if (!fn.equals("")) {
                                AppSettings.releaseOnce(fn);
                                if ("dashboard.xml".equalsIgnoreCase(fn)) {
                                    AppSettings.setLastSyncTime(0L);
                                } else if ("menu.xml".equalsIgnoreCase(fn)) {
                                    AppSettings.setSessionStartTime(0L);
                                }
                            }
                        }
                    }
                }
                if (cmdParts[0].equalsIgnoreCase("flushdashboardtimestamp")) {
                    AppSettings.setLastSyncTime(0L);
                    AppSettings.releaseOnce("dashboard.xml");
                }
                if (cmdParts[0].equalsIgnoreCase("openurl")) {
                    if (cmdParts.length > 1) {
                        // The argument is parsed as comma-separated key=value pairs, so
                        // 'Url=x,UrlTitle=y' gives openWebBrowser its Url and UrlTitle.
                        ParamMap keyVals = ParamMap.parse(cmdParts[1], ",", "=");
                        openWebBrowser(keyVals);
                    }
                }
                // Stores the code with the current user code and sets the rapporto from it. The
                // dashboard time and cache are reset even when no code is given.
                if (cmdParts[0].equalsIgnoreCase("setrapporto")) {
                    // The dashboard reset below runs even when no code follows the arrow.
                    if (cmdParts.length > 1) {
                        String userCode = AppSettings.getUserCode();
                        String reportCode = cmdParts[1];
                        LoginPrefs.saveRapporto(context, userCode, reportCode);
                        AppSettings.setRapporto(cmdParts[1]);
                    }
                    AppSettings.setLastSyncTime(0L);
                    AppSettings.releaseOnce("dashboard.xml");
                }
                // Both sync commands parse param as XML with type 3000 and hand its values to a
                // new TravelBatchOperations. An empty param or a failed parse does nothing.
                if (cmdParts[0].equalsIgnoreCase("syncproject") || cmdParts[0].equalsIgnoreCase("syncvehicle")) {
                    if (!param.isEmpty()) {
                        XmlResponseParser response = new XmlResponseParser(context, param, 3000, false);
                        if (response.isDataLoaded()) {
                            TravelBatchOperations batch = new TravelBatchOperations();
                            if (cmdParts[0].equalsIgnoreCase("syncproject")) {
                                batch.startProjectInsert(context, response.getValues());
                            }

                            if (cmdParts[0].equalsIgnoreCase("syncvehicle")) {
                                batch.startVehicleInsert(context, response.getValues());
                            }
                        }
                    }
                }
                // The raw argument text is copied with the label Copied; a command without an
                // argument copies nothing.
                if (cmdParts[0].equalsIgnoreCase("clipboard")) {
                    if (cmdParts.length > 1) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied", cmdParts[1]);
                        clipboard.setPrimaryClip(clip);
                    }
                }
            }
        }
    }

    /**
     * Parses the caller's XML with the current parse type and then empties sourceXml. Later
     * validation reloads and the submit button therefore talk to the server instead of reusing
     * this XML.
     */
    private void applyCachedSource() {
        applyResponse(sourceXml, responseParseType, false);
        sourceXml = "";
    }

    /**
     * Loads or reloads the table, opening the login screen when no session can be restored. With
     * neither flag set and no rows, it fetches with method and params, or parses sourceXml. With
     * neither flag and rows present, it only redraws when pendingRefresh is set. With
     * reloadForValidation it fetches with the launch copies; with submitForValidation, with the
     * current request, to which substituteMacros adds the submitted row. Every fetch is type 470
     * into responseHandler.
     */
    public void refreshData() {
        if (!LoginPrefs.restoreSession(context)) {
            Intent intent = new Intent(this, ViewLoginActivity.class);
            startActivityForResult(intent, 1000);
        } else {
            if (!submitForValidation && !reloadForValidation) {
                if (dataRows.toArray().length == 0) {
                    if (sourceXml.equals("")) {
                        webService.setHandler(responseHandler);
                        webService.showProgress("Downloading...");
                        // Params are expanded by substituteMacros as the request is built, so the
                        // server receives the row values present at this moment.
                        webService.setXmlRequest(470, method, substituteMacros(params), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
                        // paramsOther is attached only when non-empty.
                        if (!paramsOther.isEmpty()) {
                            webService.setParamsOther(paramsOther);
                        }
                        webService.onFinish();
                        webService.execute();
                    } else {
                        applyCachedSource();
                    }
                } else {
                    if (pendingRefresh) {
                        pendingRefresh = false;
                        listAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                if (sourceXml.equals("")) {
                    // reloadForValidation takes precedence when both flags are set.
                    if (reloadForValidation) {
                        webService.setHandler(responseHandler);
                        webService.showProgress("Downloading...");
                        webService.setXmlRequest(470, methodCopy, substituteMacros(paramsCopy), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
                        if (!paramsOtherCopy.isEmpty()) {
                            webService.setParamsOther(paramsOtherCopy);
                        }
                        webService.onFinish();
                        webService.execute();
                    } else {
                        webService.setHandler(responseHandler);
                        webService.showProgress("Downloading...");
                        webService.setXmlRequest(470, method, substituteMacros(params), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
                        if (!paramsOther.isEmpty()) {
                            webService.setParamsOther(paramsOther);
                        }
                        webService.onFinish();
                        webService.execute();
                    }
                } else {
                    applyCachedSource();
                }
            }
        }
    }

    /**
     * Writes an edited value into the row at selectedRow, into TagValueN when tagValueMode is set
     * and into Value otherwise. An unchanged value only clears tagValueMode. A changed value on a
     * row flagged SubmitForValidation just sets the flag, leaving the reload to the caller; other
     * rows clear the flag and refresh the adapter.
     */
    protected void applyRowValue(String value) {
        // currentRow is used for the comparison and the flag, with the selected row as a fallback
        // when it is unset; the write itself goes to dataRows at selectedRow.
        ParamMap rDict = currentRow;
        if (rDict == null) {
            rDict = (ParamMap) dataRows.get(selectedRow);
        }
        boolean needsFilter = rDict.isTrue("SubmitForValidation");
        String dataField;
        if (tagValueMode) {
            dataField = "TagValue" + tagIndex;
        } else {
            dataField = "Value";
        }
        // For example, Value 'abc' and an editor result of 'abc' change nothing, and
        // submitForValidation keeps the value it had.
        if (!value.equals(rDict.getString(dataField))) {
            dataRows.updateValueIfPresent(selectedRow, dataField, value);
            listAdapter.notifyDataSetChanged();
            if (needsFilter) submitForValidation = true;
            else {
                submitForValidation = false;
                listAdapter.refresh();
            }
        }
        tagValueMode = false;
    }

    /**
     * Handles a tap on a selectable list row. It converts the list position to a data index and
     * clears tag state, so the edit targets Value; the row then has to pass the 2FA gate.
     */
    public void onRowSelected(int position) {
        listAdapter.getItemViewType(position);
        selectedRow = listAdapter.getDataPosition(position);
        tagIndex = 0;
        tagKey = "";
        tagValue = "";
        tagValueMode = false;
        ParamMap rDict = listAdapter.getItem(position);
        if (check2FA(rDict, position)) {
            onRowClicked(rDict, selectedRow);
        }
    }

    private void onItemClicked(AdapterView<?> av, View v, int position, long id) {
        new RowViewHolder();
        RowViewHolder h = (RowViewHolder) v.getTag();
        // getView marks group headers as not selectable, so taps on them are ignored.
        if (h.selectable) onRowSelected(position);
    }

    /**
     * Expands macros in a request parameter string from the current rows. For each row whose Key
     * is longer than two characters, a ##Key## macro collects selected rows and a #Key# macro
     * takes the row's ValueFK, or its Value when the row has no ValueFK key. After that the
     * operation and submit macros are filled, leftover ##Key## markers are removed, and #KEY#
     * takes pendingKey once.
     */
    public String substituteMacros(String initialString) {
        String dataField = "ValueFK";
        RowList mdkeyList = new RowList();
        for (int k = 0; k < dataRows.toArray().length; k++) {

            ParamMap rDict = (ParamMap) dataRows.get(k);
            String aKey = rDict.getString("Key");
            // Keys of two characters or fewer never take part in substitution.
            if (aKey.length() > 2) {
                if (rDict.containsKey("ValueFK")) {
                    dataField = "ValueFK";
                } else {
                    dataField = "Value";
                }
                // This test must come first, because '##k##' also contains '#k#' and the plain
                // replace would destroy the marker. Each selected row puts its value before a kept
                // marker: with rows holding KeyMultiselect 1 and 2 under key k, both selected,
                // 'x=##k##' becomes 'x=1§##k##' and then 'x=1§2§##k##', which the cleanup below
                // turns into 'x=1§2'.
                if (initialString.contains("##" + aKey + "##")) {
                    boolean flag = false;
                    // A Value of true or false decides directly; any other Value falls back to
                    // whether KeyMultiselect appears in multiSelectKeys.
                    if ("true".equals(rDict.getString("Value").toLowerCase())) {
                        flag = true;
                    } else if ("false".equals(rDict.getString("Value").toLowerCase())) {
                        flag = false;
                    } else {
                        String mKey = "\u00a7" + rDict.getString("KeyMultiselect") + "\u00a7";
                        flag = multiSelectKeys.contains(mKey);
                    }
                    if (flag) {
                        if (!"".equals(rDict.getString("KeyMultiselect"))) {
                            dataField = "KeyMultiselect";
                        }
                        initialString = initialString.replace("##" + aKey + "##", rDict.getString(dataField) + "\u00a7##" + aKey + "##");
                    }
                    if (!mdkeyList.contains("##" + aKey + "##")) {
                        mdkeyList.add("##" + aKey + "##");
                    }
                } else {
                    // When the macro is absent, replace finds nothing and the string is unchanged.
                    // With appliesEncoding, characters such as & become entities first, so 'a&b'
                    // is inserted as 'a&amp;b'.
                    String dataValue = rDict.getString(dataField);
                    String dataValueTransformed;
                    if (appliesEncoding) {
                        dataValueTransformed = TextUtils.htmlEncode(dataValue);
                    } else {
                        dataValueTransformed = dataValue;
                    }
                    // "#Key#" and the value are both taken literally.
                    initialString = initialString.replace("#" + aKey + "#", dataValueTransformed);
                }
            }
        }
        // A validation submit sets #operationType# to refreshData and appends the selected row's
        // Key after a |; for example 'op=#operationType#' with Key 'k1' becomes
        // 'op=refreshData|k1'.
        if (submitForValidation) {
            initialString = initialString.replaceAll("#operationType#", "refreshData");
            initialString += "|" + dataRows.getValue(selectedRow, "Key");
            initialString = initialString.replaceAll("#KEYSUBMITED#", dataRows.getValue(selectedRow, "Key"));
            initialString = initialString.replace("#VALUESUBMITED#", dataRows.getValue(selectedRow, "Value"));
            initialString = initialString.replace("#VALUEFKSUBMITED#", dataRows.getValue(selectedRow, "ValueFK"));

            // The index and tag value macros are filled only after a tag-button edit, when
            // tagIndex is above 0; #TAGKEYSUBMITED# and #TAGSUBMITED# are filled in every
            // validation submit.
            if (tagIndex > 0) {
                initialString = initialString.replaceAll("#TAGINDEXSUBMITED#", Integer.toString(tagIndex));
                initialString = initialString.replace("#TAGVALUESUBMITED#", dataRows.getValue(selectedRow, "TagValue" + tagIndex));
                initialString = initialString.replace("#TAGVALUEFKSUBMITED#", dataRows.getValue(selectedRow, "TagValueFK" + tagIndex));
            }
            initialString = initialString.replaceAll("#TAGKEYSUBMITED#", tagKey);
            initialString = initialString.replace("#TAGSUBMITED#", tagValue);
        } else if (updateMode) {
            initialString = initialString.replaceAll("#operationType#", "updateData");
        } else if (deleteMode) {
            initialString = initialString.replaceAll("#operationType#", "deleteData");
        }

        // Removes each multi-select marker together with the § before it, then any marker left
        // bare, so 'x=##k##' with nothing selected becomes 'x='.
        for (Object key : mdkeyList) {
            String tmpKey = (String) key;
            initialString = initialString.replace("\u00a7" + tmpKey, "").replace(tmpKey, "");
        }

        // pendingKey is consumed here, so a later request does not repeat it.
        if (initialString.contains("#KEY#")) {
            initialString = initialString.replace("#KEY#", pendingKey);
            pendingKey = "";
        }

        return initialString;
    }

    /**
     * Rebuilds the screen from a response. Rows come from the parsed items, unless this is a
     * restore and AppSettings still holds rows for the method, in which case the cached rows win and
     * earlier local edits are kept. Header, buttons, submit target, commands and the closing alert
     * follow.
     */
    protected void applyResponse(String xml, int xmlType, boolean restored) {
        // An answer that fails to parse changes nothing except clearing both validation flags at
        // the end.
        XmlResponseParser response = new XmlResponseParser(context, xml, xmlType, false);
        if (response.isDataLoaded()) {
            ParamMap responseDict = new ParamMap();
            ParamMap resultDict = response.getValues();
            if (restored && AppSettings.hasExtra(method)) {
                dataRows.clear();
                dataRows.addAll((RowList) AppSettings.getExtra(method));
                if (hasNonEmptyValue(dataRows, "GroupKey")) {
                    listAdapter.replaceFilteredItems(dataRows, "GroupKey");
                } else {
                    listAdapter.replaceItems(dataRows);
                }
            } else {
                // Without itemsArrayDict the old rows stay, but the header and button settings
                // below are still updated.
                if (resultDict.hasValue("itemsArrayDict")) {
                    // dataRows now refers to the parsed list object itself rather than a copy
                    // filled into the old one.
                    dataRows = (RowList) resultDict.get("itemsArrayDict");
                    dataRows = passThrough(dataRows);
                    if (hasNonEmptyValue(dataRows, "GroupKey")) {
                        listAdapter.replaceFilteredItems(dataRows, "GroupKey");
                    } else {
                        listAdapter.replaceItems(dataRows);
                    }
                }
            }
            // The settings below are read only from the hook's result, not from resultDict.
            ParamMap newResultDict = transformResponse(resultDict);

            // The header is hidden first and shown again only for an HTML or Custom type that has
            // HeaderViewContent.
            if (headerLayout != null) {
                headerLayout.setVisibility(View.GONE);
            }

            if (newResultDict.getString("HeaderViewType").equals("HTML")) {
                if (newResultDict.containsKey("HeaderViewContent")) {
                    if (headerWebView != null) {
                        headerWebView.loadDataWithBaseURL(null,
                                newResultDict.getString("HeaderViewContent"), "text/html", "utf-8", null);
                    }
                    if (headerTitleView != null) {
                        headerTitleView.setText(newResultDict.getString("HeaderViewTitle"));
                    }
                    if (headerLayout != null) {
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                    // HeaderViewHeight is treated as density-independent units; for example 120 at
                    // density 2.0 gives a height of 240 pixels.
                    if (!newResultDict.getNumberString("HeaderViewHeight").isEmpty()) {
                        float d = context.getResources().getDisplayMetrics().density;
                        int pixelsPerInch = Math.round(Integer.parseInt(newResultDict.getNumberString("HeaderViewHeight")) * d);
                        if (headerLayout != null) {
                            ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
                            layoutParams.height = pixelsPerInch;
                            headerLayout.setLayoutParams(layoutParams);
                        }
                    }
                }
            }
            if (newResultDict.getString("HeaderViewType").equals("Custom")) {
                if (newResultDict.containsKey("HeaderViewContent")) {
                    if (headerTitleView != null) {
                        headerTitleView.setText(newResultDict.getString("HeaderViewTitle"));
                    }
                    if (headerLayout != null) {
                        headerLayout.setVisibility(View.VISIBLE);
                    }
                    if (!newResultDict.getNumberString("HeaderViewHeight").isEmpty()) {
                        // The Custom header scales by density times 1.3, so 120 at density 2.0
                        // gives Math.round(312.0) = 312 pixels.
                        float d = context.getResources().getDisplayMetrics().density * 1.3F;
                        int pixelsPerInch = Math.round(Integer.parseInt(newResultDict.getNumberString("HeaderViewHeight")) * d);
                        if (headerLayout != null) {
                            ViewGroup.LayoutParams layoutParams = headerLayout.getLayoutParams();
                            layoutParams.height = pixelsPerInch;
                            headerLayout.setLayoutParams(layoutParams);
                            // decorateHeader runs only when a height is given and the header
                            // layout exists.
                            decorateHeader(headerLayout, newResultDict);
                        }
                    }
                }
            }

            // The response can redirect submit to another action. Rows saved to AppSettings are keyed
            // by the current method, so this change also changes that key.
            if (newResultDict.containsKey("SubmitWsAction")) {
                method = newResultDict.getString("SubmitWsAction");
            }
            if (newResultDict.containsKey("SubmitWsParamsKeys")) {
                params = newResultDict.getString("SubmitWsParamsKeys");
            }
            if (newResultDict.containsKey("SubmitWsParamOthersKeys")) {
                paramsOther = newResultDict.getString("SubmitWsParamOthersKeys");
            }

            // Encoding is set again on every parse, so an answer without the key turns it off.
            boolean toEncode = newResultDict.getString("SubmitWsAppliesEncoding").equalsIgnoreCase("true");
            appliesEncoding = toEncode;

            // An empty or 'false' caption hides the submit button; any other text is shown as its
            // label.
            if (newResultDict.getString("SubmitButtonCaption").equals("")
                    || newResultDict.getString("SubmitButtonCaption").toLowerCase().equals("false")) {
                if (submitButton != null) {
                    submitButton.setVisibility(View.INVISIBLE);
                }
                submitButtonVisible = false;
            } else {
                if (!submitButtonVisible) {
                    submitButtonVisible = true;
                    if (submitButton != null) {
                        submitButton.setVisibility(View.VISIBLE);
                    }
                }
                if (submitButton != null) {
                    submitButton.setText(newResultDict.getString("SubmitButtonCaption"));
                }
                // An answer that names another table type and title sets the
                // submit-in-another-table fields. Otherwise a SubmitInDelegate of true turns
                // delegate mode on; nothing in this class turns it off again.
                if (!newResultDict.getString("SubmitWsInAnotherUnivTableType").equals("")
                        && !newResultDict.getString("SubmitWsInAnotherUnivTableWithTitle").equals("")) {
                    submitAnotherType = newResultDict.getString("SubmitWsInAnotherUnivTableType");
                    submitAnotherTitle = newResultDict.getString("SubmitWsInAnotherUnivTableWithTitle");
                    submitAnotherMode = true;
                } else {
                    if (newResultDict.getString("SubmitInDelegate").toLowerCase().equals("true")) {
                        submitInDelegate = true;
                    }
                }
            }

            // The delete button follows the same caption rule, and its text is kept in
            // deleteButtonCaption.
            if (newResultDict.getString("DeleteButtonCaption").equals("")
                    || newResultDict.getString("DeleteButtonCaption").toLowerCase().equals("false")) {
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.INVISIBLE);
                }
                deleteButtonVisible = false;
            } else {
                deleteButtonCaption = newResultDict.getString("DeleteButtonCaption");
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.VISIBLE);
                    deleteButton.setText(deleteButtonCaption);
                }
                deleteButtonVisible = true;
            }
            // Enabling select-all also sets its label from the current selection through
            // updateSelectAllLabel.
            if (newResultDict.getString("SelectAllButton").equals("")
                    || newResultDict.getString("SelectAllButton").toLowerCase().equals("false")) {
                selectAllEnabled = false;
                if (selectAllButton != null) {
                    selectAllButton.setVisibility(View.INVISIBLE);
                }
            } else {
                selectAllEnabled = true;
                if (selectAllButton != null) {
                    selectAllButton.setVisibility(View.VISIBLE);
                }
                updateSelectAllLabel();
            }

            // The confirmation keeps its last non-empty value; a later answer without the key does
            // not clear it.
            if (!newResultDict.getString("DeleteConfirmationAlert").equals("")
                    && !newResultDict.getString("DeleteConfirmationAlert").toLowerCase().equals("false")) {
                deleteConfirmation = newResultDict.getString("DeleteConfirmationAlert");
            }

            // Commands run before the closing alert, so their settings and caches are in place
            // even when the screen closes.
            if (!newResultDict.getString("CustomCommandAfterParsing").equals("")) {
                runCustomCommands(newResultDict.getString("CustomCommandAfterParsing"), newResultDict.getString("CustomCommandParamAfterParsing"));
            }

            // Closing sets RESULT_FIRST_USER. The caller's ReloadForValidation branches
            // react to that code as well as to RESULT_OK.
            if (newResultDict.getString("AlertAfterParsing").equals("")) {
                if (newResultDict.getString("CloseViewAfterParsing").toLowerCase().equals("true")) {
                    Intent intent = new Intent();
                    setResult(RESULT_FIRST_USER, intent);
                    finish();
                }
            } else {
                // With an alert, closing waits for OK; the dialog cannot be cancelled, so OK is
                // the only way out.
                boolean submitObj = newResultDict.getString("CloseViewAfterParsing").equalsIgnoreCase("true");
                closeAfterAlert = submitObj;
                alertMessage = newResultDict.getString("AlertAfterParsing");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(newResultDict.getString("AlertAfterParsing"))
                        .setCancelable(false)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (closeAfterAlert) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                    setResult(RESULT_FIRST_USER, intent);
                                    finish();
                                    return;
                                }
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        }
        // Both flags are cleared after every parse attempt, so the next refreshData with rows
        // present does not start another reload.
        submitForValidation = false;
        reloadForValidation = false;
    }

    /**
     * Opens the editor that fits the row's DataType. Each result returns to onActivityResult under
     * its own request code: 2100 text, 2200 email, 2300 integer, 2400 memo, 2500 date or time,
     * 2700 disclaimer, 3000 nested table, and 20000 plus the row index for key/value pickers. Only
     * rows with Editable true are edited, but a non-editable attachment can still be opened.
     */
    protected void onRowClicked(ParamMap rDict, int position) {
        String dataType;
        // currentRow comes from dataRows at selectedRow, not from rDict; for tag buttons rDict is
        // a parsed row, while results still land in the list row.
        currentRow = (ParamMap) dataRows.get(selectedRow);
        dataType = rDict.getString("DataType");

        if (rDict.getString("Editable").toLowerCase().equals("true")) {
            // ReloadForBackButton sets the validation flag before the editor opens. For the editor
            // codes onActivityResult runs refreshData whenever a flag is set, so even a cancelled
            // editor leads to a reload.
            if ("true".equalsIgnoreCase(rDict.getString("ReloadForBackButton"))) {
                submitForValidation = true;
            }
            if ("TypeAttachment".equals(rDict.getString("DataType"))) {
                handleAttachmentValue(rDict);
            } else if ("TypeTable".equals(rDict.getString("DataType"))) {
                downloadTable(rDict);
            } else if ("TypeKvpAlert".equals(rDict.getString("DataType"))) {
                // The choices are shown in a single-choice dialog instead of a new screen.
                // DataTableListOfValues is parsed into Key and Description with | between records
                // and = between key and description, so 'A=Alpha|B=Beta' gives two choices.
                kvpRows.clear();
                String kvpString = rDict.getString("DataTableListOfValues");
                String title = rDict.getString("DataTableTitle");
                kvpRows.parseRecords(kvpString, "Key", "Description", "|", "=");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);

                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
                Iterator itr = kvpRows.iterator();
                while (itr.hasNext()) {
                    Object o = itr.next();
                    if (o.getClass() == ParamMap.class) {
                        ParamMap r = (ParamMap) o;
                        arrayAdapter.add(r.getString("Description"));
                    }
                }

                // A choice goes to onKvpItemSelected, which feeds the same result path as a picker
                // screen.
                builder.setAdapter(arrayAdapter, (dialog, which) -> onKvpItemSelected(dialog, which));
                builder.setNegativeButton(getResources().getString(R.string.button_cancellation), (dialog, which) -> dismissDialog(dialog, which));
                builder.show();

                // tagValue is kept for the #TAGSUBMITED# macro of a later validation submit.
                tagValue = rDict.getString("Tag");
            } else if ("TypeKeyValuePair".equals(rDict.getString("DataType"))
                    || "TypeKeyValuePairGrouped".equals(rDict.getString("DataType"))) {
                Intent intent;
                RowList tempList;
                kvpRows.clear();
                String kvpString = rDict.getString("DataTableListOfValues");
                kvpRows.parseRecords(kvpString, "Key", "Description", "|", "=");
                if ("true".equalsIgnoreCase(rDict.getString("DataTableCanSearch"))) {
                    intent = new Intent(getApplicationContext(), ViewKvpTableActivityWithSearch.class);
                    intent.putExtra("SearchOnFields", "Description");
                    intent.putExtra("SearchType", 100);
                } else {
                    intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
                }
                // Grouped lists are parsed again with # as a third separator into GroupName, and
                // the picker can start with its groups collapsed.
                if ("TypeKeyValuePairGrouped".equals(rDict.getString("DataType"))) {
                    if (rDict.getString("DataTableGruppedIsCollapsed").toLowerCase().equals("true")) {
                        intent.putExtra("GroupsMustCollapse", true);
                    }
                    tempList = new RowList();
                    tempList.parseTriples(kvpString, "Key", "Description", "GroupName", "|", "=", "#");
                    intent.putExtra("GroupName", "GroupName");
                    intent.putStringArrayListExtra("DataSourceOriginal", tempList.toMapList());
                } else {
                    intent.putStringArrayListExtra("DataSourceOriginal", kvpRows.toMapList());
                }

                tagValue = rDict.getString("Tag");
                if (rDict.getString("DataTableSubmitOnSelection").toLowerCase().equals("true")) {
                    intent.putExtra("SubmitOnSelection", true);
                }
                // The picker starts at the row's current ValueFK and returns the chosen Key.
                intent.putExtra("Key", rDict.getString("ValueFK"));
                intent.putExtra("setTitle", rDict.getString("DataTableTitle"));
                intent.putExtra("OnSelectReturnField", "Key");
                intent.putExtra("isRequired", rDict.getString("DataIsRequired"));
                switch (rDict.getString("DataTableCellType")) {
                    case "cell_universal_table_description_with_icon_01":
                        intent.putExtra("CellName", 20);
                        break;
                    default:
                        intent.putExtra("CellName", 10);
                }

                // The request code carries the row: 20000 plus selectedRow, decoded in
                // onActivityResult as requestCode - 20000.
                startActivityForResult(intent, position + 20000);
            } else if ("TypeString".equals(rDict.getString("DataType"))) {
                Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity2.class);
                intent.putExtra("Value", rDict.getString("Value"));
                intent.putExtra("Description1", rDict.getString("Description1"));
                intent.putExtra("DataEditExtraInfo", rDict.getString("DataEditExtraInfo"));
                intent.putExtra("KeyboardType", rDict.getString("KeyboardType"));
                intent.putExtra("DataMinLen", rDict.getString("DataMinLen"));
                intent.putExtra("DataMaxLen", rDict.getString("DataMaxLen"));
                intent.putExtra("specialCheck", "100");
                if (!"".equals(rDict.getString("DataEditDisclaimer"))) {
                    intent.putExtra("DataEditDisclaimer", rDict.getString("DataEditDisclaimer"));
                    intent.putExtra("DataEditDisclaimerTitle", rDict.getString("DataEditDisclaimerTitle"));
                    intent.putExtra("DataEditDisclaimerButtonCaption", rDict.getString("DataEditDisclaimerButtonCaption"));
                }
                startActivityForResult(intent, 2100);
            } else if ("TypeEmail".equals(rDict.getString("DataType"))) {
                Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity2.class);
                intent.putExtra("Value", rDict.getString("Value"));
                intent.putExtra("Description1", rDict.getString("Description1"));
                intent.putExtra("DataEditExtraInfo", rDict.getString("DataEditExtraInfo"));
                intent.putExtra("KeyboardType", rDict.getString("KeyboardType"));
                intent.putExtra("DataMinLen", rDict.getString("DataMinLen"));
                intent.putExtra("DataMaxLen", rDict.getString("DataMaxLen"));
                intent.putExtra("specialCheck", "200");
                startActivityForResult(intent, 2200);
            } else if ("TypeInteger".equals(rDict.getString("DataType"))) {
                String cTitle;
                if (rDict.getString("DataEditTitle").equals("")) {
                    cTitle = rDict.getString("Description1");
                } else {
                    cTitle = rDict.getString("DataEditTitle");
                }
                Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity2.class);
                intent.putExtra("Value", rDict.getString("Value"));
                intent.putExtra("Description1", cTitle);
                intent.putExtra("DataEditExtraInfo", rDict.getString("DataEditExtraInfo"));
                intent.putExtra("KeyboardType", rDict.getString("KeyboardType"));
                intent.putExtra("MinValue", rDict.getNumberString("DataMinValue"));
                intent.putExtra("MaxValue", rDict.getNumberString("DataMaxValue"));
                intent.putExtra("specialCheck", "300");
                startActivityForResult(intent, 2300);
            } else if ("TypeStringMemo".equals(rDict.getString("DataType"))
                    || "TypeMemo".equals(rDict.getString("DataType"))) {
                Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity2.class);
                intent.putExtra("Value", rDict.getString("Value"));
                intent.putExtra("Description1", rDict.getString("Description1"));
                intent.putExtra("DataEditExtraInfo", rDict.getString("DataEditExtraInfo"));
                intent.putExtra("KeyboardType", rDict.getString("KeyboardType"));
                intent.putExtra("DataMinLen", rDict.getString("DataMinLen"));
                intent.putExtra("DataMaxLen", rDict.getString("DataMaxLen"));
                intent.putExtra("specialCheck", "400");
                startActivityForResult(intent, 2400);
            } else if ("-TypeDate-TypeDateTime-TypeTime-TypeTotalTime-".contains("-" + rDict.getString("DataType") + "-")) {
                Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity2.class);
                intent.putExtra("Value", rDict.getString("Value"));
                intent.putExtra("Description1", rDict.getString("Description1"));
                intent.putExtra("DataEditExtraInfo", rDict.getString("DataEditExtraInfo"));
                intent.putExtra("DataMinValue", rDict.getString("DataMinValue"));
                intent.putExtra("DataMaxValue", rDict.getString("DataMaxValue"));
                // Rows that are not required get a remove button in the editor.
                intent.putExtra("showRemoveButton", !rDict.getString("DataIsRequired").equalsIgnoreCase("true"));
                if (rDict.getString("DataType").equals("TypeDateTime")) {
                    intent.putExtra("specialCheck", "510");
                } else if (rDict.getString("DataType").equals("TypeDate")) {
                    intent.putExtra("specialCheck", "500");
                } else if (rDict.getString("DataType").equals("TypeTime")) {
                    if (rDict.containsKey("DataIntervalValue")) {
                        intent.putExtra("TimeIntervalValue", rDict.getNumberString("DataIntervalValue"));
                    }
                    intent.putExtra("specialCheck", "600");
                } else if (currentRow.getString("DataType").equals("TypeTotalTime")) {
                    if (currentRow.containsKey("DataIntervalValue")) {
                        intent.putExtra("TimeIntervalValue", currentRow.getNumberString("DataIntervalValue"));
                    }
                    intent.putExtra("specialCheck", "650");
                }
                startActivityForResult(intent, 2500);
            } else if ("TypeDisclaimerAcceptance".equals(rDict.getString("DataType"))) {
                Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity2.class);
                intent.putExtra("Value", "");
                intent.putExtra("Title", rDict.getString("DataEditDisclaimerTitle"));
                intent.putExtra("ExtraInfo", rDict.getString("DataEditDisclaimer"));
                intent.putExtra("ButtonAcceptanceCaption", rDict.getString("DataEditDisclaimerButtonCaption"));
                intent.putExtra("specialCheck", "700");
                startActivityForResult(intent, 2700);
            } else if ("UniversalTable".equals(rDict.getString("DataType"))
                    || "UniversalTableMultiKey".equals(rDict.getString("DataType"))
                    || "UniversalTableMonoKey".equals(rDict.getString("DataType"))) {
                // Table rows open a nested table screen chosen by UniversalTableType. All of them
                // except the TableViewTemplateMensaServizio screen answer under 3000. Multi-key
                // rows send their ValueFK as multiSelectKeys and mono-key rows as monoSelectKey,
                // and the child wraps the keys in § signs.
                if ("TableViewTemplateBookingDay01".equals(rDict.getString("UniversalTableType"))) {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableBookingDayActivity.class);
                    intent.putExtra("configType", rDict.getString("UniversalTableType"));
                    intent.putExtra("setTitle", rDict.getString("UniversalTableTitle"));
                    intent.putExtra("method", rDict.getString("Method"));
                    // resolveParamsKeys expands macros only when the row asks for it.
                    intent.putExtra("params", resolveParamsKeys(rDict));
                    if ("UniversalTableMultiKey".equals(rDict.getString("DataType"))) {
                        intent.putExtra("multiSelectKeys", rDict.getString("ValueFK"));
                    }
                    startActivityForResult(intent, 3000);
                } else if ("TableViewTemplateMensaServizioSelect".equals(rDict.getString("UniversalTableType"))) {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableMensaMenuSelectFlatActivity.class);
                    intent.putExtra("configType", rDict.getString("UniversalTableType"));
                    intent.putExtra("setTitle", rDict.getString("UniversalTableTitle"));
                    intent.putExtra("method", rDict.getString("Method"));
                    intent.putExtra("params", resolveParamsKeys(rDict));
                    if ("UniversalTableMultiKey".equals(rDict.getString("DataType"))) {
                        intent.putExtra("multiSelectKeys", rDict.getString("ValueFK"));
                    }
                    startActivityForResult(intent, 3000);
                } else if ("TableViewTemplateMensaServizio".equals(rDict.getString("UniversalTableType"))) {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableMensaServizioSelectActivity.class);
                    intent.putExtra("configType", rDict.getString("UniversalTableType"));
                    intent.putExtra("setTitle", rDict.getString("UniversalTableTitle"));
                    intent.putExtra("method", rDict.getString("Method"));
                    intent.putExtra("params", resolveParamsKeys(rDict));
                    startActivity(intent);
                } else if ("TableViewTemplateEditWithHeader01".equalsIgnoreCase(rDict.getString("UniversalTableType"))) {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableWithHeaderEdit.class);
                    intent.putExtra("configType", "TableViewTemplateEditWithHeader01");
                    intent.putExtra("setTitle", rDict.getString("UniversalTableTitle"));
                    intent.putExtra("method", rDict.getString("Method"));
                    intent.putExtra("params", resolveParamsKeys(rDict));
                    if ("TableViewTemplate01MultiKey".equals(rDict.getString("UniversalTableType"))) {
                        intent.putExtra("multiSelectKeys", rDict.getString(""));
                    }
                    startActivityForResult(intent, 3000);
                } else if ("TableViewTemplateEditWithHeaderChat01".equalsIgnoreCase(rDict.getString("UniversalTableType"))) {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableWithHeaderChat.class);
                    intent.putExtra("configType", "TableViewTemplateEditWithHeaderChat01");
                    intent.putExtra("setTitle", rDict.getString("UniversalTableTitle"));
                    intent.putExtra("method", rDict.getString("Method"));
                    intent.putExtra("params", resolveParamsKeys(rDict));
                    if ("TableViewTemplate01MultiKey".equals(rDict.getString("UniversalTableType"))) {
                        intent.putExtra("multiSelectKeys", rDict.getString(""));
                    }
                    startActivityForResult(intent, 3000);
                } else if ("TableViewTemplateTravelApprov01".equals(rDict.getString("UniversalTableType"))) {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableTravelApprovActivity.class);
                    intent.putExtra("configType", rDict.getString("UniversalTableType"));
                    intent.putExtra("setTitle", rDict.getString("UniversalTableTitle"));
                    intent.putExtra("method", rDict.getString("Method"));
                    intent.putExtra("params", resolveParamsKeys(rDict));
                    if ("UniversalTableMultiKey".equals(rDict.getString("DataType"))) {
                        intent.putExtra("multiSelectKeys", rDict.getString("ValueFK"));
                    }
                    startActivityForResult(intent, 3000);
                } else if (rDict.getString("DataTableCanSearch").equalsIgnoreCase("true")) {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableWithSearch.class);
                    intent.putExtra("configType", rDict.getString("UniversalTableType"));
                    intent.putExtra("setTitle", rDict.getString("UniversalTableTitle"));
                    intent.putExtra("method", rDict.getString("Method"));
                    intent.putExtra("params", resolveParamsKeys(rDict));
                    if ("UniversalTableMultiKey".equals(rDict.getString("DataType"))) {
                        intent.putExtra("multiSelectKeys", rDict.getString("ValueFK"));
                    }
                    if ("UniversalTableMonoKey".equalsIgnoreCase(rDict.getString("DataType"))) {
                        intent.putExtra("monoSelectKey", rDict.getString("ValueFK"));
                    }
                    if (!rDict.getString("DataTableSearchMode").isEmpty()) {
                        intent.putExtra("DataTableSearchMode", rDict.getString("DataTableSearchMode"));
                    }
                    if (!rDict.getString("DataTableSearchOnFields").isEmpty()) {
                        intent.putExtra("DataTableSearchOnFields", rDict.getString("DataTableSearchOnFields"));
                    }
                    if (rDict.getString("DataTableSubmitOnSelection").equalsIgnoreCase("true")) {
                        intent.putExtra("submitOnSelection", true);
                    }
                    startActivityForResult(intent, 3000);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableActivity.class);
                    intent.putExtra("configType", rDict.getString("UniversalTableType"));
                    intent.putExtra("setTitle", rDict.getString("UniversalTableTitle"));
                    intent.putExtra("method", rDict.getString("Method"));
                    intent.putExtra("params", resolveParamsKeys(rDict));
                    if ("UniversalTableMultiKey".equals(rDict.getString("DataType"))) {
                        intent.putExtra("multiSelectKeys", rDict.getString("ValueFK"));
                    }
                    if ("UniversalTableMonoKey".equalsIgnoreCase(rDict.getString("DataType"))) {
                        intent.putExtra("monoSelectKey", rDict.getString("ValueFK"));
                    }
                    if (rDict.getString("DataTableSubmitOnSelection").equalsIgnoreCase("true")) {
                        intent.putExtra("submitOnSelection", true);
                    }
                    startActivityForResult(intent, 3000);
                }
            } else if ("TypePicture".equals(rDict.getString("DataType"))) {
                // The image bounds are stored before the camera opens, because the capture result
                // scales the image to them.
                picMaxWidth = Integer.parseInt(rDict.getNumberString("DataPictureMaxWidth"));
                picMaxHeight = Integer.parseInt(rDict.getNumberString("DataPictureMaxHeight"));
                // An empty picture opens the camera. A filled one asks whether to delete it; yes
                // clears Value and, for validation rows, reloads at once.
                if ("".equals(rDict.getString("Value").trim())) {
                    takePhoto();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(resources.getString(R.string.delete_picture_confirmation)).setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    if (!"".equals(rDict.getString("Value"))) {
                                        dataRows.updateValueIfPresent(position, "Value", "");
                                        if (rDict.isTrue("SubmitForValidation")) {
                                            submitForValidation = true;
                                            refreshData();
                                        } else {
                                            submitForValidation = false;
                                            listAdapter.refresh();
                                        }
                                    }
                                    dialog.cancel();
                                }
                            }).setNegativeButton(R.string.alert_button_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            } else if ("TypeSelectableBoolean".equals(rDict.getString("DataType"))) {
                // Multi-select toggles the row. Mono-select first sets every row's Value to false,
                // so only this row stays true. A Value that is neither true nor false takes its
                // state from multiSelectKeys, as getView does.
                if (multiSelectMode) {
                    if ("true".equalsIgnoreCase(rDict.getString("Value"))) {
                        dataRows.updateValueIfPresent(position, "Value", "false");
                    } else if ("false".equalsIgnoreCase(rDict.getString("Value"))) {
                        dataRows.updateValueIfPresent(position, "Value", "true");
                    } else {
                        if (!rDict.getString("KeyMultiselect").isEmpty()) {
                            if (multiSelectKeys.contains("\u00a7" + rDict.getString("KeyMultiselect") + "\u00a7")) {
                                dataRows.updateValueIfPresent(position, "Value", "false");
                            } else {
                                dataRows.updateValueIfPresent(position, "Value", "true");
                            }
                        }
                    }
                } else if (monoSelectMode) {
                    if ("true".equalsIgnoreCase(rDict.getString("Value"))) {
                        dataRows.updateValueIfPresent(position, "Value", "false");
                    } else if ("false".equalsIgnoreCase(rDict.getString("Value"))) {
                        clearCheckboxes(dataRows);
                        dataRows.updateValueIfPresent(position, "Value", "true");
                    } else {
                        if (!rDict.getString("KeyMultiselect").equals("")) {
                            if (multiSelectKeys.contains("\u00a7" + rDict.getString("KeyMultiselect") + "\u00a7")) {
                                dataRows.updateValueIfPresent(position, "Value", "false");
                            } else {
                                clearCheckboxes(dataRows);
                                dataRows.updateValueIfPresent(position, "Value", "true");
                            }
                        }
                    }
                } else {
                    Log.d("UniversalTable", "delayedDidSelectRowWithDict: No action performed");
                }

                tagValue = rDict.getString("Tag");
                // submitOnSelection presses submit through a new view that carries the submit
                // button id, so the choice is returned or sent at once.
                if (submitOnSelection) {
                    ButtonClickListener bl = new ButtonClickListener();
                    View v = new View(context);
                    v.setId(R.id.universaltable_submit_button);
                    bl.onClick(v);
                } else {
                    if ("true".equalsIgnoreCase(rDict.getString("SubmitForValidation"))) {
                        submitForValidation = true;
                        refreshData();
                    } else {
                        listAdapter.refresh();
                    }
                    if (selectAllEnabled) updateSelectAllLabel();
                }
            } else if ("TypeDocument".equals(rDict.getString("DataType"))) {
                // Only pdf, htm and html files are fetched: extensions starting with htm use type
                // 252 and pdf uses 251, and documentHandler receives the answer.
                if ("pdf".equals(rDict.getString("DocumentFileExtension").toLowerCase())
                        || "htm".equals(rDict.getString("DocumentFileExtension").toLowerCase())
                        || "html".equals(rDict.getString("DocumentFileExtension").toLowerCase())) {
                    int options = rDict.getString("DocumentFileExtension").toLowerCase().startsWith("htm") ? 252 : 251;

                    Bundle extras = new Bundle();
                    extras.putString("Action", rDict.getString("Method"));
                    extras.putString("FileExtension", rDict.getString("DocumentFileExtension"));
                    extras.putString("FileName", rDict.getString("DocumentFileName"));
                    extras.putString("Key", rDict.getString("Key"));
                    extras.putString("Params", rDict.getString("ParamsKeys"));
                    extras.putString("SaveDocument", rDict.getString("SaveDocument"));
                    extras.putString("Title", rDict.getString("Description1"));
                    extras.putString("ConfirmRead", rDict.getString("DocumentConfirmRead"));
                    extras.putString("SubmitForValidation", rDict.getString("SubmitForValidation"));

                    webService.setHandler(documentHandler);
                    webService.showProgress(resources.getString(R.string.alert_downloading_file));
                    // A SaveDocument of true asks for the file to be kept; the row's ParamsKeys
                    // are sent unexpanded.
                    webService.setFileRequestWithExtras(options, rDict.getString("Method"), rDict.getString("ParamsKeys"), rDict.getString("SaveDocument").toLowerCase().equals("true"),
                            "", "",
                            false, 890, 890, false,
                            rDict.getString("DocumentFileName"), rDict.getString("DocumentFileExtension"), rDict.getString("Description1"), extras);
                    webService.onFinish();
                    webService.execute();
                } else {
                    AlertUtils.show(context, getResources().getString(R.string.alert_title_error), getResources().getString(R.string.alert_format_not_supported));
                }
            } else if ("TypeUrl".equals(rDict.getString("DataType"))) {
                // A disclaimer opens the acceptance editor first; after acceptance, 2710 opens the
                // in-app browser and 2720 the external app.
                if ("".equals(rDict.getString("DataEditDisclaimer"))) {
                    openWebBrowser(rDict);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity2.class);
                    intent.putExtra("Value", "");
                    intent.putExtra("Title", rDict.getString("DataEditDisclaimerTitle"));
                    intent.putExtra("ExtraInfo", rDict.getString("DataEditDisclaimer"));
                    intent.putExtra("ButtonAcceptanceCaption", rDict.getString("DataEditDisclaimerButtonCaption"));
                    intent.putExtra("specialCheck", "700");
                    startActivityForResult(intent, 2710);
                }
            } else if ("TypeUrl|ExternalBrowser".equals(rDict.getString("DataType"))) {
                if ("".equals(rDict.getString("DataEditDisclaimer"))) {
                    openUrl(rDict);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ViewUniversalTableEditActivity2.class);
                    intent.putExtra("Value", "");
                    intent.putExtra("Title", rDict.getString("DataEditDisclaimerTitle"));
                    intent.putExtra("ExtraInfo", rDict.getString("DataEditDisclaimer"));
                    intent.putExtra("ButtonAcceptanceCaption", rDict.getString("DataEditDisclaimerButtonCaption"));
                    intent.putExtra("specialCheck", "700");
                    startActivityForResult(intent, 2720);
                }
            }
            // This test is outside the DataType chain above, so it is checked for every editable
            // row; only TypeLaunchPhoneCall rows with ParamsKeys act.
            if ("TypeLaunchPhoneCall".equals(rDict.getString("DataType"))) {
                if (!"".equals(rDict.getString("ParamsKeys"))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(resources.getString(R.string.do_you_want_to_call) + " " + rDict.getString("ParamsKeys"))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Keeps digits, + and | only; for example '+12 (34) 56'
                                    // becomes '+123456'. ACTION_DIAL opens the dialer with the
                                    // number but does not call by itself.
                                    String uri = "tel:" + rDict.getString("ParamsKeys").replaceAll("[^0-9|\\+]", "");
                                    Intent dial = new Intent(Intent.ACTION_DIAL);
                                    dial.setData(Uri.parse(uri));
                                    dial.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(dial);
                                }
                            }).setNegativeButton(R.string.alert_button_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            }
        } else {
            // A non-editable attachment can still be viewed; other non-editable types do nothing.
            if (dataType.equalsIgnoreCase("TypeAttachment")) {
                handleAttachmentValue(rDict);
            }
        }
    }

    /**
     * Handles a downloadTable answer. The parsed items become kvpRows and open the plain key/value
     * picker for the selected row, whose result returns under 20000 plus selectedRow like the
     * inline lists.
     */
    private void parseKvpResponse(String xmlAsString, int xmlType) {
        ParamMap responseDict;
        XmlResponseParser response = new XmlResponseParser(context, xmlAsString, xmlType, false);
        if (response.isDataLoaded()) {
            responseDict = new ParamMap();
            ParamMap resultDict = response.getValues();
            if (resultDict.hasValue("itemsArrayDict")) {
                kvpRows = (RowList) resultDict.get("itemsArrayDict");
                Intent intent = new Intent(getApplicationContext(), ViewKvpTableActivity.class);
                intent.putStringArrayListExtra("DataSourceOriginal", kvpRows.toMapList());
                intent.putExtra("Key", dataRows.getValue(selectedRow, "ValueFK"));
                intent.putExtra("setTitle", dataRows.getValue(selectedRow, "DataTableTitle"));
                intent.putExtra("OnSelectReturnField", "Key");
                intent.putExtra("CellName", 10);
                startActivityForResult(intent, selectedRow + 20000);
            }
        }
    }

    private void applyKvpSelection(String selKey, String selValue, int row) {
        String dataField;
        if (tagValueMode) {
            dataField = "TagValue" + tagIndex;
        } else {
            dataField = "Value";
        }
        String dataFieldFK;
        // getValueFkKey picks TagValueFKN or ValueFK from tagValueFkMode.
        dataFieldFK = getValueFkKey(tagValueFkMode);
        boolean needsFilter = currentRow.isTrue("SubmitForValidation");
        if (!kvpRows.getValue(selectedRow, dataFieldFK).equals(selKey) || (selKey.equals("") && selValue.equals(""))) {
            // The description is looked up again in kvpRows by key; a key not found there gives
            // null and nothing is written.
            String descrWithExtraInfo = kvpRows.findValue("Key", selKey, "Description");
            if (descrWithExtraInfo != null) {
                // The key and its description are written to the row passed in, which comes from
                // the request code.
                dataRows.setValueAt(row, dataFieldFK, selKey);
                dataRows.setValueAt(row, dataField, descrWithExtraInfo);
                listAdapter.refresh();
                if (needsFilter) {
                    submitForValidation = true;
                    // Unlike applyRowValue, this reloads at once for validation rows.
                    refreshData();
                }
            }
            tagValueMode = false;
            tagValueFkMode = false;
        }
    }

    /**
     * A cancelled result does nothing. ReloadForValidation applies only when no
     * submit-for-validation is pending.
     */
    private void handleValidationResult(int resultCode, ParamMap rDict, boolean submitNow) {
        boolean needsSubmit = rDict.isTrue("SubmitForValidation");
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (needsSubmit) {
            submitForValidation = true;
        } else {
            submitForValidation = false;
            listAdapter.refresh();
        }
        // ReloadForValidation only sets the flag here; the reload happens when a caller runs
        // refreshData.
        if (rDict.isTrue("ReloadForValidation") && !submitForValidation) {
            reloadForValidation = true;
        }
        if (submitNow && needsSubmit) {
            refreshData();
        }
    }

    /**
     * Serves the submit, delete and select-all buttons, told apart by view id. Tag state is
     * cleared first, so the request macros carry no tag values.
     */
    public class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            tagIndex = 0;
            tagKey = "";
            tagValue = "";
            tagValueMode = false;
            tagValueFkMode = false;
            switch (v.getId()) {
                case R.id.universaltable_submit_button:
                    // Required fields are checked first, and an empty one stops the submit with an
                    // alert.
                    if (validateRequiredFields()) {
                        // With no caller XML, submit sends type 490 with updateMode set, or in
                        // delegate mode returns the expanded params as Data and closes. With
                        // caller XML, non-empty params are returned to the caller instead.
                        if (sourceXml.equals("")) {
                            updateMode = true;
                            submitForValidation = false;
                            deleteMode = false;
                            reloadForValidation = false;
                            if (submitInDelegate) {
                                Intent intent = new Intent();
                                intent.putExtra("Data", substituteMacros(params));
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                webService.setHandler(responseHandler);
                                webService.showProgress("Downloading...");
                                webService.setXmlRequest(490, method, substituteMacros(params), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
                                if (!paramsOther.isEmpty()) {
                                    webService.setParamsOther(paramsOther);
                                }
                                webService.onFinish();
                                webService.execute();
                            }
                        } else {
                            if (!params.equals("")) {
                                Intent intent = new Intent();
                                intent.putExtra("Data", substituteMacros(params));
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    }
                    break;
                case R.id.universaltable_delete_button:
                    // Delete works only with a confirmation text; yes sends type 490 with
                    // deleteMode set.
                    if (!deleteConfirmation.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(deleteConfirmation).setCancelable(false)
                                .setPositiveButton(getResources().getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        updateMode = false;
                                        submitForValidation = false;
                                        deleteMode = true;
                                        webService.setHandler(responseHandler);
                                        webService.showProgress("Downloading...");
                                        webService.setXmlRequest(490, method, substituteMacros(params), false, "universaltable.xml", "Temp", true, 2000, 2010, false);
                                        if (!paramsOther.isEmpty()) {
                                            webService.setParamsOther(paramsOther);
                                        }
                                        webService.onFinish();
                                        webService.execute();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                        builder.create().show();
                    }
                    break;
                case R.id.universaltable_select_all: {
                    String tagValue;
                    // The button's label decides the direction: the select-all text sets every
                    // multi-select row to true, the other text sets them to false. Outside
                    // multi-select mode only clearing applies, to every row.
                    if (selectAllButton.getText().toString().equals(getString(R.string.table_title_select_all))) {
                        tagValue = "true";
                    } else {
                        tagValue = "false";
                    }
                    for (int k = 0; k < dataRows.count(); k++) {
                        ParamMap rDict = (ParamMap) dataRows.get(k);
                        if (multiSelectMode) {
                            if (!rDict.getString("KeyMultiselect").equals("")) {
                                dataRows.updateValueIfPresent(k, "Value", tagValue);
                            }
                        } else {
                            if (tagValue.equalsIgnoreCase("false")) {
                                dataRows.updateValueIfPresent(k, "Value", "false");
                            }
                        }
                    }
                    // The label flips after the pass, so the next press reverses it.
                    if (tagValue.equals("true")) {
                        selectAllButton.setText(getString(R.string.table_title_unselect_all));
                    } else {
                        selectAllButton.setText(getString(R.string.table_title_select_all));
                    }
                    listAdapter.refresh();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Answers the inline key/value dialog by calling onActivityResult directly with the code and
     * extras a picker screen would send, so both share one path. A description is cut at the first
     * #, so 'Alpha#G1' gives 'Alpha'.
     */
    private void onKvpItemSelected(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        ParamMap r = (ParamMap) kvpRows.get(which);
        intent.putExtra("Selected", r.getString("Key"));
        intent.putExtra("Key", r.getString("Key"));
        if (r.containsKey("Description")) {
            intent.putExtra("Value", r.getString("Description").split("#")[0]);
        } else {
            intent.putExtra("Value", r.getString("Value"));
        }

        onActivityResult(selectedRow + 20000, RESULT_OK, intent);
    }

    /**
     * An attachment Value is name~deleted~base64~extension, and any part may be empty; the -1
     * limit keeps trailing empty parts. With no base64, an empty name or a deleted flag offers to
     * add a file and a present name downloads it through openDocument. With base64, the bytes are
     * shown as PDF or JPG. For example 'f1~True~~' offers a new file and 'f1~False~' downloads f1.
     */
    private void handleAttachmentValue(ParamMap rDict) {
        String[] n = rDict.getString("Value").split(Pattern.quote("~"), -1);
        String nameFile;
        if (n.length > 0) {
            nameFile = n[0];
        } else {
            nameFile = "";
        }
        String deleteValue;
        if (n.length > 1) {
            deleteValue = n[1];
        } else {
            deleteValue = "";
        }
        String base64;
        if (n.length > 2) {
            base64 = n[2];
        } else {
            base64 = "";
        }
        String fileExt;
        if (n.length > 3) {
            fileExt = n[3];
        } else {
            fileExt = "";
        }
        // The extension must be exactly 'pdf' or 'jpg' in lower case; other values are only
        // logged.
        boolean isBase64Missing = base64.isEmpty();
        boolean isAttachmentEmpty = nameFile.isEmpty();
        boolean isDeleted = deleteValue.equalsIgnoreCase("true");
        if (isBase64Missing) {
            if (isAttachmentEmpty || isDeleted) {
                showAttachmentDialog(rDict.getString("AttachAllowedExtensions"));
            } else {
                openDocument(rDict, nameFile);
            }
        } else {
            byte[] documentData = Base64.decode(base64, Base64.DEFAULT);
            if ("pdf".equals(fileExt)) {
                Intent intent = new Intent(context, ViewPdfPlugActivity.class);
                intent.putExtra("DataByteArray", documentData);
                if (rDict.getString("Editable").equalsIgnoreCase("True")) {
                    intent.putExtra("CanDelete", true);
                }
                // The viewer can answer 'deleted' under 3234227, which marks the attachment as
                // removed.
                startActivityForResult(intent, 3234227);
            } else if ("jpg".equals(fileExt)) {
                ImageManagement.writeImageToFile(documentData, "", "", "");
                Intent intent = new Intent(context, ViewPhotoActivity.class);
                if (rDict.getString("Editable").equalsIgnoreCase("True")) {
                    intent.putExtra("CanDelete", true);
                }
                startActivityForResult(intent, 3234227);
            } else {
                Log.w("UniversalTable", "didSelectAttachment: Got base64 data but unhandled file type");
            }
        }
    }

    /**
     * Downloads a stored file and lets documentHandler open it. params holds the file name taken
     * from the attachment Value. The type follows DocumentFileExtension: pdf 251, htm or html 252,
     * jpg, jpeg or png 253. Other extensions show a not-supported alert and send no request.
     */
    private void openDocument(ParamMap rDict, String params) {
        int options = 0;

        Bundle extras = new Bundle();
        extras.putString("Action", rDict.getString("Method"));
        extras.putString("FileExtension", rDict.getString("DocumentFileExtension"));
        extras.putString("FileName", rDict.getString("DocumentFileName"));
        extras.putString("Key", rDict.getString("Key"));
        extras.putString("Params", params);
        extras.putString("SaveDocument", rDict.getString("SaveDocument"));
        extras.putString("Title", rDict.getString("Description1"));
        extras.putString("ConfirmRead", rDict.getString("DocumentConfirmRead"));
        extras.putString("SubmitForValidation", rDict.getString("SubmitForValidation"));
        extras.putString("DataType", "TypeAttachment");
        if (rDict.getString("Editable").equalsIgnoreCase("True")) {
            extras.putBoolean("CanDelete", true);
        }

        if ("pdf".equalsIgnoreCase(rDict.getString("DocumentFileExtension").toLowerCase())) {
            options = 251;
        } else {
            if ("htm".equalsIgnoreCase(rDict.getString("DocumentFileExtension").toLowerCase())
                    || "html".equalsIgnoreCase(rDict.getString("DocumentFileExtension").toLowerCase())) {
                options = 252;
            } else {
                if ("jpg".equalsIgnoreCase(rDict.getString("DocumentFileExtension").toLowerCase())
                        || "jpeg".equalsIgnoreCase(rDict.getString("DocumentFileExtension").toLowerCase())
                        || "png".equalsIgnoreCase(rDict.getString("DocumentFileExtension").toLowerCase())) {
                    options = 253;
                }
            }
        }
        if (options > 0) {
            webService.setHandler(documentHandler);
            webService.showProgress(resources.getString(R.string.alert_downloading_file));
            webService.setFileRequestWithExtras(options, rDict.getString("Method"), params, rDict.getString("SaveDocument").toLowerCase().equals("true"),
                    "", "",
                    false, 890, 890, false,
                    rDict.getString("DocumentFileName"), rDict.getString("DocumentFileExtension"), rDict.getString("Description1"), extras);
            webService.onFinish();
            webService.execute();
        } else {
            AlertUtils.show(context, getResources().getString(R.string.alert_title_error), getResources().getString(R.string.alert_format_not_supported));
        }
    }

    /**
     * Fetches a TypeTable row's list from DataTableWsAction with macro-expanded
     * DataTableWsActionParams. The answer comes to responseHandler as type 480, which opens the
     * picker through parseKvpResponse.
     */
    private void downloadTable(ParamMap rDict) {
        webService.setHandler(responseHandler);
        webService.showProgress("Downloading...");
        webService.setXmlRequest(480, rDict.getString("DataTableWsAction"), substituteMacros(rDict.getString("DataTableWsActionParams")), false, "kvptable.xml", "Temp", true, 2020, 2030, false);
        webService.onFinish();
        webService.execute();
    }

    /**
     * One fixed file name, so each capture replaces the previous one. It is the file the result
     * (3234223) reads back through ImageManagement.getTempFile().
     */
    private File getTempImageFile(Context ctx) {
        File dir = new File(SecureFileStore.getInternalNestedDir() + File.separator + "Temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "image.tmp");
    }

    /**
     * Formats compact server values by their trimmed length: 14 characters are read as
     * yyyyMMddHHmmss, 8 as yyyyMMdd, 6 as HHmmss and 4 as HHmm. Times follow the device's 12- or
     * 24-hour setting, so '1430' shows as '14:30' or as the afternoon marker with '02:30'. Any
     * other length or an unparsable value gives an empty string.
     */
    public CharSequence formatDateTime(String original) {
        Date date;
        String formatted = "";
        try {
            if (original.trim().length() == 14) {
                date = new SimpleDateFormat("yyyyMMddHHmmss").parse(original.trim());
                formatted = new SimpleDateFormat("dd MMMM, yyyy  HH:mm").format(date);
            } else {
                if (original.trim().length() == 8) {
                    date = new SimpleDateFormat("yyyyMMdd").parse(original.trim());
                    formatted = new SimpleDateFormat("dd MMMM, yyyy").format(date);
                } else {
                    if (original.trim().length() == 6) {
                        if (!DateFormat.is24HourFormat(this)) {
                            date = new SimpleDateFormat("HHmmss").parse(original.trim());
                            formatted = new SimpleDateFormat("a hh:mm").format(date);
                        } else {
                            date = new SimpleDateFormat("HHmmss").parse(original.trim());
                            formatted = new SimpleDateFormat("HH:mm").format(date);
                        }
                    } else {
                        if (original.trim().length() == 4) {
                            if (!DateFormat.is24HourFormat(this)) {
                                date = new SimpleDateFormat("HHmm").parse(original.trim());
                                formatted = new SimpleDateFormat("a hh:mm").format(date);
                            } else {
                                date = new SimpleDateFormat("HHmm").parse(original.trim());
                                formatted = new SimpleDateFormat("HH:mm").format(date);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return formatted;
    }

    /**
     * Used for TypeTotalTime. The output is always 24-hour and drops seconds, so '0930' and
     * '093000' both give '09:30'; any other length gives an empty string.
     */
    public CharSequence formatTime(String original) {
        Date date;
        String formatted = "";
        try {
            if (original.trim().length() == 4) {
                date = new SimpleDateFormat("HHmm").parse(original.trim());
                formatted = new SimpleDateFormat("HH:mm").format(date);
            } else if (original.trim().length() == 6) {
                date = new SimpleDateFormat("HHmmss").parse(original.trim());
                formatted = new SimpleDateFormat("HH:mm").format(date);
            }
        } catch (Exception e) {
        }
        return formatted;
    }

    /**
     * Nested table params are macro-expanded from the current rows only when
     * ParamsKeysRequireMacroSubst is true; otherwise they are passed literally, # signs included.
     */
    private String resolveParamsKeys(ParamMap rDict) {
        if (rDict.getString("ParamsKeysRequireMacroSubst").equalsIgnoreCase("true")) {
            return substituteMacros(rDict.getString("ParamsKeys"));
        } else {
            return rDict.getString("ParamsKeys");
        }
    }

    /**
     * Builds cells for rows given through replaceItems or replaceFilteredItems. In filtered mode,
     * rows that hold RowList.groupHeaderKey are type 1 and use the header layout; all other rows
     * are type 0. Each getView call inflates a new view and looks up all of its views again.
     */
    public class UniversalTableAdapter extends SelectableListAdapter {
        private final LayoutInflater inflater;

        public UniversalTableAdapter() {
            inflater = (LayoutInflater) ViewUniversalTableActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            int t;
            if (isFiltered()) {
                ParamMap i = getItem(position);
                if (i.containsKey(RowList.groupHeaderKey)) {
                    t = 1;
                } else {
                    t = 0;
                }
            } else {
                t = 0;
            }
            return t;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            int type = getItemViewType(position);
            ParamMap rDict = getItem(position);
            RowViewHolder h = new RowViewHolder();

            switch (type) {
                case 0:
                    if (rDict.getString("CellType").equals("CellUniversalTable01")) {
                        v = inflater.inflate(R.layout.cell_universal_table_01, null);
                    } else {
                        if (rDict.getString("CellType").equals("")) {
                            v = inflater.inflate(R.layout.cell_universal_table_01, null);
                        } else {
                            // CellType names a layout resource by its lower-cased name, so
                            // 'Cell_X' looks for layout cell_x. An unknown or empty name falls
                            // back to cell_universal_table_01.
                            int attachedRes = getResources().getIdentifier(rDict.getString("CellType").toLowerCase(), "layout", "it.renvemex.MyPayRoll");
                            if (attachedRes > 0) {
                                v = inflater.inflate(attachedRes, null);
                            } else {
                                v = inflater.inflate(R.layout.cell_universal_table_01, null);
                            }
                        }
                    }

                    h.descriptionView1 = v.findViewById(R.id.cellUniversalTable_description);
                    h.descriptionView2 = v.findViewById(R.id.cellUniversalTable_description2);
                    h.descriptionView3 = v.findViewById(R.id.cellUniversalTable_description3);
                    h.descriptionView4 = v.findViewById(R.id.cellUniversalTable_description4);
                    h.descriptionView5 = v.findViewById(R.id.cellUniversalTable_description5);
                    h.descriptionView6 = v.findViewById(R.id.cellUniversalTable_description6);
                    h.descriptionView7 = v.findViewById(R.id.cellUniversalTable_description7);
                    h.descriptionView8 = v.findViewById(R.id.cellUniversalTable_description8);
                    h.descriptionView9 = v.findViewById(R.id.cellUniversalTable_description9);
                    h.descriptionView11 = v.findViewById(R.id.cellUniversalTable_description11);
                    h.descriptionView12 = v.findViewById(R.id.cellUniversalTable_description12);
                    h.descriptionView13 = v.findViewById(R.id.cellUniversalTable_description13);
                    h.descriptionView14 = v.findViewById(R.id.cellUniversalTable_description14);
                    h.descriptionView15 = v.findViewById(R.id.cellUniversalTable_description15);
                    h.descriptionView16 = v.findViewById(R.id.cellUniversalTable_description16);
                    h.descriptionView17 = v.findViewById(R.id.cellUniversalTable_description17);
                    h.descriptionView21 = v.findViewById(R.id.cellUniversalTable_description21);
                    h.descriptionView22 = v.findViewById(R.id.cellUniversalTable_description22);
                    h.descriptionView23 = v.findViewById(R.id.cellUniversalTable_description23);
                    h.descriptionView24 = v.findViewById(R.id.cellUniversalTable_description24);
                    h.descriptionView25 = v.findViewById(R.id.cellUniversalTable_description25);
                    h.descriptionView26 = v.findViewById(R.id.cellUniversalTable_description26);
                    h.descriptionView27 = v.findViewById(R.id.cellUniversalTable_description27);
                    h.valueView = v.findViewById(R.id.cellUniversalTable_value);
                    h.iconView0 = v.findViewById(R.id.cellUniversalTable_icon);
                    h.iconView1 = v.findViewById(R.id.cellUniversalTable_icon_1);
                    h.iconView2 = v.findViewById(R.id.cellUniversalTable_icon_2);
                    h.iconView3 = v.findViewById(R.id.cellUniversalTable_icon_3);
                    h.iconView4 = v.findViewById(R.id.cellUniversalTable_icon_4);
                    h.iconView5 = v.findViewById(R.id.cellUniversalTable_icon_5);
                    h.iconView6 = v.findViewById(R.id.cellUniversalTable_icon_6);
                    h.iconView7 = v.findViewById(R.id.cellUniversalTable_icon_7);
                    h.iconView8 = v.findViewById(R.id.cellUniversalTable_icon_8);
                    h.iconView9 = v.findViewById(R.id.cellUniversalTable_icon_9);
                    h.lockView = v.findViewById(R.id.cellUniversalTable_locker);
                    h.starIcon = v.findViewById(R.id.cellUniversalTable_star);
                    h.buttonIconView0 = v.findViewById(R.id.cellUniversalTable_icon_button_0);
                    h.buttonIconView1 = v.findViewById(R.id.cellUniversalTable_icon_button_1);
                    h.buttonIconView2 = v.findViewById(R.id.cellUniversalTable_icon_button_2);
                    h.buttonIconView3 = v.findViewById(R.id.cellUniversalTable_icon_button_3);
                    h.buttonIconView4 = v.findViewById(R.id.cellUniversalTable_icon_button_4);
                    h.buttonIconView5 = v.findViewById(R.id.cellUniversalTable_icon_button_5);
                    h.buttonIconView6 = v.findViewById(R.id.cellUniversalTable_icon_button_6);
                    h.buttonIconView7 = v.findViewById(R.id.cellUniversalTable_icon_button_7);
                    h.buttonIconView8 = v.findViewById(R.id.cellUniversalTable_icon_button_8);
                    h.checkmarkView = v.findViewById(R.id.cellUniversalTable_accessory);
                    h.extraLineView = v.findViewById(R.id.cellUniversalTable_extra_line);

                    h.buttonView0 = v.findViewById(R.id.cellUniversalTable_button);
                    h.buttonView1 = v.findViewById(R.id.cellUniversalTable_button_1);
                    h.buttonView2 = v.findViewById(R.id.cellUniversalTable_button_2);
                    h.buttonView3 = v.findViewById(R.id.cellUniversalTable_button_3);
                    h.buttonView4 = v.findViewById(R.id.cellUniversalTable_button_4);
                    h.buttonView5 = v.findViewById(R.id.cellUniversalTable_button_5);
                    h.buttonView6 = v.findViewById(R.id.cellUniversalTable_button_6);
                    h.buttonView7 = v.findViewById(R.id.cellUniversalTable_button_7);
                    h.buttonView8 = v.findViewById(R.id.cellUniversalTable_button_8);

                    h.imageButtonView0 = v.findViewById(R.id.cellUniversalTable_imagebutton);
                    h.imageButtonView1 = v.findViewById(R.id.cellUniversalTable_imagebutton_1);
                    h.imageButtonView2 = v.findViewById(R.id.cellUniversalTable_imagebutton_2);
                    h.imageButtonView3 = v.findViewById(R.id.cellUniversalTable_imagebutton_3);
                    h.imageButtonView4 = v.findViewById(R.id.cellUniversalTable_imagebutton_4);
                    h.imageButtonView5 = v.findViewById(R.id.cellUniversalTable_imagebutton_5);
                    h.imageButtonView6 = v.findViewById(R.id.cellUniversalTable_imagebutton_6);
                    h.imageButtonView7 = v.findViewById(R.id.cellUniversalTable_imagebutton_7);
                    h.imageButtonView8 = v.findViewById(R.id.cellUniversalTable_imagebutton_8);
                    h.rowLayout = v.findViewById(R.id.row_universaltable_layout);
                    h.tagLayout = v.findViewById(R.id.row_universaltable_tag_layout);
                    break;
                case 1:
                    v = inflater.inflate(R.layout.cell_universal_table_header_01, null);
                    // Headers after the first get 50 pixels of top padding to separate the groups.
                    if (position != 0) {
                        v.setPadding(0, 50, 0, 0);
                    }
                    h.descriptionView1 = v.findViewById(R.id.cellUniversalTableHeader_name);
                    break;
                default:
                    v = convertView;
            }

            // The holder is set on the view before binding, because bindTagButtons and
            // onItemClicked read it back with getTag.
            v.setTag(h);
            h.item = rDict;
            h.viewType = type;

            switch (type) {
                case 0:
                    TextView[] allDescr = h.getDescriptionViews();
                    // Description1 to Description9 fill the matching views, each with an optional
                    // ColorDescriptionN.
                    for (int k = 1; k <= 9; k++) {
                        TextView dv = allDescr[k];
                        if (dv != null) {
                            dv.setText(rDict.getString("Description" + k));
                            if (rDict.hasValue("ColorDescription" + k)) {
                                allDescr[k].setTextColor(AppUtils.colorFromName(rDict.getString("ColorDescription" + k)));
                            }
                        }
                    }
                    if (h.valueView != null) {
                        // With ThousandsSeparator true, Value is formatted through
                        // AppUtils.formatWithDecimals with NumberOfDecimalPlaces decimals.
                        if ("true".equals(rDict.getString("ThousandsSeparator").toLowerCase())) {
                            String tmpValueString = rDict.getNumberString("Value");
                            String dStr = AppUtils.formatWithDecimals(Double.parseDouble(tmpValueString), Integer.parseInt(rDict.getString("NumberOfDecimalPlaces")));
                            h.valueView.setText(dStr);
                        } else {
                            if ("-TypeDate-TypeDateTime-TypeTime-".contains("-" + rDict.getString("DataType") + "-")) {
                                h.valueView.setText(formatDateTime(rDict.getString("Value")));
                            } else {
                                if ("-TypeTotalTime-".contains("-" + rDict.getString("DataType") + "-")) {
                                    h.valueView.setText(formatTime(rDict.getString("Value")));
                                } else {
                                    if ("UniversalTableMultiKey".equals(rDict.getString("DataType"))) {
                                        if ("".equals(rDict.getString("ValueFK"))) {
                                            if ("true".equals(rDict.getString("Editable").toLowerCase())) {
                                                h.valueView.setText(getString(R.string.table_title_not_selected));
                                            } else {
                                                h.valueView.setText("");
                                            }
                                        } else {
                                            // The count is the number of §-separated keys, so
                                            // ValueFK 'a§b§c' shows the multi-selected text with
                                            // #1 replaced by 3, and a single key shows the
                                            // selected text.
                                            int nSelectedItems = rDict.getString("ValueFK").split("\u00a7").length;
                                            if (nSelectedItems > 1) {
                                                h.valueView.setText(getString(R.string.table_title_multi_selected).replace("#1", "" + nSelectedItems));
                                            } else {
                                                h.valueView.setText(getString(R.string.table_title_selected));
                                            }
                                        }
                                    } else {
                                        h.valueView.setText(rDict.getString("Value"));
                                    }
                                }
                            }
                        }
                        if (rDict.hasValue("ColorValue")) {
                            h.valueView.setTextColor(AppUtils.colorFromName(rDict.getString("ColorValue")));
                        }
                    }

                    if (h.iconView0 != null) {
                        // Picture rows show the decoded Base64 Value, or the take-picture drawable
                        // when Value is empty.
                        if ("TypePicture".equals(rDict.getString("DataType"))) {
                            String encodedImageValue = rDict.getString("Value");
                            if (encodedImageValue.equals("")) {
                                if (getResources().getIdentifier("icon_take_picture_200x200", "drawable", "it.renvemex.MyPayRoll") > 0) {
                                    h.iconView0.setImageResource(getResources().getIdentifier("icon_take_picture_200x200", "drawable", "it.renvemex.MyPayRoll"));
                                } else {
                                    h.iconView0.setImageURI(null);
                                }
                            } else {
                                try {
                                    byte[] decodedString = Base64Utils.decode(encodedImageValue);
                                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    h.iconView0.setImageBitmap(decodedByte);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (h.lockView != null) {
                            // The lock shows only on 2FA rows while no menu token is stored.
                            if (rDict.getString("Grant").equalsIgnoreCase("2FA")) {
                                if (!LoginPrefs.hasMenu2FAToken(context)) {
                                    h.lockView.setVisibility(View.VISIBLE);
                                    h.lockView.setImageResource(getResources().getIdentifier("cell_menu_icon_bloccato", "drawable", "it.renvemex.MyPayRoll"));
                                } else {
                                    h.lockView.setVisibility(View.INVISIBLE);
                                    h.lockView.setImageURI(null);
                                }
                            } else {
                                h.lockView.setVisibility(View.INVISIBLE);
                                h.lockView.setImageURI(null);
                            }
                        }
                        // A Base64Img value replaces iconView0's image for any data type,
                        // including a picture row's own image.
                        if (rDict.hasValue("Base64Img")) {
                            String encodedImageValue = rDict.getString("Base64Img");
                            try {
                                byte[] decodedString = Base64Utils.decode(encodedImageValue);
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                h.iconView0.setImageBitmap(decodedByte);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    ImageView[] allIcons = h.getIcons();
                    for (int k = 0; k < allIcons.length; k++) {
                        if (allIcons[k] != null) {
                            String iconKey;
                            String colorIconKey;
                            String colorTintKey;
                            // Icon slot 0 reads keys without a number (Icon, ColorIcon, IconTint);
                            // slots 1 to 9 add their number.
                            if (k == 0) {
                                iconKey = "Icon";
                            } else {
                                iconKey = "Icon" + k;
                            }
                            if (k == 0) {
                                colorIconKey = "ColorIcon";
                            } else {
                                colorIconKey = "ColorIcon" + k;
                            }
                            if (k == 0) {
                                colorTintKey = "IconTint";
                            } else {
                                colorTintKey = "IconTint" + k;
                            }

                            if (rDict.hasValue(iconKey)) {
                                int id = getDrawableId(rDict.getString(iconKey).toLowerCase());
                                if (id != -1) {
                                    allIcons[k].setImageResource(id);
                                } else {
                                    allIcons[k].setImageURI(null);
                                }
                            }

                            if (rDict.hasValue(colorIconKey)) {
                                allIcons[k].setBackgroundColor(AppUtils.colorFromName(rDict.getString(colorIconKey)));
                            }
                            if (rDict.hasValue(colorTintKey)) {
                                allIcons[k].setColorFilter(AppUtils.colorFromName(rDict.getString(colorTintKey)));
                            }
                        }
                    }

                    // Attachment rows set the icon at AttachIconIndex to the add or the attached
                    // drawable, using the same Value parts as handleAttachmentValue: '~~' shows
                    // add and 'f1~False~' shows attached.
                    if (rDict.getString("DataType").equalsIgnoreCase("TypeAttachment")) {
                        if (!rDict.getString("AttachIconIndex").isEmpty()) {
                            int attachIndex = Integer.parseInt(rDict.getNumberString("AttachIconIndex"));
                            if (allIcons[attachIndex] != null) {
                                String[] n = rDict.getString("Value").split(Pattern.quote("~"), -1);
                                String nameFile;
                                if (n.length > 0) {
                                    nameFile = n[0];
                                } else {
                                    nameFile = "";
                                }
                                String deleteValue;
                                if (n.length > 1) {
                                    deleteValue = n[1];
                                } else {
                                    deleteValue = "";
                                }
                                String base64;
                                if (n.length > 2) {
                                    base64 = n[2];
                                } else {
                                    base64 = "";
                                }
                                if (base64.isEmpty() && (Boolean.parseBoolean(deleteValue) || nameFile.isEmpty())) {
                                    allIcons[attachIndex].setImageResource(getDrawableId("icon_attachment_add_blue"));
                                } else {
                                    allIcons[attachIndex].setImageResource(getDrawableId("icon_attachment_blue"));
                                }
                            }
                        }
                    }

                    if (h.checkmarkView != null) {
                        // The check mark follows the same rules as selection: a true or false
                        // Value decides directly, otherwise membership of KeyMultiselect in
                        // multiSelectKeys. Rows of other types hide it.
                        if ("TypeSelectableBoolean".equals(rDict.getString("DataType"))) {
                            if ("true".equals(rDict.getString("Value").toLowerCase())) {
                                h.checkmarkView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_on", "drawable", "it.renvemex.MyPayRoll"));
                            } else if ("false".equals(rDict.getString("Value").toLowerCase())) {
                                h.checkmarkView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_off", "drawable", "it.renvemex.MyPayRoll"));
                            } else {
                                if (!rDict.getString("KeyMultiselect").equals("")) {
                                    if (multiSelectKeys.contains("\u00a7" + rDict.getString("KeyMultiselect") + "\u00a7")) {
                                        h.checkmarkView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_on", "drawable", "it.renvemex.MyPayRoll"));
                                    } else {
                                        h.checkmarkView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_off", "drawable", "it.renvemex.MyPayRoll"));
                                    }
                                } else {
                                    h.checkmarkView.setImageResource(getResources().getIdentifier("icon_accessory_checkmark_off", "drawable", "it.renvemex.MyPayRoll"));
                                }
                            }
                        } else {
                            h.checkmarkView.setVisibility(View.GONE);
                        }
                    }

                    // Only data cells are selectable, and bindButton may replace each button the
                    // layout provides.
                    h.selectable = true;
                    if (h.buttonView0 != null) {
                        h.buttonView0 = bindButton(1, h.buttonView0, rDict, h, position);
                    }
                    if (h.buttonView1 != null) {
                        h.buttonView1 = bindButton(2, h.buttonView1, rDict, h, position);
                    }
                    if (h.buttonView2 != null) {
                        h.buttonView2 = bindButton(3, h.buttonView2, rDict, h, position);
                    }
                    if (h.buttonView3 != null) {
                        h.buttonView3 = bindButton(4, h.buttonView3, rDict, h, position);
                    }
                    if (h.buttonView4 != null) {
                        h.buttonView4 = bindButton(5, h.buttonView4, rDict, h, position);
                    }
                    if (h.buttonView5 != null) {
                        h.buttonView5 = bindButton(6, h.buttonView5, rDict, h, position);
                    }
                    if (h.buttonView6 != null) {
                        h.buttonView6 = bindButton(7, h.buttonView6, rDict, h, position);
                    }
                    if (h.buttonView7 != null) {
                        h.buttonView7 = bindButton(8, h.buttonView7, rDict, h, position);
                    }
                    if (h.buttonView8 != null) {
                        h.buttonView8 = bindButton(9, h.buttonView8, rDict, h, position);
                    }

                    if (h.extraLineView != null) {
                        if (!rDict.getString("HorizontalExtraLine").toLowerCase().equals("true")) {
                            h.extraLineView.setVisibility(View.INVISIBLE);
                        } else {
                            h.extraLineView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 1:
                    if (rDict.getString("GroupTitle").isEmpty()) {
                        h.descriptionView1.setText("");
                    } else {
                        h.descriptionView1.setText("\n\r  " + rDict.getString("GroupTitle").toUpperCase());
                    }
                    h.selectable = false;
                    break;
            }
            // The subclass hook runs first and the tag buttons are bound last, so the tag wiring
            // works on the final view.
            v = decorateRow(position, v, parent, rDict);
            v = bindTagButtons(position, v, parent, rDict);
            return v;
        }
    }

    /**
     * k counts from 1 to match the row's numbered keys, and the returned button is stored back
     * into the holder.
     */
    public AdvButton bindButton(int k, AdvButton b, ParamMap rDict, RowViewHolder h, int position) {
        // hook for subclasses to customise a row button
        return b;
    }

    /**
     * onCreate uses this layout. A subclass layout needs the list view that ListActivity expects,
     * and may omit any button or header view, since each is checked for null.
     */
    public int getLayoutResId() {
        return R.layout.activity_viewuniversaltable_layout;
    }

    /**
     * applyResponse calls this for Custom headers that have a height; the default does nothing.
     */
    public void decorateHeader(View view, ParamMap headerDict) {
    }

    /**
     * Field that a key pick writes: TagValueFKN when b is true, ValueFK otherwise.
     */
    private String getValueFkKey(boolean b) {
        String dataFieldFK;
        if (b) {
            dataFieldFK = "TagValueFK" + tagIndex;
        } else {
            dataFieldFK = "ValueFK";
        }
        return dataFieldFK;
    }

    /**
     * Field that a value edit writes: TagValueN in tag mode, Value otherwise.
     */
    private String getValueKey() {
        String dataField;
        if (tagValueMode) {
            dataField = "TagValue" + tagIndex;
        } else {
            dataField = "Value";
        }
        return dataField;
    }

    /**
     * Opens the gallery for JPEG or PNG under 3234229 when read permission is held. A REQUESTING
     * answer opens nothing, and NOT GRANTED shows an alert.
     */
    private void pickImageFromGallery() {
        String canUseImages = checkStoragePermission();
        if ("GRANTED".equals(canUseImages)) {
            Intent getPictureFromGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            String[] mimetypes = {"image/jpeg", "image/png"};
            getPictureFromGallery.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            startActivityForResult(getPictureFromGallery, 3234229);
        } else if ("NOT GRANTED".equals(canUseImages)) {
            AlertUtils.show(context, "MyPayRoll", getResources().getString(R.string.alert_denied_access_gallery));
        }
    }

    /**
     * The camera writes into the fixed temp file through the app's FileProvider authority (package
     * name plus .provider), and the answer comes under 3234223. After a request,
     * onRequestPermissionsResult calls this again when the permission is granted.
     */
    private void takePhoto() {
        String canUseCamera = checkCameraPermission();
        if ("GRANTED".equals(canUseCamera)) {
            File photoFile = ViewUniversalTableActivity.this.getTempImageFile(ViewUniversalTableActivity.this);
            Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
            Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(photoIntent, 3234223);
        } else if ("NOT GRANTED".equals(canUseCamera)) {
            AlertUtils.show(context, "MyPayRoll", getResources().getString(R.string.alert_denied_access_camera));
        }
    }

    /**
     * Returns GRANTED, REQUESTING or NOT GRANTED. Android 13 and later ask for READ_MEDIA_IMAGES
     * and older versions for READ_EXTERNAL_STORAGE. When access is denied a request is made; if
     * one was made before and no rationale is due, which usually follows a lasting denial, NOT
     * GRANTED is returned so the caller can alert.
     */
    private String checkStoragePermission() {
        String permission;
        if (AppUtils.isAtLeastTiramisu()) {
            permission = Manifest.permission.READ_MEDIA_IMAGES;
        } else {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }

        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        String result = "NOT GRANTED";
        if (permissionState == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, 3200226);
                storagePermissionRequested = true;
            } else {
                if (storagePermissionRequested) {
                    ActivityCompat.requestPermissions(this, new String[]{permission}, 3200226);
                    return result;
                }
                ActivityCompat.requestPermissions(this, new String[]{permission}, 3200226);
                storagePermissionRequested = true;
            }
            result = "REQUESTING";
        } else if (permissionState == PackageManager.PERMISSION_GRANTED) {
            result = "GRANTED";
        }
        return result;
    }

    /**
     * Same rules as the storage check, applied to the camera permission with request code 3234228.
     */
    private String checkCameraPermission() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        String result = "NOT GRANTED";
        if (permissionState == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3234228);
                cameraPermissionRequested = true;
            } else {
                if (cameraPermissionRequested) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3234228);
                    return result;
                }
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3234228);
                cameraPermissionRequested = true;
            }
            result = "REQUESTING";
        } else if (permissionState == PackageManager.PERMISSION_GRANTED) {
            result = "GRANTED";
        }
        return result;
    }

    /**
     * Offers attachment sources filtered by AttachAllowedExtensions, and an empty setting offers
     * all three. As written, 'pdf' enables the PDF entry, 'album' the album entry and 'photo' the
     * new-photo entry.
     */
    private void showAttachmentDialog(String allowedTypes) {
        boolean hasPdf = true;
        boolean hasImage = true;
        boolean hasCamera = true;

        if (!allowedTypes.isEmpty()) {
            hasPdf = allowedTypes.contains("pdf");
            hasImage = allowedTypes.contains("photo");
            hasCamera = allowedTypes.contains("album");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ViewUniversalTableActivity.this);
        builder.setTitle(getResources().getString(R.string.dialog_title_add_attachment));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ViewUniversalTableActivity.this, android.R.layout.select_dialog_singlechoice);
        if (hasPdf) {
            arrayAdapter.add(getResources().getString(R.string.pdf_format));
        }
        if (hasCamera) {
            arrayAdapter.add(getResources().getString(R.string.image_source_album));
        }
        if (hasImage) {
            arrayAdapter.add(getResources().getString(R.string.image_source_new));
        }
        builder.setNegativeButton(getResources().getString(R.string.button_cancellation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        builder.setAdapter(arrayAdapter, (dialog, index) -> onAttachmentOptionSelected(arrayAdapter, dialog, index));
        builder.show();
    }

    /**
     * Matches the tapped text: the literal 'pdf' in any case opens a PDF chooser under 3234226,
     * the new-photo text takes a photo, and the album text opens the gallery.
     */
    private void onAttachmentOptionSelected(ArrayAdapter<String> arrayAdapter, DialogInterface dialog, int which) {
        String strName = arrayAdapter.getItem(which);
        if (strName != null && strName.equalsIgnoreCase("pdf")) {
            String[] mimetypes = {"application/pdf"};
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("application/pdf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_pdf_file)), 3234226);
        }

        if (strName != null && strName.equalsIgnoreCase(getResources().getString(R.string.image_source_new))) {
            takePhoto();
        }

        if (strName != null && strName.equalsIgnoreCase(getResources().getString(R.string.image_source_album))) {
            pickImageFromGallery();
        }
    }

    /**
     * Sets Value to false on every row that has one, and ignores a null list; mono-select uses it
     * before marking the new choice.
     */
    public void clearCheckboxes(RowList datarows) {
        if (datarows == null)
            return;
        for (int count = 0; count < datarows.size(); count++) {
            datarows.updateValueIfPresent(count, "Value", "false");
        }
    }

    /**
     * Checks rows with DataIsRequired true in list order and alerts on the first empty one, naming
     * its Description1. Key/value and table rows are checked on ValueFK, all others on Value.
     */
    public boolean validateRequiredFields() {
        for (int k = 0; k < dataRows.count(); k++) {
            if (dataRows.getValue(k, "DataIsRequired").toLowerCase().equals("true")) {
                String dataFieldName;
                if (dataRows.getValue(k, "DataType").equals("TypeKeyValuePair")
                        || dataRows.getValue(k, "DataType").equals("TypeKeyValuePairGrouped")
                        || dataRows.getValue(k, "DataType").equals("TypeTable")) {
                    dataFieldName = "ValueFK";
                } else {
                    dataFieldName = "Value";
                }
                if (dataRows.getValue(k, dataFieldName).equals("")) {
                    AlertUtils.show(context, "MyPayRoll", dataRows.getValue(k, "Description1") + " " + resources.getString(R.string.alert_please_fill_in_this_field));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Resolves a drawable by name: first the name without .png, with dashes turned into
     * underscores and in lower case, then cell_menu_ plus the lower-cased name, then
     * cell_menu_icon_ plus it. A missing drawable gives -1. For example 'Star' tries star, then
     * cell_menu_star, then cell_menu_icon_star.
     */
    public int getDrawableId(String name) {
        String imageName = name.replaceAll(".png", "");
        imageName = imageName.replaceAll("-", "_");
        imageName = imageName.toLowerCase();

        int id;
        if (getResources().getIdentifier(imageName, "drawable", "it.renvemex.MyPayRoll") > 0) {
            id = getResources().getIdentifier(imageName, "drawable", "it.renvemex.MyPayRoll");
        } else {
            imageName = "cell_menu_" + name.toLowerCase();
            if (getResources().getIdentifier(imageName, "drawable", "it.renvemex.MyPayRoll") > 0) {
                id = getResources().getIdentifier(imageName, "drawable", "it.renvemex.MyPayRoll");
            } else {
                imageName = "cell_menu_icon_" + name.toLowerCase();
                if (getResources().getIdentifier(imageName, "drawable", "it.renvemex.MyPayRoll") > 0) {
                    id = getResources().getIdentifier(imageName, "drawable", "it.renvemex.MyPayRoll");
                } else {
                    id = -1;
                }
            }
        }
        return id;
    }

    /**
     * Shows the unselect-all text as soon as any selectable row is selected, either by a true
     * Value or by membership in multiSelectKeys, so one checked row flips the label. With none
     * selected, the select-all text is set only in multi-select mode.
     */
    private void updateSelectAllLabel() {
        boolean allselected = false;
        for (int k = 0; k < dataRows.count(); k++) {
            ParamMap rDict = (ParamMap) dataRows.get(k);
            if (rDict.getString("DataType").equals("TypeSelectableBoolean")) {
                if (rDict.getString("Value").equalsIgnoreCase("true")) {
                    allselected = true;
                } else {
                    if (!rDict.getString("Value").equalsIgnoreCase("false")) {
                        if (!rDict.getString("KeyMultiselect").isEmpty()) {
                            if (multiSelectKeys.contains("\u00a7" + rDict.getString("KeyMultiselect") + "\u00a7")) {
                                allselected = true;
                            }
                        }
                    }
                }
                if (allselected) {
                    TextView v = selectAllButton;
                    if (v != null) {
                        v.setText(getString(R.string.table_title_unselect_all));
                    }
                    break;
                }
            }
        }
        if (allselected == false) {
            TextView v = selectAllButton;
            if (v != null && multiSelectMode) {
                v.setText(getString(R.string.table_title_select_all));
            }
        }
    }

    /**
     * Sets up the request object, buttons, header views and adapter before reading any state,
     * because restoreState and applyResponse use them. A recreated screen restores from the
     * bundle; a fresh one reads the launch extras into the working fields and their copies.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        context = this;
        resources = getResources();
        if (savedInstanceState != null) {
            savedInstance = savedInstanceState.getBoolean("SavedInstance", false);
        }
        // A placeholder title until extras or saved state provide one.
        setTitle("MyPayRoll - Title");
        webService = new CachedDataRequest();
        webService.setContext(this);
        webService.setResources(getResources());
        webService.setHandler(responseHandler);

        submitButton = findViewById(R.id.universaltable_submit_button);
        if (submitButton != null) {
            submitButton.setOnClickListener(new ButtonClickListener());
            submitButton.setVisibility(View.INVISIBLE);
        }
        deleteButton = findViewById(R.id.universaltable_delete_button);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new ButtonClickListener());
            deleteButton.setVisibility(View.INVISIBLE);
        }
        selectAllButton = findViewById(R.id.universaltable_select_all);
        if (selectAllButton != null) {
            selectAllButton.setOnClickListener(new ButtonClickListener());
            selectAllButton.setVisibility(View.INVISIBLE);
        }
        headerLayout = findViewById(R.id.universaltable_header_layout);
        if (headerLayout != null) {
            headerLayout.setVisibility(View.GONE);
        }
        headerTitleView = findViewById(R.id.universaltable_header_title);
        if (headerTitleView != null) {
            headerTitleView.setText("");
        }
        headerWebView = findViewById(R.id.universaltable_header_webview);

        listAdapter = new UniversalTableAdapter();
        // dataRows is still empty here, so the flat content is chosen.
        if (hasNonEmptyValue(dataRows, "GroupKey")) {
            listAdapter.replaceFilteredItems(dataRows, "GroupKey");
        } else {
            listAdapter.replaceItems(dataRows);
        }
        setListAdapter(listAdapter);

        if (savedInstance) {
            restoreState(savedInstanceState);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("setTitle")) {
                    title = extras.getString("setTitle");
                    titleCopy = extras.getString("setTitle");
                    setTitle("MyPayRoll - " + extras.getString("setTitle"));
                }
                if (extras.containsKey("configType")) {
                    configType = extras.getString("configType");
                    configTypeCopy = extras.getString("configType");
                }
                if (extras.containsKey("method")) {
                    method = extras.getString("method");
                    methodCopy = extras.getString("method");
                }
                if (extras.containsKey("params")) {
                    params = extras.getString("params");
                    paramsCopy = extras.getString("params");
                }
                if (extras.containsKey("paramsOther")) {
                    paramsOther = extras.getString("paramsOther");
                    paramsOtherCopy = extras.getString("paramsOther");
                }
                if (extras.containsKey("sourceXml")) {
                    sourceXml = extras.getString("sourceXml");
                    sourceXmlCopy = extras.getString("sourceXml");
                }
                if (extras.containsKey("ResponseParseType")) {
                    responseParseType = extras.getInt("ResponseParseType");
                    initialParseType = extras.getInt("ResponseParseType");
                }
                if (extras.containsKey("multiSelectKeys")) {
                    // Selection keys are wrapped in § so that contains checks match whole keys;
                    // 'a§b' becomes '§a§b§'. A monoSelectKey given as well overrides the
                    // multi-select keys.
                    multiSelectKeys = "\u00a7" + extras.getString("multiSelectKeys") + "\u00a7";
                    multiSelectMode = true;
                }
                if (extras.containsKey("monoSelectKey")) {
                    monoSelectMode = true;
                    multiSelectKeys = "\u00a7" + extras.getString("monoSelectKey") + "\u00a7";
                }
                if (extras.containsKey("submitOnSelection")) {
                    submitOnSelection = extras.getBoolean("submitOnSelection");
                }
            }
            // A fresh start drops rows left in AppSettings under the same method.
            AppSettings.removeExtra(method);
        }

        ListView listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 0 opens the filter screen with filterRows; its result shares 7001 with the PDF
        // viewer.
        if (item.getItemId() == 0) {
            Intent intent = new Intent(getApplicationContext(), ViewFilterActivity.class);
            intent.putStringArrayListExtra("DataSourceOriginal", filterRows.toMapList());
            startActivityForResult(intent, 7001);
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Dispatches child results by request code. Each branch writes into the row at selectedRow,
     * using currentRow for that row's flags and current values, and then decides whether to
     * reload. tagValueMode is cleared at the end for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle extras;
        super.onActivityResult(requestCode, resultCode, data);
        String s;
        // Editor results: RESULT_OK applies Data, and RESULT_OK or RESULT_FIRST_USER with
        // ReloadForValidation arms a reload. A flag set earlier, for example by
        // ReloadForBackButton, makes even a cancelled editor reload.
        if ((requestCode == 2100) || (requestCode == 2200) || (requestCode == 2300) || (requestCode == 2400) || (requestCode == 2500) || (requestCode == 2700)) {
            if (resultCode == RESULT_OK) {
                extras = data.getExtras();
                s = extras.getString("Data");
                applyRowValue(s);
            }

            if ((resultCode == RESULT_FIRST_USER) || (resultCode == RESULT_OK)) {
                if (currentRow.isTrue("ReloadForValidation")) {
                    reloadForValidation = true;
                }
            }

            if ((reloadForValidation) || (submitForValidation)) {
                refreshData();
            }
        }

        // Picker results: the row index is requestCode - 20000, so 20003 writes row 3. A row with
        // ReloadForValidation reloads right away.
        if (requestCode >= 20000 && requestCode < 30000) {
            if (resultCode == RESULT_OK) {
                extras = data.getExtras();
                String selKey = extras.getString("Key");
                String selValue = extras.getString("Value");
                applyKvpSelection(selKey, selValue, requestCode - 20000);

                handleValidationResult(resultCode, currentRow, false);
            }

            if ((resultCode == RESULT_FIRST_USER) || (resultCode == RESULT_OK)) {
                if (currentRow.isTrue("ReloadForValidation")) {
                    reloadForValidation = true;
                    refreshData();
                }
            }
        }

        // The new attachment Value joins the old name, False, the Base64 PDF and pdf with ~, so
        // 'f1~True~~' becomes 'f1~False~<base64>~pdf'. A file over DocumentUploadMaxSize shows an
        // alert, and the Value is written back as the name alone.
        if (requestCode == 3234226) {
            if (resultCode == RESULT_OK) {
                try {
                    String dataField = getValueKey();
                    String newValue = currentRow.getString(dataField).split(Pattern.quote("~"))[0];
                    double maxDocumentUploadSize = Double.parseDouble(currentRow.getNumberString("DocumentUploadMaxSize"));

                    if (data != null && data.getData() != null) {
                        // A null result from loadPdf is reported as a file over the size limit.
                        byte[] dataByteArray = PdfManagement.loadPdf(getContentResolver(), data.getData(), maxDocumentUploadSize);
                        if (dataByteArray == null) {
                            AlertUtils.show(context, getResources().getString(R.string.alert_title_error), getResources().getString(R.string.alert_document_exceeding_size));
                        } else {
                            newValue = newValue + "~False~" + PdfManagement.encodePdf(dataByteArray, PdfManagement.PdfEncodeFormat.BASE64) + "~pdf";
                        }
                    }
                    applyRowValue(newValue);

                    handleValidationResult(resultCode, currentRow, false);
                    listAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.e("UniversalTable", "onActivityResult: Generic error on picking attachment.", e);
                }
            }
        }

        // A viewer that answers 'deleted' marks the attachment as deleted and keeps only the name,
        // so 'f1~False~x~pdf' becomes 'f1~True~~'.
        if (requestCode == 3234227) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    String dataField = getValueKey();
                    String[] n = currentRow.getString(dataField).split(Pattern.quote("~"));

                    extras = data.getExtras();
                    s = extras.getString(Intent.EXTRA_TEXT);
                    if ("deleted".equalsIgnoreCase(s)) {
                        applyRowValue(n[0] + "~True~~");

                        handleValidationResult(resultCode, currentRow, false);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Gallery picks are scaled to the row's maximum width and height and stored as Base64 with
        // the jpg extension. Memory errors and other failures are logged, and the row stays
        // unchanged.
        try {
            if (requestCode == 3234229) {
                if (resultCode == RESULT_OK && null != data && null != data.getData()) {
                    String dataField = getValueKey();
                    String[] n = currentRow.getString(dataField).split(Pattern.quote("~"));
                    Uri uri = data.getData();

                    picMaxWidth = Integer.parseInt(currentRow.getNumberString("DataPictureMaxWidth"));
                    picMaxHeight = Integer.parseInt(currentRow.getNumberString("DataPictureMaxHeight"));
                    byte[] avatarBytes = ImageManagement.getBytesFromImage(getContentResolver(), uri, null, picMaxWidth, picMaxHeight, -1);
                    if (avatarBytes != null) {
                        String base64 = ImageManagement.encode(avatarBytes, ImageManagement.ImageEncodeFormat.BASE64);
                        applyRowValue(n[0] + "~False~" + base64 + "~jpg");

                        handleValidationResult(resultCode, currentRow, false);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e("UniversalTable", "onActivityResult: Cannot retrieve hughe image file from gallery", e);
        } catch (Exception e) {
            Log.e("UniversalTable", "onActivityResult: Generic exception. No change to attachment serialization", e);
        }

        // The captured file is read back from the fixed temp path. Attachment rows get the
        // name~False~base64~jpg form and picture rows the bare Base64. The temp file is deleted
        // after a successful write.
        if (requestCode == 3234223) {
            if (resultCode == RESULT_OK) {
                File f = ImageManagement.getTempFile();
                try {
                    picMaxWidth = Integer.parseInt(currentRow.getNumberString("DataPictureMaxWidth"));
                    picMaxHeight = Integer.parseInt(currentRow.getNumberString("DataPictureMaxHeight"));
                    byte[] avatarBytes = ImageManagement.getBytesFromImage(getContentResolver(), f, null, picMaxWidth, picMaxHeight, -1);

                    String base64 = ImageManagement.encode(avatarBytes, ImageManagement.ImageEncodeFormat.BASE64);
                    if (dataRows.getValue(selectedRow, "DataType").equalsIgnoreCase("TypeAttachment")) {
                        String dataField = getValueKey();
                        String[] n = currentRow.getString(dataField).split(Pattern.quote("~"));
                        applyRowValue(n[0] + "~False~" + base64 + "~jpg");
                    } else {
                        applyRowValue(base64);
                    }

                    handleValidationResult(resultCode, currentRow, false);
                    listAdapter.notifyDataSetChanged();
                    f.delete();
                } catch (OutOfMemoryError e) {
                    Log.e("OOM Err", e.getMessage());
                } catch (Exception e) {
                    Log.e("img.cap.ERR", e.getLocalizedMessage());
                }
            }
        }

        // In a tag edit the result goes to TagValueFKN or TagValueN. Otherwise it goes into
        // ValueFK when the row has that key, else into Value. Validation rows reload at once.
        if (requestCode == 3000) { //UNIVERSALTABLE
            if (resultCode == RESULT_OK) {
                updateMode = false;
                deleteMode = false;
                submitForValidation = false;
                extras = data.getExtras();
                s = extras.getString("Data");
                Log.d("UniversalTable", "onActivityResult: UniversalTableHasData" + " with data " + s);

                if (tagValueMode || tagValueFkMode) {
                    String dataField;
                    if (tagValueFkMode) {
                        dataField = getValueFkKey(true);
                    } else {
                        dataField = getValueKey();
                    }
                    if (!s.equals(currentRow.getString(dataField))) {
                        dataRows.updateValueIfPresent(selectedRow, dataField, s);
                        listAdapter.notifyDataSetChanged();
                    }
                } else if (!s.equals(currentRow.getString("Value")) || !s.equals(currentRow.getString("ValueFK"))) {
                    if (currentRow.containsKey("ValueFK")) {
                        dataRows.updateValueIfPresent(selectedRow, "ValueFK", s);
                    } else {
                        dataRows.updateValueIfPresent(selectedRow, "Value", s);
                    }
                    listAdapter.notifyDataSetChanged();
                }
                if (currentRow.isTrue("SubmitForValidation")) {
                    submitForValidation = true;
                    refreshData();
                } else {
                    listAdapter.refresh();
                }
            }
            // ReloadForValidation reloads using the launch copies of method and params.
            if ((resultCode == RESULT_FIRST_USER) || (resultCode == RESULT_OK)) {
                if (currentRow.isTrue("ReloadForValidation")) {
                    reloadForValidation = true;
                    refreshData();
                }
            }
        }

        // After the disclaimer is accepted, the in-app browser opens for the row.
        if (requestCode == 2710) {
            if (resultCode == RESULT_OK) {
                openWebBrowser(currentRow);
            }
        }

        // After the disclaimer is accepted, the URL goes to an external app.
        if (requestCode == 2720) {
            if (resultCode == RESULT_OK) {
                openUrl(currentRow);
            }
        }

        // A confirmed read with SubmitForValidation stores its key in pendingKey for #KEY# and
        // reloads. A 'deleted' answer from the PDF viewer marks the attachment as removed.
        if (requestCode == 7001) {
            if (resultCode == RESULT_OK) {
                Bundle extra = data.getExtras();
                if (extra.containsKey("ConfirmRead") && extra.containsKey("SubmitForValidation") && extra.containsKey("Key")) {
                    if ("true".equals(extra.getString("ConfirmRead").toLowerCase())) {
                        if ("true".equals(extra.getString("SubmitForValidation").toLowerCase())) {
                            pendingKey = extra.getString("Key");
                            submitForValidation = true;
                            refreshData();
                        }
                    }
                }
                if (extra.containsKey(Intent.EXTRA_TEXT)) {
                    if ("deleted".equalsIgnoreCase(extra.getString(Intent.EXTRA_TEXT))) {
                        String dataField = getValueKey();
                        String[] n = currentRow.getString(dataField).split(Pattern.quote("~"));
                        applyRowValue(n[0] + "~True~~");

                        handleValidationResult(resultCode, currentRow, false);
                    }
                }
            }
        }

        tagValueMode = false;
    }

    /**
     * Hands the row's Url to whichever app handles ACTION_VIEW.
     */
    private void openUrl(ParamMap rDict) {
        Intent urlIntent = new Intent(Intent.ACTION_VIEW);
        urlIntent.setData(Uri.parse(rDict.getString("Url")));
        startActivity(urlIntent);
    }

    /**
     * Opens the in-app browser with Url and UrlTitle; the openurl command uses it too, with a
     * parsed map.
     */
    private void openWebBrowser(ParamMap rDict) {
        Intent intent = new Intent(getApplicationContext(), ViewWebBrowserActivity.class);
        intent.putExtra("Url", rDict.getString("Url"));
        intent.putExtra("setTextTitle", rDict.getString("UrlTitle"));
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // webService is stopped before the base class tears the activity down.
        webService.stop();
        super.onDestroy();
    }

    /**
     * Checks session expiry, then loads on each resume. Without a session the login screen opens;
     * otherwise refreshData runs unless containsData is set. Only restoreState sets containsData,
     * so a fresh screen calls refreshData on every resume; once rows exist this only redraws after
     * the 2FA screen set pendingRefresh.
     */
    @Override
    public void onResume() {
        AppSettings.checkSessionExpired();
        super.onResume();
        if (!LoginPrefs.restoreSession(this)) {
            Intent intent = new Intent(this, ViewLoginActivity.class);
            startActivityForResult(intent, 1000);
        } else {
            if (containsData == false) {
                refreshData();
            }
        }

        if (selectAllEnabled) updateSelectAllLabel();
    }

    /**
     * Saves the fields that restoreState reads. Empty strings are left out so the defaults apply
     * on return. responseData is kept only below 200 characters, and rows are stored in
     * AppSettings under the current method, which SubmitWsAction may have changed.
     */
    @Override
    public void onSaveInstanceState(Bundle indState) {
        super.onSaveInstanceState(indState);
        indState.putBoolean("SavedInstance", true);
        if (!title.equals("")) {
            indState.putString("setTitle", title);
        }
        if (!configType.equals("")) {
            indState.putString("configType", configType);
        }

        if (!method.equals("")) {
            indState.putString("method", method);
        }

        if (!params.equals("")) {
            indState.putString("params", params);
        }

        if (!paramsOther.equals("")) {
            indState.putString("paramsOther", paramsOther);
        }

        if (!sourceXml.equals("")) {
            indState.putString("sourceXml", sourceXml);
        }

        indState.putInt("selectedRow", selectedRow);
        indState.putInt("picMaxWidth", picMaxWidth);
        indState.putInt("picMaxHeight", picMaxHeight);
        indState.putString("multiSelectKeys", multiSelectKeys);
        indState.putBoolean("multiSelectMode", multiSelectMode);
        indState.putBoolean("monoSelectMode", monoSelectMode);
        indState.putBoolean("submitOnSelection", submitOnSelection);
        indState.putString("methodCopy", methodCopy);
        indState.putString("paramsCopy", paramsCopy);
        indState.putString("paramsOtherCopy", paramsOtherCopy);
        indState.putString("titleCopy", titleCopy);
        indState.putString("configTypeCopy", configTypeCopy);
        indState.putString("sourceXmlCopy", sourceXmlCopy);
        // For example, a 150-character answer is kept, while a 500-character one is saved as empty
        // and the rows come from AppSettings instead.
        if (responseData.length() < 200) {
            indState.putString("responseData", responseData);
        } else {
            indState.putString("responseData", "");
        }
        indState.putInt("responseParseType", responseParseType);
        indState.putInt("requestType", requestType);

        if (dataRows.count() > 0) {
            indState.putBoolean("ContainsData", true);
            AppSettings.putExtra(method, dataRows);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera code is handled: a grant calls takePhoto again, and a denial or an empty
        // result shows an alert.
        switch (requestCode) {
            case 3234228:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                } else {
                    AlertUtils.show(context, "MyPayRoll", "Access to camera not allowed.");
                }
                break;
        }
    }
}
