/*
 * Presents a screen inviting the user to sign in to the mobility app, passing a refresh token
 * along when possible. On each resume it shows a progress dialog and requests user details.
 * Success and failure both lead to the same reveal, which fades the content in and then plays the
 * Lottie animation. The button opens a deep link restricted to the mobility package, and the
 * activity finishes only if that link could be started.
 */
package com.mividex.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOUser;
import nl.mividex.lib.ui.v2.MOBaseActivity;

public class MOTokenExportActivity extends MOBaseActivity {

    private View content;
    private LottieAnimationView animationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motoken_export);
        getActionBar().hide();

        Button button = findViewById(R.id.goButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGoApp();
            }
        });
        button.setText(Html.fromHtml(getString(R.string.login_on_the_go)));


        TextView explanation = findViewById(R.id.explanation);
        // The bold font is loaded from assets on every create and applied together with the bold
        // style flag.
        Typeface myo = Typeface.createFromAsset(getAssets(), "fonts/MYO-Bold.ttf");
        explanation.setTypeface(myo, Typeface.BOLD);

        content = findViewById(R.id.content);
        animationView = findViewById(R.id.lottie_animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning from the other app repeats the details request
        // and the reveal.
        showProgressDialog();

        MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {
            @Override
            public void onResponse(MOUser response) {
                showContent();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showContent();
            }
        }, this);
    }

    /**
     * Alpha is reset to 0 first so a repeated call fades in from transparent again; the Lottie
     * animation plays only after the 300 ms fade ends.
     */
    private void showContent() {
        dismissProgressDialog();
        content.setAlpha(0);
        content.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                content.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                animationView.playAnimation();
            }
        }).start();
    }

    private void openGoApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myorder-mobility-link://loginFromMyOrder"));
        // Limiting the intent to this package means that when the app is missing, startActivity
        // throws ActivityNotFoundException instead of offering other handlers.
        intent.setPackage("com.mividex.mobility");

        // The refresh token is added only when both the token and its refresh token exist and that
        // app is signed as this one is; otherwise the link is sent without it.
        if (MyOrder.getInstance().getMOToken()!=null && MyOrder.getInstance().getMOToken().getRefreshToken()!=null
                && getPackageManager().checkSignatures(getPackageName(), "com.mividex.mobility") == PackageManager.SIGNATURE_MATCH) {
            intent.putExtra("token", MyOrder.getInstance().getMOToken().getRefreshToken());
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Returning here skips finish, which leaves this screen open when the link cannot be
            // handled.
            return;
        }
        finish();
    }
}
