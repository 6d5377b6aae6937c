/*
 * Hosts the fragments for adding a loyalty card, starting on a template fragment or a create
 * fragment and swapping fragments in on later intents. onCreate chooses the first fragment: the
 * template is the default, a model pending in LoyaltyCardCreationHelper overrides it, and a
 * create-card action on the launching intent overrides both. That fragment is committed only when
 * the back stack is empty. Later intents, from onNewIntent or from fragments through
 * changeFragment, go through replaceFragmentWithAction, which maps the action to a new fragment
 * and pushes it onto the back stack via loadFragment. mContent also decides where camera and
 * storage permission results go.
 */
package com.mividex.loyaltycard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import com.mividex.core.BaseActivity;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.utils.Log;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.loyaltycard.tamplate.LoyaltyCardTemplateFragment;
import com.mividex.loyaltycard.utils.LoyaltyCardCreationHelper;
import com.mividex.loyaltycard.utils.LoyaltyCardModel;
import nl.mividex.lib.permission.PermissionUtil;

/**
 * Activity that shows Add Card Template and Create Card Feature
 */
public class AddLoyaltyCardActivity extends BaseActivity implements MyOrderStateChangeListener, FragmentChangeListener,
    ActivityCompat.OnRequestPermissionsResultCallback {
  /**
   * Fragment last chosen by onCreate or by an action; it is the only receiver of forwarded camera
   * and storage permission results.
   */
  private CoreFragment mContent;

  /**
   * Public request codes for callers that start this activity for a result.
   */
  public static int ADD_LOYALTY_CARD_REQUEST = 12345;
  public static int EDIT_LOYALTY_CARD_REQUEST = 12345;

  @Override
  protected void onStart() {
    // Location updates and state events are active only between onStart and onStop, which undoes
    // both registrations.
    CoreUtils.getLocationService().turnOnLocationUpdate(this);
    MyOrderStateChangeManager.getInstance().registerListener(this);
    super.onStart();
  }

  @Override
  protected void onStop() {
    MyOrderStateChangeManager.getInstance().unRegisterListener(this);
    CoreUtils.getLocationService().turnOffLocationUpdate(this);
    CoreUtils.getLocationService().clearAllListener();
    super.onStop();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.add_card_activity);
    //by default the Loyalty Card fragment would be Card Template
    mContent = new LoyaltyCardTemplateFragment();
    setTitle(getString(R.string.loyaltycardadd));
    //display up

    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setDisplayShowHomeEnabled(false);

    // A non-null model in the singleton helper replaces the template default with a create
    // fragment carrying the model's card.
    if (LoyaltyCardCreationHelper.getInstance().getCurrentModel() != null) {
      //load the model to create cardOption page
      final LoyaltyCardModel model = LoyaltyCardCreationHelper.getInstance().getCurrentModel();
      //initialize an intent and add the serialized loyalty card object
      final Intent intent = new Intent(IntentEnum.ACTION_CREATE_LOYALTY_CARD.getActionString());
      // This intent is never started; its flags and extras only build the Bundle given to the
      // fragment as arguments, with allowToAddBackStack set to true.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("allowToAddBackStack", true);
      intent.putExtra("loyaltySerializeObj", model.getCard());
      mContent = new CreateLoyaltyCardFragment();
      mContent.setArguments(intent.getExtras());
    }

    // An explicit create-card action on the launching intent overrides both the default and the
    // helper model, and its extras become the fragment arguments unchanged.
    if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction())
        && IntentEnum.ACTION_CREATE_LOYALTY_CARD.getActionString().equalsIgnoreCase(getIntent().getAction())) {
      mContent = new CreateLoyaltyCardFragment();
      mContent.setArguments(getIntent().getExtras());
    }



    // If we have Saved Instance use that instead of creating new Fragment
    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
      // After recreation the fragment manager already holds the fragments, so none is added again.
      // The restored one is reused only if the fragment shown in the content frame is a create page.
      final Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
      if (frag instanceof CreateLoyaltyCardFragment) {
        mContent = (CreateLoyaltyCardFragment) frag;
      }

    } else {
      // replace keeps a single fragment in content_frame and puts no back stack entry, so pressing
      // back on this first fragment leaves the activity.
      getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();
    }

  }

  @Override
  public void onStateChange(final MyOrderState state, final int eventType) {
    switch (eventType) {
    // Only EVENT_MESSAGE_SHOW is handled; every other event is ignored.
    case MyOrderStateChangeManager.EVENT_MESSAGE_SHOW:
      showMessage(state.getNotification());
      break;
    default:
      break;
    }
  }

  @Override
  public void changeFragment(final Intent intent) {
    // Fragments ask for navigation through this callback, which is handled the same way as an
    // intent delivered to onNewIntent.
    replaceFragmentWithAction(intent);
  }

  @Override
  protected void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);

    // switch fragment
    replaceFragmentWithAction(intent);
  }

  @SuppressLint("NewApi")
  private void replaceFragmentWithAction(final Intent intent) {
    if (intent != null) {

      // Keeps the soft keyboard hidden for whatever page the action leads to.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      final String callAction = intent.getAction();

      if (!TextUtils.isEmpty(callAction)) {
        // Actions with no IntentEnum mapping are ignored, and nothing is loaded for them.
        final IntentEnum intentEnum = IntentEnum.fromName(callAction);
        if (intentEnum != null) {
          switch (intentEnum) {
          case ACTION_LOYALTY_CARD:
            // Reports success to the caller, finishes, then opens the loyalty card screen with the
            // incoming extras; mContent is left as is here.
            setResult(RESULT_OK);
            finish();
            final Intent loyaltyCardIntent = new Intent(IntentEnum.ACTION_LOYALTY_CARD.getActionString());
            if (intent.getExtras() != null) {
              loyaltyCardIntent.putExtras(intent.getExtras());

            }
            startActivity(loyaltyCardIntent);
            break;
          case ACTION_LOYALTY_CARD_TEMPLATE:
            mContent = new LoyaltyCardTemplateFragment();
            mContent.setArguments(intent.getExtras());
            setTitle(getString(R.string.loyaltycardadd));
            break;
          case ACTION_CREATE_LOYALTY_CARD:
            mContent = new CreateLoyaltyCardFragment();
            mContent.setArguments(intent.getExtras());
            setTitle(getString(R.string.loyaltycardadd));
            break;
          default:
            Log.e("AddLoyaltyCard", "cannot find the mapping for Action");
            break;
          }
          // Runs for every mapped action, including the logged default case, but loadFragment adds
          // only a fragment that is not attached yet.
          loadFragment();
        }
      }
    }
  }

  /**
   * Adds the current fragment to the back stack if it is not added yet
   */
  private void loadFragment() {
    // The isAdded check keeps the same fragment instance from being added twice, which the
    // fragment manager rejects with an exception.
    if ((mContent != null) && !mContent.isAdded()) {
      final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
      // The four animations are enter, exit, pop enter and pop exit, so the back_ animations play
      // when the entry is popped.
      ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.back_slide_in, R.anim.back_slide_out);
      // Each pushed fragment gets its own back stack entry named by its class, so back returns to
      // the fragment below it.
      ft.addToBackStack(mContent.getClass().getName());
      ft.add(R.id.content_frame, mContent).commit();
    }

  }

  @Override
  public void onBackPressed() {
    // With no back stack entries, back closes the activity, so the helper's pending model is
    // cleared first. With entries, only the top fragment is popped and the model is kept for the
    // create page.
    if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
      LoyaltyCardCreationHelper.getInstance().setCurrentModel(null);
    }
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Both the home and the icon items act exactly like the hardware back button.
    switch (item.getItemId()) {
    case android.R.id.home:
      onBackPressed();
      return true;
    case android.R.id.icon:
      onBackPressed();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
      @NonNull final int[] grantResults) {
    // camera and storage permission requests belong to the current fragment
    if ((requestCode == PermissionUtil.CAMERA_PERMISSION_REQUEST_CODE) || (requestCode == PermissionUtil.READ_EXTERNAL_STORAGE_REQUEST_CODE)) {
      // Results are forwarded only when the tracked fragment implements the callback; otherwise
      // camera and storage results are dropped.
      if ((mContent instanceof ActivityCompat.OnRequestPermissionsResultCallback)) {
        ((ActivityCompat.OnRequestPermissionsResultCallback) mContent).onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


}
