/*
 * Takes the user through a sequence of profile pages, listed as int codes in the intent, and shows
 * one fragment at a time. pageIndex points into that array. A fragment reports
 * PROFILE_PAGE_FINISHED to move forward, while back or up moves one page back, or closes the
 * activity on the first page. Passing the last page sets RESULT_OK and finishes.
 */
package nl.mividex.lib.ui.v2.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOProfileActivity extends MOBaseActivity implements OnFragmentStateChangeListener {

    public static final String EXTRA_PAGES = "EXTRA_PAGES";

    public static final int PAGE_BASIC_PROFILE = 0;
    public static final int PAGE_ADDRESS = 1;

    private int pageIndex;
    private int[] pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = 0;
        Intent intent = getIntent();
        if(intent != null) {
            // Without the extra, the flow holds only the basic profile page, giving pages = {0}.
            pages = intent.hasExtra(EXTRA_PAGES) ? intent.getIntArrayExtra(EXTRA_PAGES) : new int[] {PAGE_BASIC_PROFILE};
        }
        setContentView(R.layout.activity_profile);
        updatePages();
    }


    @Override
    public boolean onNavigateUp() {
        back();
        return true;
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        if(pageIndex == 0) {
            finish();
        } else {
            pageIndex--;
            updatePages();
        }
    }

    private void updatePages() {

        // Runs after every index change. With pages {0, 1}, finishing page 1 makes pageIndex 2,
        // and since 2 + 1 > 2 the activity ends with RESULT_OK.
        if(pageIndex + 1 > pages.length) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The up arrow shows on every page except the first, where going back would close the
            // activity.
            getActionBar().setDisplayHomeAsUpEnabled(pageIndex != 0);
            MyOrderFragment fragment = null;
            Bundle arguments = new Bundle();
            switch (pages[pageIndex]) {
                case PAGE_BASIC_PROFILE:
                    getActionBar().setTitle(R.string.profilemydata);
                    fragment = new ProfileFragment();
                    // The basic-profile page gets the save label when it is the last page and the
                    // next label otherwise; the label is passed in its arguments.
                    arguments.putString("EXTRA_SAVE_TITLE ", pageIndex == (pages.length - 1) ? getString(R.string.profilesave) : getString(R.string.next));
                    break;
                case PAGE_ADDRESS:
                    getActionBar().setTitle(R.string.profilemyaddress);
                    fragment = new ProfileAddressFragment();
                    break;
            }

            // A page with no matching case creates no fragment, so the current one stays on
            // screen.
            if(fragment != null) {
                fragment.setArguments(arguments);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment, fragment).commit();
            }

        }
    }


    /**
     * Every other state is ignored, and supportBack and fragmentArguments aren't used here.
     */
    @Override
    public void onStateChange(MyOrderStateEnum state, boolean supportBack, Bundle fragmentArguments) {
        if (state == MyOrderStateEnum.PROFILE_PAGE_FINISHED) {
            pageIndex++;
            updatePages();
        }
    }
}
