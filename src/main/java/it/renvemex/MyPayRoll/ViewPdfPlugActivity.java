/*
 * Shows a PDF with the PlugPDF ReaderView and returns the user's choice to the calling activity
 * through setResult. onCreate reads the intent extras, takes the PDF bytes either straight from
 * them or by decrypting a file from the Files subfolder, and sets up to three toolbar buttons, an
 * email button and a delete button. The email paths write the bytes to a shareable file and open a
 * send chooser, while the delete path only reports "deleted". Toolbar buttons either finish at
 * once or launch ViewUniversalTableActivity, and onActivityResult merges that screen's reply into
 * the Key before finishing. confirmRead, resultKey and submitForValidation are set in onCreate and
 * echoed in every non-delete result.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.AppUtils;
import app.data.request.CryptoUtils;
import app.data.request.ParamMap;
import app.data.request.SecureFileStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewPdfPlugActivity extends Activity {
    /**
     * Name of the encrypted file in the Files subfolder; it is read only when hasByteArray is
     * false, both to display the document and to share it.
     */
    private String fileName;
    private boolean canDelete;
    /**
     * Bytes shown and shared. They are set from the extras in onCreate, or, for file-backed
     * documents, filled in by the share dialog when it decrypts the file again.
     */
    private byte[] pdfData;
    /**
     * Stays empty unless setTitle is passed; an empty title makes a share use the default file
     * name.
     */
    private String documentTitle = "";
    /**
     * True when the bytes came with the intent, so viewing and sharing need no file decryption.
     */
    private boolean hasByteArray;
    public ReaderView pdfReader;
    private ImageButton emailButton;
    private ImageButton deleteButton;
    private LinearLayout confirmBar;
    /**
     * confirmRead, resultKey and submitForValidation are echoed back in result intents. The last
     * two are read from the extras only when ConfirmRead is true; otherwise they stay empty.
     */
    private boolean confirmRead = false;
    private String resultKey = "";
    private String submitForValidation = "";
    /**
     * Each entry is later cast to a HashMap that describes one toolbar button, and only the first
     * three entries are used.
     */
    private ArrayList toolbarButtons = new ArrayList();
    Context activityContext;

    /**
     * A null array leaves the viewer empty instead of throwing.
     */
    private void openPdfData(byte[] pdfData) {
        if (pdfData != null) {
            this.pdfReader.openData(pdfData, pdfData.length, "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2734226 is the request code runToolbarAction uses for ViewUniversalTableActivity. Other
        // results and cancellations are ignored, and the activity stays open.
        if (requestCode == 2734226 && resultCode == RESULT_OK) {
            Bundle response = data.getExtras();
            if (response.containsKey("Data")) {
                String returnResult = response.getString("Data");
                if (returnResult != null) {
                    // split takes a regex, so the pipe is escaped. The first field is dropped and
                    // each later field is appended to resultKey after a tilde: with resultKey "K"
                    // and Data "a|b|c" the Key becomes "K~b~c", and a Data with no pipe leaves it
                    // as "K".
                    String[] returnResults = returnResult.split("\\|");
                    String xmlParams = this.resultKey;
                    if (returnResults.length > 1) {
                        for (int i = 1; i < returnResults.length; i++) {
                            xmlParams = xmlParams + "~" + returnResults[i];
                        }
                    }
                    // Finishing here hands the merged Key back to this activity's own caller.
                    Intent intent = new Intent();
                    intent.putExtra("Key", xmlParams);
                    intent.putExtra("SubmitForValidation", this.submitForValidation);
                    intent.putExtra("ConfirmRead", this.confirmRead ? "true" : "false");
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityContext = this;
        try {
            // A license failure is only logged, and the activity still goes on to inflate the
            // layout and open the document.
            PlugPDF.init(getApplicationContext(), "YOUR_PLUGPDF_LICENSE_KEY");
            PlugPDF.setUpdateCheckEnabled(false);
        } catch (PlugPDFException.InvalidLicense e) {
            Log.e("PlugPDF-ERROR!!!", "ERROR!!! ", e);
        }
        setContentView(R.layout.viewpdfplug);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("FileToOpen")) {
                this.fileName = extras.getString("FileToOpen");
            }
            if (extras.containsKey("CanDelete")) {
                this.canDelete = extras.getBoolean("CanDelete");
            }
            // HasByteArray takes precedence over DataByteArray. Its bytes come from
            // AppSettings.getKey(), and the extra's own value is never read.
            if (extras.containsKey("HasByteArray")) {
                this.pdfData = AppSettings.getKey();
                this.hasByteArray = true;
            } else if (extras.containsKey("DataByteArray")) {
                this.pdfData = extras.getByteArray("DataByteArray");
                this.hasByteArray = true;
            }
            if (extras.containsKey("setTitle")) {
                this.documentTitle = extras.getString("setTitle");
                // The window title gets a fixed prefix, so setTitle "Marzo" shows "MyPayRoll -
                // Marzo".
                setTitle("MyPayRoll - " + this.documentTitle);
            }
            // The extra must hold an ArrayList whose items are HashMaps, because both this cast
            // and the casts in the button setup depend on it.
            if (extras.containsKey("ToolbarButtons")) {
                this.toolbarButtons = (ArrayList) extras.get("ToolbarButtons");
            }
            // The value is lower-cased before the comparison, so "True" and "TRUE" also turn the
            // confirmation mode on.
            if (extras.containsKey("ConfirmRead") && "true".equals(extras.getString("ConfirmRead").toLowerCase())) {
                this.confirmRead = true;
                if (extras.containsKey("Key")) {
                    this.resultKey = extras.getString("Key");
                }
                if (extras.containsKey("SubmitForValidation")) {
                    this.submitForValidation = extras.getString("SubmitForValidation");
                }
            }
        }
        this.pdfReader = (ReaderView) findViewById(R.id.pdfViewer);
        this.pdfReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.CONTINUOS);
        // Every reader callback below is empty, so viewer events have no effect on this activity.
        this.pdfReader.setReaderListener(new ReaderListener() {
            @Override
            public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int offset) {
            }

            @Override
            public void onChangeZoom(double zoom) {
            }

            @Override
            public void onDoubleTapUp(MotionEvent e) {
            }

            @Override
            public void onLoadFinish(DocumentState.OPEN openResult) {
                DocumentState.OPEN noneState = DocumentState.OPEN.NONE;
            }

            @Override
            public void onScroll(int arg0, int arg1) {
            }

            @Override
            public void onSearchFinish(boolean ifFound) {
            }

            @Override
            public void onGoToPage(int currentPage, int totalPage) {
            }

            @Override
            public void onSingleTapUp(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }
        });
        // Any failure while reading, decrypting or opening is only logged; the viewer stays blank
        // and the buttons are still set up.
        try {
            if (this.hasByteArray) {
                openPdfData(this.pdfData);
            } else {
                // A file-backed document is read from the Files subfolder and decrypted with the
                // cipher from AppSettings before it is displayed.
                openPdfData(CryptoUtils.decryptBytes(SecureFileStore.readBytesSubfolder("Files", this.fileName), AppSettings.getCipher()));
            }
        } catch (Exception e2) {
            Log.e("PlugPDF!!!", "[ERROR] open fail because, ", e2);
        }
        this.confirmBar = (LinearLayout) findViewById(R.id.pdfviewer_toolbar_confirmbar);
        // The confirmation bar takes no space unless ConfirmRead
        // was true.
        this.confirmBar.setVisibility(this.confirmRead ? View.VISIBLE : View.GONE);
        // Button i is shown only when toolbarButtons has more than i entries. With two entries,
        // buttons 1 and 2 become visible, and button 3 keeps its layout visibility and gets no
        // listener. Each map supplies the label (Description) and a color name (ColorDescription).
        int[] buttons = {R.id.pdfviewer_toolbar_button1, R.id.pdfviewer_toolbar_button2, R.id.pdfviewer_toolbar_button3};
        Button[] buttonViews = {(Button) findViewById(buttons[0]), (Button) findViewById(buttons[1]), (Button) findViewById(buttons[2])};
        for (int i = 0; i < 3; i++) {
            if (this.toolbarButtons.size() > i) {
                findViewById(buttons[i]).setVisibility(View.VISIBLE);
                ParamMap buttonItem = ParamMap.fromMap((HashMap) this.toolbarButtons.get(i));
                buttonViews[i].setOnClickListener(new ButtonClickListener());
                buttonViews[i].setText(buttonItem.getString("Description"));
                buttonViews[i].setTextColor(AppUtils.colorFromName(buttonItem.getString("ColorDescription")));
            }
        }
        // The email button always gets a listener. When canDelete is true the email button is
        // hidden and the delete button is shown instead; otherwise the delete button keeps its
        // layout visibility and has no listener.
        this.emailButton = (ImageButton) findViewById(R.id.pdfviewer_email);
        this.emailButton.setOnClickListener(new ButtonClickListener());
        this.deleteButton = (ImageButton) findViewById(R.id.pdfviewer_delete);
        if (this.canDelete) {
            this.deleteButton.setVisibility(View.VISIBLE);
            this.emailButton.setVisibility(View.GONE);
            this.deleteButton.setOnClickListener(new ButtonClickListener());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0 is the one onOptionsItemSelected reacts to.
        menu.add(0, 0, 1, "Email").setIcon(R.drawable.ic_menu_emailopt);
        return true;
    }

    @Override
    protected void onDestroy() {
        // clear() runs only when a document was opened, so a failed open skips it.
        if (this.pdfReader.getDocument() != null) {
            this.pdfReader.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Uses the same confirmation and sharing steps as the email button in ButtonClickListener.
        if (item.getItemId() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.emailPromptMsg)).setCancelable(false).setPositiveButton(getResources().getString(R.string.yesPromptMsg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Uri pdfUri = null;
                        // A blank title falls back to the default name; otherwise the trimmed
                        // title gets ".pdf", so "Busta paga " becomes "Busta paga.pdf".
                        String fileName = ViewPdfPlugActivity.this.documentTitle.equalsIgnoreCase("") ? "MyPayRoll_document.pdf" : ViewPdfPlugActivity.this.documentTitle.trim() + ".pdf";
                        // A file-backed document is decrypted again on each share, and the result
                        // is kept in pdfData.
                        if (!ViewPdfPlugActivity.this.hasByteArray) {
                            ViewPdfPlugActivity.this.pdfData = CryptoUtils.decryptBytes(SecureFileStore.readBytesSubfolder("Files", ViewPdfPlugActivity.this.fileName), AppSettings.getCipher());
                        }
                        // The bytes are written under that name, and the returned Uri is attached
                        // as the stream of a PDF send intent shown through a chooser.
                        pdfUri = SecureFileStore.saveFileForSharing(fileName, ViewPdfPlugActivity.this.pdfData);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ViewPdfPlugActivity.this.getText(R.string.sharePdfSubject));
                        emailIntent.putExtra(Intent.EXTRA_TEXT, ViewPdfPlugActivity.this.getText(R.string.sharePdfBodyText));
                        emailIntent.setType("application/pdf");
                        emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                        ViewPdfPlugActivity.this.startActivity(Intent.createChooser(emailIntent, "MyPayRoll email"));
                    } catch (Exception e) {
                        // Errors are only printed; the dialog still closes afterwards.
                        e.printStackTrace();
                    }
                    dialog.cancel();
                }
            }).setNegativeButton(getResources().getString(R.string.noPromptMsg), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        return false;
    }

    /**
     * Handles clicks on the email, delete and toolbar buttons, choosing the action by view id.
     */
    private class ButtonClickListener implements View.OnClickListener {
        private ButtonClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pdfviewer_email:
                    // Email shows a non-cancelable yes/no prompt, and yes runs the same share
                    // steps as onOptionsItemSelected.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewPdfPlugActivity.this.activityContext);
                    builder.setMessage(ViewPdfPlugActivity.this.getResources().getString(R.string.emailPromptMsg)).setCancelable(false).setPositiveButton(ViewPdfPlugActivity.this.getResources().getString(R.string.yesPromptMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                Uri pdfUri = null;
                                String fileName = ViewPdfPlugActivity.this.documentTitle.equalsIgnoreCase("") ? "MyPayRoll_document.pdf" : ViewPdfPlugActivity.this.documentTitle.trim() + ".pdf";
                                if (!ViewPdfPlugActivity.this.hasByteArray) {
                                    ViewPdfPlugActivity.this.pdfData = CryptoUtils.decryptBytes(SecureFileStore.readBytesSubfolder("Files", ViewPdfPlugActivity.this.fileName), AppSettings.getCipher());
                                }
                                pdfUri = SecureFileStore.saveFileForSharing(fileName, ViewPdfPlugActivity.this.pdfData);
                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                emailIntent.putExtra(Intent.EXTRA_SUBJECT, ViewPdfPlugActivity.this.getText(R.string.sharePdfSubject));
                                emailIntent.putExtra(Intent.EXTRA_TEXT, ViewPdfPlugActivity.this.getText(R.string.sharePdfBodyText));
                                emailIntent.setType("application/pdf");
                                emailIntent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                                ViewPdfPlugActivity.this.startActivity(Intent.createChooser(emailIntent, "MyPayRoll email"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.cancel();
                        }
                    }).setNegativeButton(ViewPdfPlugActivity.this.getResources().getString(R.string.noPromptMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                case R.id.pdfviewer_delete:
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(ViewPdfPlugActivity.this.activityContext);
                    // The confirming label sits on the negative button and the "no" label on the
                    // positive one. Confirming removes nothing here: it only returns RESULT_OK
                    // with EXTRA_TEXT "deleted" and finishes. The dialog is cancelable, so back
                    // also closes it.
                    builder2.setIcon(R.drawable.alerts_and_states_warning).setTitle(ViewPdfPlugActivity.this.getResources().getString(R.string.deleteDocumentPrompt)).setCancelable(true).setNegativeButton(ViewPdfPlugActivity.this.getResources().getString(R.string.deleteConfirmMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent deleteIntent = new Intent();
                            deleteIntent.putExtra(Intent.EXTRA_TEXT, "deleted");
                            ViewPdfPlugActivity.this.setResult(RESULT_OK, deleteIntent);
                            ViewPdfPlugActivity.this.finish();
                        }
                    }).setPositiveButton(ViewPdfPlugActivity.this.getResources().getString(R.string.noPromptMsg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert2 = builder2.create();
                    alert2.show();
                    return;
                default:
                    return;
                // The toolbar ids map to indexes 0 to 2 of toolbarButtons, and these buttons have
                // listeners only when their index exists.
                case R.id.pdfviewer_toolbar_button1:
                    runToolbarAction(0);
                    return;
                case R.id.pdfviewer_toolbar_button2:
                    runToolbarAction(1);
                    return;
                case R.id.pdfviewer_toolbar_button3:
                    runToolbarAction(2);
                    return;
            }
        }

        /**
         * An empty UniversalTableSourceXml means the activity finishes at once with the unchanged
         * Key, ConfirmRead and SubmitForValidation. Any other value opens
         * ViewUniversalTableActivity, configured from the map.
         */
        private void runToolbarAction(int tag) {
            ParamMap buttonActionItem = ParamMap.fromMap((HashMap) ViewPdfPlugActivity.this.toolbarButtons.get(tag));
            if (buttonActionItem.getString("UniversalTableSourceXml").isEmpty()) {
                Intent Data = new Intent();
                Data.putExtra("Key", ViewPdfPlugActivity.this.resultKey);
                Data.putExtra("ConfirmRead", ViewPdfPlugActivity.this.confirmRead ? "true" : "false");
                Data.putExtra("SubmitForValidation", ViewPdfPlugActivity.this.submitForValidation);
                ViewPdfPlugActivity.this.setResult(RESULT_OK, Data);
                ViewPdfPlugActivity.this.finish();
                return;
            }
            Intent intent = new Intent(ViewPdfPlugActivity.this.getApplicationContext(), ViewUniversalTableActivity.class);
            intent.putExtra("setTitle", buttonActionItem.getString("UniversalTableTitle"));
            intent.putExtra("configType", buttonActionItem.getString("UniversalTableType"));
            intent.putExtra("sourceXml", buttonActionItem.getString("UniversalTableSourceXml"));
            // UniversalTableParseTypeInt must hold an integer, since Integer.parseInt throws on
            // anything else and the click then fails.
            intent.putExtra("ResponseParseType", Integer.parseInt(buttonActionItem.getNumberString("UniversalTableParseTypeInt")));
            intent.putExtra("returnParams", buttonActionItem.getString("UniversalTableReturnParams"));
            // the result comes back in onActivityResult with this request code
            ViewPdfPlugActivity.this.startActivityForResult(intent, 2734226);
        }
    }
}
