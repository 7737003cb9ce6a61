/*
 * Shows a live front-camera preview, lets the user take one photo, and uploads it as a base64 JPEG
 * inside a JSON body, then opens a web page for the document code the server returns. The
 * CameraPreview surface opens the camera when its surface is created, configures it when the
 * surface changes, and releases it when the surface is destroyed. The take-photo button calls
 * takePicture, and jpegCallback writes the bytes to a cache file, stores the path in fileName and
 * puts an image of the photo in place of the preview. fileName is the shared state: null means
 * live preview, non-null means a photo is pending, and pressing the same button again discards it.
 * The next button starts uploadTask, which reads fileName; onDestroy cancels that task.
 */
package de.norvifen.kiosk.ui;

import android.content.Context;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import de.norvifen.kiosk.NativeActivity;
import de.norvifen.kiosk.R;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.Language;
import de.norvifen.kiosk.ui.common.UiUtil;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GreetingCardCameraFragment extends CoreFragment {

    private FrameLayout cameraPreviewFrameLayout;
    /**
     * Created once in onCreate and reused each time the fragment's view is rebuilt, so
     * onCreateView first detaches it from any earlier parent.
     */
    CameraPreview preview;
    private static final String TAG = LogUtils.makeLogTag(GreetingCardCameraFragment.class);

    public static GreetingCardCameraFragment newInstance() {
        return new GreetingCardCameraFragment();
    }

    @Override
    public void onLanguageSwitched(Language language) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        // Built here rather than in onCreateView so the same surface view outlives view
        // recreation; the camera itself opens only once the view's surface is created.
        preview = new CameraPreview(getActivity());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts the background upload; a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so the progress bar is hidden there and no
        // fragment switch follows.
        if(this.uploadTask != null) {
            this.uploadTask.cancel(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflateAndInject(inflater, container, R.layout.greetingcard_camera);

        cameraPreviewFrameLayout = (FrameLayout) rootView.findViewById(R.id.preview);
        // A View may have only one parent, and addView below would throw IllegalStateException if
        // the preview still sat in the frame of an earlier view; the cast assumes that parent is a
        // FrameLayout.
        if(preview.getParent()!=null) {
            ((FrameLayout) preview.getParent()).removeView(preview);
        }
        cameraPreviewFrameLayout.addView(preview);

        final Button nextButton = (Button) rootView.findViewById(R.id.nextButton);
        nextButton.setBackgroundColor(PrefUtils.getAccentColor());
        nextButton.setOnClickListener(v -> {
            try {
                final NativeActivity activity = (NativeActivity) getActivity();
                uploadTask = new AsyncTask<Void, Void, String>() {

                    // Set on the UI thread in onCancelled and read in doInBackground so no error
                    // toast appears for an upload the user abandoned.
                    private boolean cancelled = false;

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();

                        cancelled = true;
                        activity.hideProgressBar();
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        activity.showProgressBar();
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        String documentCode = null;

                        // Worker threads are reused, so a looper may already exist
                        if (Looper.myLooper() == null) {
                            Looper.prepare();
                        }

                        try {
                            // The saved photo is decoded and recompressed at quality 100 rather
                            // than sent as stored; a null fileName or an undecodable file makes
                            // decodeFile return null, and the resulting exception falls into the
                            // catch below, so the task returns null.
                            Bitmap roughBitmap = BitmapFactory.decodeFile(fileName);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            roughBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            // The path is built as base, shop code, current language, then
                            // document/upload; for example code ABC and language de give a path
                            // ending in /ABC/de/document/upload.
                            String url = String.format("%s/%s/%s/%s", "https://cards.example", PrefUtils.getCode(), LocaleHelper.getLanguage(getActivity()), "document/upload");

                            URL serviceUrl = new URL(url);

                            HttpsURLConnection urlConnection = (HttpsURLConnection) serviceUrl.openConnection();

                            urlConnection.setRequestMethod("POST");
                            // The body is written as three byte parts so the base64 image never
                            // becomes a String; together they form
                            // {"type":"data","document":"data:image\/jpeg;base64,<data>"}, where
                            // JSON reads \/ as a plain slash.
                            byte[] pre = "{\"type\":\"data\",\"document\":\"data:image\\/jpeg;base64,".getBytes();
                            byte[] base64 = Base64.encode(byteArray, Base64.NO_WRAP);
                            byte[] post = "\"}".getBytes();
                            // Content-Length must equal the bytes written below; NO_WRAP base64
                            // gives 4 bytes for every 3 input bytes with no line breaks, so a
                            // 3000-byte JPEG adds 4000 bytes to the lengths of the two fixed
                            // parts.
                            urlConnection.setRequestProperty("Content-Length", Integer.toString(pre.length + base64.length + post.length));
                            urlConnection.addRequestProperty("Content-Type", "application/json; charset=utf-8");

                            urlConnection.connect();

                            DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                            out.write(pre);
                            out.write(base64);
                            out.write(post);
                            out.flush();
                            out.close();

                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

                            // Only the first response line is read and taken as the document code;
                            // an HTTP error status makes getInputStream throw, which ends in the
                            // catch and a null result.
                            documentCode = in.readLine();

                            in.close();

                        } catch (Exception e) {
                            if (!cancelled)
                                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();

                            return null;
                        }

                        return documentCode;
                    }

                    @Override
                    protected void onPostExecute(String documentCode) {
                        super.onPostExecute(documentCode);

                        // The progress bar shown in onPreExecute is hidden on every completion
                        // path, and onCancelled hides it for cancelled tasks.
                        activity.hideProgressBar();

                        if (!cancelled) {
                            if (documentCode != null) {
                                // Posting to the main looper runs the switch after onPostExecute
                                // returns; a returned code X1 opens the page
                                // Ecard/Destination?documentCode=X1.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> activity.switchFragment(ContentNoneNativeFragment.newInstance("Ecard/Destination?documentCode=" + documentCode)));
                            } else {
                                // A null result, whether from an exception or from an empty
                                // response, leaves this screen for the start page.
                                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();

                                activity.switchFragment(StartPageFragment.newInstance());
                            }
                        }
                    }
                };
                // Each click builds a new task and overwrites uploadTask, so onDestroy can cancel
                // only the most recent upload.
                uploadTask.execute();
            } catch(Exception e) {
                e.printStackTrace();
            }
        });

        final Button takePhotoButton = (Button) rootView.findViewById(R.id.takePhotoButton);
        takePhotoButton.setBackgroundColor(PrefUtils.getAccentColor());

        // The label is an icon glyph followed by the localized text; the icon is switched below
        // when the button toggles between take and retake.
        UiUtil.setTextViewText(takePhotoButton, "\uf030", " " + getString(R.string.take_photo));

        takePhotoButton.setOnClickListener(v -> {
            // Without a camera there is no photo to take.
            if (fileName == null && preview.mCamera == null) {
                return;
            }
            // fileName null means the preview is live, so the press captures; otherwise a photo
            // exists and the press discards it.
            if (fileName ==null) {
                // takePicture is asynchronous: fileName is set later in jpegCallback, so the
                // buttons change before the photo exists on disk.
                preview.mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);

                UiUtil.setTextViewText(takePhotoButton, "\uf021", getString(R.string.retake_photo));

                nextButton.setVisibility(View.VISIBLE);
                takePhotoButton.setBackgroundResource(R.color.button);
                takePhotoButton.setTextColor(getResources().getColor(android.R.color.black));
            } else {
                // Retake deletes the cached file and puts the preview back; removing the preview
                // earlier destroyed its surface and released the camera, and re-adding it creates
                // a new surface, so surfaceCreated opens the camera again.
                new File(fileName).delete();
                cameraPreviewFrameLayout.removeAllViews();
                cameraPreviewFrameLayout.addView(preview);
                fileName = null;

                UiUtil.setTextViewText(takePhotoButton, "\uf030", " " + getString(R.string.take_photo));

                nextButton.setVisibility(View.GONE);
                takePhotoButton.setBackgroundColor(PrefUtils.getAccentColor());
                takePhotoButton.setTextColor(getResources().getColor(android.R.color.white));
            }
        });

        return rootView;
    }

    /**
     * SurfaceHolder callbacks drive the camera's lifetime here: created opens it, changed sets
     * size and rotation and restarts the preview, destroyed releases it; mCamera stays null
     * whenever no camera could be opened.
     */
    private class CameraPreview extends SurfaceView
            implements SurfaceHolder.Callback {
        SurfaceHolder mHolder = null;
        public Camera mCamera = null;

        public CameraPreview(Context context) {
            super(context);

            mHolder = getHolder();
            mHolder.addCallback(this);
            // Older platform versions need push buffers for a surface that shows a camera preview;
            // newer ones set this on their own.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            // Reset first so that, if no camera opens, mCamera stays null and the take-photo
            // handler returns early.
            mCamera = null;

            Camera.CameraInfo info = new Camera.CameraInfo();
            int numCameras = Camera.getNumberOfCameras();
            // Only front-facing cameras are tried and the first that opens is kept; an open that
            // throws is logged and the loop moves on to the next index.
            for (int i = 0; i < numCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        mCamera = Camera.open(i);
                        break;
                    } catch (final RuntimeException e) {
                        Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                    }
                }
            }

            if (mCamera == null) {
                return;
            }

            try {
                // setPreviewDisplay throwing IOException skips startPreview, leaving the camera
                // open without a preview.
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Releasing frees the camera for the next open, and setting null tells the take-photo
         * handler and surfaceChanged that no camera is available.
         */
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mCamera != null) {
                mCamera.release();
            }

            mCamera = null;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            // surfaceChanged can arrive when no camera was opened, so it does nothing then.
            if (mHolder.getSurface() == null || mCamera == null) {
                return;
            }

            try {
                // The preview must be stopped before parameters change; the exception is ignored
                // because the preview may not be running yet.
                mCamera.stopPreview();
            } catch (Exception e) {
            }

            System.out.println("surfaceChanged\tformat=" + format + "\twidth=" + width + "\theight=" + height);
            Camera.Parameters parameters = mCamera.getParameters();

            // The camera takes only a preview size it lists, so the first supported size is used;
            // previewHeight, its height scaled to the width (1280x720 with width 1080 gives 607),
            // is only printed.
            Camera.Size size = parameters.getSupportedPreviewSizes().get(0);

            int previewHeight = (int) (((double) size.height / (double) size.width) * (double) width);
            System.out.println("WIDTH=" + width + "\tHEIGHT=" + previewHeight);

            // The display rotation, not the surface size, picks the display orientation below.
            WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // The preview size stays in the camera's landscape frame; at rotations 0 and 180 the
            // display orientation stands it upright.
            if (display.getRotation() == Surface.ROTATION_0) {
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setDisplayOrientation(90);
            }

            // At rotations 90 and 270 the screen is landscape like the camera frame, so only a 0
            // or 180 degree turn is applied.
            if (display.getRotation() == Surface.ROTATION_90) {
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setDisplayOrientation(0);
            }

            if (display.getRotation() == Surface.ROTATION_180) {
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setDisplayOrientation(270);
            }

            if (display.getRotation() == Surface.ROTATION_270) {
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setDisplayOrientation(180);
            }

            // The preview size set above takes effect only here, before the preview restarts.
            mCamera.setParameters(parameters);

            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                Log.d(TAG, "Error starting camera preview: " + e.getMessage());
            }
        }

    }

    /**
     * The shutter and raw callbacks only log; the photo itself is handled in jpegCallback.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
            Log.d(TAG, "onShutter'd");
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.d(TAG, "onPictureTaken - raw");
        }
    };

    /**
     * Path of the saved photo, or null while the preview is live; read by both button handlers and
     * the upload task.
     */
    String fileName = null;

    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
                // The millisecond suffix gives each capture its own name in the app's cache
                // directory, so a retake never overwrites a file still being shown.
                fileName = String.format("%s/greetingcardselfie_%d", getActivity().getCacheDir().getPath(), System.currentTimeMillis());

                FileOutputStream out = new FileOutputStream(fileName);
                out.write(data);
                out.close();

                Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length);

                // Removing the preview destroys its surface and, through surfaceDestroyed,
                // releases the camera while the photo is shown.
                cameraPreviewFrameLayout.removeAllViews();

                SimpleDraweeView view = new SimpleDraweeView(getActivity());
                view.setImageURI("file://" + fileName);

                cameraPreviewFrameLayout.addView(view);
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d(TAG, "onPictureTaken - jpeg");
        }
    };

    /**
     * Kept in a field so onDestroy can cancel an upload still running when the fragment goes away.
     */
    private AsyncTask<Void, Void, String> uploadTask = null;
}
