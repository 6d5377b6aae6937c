/*
 * Shows one static offer together with the merchant that provides it. onCreate reads the merchant,
 * the offer and a merchant count from the launching intent's extras, binds the views, then fills
 * them. setOfferDetails picks a price layout by the offer's concrete subtype, addBenefitView
 * inflates one row per benefit, and setMerchantDetails shows the merchant name and icon and starts
 * an API call that fills in how many sites carry the offer. onClick handles the share button and
 * the merchant view, and it uses the merchant, offer and media stored on the activity.
 */
package com.mividex.horica.merchant.offers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.BaseActivity;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.BulkOffer;
import com.mividex.core.api.model.DeltaOffer;
import com.mividex.core.api.model.FromtoOffer;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.Offer;
import com.mividex.core.api.model.PercentageOffer;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

import java.util.List;

import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MONotification;

/**
 * Offer Details activity to display offer details for static offers
 *
 */
public class StaticOfferDetailsActivity extends BaseActivity implements View.OnClickListener {

    // offers
    private Offer offer;
    // TextViews
    private TextView offerTitle,offerDesc,offerTerms,offerPrice,offerDiscount,offerTag,validUntil,offerDate;
    // imageView
    private ImageView offerImage;
    // share
    private ImageButton share;
    // linear layouts
    private LinearLayout benefitLayout, discountLayout;
    // media
    private Media mMedia;
    //Merchant
    private Merchant mMerchant;
    //merchant share
    private TextView totalSites, merchantTitle;
    private ImageView merchantIcon;
    //merchant count
    private Integer merchantCount;
    //divider
    private View divider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GAHelper.logScreen(AnalyticsScreenName.STATIC_OFFER_DETAIL.getName(), StaticOfferDetailsActivity.this);
        setContentView(R.layout.static_offer_details_activity);
        // The up arrow is shown without the home icon; taps on it arrive as android.R.id.home in
        // onOptionsItemSelected, which finishes the activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setTitle(R.string.merchantoffers);

        // Extras are read only when present; without them offer and mMerchant stay null. getInt
        // yields 0 when the MerchantCount key is absent. The casts require the extras under these
        // keys to be Merchant and Offer instances or subclasses.
        if (getIntent().getExtras() != null) {
            mMerchant = (Merchant)getIntent().getExtras().get("merchantObject");
            offer = (Offer)getIntent().getExtras().get("selectedOffer");
            merchantCount = getIntent().getExtras().getInt("MerchantCount");
        }

        // start initializing views
        offerTitle = (TextView)findViewById(R.id.txt_offer_title);
        offerDesc = (TextView)findViewById(R.id.txt_offer_desc);
        offerImage = (ImageView)findViewById(R.id.img_offer);
        share = (ImageButton)findViewById(R.id.img_social_share);
        offerDate = (TextView)findViewById(R.id.txt_offer_date);
        offerPrice = (TextView)findViewById(R.id.txt_offer_price);
        discountLayout = (LinearLayout)findViewById(R.id.discount_layout);
        offerDiscount = (TextView) findViewById(R.id.txt_offer_discount);
        offerTerms = (TextView) findViewById(R.id.txt_offer_terms);
        benefitLayout = (LinearLayout)findViewById(R.id.benefit_layout);
        offerTag = (TextView) findViewById(R.id.txt_offer_tag);
        validUntil = (TextView) findViewById(R.id.txt_valid_until);
        divider = (View) findViewById(R.id.divider);
        // merchant share
        merchantIcon = (ImageView) findViewById(R.id.list_group_imgView);
        merchantTitle = (TextView) findViewById(R.id.txt_merchant_title);
        totalSites = (TextView) findViewById(R.id.txt_sites);
        // listener
        findViewById(R.id.merchant_view).setOnClickListener(this);
        // The label gets a trailing colon appended to the localized text.
        validUntil.setText(getString(R.string.validuntil)+":");
        // setting Listener
        share.setOnClickListener(this);
        //set offer details
        if (offer!=null)
            setOfferDetails(offer);
        // benefits
        if (offer!=null && offer.getBenefits()!=null) {
            // Benefits are added only when both the offer and its benefit list exist.
            addBenefitView(offer.getBenefits());
        }
        // set merchant details
        setMerchantDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this screen
                finish();
                break;
            default:
                break;
        }
        // The superclass result is returned for every item, including home after finish() has been
        // called.
        return super.onOptionsItemSelected(item);
    }

    /*On click*/
    public void onClick(View v) {
        // share button
        if(v.getId() == R.id.img_social_share){
            // Share passes mMedia, which is set only when the merchant's first media has a
            // non-empty URL; otherwise getImageUrl receives null. The merchant-type placeholder is
            // passed alongside it.
            HoricaUtils.shareMerchant(StaticOfferDetailsActivity.this, HoricaUtils.getImageUrl(mMedia, null, StaticOfferDetailsActivity.this), HoricaUtils.getListImagePlaceHolder(mMerchant.getType(), StaticOfferDetailsActivity.this), mMerchant);
        }
        // show Super Merchant Screen
        else if (v.getId() == R.id.merchant_view) {
            // Opens the super merchant screen through an action string rather than a class,
            // passing the offer's id under "id" and setting FLAG_ACTIVITY_NEW_TASK.
            Intent intent = new Intent(IntentEnum.ACTION_SUPER_MERCHANT_SCREEN.getActionString());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("id", offer.getId());
            intent.putExtra("allowToAddBackStack", true);
            startActivity(intent);
        }
    }
    /*set OfferDetails*/
    private void setOfferDetails(Offer offer) {
        // Common fields are filled first, and end date, description, image and terms are each set
        // only when present, so the views keep their layout defaults otherwise. Then at most one
        // subtype branch, tested in this order, sets up the price area; an offer of none of the
        // four types leaves that area as laid out.
        offerTitle.setText(offer.getTitle());
        if (offer.getEndDate()!=null)
            offerDate.setText(CoreDateUtils.getOfferDateStringFromDate(offer.getEndDate()));
        if (!TextUtils.isEmpty(offer.getDescription()))
            offerDesc.setText(offer.getDescription());
        if (!TextUtils.isEmpty(offer.getImage()))
            ImageLoader.getInstance(this).displayImage(offer.getImage(), offerImage, R.drawable.placeholder_offers);
        if (!TextUtils.isEmpty(offer.getTerms()))
            offerTerms.setText(offer.getTerms());
        // delta offer
        if (offer instanceof DeltaOffer) {
            // For a delta offer, both the discount text and the price text show the delta amount
            // formatted with the euro string, and the tag shows the discount label.
            DeltaOffer deltaOffer = (DeltaOffer) offer;
            //discount price
            offerDiscount.setText(""+ CoreUtils.priceFormat(this,
                    getString(R.string.euro), String.valueOf(deltaOffer.getDelta())));
            //old price
            offerPrice.setText(CoreUtils.priceFormat(this,getString(R.string.euro), deltaOffer.getDelta()+""));
            discountLayout.setVisibility(View.VISIBLE);
            offerTag.setVisibility(View.VISIBLE);
            offerTag.setText(getString(R.string.discount));
            divider.setVisibility(View.VISIBLE);
        }
        // bulk offer
        else if (offer instanceof BulkOffer) {
            // For a bulk offer, the price, the discount area and the divider are hidden, and the
            // tag holds two lines. For example, getQuantity 3 and paidQuantity 2 put the "get"
            // string with 3 above the "pay" string with 2.
            BulkOffer bulkOffer = (BulkOffer)offer;
            discountLayout.setVisibility(View.GONE);
            offerPrice.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            offerTag.setText(getString(R.string.offersget, bulkOffer.getGetQuantity()) + "\n"
                    + getString(R.string.offerspay, bulkOffer.getPaidQuantity()));
        }
        // percentage offer
        else if(offer instanceof PercentageOffer) {
            PercentageOffer percentageOffer = (PercentageOffer)offer;
            // For a percentage offer, a value of 15 appears as "15%" in both the discount and
            // price views, and the tag is hidden.
            offerDiscount.setText(percentageOffer.getPercentage()+"%");
            offerPrice.setText(percentageOffer.getPercentage()+"%");
            divider.setVisibility(View.VISIBLE);
            discountLayout.setVisibility(View.VISIBLE);
            offerTag.setVisibility(View.GONE);
        }
        // from to offer
        else if (offer instanceof FromtoOffer) {
            FromtoOffer fromtoOffer = (FromtoOffer)offer;
            // visible
            discountLayout.setVisibility(View.VISIBLE);
            offerTag.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            // For a from-to offer, the price shows the original amount, the tag shows the
            // discounted amount, and the discount view shows their difference. For example,
            // original 10.00 and discounted 7.50 give 2.50.
            offerPrice.setText(""+ CoreUtils.priceFormat(this, getString(R.string.euro), String.valueOf(fromtoOffer.getOriginal())));
            offerTag.setText(CoreUtils.priceFormat(this, getString(R.string.euro), String.valueOf(fromtoOffer.getDiscounted())));
            offerDiscount.setText(""+ CoreUtils.priceFormat(this,
                           getString(R.string.euro), String.valueOf(fromtoOffer.getOriginal()
                    .subtract(fromtoOffer.getDiscounted()))));
            // The strike-through flag is ORed into the existing paint flags, so flags already set
            // on the price view are kept.
            offerPrice.setPaintFlags(offerPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

    }

    /*add benefits*/
    private void addBenefitView(List<String> list) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Rows are appended in list order, one per entry, so an empty list adds nothing. Each
        // entry is parsed as HTML, so markup in a benefit string renders as styled text.
        for (int i = 0; i < list.size(); i++) {
            View view = inflater.inflate(R.layout.benefit_list_view, null);
            benefitLayout.addView(view);
            TextView title = (TextView) view.findViewById(R.id.txt_benefit_item);
            title.setText(Html.fromHtml(list.get(i)));
        }
    }

    /**
     * set Merchant details
     */
    private void setMerchantDetails() {
        // The activity needs the merchantObject extra, because mMerchant is read here and in
        // onClick without a null check.
        merchantTitle.setText(mMerchant.getName());
        // The site count is requested only when an offer is available to supply the id.
        if (offer!=null)
            getSuperMerchantCount();
        List<Media> mediaList = mMerchant.getMedias();
        // Only the first media entry is used; its URL is loaded into the icon and kept in mMedia
        // for sharing. An empty URL, an empty list or a null list falls back to the merchant-type
        // placeholder and leaves mMedia null.
        if (mediaList !=null && mediaList.size()>0) {
            Media media = mediaList.get(0);
            if (!TextUtils.isEmpty(media.getUrl())) {
                ImageLoader.getInstance(this).displayImage(media.getUrl(), merchantIcon,
                        HoricaUtils.getListImagePlaceHolder(mMerchant.getType(), this));
                mMedia = media;
            } else {
                merchantIcon.setImageResource(HoricaUtils.getListImagePlaceHolder(mMerchant.getType(), this));
            }
        } else {
            merchantIcon.setImageResource(HoricaUtils.getListImagePlaceHolder(mMerchant.getType(), this));
        }
    }

    private void getSuperMerchantCount() {
        // A progress dialog is shown before the request, and the success and error callbacks each
        // dismiss it, so either outcome closes it.
        showProgressDialog();
        // The request asks for the merchants linked to this offer id, and the activity is passed
        // as the final argument.
        ApiManager.getInstance().getMerchantDAO().getMerchantListFromStaticOffer(offer.getId(), new Response.Listener<List<Merchant>>() {
            @Override
            public void onResponse(List<Merchant> merchantList) {
                // The label shows the number of merchants returned; for example, 4 merchants give
                // "4 " followed by the sites string. A null or empty list leaves totalSites as
                // laid out.
                if (merchantList!=null && merchantList.size()>0) {
                    totalSites.setVisibility(View.VISIBLE);
                    totalSites.setText(merchantList.size()+" "+getString(R.string.offerssites));
                }
                dismissProgressDialog();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                dismissProgressDialog();
                // The Volley error message is shown to the user as an error notification.
                MyOrderStateChangeManager.getInstance().showCustomMessage(volleyError.getMessage(), MONotification.NotificationType.ERROR);
            }
        }, this);
    }
}
