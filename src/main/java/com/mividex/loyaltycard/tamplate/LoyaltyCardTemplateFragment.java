/*
 * Lists loyalty card templates, filters them by name, and starts card creation from a chosen
 * template or from none. onAttach requests the templates and builds the adapter when they arrive.
 * onCreateView reattaches an existing adapter and shows the loading indicator while the request
 * runs. Typing in the search field swaps the adapter's list between the full set and a filtered
 * one. Both click paths store a new LoyaltyCardModel in LoyaltyCardCreationHelper before asking
 * the hosting activity to change fragment.
 */
package com.mividex.loyaltycard.tamplate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.loyaltycard.R;
import com.mividex.loyaltycard.utils.LCConstant;
import com.mividex.loyaltycard.utils.LoyaltyCardCreationHelper;
import com.mividex.loyaltycard.utils.LoyaltyCardModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.mividex.lib.model.MONotification;

/**
 * This fragment will show loyalty card template
 */
public class LoyaltyCardTemplateFragment extends CoreFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher {

    private ListView listView;
    private List<LoyaltyCard> cards;
    private List<LoyaltyCard> filterCards;
    private LoyaltyCardTemplateAdapter adapter;
    private EditText searchTemplate;
    /**
     * True from onAttach until either callback runs; onCreateView reads it so a recreated view
     * shows the spinner only while the request is still pending.
     */
    private boolean loading;

    public LoyaltyCardTemplateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        GAHelper.logScreen(AnalyticsScreenName.LOYALTYCARD_TEMPLATE.getName(), getActivity());
        View v = inflater.inflate(R.layout.loyalty_card_template_fragment, container, false);
        listView = (ListView) v.findViewById(R.id.card_template_list);
        filterCards = new ArrayList<>();
        setTitle(R.string.loyaltycardadd);
        v.findViewById(R.id.add_card_without_template).setOnClickListener(this);
        showLoadingView(loading);
        // Reuses the adapter built by an earlier response, so a view recreated after loading shows
        // the list without a new request.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        listView.setOnItemClickListener(this);
        searchTemplate = ((EditText) v.findViewById(R.id.edSearchtemplate));
        searchTemplate.addTextChangedListener(this);
        return v;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The request starts on attach, before any view exists; its callbacks run later and write
        // into listView and the loading flag.
        loading = true;
        ApiManager.getInstance().getLoyaltyCardDAO().getCardTemplate(new Response.Listener<List<LoyaltyCard>>() {
            @Override
            public void onResponse(List<LoyaltyCard> response) {
                cards = response;
                adapter = new LoyaltyCardTemplateAdapter(context, R.layout.loyalty_card_item, cards);
                listView.setAdapter(adapter);
                loading = false;
                showLoadingView(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                showLoadingView(false);
                // On error only the spinner is cleared and the message shown; cards and adapter
                // stay unset, so search does nothing.
                MyOrderStateChangeManager.getInstance().showCustomMessage(error.getMessage(), MONotification.NotificationType.ERROR);

            }
        }, getActivity());
    }

    /**
     * Only the add-without-template button uses this listener, so any click starts creation with
     * an empty model and no template in the intent. The hosting activity must implement
     * FragmentChangeListener or the cast fails.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(IntentEnum.ACTION_CREATE_LOYALTY_CARD.getActionString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("allowToAddBackStack", true);
        LoyaltyCardModel model = new LoyaltyCardModel();
        LoyaltyCardCreationHelper.getInstance().setCurrentModel(model);
        ((FragmentChangeListener) getActivity()).changeFragment(intent);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(IntentEnum.ACTION_CREATE_LOYALTY_CARD.getActionString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("allowToAddBackStack", true);
        // The position is resolved through the adapter, so after filtering it picks from the
        // filtered list rather than from cards. The same template goes into the intent and onto
        // the shared model.
        intent.putExtra(LCConstant.LOYALTY_SERIALIZE_OBJ, adapter.getItem(position));

        LoyaltyCardModel model = new LoyaltyCardModel();
        model.setCard(adapter.getItem(position));
        LoyaltyCardCreationHelper.getInstance().setCurrentModel(model);
        ((FragmentChangeListener) getActivity()).changeFragment(intent);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Matches are case-insensitive substrings of the template name in the default locale: with
     * templates Shell and Esso, typing "sh" keeps only Shell. filterCards is reused, so the
     * adapter then holds that same list. Clearing the field puts back the full cards list.
     * Templates without a name never match.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (adapter != null) {
            if (s != null && s.length() > 0 && filterCards != null) {
                filterCards.clear();
                for (int i = 0; i < cards.size(); i++) {
                    if (!TextUtils.isEmpty(cards.get(i).getTemplateName()) && cards.get(i).getTemplateName().toLowerCase(Locale.getDefault()).contains(s.toString().toLowerCase(Locale.getDefault()))) {
                        filterCards.add(cards.get(i));
                    }
                }
                adapter.notifyDataSetChanged(filterCards);
            } else {
                adapter.notifyDataSetChanged(cards);

            }
        }
    }
}
