/*
 * Binds favourite products into home-screen rows over the list kept by HomeListAdapter, showing
 * each product's name, price and offer price through HoricaUtils, its first media image or a
 * placeholder, and the quantity already in the basket. The add button's listener is attached once
 * per inflated row, while its tag is reset to the current product on every bind, so the caller's
 * listener learns which product was tapped from the clicked view's tag. removeItem drops a product
 * from the held list and redraws.
 */
package com.mividex.ui.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Product;
import com.mividex.horica.utils.HoricaUtils;

import java.util.List;

import nl.mividex.lib.image.ImageLoader;

/**
 * Favourite products on the home screen. Each row shows the quantity already in the basket; its
 * add image carries the product as tag and goes to the click listener.
 */
public class FavouriteProductAdapter extends HomeListAdapter<Product> {

    private final View.OnClickListener addProductClickListener;

    public FavouriteProductAdapter(Context context, View.OnClickListener addProductClickListener) {
        super(context);
        this.addProductClickListener = addProductClickListener;
    }

    private static final class ViewHolder {
        private ImageView imgProduct;
        private ImageView imgAddProduct;
        private TextView txtTitle;
        private TextView txtPrice;
        private TextView txtOfferPrice;
        private TextView txtCounter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.favourite_product_list_item, parent, false);
            holder = new ViewHolder();
            holder.imgProduct = (ImageView) convertView.findViewById(R.id.merchantProductImg);
            holder.imgAddProduct = (ImageView) convertView.findViewById(R.id.addProductImg);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.merchantProductTitle);
            holder.txtPrice = (TextView) convertView.findViewById(R.id.merchantProductPrice);
            holder.txtOfferPrice = (TextView) convertView.findViewById(R.id.merchantProductOfferPrice);
            holder.txtCounter = (TextView) convertView.findViewById(R.id.merchantCounter);
            // Attached only when the row is first inflated; recycled rows keep this listener,
            // which is why the tag below must be refreshed on each bind.
            holder.imgAddProduct.setOnClickListener(addProductClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Product product = getItem(position);
        // Reset on every bind so a recycled row hands the listener the product now shown, not the
        // one it was first inflated for.
        holder.imgAddProduct.setTag(product);
        holder.txtTitle.setText(product.getName());
        // Both price fields are blanked first so a recycled row cannot keep the previous product's
        // text if the helpers leave a field unset.
        holder.txtPrice.setText("");
        holder.txtOfferPrice.setText("");
        HoricaUtils.setProductPrice(product, holder.txtPrice, mContext);
        HoricaUtils.setOfferPrice(mContext, product, holder.txtOfferPrice, holder.txtPrice);

        // The cast picks the MerchantType overload; favourites pass no merchant type, so one
        // generic placeholder is used for all rows.
        int placeHolder = HoricaUtils.getListImagePlaceHolder((MerchantType) null, mContext);
        List<Media> medias = product.getMedias();
        // Only the first media entry is shown; a null list, an empty list or an empty first URL
        // all fall back to the placeholder.
        if (medias != null && medias.size() > 0 && !TextUtils.isEmpty(medias.get(0).getUrl())) {
            ImageLoader.getInstance(mContext).displayImage(medias.get(0).getUrl(), holder.imgProduct, placeHolder);
        } else {
            holder.imgProduct.setImageResource(placeHolder);
        }

        // The quantity is looked up by product id and merchant id together; for example, 3 in the
        // basket shows "3", while 0 hides the counter.
        int count = ApiManager.getInstance().getBasketDAO().getQuantityForProduct(product.getId(), product.getMerchantId());
        if (count > 0) {
            holder.txtCounter.setText("" + count);
            holder.txtCounter.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the counter's space, so the row layout does not
            // shift between products with and without basket items.
            holder.txtCounter.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * List.remove uses equals and removes only the first match; because the adapter may hold the
     * caller's own list, that list changes too.
     */
    public void removeItem(Product product) {
        items.remove(product);
        notifyDataSetChanged();
    }
}
