/*
 * Runs the intro tour: a pager with a page indicator is drawn over four stacked background images,
 * one per page. As the user drags, the images are cross-faded, and once scrolling stops only the
 * current page's image stays visible. The user can leave the tour through Facebook login (the
 * token is exchanged through MyOrder, then the home screen opens), through the login or register
 * screens, or through done. Facebook results come back through onActivityResult into the callback
 * manager. Every pause writes the welcome-screen preference flags.
 */
package com.mividex.horica.info.tour;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.horica.R;
import com.viewpagerindicator.CirclePageIndicator;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOToken;

public class TourActivity extends BaseActivity {

    private CirclePageIndicator mIndicator;
    private StaticViewPager mPager;
    /**
     * Indexed by pager position, so slot i must hold the background image for page i.
     */
    private ImageView[] images = new ImageView[4];
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    /**
     * The positionOffsetPixels value from the previous scroll callback; comparing against it tells
     * which way the drag moves.
     */
    int oldvalue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_activity);
        images[0] = (ImageView) findViewById(R.id.tour_imag_1);
        images[1] = (ImageView) findViewById(R.id.tour_imag_2);
        images[2] = (ImageView) findViewById(R.id.tour_imag_3);
        images[3] = (ImageView) findViewById(R.id.tour_imag_4);

        // At start, only the first page's image is visible.
        showImageForPosition(0);
        GAHelper.logScreen(AnalyticsScreenName.TOUR.getName(), this);
        getActionBar().hide();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("email", "public_profile", "user_friends");
        callbackManager = CallbackManager.Factory.create();
        loginButton.setVisibility(View.VISIBLE);
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // If the user refused any requested permission, the Facebook session is logged out
                // and an error is shown instead of going on.
                if (loginResult.getRecentlyDeniedPermissions() != null && loginResult.getRecentlyDeniedPermissions().size() > 0) {
                    LoginManager.getInstance().logOut();
                    TourActivity.this.onError(getString(nl.mividex.lib.R.string.fbgrantpermissionserror));
                } else {
                    // On success, done(null) closes the tour and opens the home screen; any error
                    // message goes to the activity's onError.
                    MyOrder.getInstance().loginWithFacebookToken(loginResult.getAccessToken().getToken(), new Response.Listener<MOToken>() {
                        @Override
                        public void onResponse(MOToken response) {
                            done(null);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TourActivity.this.onError(error.getMessage());
                        }
                    }, TourActivity.this);
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
                TourActivity.this.onError(e.getMessage());
            }
        });

        mPager = (StaticViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.pageIndicator);

        mPager.setmIndicator(mIndicator);

        // The indicator is attached only when the pager already has an adapter.
        if (mPager.getAdapter() != null) {
            mIndicator.setViewPager(mPager);
        }

        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                updateImage(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Receives the scroll state, not a position; the image snaps to the pager's
                // current item only once the state is idle.
                updateImage(state, mPager.getCurrentItem());
            }
        });


    }

    /**
     * Example: the pager settles on page 2 and the state becomes idle, so images[2] gets alpha 1
     * and the other three get 0; other states change nothing.
     */
    public void updateImage(int state, int position) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            showImageForPosition(position);
        }

    }


    /**
     * The tour is finished after the login screen starts, so Back does not return to it.
     */
    public void login(View v) {
        Intent loginIntent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(loginIntent);
        GAHelper.logEvent(AnalyticsEventCategory.TOUR.getName(),
                AnalyticsEventAction.LOGIN.getName(), AnalyticsEventAction.LOGIN.getName(), this);
        finish();
    }


    public void register(View v) {
        Intent registerIntent = new Intent(IntentEnum.ACTION_REGISTER.getActionString());
        registerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(registerIntent);
        GAHelper.logEvent(AnalyticsEventCategory.TOUR.getName(),
                AnalyticsEventAction.REGISTER.getName(), AnalyticsEventAction.REGISTER.getName(), this);
        finish();
    }

    /**
     * Any position outside 0..3 hides all four images.
     */
    private void showImageForPosition(int position) {
        for (int i = 0; i < images.length; i++) {
            if (i != position) {
                images[i].setAlpha(0.0F);
            } else {
                images[i].setAlpha(1.0F);
            }
        }


    }

    /**
     * Cross-fades the background images of the current and the next page while the pager is dragged.
     */

    public void updateImage(int position, float alpha, int positionOffsetPixels) {
        // Example: dragging from page 1 toward page 2 with an offset of 0.25 and the pixel count
        // rising gives images[1] alpha 0.75 and images[2] alpha 0.25. Dragging back sets the same
        // pair of images, guarded so that position+1 stays below 4. When the pixel count has not
        // changed, nothing happens.
        if (positionOffsetPixels > oldvalue) {
            images[position].setAlpha(1.0F - alpha);
            images[position + 1].setAlpha(alpha);
        } else if (positionOffsetPixels < oldvalue && (position + 1) < images.length) {
            images[position + 1].setAlpha(alpha);
            images[position].setAlpha(1.0F - alpha);
        }
        // Saved for the direction check on the next call.
        oldvalue = positionOffsetPixels;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Written on every pause, whether or not the tour was completed; commit writes
        // synchronously.
        SharedPreferences.Editor editor = MOSettingManager.getInstance(this).getUserSharedPreference().edit();
        editor.putBoolean("showWelcomeScreen", false);
        editor.putBoolean("appRunningFirstTime", true);
        editor.commit();
    }

    /**
     * The View parameter is not used, so the Facebook success path can call done(null). The tour
     * closes, and the home screen starts with CLEAR_TOP.
     */
    public void done(View view) {
        finish();
        Intent intent = new Intent(IntentEnum.ACTION_HOME.getActionString());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GAHelper.logEvent(AnalyticsEventCategory.TOUR.getName(),
                AnalyticsEventAction.HAVE_A_LOOK_FIRST.getName(), AnalyticsEventAction.HAVE_A_LOOK_FIRST.getName(), this);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook login callbacks registered in onCreate never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
