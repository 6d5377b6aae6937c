/*
 * Full-screen home screen that shows the user's picture over a blurred copy of it, the primary
 * wallet balance, shortcut buttons, and one card fragment per parking suggestion from
 * SuggestionsEngine. onCreate starts three independent requests (user details, wallets, suggestion
 * evaluation), and each callback fills its views whenever it arrives. A shortcut click stores an
 * intent, and the overridden finish launches it after the screen closes. The close button closes
 * the screen without launching anything.
 */
package com.mividex.suggestions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.MapsInitializer;
import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Suggestion;
import com.mividex.core.api.model.User;
import com.mividex.core.api.model.action.StartParkingAction;
import com.mividex.core.api.model.action.StopParkingAction;
import com.mividex.core.helper.BlurBuilder;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;

import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.utils.MyOrderUtils;

public class SuggestionsHomeActivity extends BaseActivity implements View.OnClickListener, StartParkingSuggestionFragment.OnFragmentInteractionListener, StopParkingSuggestionFragment.OnFragmentInteractionListener {
    static final private String TAG = SuggestionsHomeActivity.class.getSimpleName();
    private ImageButton closeButton;
    private TextView balanceTextView;
    private ImageButton loyaltyCards;
    private ImageButton favourites;
    private ImageButton transactions;
    private ImageView userImage;
    private Intent returnIntent;
    /**
     * Static, so every instance of this activity shares it; onStart and onStop toggle it, and the
     * suggestions callback reads it to skip fragment work when no instance is on screen.
     */
    static boolean active = false;
    private FragmentChangeListener fragmentChangeListener;
    /**
     * Newline-joined evaluation log of the last result delivered while the activity was active;
     * null until then.
     */
    private String suggestionsLog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls come first; the
        // fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_suggestions_home);

        closeButton = (ImageButton)findViewById(R.id.suggestions_close);
        closeButton.setOnClickListener(this);

        balanceTextView = (TextView) findViewById(R.id.suggestions_balance);

        //setup buttons
        favourites = (ImageButton) findViewById(R.id.favourites);
        favourites.setOnClickListener(this);
        transactions = (ImageButton) findViewById(R.id.transactions);
        transactions.setOnClickListener(this);
        loyaltyCards = (ImageButton) findViewById(R.id.loyaltyCards);
        loyaltyCards.setOnClickListener(this);

        userImage = (ImageView) findViewById(R.id.imgUser);
        userImage.setOnClickListener(this);

        // Both requests are asynchronous and their callbacks write to the views looked up above,
        // so the lookups must come first.
        loadProfilePictureAndBackground();
        updateBalance();

        MapsInitializer.initialize(getApplicationContext());

        // The engine keeps only this activity's application context, and each start refetches all
        // three lists before scoring.
        SuggestionsEngine suggestionsEngine = SuggestionsEngine.getInstance(this);
        suggestionsEngine.startEvaluation(
                new SuggestionsEngine.SuggestionsListener() {
                    @Override
                    public void onSuggestionsEvaluated(List<Suggestion> suggestions, List<String> evaluateLog) {

                        // The result can arrive after the user has left; committing a fragment
                        // transaction once state has been saved throws, so nothing is done unless
                        // the activity is started and not finishing.
                        if(active  && !isFinishing()) {
                            StringBuilder stringBuilder = new StringBuilder();
                            for (String line : evaluateLog) {
                                stringBuilder.append(line + "\n");
                            }

                            suggestionsLog = stringBuilder.toString();

                            // the engine reports no suggestions as null
                            if (suggestions == null) {
                                return;
                            }

                            // Fragments go into the same container in the engine's order, lowest
                            // score first; a suggestion whose action is neither start nor stop
                            // parking gets no fragment.
                            for (Suggestion suggestion : suggestions) {

                                if (suggestion.getAction() instanceof StartParkingAction) {
                                    StartParkingSuggestionFragment startParkingSuggestionFragment = StartParkingSuggestionFragment.newInstance(suggestion);
                                    getSupportFragmentManager().beginTransaction()
                                            .add(R.id.suggestions_layout, startParkingSuggestionFragment)
                                            .commit();
                                } else if (suggestion.getAction() instanceof StopParkingAction) {
                                    StopParkingSuggestionFragment stopParkingSuggestionFragment = StopParkingSuggestionFragment.newInstance(suggestion);
                                    getSupportFragmentManager().beginTransaction()
                                            .add(R.id.suggestions_layout, stopParkingSuggestionFragment)
                                            .commit();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onStart(){
        super.onStart();
        active = true;
    }

    @Override
    public void onStop(){
        super.onStop();
        active = false;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void loadProfilePictureAndBackground() {
        ApiManager.getInstance().getAuthDAO().getUserDetails(new Response.Listener<User>() {
                @Override
                public void onResponse(User response) {
                    if (null != response && null != this) {
                        User user = response;
                        // Pushes the fetched user to the shared state manager before the views use
                        // it.
                        MyOrderStateChangeManager.getInstance().updateUser(user, true);
                        ImageLoader.getInstance(SuggestionsHomeActivity.this).displayImage(user.getImage(), userImage, R.drawable.img_profile_placeholder);
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // Loads the same image again as a bitmap at the screen's width and height,
                        // blurs it, and sets it as the whole window's background behind the
                        // layout.
                        Bitmap userProfile = ImageLoader.getInstance(SuggestionsHomeActivity.this).getBitmap(user.getImage(), dm.widthPixels, dm.heightPixels);
                        Bitmap image = BlurBuilder.blur(SuggestionsHomeActivity.this, userProfile);
                        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), image));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Shows the error text as an error notification through the shared state
                    // manager.
                    if (null != error) {
                        MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);
                    }
                }
            }, this);
    }

    private void updateBalance(){

        MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
                @Override
                public void onResponse(MOWalletsResponse response) {
                    String balance = "";
                    if ((null != response) && (null != response.getWallets()) && (!response.getWallets().isEmpty())) {

                        // The first wallet counts as the primary one; with no wallets, or a null
                        // first entry, the text view keeps its current text.
                        MOWallet primaryWallet = response.getWallets().get(0);

                        if(primaryWallet != null){
                            // Formats the wallet's balance with its currency using the application
                            // context.
                            balance = MyOrderUtils.getFormattedMoney(getApplicationContext(), primaryWallet.getBalance(), primaryWallet.getCurrency());
                            balanceTextView.setText(String.valueOf(balance));
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            },
                getApplicationContext());
    }


    @Override
    public void onClick(View v) {
        // Cleared first, so the close button, which matches no branch, only finishes and starts
        // nothing.
        returnIntent = null;

        if (v.getId() == R.id.imgUser){
            returnIntent = new Intent(IntentEnum.ACTION_PROFILE_SETTINGS.getActionString());

        } else if (v.getId() == R.id.loyaltyCards) {
            returnIntent = new Intent(IntentEnum.ACTION_LOYALTY_CARD.getActionString());
        } else if (v.getId() == R.id.favourites) {
            returnIntent = new Intent(IntentEnum.ACTION_FAVORITES.getActionString());
        } else if (v.getId() == R.id.transactions) {
            returnIntent = new Intent(IntentEnum.ACTION_TRANSACTION.getActionString());
        }

        // The overridden finish below launches whichever intent was chosen.
        finish();
    }

    @Override
    public void finish(){
        super.finish();
        // Runs after super.finish, which only schedules the close, so starting the activity still
        // works; setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK
        // alone.
        if(returnIntent != null) {
            returnIntent.putExtra("allowToAddBackStack", false);
            returnIntent.putExtra("clearFragmentStack", true);
            returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(returnIntent);
        }
    }
}
