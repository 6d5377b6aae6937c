/*
 * Shows a loyalty card as swipeable pages inside a vertical LinearLayout: a barcode built from the
 * customer id, the front image and the back image, with a ViewPagerIndicator below them. The
 * constructor counts the card's non-empty fields into pageCount, which the inner PagerAdapter
 * reports as its size. For each page the ViewPager requests, getFieldPosition picks a field and
 * createPage builds the view. createPage reassigns the shared loyaltyCardId and loyaltyCardImage
 * fields on every call, and the scroll listener tags that latest image with the current position.
 * mLoyaltyCard and pageCount must be set before the adapter is attached, because the adapter reads
 * both.
 */
package com.mividex.loyaltycard;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.helpers.QRCodeEncoder;
import com.mividex.core.helpers.ViewHelper;
import com.mividex.core.widget.ViewPagerIndicator;

import java.io.File;

import nl.mividex.lib.image.ImageLoader;

/**
 * This class used to show card images and card id using page view.
 */
public class LoyaltyCardPagerView extends LinearLayout {

    private static final int BARCODE_DP = 60;

    private Context mContext;

    private ViewPager.OnPageChangeListener onPageChangeListener;

    private View.OnClickListener mClickListener;

    private final ViewPager viewPager;

    private LoyaltyCard mLoyaltyCard;

    private ImageView loyaltyCardImage;

    private TextView loyaltyCardId;

    /**
     * The constructor replaces this with getPageCount before setAdapter runs, so the adapter never
     * reports the initial 1.
     */
    private int pageCount = 1;

    /**
     * A single Bundle is reused for every scroll event, so any view tagged with it reads the
     * newest position rather than a copy.
     */
    private Bundle mBundle;

    /**
     * When true, the pager wraps its width and fills the parent's height, and each page image is
     * given a fixed height of 400 pixels.
     */
    private boolean isExpandedView;

    /**
     * Shown positions skip empty fields and map, in order, to the customer-id barcode (0), the
     * front image (1) and the back image (2). pageCount positions are shown.
     */
    private final PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the ViewPager drop and rebuild every page after
            // notifyDataSetChanged, so changed card fields are shown again.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(final View container, final int position) {
            // Page positions count only present fields, so they are translated to the fixed field
            // slots 0 to 2 that createPage switches on.
            View view = createPage(getFieldPosition(position));
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public void destroyItem(final View container, final int position, final Object view) {
            ((ViewPager) container).removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // The page view itself is the key object returned by instantiateItem, so matching is
            // by identity.
            return view == ((View) object);
        }

        @Override
        public void startUpdate(final View view) {
        }

        @Override
        public void finishUpdate(final View view) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so restoreState has nothing to read back.
            return null;
        }

        @Override
        public void restoreState(final Parcelable state, final ClassLoader loader) {
        }
    };

    /**
     * Create loyalty card pager view class.
     *
     * @param context    - context.
     * @param startPage  - pager view start page.
     * @param loyaltyCard - instance of LoyaltyCard object.
     */
    public LoyaltyCardPagerView(final Context context, final int startPage, final LoyaltyCard loyaltyCard,
                                boolean expandedView, View.OnClickListener clickListener) {
        super(context);
        setOrientation(VERTICAL);
        mContext = context;
        mLoyaltyCard = loyaltyCard;
        // Computed before the adapter is attached, because getCount reads pageCount from the first
        // layout onward.
        pageCount = getPageCount(mLoyaltyCard);
        isExpandedView = expandedView;
        mClickListener = clickListener;

        mBundle = new Bundle();
        final ViewPagerIndicator indicator = new ViewPagerIndicator(context);

        viewPager = new ViewPager(context);
        viewPager.setAdapter(pagerAdapter);

        if (isExpandedView) {
            viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            // Collapsed mode gives the pager full width and a fixed height of 400 pixels.
            viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        }

        // Called after setAdapter so the ViewPager has pages to move to.
        viewPager.setCurrentItem(startPage);

        indicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewHelper.getDp(context, 40)));
        indicator.setCount(pageCount);
        // Places the indicator on the start page before the user scrolls.
        indicator.onScrolled(startPage, 0f);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                if (onPageChangeListener != null)
                    onPageChangeListener.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                indicator.onScrolled(position, positionOffset);
                // The position is stored on every scroll step, so a click handler that reads the
                // bundle sees the page being scrolled.
                mBundle.putInt("loyaltyCardPos",position);
                if (mClickListener != null)
                    loyaltyCardImage.setTag(R.string.pager_view_position, mBundle);
                if (onPageChangeListener != null)
                    onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                if (onPageChangeListener != null)
                    onPageChangeListener.onPageScrollStateChanged(state);
            }
        });

        if (mClickListener != null)
            viewPager.setOnClickListener(mClickListener);
        // Added in this order, the pager sits above the indicator in the vertical layout.
        addView(viewPager);
        addView(indicator);
    }

    /**
     * Get Page count from LoyaltyCard object.
     *
     * @param loyaltyCard - instance of LoyaltyCard object.
     * @return - count of page.
     */
    private int getPageCount(LoyaltyCard loyaltyCard) {
        // The result equals the number of non-empty fields among customer id, front image and back
        // image. For example, id and back set with front empty gives 2. A null card or three empty
        // fields leaves 0, and the pager then shows no pages.
        int count = 0;
        if (loyaltyCard != null) {
            if (!TextUtils.isEmpty(loyaltyCard.getCustomerId()) && !TextUtils.isEmpty
                    (loyaltyCard.getFrontImage()) && !TextUtils.isEmpty(loyaltyCard.getBackImage()))
                count = 3;
            else if ((TextUtils.isEmpty(loyaltyCard.getCustomerId()) && !TextUtils.isEmpty
                    (loyaltyCard.getFrontImage())
                    && !TextUtils.isEmpty(loyaltyCard.getBackImage())) ||
                    (!TextUtils.isEmpty(loyaltyCard.getCustomerId()) && !TextUtils.isEmpty
                            (loyaltyCard.getFrontImage()) &&
                            TextUtils.isEmpty(loyaltyCard.getBackImage())) ||
                    (!TextUtils.isEmpty(loyaltyCard.getCustomerId()) && TextUtils.isEmpty
                            (loyaltyCard.getFrontImage()) &&
                            !TextUtils.isEmpty(loyaltyCard.getBackImage())))
                count = 2;
            else if ((TextUtils.isEmpty(loyaltyCard.getCustomerId()) && TextUtils.isEmpty
                    (loyaltyCard.getFrontImage())
                    && !TextUtils.isEmpty(loyaltyCard.getBackImage())) ||
                    (!TextUtils.isEmpty(loyaltyCard.getCustomerId()) && TextUtils.isEmpty
                            (loyaltyCard.getFrontImage()) && TextUtils.isEmpty(loyaltyCard.getBackImage())) ||
                    (TextUtils.isEmpty(loyaltyCard.getCustomerId()) && !TextUtils.isEmpty
                            (loyaltyCard.getFrontImage()) && TextUtils.isEmpty(loyaltyCard.getBackImage())))
                count = 1;
        }
        return count;
    }

    /**
     * Map a shown page position to its field position, skipping empty fields.
     */
    private int getFieldPosition(int position) {
        boolean[] present = {!TextUtils.isEmpty(mLoyaltyCard.getCustomerId()),
                !TextUtils.isEmpty(mLoyaltyCard.getFrontImage()), !TextUtils.isEmpty(mLoyaltyCard.getBackImage())};
        for (int i = 0; i < present.length; i++) {
            // The decrement runs only for present fields, so position counts down across filled
            // slots. With only front and back present, position 1 skips slot 0, moves to 0 at slot
            // 1 and returns 2 at the back image.
            if (present[i] && position-- == 0)
                return i;
        }
        // Reached only when position is past the last present field; it returns position minus the
        // number of present fields.
        return position;
    }

    /**
     * Create pager view.
     *
     * @param pageNo - page no to be created.
     * @return - created page view.
     */
    private View createPage(int pageNo) {
        Context context = getContext();
        // The page is inflated without a parent because instantiateItem adds it to the ViewPager.
        View pageView = LayoutInflater.from(context).inflate(R.layout.layout_swipe_image, null);

        // These fields are overwritten for each page built, so afterwards they point at the newest
        // page, not at the page on screen.
        loyaltyCardId = (TextView) pageView.findViewById(R.id.loyaltyCardId);
        loyaltyCardImage = (ImageView) pageView.findViewById(R.id.loyaltyCardImage);

        if (isExpandedView) {
             loyaltyCardImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        }

        // Slot 0 becomes a barcode only when there is a customer id to encode.
        if (pageNo == 0 && !TextUtils.isEmpty(mLoyaltyCard.getCustomerId())) {
            try {
                String formatType = BarcodeFormat.CODE_128.toString();
                // CODE_128 is used unless the card names its own barcode type.
                if (!TextUtils.isEmpty(mLoyaltyCard.getBarcodeType()))
                    formatType = mLoyaltyCard.getBarcodeType();

                // The encoder is given the image view's current width and a height of 300 for the
                // bitmap.
                QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(mLoyaltyCard.getCustomerId(), null, "TEXT_TYPE", formatType,
                        loyaltyCardImage.getWidth(), 300);
                Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();

                // FIT_XY stretches the bitmap to the view's bounds instead of keeping its aspect
                // ratio.
                loyaltyCardImage.setScaleType(ImageView.ScaleType.FIT_XY);
                loyaltyCardImage.setImageBitmap(bitmap);

            } catch (Exception e) {
            }
        } else if (pageNo == 1 && !TextUtils.isEmpty(mLoyaltyCard.getFrontImage())) {
            File file = new File(mLoyaltyCard.getFrontImage());
            // An existing local file is shown directly; any other value goes to ImageLoader, which
            // shows the placeholder drawable.
            if (file.exists()) {
                loyaltyCardImage.setImageURI(Uri.parse(mLoyaltyCard.getFrontImage()));
            } else {
                ImageLoader.getInstance(mContext).displayImage(mLoyaltyCard.getFrontImage(),
                        loyaltyCardImage, R.drawable.logo_placeholder);
            }
        } else if (pageNo == 2 && !TextUtils.isEmpty(mLoyaltyCard.getBackImage())) {
            File file = new File(mLoyaltyCard.getBackImage());
            if (file.exists()) {
                loyaltyCardImage.setImageURI(Uri.parse(mLoyaltyCard.getBackImage()));
            } else {
                ImageLoader.getInstance(mContext).displayImage(mLoyaltyCard.getBackImage(),
                        loyaltyCardImage, R.drawable.logo_placeholder);
            }
        }

        // Each page shows the customer id as text, not only the barcode page.
        if (!TextUtils.isEmpty(mLoyaltyCard.getCustomerId())) {
            loyaltyCardId.setText(mLoyaltyCard.getCustomerId());
        }

        // The card is stored as a tag so the shared click listener can tell which card was tapped.
        if (mClickListener != null) {
            loyaltyCardImage.setTag(R.string.loyaltycard_expand_key, mLoyaltyCard);
            loyaltyCardImage.setOnClickListener(mClickListener);
        }
        return pageView;
    }

    /**
     * Get current viewpager.
     */
    public ViewPager getViewPager() {
        return viewPager;
    }
}
