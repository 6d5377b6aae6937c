/*
 * Shows the signed-in user's loyalty cards in a drag-reorderable list, with a search box that
 * filters it and per-card actions to expand, edit and delete, plus a button that opens the
 * add-card screen. The card list is fetched from the server when the fragment attaches and again
 * after an add or edit screen returns OK. Each fetch replaces the shared list and rebuilds the
 * adapter around it. Each successful fetch, delete and reorder sends the widget-update broadcast.
 * Expanding a card raises the window brightness to full; collapsing it, deleting a card or
 * destroying the fragment puts back the system brightness. Drag reordering is switched off while a
 * card is expanded or while search text is entered.
 */
package com.mividex.loyaltycard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.loyaltycard.dialog.SwipeImageDialog;
import com.mividex.loyaltycard.utils.LoyaltyCardCreationHelper;
import com.mividex.loyaltycard.utils.LoyaltyCardModel;

import java.util.ArrayList;
import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MONotification;

public class LoyaltyCardFragment extends CoreFragment implements View.OnClickListener, TextWatcher, OnSwapeListListener {
    /**
     * Taken from the runtime class's simple name and used as the log tag in the error and
     * brightness log lines.
     */
    private final String TAG = getClass().getSimpleName();
    private LoyaltyCardAdapter loyaltyCardAdapter;
    private DynamicListView listViewLoyaltyCard;
    /**
     * The same list instance is handed to both the adapter and the DynamicListView, so both work
     * on one set of cards; each fetch swaps in a new list and passes it to both again.
     */
    private List<LoyaltyCard> mLoyaltyCardList;
    private boolean isAllowToDrag = true;
    private EditText searchTemplate;
    private List<LoyaltyCard> mLoyaltyCardListNew;
    /**
     * Set from the delete button's tag before the confirmation dialog opens; -1 means no card is
     * chosen, and the dialog's OK handler only calls the server when the id is 0 or more.
     */
    private long removeLoyaltyCardId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(R.string.sidemenuloyalty);
        GAHelper.logScreen(AnalyticsScreenName.LOYALTYCARD_LIST.getName(), getActivity());

        View rootView = inflater.inflate(R.layout.loyalty_card_list, container, false);
        View add_card = rootView.findViewById(R.id.add_card);
        add_card.setOnClickListener(this);

        listViewLoyaltyCard = (DynamicListView) rootView.findViewById(R.id.loyaltyCardListView);
        // The empty list lets the screen render at once; the real cards arrive later through
        // getLoyaltyCardList.
        mLoyaltyCardList = new ArrayList<>();
        loyaltyCardAdapter = new LoyaltyCardAdapter(getActivity(), R.layout.loyalty_card_item, mLoyaltyCardList, loyaltyCardClickListener);
        listViewLoyaltyCard.setLoyaltyCardList(mLoyaltyCardList);
        listViewLoyaltyCard.setAdapter(loyaltyCardAdapter);
        listViewLoyaltyCard.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listViewLoyaltyCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Whether the tapped row's detail view is visible chooses the branch: a visible
                // detail re-enables dragging, otherwise dragging is switched off and brightness
                // goes to full for showing the card; both branches pass the tapped position to the
                // adapter.
                if (view.findViewById(R.id.loyaltyCardDetail).getVisibility() == View.VISIBLE) {
                    listViewLoyaltyCard.setmIsAllowToDrag(true);
                    loyaltyCardAdapter.setSelectedPosition(position);
                } else {
                    loyaltyCardAdapter.setSelectedPosition(position);
                    listViewLoyaltyCard.setmIsAllowToDrag(false);
                    showBrightness();
                }
                // Redraws the rows so the new selected position is shown.
                loyaltyCardAdapter.notifyDataSetChanged();
            }
        });
        // Lets the list view report a finished drag through updateSwapeList.
        listViewLoyaltyCard.registerListener(this);
        searchTemplate = (EditText) rootView.findViewById(R.id.edSearchtemplate);
        searchTemplate.addTextChangedListener(this);
        return rootView;
    }

    /**
     * Handed to the adapter, this listener tells the row buttons apart by view id and reads the
     * card data each one needs from view tags keyed by string resource ids.
     */
    private View.OnClickListener loyaltyCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.loyaltiCardDelete) {
                // The tag must hold a Long, which the cast unboxes; the id is only kept here and
                // used once the user confirms.
                removeLoyaltyCardId = (long) view.getTag(R.string.loyaltycard_delete_key);
                // One listener serves both buttons: OK starts the delete, Cancel dismisses the
                // dialog.
                MOCustomAlertDialog.show(getActivity(), null, getString(R.string.loyaltycarddeleteconfirmation),
                        getString(R.string.ok), getString(R.string.cancel), deleteLoyaltyCardListener,
                        deleteLoyaltyCardListener);
            } else if (view.getId() == R.id.loyaltyCardEdit) {
                LoyaltyCard loyaltyCard = (LoyaltyCard) view.getTag(R.string.loyaltycard_edit_key);
                // The card is wrapped in a model and stored in the creation helper singleton
                // before the edit screen starts; the card also travels as a serializable extra.
                LoyaltyCardModel model = new LoyaltyCardModel();
                model.setCard(loyaltyCard);
                LoyaltyCardCreationHelper.getInstance().setCurrentModel(model);
                Intent nextIntent = new Intent(getActivity(), AddLoyaltyCardActivity.class);
                nextIntent.setAction(IntentEnum.ACTION_CREATE_LOYALTY_CARD.getActionString());
                nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                nextIntent.putExtra("allowToAddBackStack", true);
                nextIntent.putExtra("loyaltySerializeObj", loyaltyCard);
                nextIntent.putExtra("isEditAble", true);
                // The edit request code lets onActivityResult tell an edit result from an add
                // result.
                startActivityForResult(nextIntent, AddLoyaltyCardActivity.EDIT_LOYALTY_CARD_REQUEST);
            } else if (view.getId() == R.id.loyaltyCardExpand) {
                showDialogLoyaltyCardView(view);
            } else if (view.getId() == R.id.loyaltyCardImage) {
                showDialogLoyaltyCardView(view);
            } else if (view.getId() == R.id.cancelCard) {
                // The row's position comes from its tag; after the adapter is redrawn, dragging is
                // allowed again and the system brightness is put back.
                loyaltyCardAdapter.setSelectedPosition((int) view.getTag(R.string.loyaltycard_hide_position));
                loyaltyCardAdapter.notifyDataSetChanged();
                listViewLoyaltyCard.setmIsAllowToDrag(true);
                hideBrightness();
            }
        }
    };

    private DialogInterface.OnClickListener deleteLoyaltyCardListener = new android.content.DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Skips the server call while no card has been chosen, for example while the id is
                // still -1.
                if (removeLoyaltyCardId >= 0) {
                    showLoadingView(true);
                    ApiManager.getInstance().getLoyaltyCardDAO()
                            .deleteCard(removeLoyaltyCardId, new Response.Listener<List<LoyaltyCard>>() {
                                @Override
                                public void onResponse(final List<LoyaltyCard> newLoyaltyCard) {
                                    // The response can arrive after the fragment has left its
                                    // activity; returning early avoids using a null activity for
                                    // strings, the broadcast and brightness.
                                    if (getActivity() == null) return;
                                    // -1 clears the selection before the returned list replaces
                                    // the old one.
                                    loyaltyCardAdapter.setSelectedPosition(-1);
                                    updateDynamicListView(newLoyaltyCard);
                                    listViewLoyaltyCard.setmIsAllowToDrag(true);
                                    MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.loyaltycarddeletedmessage), MONotification.NotificationType.SUCCESS);
                                    // Tells the loyalty card widget that the cards changed.
                                    Intent intent = new Intent(IntentEnum.ACTION_WIDGET_LOYALTY_CARD_UPDATE.getActionString());
                                    getActivity().sendBroadcast(intent);
                                    hideBrightness();
                                    showLoadingView(false);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // On failure the loading view is hidden and the Volley error
                                    // message is shown as an error notification; the list is left
                                    // as it was.
                                    showLoadingView(false);
                                    MyOrderStateChangeManager.getInstance().showCustomMessage(volleyError.getMessage(),
                                            MONotification.NotificationType.ERROR);
                                }
                            }, getActivity());
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Builds the arguments for SwipeImageDialog from the tapped view's tags: the card under
     * "loyaltyCardExpand", and, only when a pager Bundle is tagged, its "loyaltyCardPos" value as
     * "currentImgPos".
     */
    private void showDialogLoyaltyCardView(View view) {
        Bundle bundle = new Bundle();
        SwipeImageDialog swipeDialog = new SwipeImageDialog();
        bundle.putSerializable("loyaltyCardExpand", (LoyaltyCard) view.getTag(R.string.loyaltycard_expand_key));
        Bundle pagerBundle = (Bundle) view.getTag(R.string.pager_view_position);
        if (pagerBundle != null)
            bundle.putInt("currentImgPos", pagerBundle.getInt("loyaltyCardPos"));
        swipeDialog.setArguments(bundle);
        swipeDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * onCreateView registers only the add_card view with this listener, and the method does not
     * check the view id; it opens the template screen with the add request code.
     */
    @Override
    public void onClick(View view) {
        Intent nextIntent = new Intent(getActivity(), AddLoyaltyCardActivity.class);
        nextIntent.setAction(IntentEnum.ACTION_LOYALTY_CARD_TEMPLATE.getActionString());
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nextIntent.putExtra("allowToAddBackStack", true);
        startActivityForResult(nextIntent, AddLoyaltyCardActivity.ADD_LOYALTY_CARD_REQUEST);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (loyaltyCardAdapter != null && loyaltyCardAdapter.getFilter() != null) {
            loyaltyCardAdapter.getFilter().filter(editable);
            if (editable.length() == 0) {
                listViewLoyaltyCard.setmIsAllowToDrag(true);
            } else {
                listViewLoyaltyCard.setmIsAllowToDrag(false);
            }

        }
    }

    /**
     * Passes the server's list to the adapter in place of the current cards.
     */
    private void updateDynamicListView(List<LoyaltyCard> newLoyaltyCard) {
        loyaltyCardAdapter.changeNewList(newLoyaltyCard);
    }

    private void getLoyaltyCardList() {
        // Fetches only when the login is valid and a user is in the current state; otherwise
        // nothing happens and the list keeps its cards.
        if (MyOrder.getInstance().isValidLogin() && (MyOrderStateChangeManager.getInstance().getState().getUser() != null)) {
            showLoadingView(true);
            ApiManager.getInstance().getLoyaltyCardDAO().getCards(new Response.Listener<List<LoyaltyCard>>() {
                @Override
                public void onResponse(List<LoyaltyCard> loyaltyCarList) {
                    if (getActivity() == null) return;
                    // The server list becomes the shared list that the new adapter and the list
                    // view both receive below.
                    mLoyaltyCardList = loyaltyCarList;
                    Intent intent = new Intent(IntentEnum.ACTION_WIDGET_LOYALTY_CARD_UPDATE.getActionString());
                    getActivity().sendBroadcast(intent);
                    // Keeps a clone of each card; a card whose clone fails is logged and left out,
                    // so this list can be shorter than the fetched one.
                    mLoyaltyCardListNew = new ArrayList<>();
                    for (LoyaltyCard loyaltyCard : mLoyaltyCardList) {
                        try {
                            mLoyaltyCardListNew.add((LoyaltyCard) loyaltyCard.clone());
                        } catch (CloneNotSupportedException e) {
                            Log.e(LoyaltyCardFragment.class.getName(), "Error:" + e.getMessage());
                        }
                    }
                    // A new adapter is built instead of updating the old one, so
                    // loyaltyCardAdapter now points to the adapter bound to the fresh list.
                    loyaltyCardAdapter = new LoyaltyCardAdapter(getActivity(), R.layout.loyalty_card_item, mLoyaltyCardList, loyaltyCardClickListener);
                    listViewLoyaltyCard.setLoyaltyCardList(mLoyaltyCardList);
                    listViewLoyaltyCard.setAdapter(loyaltyCardAdapter);
                    loyaltyCardAdapter.notifyDataSetChanged(mLoyaltyCardList);
                    listViewLoyaltyCard.setmIsAllowToDrag(true);
                    // Dragging is re-enabled and the loader hidden only on success; the error path
                    // just hides the loader and logs.
                    showLoadingView(false);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showLoadingView(false);
                    Log.e(TAG, "Error:" + error);
                }
            }, getActivity());
        }
    }

    @Override
    public void updateSwapeList(List<?> mSwapList) {
        // Called by DynamicListView with the cards in their dragged order; the list is cast
        // without a check to List<LoyaltyCard>, and the server's returned order is passed to the
        // adapter.
        ApiManager.getInstance().getLoyaltyCardDAO().updateLoyaltyCardOrder((List<LoyaltyCard>) mSwapList, new Response.Listener<List<LoyaltyCard>>() {

            @Override
            public void onResponse(List<LoyaltyCard> newLoyaltyCardList) {
                if (getActivity() == null) return;
                loyaltyCardAdapter.updateSwapList(newLoyaltyCardList);
                Intent intent = new Intent(IntentEnum.ACTION_WIDGET_LOYALTY_CARD_UPDATE.getActionString());
                getActivity().sendBroadcast(intent);
            }
        }, new Response.ErrorListener() {

            // A failed reorder does nothing here: no message, no reload.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }, getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Starts the fetch as soon as the fragment is attached.
        getLoyaltyCardList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result acts; either request code shows its delayed success message and
        // reloads the list.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AddLoyaltyCardActivity.EDIT_LOYALTY_CARD_REQUEST) {
                // The success message appears one second later, if this screen is still there,
                // while the list reload below starts at once.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if (getActivity() == null) return;
                        MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.loyaltycardchangessavedmessage), MONotification.NotificationType.SUCCESS);
                    }
                }, 1000);
                getLoyaltyCardList();
            } else if (requestCode == AddLoyaltyCardActivity.ADD_LOYALTY_CARD_REQUEST) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        if (getActivity() == null) return;
                        MyOrderStateChangeManager.getInstance().showCustomMessage(getString(R.string.loyaltycardadded), MONotification.NotificationType.SUCCESS);
                    }
                }, 1000);
                getLoyaltyCardList();
            }
        }
    }

    /**
     * Restores the window brightness to the system brightness setting.
     */
    private void hideBrightness() {
        try {
            // The system setting is on a 0–255 scale and the window takes 0.0–1.0, so a setting of
            // 128 gives 128 / 255 ≈ 0.502; if the setting is missing, the error is logged and the
            // window is left unchanged.
            int nCurBrightnessValue = android.provider.Settings.System.getInt(
                    getActivity().getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);

            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = nCurBrightnessValue / 255f;
            getActivity().getWindow().setAttributes(lp);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error:" + e.getMessage());
        }
    }

    /**
     * Sets the window brightness to maximum.
     */
    private void showBrightness() {
        try {
            // 1.0 is full window brightness; any exception, such as one from a missing activity,
            // is logged and the brightness stays as it was.
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = 1.0f;
            getActivity().getWindow().setAttributes(lp);
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // hideBrightness reads the activity's window, so it runs only while an activity is still
        // attached.
        super.onDestroy();
        // restore the system brightness
        if (getActivity() != null)
            hideBrightness();
    }
}
