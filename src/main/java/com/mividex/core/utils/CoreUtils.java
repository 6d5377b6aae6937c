package com.mividex.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.mividex.core.Location.LocationService;
import com.mividex.core.R;
import com.mividex.core.api.utils.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CoreUtils class for common core utility method not specific to any data types.
 */
public final class CoreUtils {

    /**
     * Returned as "0" by the comma-split helpers when no usable comma is found. It is public and
     * mutable, so changing it alters their fallback.
     */
    public static int LOCATION_DEFAULT = 0;


    public static final String DATE_FORMAT_1 = "yyyy-MM-dd";

    /**
     * Same as the date helper: null or unparsable input is returned unchanged.
     */
    public static String formateDateType_1(String date){
        try{
            SimpleDateFormat originalFormat = new SimpleDateFormat(DATE_FORMAT_1, Locale.getDefault());
            Date mDate = originalFormat.parse(date);
            return new SimpleDateFormat("EEEE dd MMMM yyyy", Locale.getDefault()).format(mDate);
        }catch (Exception e){
            return date;
        }

    }

    /**
     * Copies pixels through ARGB ints into an ARGB_8888 bitmap, the 4-byte layout matching the
     * U8_4 blur element. The buffer holds width*height ints, e.g. 1000x1000 needs about 4 MB.
     */
    private static Bitmap RGB565toARGB888(Bitmap img) throws Exception {
        int numPixels = img.getWidth() * img.getHeight();
        int[] pixels = new int[numPixels];

        //Get pixels.  Each int is the color values for one pixel.
        img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

        //Create a Bitmap of the appropriate format.
        Bitmap result = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);

        //Set RGB pixels.
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

    @SuppressLint("NewApi")
    public static Bitmap blurImage(Context mContext, Bitmap smallBitmap, int radius) {
        try {
            // On failure the original bitmap is blurred as-is, whatever its config.
            smallBitmap = RGB565toARGB888(smallBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap bitmap = Bitmap.createBitmap(smallBitmap.getWidth(), smallBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript renderScript = RenderScript.create(mContext);

        Allocation blurInput = Allocation.createFromBitmap(renderScript, smallBitmap);
        Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));
        blur.setInput(blurInput);
        blur.setRadius(radius); // radius must be 0 < r <= 25
        blur.forEach(blurOutput);

        // The result is only in the output allocation until copied back, and must be copied before
        // destroy releases the context.
        blurOutput.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;

    }

    /**
     * Draws onto the passed bitmap in place, so it must be mutable; the same instance is returned.
     * Alpha 102 of 255 is about 40% black.
     */
    public static Bitmap overlayWithBlack(Bitmap bitmap)
    {
        Canvas canvas = new Canvas(bitmap);
        Paint backPanel = new Paint();
        backPanel.setARGB(102, 0, 0, 0);
        canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), backPanel);
        return bitmap;
    }

    public static ArrayList<String> removeDuplicate(List<String> arrayList) {
        // LinkedHashSet keeps first-occurrence order: [a, b, a] becomes [a, b].
        Set<String> filterList = new LinkedHashSet<>(arrayList);
        return new ArrayList<>(filterList);
    }

    /**
     * Convert set of string to list of Strings
     *
     * @param value set of string.
     * @return List of values
     */
    public static List<String> convertSetToListString(Set<String> value) {
        // A null set returns null, not an empty list.
        List<String> list = null;
        if (value != null) {
            List<String> tempList = new ArrayList<>(value);
            list = removeEmptyItem(tempList);
        }
        return list;
    }
    /**
     * Remove empty items from list.
     *
     * @param tempList passed list
     * @return list.
     */
    public static List<String> removeEmptyItem(List<String> tempList) {
        List<String> newList = new ArrayList<>();
        for (String tempString : tempList) {
            // Drops null and empty strings; whitespace-only entries are kept.
            if (!("".equalsIgnoreCase(tempString)) && !TextUtils.isEmpty(tempString)) {
                newList.add(tempString);
            }
        }
        return newList;
    }


    public static Calendar getCurrentCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("CET"));
    }

    public static Date getCurrentDate() {
        return getCurrentCalendar().getTime();
    }

    /**
     * Get current hour plus one.
     */
    public static String getHours() {
        Calendar cal = getCurrentCalendar();
        cal.add(Calendar.HOUR_OF_DAY, 1);
        // Pads any string that is not exactly two characters, e.g. "7" becomes "07".
        return getHourDigit(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
    }

    /**
     * Get current minute.
     */
    public static String getMinutes() {
        return getHourDigit(String.valueOf(getCurrentCalendar().get(Calendar.MINUTE)));
    }

    /**
     * Get string formatted as double digit time.
     *
     * @param digit hours or minutes in single digit format.
     */
    public static String getHourDigit(String digit) {
        if (digit.length() != 2)
            return "0" + digit;
        else
            return digit;
    }

    /**
     * Method to return instance of LocationService after initializing it.
     * @return instance of LocationService.
     */
    public static synchronized LocationService getLocationService() {
        // Created lazily on first access. Synchronized so that concurrent first callers share one
        // instance.
        if (locationService == null) {
            locationService = new LocationService();
        }
        return locationService;
    }

    /**
     * @param currentLatitude  current latitude
     * @param currentLongitude current longitude
     * @param destinationLatitude  destination
     * @param destinationLongitude destination
     * @return distance between destinations
     */
    public static float getDistance(double currentLatitude, double currentLongitude, double destinationLatitude, double destinationLongitude) {
        Location locationA = new Location("locationA");
        Location locationB = new Location("locationB");
        locationA.setLatitude(currentLatitude);
        locationA.setLongitude(currentLongitude);
        locationB.setLatitude(destinationLatitude);
        locationB.setLongitude(destinationLongitude);
        // distanceTo returns metres; times 0.001 gives kilometres, e.g. 2500 m becomes 2.5.
        return (float) ((double) locationA.distanceTo(locationB) * 0.001);
    }

    /**
     * Argument order is lat1, lat2, lon1, lon2, then the two elevations in metres. Great-circle
     * metres are combined with height by Pythagoras, e.g. 3000 m flat and 4000 m height give 5000
     * m.
     */
    public static double getHaversineDistance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
        final double R = 6371; // Radius of the earth
        Double latDistance = Math.toRadians(lat2 - lat1);
        Double lonDistance = Math.toRadians(lon2 - lon1);
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // R is in kilometres, so times 1000 gives metres.
        double distance = R * c * 1000; // convert to meters

        double height = el1 - el2;
        distance = Math.pow(distance, 2) + Math.pow(height, 2);

        return Math.sqrt(distance);
    }
    /**
     * @param mContext       {@link Context}
     * @param currencySymbol currency symbol
     * @return currency sign
     */
    public static String getCurrencySymbol(Context mContext, String currencySymbol) {
        // The euro sign is used for null or empty input, the U+FFFD replacement character or
        // "EUR". With a null context the input is returned as given, possibly null.
        return (mContext != null) && (TextUtils.isEmpty(currencySymbol) ||
                currencySymbol.equalsIgnoreCase("\uFFFD")
                || currencySymbol.equalsIgnoreCase("EUR")) ? mContext.getString(R.string.eurosign) : currencySymbol;
    }

    /**
     * split string and return value after comma.
     * @param address string provided.
     * @return String
     */
    public static String afterCommaString(String address) {
        String afterComma;
        if (TextUtils.isEmpty(address)) {
            afterComma = null;
        } else {
            int index = address.lastIndexOf(',');
            // Splits at the last comma: "52.1,4.3" gives "4.3". No comma, a leading comma or a
            // trailing comma yields "0".
            afterComma = ((index > 0) && (index != address.length() - 1)) ? address.substring(index + 1, address.length())
                    : String.valueOf(LOCATION_DEFAULT);
        }
        return afterComma;
    }

    /**
     * split string and return value before comma.
     * @param address string provided.
     * @return String
     */
    public static String beforeCommaString(String address) {
        String beforeComma;
        if (TextUtils.isEmpty(address)) {
            beforeComma = null;
        } else {
            int index = address.lastIndexOf(',');
            // "52.1,4.3" gives "52.1", with the same "0" fallback as afterCommaString.
            beforeComma = ((index > 0) && (index != address.length() - 1)) ? address.substring(0, index)
                    : String.valueOf(LOCATION_DEFAULT);
        }
        return beforeComma;
    }

    /**
     * @param price value
     * @return string of price as round value
     */
    public static String roundNumber(Double price) {
        // Not padded: 2.718 gives "2.72" and 3.0 gives "3.0".
        return String.valueOf(round(price, 2));
    }

    /**
     * @param value value
     * @param places decimal places
     * @return decimal value
     */
    public static double round(double value, int places) {
        if (places < 0) {
            throw new IllegalArgumentException();
        }

        // 2.718 with 2 places: factor 100, 271.8 rounds to 272, giving 2.72. A product beyond long
        // range saturates in Math.round.
        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);
        return (double) tmp / factor;
    }

    public static Spanned priceFormat(Context context, String currency, String price) {

        Spanned value = null;
        // price must be non-null. "12.5" shows cents "50" and "12" shows "00". More than one dot
        // returns null, and more than two decimals are shown unchanged.
        String[] amount = price.split("\\.");

        if (amount != null && amount.length > 0) {
            if (amount.length == 1) {
                value = Html.fromHtml(CoreUtils.getCurrencySymbol(context, currency) + amount[0]+ getCurrencySeperatorByLocale() + "<sup><small>" + "00" + "</small></sup>");
            } else if(amount.length == 2){
                if(amount[1].length() == 1){
                    amount[1] = amount[1]+"0";
                }
                value = Html.fromHtml(CoreUtils.getCurrencySymbol(context, currency) + amount[0]+getCurrencySeperatorByLocale() + "<sup><small>" + amount[1] + "</small></sup>");
            }
        }
        return value;
    }

    /**
     * Format float number to Spanned.
     * @param price String number
     * @return Spanned value.
     */
    public static Spanned numberFormat(Context context, String price) {

        Spanned value = null;
        // Same splitting rules as priceFormat, without a currency symbol.
        String[] amount = price.split("\\.");

        if (amount != null && amount.length > 0) {
            if (amount.length == 1) {
                value = Html.fromHtml( amount[0]+getCurrencySeperatorByLocale() + "<sup><small>" + "00" + "</small></sup>");
            } else if(amount.length == 2){
                if(amount[1].length() == 1){
                    amount[1] = amount[1]+"0";
                }
                value = Html.fromHtml(amount[0] +getCurrencySeperatorByLocale() + "<sup><small>" + amount[1] + "</small></sup>");
            }
        }
        return value;
    }

    /**
     * returns the currency seperator for price formatting.
     * If default locale is 'en' then returns '.' as the seperator, returns
     * ',' otherwise.
     * @return currency seperator.
     */
    public static String getCurrencySeperatorByLocale(){
        // Only "en" gets "."; every other language, "nl" included, gets ",".
        return Locale.getDefault().getLanguage().equals("en") ? "." : Locale.getDefault().getLanguage().equalsIgnoreCase("nl") ? "," : ",";
    }

    /**
     * The upper bound (inclusive) of the range that the random number is returned from.
     */
    private static final int RANDOM_NUMBER_LIMIT = 10000;
    /**
     * Method to generate a random number.
     *
     * @return random number.
     */
    public static int generateRandomNumber() {
        Random rand = new Random();
        int min = 0;
        // The range is 0 to 10000 inclusive; a new Random is built on each call.
        return  (rand.nextInt(RANDOM_NUMBER_LIMIT + 1) + min);
    }

    public static Address getCurrentLocationAddress(Activity activity) {
        // Returns null when no geocoder backend exists, when there are no results or on
        // IOException. The first result for the location service's stored coordinates is used.
        if (Geocoder.isPresent()) {
            if(getLocationService() != null)
            try {
                Geocoder gc = new Geocoder(activity, Locale.getDefault());
                List<Address> addressess = gc.getFromLocation(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), 1);
                if (addressess != null && !addressess.isEmpty()) {
                    return addressess.get(0);
                }
            } catch (IOException e) {
                Log.e(CoreUtils.class.getName(),e.getMessage());
            }
        }
        return null;
    }

    /**
     * Draws a disc, then SRC_IN keeps source pixels only where the disc is, leaving the rest
     * transparent. The radius uses width only, so a non-square bitmap is clipped by its width.
     */
    public static Bitmap getCroppedBitmap(Bitmap sbmp) {
        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(), sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        canvas.drawCircle(sbmp.getWidth() / 2 + 0.7f, sbmp.getHeight() / 2 + 0.7f,
                sbmp.getWidth() / 2 + 0.1f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;
    }

    /**
     * The default LocationService instance that will be reused throughout the app. Note that
     * it's created and it's initialized the first time it's accessed, not when the class
     * containing it is initialized.
     */
    private static LocationService locationService = null;

    private static AtomicBoolean isRunningTest;

    /**
     * A check to indicate if the app is running test
     *
     * @return true if the app is running a test, of false otherwise
     */
    public static synchronized boolean isRunningTest(){
        // Checked once and then cached; true when the Espresso class is on the classpath.
        if(null == isRunningTest){
            boolean istest = false;
            try{
                Class.forName("android.support.test.espresso.Espresso");
                istest = true;
            } catch(ClassNotFoundException e) {
                istest = false;
            }
            isRunningTest = new AtomicBoolean(istest);
        }
        return isRunningTest.get();
    }
}
