/*
 * Declares loyalty-card handling: reading, storing, updating, reordering and deleting cards, plus
 * fetching templates, where every callback reports a whole List<LoyaltyCard>. getStoreCardList
 * returns a list directly. downloadImage returns a DataLoader and reports through a
 * DataLoadListener instead of Volley callbacks.
 */
package com.mividex.core.api.dao;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.LoyaltyCard;

import java.util.List;

public interface LoyaltyCardDAO {
    public List<LoyaltyCard> getStoreCardList();

    DataLoader downloadImage(String imageURL, Context context, DataLoadListener listener);

    void getCards(Listener<List<LoyaltyCard>> listener,
            ErrorListener errorListener, Context context);

    /**
     * Takes the card plus its front, back and logo bitmaps; updateCard has the same shape.
     */
    void storeCard(LoyaltyCard card, Bitmap front, Bitmap back, Bitmap logo, Listener<List<LoyaltyCard>> listener,
                   ErrorListener errorListener, Context context);

    void getCardTemplate(Listener<List<LoyaltyCard>> listener, ErrorListener errorListener, Context context);

    void updateLoyaltyCardOrder(List<LoyaltyCard> list,Listener<List<LoyaltyCard>> listener,
			ErrorListener errorListener, Context context);

    void updateCard(LoyaltyCard card, Bitmap front, Bitmap back, Bitmap logo, Listener<List<LoyaltyCard>> listener, ErrorListener errorListener, Context context);

    /**
     * Deletes by a numeric long id rather than by the card object.
     */
    void deleteCard(long id,Listener<List<LoyaltyCard>> listener, ErrorListener errorListener, Context context);
}
