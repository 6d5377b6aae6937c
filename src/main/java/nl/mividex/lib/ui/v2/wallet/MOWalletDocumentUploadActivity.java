/*
 * Guides the user through capturing each document named in EXTRA_UPLOADS_REQUIRED, one at a time,
 * and then uploads them together. uploadIndex selects the current entry. captureDocumentImage
 * shows a camera or signature fragment, which writes to a per-entry JPG path. The fragments report
 * back through onStateChange, which either shows the confirmation fragment or moves the index on.
 * Once the index passes the last entry, every file that exists is sent with uploadKYCDocuments.
 * onDestroy deletes those files again, and back steps to the current or previous capture, or
 * cancels on the first.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOWalletDocumentUploadActivity extends MOBaseActivity implements OnFragmentStateChangeListener {

    /**
     * String array of upload names drawn from the three constants below; a name matching none of
     * them makes captureDocumentImage finish the activity.
     */
    public static final String EXTRA_UPLOADS_REQUIRED = "EXTRA_UPLOADS_REQUIRED";

    public static final String UPLOAD_PASSPORT = "passportDocument";
    public static final String UPLOAD_ADDRESS = "billDocument";
    public static final String UPLOAD_SIGNATURE = "signature";

    private String[] uploadsRequired;
    /**
     * Position of the entry being captured; once it reaches the array length, the upload starts.
     */
    private int uploadIndex;

    /**
     * True while the confirmation fragment is shown; this decides what back does.
     */
    private boolean confirmingUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_document_upload);

        uploadIndex = 0;
        confirmingUpload = false;
        uploadsRequired = getIntent().getStringArrayExtra(EXTRA_UPLOADS_REQUIRED);

        // false means a failed upload reached from here shows an error but keeps the activity
        // open.
        captureDocumentImage(false);
    }

    @Override
    protected void onDestroy() {
        // Make sure to purge any temp files
        for (String upload : uploadsRequired) {
            File imageFile = new File(getImagePathForUpload(upload));
            if (imageFile != null && imageFile.exists())
                imageFile.delete();
        }

        super.onDestroy();
    }

    @Override
    public boolean onNavigateUp() {
        back();
        return true;
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * With three entries: back while confirming entry 1 recaptures entry 1, back while capturing
     * entry 1 goes to entry 0, and back while capturing entry 0 cancels.
     */
    private void back() {
        if (confirmingUpload) {
            captureDocumentImage(true);
        } else {
            if (uploadIndex == 0) {
                setResult(RESULT_CANCELED);
                finish();
            } else {
                uploadIndex--;
                captureDocumentImage(true);
            }
        }
    }

    private String getImagePathForUpload(String upload) {
        // For example, the files directory plus "/passportDocument.JPG". The same path is used for
        // capture, confirmation, upload and cleanup.
        return getFilesDir().getAbsolutePath() + File.separator + upload + ".JPG";

    }

    private void captureDocumentImage(boolean backPress) {
        // True while uploadIndex is below the length. With two entries and uploadIndex 2, control
        // falls through to the upload.
        if (uploadsRequired != null && (uploadIndex + 1) <= uploadsRequired.length) {
            if (getActionBar() != null) {
                // The Up arrow is shown on every entry except the first.
                getActionBar().setDisplayHomeAsUpEnabled(uploadIndex != 0);
                getActionBar().setDisplayShowHomeEnabled(false);
            }

            confirmingUpload = false;

            Fragment fragment = null;
            Bundle arguments = new Bundle();
            String upload = uploadsRequired[uploadIndex];
            switch (upload) {
                case UPLOAD_PASSPORT:
                    setTitle(R.string.uploadpassporttitle);
                    fragment = new MOWalletDocumentUploadCameraFragment();
                    arguments.putString("EXTRA_INSTRUCTION_TEXT", getString(R.string.uploadpassportinstruction));
                    arguments.putString("EXTRA_HEADER_TEXT", getString(R.string.uploadpassportheader));
                    break;
                case UPLOAD_ADDRESS:
                    setTitle(R.string.uploadpassporttitle);
                    fragment = new MOWalletDocumentUploadCameraFragment();
                    arguments.putString("EXTRA_INSTRUCTION_TEXT", getString(R.string.uploadaddressinstruction));
                    arguments.putString("EXTRA_HEADER_TEXT", getString(R.string.uploadaddressheader));
                    break;
                case UPLOAD_SIGNATURE:
                    setTitle(R.string.uploadsignaturetitle);
                    fragment = new MOWalletDocumentUploadSignatureFragment();
                    arguments.putString("EXTRA_INSTRUCTION_TEXT", getString(R.string.uploadsignatureinstruction));
                    break;
            }

            arguments.putString("EXTRA_IMAGE_PATH", getImagePathForUpload(upload));
            // An unknown upload name ends the activity without setting a result.
            if (fragment == null) {
                finish();
            } else {
                fragment.setArguments(arguments);

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                ft.replace(R.id.fragment, fragment).commit();
            }
        } else {
            // backPress is passed on so that a failed upload started from a back press also
            // cancels and finishes.
            uploadDocumentImagesAndFinish(backPress);
        }
    }

    private void confirmDocumentImage() {
        // Set before the fragment swap so that back returns to capturing this same entry.
        confirmingUpload = true;

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(false);
        }

        Fragment fragment = new MOWalletDocumentUploadImageFragment();
        Bundle arguments = new Bundle();
        String upload = uploadsRequired[uploadIndex];
        switch (upload) {
            case UPLOAD_PASSPORT:
                arguments.putString("EXTRA_CONFIRMATION_TEXT", getString(R.string.uploadpassportconfirm));
                arguments.putString("EXTRA_CONFIRMATION_HEADER_TEXT", getString(R.string.uploadaddressconfirmheader));
                break;
            case UPLOAD_ADDRESS:
                arguments.putString("EXTRA_CONFIRMATION_TEXT", getString(R.string.uploadaddressconfirm));
                arguments.putString("EXTRA_CONFIRMATION_HEADER_TEXT", getString(R.string.uploadaddressconfirmheader));
                break;
            case UPLOAD_SIGNATURE:
                arguments.putString("EXTRA_CONFIRMATION_TEXT", getString(R.string.uploadsignatureconfirm));
                break;
        }

        arguments.putString("EXTRA_IMAGE_PATH", getImagePathForUpload(upload));
        fragment.setArguments(arguments);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
        ft.replace(R.id.fragment, fragment).commit();
    }

    private void uploadDocumentImagesAndFinish(final boolean onbackPress) {
        showProgressDialog();

        // Only images that exist on disk are included; missing ones are skipped without an error.
        Map<String, String> namesAndPaths = new HashMap<>();
        for (String upload : uploadsRequired) {
            String path = getImagePathForUpload(upload);
            File file = new File(path);
            if (file.exists())
                namesAndPaths.put(upload, path);
        }

        MyOrder.getInstance().uploadKYCDocuments(
                namesAndPaths,
                "image/jpeg",
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        final MOWalletDocumentUploadActivity activity = MOWalletDocumentUploadActivity.this;
                        // Finishing with RESULT_OK is posted to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        onError(getString(R.string.systemerror));

                        // Only on the back-press path does a failure close the screen; otherwise
                        // the user stays and can retry.
                        if (onbackPress) {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }
                },
                false,
                this
        );
    }

    @Override
    public void onStateChange(MyOrderStateEnum state, boolean supportBack, Bundle fragmentArguments) {
        // CONFIRM shows the image just captured. NEXT moves to the next entry, or to the upload
        // after the last one.
        if (state == MyOrderStateEnum.UPLOAD_DOCUMENT_CONFIRM) {
            confirmDocumentImage();
        } else if (state == MyOrderStateEnum.UPLOAD_DOCUMENT_NEXT) {
            uploadIndex++;
            captureDocumentImage(false);
        }
    }
}
