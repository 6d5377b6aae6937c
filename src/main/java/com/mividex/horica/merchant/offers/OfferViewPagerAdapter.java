/*
 * Pages through a merchant's offers in a ViewPager, showing at most MAX_PAGER_OFFER_SIZE of them.
 * Each page is an inflated card filled by HoricaUtils.loadMerchant. Tapping a card opens
 * StaticOfferDetailsActivity with the offer, the merchant and, when one was given, a merchant
 * count. Pages are narrower than the pager, so part of the next page stays visible.
 */
package com.mividex.horica.merchant.offers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.Offer;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaConstant;
import com.mividex.horica.utils.HoricaUtils;

import java.util.List;

public class OfferViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Offer> offerList;
    private Merchant merchant;
    /**
     * Optional; it is sent as the "MerchantCount" extra only when it is not null.
     */
    private final Integer merchantCount;

    public OfferViewPagerAdapter(Context context, Merchant merchant, Integer merchantCount) {
        this.merchant = merchant;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The offers are read from the merchant once, here; getCount, getPageWidth and
        // instantiateItem all use this list.
        offerList = merchant.getOffers();
        this.merchantCount = merchantCount;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        // A null offer yields no view, and null is returned as the page object.
        final Offer offer = offerList.get(position);
        LinearLayout v = null;
        if(offer != null){
             // The card is inflated without a parent, so layout parameters from its root element
             // are not applied; it is then added to the container by hand.
             v = (LinearLayout) mInflater.inflate(R.layout.view_pager_item_layout, null);
            HoricaUtils.loadMerchant(mContext, v, offer);
            container.addView(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, StaticOfferDetailsActivity.class);
                    intent.putExtra("selectedOffer", offer);
                    intent.putExtra("merchantObject", merchant);
                    if(merchantCount != null) {
                        intent.putExtra("MerchantCount", merchantCount);
                    }
                    mContext.startActivity(intent);
                }
            });
        }
        return v;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        // Caps the page count: if the limit were 5, eight offers would give 5 pages, while three
        // offers would give 3.
        return offerList.size() <= HoricaConstant.MAX_PAGER_OFFER_SIZE ? offerList.size():HoricaConstant.MAX_PAGER_OFFER_SIZE;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // A page is identified by its view, because instantiateItem returns the view itself as the
        // page object.
        return view.equals(obj);
    }


    @Override
    public float getPageWidth(int position) {
        // A single offer takes 98% of the pager width; otherwise each page takes 95%, leaving the
        // edge of the next page in view.
        return (offerList == null || offerList.size() == 1) ? 0.98f : 0.95f;
    }

}
