/*
 * Robolectric tests that open each entry of the info screen on a started home activity and check
 * what the opened fragment shows, mostly the URL its WebView last loaded. The open helper always
 * returns to the info screen first, then clicks one button and waits until the content frame holds
 * the expected fragment class. Because of this, the calls within a test can come in any order. The
 * content helper reads whatever fragment currently fills the content frame, and every wait polls
 * it.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.horica.info.AboutFragment;
import com.mividex.horica.info.FAQFragment;
import com.mividex.horica.info.HelpFragment;
import com.mividex.horica.info.InfoFragment;
import com.mividex.horica.info.MerchantTermsFragment;
import com.mividex.horica.info.policy.PolicyFragment;
import com.mividex.horica.info.policy.PolicyItemFragment;
import com.mividex.ui.MyOrderActivity;
import com.mividex.ui.slidingmenu.MyOrderMenuFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;

public class InfoTest extends AppTestBase {

    @Test
    public void infoMenuOpensHelpdeskAboutPrivacyFaqAndMerchantTerms() {
        MyOrderActivity main = startHome();
        open(main, R.id.help_desk, HelpFragment.class);
        open(main, R.id.about_app, AboutFragment.class);
        // The version label must end with the version name followed by the code in parentheses.
        assertTrue(((TextView) main.findViewById(R.id.txt_app_version_name)).getText().toString().endsWith("7.15(640)"));
        open(main, R.id.faq, FAQFragment.class);
        assertEquals("https://www.shop.example/faq", shadowOf((WebView) main.findViewById(R.id.wv_faq)).getLastLoadedUrl());
        open(main, R.id.moreinfoMerchant, MerchantTermsFragment.class);
        // The merchant terms page is served by the test server, so the expected URL is built from
        // the server's base URL.
        assertEquals(server().getBaseUrl() + "static-info-server/our-merchants",
                shadowOf((WebView) main.findViewById(R.id.wv_merchant_info)).getLastLoadedUrl());
        open(main, R.id.privacy, PolicyFragment.class);
        ListView policies = main.findViewById(R.id.policy_list);
        // Position 1 of the policy list opens a PolicyItemFragment, which uses the wv_faq WebView
        // id and loads the terms page into it.
        policies.performItemClick(null, 1, 0);
        idleUntil("the document", () -> content(main) instanceof PolicyItemFragment);
        assertEquals("https://www.shop.example/terms", shadowOf((WebView) main.findViewById(R.id.wv_faq)).getLastLoadedUrl());
    }

    @Test
    public void merchantTermsSharedToTheInstalledMailApp() {
        // A single mail activity is registered for plain-text sends before the home screen starts,
        // so the share can resolve to that package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND)
                .setType("text/plain"), ShadowResolveInfo.newResolveInfo("Mail", "com.example.mail", "com.example.mail.Compose"));
        MyOrderActivity main = startHome();
        open(main, R.id.moreinfoMerchant, MerchantTermsFragment.class);
        main.findViewById(R.id.share_terms).performClick();
        // The started intent wraps the real share in EXTRA_INTENT, as a chooser does, and the
        // inner intent is pinned to the mail package with the terms URL as its text.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", share.getPackage());
        assertEquals(server().getBaseUrl() + "static-info-server/our-merchants", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    /**
     * The wait is labelled with the screen's simple class name, so a timeout reports which
     * fragment never appeared.
     */
    private void open(MyOrderActivity main, int button, Class<? extends Fragment> screen) {
        main.changeFragment(new android.content.Intent(MyOrderMenuFactory.ACTION_INFO));
        idleUntil("the info screen", () -> content(main) instanceof InfoFragment);
        main.findViewById(button).performClick();
        idleUntil(screen.getSimpleName(), () -> screen.isInstance(content(main)));
    }

    /**
     * Returns null while nothing fills the content frame, and the instanceof checks on it are then
     * simply false.
     */
    private static Fragment content(MyOrderActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
