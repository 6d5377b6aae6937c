/*
 * Static helpers for an ordering app. They parse price strings typed with either decimal mark into
 * cents or doubles, format amounts and money in the device locale, and map order status words to
 * color resources. They also hash strings with SHA-1, build terms text with clickable links and
 * push one font through a view tree. The status lists are filled lazily on the first color lookup
 * and shared by all later calls. The font is found once by reflection on the application object
 * and then cached in a static field for later applyFonts calls.
 */
package nl.mividex.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.mividex.lib.R;

public final class MyOrderUtils {

	/**
	 * All three lists stay empty until initStatus runs, and getOrderStatusColor treats an empty
	 * error list as the signal to fill them.
	 */
	private static List<String> errorStats                     = new ArrayList<String>(); //statuses shown in the error color
	private static List<String> successStatus              = new ArrayList<String>(); //statuses shown in the success color
	private static List<String> warningStatus      = new ArrayList<String>(); //statuses shown in the in-progress color

	public static boolean isValidEmail(String emailAddress) {
		Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailAddress);
		return matcher.matches();
	}

	/**
	 * @param number input to round to two decimals and format
	 */
	public static String roundNumber(Context context, Double number) {
		// Rounds to two places first because getFormattedValue only sets a minimum of two fraction
		// digits; a negative number yields an empty string, and a null Double throws on unboxing.
		return String.valueOf(getFormattedValue(context, round(number. doubleValue(), 2)));
	}

	/**
	 * Round to certain number of decimals
	 *
	 * @param d
	 *            The number to be rounded.
	 * @param decimalPlace
	 *            The number of decimal places to round
	 * @return The rounded number
	 */
	public static double round(double d, int decimalPlace) {
		if (decimalPlace < 0) {
			throw new IllegalArgumentException();
		}

		// Scales up, rounds half up to a long, then scales back: 1.236 with two places becomes
		// 123.6, then 124, then 1.24.
		long factor = (long) Math.pow(10, decimalPlace);
		long tmp = Math.round(d * factor);
		return (double) tmp / factor;
	}

	// returns the amount in cents
	public static int getAmount(String price) {
		// in case price ends with . or , there needs to be a 0 added,
		// else parsing does not work
		char last = price.isEmpty() ? ' ' : price.charAt(price.length() - 1);

		// An empty string gets a blank last character, skips the padding and then fails to parse,
		// so the result is 0.
		if ((last == '.') || (last == ',')) {
			price = price + "0";
		}

		// use german locale with comma as decimal separator
		price = price.replace('.', ',');
		// Every period has already become a comma, so "12.5" and "12,5" both parse as 12.5 and
		// give 1250; the value passes through float before the times-100 rounding, and a parse
		// failure leaves the amount at 0.
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
		otherSymbols.setDecimalSeparator(',');
		final DecimalFormat decimalFormat = new DecimalFormat("0.##", otherSymbols);

		Number number;
		int amount = 0;

		try {
			number = decimalFormat.parse(price);
			amount = Math.round(number.floatValue() * 100);
		} catch (final Exception e) {
		}

		return amount;
	}

	/**
	 * Entries are upper case because getOrderStatusColor compares them against the upper-cased
	 * status.
	 */
	private static void initStatus() {
		errorStats.clear();
		successStatus.clear();
		warningStatus.clear();

		successStatus.add("SUBMITTED");
		successStatus.add("AUTHORIZED");
		successStatus.add("SUCCEEDED");

		errorStats.add("EXPIRED");
		errorStats.add("ERROR");
		errorStats.add("REFUSED");
		errorStats.add("CANCELLED");
		errorStats.add("FAILED");

		warningStatus.add("PENDING");
		warningStatus.add("REFUNDED");
		warningStatus.add("HANDLING");
	}

	public static int getOrderStatusColor(final String orderStatus, Context mContext) {

		if(errorStats.isEmpty())
			initStatus();

		// A null or empty status gets the error color; otherwise the upper-cased status picks
		// success or in-progress, and anything unlisted falls through to the error color, so
		// "pending" gives orderstatus_inprogress.
		if ( TextUtils.isEmpty(orderStatus) )
			return mContext.getResources().getColor(R.color.orderstatus_error);
		else if(successStatus.contains(orderStatus.toUpperCase())){
			return mContext.getResources().getColor(R.color.orderstatus_success);
		} else if(warningStatus.contains(orderStatus.toUpperCase())){
			return mContext.getResources().getColor(R.color.orderstatus_inprogress);
		} else {
			return mContext.getResources().getColor(R.color.orderstatus_error);
		}
	}

	/**
	 * Uses the same padding and comma handling as getAmount but returns the parsed units as a
	 * double, so "12." gives 12.0 and a parse failure gives 0.0.
	 */
	public static double getLocaleAmount(String price) {
		// in case price ends with . or , there needs to be a 0 added,
		// else parsing does not work
		char last = price.isEmpty() ? ' ' : price.charAt(price.length() - 1);

		if ((last == '.') || (last == ',')) {
			price = price + "0";
		}

		// use german locale with comma as decimal separator
		price = price.replace('.', ',');
		final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);
		otherSymbols.setDecimalSeparator(',');
		final DecimalFormat decimalFormat = new DecimalFormat("0.##", otherSymbols);

		Number number;
		double amount = 0.00;

		try {
			number = decimalFormat.parse(price);
			amount = number.doubleValue();
		} catch (final Exception e) {
		}

		return amount;
	}

	/**
	 * Hashes the bytes of the platform default charset and writes each of the 20 digest bytes as
	 * two lowercase hex digits, giving 40 characters; if SHA-1 is unavailable it returns null.
	 */
	public static String getSha1String(String shaForPhonenumberAndDate) throws UnsupportedEncodingException {
		String sha1 = null;
		try {
		    MessageDigest md = MessageDigest.getInstance("SHA-1");
		    md.update(shaForPhonenumberAndDate.getBytes());

		    byte byteData[] = md.digest();
		    StringBuilder sb = new StringBuilder();
		    for (int i = 0; i < byteData.length; i++) {
		     sb.append(String.format("%02x", byteData[i]));
		    }
		    sha1 = sb.toString();
		   } catch (NoSuchAlgorithmException e) {
		    e.printStackTrace();
		   }
		return sha1;
	}

	/**
	 * Formats only non-negative values with the locale's grouping and at least two fraction
	 * digits, so 1234.5 under a Dutch locale reads 1.234,50; negatives give an empty string.
	 */
	public static String getFormattedValue(Context context, double value) {
		String formattedValue = "";

		if(value >= 0) {
			final Locale currentLocale = context.getResources().getConfiguration().locale;
			DecimalFormat decimalFormatter = (DecimalFormat) DecimalFormat.getInstance(currentLocale);
			decimalFormatter.setMinimumFractionDigits(2);
			formattedValue = decimalFormatter.format(value);
		}
		return formattedValue;
	}

	public static SpannableStringBuilder spannableStringBuilderWithMyOrderTerms(Activity activity){
		return  spannableStringBuilderWithExternalLinks(activity, activity.getString(R.string.newtermsandprivacycheckbox),
				activity.getString(R.string.newtermshyperlink),
				"https://www.vendor.example/terms",
				activity.getString(R.string.newtermsprivacyhyperlink),
				"https://www.vendor.example/privacy_policy");
	}

	public static SpannableStringBuilder spannableStringBuilderWithFbTerms(Activity activity){
          return  spannableStringBuilderWithExternalLinks(activity ,activity.getString(R.string.fbtermsandcondition),
					activity.getString(R.string.fbtermshyperlink),
					"https://www.vendor.example/terms",
					activity.getString(R.string.fbprivacypolicyhyperlink),
					"https://www.vendor.example/privacy_policy");
	}

	public static SpannableStringBuilder spannableStringBuilderWithWirecardTerms(Activity activity){
		return spannableStringBuilderWithExternalLinks(activity, activity.getString(R.string.smartwallettermscheckbox),
				activity.getString(R.string.smartwallettermshyperlink),
				"https://www.vendor.example/terms/wallet_terms_and_conditions.pdf");
	}

	/**
	 * The arguments after text alternate between a link text and its URL. Each pair puts a
	 * browser-opening span on the first case-insensitive match of the link text; a link text not
	 * found in text gets no span, and an unpaired trailing link text is ignored.
	 */
	public static SpannableStringBuilder spannableStringBuilderWithExternalLinks(final Activity activity, String text, String... linkTextsAndURLs){
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(text);

		String currentLinkText = null;

		// arguments alternate between a link text and the URL it opens
		for(final String textOrURL:linkTextsAndURLs){
			// A held link text means this element is its URL; resetting to null afterwards makes
			// the next element start a new pair.
			if(currentLinkText != null){

				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View textView){
						final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(textOrURL));
						activity.startActivity(browserIntent);
					}

				};

				int startIndexOfLink=text.toLowerCase().indexOf(currentLinkText.toLowerCase());
				if(startIndexOfLink!=-1) {
					ssb.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + currentLinkText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				currentLinkText=null;
			}else {
				currentLinkText = textOrURL;
			}
		}
     return ssb ;
	}

	/**
	 * Set on the first applyFonts call whose lookup succeeds; while it stays null, each call with
	 * a context retries the lookup.
	 */
	private static Typeface myOrderTypeFace;

	public static void applyFonts(View view,Context activity) {
		if(myOrderTypeFace == null && activity != null) {
			myOrderTypeFace = (MyOrderUtils.runtimeGet(activity));
		}
		if(myOrderTypeFace != null){
			try {
				// Descends into every child of a group; only TextView leaves receive the font, and
				// one whose typeface already has the same string form is logged and left
				// unchanged.
				if (view instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) view;
					for (int i = 0; i < vg.getChildCount(); i++) {
						View child = vg.getChildAt(i);
						applyFonts(child,activity);
					}
				}else if (view instanceof TextView) {
					if ((((TextView)view).getTypeface() != null) && ((TextView)view).getTypeface().toString().equals(myOrderTypeFace.toString())){
						Log.e("TYPEFACE", "Current: "+ ((TextView)view).getTypeface().toString() + " New: " + myOrderTypeFace.toString() );
					} else {
						((TextView)view).setTypeface(myOrderTypeFace);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// looks up getRegularFont() on the application class or one of its superclasses
	public static Typeface runtimeGet(Context activity)
	{
		// Walks from the application class up through its superclasses. A missing method moves the
		// search to the parent, while any other failure, including a result that is not a
		// Typeface, returns null.
		if(activity != null){
			Class clz = activity.getApplicationContext().getClass();
			while (clz != null)
			{
				try
				{
					Method method = clz.getDeclaredMethod("getRegularFont");
					method.setAccessible(true);
					return (Typeface)method.invoke(activity.getApplicationContext());
				}
				catch (NoSuchMethodException e) { }
				catch (IllegalAccessException e) { return null; }
				catch (InvocationTargetException e) { return null; }
				catch (Exception e) { return null; }
				clz = clz.getSuperclass();
			}
		}
		return null;
	}

	public static String getFormattedMoney(Context context, BigDecimal value, String currency) {
		// A null amount is shown as zero. With no currency code only the number is formatted;
		// otherwise the code's symbol is prefixed with no space, and an unknown code makes
		// Currency.getInstance throw.
		if (value == null) {
			value = BigDecimal.ZERO;
		}

		final Locale currentLocale = context.getResources().getConfiguration().locale;
		final DecimalFormat decimalFormatter = (DecimalFormat) DecimalFormat.getInstance(currentLocale);
		decimalFormatter.setMinimumFractionDigits(2);

		if (TextUtils.isEmpty(currency)) {
			return decimalFormatter.format(value);
		} else {
			return Currency.getInstance(currency).getSymbol() + decimalFormatter.format(value);
		}
	}

	public static String getFormattedMoney(Context context, Double value, String currency) {
		// BigDecimal.valueOf goes through the double's shortest string form, so 0.1 stays 0.1
		// rather than its binary expansion.
		if (value == null) {
			value = 0D;
		}
		return getFormattedMoney(context, BigDecimal.valueOf(value), currency);
	}
}
