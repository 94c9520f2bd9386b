/*
 * Shows a decrypted photo from Temp/tempImg.jpeg in a WebView as an inline base64 image and lets
 * the user confirm it or delete it. Confirm returns RESULT_OK with an empty intent. Delete, after
 * a prompt, removes the file and returns RESULT_OK with EXTRA_TEXT "deleted". onResume sends the
 * user to the login screen whenever the session cannot be restored.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.Base64Utils;
import app.data.request.CryptoUtils;
import app.data.request.LoginPrefs;
import app.data.request.SecureFileStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;

public class ViewPhotoActivity extends Activity {
    private WebView photoView;
    private Context dialogContext;
    private Button deleteButton;
    private Button confirmButton;
    private String photoHtml = "";
    /**
     * Stays true only when the intent has no extras; with extras but no CanDelete key, getBoolean
     * falls back to false and the delete button is hidden.
     */
    private boolean canDelete = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewphoto);
        setTitle("MyPayRoll");
        this.dialogContext = this;
        String currentDir = SecureFileStore.getInternalNestedDir();
        String fileString = File.separator;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.canDelete = extras.getBoolean("CanDelete", false);
        }
        try {
            // The image is decrypted with the AppSettings cipher, base64-encoded and embedded in
            // the HTML, so the WebView never loads a file path. If any step fails, the page stays
            // empty.
            this.photoHtml = "<html><body><img src='data:image/jpg;base64," + Base64Utils.encode(CryptoUtils.decryptBytes(SecureFileStore.readBytesNested("Temp", "tempImg.jpeg"), AppSettings.getCipher())) + "' align='left' bgcolor='ff0000' width='100%' /></body></html>";
        } catch (Exception e) {
            Log.e("ViewPhotoActivity", "onCreate: ", e);
        }
        this.photoView = (WebView) findViewById(R.id.viewPhotoWebView);
        this.photoView.getSettings().setJavaScriptEnabled(true);
        this.photoView.getSettings().setSupportZoom(true);
        this.photoView.getSettings().setBuiltInZoomControls(true);
        this.photoView.getSettings().setLoadWithOverviewMode(true);
        this.photoView.getSettings().setUseWideViewPort(true);
        this.photoView.setScrollBarStyle(33554432);
        this.photoView.setScrollbarFadingEnabled(true);
        this.photoView.loadDataWithBaseURL(null, this.photoHtml, null, "UTF-8", null);
        this.confirmButton = (Button) findViewById(R.id.viewPhotoConfirmButton);
        this.confirmButton.setOnClickListener(new ViewClickListener());
        this.deleteButton = (Button) findViewById(R.id.viewPhotoDeleteButton);
        this.deleteButton.setOnClickListener(new ViewClickListener());
        if (!this.canDelete) {
            // The button is hidden but keeps its space in the layout.
            this.deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    private class ViewClickListener implements View.OnClickListener {
        private ViewClickListener() {
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.viewPhotoConfirmButton:
                    // An intent without EXTRA_TEXT marks a confirmation, which is how it differs
                    // from the delete result.
                    Intent Data = new Intent();
                    ViewPhotoActivity.this.setResult(RESULT_OK, Data);
                    ViewPhotoActivity.this.finish();
                    return;
                case R.id.viewPhotoDeleteButton:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ViewPhotoActivity.this.dialogContext);
                    builder.setMessage(ViewPhotoActivity.this.getResources().getString(R.string.deletePhotoPrompt)).setCancelable(false).setPositiveButton(ViewPhotoActivity.this.getResources().getString(R.string.yesButtonLabel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String fileString = File.separator;
                            // Removes the same Temp/tempImg.jpeg file that onCreate displayed,
                            // before reporting "deleted".
                            SecureFileStore.deleteFileNested("Temp" + fileString + "tempImg.jpeg");
                            Intent Data2 = new Intent();
                            Data2.putExtra(Intent.EXTRA_TEXT, "deleted");
                            ViewPhotoActivity.this.setResult(RESULT_OK, Data2);
                            ViewPhotoActivity.this.finish();
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the screen returns. This class handles no activity result, so request
        // code 1000 only tags the login launch.
        if (!LoginPrefs.restoreSession(this)) {
            startActivityForResult(new Intent(this, ViewLoginActivity.class), 1000);
        }
    }
}
