/*
 * Shows a full-screen dialog with a transparent background for one product: its first media image,
 * its name, and two buttons that open the product's video and its extra-info URL. onCreateDialog
 * reads the product from the arguments, fills the views and stores both URLs in fields. onClick
 * later uses those fields, so they must be set before either button can act. Each button logs an
 * analytics event, and the close icon dismisses the dialog.
 */
package com.mividex.horica.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.api.model.Product;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

import nl.mividex.lib.image.ImageLoader;

public class CustomProductDetailDialog  extends DialogFragment implements View.OnClickListener{
	
	private Product product;
	/**
	 * Both URLs are assigned only when the product and its extra info are non-null, so otherwise
	 * they stay null and their buttons are disabled.
	 */
	private String videoUrl;
	private String url;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.MyOrderCustomAnimation);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		dialog.setContentView(R.layout.custom_product_detail_dialog);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//transparent drawable
		// The dialog is shown before its views are looked up and filled, so the content is bound
		// while it is already visible.
		dialog.show();
		
		ImageView imgClose = (ImageView)dialog.findViewById(R.id.imgClose);
		imgClose.setOnClickListener(this);
		
		ImageView imgProduct = (ImageView)dialog.findViewById(R.id.imgProduct);
		// A missing "productObject" argument gives a null product, which leaves the image and
		// title unset and both buttons disabled.
		product = (Product)getArguments().getSerializable("productObject");
		
		TextView txtTitle = (TextView)dialog.findViewById(R.id.txtTitle);
		
		Button btnVideo = (Button)dialog.findViewById(R.id.btnVideo);
		btnVideo.setOnClickListener(this);
		
		Button btnWebsite = (Button)dialog.findViewById(R.id.btnWebsite);
		btnWebsite.setOnClickListener(this);
		
		if(product != null){
			// Only the first media entry supplies the image; a null or empty media list, or an
			// empty URL in that entry, leaves the image view as the layout defines it.
			if(product.getMedias() != null && product.getMedias().size() > 0){
				String productImage = product.getMedias().get(0).getUrl();
				if(!TextUtils.isEmpty(productImage)){
	 				ImageLoader.getInstance(getActivity()).displayImage(productImage, imgProduct,R.drawable.new_category_icon);
	         	 }
			}
			
			txtTitle.setText(product.getName());
			if(product.getExtraInfo() != null){
				videoUrl = product.getExtraInfo().getVideoUrl();
				url = product.getExtraInfo().getExtraInfoUrl();
			}
		}
		
		// A button is disabled when its URL is empty, as both are without extra info.
		if(TextUtils.isEmpty(videoUrl)){
			btnVideo.setEnabled(false);
		}
		if(TextUtils.isEmpty(url)){
			btnWebsite.setEnabled(false);
		}
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Clicks are routed by view id, and any other id does nothing. Each action button passes
		// its URL to HoricaUtils and logs an event in the PRODUCT category with the product name
		// as the label.
		if(v.getId() == R.id.btnVideo){
			HoricaUtils.playVideo(getActivity(), videoUrl);
			// product.getName() can be read here because the button is enabled only with a
			// non-empty URL, and a URL is only ever taken from a non-null product.
			GAHelper.logEvent(AnalyticsEventCategory.PRODUCT.getName(), AnalyticsEventAction.VIDEO.getName(), product.getName(), getActivity());
		}else if(v.getId() == R.id.btnWebsite){
			HoricaUtils.visitWebsite(getActivity(), url);
			GAHelper.logEvent(AnalyticsEventCategory.PRODUCT.getName(), AnalyticsEventAction.WEBSITE.getName(), product.getName(), getActivity());
		}else if(v.getId() == R.id.imgClose){
			dismiss();
		}
	}

}
