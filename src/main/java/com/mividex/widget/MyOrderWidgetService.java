/*
 * Feeds the widget's loyalty card collection. onGetViewFactory returns a factory that copies the
 * static card list in MyOrderWidgets when it is created and on each data change. It then builds
 * one item per card showing its title and customer id, with a fill-in intent that carries the
 * card. Because the copy is taken only in onDataSetChanged, later changes to the shared list
 * appear only after the host asks for a refresh.
 */
package com.mividex.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.mividex.core.api.model.LoyaltyCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the loyalty card grid of the widget. Each card shows its title and number; tapping
 * it fills the grid's click template with the card under "loyaltySerializeObj".
 */
public class MyOrderWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Uses the application context, so the factory does not keep a reference to the service.
        return new LoyaltyCardViewsFactory(getApplicationContext());
    }

    private static class LoyaltyCardViewsFactory implements RemoteViewsFactory {
        private final Context mContext;
        /**
         * This is the factory's own snapshot of the cards, and it starts empty.
         */
        private List<LoyaltyCard> loyaltyCards = new ArrayList<>();

        LoyaltyCardViewsFactory(Context context) {
            mContext = context;
        }

        @Override
        public void onCreate() {
            onDataSetChanged();
        }

        @Override
        public void onDataSetChanged() {
            // Copies the list so the items stay consistent while the host reads them. A null
            // shared list gives an empty grid.
            loyaltyCards = MyOrderWidgets.loyaltyCardList != null
                    ? new ArrayList<>(MyOrderWidgets.loyaltyCardList) : new ArrayList<LoyaltyCard>();
        }

        @Override
        public void onDestroy() {
            loyaltyCards.clear();
        }

        @Override
        public int getCount() {
            return loyaltyCards.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            LoyaltyCard loyaltyCard = loyaltyCards.get(position);
            RemoteViews cardView = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_loyaltycard_item);
            cardView.setTextViewText(R.id.card_title, loyaltyCard.getTitle());
            cardView.setTextViewText(R.id.card_id, loyaltyCard.getCustomerId());
            Intent fillInIntent = new Intent();
            // The fill-in intent carries only the card; the rest of the click intent comes from
            // the template set on the collection view.
            fillInIntent.putExtra("loyaltySerializeObj", loyaltyCard);
            cardView.setOnClickFillInIntent(R.id.loyaltyCardItem, fillInIntent);
            return cardView;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Item ids come from the card ids. hasStableIds returning true relies on each card in
            // the list having a distinct id.
            return loyaltyCards.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }
}
