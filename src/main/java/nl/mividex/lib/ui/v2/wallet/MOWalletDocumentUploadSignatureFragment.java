/*
 * Lets the user draw a signature on a MOWalletSignatureView, clear it, or confirm it. Confirming
 * writes the drawn bitmap as a quality-100 JPEG to the path in EXTRA_IMAGE_PATH and, only if that
 * succeeds, moves the host activity to UPLOAD_DOCUMENT_CONFIRM, the same step the camera screen
 * reaches.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOWalletDocumentUploadSignatureFragment extends MyOrderFragment implements View.OnClickListener {

    public static final String EXTRA_INSTRUCTION_TEXT = "EXTRA_INSTRUCTION_TEXT";
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";


    OnFragmentStateChangeListener stateChangeListener;
    /**
     * Bound in onCreateView; both click branches depend on it.
     */
    MOWalletSignatureView signatureView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_document_upload_signature, container, false);
        ((TextView) view.findViewById(R.id.instructionTextView)).setText(getArguments().getString(EXTRA_INSTRUCTION_TEXT));
        signatureView = (MOWalletSignatureView) view.findViewById(R.id.signatureView);

        view.findViewById(R.id.confirmButton).setOnClickListener(this);
        view.findViewById(R.id.clearSignatureTextView).setOnClickListener(this);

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
            // Failing here surfaces a host without the listener at attach time rather than on
            // confirm.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        if(viewID == R.id.clearSignatureTextView) {
            // Clearing only resets the drawing; nothing is written to the image path.
            signatureView.clear();
        } else if(viewID == R.id.confirmButton) {
            Bitmap bitmap = signatureView.getBitmap();
            String path = getArguments().getString(EXTRA_IMAGE_PATH);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(path);
                // Quality 100, where the camera screen saves at 80.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
                showError(getString(R.string.systemerror));
                // Returning skips the state change, so the user stays on the signature screen
                // after a write failure.
                return;
            } finally {
                // Closing in finally runs after both success and failure; a failing close is
                // ignored.
                try { if (out != null) out.close(); } catch (Exception ignore) {}
            }
            // Reached only after the signature file has been written and closed.
            stateChangeListener.onStateChange( MyOrderStateEnum.UPLOAD_DOCUMENT_CONFIRM, true, null);
        }
    }
}
