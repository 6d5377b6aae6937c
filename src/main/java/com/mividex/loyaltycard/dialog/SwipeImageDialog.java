/*
 * Shows a loyalty card's images full-screen in a dialog fragment. onCreate reads the card and the
 * starting image index from the fragment arguments. onCreateDialog builds a borderless,
 * transparent, full-screen window, places a LoyaltyCardPagerView inside it rotated a quarter turn,
 * and sets the card title. The close icon is the only view wired to onClick, which dismisses the
 * fragment.
 */
package com.mividex.loyaltycard.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.loyaltycard.LoyaltyCardPagerView;
import com.mividex.loyaltycard.R;
import com.mividex.loyaltycard.utils.LCConstant;

/**
 * Full-screen dialog that shows the loyalty card images in a rotated pager
 */

public class SwipeImageDialog extends DialogFragment implements View.OnClickListener {


    private LoyaltyCard mLoyaltyCard;
    private int currentPage = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mLoyaltyCard = (LoyaltyCard) getArguments().getSerializable(LCConstant.LOYALTY_CARD_EXPAND);
            // Both values come from the same arguments bundle; without that bundle the pager opens
            // at the first image, index 0.
            currentPage = getArguments().getInt(LCConstant.CURRENT_IMAGE_POS);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MyOrderCustomAnimation);

        // The window feature must be requested before setContentView, or Android throws when the
        // title bar is removed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.loyaltycard_dialog_view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LoyaltyCardPagerView loyaltyPagerView = new LoyaltyCardPagerView(getActivity(), currentPage, mLoyaltyCard, true, null);
        LinearLayout pageSwipeView = (LinearLayout) dialog.findViewById(R.id.loyaltyCardSwipeImage);
        // Rotating by 90 degrees turns the pager sideways so the card images run lengthwise on the
        // screen.
        loyaltyPagerView.setRotation(90f);
        pageSwipeView.addView(loyaltyPagerView);
        ImageView imgClose = (ImageView) dialog.findViewById(R.id.imgClose);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        // A null or empty title leaves whatever text the layout defines.
        if (!TextUtils.isEmpty(mLoyaltyCard.getTitle())) {
            txtTitle.setText(mLoyaltyCard.getTitle());
        }
        imgClose.setOnClickListener(this);
        dialog.show();

        return dialog;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgClose) {
            SwipeImageDialog.this.dismiss();

        }
    }

}
