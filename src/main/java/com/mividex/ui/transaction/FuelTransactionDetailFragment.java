/*
 * Adds social sharing to the inherited order-history detail screen for fuel receipts. On resume it
 * logs a screen view and a receipt event, and it hides every item in the inherited options menu.
 * When sharing is enabled in the app and for the station set through setStation, onCreateView asks
 * for the user's details in the background. If the user's sharing flag is false, it adds a row of
 * four share buttons under the receipt. Each button logs an analytics event, starts a share flow
 * and calls hideShareOptions, which asks the server to mark the user for a discount and removes
 * the row only when that call succeeds.
 */
package com.mividex.ui.transaction;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.mividex.R;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsEventLabel;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;

import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.model.MOUser;
import nl.mividex.lib.ui.v2.order.history.OrderHistoryDetailsFragment;

public class FuelTransactionDetailFragment extends OrderHistoryDetailsFragment
        implements View.OnClickListener {

    /**
     * The inflated share row; it stays null until the user-details response adds it, and
     * checkWhatsapp and hideShareOptions both expect it to be set.
     */
    private View shareOptions;
    /**
     * Created together with the share row, so it exists before any share button can be tapped;
     * onActivityResult passes it the Facebook dialog result.
     */
    private CallbackManager callbackManager;
    /**
     * Read only in onCreateView, so it must be set before the view is created; a null station
     * means no share row is offered.
     */
    private FuelStation station;

    public FuelStation getStation() {
        return station;
    }

    public void setStation(FuelStation station) {
        this.station = station;
    }

    /**
     * Takes no arguments; the caller has to call setStation on the result before the view is
     * built.
     */
    public static FuelTransactionDetailFragment newInstance() {
        return new FuelTransactionDetailFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so coming back from a share activity logs the screen and the
        // receipt event (empty label) again.
        GAHelper.logScreen(AnalyticsScreenName.FUEL_RECEIPT
                .getName(), getContext());
        GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(),
                AnalyticsEventAction.RECEIPT.getName(), "", getContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs after the superclass has filled the menu, so every inherited action is hidden and
        // the receipt screen shows none.
        if (menu != null) {
            for (int i = 0, size = menu.size(); i < size; i++) {
                MenuItem item;
                item = menu.getItem(i);
                if (item != null)
                    item.setVisible(false);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The code below casts this root to ViewGroup and its first child to LinearLayout, so it
        // depends on that structure in the inherited layout.
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // All three checks must pass; otherwise no request is sent and the row is never added.
        if (MyOrder.getInstance().isSocialSharingActive() && station != null &&
                station.showSocialSharing()) {

            // The response arrives after onCreateView has returned, so the row is added to an
            // already displayed view.
            MyOrder.getInstance()
                    .getUserDetails(new Response.Listener<MOUser>() {
                                        @Override
                                        public void onResponse(MOUser response) {
                                            // The row is only added when the user's social sharing
                                            // flag is false and this screen is still shown.
                                            if (!response.isSocialSharing() && isAdded()) {
                                                LinearLayout scrollLayout = (LinearLayout) ((ViewGroup) view).getChildAt(0);
                                                // Makes the row animate in when it is added and
                                                // animate out when hideShareOptions later sets it to
                                                // GONE.
                                                scrollLayout.setLayoutTransition(new LayoutTransition());
                                                callbackManager = CallbackManager.Factory.create();

                                                // The parent is passed only to supply layout params
                                                // (attachToRoot false); addView then appends the row
                                                // after the existing receipt content.
                                                shareOptions = inflater.inflate(R.layout.fuel_share_layout, scrollLayout, false);
                                                scrollLayout.addView(shareOptions);

                                                // All four buttons share one listener; onClick tells
                                                // them apart by view id.
                                                shareOptions.findViewById(R.id.sharefb).setOnClickListener(FuelTransactionDetailFragment.this);
                                                shareOptions.findViewById(R.id.sharetwitter).setOnClickListener(FuelTransactionDetailFragment.this);
                                                shareOptions.findViewById(R.id.sharelinkedin).setOnClickListener(FuelTransactionDetailFragment.this);
                                                shareOptions.findViewById(R.id.sharewhatsapp).setOnClickListener(FuelTransactionDetailFragment.this);

                                                // Must run after the listeners are set, because it
                                                // clears the listener of the disabled button.
                                                checkWhatsapp();

                                            }
                                        }
                                    },
                            new Response.ErrorListener() {
                                // Errors are ignored, so on a failed request the receipt simply
                                // shows no share row.
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            }, getContext());
        }

        return view;
    }

    /**
     * If no activity in the target package can handle a bare package-only intent, it swaps the
     * sharewhatsapp button to the disabled icon, removes its click listener and dims it to 0.7
     * alpha.
     */
    private void checkWhatsapp() {
        Intent whatsappIntent = new Intent();
        whatsappIntent.setPackage("com.whatsapp");
        if (!doesPackageExist(whatsappIntent)) {
            ImageView wa = (ImageView) shareOptions.findViewById(R.id.sharewhatsapp);
            wa.setImageResource(R.drawable.ic_whatsapp_disabled);
            wa.setOnClickListener(null);
            wa.setAlpha(0.7f);
        }
    }

    /**
     * Returns true on the first matching activity whose package name starts with the intent's
     * package. As a side effect it makes the intent explicit by setting that activity's class.
     * Because matching is by prefix, an intent package "com.example" also accepts an activity from
     * "com.example.beta".
     */
    private boolean doesPackageExist(Intent toCheck) {
        boolean resolved = false;

        PackageManager pm = getContext().getPackageManager();
        // MATCH_DEFAULT_ONLY limits the result to activities that accept the default category,
        // which is how an implicit startActivity resolves.
        List<ResolveInfo> resolvedInfoList = pm.queryIntentActivities(toCheck, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resolvedInfoList) {
            if (resolveInfo.activityInfo.packageName.startsWith(toCheck.getPackage())) {
                toCheck.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                resolved = true;
                break;
            }
        }
        return resolved;
    }

    @Override
    public void onClick(View v) {
        // Each branch first logs a share event with its own label, then starts its share flow.
        if (v.getId() == R.id.sharefb) {
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(),
                    AnalyticsEventAction.SHARE.getName(), AnalyticsEventLabel.FACEBOOK.getName(),
                    getContext());

            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://www.fuel-share.example/tanken"))
                    .build();

            // The dialog is tied to this fragment, so its result is delivered to this fragment's
            // onActivityResult.
            ShareDialog dialog = new ShareDialog(this);

            // Success, cancel and error all call hideShareOptions, so any outcome of the dialog
            // triggers the discount request. The 1337 passed here must match the request code
            // checked in onActivityResult.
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
            }, 1337);

            // If the dialog cannot show link content, hideShareOptions is still called, so the
            // discount request is sent without a share.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                dialog.show(content);
            } else {
                hideShareOptions();
            }

        } else if (v.getId() == R.id.sharetwitter) {
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(),
                    AnalyticsEventAction.SHARE.getName(), AnalyticsEventLabel.TWITTER.getName(),
                    getContext());
            // Called before the share activity starts, so the discount request does not depend on
            // the user actually posting.
            hideShareOptions();
            String shareText = "http://www.fuel-share.example/tanken";

            Intent  shareIntent, twitterIntent;
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setPackage("com.twitter.android");

            // The class name that this check sets on shareIntent is not used; twitterIntent sets
            // its own explicit activity below.
            if (doesPackageExist(shareIntent)) {
                twitterIntent = new Intent(android.content.Intent.ACTION_SEND);
                twitterIntent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
                twitterIntent.setType("text/*");
                twitterIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
                // When the app is absent, the share URL is appended to the web intent address as
                // is and opened with a VIEW intent.
                String tweetUrl = "https://twitter.com/intent/tweet?url=" + shareText;
                Uri uri = Uri.parse(tweetUrl);
                twitterIntent = new Intent(Intent.ACTION_VIEW, uri);
            }

            startActivity(twitterIntent);
        } else if (v.getId() == R.id.sharelinkedin) {
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(),
                    AnalyticsEventAction.SHARE.getName(), AnalyticsEventLabel.LINKEDIN.getName(),
                    getContext());
            hideShareOptions();
            // Opens the share page with the fixed URL in its query; the system picks whichever app
            // handles the link.
            Uri uri = Uri.parse("https://www.linkedin.com/shareArticle?mini=true&url=http://www.fuel-share.example/tanken");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (v.getId() == R.id.sharewhatsapp) {
            GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(),
                    AnalyticsEventAction.SHARE.getName(), AnalyticsEventLabel.WHATSAPP.getName(),
                    getContext());
            hideShareOptions();
            // This branch only runs when checkWhatsapp found the package, since it removes this
            // button's listener otherwise.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "http://www.fuel-share.example/tanken");
            sendIntent.setType("text/plain"); //you need this to know what sort of file you are sending
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        }
    }

    /**
     * Every share branch calls this. The row is hidden only after the server accepts the discount
     * request; the change is animated by the LayoutTransition set on its parent.
     */
    private void hideShareOptions() {
        ApiManager.getInstance().getAuthDAO().markUserForDiscount(
                // Listener
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        shareOptions.setVisibility(View.GONE);
                    }
                },
                // Error listener: shows the error and keeps the row for the next share
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                    }
                },
                getContext()
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Facebook request code goes to the callback manager, which feeds the dialog
        // callbacks; every other result goes to the superclass.
        if (requestCode == 1337) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
