/*
 * List adapter that renders each value of a product option with its name, positive price
 * adjustment, description, quantity badge and first image. In multi-selection mode it keeps a
 * count per value id. The counts are seeded from each value's quantity, changed by updateQuantity
 * and summed by getTotalValue. ProductOptionDialog reads them to limit and return the selection.
 * In single mode the map stays empty and each row shows the value's own quantity.
 */
package com.mividex.horica.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.ProductOptionValue;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.image.ImageLoader;

public class ProductOptionValueListAdapter extends BaseAdapter {

	/**
	 * Maps a value id to its selected count; filled only in multi-selection mode.
	 */
	private Map<String, Integer> valueQuantityMapping;
	private final Context context;
	private final boolean multiSelection;

	private final List<ProductOptionValue> optionValues;
	private final LayoutInflater inflater;

	public ProductOptionValueListAdapter(Context context,
			List<ProductOptionValue> objects, boolean multiSelection) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		if (objects != null) {
			// The list is copied, so later changes to the caller's list do not change the rows,
			// but the value objects are the same instances.
			optionValues = new ArrayList<ProductOptionValue>(objects);
		} else {
			optionValues = new ArrayList<ProductOptionValue>();
		}
		valueQuantityMapping = new HashMap<String, Integer>();
		this.multiSelection = multiSelection;
		if (multiSelection) {
			for (ProductOptionValue value : optionValues) {
				// Seeding from existing quantities lets a reopened dialog show the earlier
				// selection. Values sharing an id collapse into one entry, and the last one wins.
				valueQuantityMapping.put(value.getId(), value.getQuantity());
			}
		}

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
        ViewHolder vh;
        View v = convertView;
		final ProductOptionValue optionValue = this.getItem(position);
		// Rows are inflated once and their views cached in the tag. A recycled row keeps its old
		// content, so every field below is set or hidden on each call.
		if (v == null) {
			v = this.inflater.inflate(R.layout.product_option_value_item,
					parent, false);
			vh = new ViewHolder();
			v.findViewById(R.id.back).setVisibility(View.GONE);
			vh.imgProduct = (ImageView) (v.findViewById(R.id.merchantProductImg));
			vh.txtProductTitle = (TextView) v.findViewById(R.id.merchantProductTitle);
			vh.txtOptionDescription = (TextView) v.findViewById(R.id.optionDescription);
			vh.txtProductPrice = (TextView) v.findViewById(R.id.merchantProductPrice);
			vh.quantity = (TextView) v.findViewById(R.id.quantity);
			vh.quantity.setVisibility(View.VISIBLE);
			v.setTag(vh);
        } else {
            vh = (ViewHolder) v.getTag();
        }

		// Product Title
		vh.txtProductTitle.setText(optionValue.getName());
		// The price shows only for a present, positive adjustment. Zero, negative or missing uses
		// INVISIBLE, which keeps the row layout stable.
		Double productPrice = optionValue.getPriceAdjustment() != null ? optionValue.getPriceAdjustment().getAmount() : null;
		if (productPrice !=null && productPrice > 0) {
			vh.txtProductPrice.setText("+"
					+ CoreUtils.priceFormat(this.context, optionValue.getPriceAdjustment()
							.getCurrency(), productPrice.toString()));			
			vh.txtProductPrice.setVisibility(View.VISIBLE);
		} else {
			vh.txtProductPrice.setVisibility(View.INVISIBLE);
		}
		if (!TextUtils.isEmpty(optionValue.getDescription())) {
			vh.txtOptionDescription.setText(optionValue.getDescription());
			vh.txtOptionDescription.setVisibility(View.VISIBLE);

		} else {
			vh.txtOptionDescription.setVisibility(View.GONE);
		}
		int quantity;
		if (multiSelection) {
			quantity = valueQuantityMapping.get(optionValue.getId());
		} else {
			quantity = optionValue.getQuantity();
		}
		// A badge with a circle background appears for counts above zero. Otherwise background
		// resource 0 removes it.
		if (quantity > 0) {
			vh.quantity.setText(""+quantity);
			vh.quantity.setBackgroundResource(R.drawable.circle_shape);

		} else {
			vh.quantity.setText("");
			vh.quantity.setBackgroundResource(0);

		}

		final List<Media> productMedia = optionValue.getMedias();

		// Only the first media item is used. A missing list, an empty list or an empty URL falls
		// back to the category icon.
		if (productMedia != null && productMedia.size() > 0) {
			final Media media = productMedia.get(0);
			if (!TextUtils.isEmpty(media.getUrl())) {
				vh.imgProduct.setVisibility(View.VISIBLE);
				ImageLoader.getInstance(this.context).displayImage(media.getUrl(), vh.imgProduct, R.drawable.new_category_icon);
			} else {
				vh.imgProduct.setImageResource(R.drawable.new_category_icon);
			}
		} else {
			vh.imgProduct.setImageResource(R.drawable.new_category_icon);
		}
		return v;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return optionValues.size();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public ProductOptionValue getItem(int position) {
		return optionValues.get(position);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Positions serve as ids, which matches hasStableIds returning false.
		return position;
	}

    private static final class ViewHolder {

		private ImageView imgProduct;

		private TextView txtProductTitle;

		private TextView txtOptionDescription;

		private TextView txtProductPrice;

		private TextView quantity;
	}

	/**
	 * Adds or subtracts one from the stored count with no bounds check; the dialog enforces the
	 * maximum and zero limits. The id must already be in the map, as it is in multi mode.
	 * notifyDataSetChanged redraws the badges.
	 */
	public void updateQuantity(ProductOptionValue optionValue, boolean add) {
		if (add) {
			valueQuantityMapping.put(optionValue.getId(),
					valueQuantityMapping.get(optionValue.getId()) + 1);
		} else
			valueQuantityMapping.put(optionValue.getId(),
					valueQuantityMapping.get(optionValue.getId()) - 1);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live map, not a copy; updateSelectedOption reads it directly.
	 */
	public Map<String, Integer> getValues() {
		return valueQuantityMapping;
	}

	/**
	 * Sums every stored count, so counts {a:1, b:2} give 3 and an empty map gives 0.
	 */
	public int getTotalValue() {
		int value = 0;
		Iterator iterator = valueQuantityMapping.keySet().iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			value = value + valueQuantityMapping.get(key);
		}
		return value;

	}

	/**
	 * Scans the keys for the value's id and returns its count, or 0 when the id is absent.
	 */
	public int getQuntityMappingValue(ProductOptionValue productOptionValue) {
		int value = 0;
		Iterator iterator = valueQuantityMapping.keySet().iterator();

		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			if (key.equals(productOptionValue.getId()))
				value = valueQuantityMapping.get(key);
		}
		return value;

	}
}
