/*
 * Hosts a WebView that shows a public image URL, inline HTML from the intent or a page URL, in
 * that order of priority. It offers back and forward buttons or, when CanDelete is set, a single
 * delete button. PageCallbackClient keeps the navigation buttons in line with the WebView history
 * and handles every link in shouldOverrideUrlLoading. A link containing AllegaFoto=1 and GUID=
 * starts the camera, which writes into a fixed temporary file. onActivityResult then reads that
 * file, applies its EXIF rotation, scales and compresses it, and reloads the stored URL. onResume
 * opens the login screen when no session can be restored.
 */
package it.renvemex.MyPayRoll;

import app.data.request.AppSettings;
import app.data.request.Base64Utils;
import app.data.request.SecureFileStore;
import app.data.request.LoginPrefs;
import app.data.request.ParamMap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ViewWebBrowserActivity extends Activity {
  private TextView titleView;
  private WebView webView;
  
  public PageCallbackClient pageClient;
  public ImageButton backButton;
  public ImageButton forwardButton;
  public ImageButton deleteButton;
  public Context selfContext;
  
  private ParamMap requestParams;
  
  private boolean pendingFlag = false;
  private boolean pendingReload = false;
  private String html = "";
  public boolean skipCallbacks = false;
  
  /**
   * Returns the same image.tmp in a Temp folder under the internal nested directory, creating the
   * folder when missing. The camera writes to it, and onActivityResult reads and then deletes it.
   */
  private File getTempImageFile(Context context) {
    final String key = "Temp";
    File cacheDir = new File(SecureFileStore.getInternalNestedDir() + File.separator + key);
    if (!cacheDir.exists()) {
      cacheDir.mkdirs();
    }
    File tempFile = new File(cacheDir, "image.tmp");
    return tempFile;
  }
  
  private void handleImageCaptureUrl(String url) {
    // Replacing "?" with a section sign lets split work on a literal character, since split takes
    // a regex in which ? is special. The URL must split into exactly two parts, so a URL with no
    // query or with a second ? is ignored.
    if (url.replace("?", "\u00A7").split("\u00A7").length != 2) {
      return;
    }
    String[] parsedParams = url.replace("?", "\u00A7").split("\u00A7");
    for (int idx = 0; idx < parsedParams.length; idx++) {
      String param = parsedParams[idx];
      // Only a part that begins with GUID= is used, and everything after that prefix is kept: for
      // page?GUID=42&AllegaFoto=1 the stored GUID is 42&AllegaFoto=1.
      if (param.startsWith("GUID=")) {
        requestParams.clear();
        requestParams.put("URL", url);
        requestParams.put("GUID", param.replaceFirst("GUID=", ""));
        
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus .provider, which must match the FileProvider
        // declared for this app. The request code links the camera result to onActivityResult.
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", getTempImageFile(this)));
        startActivityForResult(intent, 3234223);
        break;
      }
    }
  }
  
  /**
   * Decodes in two passes. The first, with inJustDecodeBounds, reads only the image size; the
   * second decodes the pixels with an inSampleSize taken from the tighter of the two ratios. For a
   * 3200x2400 photo with an 800x800 limit, the ratios are 0.25 and 0.33, the smaller gives a
   * sample of 4, and the bitmap comes out 800x600. Images already within the limit, or of unknown
   * size, are decoded at full size.
   */
  private Bitmap decodeScaledBitmap(File file, int maxWidth, int maxHeight) throws IOException {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;

    FileInputStream in = new FileInputStream(file);
    BitmapFactory.decodeStream(in, null, bounds);
    in.close();

    int sampleSize = 1;
    if (bounds.outHeight > 0 && bounds.outWidth > 0) {
      if (bounds.outWidth > maxWidth || bounds.outHeight > maxHeight) {
        double scaleW = (double) maxWidth / (double) bounds.outWidth;
        double scaleH = (double) maxHeight / (double) bounds.outHeight;
        double scale = Math.min(scaleW, scaleH);
        if (scale > 0) {
          int sample = (int) (1.0 / scale);
          if (sample >= 1) {
            sampleSize = sample;
          }
        }
      }
    }

    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = sampleSize;

    in = new FileInputStream(file);
    Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
    in.close();
    return bmp;
  }
  
  @Override 
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data){
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful camera result is handled. Other request codes, including the login request
    // from onResume, fall through with nothing done.
    if(resultCode == RESULT_OK) {
      
      if(requestCode == 3234223){
        File imageFile = getTempImageFile(ViewWebBrowserActivity.this);

        try {
          ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
          int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
          int angle = 0;

          if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            angle = (orientation == ExifInterface.ORIENTATION_ROTATE_180) ? 180 : 90;
          } 
          else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            angle = 270;
          }

          Bitmap imBitmap = decodeScaledBitmap(imageFile, 800, 800);
          Matrix matrix = new Matrix();
          matrix.setRotate(angle, (float) imBitmap.getWidth() / 2, (float) imBitmap.getHeight() / 2);

          try {
          	imBitmap = imBitmap.createBitmap(imBitmap, 0, 0, imBitmap.getWidth(), imBitmap.getHeight(), matrix, true);
            
          }
          catch (OutOfMemoryError ooe) {
            // fall back to an unrotated copy
            imBitmap = Bitmap.createBitmap(imBitmap);
          }

          if (imBitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The image is compressed as JPEG at quality 60 and Base64-encoded. Only an encoding
            // longer than five characters leads to reloading the stored URL, with any &Allegato=1
            // removed and &HashFoto=1234 appended.
            imBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
            
            byte[] byteArray = bos.toByteArray();
            String encoded = Base64Utils.encode(byteArray);
            if (encoded.length() > 5) {
              String url = (String)requestParams.get("URL");
              if (requestParams.containsKey("URL")) {
                String startUrl = url.replaceAll("&Allegato=1", "");
                
                url = startUrl + "&HashFoto=1234";
                webView.loadUrl(url);
              }
            }
            imageFile.delete();         
          }
        }
        catch (OutOfMemoryError | Exception ex) { }
      }
    }
  }
  
  @Override 
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_web_viewer_activity);
    setTitle("MyPayRoll");
    
    selfContext = this;
    requestParams = new ParamMap();
    
    titleView = (TextView)findViewById(R.id.titleTextView);
    titleView.setText("");
    
    Bundle extras = this.getIntent().getExtras();
    String pageUrl = "https://www.payroll.example";
    String publicUrlImage = "";
    boolean canDelete = false;
    
    if (extras != null) {
      if (extras.containsKey("Url")) {
        pageUrl = extras.getString("Url");
      }
      if (extras.containsKey("PublicUrlImage")) {
        publicUrlImage = extras.getString("PublicUrlImage");
      }
      if (extras.containsKey("CanDelete")) {
        canDelete = extras.getBoolean("CanDelete");
      }
      if (extras.containsKey("Html")) {
        html = extras.getString("Html");
      }
      // HasByteArray takes priority over Html: the HTML is built from the bytes returned by
      // AppSettings.getKey, using the platform default charset.
      if (extras.containsKey("HasByteArray")) {
        byte[] bytes = AppSettings.getKey();
        html = new String(bytes);
      }
      
      if (extras.containsKey("setTextTitle")) {
        String title = extras.getString("setTextTitle");
        titleView.setText(title);
      }
    }
    
    pageClient = new PageCallbackClient();
    // The client copies skipCallbacks only once, here, so a subclass must set the flag before this
    // onCreate runs for it to take effect.
    pageClient.skipCallbacks = this.skipCallbacks; 
    webView = (WebView) findViewById(R.id.webpageView);
    webView.setWebViewClient(pageClient);

    if (!publicUrlImage.equals("")) {
      webView.getSettings().setUseWideViewPort(true);
      webView.getSettings().setLoadWithOverviewMode(true);
    }
    
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    
    if (!"".equals(publicUrlImage)){
      webView.loadUrl(publicUrlImage);
    }
    else {
      if ("".equals(html)) {
        webView.loadUrl(pageUrl);
      } else {
        webView.loadDataWithBaseURL(null, html, null, "UTF-8", null);        
      }
    }
    
    backButton = (ImageButton)findViewById(R.id.buttonBack);
    forwardButton = (ImageButton)findViewById(R.id.buttonForward);
    deleteButton = (ImageButton)findViewById(R.id.buttonDelete);
    
    // Without delete rights, back and forward start disabled and PageCallbackClient enables them
    // from the history. With delete rights, only the delete button is shown.
    if (!canDelete) {
      backButton.setEnabled(false);
      forwardButton.setEnabled(false);
      backButton.setOnClickListener(new ButtonClickListener());
      forwardButton.setOnClickListener(new ButtonClickListener());
    }
    else {
      deleteButton.setVisibility(View.VISIBLE);
      deleteButton.setOnClickListener(new ButtonClickListener());
      backButton.setVisibility(View.GONE);
      forwardButton.setVisibility(View.GONE);
    }
  }
  
  private class ButtonClickListener implements View.OnClickListener {
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.buttonBack: 
          if (webView.canGoBack()) {
            webView.goBack();
          }
          break;

        case R.id.buttonForward: 
          if (webView.canGoForward()) {
            webView.goForward();
          }
          break;

        case R.id.buttonDelete:
          AlertDialog.Builder builder = new AlertDialog.Builder(selfContext);
          builder.setIcon(R.drawable.dialogexclamationicon)
              .setTitle(getResources().getString(R.string.deletePhotoQuestion))
              ;
          
          // The negative button carries the okay label and confirms: it returns RESULT_OK with
          // "deleted" in EXTRA_TEXT and closes the activity. The positive button, labelled cancel,
          // only dismisses the dialog.
          builder.setNegativeButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
              Intent returnIntent = new Intent();
              returnIntent.putExtra(android.content.Intent.EXTRA_TEXT, "deleted");
              setResult(RESULT_OK, returnIntent);     
              finish();
            }
          });
          
          builder.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          
          AlertDialog alert = builder.create();
          alert.show();
          break;
      }
    }
  }

  public class PageCallbackClient extends WebViewClient {
    public boolean skipCallbacks = false;
    
    @Override
    public void onPageFinished(WebView view, String url) {
      ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
      // The progress bar is hidden before the skipCallbacks check, so it is hidden even when
      // button updates are skipped.
      if (skipCallbacks) {
        return;
      }
      super.onPageFinished(view, url);
      backButton.setEnabled(view.canGoBack());
      forwardButton.setEnabled(view.canGoForward());
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      ((ProgressBar) findViewById(R.id.progressBar1)).setVisibility(View.INVISIBLE);
      if (skipCallbacks) {
        return;
      }
      backButton.setEnabled(view.canGoBack());
      forwardButton.setEnabled(view.canGoForward());
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if(url.contains("AllegaFoto=1") && url.contains("GUID=")) {
        handleImageCaptureUrl(url);
      }
      else {
        if ("".equals(html)) {
          view.loadUrl(url);
        } else {
          view.loadDataWithBaseURL(null, html, null, "UTF-8", null);
        }
      }
      // Returning true stops the WebView from loading the URL by itself. This method chooses
      // instead between starting the camera, loading the URL and reloading the inline HTML.
      return true;
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // A failed session restore opens the login screen with request code 1000 and ends onResume
    // there.
    if (!LoginPrefs.restoreSession(this)) {
      Intent loginIntent = new Intent(this, ViewLoginActivity.class);
      startActivityForResult(loginIntent, 1000);
      return;
    }    
  }
}
