/*
 * Shows the screen that follows a fueling session, built from the order held by
 * FuelCheckoutManager: a blurred station photo as background, a summary of volume, amounts and
 * discount, and a path animation. On the first layout pass it reveals the first view and starts
 * the animation; when the animation ends the second view appears, and user details fetched through
 * MyOrder decide whether the share buttons are shown. Each share button logs an analytics event,
 * opens a share target and calls hideShareOptions, which hides the buttons only after the server
 * accepts the discount marking. The result of the Facebook share dialog comes back through
 * onActivityResult into callbackManager, so both places must use the same request code.
 */
package com.mividex.mofuel;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsEventLabel;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.CoreUtils;
import com.mividex.mofuel.view.FadeDrawable;
import com.mividex.mofuel.view.PathView;
import com.squareup.picasso.Picasso;

import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MOUser;

public class FuelShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once from the checkout singleton in onCreate; the summary, background and sharing check
     * all come from it.
     */
    private FuelOrder fuelOrder;
    /**
     * Created before any share dialog registers on it; onActivityResult forwards the dialog's
     * result to it.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fuelOrder = FuelCheckoutManager.getInstance().getFuelOrder();
        // Must precede setContentView, as the window feature cannot be requested after content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        callbackManager = CallbackManager.Factory.create();


        setContentView(R.layout.activity_fuel_share);

        // The download runs through downloadImage, so the layout shows its own drawable until the
        // blurred photo fades in.
        loadFuelStationBackground((ImageView) findViewById(R.id.background), fuelOrder.getStation());

        final View closeButton = findViewById(R.id.fuel_station_close);
        closeButton.setOnClickListener(this);

        final PathView pathView = (PathView) findViewById(R.id.pathAnimation);
        pathView.setListener(new PathView.PathViewAnimationListener() {
            @Override
            public void animationEnded() {
                // The second view appears first; the share options may follow once the user
                // details arrive.
                findViewById(R.id.viewToAdd).setVisibility(View.VISIBLE);
                MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {
                    @Override
                    public void onResponse(MOUser response) {
                        // Share buttons appear only when the user has not shared yet, sharing is
                        // active in MyOrder, and the station allows it; a failed request passes to
                        // the null error listener and leaves them hidden.
                        if (!response.isSocialSharing() && MyOrder.getInstance().isSocialSharingActive() && fuelOrder.getStation().showSocialSharing()) {
                            findViewById(R.id.shareOptions).setVisibility(View.VISIBLE);
                        }
                    }
                }, null, FuelShareActivity.this);
            }
        });

        // The first global layout is when views have their sizes, so the path animation is started
        // there.
        closeButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call so init runs only once;
                        // before Jelly Bean the older method name is the only one available.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            closeButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            closeButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        findViewById(R.id.firstView).setVisibility(View.VISIBLE);
                        pathView.init();
                    }
                });


        LinearLayout animationContainer = (LinearLayout) findViewById(R.id.animationContainer);
        animationContainer.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                if (view.getId() == R.id.firstView) {

                } else if (view.getId() == R.id.viewToAdd) {

                }
            }
        });


        TextView result = (TextView) findViewById(R.id.result_label);
        // Refund is the paid amount minus the delivered amount plus the discount; for example
        // amount 5000, delivery 4250 and discount 300 give 1050, and dividing by 100 formats as
        // "10.50".
        Double refund = (fuelOrder.getAmount() - fuelOrder.getDeliveryAmount()) + fuelOrder.getDiscountAmount();
        // String.format uses the default locale, so the decimal separator follows the device
        // language.
        String refString = String.format("%.2f", refund / 100);
        String volume = String.format("%.2f", (Double.parseDouble(fuelOrder.getDeliveryVolume()) / 1000));
        String delivery = String.format("%.2f", (fuelOrder.getDeliveryAmount() / 100));
        String discount = String.format("%.2f", (fuelOrder.getDiscountAmount() / 100));
        // A positive discount picks the four-argument text; otherwise the three-argument text
        // without a discount figure is used.
        if (fuelOrder.getDiscountAmount() > 0) {
            result.setText(getString(R.string.fuelingdoneresult, volume, delivery, discount, refString));
        } else {
            result.setText(getString(R.string.fuelingdoneresultnodiscount, volume, delivery, refString));
        }

        findViewById(R.id.show_receipt).setOnClickListener(this);
        findViewById(R.id.sharefb).setOnClickListener(this);
        findViewById(R.id.sharetwitter).setOnClickListener(this);
        findViewById(R.id.sharelinkedin).setOnClickListener(this);
        // All share listeners are set first so that checkWhatsapp can then remove the one for an
        // app that is not installed.
        findViewById(R.id.sharewhatsapp).setOnClickListener(this);

        //Check if Whatsapp is installed
        checkWhatsapp();
        GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.SESSION_FINISHED.getName(), "", this);
    }

    /**
     * When no activity in that package resolves, the icon is swapped for a disabled one, dimmed to
     * 0.7 alpha and made unclickable.
     */
    private void checkWhatsapp() {
        Intent intent = new Intent();
        intent.setPackage("com.whatsapp");
        if (!doesPackageExist(intent)) {
            ImageView wa = (ImageView) findViewById(R.id.sharewhatsapp);
            wa.setImageResource(R.drawable.ic_whatsapp_disabled);
            wa.setOnClickListener(null);
            wa.setAlpha(0.7f);
        }
    }

    /**
     * Download an image from the given remote url and hand the resulting Bitmap to the listener.
     *
     * @param useScreenDimensions to adjust the image to the local screen size.
     * @param url                 to download image from.
     * @param mContext            context used by the image loader.
     * @param listener            to notify once the download has finished or failed.
     * @return DataLoader
     */
    public DataLoader downloadImage(final boolean useScreenDimensions, final String url, final Context mContext, final DataLoadListener listener) {

        // The bitmap is requested at 150 by 150 unless useScreenDimensions is set, in which case
        // the full display size in pixels is used, for example 1080 by 1920.
        DataLoader loader = new DataLoader() {
            @Override
            public Object doDBCall() {

                Bitmap bitmap = null;
                int width = 150;
                int height = 150;
                try {

                    if (useScreenDimensions) {
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        width = size.x;
                        height = size.y;
                    }


                    bitmap = ImageLoader.getInstance(mContext).getBitmap(url, width, height);
                } catch (Exception e) {
                    // Any exception leaves the bitmap null and records its message, which
                    // onPostExecute uses to pick onError over onDataLoad.
                    errorMessage = e.getMessage();
                }


                return bitmap;
            }

            @Override
            protected void onPostExecute(Object result) {
                // With a null listener the result is dropped silently.
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        // The loader is returned to the caller, though loadFuelStationBackground ignores it.
        loader.executeAsync();

        return loader;

    }


    /**
     * If available, load a fuelstation backgroundimage.
     *
     * @param view        ImageView to add the downloaded image to.
     * @param fuelStation object holding the image url.
     */
    private void loadFuelStationBackground(final ImageView view, FuelStation fuelStation) {
        // Only the first media titled "photo" is downloaded; the break stops after it, and a
        // station without media keeps the default background.
        if (fuelStation.getMedias() != null) {
            for (Media media : fuelStation.getMedias()) {
                if (media.getTitle().equals("photo")) {
                    downloadImage(true, media.getUrl(), view.getContext(), new DataLoadListener() {
                        @Override
                        public void onDataLoad(Object result) {
                            if (result != null) {
                                Bitmap bitmap = (Bitmap) result;
                                // The photo is blurred with radius 14 and then darkened, so the
                                // text above it stays readable.
                                bitmap = CoreUtils.blurImage(view.getContext(), bitmap, 14);
                                bitmap = CoreUtils.overlayWithBlack(bitmap);
                                // The current drawable becomes the placeholder so FadeDrawable
                                // fades from it to the new bitmap.
                                FadeDrawable.setPlaceholder(view, view.getDrawable());
                                FadeDrawable.setBitmap(view, view.getContext(), bitmap, Picasso.LoadedFrom.NETWORK, false, false);
                                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }

                        @Override
                        public void onError(Object o) {

                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fuel_station_close) {
            //Close fueling
            finish();
        } else if (v.getId() == R.id.show_receipt) {
            //Show the transaction details
            Intent intent = new Intent(IntentEnum.ACTION_TRANSACTION.getActionString());
            // The transaction screen gets this activity's extras unchanged.
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
        } else if (v.getId() == R.id.sharefb) {
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.SHARE.getName(), AnalyticsEventLabel.FACEBOOK.getName(), this);
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("https://www.fuelshare.example/tanken"))
                    .build();
            ShareDialog dialog = new ShareDialog(this);
            // This request code must equal the one checked in onActivityResult, or the dialog
            // result never reaches callbackManager.
            int SHARE_ID = 1337;
            // Success, cancel and error all end in hideShareOptions, so any outcome requests the
            // discount marking.
            dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    hideShareOptions();
                }

                @Override
                public void onCancel() {
                    hideShareOptions();
                }

                @Override
                public void onError(FacebookException error) {
                    hideShareOptions();
                }
            }, SHARE_ID);
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                dialog.show(content);
            } else {
                // When the dialog cannot be shown, the discount marking is still requested.
                hideShareOptions();
            }

        } else if (v.getId() == R.id.sharetwitter) {
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.SHARE.getName(), AnalyticsEventLabel.TWITTER.getName(), this);
            hideShareOptions();
            String shareText = "http://www.fuelshare.example/tanken";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.twitter.android");
            Intent intent;
            // If an activity in that app resolves, an explicit text share is sent to it; otherwise
            // the tweet web intent opens in a browser with the link as the url parameter.
            if (doesPackageExist(shareIntent)) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
                String tweetUrl = "https://twitter.com/intent/tweet?url=" + shareText;
                Uri uri = Uri.parse(tweetUrl);
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            startActivity(intent);
        } else if (v.getId() == R.id.sharelinkedin) {
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.SHARE.getName(), AnalyticsEventLabel.LINKEDIN.getName(), this);
            hideShareOptions();
            Uri uri = Uri.parse("https://www.linkedin.com/shareArticle?mini=true&url=http://www.fuelshare.example/tanken");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (v.getId() == R.id.sharewhatsapp) {
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.SHARE.getName(), AnalyticsEventLabel.WHATSAPP.getName(), this);
            // Reachable only when the app is installed, because checkWhatsapp removes this
            // listener otherwise.
            hideShareOptions();
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.fuelshare.example/tanken");
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        }
    }

    /**
     * Queries default activities for the intent and returns true for the first whose package name
     * starts with the intent's package; as a side effect it sets that activity as the intent's
     * explicit class, and an empty result returns false.
     */
    private boolean doesPackageExist(Intent intent) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean resolved = false;
        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith(intent.getPackage())) {
                intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                resolved = true;
                break;
            }
        }
        return resolved;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results carrying the share dialog's request code are forwarded to callbackManager.
        int SHARE_ID = 1337;
        if (requestCode == SHARE_ID) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void hideShareOptions() {
        // shareOptions is hidden only once the server accepts the discount marking. A failed
        // request shows its error and leaves the options, so the next share tries again.
        ApiManager.getInstance().getAuthDAO().markUserForDiscount(new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                findViewById(R.id.shareOptions).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(error.getMessage());
            }
        }, FuelShareActivity.this);
    }
}
