/*
 * Shows the saved document image from EXTRA_IMAGE_PATH with confirmation text and an optional
 * header, and advances the host activity to UPLOAD_DOCUMENT_NEXT when the confirm button is
 * pressed.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOWalletDocumentUploadImageFragment extends MyOrderFragment implements View.OnClickListener {

    /**
     * Same key string as the camera and signature fragments use for the saved image path.
     */
    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
    public static final String EXTRA_CONFIRMATION_TEXT = "EXTRA_CONFIRMATION_TEXT";
    public static final String EXTRA_CONFIRMATION_HEADER_TEXT = "EXTRA_CONFIRMATION_HEADER_TEXT";

    /**
     * Set in onAttach and used only by the confirm click.
     */
    OnFragmentStateChangeListener stateChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_document_upload_image, container, false);
        ((TextView) view.findViewById(R.id.uploadConfirmationTextView)).setText(getArguments().getString(EXTRA_CONFIRMATION_TEXT));
        view.findViewById(R.id.confirmButton).setOnClickListener(this);

        // A missing or empty header hides a header view instead of showing blank text.
        if(!TextUtils.isEmpty(getArguments().getString(EXTRA_CONFIRMATION_HEADER_TEXT))) {
            ((TextView) view.findViewById(R.id.uploadConfirmationHeaderTextView)).setText(getArguments().getString(EXTRA_CONFIRMATION_HEADER_TEXT));
        } else {
            view.findViewById(R.id.uploadheaderTextView).setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        // The path argument must be present, because new File throws NullPointerException on null.
        imageView.setImageURI(Uri.fromFile(new File(getArguments().getString(EXTRA_IMAGE_PATH))));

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
            // Failing here surfaces a host without the listener at attach time rather than on the
            // confirm click.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }


    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        if(viewID == R.id.confirmButton) {
            // Unlike the capture screens, this screen moves on to the next step rather than to
            // confirmation.
            stateChangeListener.onStateChange(MyOrderStateEnum.UPLOAD_DOCUMENT_NEXT, true, null);
        }
    }
}
