/*
 * Opens the camera in onResume and frees it in onPause. Preview starts only once both the camera
 * and the surface exist, from whichever of them arrives second, and each preview frame is tried
 * until one gives a barcode. The lifecycle methods and the surface callbacks share the camera and
 * holder fields, and each side checks the other's field before starting.
 */
package tw.com.pelmedor.tzmlapp;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Barcode screen: decodes the camera's preview frames and returns the first code read as
 * SCAN_RESULT. Back returns RESULT_CANCELED; the input button returns 1 so that the code is typed
 * by hand.
 */
public class ZxingActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceHolder holder;
    /**
     * One reader serves every frame and is reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zxing);
        ((SurfaceView) findViewById(R.id.svPreview)).getHolder().addCallback(this);
        findViewById(R.id.btnInput).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller
                // can tell manual entry apart.
                setResult(1);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
        // When the surface already exists, as on return from a pause, preview starts here;
        // otherwise surfaceCreated starts it.
        if (holder != null)
            startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared first so that no frame is delivered to a released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void startPreview() {
        try {
            // setPreviewDisplay throws when the surface cannot be used; the error is only logged
            // and no preview runs.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        if (camera != null)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
            // The first frame that decodes sets the text as SCAN_RESULT and closes the screen.
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
            finish();
        } catch (Exception e) {
            // no code in this frame
        } finally {
            // Clears the reader's state so the next frame starts fresh, whether this one decoded
            // or threw.
            reader.reset();
        }
    }
}
