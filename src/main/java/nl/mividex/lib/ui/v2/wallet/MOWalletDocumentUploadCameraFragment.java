/*
 * Shows a live camera preview with instruction and optional header text, and lets the user either
 * take a photo or pick one from the gallery. Every route ends in confirmWithBitmap, which writes a
 * JPEG to the path given in EXTRA_IMAGE_PATH and moves the host activity to
 * UPLOAD_DOCUMENT_CONFIRM. When MyOrder has an image edit activity set, a captured photo is first
 * saved and handed to that activity, and the file it returns is decoded and saved again. The
 * preview is created lazily on resume or on camera permission grant, and stopped on pause.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.CameraHelper;
import nl.mividex.lib.image.MOCameraPreview;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.permission.PermissionUtil;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOWalletDocumentUploadCameraFragment extends MyOrderFragment implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Argument keys read from getArguments(); the image path is the destination file that every
     * capture route overwrites.
     */
    public static final String EXTRA_INSTRUCTION_TEXT = "EXTRA_INSTRUCTION_TEXT";
    public static final String EXTRA_HEADER_TEXT = "EXTRA_HEADER_TEXT";
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";

    /**
     * Request code matched in onActivityResult to tell a gallery pick from the edit activity
     * result.
     */
    private static final int REQUEST_FOR_GALLERY = 100;

    /**
     * Built once by refreshCamera and kept across pause and resume, so only one preview is ever
     * added to the cameraView container.
     */
    private MOCameraPreview cameraPreview;
    /**
     * Set in onAttach; receives the confirm step once the image file is written.
     */
    OnFragmentStateChangeListener stateChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_document_upload_camera, container, false);

        ((TextView) view.findViewById(R.id.uploadInstructionTextView)).setText(getArguments().getString(EXTRA_INSTRUCTION_TEXT));
        // A missing or empty header hides the header view instead of showing a blank line.
        if(!TextUtils.isEmpty(getArguments().getString(EXTRA_HEADER_TEXT))) {
            ((TextView) view.findViewById(R.id.uploadheaderTextView)).setText(getArguments().getString(EXTRA_HEADER_TEXT));
        } else {
            view.findViewById(R.id.uploadheaderTextView).setVisibility(View.GONE);
        }

        view.findViewById(R.id.takePhotoButton).setOnClickListener(this);
        view.findViewById(R.id.choosePhotoTextView).setOnClickListener(this);

        // The grant result arrives in onRequestPermissionsResult, which starts the camera.
        PermissionUtil.requestCameraPermission(getActivity());

        // With an edit activity configured, the scan focus overlay is hidden.
        if(MyOrder.getInstance().getImageEditActivity() != null){
            view.findViewById(R.id.imgScanFocus).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentStateChangeListener) {
            stateChangeListener = (OnFragmentStateChangeListener) activity;
        } else {
            // Failing here surfaces a host without the listener at attach time rather than at the
            // first state change.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so getView() inside refreshCamera is available.
        refreshCamera();
    }

    private void refreshCamera() {
        if(cameraPreview == null) {
            cameraPreview = new MOCameraPreview(getActivity());
            // Autofocus runs continuously only during preview; onClick switches it off before
            // capturing.
            cameraPreview.setContinuousAutofocus(true);
            cameraPreview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((LinearLayout) getView().findViewById(R.id.cameraView)).addView(cameraPreview);
        }
        // Called on every resume and on permission grant, pairing with stopPreview in onPause.
        cameraPreview.startPreview();
    }

    @Override
    public void onPause() {
        if(cameraPreview != null) {
            cameraPreview.stopPreview();
        }
        super.onPause();
    }

    /**
     * Find the biggest supported picture size that does not exceed 720p resolution
     */
    private Camera.Size getBestPictureSize(Camera.Parameters parameters) {
        // Keeps the largest area among sizes with width at most 1280 and height at most 720;
        // returns null when none fit. Example: from 1920x1080, 1280x720 and 640x480, the first
        // fails the bounds and 1280x720 (921600 pixels) beats 640x480 (307200).
        Camera.Size bestSize = null;
        int max_width = 1280;
        int max_height = 720;
        for(Camera.Size size : parameters.getSupportedPictureSizes()) {
            // Both bounds are landscape, so a portrait size such as 720x1280 fails the height
            // check.
            if(size.width <= max_width && size.height <= max_height) {
                if(bestSize == null) {
                    bestSize = size;
                } else {
                    int bestResolution = bestSize.width * bestSize.height;
                    int newResolution = size.width * size.height;
                    if(newResolution > bestResolution)
                        bestSize = size;
                }
            }
        }

        return bestSize;
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        if(viewID == R.id.choosePhotoTextView) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(photoPickerIntent, REQUEST_FOR_GALLERY);
        } else if(viewID == R.id.takePhotoButton) {
            // Continuous autofocus is switched off so focus does not move while the picture is
            // taken.
            cameraPreview.setContinuousAutofocus(false);
            Camera camera = cameraPreview.getCamera();

            // Try to use the best possible image size
            Camera.Parameters parameters = camera.getParameters();
            // A null result leaves the camera's current picture size unchanged.
            Camera.Size pictureSize = this.getBestPictureSize(parameters);
            if(pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
            // Parameters must be applied before takePicture for the chosen size to take effect.
            camera.setParameters(parameters);

            showProgressDialog();
            // Only the JPEG callback is given; shutter and raw callbacks are null, so data holds
            // the JPEG bytes.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    // The preview stays stopped after capture until the next onResume restarts it.
                    cameraPreview.stopPreview();
                    dismissProgressDialog();

                    if(MyOrder.getInstance().getImageEditActivity() != null){
                        showProgressDialog();
                        Bitmap bitmapEdit = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Rotated before saving because the edit activity reads the file; the
                        // other branch rotates later through confirmWithBitmap with rotate set to
                        // true.
                        bitmapEdit = CameraHelper.rotatedBitmapForDisplayOrientation(bitmapEdit, getActivity());
                        String path = getArguments().getString(EXTRA_IMAGE_PATH);
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(path);
                            bitmapEdit.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                            dismissProgressDialog();
                            showError(getString(R.string.systemerror));
                            // Returning here keeps the edit activity from launching on a file that
                            // failed to write.
                            return;
                        } finally {
                            // Closing in finally runs after both success and failure; a failing
                            // close is ignored.
                            try { if (out != null) out.close(); } catch (Exception ignore) {}
                        }
                        dismissProgressDialog();
                        Intent intent = new Intent(getActivity(), MyOrder.getInstance().getImageEditActivity());
                        intent.putExtra("imageUri", getArguments().getString(EXTRA_IMAGE_PATH));
                        intent.putExtra("imageEditType", 2);
                        intent.putExtra("imageEditIsLogo", false);
                        intent.putExtra("imageType", 1);
                        // The request code here must match the one onActivityResult checks to pick
                        // up the edited image.
                        startActivityForResult(intent, 1337);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Raw camera bytes are passed with rotate true so they are turned to the
                        // display orientation before saving.
                        confirmWithBitmap(bitmap, true);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored and the fragment stays on the camera screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_FOR_GALLERY) {
                // A gallery result with no data URI does nothing.
                if(data.getData() != null) {
                    Bitmap bitmap = CameraHelper.getBitmapFromCameraData(getActivity(), data);
                    // Gallery images are saved without display-orientation rotation.
                    confirmWithBitmap(bitmap, false);
                }

            } else if (requestCode == 1337) {
                // The edit activity returns a file path under the "image" extra; it is decoded in
                // ARGB_8888 and saved without rotation, since it was rotated before editing.
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                String resultImageUri = data.getStringExtra("image");
                Bitmap bitmap = BitmapFactory.decodeFile(resultImageUri, bmOptions);
                confirmWithBitmap(bitmap, false);
            }
        }
    }

    /**
     * Common last step for camera, gallery and edit results: optionally rotates, writes JPEG
     * quality 80 to EXTRA_IMAGE_PATH, and advances the flow only when writing succeeds; on an
     * exception it shows a system error and stays put.
     */
    private void confirmWithBitmap(Bitmap bitmap, boolean rotate) {
        showProgressDialog();
        if(rotate) {
            bitmap = CameraHelper.rotatedBitmapForDisplayOrientation(bitmap, getActivity());
        }
        String path = getArguments().getString(EXTRA_IMAGE_PATH);
        FileOutputStream out = null;


        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgressDialog();
            showError(getString(R.string.systemerror));
            return;
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignore) {}
        }
        dismissProgressDialog();
        // Reached only after the file has been written and closed, so the next step can read a
        // complete image.
        stateChangeListener.onStateChange(MyOrderStateEnum.UPLOAD_DOCUMENT_CONFIRM, true, null);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera starts only when the camera permission request returns exactly one granted
        // result. A denial leaves the preview unstarted.
        if(requestCode == PermissionUtil.CAMERA_PERMISSION_REQUEST_CODE && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            refreshCamera();
        }
    }
}
