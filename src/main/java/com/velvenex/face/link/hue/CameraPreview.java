/*
 * A SurfaceView that runs the device camera through the legacy Camera API and keeps the latest
 * preview frame in one byte buffer. startPreview opens the camera, and each surface change then
 * picks the preview size (once per opened camera) and starts frame callbacks. Each callback puts
 * the same buffer back in the queue, so it always holds the newest frame, which captureBitmap
 * turns into an RGB_565 bitmap by way of JPEG. stopPreview releases the camera and clears the
 * flags so that a new open and surface change set everything up again.
 */
package com.velvenex.face.link.hue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.widget.Toast;

import com.velvenex.face.smartwearapp.FaceUtils;

import java.io.ByteArrayOutputStream;

public class CameraPreview extends SurfaceView implements Callback {
    /**
     * Null while no camera is open; startPreview opens one and stopPreview releases it.
     */
    private Camera camera;
    private Size previewSize;
    private SurfaceHolder surfaceHolder;
    private Context context;
    public int viewWidth;
    public int viewHeight;
    /**
     * The only callback buffer, refilled by every frame.
     */
    private byte[] frameBuffer;
    /**
     * True once a preview size has been set on the open camera; startFrameCallbacks needs it.
     */
    private boolean previewConfigured = false;
    private boolean previewRunning = false;
    public Boolean captureRequested = false;
    String TAG = "CameraPreview";

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Acts on any camera that startPreview opened, whether or not its preview has started.
     * Releasing and nulling the camera lets startPreview open a new one, and clearing
     * previewConfigured lets the next surface change set that camera's preview size.
     */
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            previewRunning=false;
            previewConfigured = false;
        }
    }

    public void startPreview() {
        if (camera == null) {
            FaceUtils.logDebug(TAG, "resumePreview", "resumePreview");
            // Camera.open() with no argument opens the first back-facing camera.
            camera = Camera.open();
        }
    }

    private void configurePreview(int width, int height) {
        FaceUtils.logInt(TAG, "initPreview width", width);
        FaceUtils.logInt(TAG, "initPreview height", height);
        // The view size is stored even when no camera is open.
        viewWidth = width;
        viewHeight = height;
        if (camera != null && surfaceHolder.getSurface() != null) {
            try {
                // A failure is logged and shown as a toast, and size setup still goes on.
                camera.setPreviewDisplay(surfaceHolder);
            }
            catch (Throwable t) {
                Log.e("CameraPreview", "Exception in setPreviewDisplay()", t);
                Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG)
                        .show();
            }
            // The size is chosen once per opened camera. If no supported size fits,
            // previewConfigured stays false and startFrameCallbacks does nothing.
            if (!previewConfigured) {
                Size previewSize = null;
                Parameters parameters = camera.getParameters();
                previewSize = findPreviewSize(width, height, parameters);
                this.previewSize = previewSize;
                if (previewSize != null) {

                    FaceUtils.logInt(TAG, "previewSize.width", previewSize.width);
                    FaceUtils.logInt(TAG, "previewSize.height", previewSize.height);

                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    camera.setParameters(parameters);
                    previewConfigured = true;
                }
            }
        }
    }

    public void enableExposureLock() {
        // Lock auto exposure and white balance
        if (camera.getParameters().isAutoExposureLockSupported()) {
            Parameters params = camera.getParameters();
            params.setAutoExposureLock(true);
            params.setAutoWhiteBalanceLock(true);
            camera.setParameters(params);
        }
    }

    // Largest supported preview size that fits in the given dimensions.
    private Size findPreviewSize(int width, int height, Parameters parameters) {
        // With a 720x1280 view and supported sizes 1280x720, 640x480 and 352x288, 1280x720 is too
        // wide, so 640x480 wins as the largest area that fits. Width is compared with view width
        // unrotated, and on equal areas the first size listed is kept.
        Size maxSize = null;
        for (Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (maxSize == null) {
                    maxSize = size;
                } else if (maxSize.width * maxSize.height < size.width * size.height) {
                    maxSize = size;
                }
            }
        }
        return maxSize;
    }

    public void startFrameCallbacks() {
        if (previewConfigured && camera != null) {
            camera.startPreview();
            camera.setDisplayOrientation(90);

            // Sized from previewSize, which is non-null here because previewConfigured is set only
            // after a size was found.
            frameBuffer = new byte[getBufferSize()];
            camera.addCallbackBuffer(frameBuffer);
            camera.setPreviewCallbackWithBuffer(new PreviewCallback() {
                @Override
                public synchronized void onPreviewFrame(byte[] data, Camera c) {
                    if (camera != null) {
                        // Giving the same buffer back lets each new frame overwrite it in place.
                        camera.addCallbackBuffer(frameBuffer);
                    }
                }
            });

            previewRunning=true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Runs on every surface change, so callbacks restart with a fresh buffer each time.
        configurePreview(width, height);
        startFrameCallbacks();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    private int getBufferSize() {
        int pixelformat = camera.getParameters().getPreviewFormat();
        int frameSize = (previewSize.width * previewSize.height);
        // For NV21 at 12 bits per pixel, 640x480 gives 640*480*12/8 = 460800 bytes.
        return ImageFormat.getBitsPerPixel(pixelformat) * frameSize / 8;
    }

    public Bitmap captureBitmap(int width, int height) {
        captureRequested = true;
        // Reads the buffer as NV21 at the chosen preview size, so it needs a started preview.
        YuvImage yuvImage = new YuvImage(frameBuffer, ImageFormat.NV21, previewSize.width, previewSize.height, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Compresses the whole frame at JPEG quality 80, then decodes it back.
        yuvImage.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 80, baos);
        byte[] jpegData = baos.toByteArray();
        BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and keeps no alpha.
        bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, bitmapFactoryOptions);
    }
}
