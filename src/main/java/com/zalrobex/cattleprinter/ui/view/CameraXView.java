/*
 * Hosts a CameraX preview inside a FrameLayout and saves still photos to a caller-supplied file
 * path. openCamera stores the lifecycle owner, output path and listener, then fetches the
 * ProcessCameraProvider asynchronously. Once the provider arrives, work posted to the preview view
 * builds the lens selector, Preview and ImageCapture use cases and binds them to the owner's
 * lifecycle. shotCut, bindCamera, unBindCamera and takePicture use the provider or use cases set
 * by that step, so they need openCamera to have completed first. Capture results reach the
 * listener on a single background thread, which closeCamera shuts down.
 */
package com.zalrobex.cattleprinter.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.zalrobex.cattleprinter.util.DisplayUtil;
import com.zalrobex.cattleprinter.util.LogUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraXView extends FrameLayout {
    private static final String TAG = "CameraXView";
    private Context mContext;
    /**
     * Back lens, 4:3 and automatic flash are the starting settings; only the lens is changed
     * later, by shotCut.
     */
    private int mCameraType = CameraSelector.LENS_FACING_BACK;
    private int mAspectRatio = AspectRatio.RATIO_4_3;
    private int mFlashMode = ImageCapture.FLASH_MODE_AUTO;
    /**
     * Null until the provider future completes in initCamera; it stays null if that future fails.
     */
    ProcessCameraProvider mCameraProvider;
    private Preview mPreview;
    private ImageCapture mImageCapture;
    private CameraSelector mCameraSelector;
    private PreviewView mCameraPreview;
    private LifecycleOwner mOwner;
    private String mPhotoPath;
    /**
     * Runs the capture callbacks, so the picture listener is called on this worker thread rather
     * than the main thread.
     */
    private ExecutorService mExecutorService;
    private OnPictureTakenListener mPictureTakenListener;

    public CameraXView(@NonNull Context context,
                       @Nullable AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mCameraPreview = new PreviewView(mContext);
        int width = DisplayUtil.getScreenWidthAndHeight(mContext).x;
        // The preview is screen-wide and four thirds as tall, matching the 4:3 use cases in
        // portrait; a 1080 px wide screen gives 1080 by 1440.
        int height = (int) (width * 4.0f / 3);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        mCameraPreview.setLayoutParams(params);
        addView(mCameraPreview);
        // A single thread runs the save callbacks of successive captures one at a time, in order.
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    public void openCamera(LifecycleOwner owner, String photoPath,
                           OnPictureTakenListener listener) {
        mOwner = owner;
        mPhotoPath = photoPath;
        mPictureTakenListener = listener;
        initCamera();
    }

    private void initCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
            ProcessCameraProvider.getInstance(mContext);
        cameraProviderFuture.addListener(() -> {
            // Posting to the preview view runs the setup on the main thread, in a later message;
            // resetCamera needs the view's display to read its rotation.
            mCameraPreview.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCameraProvider = cameraProviderFuture.get();
                        resetCamera();
                    } catch (Exception exception) {
                        // A failure is only printed, leaving the provider null and nothing bound.
                        exception.printStackTrace();
                    }
                }
            });
        }, ContextCompat.getMainExecutor(mContext));
    }

    final void resetCamera() {
        // The display rotation becomes the capture's target rotation, so saved photos are oriented
        // for the current screen orientation.
        int rotation = mCameraPreview.getDisplay().getRotation();
        mCameraSelector = new CameraSelector.Builder()
            .requireLensFacing(mCameraType)
            .build();

        mPreview = new Preview.Builder()
            .setTargetAspectRatio(mAspectRatio)
            .build();

        mImageCapture = new ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetRotation(rotation)
            .setTargetAspectRatio(mAspectRatio)
            .setFlashMode(mFlashMode)
            .build();

        // The use cases are bound before the preview is given the view's surface provider.
        bindCamera();
        mPreview.setSurfaceProvider(mCameraPreview.getSurfaceProvider());
    }

    public void bindCamera() {
        // Everything is unbound first, because CameraX will not bind a use case that is still
        // bound to another camera, which is what shotCut needs when it switches lenses.
        mCameraProvider.unbindAll();
        try {
            // If binding throws, for example when no camera matches the selector, the error is
            // printed and nothing stays bound.
            mCameraProvider.bindToLifecycle(mOwner, mCameraSelector, mPreview, mImageCapture);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void unBindCamera() {
        mCameraProvider.unbindAll();
    }

    /**
     * Toggles between back and front lens and rebinds the existing use cases to the new selector;
     * a device without the other lens keeps the current one bound.
     */
    public void shotCut() {
        int cameraType = mCameraType == CameraSelector.LENS_FACING_BACK ?
            CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
        CameraSelector cameraSelector = new CameraSelector.Builder()
            .requireLensFacing(cameraType)
            .build();
        try {
            // The lens field and selector are changed only after the provider confirms that lens
            // exists; otherwise the current binding is left as it is.
            if (!mCameraProvider.hasCamera(cameraSelector)) {
                return;
            }
        } catch (CameraInfoUnavailableException exception) {
            return;
        }
        mCameraType = cameraType;
        mCameraSelector = cameraSelector;
        bindCamera();
    }

    public void closeCamera() {
        try {
            // The provider is set once its future completes; the executor is shut down either way.
            if (mCameraProvider != null) {
                mCameraProvider.unbindAll();
            }
            // Once shut down, the executor cannot run further captures, so takePicture must not be
            // called again after this.
            mExecutorService.shutdown();
        } catch (Exception exception) {
            // ignore exception
        }
    }

    public void takePicture() {
        LogUtil.d(TAG, "CameraPreview.width = " + mCameraPreview.getWidth() +
            ", CameraPreview.height = " + mCameraPreview.getHeight());
        // An empty Metadata object adds no location or mirroring data to the saved image.
        ImageCapture.Metadata metadata = new ImageCapture.Metadata();

        final File photoFile = new File(mPhotoPath);
        if (photoFile.exists()) {
            // Deleting any earlier file first means a file at this path after a failed capture
            // cannot be a leftover from an older shot.
            photoFile.delete();
        }

        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(photoFile)
            .setMetadata(metadata)
            .build();

        // Needs openCamera to have finished resetCamera, since mImageCapture is only built there.
        mImageCapture.takePicture(outputOptions, mExecutorService,
            new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(ImageCapture.OutputFileResults results) {
                // Reports success together with the lens that took the photo; this runs on the
                // executor thread.
                mPictureTakenListener.onPictureTaken(true, mCameraType);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                LogUtil.e(TAG, "Take picture fail, error = " + exception.getMessage());

                if (photoFile.exists()) {
                    // Removes any partly written file, so the path holds no image after a failure.
                    photoFile.delete();
                }

                mPictureTakenListener.onPictureTaken(false, mCameraType);
            }
        });
    }

    /**
     * status is true only when the file was saved; cameraType is the CameraSelector lens-facing
     * constant in effect when the callback runs.
     */
    public interface OnPictureTakenListener {
        void onPictureTaken(Boolean status, int cameraType);
    }
}
