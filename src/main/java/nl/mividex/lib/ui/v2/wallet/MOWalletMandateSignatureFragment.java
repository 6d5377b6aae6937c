/*
 * Collects the user's drawn signature and uploads it as a PNG to complete the mandate. The sign
 * button is enabled and the clear button shown only after the signature view reports a signature
 * through onSignatureViewSigned, and clearing resets both. Signing writes the view's bitmap to a
 * file in the app's files directory and uploads it through MyOrder. On success it tells the host
 * activity to move to MANDATE_FINISH.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOWalletMandateSignatureFragment extends MyOrderFragment implements View.OnClickListener, MOWalletSignatureView.SignedListener {

    private OnFragmentStateChangeListener stateChangeListener;
    private MOWalletSignatureView signatureView;
    private Button signButton;
    private ImageButton clearButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_mandate_signature, container, false);
        clearButton = (ImageButton) view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.INVISIBLE);
        signButton = (Button) view.findViewById(R.id.signButton);
        signButton.setOnClickListener(this);
        signButton.setEnabled(false);
        signatureView = (MOWalletSignatureView) view.findViewById(R.id.signatureView);
        signatureView.setSignedListener(this);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement OnFragmentStateChangeListener; attaching to any other activity
        // fails at once with ClassCastException.
        if (activity instanceof OnFragmentStateChangeListener) {
            this.stateChangeListener = (OnFragmentStateChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public void onSignatureViewSigned(MOWalletSignatureView signatureView) {
        signButton.setEnabled(true);
        clearButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        int viewID = view.getId();

        if (viewID == signButton.getId()){
            uploadSignature();
        } else if (viewID == clearButton.getId()){
            signatureView.clear();
            signButton.setEnabled(false);
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each call overwrites the same signature.PNG file, so only the latest drawing is uploaded.
     */
    public void uploadSignature(){
        FileOutputStream out = null;
        showProgressDialog();
        String path = getActivity().getFilesDir().getAbsolutePath() + File.separator + "signature.PNG";
        Bitmap bm = signatureView.getBitmap();
        try {
            out = new FileOutputStream(path);
            // PNG is lossless, so the quality value 80 has no effect on the output.
            bm.compress(Bitmap.CompressFormat.PNG, 80, out);
        } catch (Exception e){
            dismissProgressDialog();
            showError(getString(R.string.systemerror));
            return;
        } finally {
            // out is still null when the file could not be opened; the exception that close then
            // throws is swallowed by the empty catch.
            try {
                out.close();
            } catch (Exception e) {}
        }

        Map<String, String> namesAndPaths = new HashMap<>();

        File file = new File(path);
        // If the file is missing, the map stays empty and the upload is still made without a
        // signature entry.
        if (file.exists()) {
            namesAndPaths.put("signature", path);
        }
        MyOrder.getInstance().uploadSignature(namesAndPaths, "image/png", new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                // The fragment may have been detached by the time the response arrives, in which
                // case nothing further is done.
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                        // getArguments is passed along unchanged; the mandate activity does not
                        // use it for MANDATE_FINISH and closes with RESULT_OK.
                        if (stateChangeListener != null) stateChangeListener.onStateChange(MyOrderStateEnum.MANDATE_FINISH, true, getArguments());
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                // The error message is only shown while the fragment is still attached.
                if (getActivity() == null) return;
                showError(getString(R.string.systemerror));
            }
        }, true, getActivity());
    }
}
