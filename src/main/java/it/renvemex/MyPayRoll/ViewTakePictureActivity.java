/*
 * Shows a live camera preview inside the layout's frame and captures a still photo when the button
 * is pressed. The click handler asks the preview's camera to take a picture and passes three
 * callbacks. The shutter and raw callbacks are empty. The JPEG callback writes the bytes to the
 * shared temp image file, reports RESULT_OK and closes the activity. If opening or writing the
 * file fails, the stack trace is printed and the activity stays open with no result set.
 */
package it.renvemex.MyPayRoll;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewTakePictureActivity extends Activity {

	CameraPreview cameraPreview;
	Button takePictureButton;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_camera_layout);
		
		cameraPreview = new CameraPreview(this);
		
		FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayout);

		layout.addView(cameraPreview);
		
		takePictureButton = (Button) findViewById(R.id.takePictureButton);
		takePictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The preview's camera field must already hold an open camera when the button is
            	// tapped. The three callback fields are initialised at construction, before
            	// onCreate runs, so they are set by then.
            	cameraPreview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
            }
    	});
	}

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };

    // Writes the JPEG data to the temp image file and returns to the caller
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
        	FileOutputStream outStream = null;
            try{
            	// The picture goes to the app's temp image file, which the caller reads back.
            	String path = ImageManagement.getTempFile().getPath();
            	outStream = new FileOutputStream(path);
                outStream.write(data);
                outStream.close();
                // RESULT_OK is set only after the bytes are written and the stream closed, so the
                // caller only sees success once the file is complete.
                setResult(RESULT_OK);
                finish();
            } catch (FileNotFoundException e){
            	e.printStackTrace();
            } catch (IOException e){
            	e.printStackTrace();
            }
        }
    };
}
