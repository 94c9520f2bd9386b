/*
 * Reuses the web browser screen as a document viewer whose forward button becomes a PDF download
 * button. onCreate reads the request action, parameters, file name, extension and title from the
 * intent extras. A tap configures the shared CachedDataRequest as request type 251 and executes
 * it. responseHandler receives the result as a Bundle and, for a successful type 251 response for
 * a pdf file, opens ViewPdfPlugActivity.
 */
package it.renvemex.MyPayRoll;

import app.data.request.CachedDataRequest;
import app.data.request.LoadingIndicator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ViewWebBrowserWithFileDownloaderActivity extends ViewWebBrowserActivity {
  private String action = "";
  private String params = "";
  private String fileName = "";
  private String fileExtension = "";
  private String title = "";
  private CachedDataRequest downloader;
  
  private class DownloadClickListener implements View.OnClickListener {
    public void onClick(View arg0) {
      switch (arg0.getId()) {
        case R.id.buttonForward: 
          downloader.setHandler(responseHandler);
          downloader.showProgress(getResources().getString(R.string.downloading) );
          downloader.setFileRequest(251, action, params, true, "", "", false, 890, 890, false, fileName, fileExtension, title);
          downloader.onFinish();
          downloader.execute();  
          break;
      }
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate because the parent copies this flag into its page client there.
    // With it set, page loads no longer reset the forward button's enabled state, so the download
    // button stays usable.
    skipCallbacks = true;
    
    super.onCreate(savedInstanceState);
    
    Bundle extras = this.getIntent().getExtras();
    if (extras != null) {
      if (extras.containsKey("Action")) {
        action = extras.getString("Action");
      }
      if (extras.containsKey("Params")) {
        params = extras.getString("Params");
      }
      if (extras.containsKey("FileName")) {
        fileName = extras.getString("FileName");
      }
      if (extras.containsKey("FileExtension")) {
        fileExtension = extras.getString("FileExtension");
      }
      if (extras.containsKey("setTextTitle")) {
        title = extras.getString("setTextTitle");
      }
    }
    
    backButton.setVisibility(View.GONE);
    forwardButton.setImageResource(R.drawable.pdf_icon);
    forwardButton.setOnClickListener(new DownloadClickListener());
    forwardButton.setEnabled(true);
    
    downloader = new CachedDataRequest();
    downloader.setContext(this);
    downloader.setResources(getResources());
    downloader.setHandler(responseHandler);
    downloader.onProgress(500); 
  }
  
  private Handler responseHandler = new Handler() {
    public void handleMessage(Message msg) {
      // A response reaches the switch only when the error code is empty or "0", the parse type is
      // not 0 and ResponseData is not empty. For example, code "0" with parse type 0 only hides
      // the loading indicator.
      Bundle data = msg.getData();
      
      String errCode = data.getString("ResponseErrCode");
      if ("".equals(errCode) || "0".equals(errCode)) {
        if (data.getInt("ResponseParseType") != 0) {
          if ("".equals(data.getString("ResponseData"))) {
            LoadingIndicator.hide();
            return;
          }
        }
        else {
          LoadingIndicator.hide();
          return;
        } 
      }
      else {
        LoadingIndicator.hide();
        return;
      }
      
      switch (data.getInt("RequestType")) {
        case 251:
          LoadingIndicator.hide();
          // A download needs either an existing file or a byte array in the bundle. Extensions
          // other than pdf fall through without opening anything.
          if (!data.getBoolean("FileExists", false) && !data.containsKey("DataByteArray")) {
            return;
          }
          if (data.containsKey("FileExtension") && "pdf".equals(data.getString("FileExtension").toLowerCase())) {
            // pdf
            Intent pdfPlug = new Intent(selfContext, ViewPdfPlugActivity.class);
            if (data.containsKey("HasByteArray")) {
              pdfPlug.putExtra("HasByteArray", true);
            }
            if (data.containsKey("FileName") && !"".equals(data.getString("FileName"))) {
              pdfPlug.putExtra("FileToOpen", data.getString("FileName"));
            }
            startActivity(pdfPlug);
          }
          break;
      }
    }
  };
}
