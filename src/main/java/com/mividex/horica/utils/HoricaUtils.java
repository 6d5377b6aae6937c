/*
 * Static helpers for a merchant and product app. They format distances, coordinates and prices,
 * launch map, dialer, video, browser, email and share intents from a Context, and bind product,
 * order-item and offer data onto TextViews and ImageViews. getProductOptionPrice feeds both
 * setProductPrice and setOfferPrice, so the shown price includes the cheapest choice of every
 * required option. The share paths share one image file on external storage: getImageUrl deletes
 * it, calls storeImage to rewrite it, and returns its fixed URI only if the file then exists. When
 * no image is available, a placeholder drawable is inserted into the MediaStore instead.
 */
package com.mividex.horica.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.BulkOffer;
import com.mividex.core.api.model.DeltaOffer;
import com.mividex.core.api.model.EventsPerformances;
import com.mividex.core.api.model.FoursquarePhotoItem;
import com.mividex.core.api.model.FromtoOffer;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Offer;
import com.mividex.core.api.model.OrderItem;
import com.mividex.core.api.model.PercentageOffer;
import com.mividex.core.api.model.PerformanceLocation;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.model.ProductOption;
import com.mividex.core.api.model.ProductOptionValue;
import com.mividex.core.api.utils.Log;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.R;
import com.mividex.horica.video.VideoActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.mividex.lib.image.ImageLoader;

public final class HoricaUtils {

	/**
	 * Shared formatter with at most one fractional digit and no forced leading zeros, so 12.34
	 * becomes "12.3".
	 */
	private static final DecimalFormat decimalFormat = new DecimalFormat("##.#");
	private static final String IMAGE_FILE_NAME = "icon.png";
	/**
	 * File URI handed to share intents for the image that storeImage writes under IMAGE_FILE_NAME.
	 */
	private static final String IMAGE_PATH 		= "file:///sdcard/" + IMAGE_FILE_NAME;

	/**
	 * The private constructor keeps this holder of static methods from being instantiated.
	 */
	private HoricaUtils(){}

	/**
	 * The result of CoreUtils.getDistance is treated as kilometres. For example, 12.34 gives
	 * "12.3Km", while 0.4567 gives "456m" because the int cast truncates. Exactly 1.0 takes the
	 * metre branch and gives "1000m".
	 */
	public static String getMerchantDistanceString(final double currentLatitude, final double currentLongitude, final double toLatititude, final double toLongitude) {
		final float distance = CoreUtils.getDistance(currentLatitude, currentLongitude, toLatititude, toLongitude);
		return distance > 1 ? decimalFormat.format(distance) + "Km" : (int)(distance * 1000) + "m";
	}

	/**
	 * Expects a "lat,lon" string and returns the part before the comma, or null for a null or
	 * empty input.
	 */
	public static String getLat(final String location) {
		return !TextUtils.isEmpty(location) ? CoreUtils.beforeCommaString(location) : null;
	}

	/**
	 * Counterpart of getLat that returns the part after the comma, or null for a null or empty
	 * input.
	 */
	public static String getLon(final String location) {
		return !TextUtils.isEmpty(location) ? CoreUtils.afterCommaString(location) : null;
	}

	/**
	 * Picks the photo whose aspect ratio is closest to the view's own. For a 300x200 view (ratio
	 * 1.5), photos of 4:3 (1.33, off by 0.17) and 16:9 (1.78, off by 0.28) resolve to the 4:3 one.
	 * The view must already be laid out, since its width and height are read here.
	 */
	public static String getBestPhotoURL(final List<FoursquarePhotoItem> items,final ImageView mThumbnailImageView) {
		String url = null;
		if(items != null){
			final double framRatio = (double)mThumbnailImageView.getWidth() / (double)mThumbnailImageView.getHeight();
			double imageRatio = -100;
			FoursquarePhotoItem photoItem = null;
			for(FoursquarePhotoItem item : items){
				// Photos with a zero or missing dimension are skipped so their ratio is never
				// computed; if all are skipped, the method returns null.
				if(item.getWidth() > 0 && item.getHeight() > 0){
					final double localImgRatio = ((double)item.getWidth() / (double)item.getHeight());
					// The null check lets the first valid photo win regardless of the -100
					// starting ratio. A later photo replaces it only when strictly closer, so ties
					// keep the earlier one.
					if(photoItem == null || (Math.abs(localImgRatio - framRatio) < Math.abs(imageRatio - framRatio))){
						photoItem = item;imageRatio = localImgRatio;
					}
				}
			}
			if(photoItem != null)
				url = photoItem.getPrefix()+"width"+mThumbnailImageView.getWidth()+photoItem.getSuffix();
		}
		return url;
	}

	/**
	 * Always formats with two decimals and a '.' separator whatever the device locale, so 3 items
	 * at 2.5 give "7.50".
	 */
	public static String getLocaleString(final int numberOfItem, final double itemPrice){
		final DecimalFormat df =  new DecimalFormat("0.00");
		final DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		return df.format(numberOfItem * itemPrice);
	}

	public static void routeOnMap(final Context mContext, final Double lat, final Double lng){
		// The start point comes from the location service's getNL_LATITUDE and getNL_LONGITUDE
		// values, not from the device position. The destination is the given coordinates.
		final String uri = "http://maps.google.com/maps?saddr="+CoreUtils.getLocationService().getNL_LATITUDE()+","+CoreUtils.getLocationService().getNL_LONGITUDE()+"&daddr="+lat+","+lng;
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		// Pinning the Maps app's activity means startActivity throws ActivityNotFoundException
		// when that app is absent. Nothing here catches it.
		intent.setClassName("com.google.android.apps.maps",  "com.google.android.maps.MapsActivity");
		mContext.startActivity(intent);
	}

	public static void dialCall(final Context mContext, final String number){
		// ACTION_DIAL only opens the dialer with the number filled in. The user still places the
		// call, so no call permission is needed.
		final Intent intent = new Intent(Intent.ACTION_DIAL,  Uri.parse("tel:" + number ));
		mContext.startActivity(intent);
	}

	public static void playVideo(final Context mContext, final String videoURL){
		if(!TextUtils.isEmpty(videoURL)){
			// The "youtu" substring matches both long and short YouTube hosts. Every other URL
			// goes to VideoActivity under the "stringText" extra.
			if(videoURL.contains("youtu")){
				watchYoutubeVideo(videoURL,mContext);
			}else{
				final Intent intent = new Intent(mContext, VideoActivity.class);
				intent.putExtra("stringText",videoURL);
				mContext.startActivity(intent);
			}
		}
	}

	public static void watchYoutubeVideo(final String videoURL,final Context mContext) {
		// The lookbehind captures the video id after "watch?v=", "/videos/" or "embed/", stopping
		// at '#', '&' or '?'. Short-link URLs do not match and fall through to the browser branch.
		final String pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
		String apiKey = null;
		try {
			final ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			final Bundle aBundle = ai.metaData;
			// The YouTube player key is read from the manifest meta-data entry named for the Maps
			// key. Any failure leaves apiKey null, which later forces the plain ACTION_VIEW path.
			apiKey = aBundle.getString("com.google.android.maps.v2.API_KEY");
		}catch(PackageManager.NameNotFoundException e){
			Log.e("youtube play", e.getMessage());
		}catch (Exception e) {
			Log.e("youtube play",e.getMessage());
		}
		Pattern compiledPattern = Pattern.compile(pattern);
		Matcher matcher = compiledPattern.matcher(videoURL);
		try{
			if(matcher.find() && !TextUtils.isEmpty(apiKey)){
				// The context must be an Activity here, because the standalone player needs one.
				// The player starts at 0 ms with autoplay on and the lightbox off.
				Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity)mContext,apiKey,matcher.group(),0, true, false);
				mContext.startActivity(intent);
			}else{
				final Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(videoURL));
				mContext.startActivity(intent);
			}
		}catch (ActivityNotFoundException ex) {
			final Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(videoURL));
			mContext.startActivity(intent);
		}
	}
	
	public static void visitWebsite(final Context mContext, final String website){
		// urlCorrection requires a non-null website, and the chooser lets the user pick a browser
		// for the normalised URL.
		mContext.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(urlCorrection(website))),"Chose browser"));
	}
	
	public static void sendEmail(final Context mContext){
		final Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@foodapp.example"});
		email.putExtra(Intent.EXTRA_SUBJECT, "subject");
		email.putExtra(Intent.EXTRA_TEXT, "message");
		// The message/rfc822 type limits the chooser to email-capable apps; the recipient, subject
		// and body are fixed strings.
		email.setType("message/rfc822");
		mContext.startActivity(Intent.createChooser(email, "Choose an Email client :"));
	}

	public static void setProductPrice(final Product product, final TextView txtProductPrice, final Context mContext) {
		// Without a sale amount the TextView is left unchanged.
		if(product.getSalePrice() == null || product.getSalePrice().getAmount() == null) return;
		final double productOptionPrice = HoricaUtils.getProductOptionPrice(product.getOptions());
		String preText = "";
		// The "from" prefix appears whenever the product has any options, even when none of them
		// is required and the added option price is 0.
		if(product.getOptions() != null && product.getOptions().size() > 0){
			preText = mContext.getResources().getString(R.string.from) + " ";
		}
		txtProductPrice.setText(preText+CoreUtils.priceFormat(mContext, CoreUtils.getCurrencySymbol(mContext, product.getSalePrice().getCurrency()),
				""+CoreUtils.roundNumber(product.getSalePrice().getAmount() + productOptionPrice)));
	}


	/**
	 * Sums, over required options (minimum above 0), the cheapest value's price adjustment, with a
	 * missing adjustment counted as 0. Options with adjustments {2.0, 0.5} and {1.0} yield 0.5 +
	 * 1.0 = 1.5, and optional ones add nothing.
	 */
	public static double getProductOptionPrice(final List<ProductOption> productOptions){
		double productOptionPrice = 0;
		if(productOptions != null && productOptions.size() > 0){
			for(ProductOption option : productOptions){
				if(option.getMinimum() > 0 && option.getValues() != null){
					// -1.0 marks that no value has been read yet, so the first price seeds the
					// minimum and each later one can only lower it.
					Double tempPrice = -1.0;
					for(ProductOptionValue value : option.getValues()){
						final double price = value.getPriceAdjustment() != null && value.getPriceAdjustment().getAmount() != null ? value.getPriceAdjustment().getAmount() : 0;
						if(tempPrice == -1.0) tempPrice = price;
						if(price < tempPrice) tempPrice = price;
					}
					// The empty check keeps the -1.0 marker from being added when a required
					// option has no values.
					if(!option.getValues().isEmpty())
						productOptionPrice += tempPrice;
				}
			}
		}
		return productOptionPrice;
	}
	public static boolean isProductOnOffer(Product product) {
		// Requires both prices to be present. The product counts as on offer only when the sale
		// amount is strictly below the retail amount, for example a sale price of 4.5 against a
		// retail price of 5.0.
		return (product.getSalePrice() != null && product.getRetailPrice() != null && product.getSalePrice().getAmount() != null && product.getRetailPrice().getAmount() != null && product.getSalePrice().getAmount() * 100 < product.getRetailPrice().getAmount() * 100);
	}

	public static boolean isProductOnOfferForOrderItem(OrderItem orderItem) {
		// An order item counts as on offer when it carries a discount price whose amount is above
		// 0.
		return (orderItem.getDiscountPrice() != null && orderItem.getDiscountPrice().getAmount() > 0);
	}
   
	@SuppressWarnings("rawtypes")
	public static void unbindDrawables(final View view) {
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ImageView) {
				// Only the setCallback call is guarded by this if; setImageDrawable(null) runs for
				// every ImageView.
				if(((ImageView) view).getDrawable() != null)
				((ImageView) view).getDrawable().setCallback(null);
				((ImageView) view).setImageDrawable(null);
			}

			// AdapterViews are skipped because they reject removeAllViews. Their children are
			// owned by their adapter.
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				((ViewGroup) view).removeAllViews();
			}
		}
	}

	public static void shareProduct(final Context mContext,Uri url, final int placeholderImage, final Product product){
		if(product != null && mContext != null){
			GAHelper.logEvent(AnalyticsEventCategory.PRODUCT.getName(), AnalyticsEventAction.SHARE.getName(),product.getName(),mContext);
			// The share text is the name, followed by the description on a new line when one
			// exists.
			shareThroughMedia(mContext,url,placeholderImage,product.getName()+ (product.getDescription() == null ? "" : "\n"+product.getDescription()));
		}
	}

	public static void shareMerchant(final Context mContext,Uri url, final int placeholderImage, final Merchant merchant){
		if(merchant != null && mContext != null){
			GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.SHARE.getName(),merchant.getName(),mContext);
			shareThroughMedia(mContext,url,placeholderImage,merchant.getName()+ (merchant.getDescription() == null ? "" : "\n"+merchant.getDescription()));
		}
	}

	public static void shareThroughMedia(final Context mContext,Uri url, final int placeholderImage,String name){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		// The later setType call replaces this one, so the intent is sent as image/png with the
		// text still attached as EXTRA_TEXT.
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_TEXT, name);
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.setType("image/png");
		// With no image URI, the placeholder drawable is inserted into the MediaStore to get one.
		// Any failure is logged and the share goes ahead without an image.
		if(url == null && placeholderImage > 0){
			try {
				url = Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(), BitmapFactory.decodeResource(mContext.getResources(), placeholderImage), null, null));
			}catch (Exception e){
				Log.e(HoricaUtils.class.getSimpleName(), e.getMessage());
			}
		}
		if(url != null)
			emailIntent.putExtra(Intent.EXTRA_STREAM, url);
		mContext.startActivity(Intent.createChooser(emailIntent, mContext.getResources().getString(R.string.share)));
	}

	public static Uri getImageUrl(Media mMedia,String mUrl,Context context) {
		Uri url = null;
		String imgUrl = mUrl;
		// A media URL, when present, takes precedence over the plain mUrl argument.
		if (mMedia != null && !TextUtils.isEmpty(mMedia.getUrl())) {
			imgUrl = mMedia.getUrl();
		}
		if (!TextUtils.isEmpty(imgUrl)) {
			try {
				final File f = new File(Environment.getExternalStorageDirectory() + File.separator + IMAGE_FILE_NAME);
				// Deleting first ensures that a stale image from an earlier share cannot be
				// returned if storeImage fails this time.
				f.delete();
				storeImage(imgUrl,context);
				// The fixed path is returned only when storeImage left a file there, because
				// storeImage logs its failures instead of throwing. Every call overwrites the same
				// file.
				if (f.exists())
					url = Uri.parse(IMAGE_PATH);
			}catch (Exception e){
				Log.e(HoricaUtils.class.getSimpleName(), e.getMessage());
			}
		}
		return url;
	}

	public static void shareThroughURL(final Context mContext,String imageUrl, final int placeholderImage,String msgBody,String subject){
		Uri url = getImageUrl(null,imageUrl,mContext);
		try {
			final List<Intent> targetedShareIntents = new ArrayList<Intent>();
			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// Lists every app that accepts plain-text shares, then keeps only those whose package
			// name suggests an email client.
			final List<ResolveInfo> resInfo = mContext.getPackageManager().queryIntentActivities(shareIntent, 0);
			if (!resInfo.isEmpty() ){
				for(ResolveInfo resolveInfo : resInfo) {
					final String packageName = resolveInfo.activityInfo.packageName;
					if (packageName.endsWith(".gm") || packageName.toLowerCase().contains(".gmail") || packageName.toLowerCase().contains(".email")
					|| packageName.toLowerCase().contains(".mail") || packageName.toLowerCase().contains(".outlook")) {
						final Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
						targetedShareIntent.setType("text/plain");
						if(!TextUtils.isEmpty(subject))
							targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
						else
							targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"");
					    if(!TextUtils.isEmpty(msgBody))targetedShareIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(msgBody)); 
						// Because url is kept across loop iterations, the placeholder is inserted
						// at most once and then reused for each later mail app.
						if(url == null && placeholderImage > 0) {
							try {
								url = Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(), BitmapFactory.decodeResource(mContext.getResources(), placeholderImage), null, null));
							    }catch (Exception e){
							    Log.e(HoricaUtils.class.getSimpleName(), e.getMessage());
						   }
					    }
						if(url != null)
							targetedShareIntent.putExtra(Intent.EXTRA_STREAM,url);
						targetedShareIntent.setPackage(packageName);
						targetedShareIntents.add(targetedShareIntent);
					}
				}
				if(targetedShareIntents.size() > 0) {
					// The first targeted intent becomes the chooser's main entry and the rest are
					// passed as initial intents. When no email app matched, nothing is started.
					final Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), mContext.getResources().getString(R.string.share));
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
					mContext.startActivity(chooserIntent);
				}
			}
		}catch (ActivityNotFoundException activityException) {
			Log.e(HoricaUtils.class.getSimpleName(), "Call failed", activityException);
		}
	}

    public static String getHTMLString(final String url, final Context context) {
        // "HyperLink" in the resource text becomes an anchor to url. The newline
        // replacement runs last, so newlines in the inserted resource strings also become line
        // breaks.
        return "" + context.getString(R.string.sharebodytext).replace("HyperLink", "<a href=" + url + ">" + context.getString(R.string.sharebodyhyperlink) + "</a> </br> <p>" + context.getString(R.string.extra_email_link) + "</p> </br>" + url).replace("www.foodapp.example.", "<a href=www.foodapp.example>www.foodapp.example</a>").replace("\n", "<br />");
    }
	public static void storeImage(final String imageData,Context mContext) {
		// The image is loaded through ImageLoader at 200x200 and returns silently when no bitmap
		// is produced.
		final Bitmap bitmap = ImageLoader.getInstance(mContext).getBitmap(imageData, 200, 200);
		if (bitmap != null){
			// The whole PNG is encoded into memory before the file is touched; the quality
			// argument has no effect for lossless PNG.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.PNG,100, bytes);
			final File f = new File(Environment.getExternalStorageDirectory() + File.separator + IMAGE_FILE_NAME);
			try {
				// Deleting first makes createNewFile return true even when an earlier image
				// exists. If the file cannot be created, nothing is written.
				f.delete();
				if (f.createNewFile()) {
					final FileOutputStream fo = new FileOutputStream(f);
					try {
						fo.write(bytes.toByteArray());
					} finally {
						fo.close();
					}
				}
			}catch (IOException e) {
				// A failed write removes the partial file so getImageUrl's existence check does
				// not report it.
				f.delete();
				Log.e(HoricaUtils.class.getSimpleName(), e.getMessage());
			}
		}
	}

	public static void setOfferPrice(final Context context,final Product productObj,TextView offerTitle,TextView productPriceID) {
		if (isProductOnOffer(productObj)) {
			offerTitle.setPaintFlags(offerTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			// The struck-through retail price includes the same cheapest option surcharge that
			// setProductPrice adds, so both prices compare like for like.
			offerTitle.setText(CoreUtils.priceFormat(context,CoreUtils.getCurrencySymbol(context, productObj.getRetailPrice().getCurrency()), ""+ CoreUtils.roundNumber(productObj.getRetailPrice().getAmount() + HoricaUtils.getProductOptionPrice(productObj.getOptions()))));
			// The sale-price colour is set in both branches, so a recycled view is returned to
			// black when the product is not on offer.
			productPriceID.setTextColor(context.getResources().getColor(R.color.primary_color));
		} else
			productPriceID.setTextColor(context.getResources().getColor(android.R.color.black));
	}

	public static void setOfferPriceOrderItem(final Context context, final OrderItem orderItem, TextView offerTitle, TextView productPriceID) {
		if (isProductOnOfferForOrderItem(orderItem)) {
			offerTitle.setPaintFlags(offerTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			offerTitle.setText(CoreUtils.priceFormat(context, CoreUtils.getCurrencySymbol(context, orderItem.getRetailPrice().getCurrency()), String.valueOf(orderItem.getRetailPrice().getAmount())));
			productPriceID.setTextColor(context.getResources().getColor(R.color.primary_color));
		} else
			productPriceID.setTextColor(context.getResources().getColor(android.R.color.black));
	}

    /**
     * Returns the first geocoder match as "lat,lon", the format that getLat and getLon split. It
     * returns null when no geocoder is present, the city is null, nothing matches, or lookup
     * throws IOException.
     */
    public static String getLatLonFromCityName(String cityName, Activity activity) {
	if(Geocoder.isPresent()){
		 try {
	    	Geocoder gc = new Geocoder(activity);
	    	if (cityName != null) {
	    		List<Address> addresses = gc.getFromLocationName(cityName, 1);// get the found Address Objects

	    		if (addresses.size() > 0) {
	    			Address add = addresses.get(0);
	    			return add.getLatitude() + "," + add.getLongitude();
	    		}
	    	}
	    }
	    catch(IOException e) {
	    	Log.e(HoricaUtils.class.getName(),e.getMessage());
	    }
	}
    	return null;
    }

	public static int getListImagePlaceHolder(int merchantCategoryType, Context mContext) {
		// Resolves the type id through the merchant DAO and then falls back to the default icon
		// the same way as the MerchantType overload.
		return getListImagePlaceHolder(ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(merchantCategoryType),mContext);
	}
	public static int getListImagePlaceHolder(MerchantType merchantType, Context mContext) {
		int placeHolderImageResourceId = R.drawable.new_category_icon;
		if(merchantType != null && !TextUtils.isEmpty(merchantType.getTag())){
			// The drawable is looked up by name as the tag plus "_icon", so tag "cafe" looks for
			// "cafe_icon". getIdentifier returns 0 when there is no match, which keeps the default
			// icon.
			final int id = mContext.getResources().getIdentifier(merchantType.getTag() + "_icon", "drawable", mContext.getPackageName());
			if(id > 0)
				placeHolderImageResourceId = id;
		}
		return placeHolderImageResourceId;
	}
	public static String getPerformanceLocation(EventsPerformances eventsPerformances) {
		StringBuilder location = new StringBuilder();
		PerformanceLocation performanceLocation = eventsPerformances.getLocation();
		if(performanceLocation != null){
			location.append(performanceLocation.getName());
		if(!TextUtils.isEmpty(performanceLocation.getAddress().getCity())){
			// The ", " separator is added only after a non-empty name.
			if(!TextUtils.isEmpty(location))location.append(", ");
			location.append(performanceLocation.getAddress().getCity());
			}
		}
	return location.toString();
	}

	public static String urlCorrection(final String url) {
		return !url.startsWith("http://") && !url.startsWith("https://") ? "http://" + url : url ;
	}

	public static void loadMerchant(Context context,View view, Offer offer) {
		final TextView txtTitle = (TextView) view.findViewById(R.id.txt_offer_title);
		final TextView txtDiscount = (TextView) view.findViewById(R.id.txt_offer_discount);
		final TextView txtDate = (TextView) view.findViewById(R.id.txt_offer_date);
		final TextView txtOfferPrice = (TextView) view.findViewById(R.id.txt_offer_price);
		final LinearLayout discountLayout = (LinearLayout) view.findViewById(R.id.discount_layout);
		final ImageView imageOffer = (ImageView) view.findViewById(R.id.img_offer);
		final TextView txtOfferTag = (TextView) view.findViewById(R.id.txt_offer_tag);
		final TextView validUntil = (TextView) view.findViewById(R.id.txt_valid_until);
		validUntil.setText(context.getResources().getString(R.string.validuntil)+":");
		txtTitle.setText(offer.getTitle());
		if(offer.getEndDate() != null)
		txtDate.setText(CoreDateUtils.getOfferDateStringFromDate(offer.getEndDate()));
		if (!TextUtils.isEmpty(offer.getImage()))
			ImageLoader.getInstance(context).displayImage(offer.getImage(), imageOffer, R.drawable.placeholder_offers);
		// Strike-through is cleared first so a reused view does not keep it from an earlier
		// FromtoOffer binding.
		txtOfferPrice.setPaintFlags(txtOfferPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		if(offer instanceof DeltaOffer){
			final DeltaOffer deltaOffer = (DeltaOffer) offer;
			// For a DeltaOffer the discount and the price fields both show the delta amount with
			// the euro symbol.
			txtDiscount.setText(""+CoreUtils.priceFormat(context, context.getResources().getString(R.string.euro), String.valueOf(deltaOffer.getDelta())));
			txtOfferPrice.setText(CoreUtils.priceFormat(context, context.getResources().getString(R.string.euro), String.valueOf(deltaOffer.getDelta())));
			txtOfferTag.setText(context.getResources().getString(R.string.discount));
			txtOfferTag.setVisibility(View.VISIBLE);
			discountLayout.setVisibility(View.VISIBLE);
			view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		} else if(offer instanceof BulkOffer){
			final BulkOffer bulkOffer = (BulkOffer) offer;
			// BulkOffer hides the discount block, divider and price; the tag shows the get and pay
			// quantities on two lines.
			discountLayout.setVisibility(View.GONE); view.findViewById(R.id.divider).setVisibility(View.GONE);
			txtOfferPrice.setVisibility(View.GONE);
			txtOfferTag.setText(context.getResources().getString(R.string.offersget, bulkOffer.getGetQuantity())+"\n"+context.getResources().getString(R.string.offerspay, bulkOffer.getPaidQuantity()));
			txtOfferTag.setVisibility(View.VISIBLE);
		} else if(offer instanceof PercentageOffer){
			final PercentageOffer percentageOffer = (PercentageOffer) offer;
			txtDiscount.setText(percentageOffer.getPercentage()+"%");
			txtOfferPrice.setText(percentageOffer.getPercentage()+"%");
			txtOfferTag.setVisibility(View.GONE);
			discountLayout.setVisibility(View.VISIBLE);
			txtOfferPrice.setVisibility(View.VISIBLE);
			view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		} else if(offer instanceof FromtoOffer){
			txtOfferTag.setVisibility(View.VISIBLE);
			final FromtoOffer fromtoOffer = (FromtoOffer) offer;
            discountLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            txtOfferPrice.setText(""+CoreUtils.priceFormat(context, context.getResources().getString(R.string.euro), String.valueOf(fromtoOffer.getOriginal())));
            txtOfferTag.setText(CoreUtils.priceFormat(context, context.getResources().getString(R.string.euro), String.valueOf(fromtoOffer.getDiscounted())));
            // The discount shown is original minus discounted, so 10.00 and 7.50 show 2.50, while
            // the original price is struck through beside the discounted tag.
            txtDiscount.setText(""+CoreUtils.priceFormat(context, context.getResources().getString(R.string.euro), String.valueOf(fromtoOffer.getOriginal().subtract(fromtoOffer.getDiscounted()))));
            txtOfferPrice.setPaintFlags(txtOfferPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			txtOfferTag.setVisibility(View.VISIBLE);
			txtOfferPrice.setVisibility(View.VISIBLE);
		}
	}

}
