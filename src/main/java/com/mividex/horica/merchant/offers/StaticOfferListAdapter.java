/*
 * Backs a list in which each row shows one merchant along with a horizontal pager of its offers.
 * getView reuses rows through a ViewHolder tag, creates a new OfferViewPagerAdapter for the row's
 * merchant using a count taken from the map supplied by updateCount, and fills in the title,
 * location text and icon. notifyDataSetChanged(List) replaces the data and updateData appends to
 * it. updateCount only swaps the map, so rows show the new counts on their next bind.
 */
package com.mividex.horica.merchant.offers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.R;
import com.mividex.horica.merchant.list.MerchantListAdapter;
import com.mividex.horica.utils.HoricaUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.image.ImageLoader;

public class StaticOfferListAdapter extends BaseAdapter {

	private List<Merchant> merchantList;
	private Context mContext;
	private LayoutInflater mInflater = null;
	/**
	 * The map is keyed by offer id, and getView looks up the entry for each merchant's first
	 * offer; a missing key yields null.
	 */
	private Map<String,Integer> merchantCount = new HashMap<>();

	public StaticOfferListAdapter(Context context) {
		mContext = context;
		// The list starts empty, so getCount and updateData work before any data has been set.
		merchantList = new ArrayList<Merchant>();
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return merchantList != null ? merchantList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return merchantList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {

		ViewHolder holder;
		// Newly inflated rows store their ViewHolder as the view's tag and recycled rows reuse it.
		// Every field below is therefore reset on each bind, because a recycled row may still hold
		// another merchant's values.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.static_offer_list_item,null);
			holder = new ViewHolder();
			holder.viewPager = (ViewPager)convertView.findViewById(R.id.pager);
			holder.merchantIcon = (ImageView) convertView.findViewById(R.id.img_merchant_icon);
			holder.merchantTitle = (TextView) convertView.findViewById(R.id.txt_merchant_title);
			holder.merchantAddress= (TextView) convertView.findViewById(R.id.txt_merchant_address);
			holder.allOffers= (TextView) convertView.findViewById(R.id.txt_see_all);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// every item of the list
		final Merchant merchant = merchantList.get(position);
		// offer adapter
		OfferViewPagerAdapter pagerAdapter = new OfferViewPagerAdapter(mContext, merchant, merchantCount.get(merchant.getOffers().get(0).getId()));
		// A new pager adapter is set on every bind, replacing what a recycled row showed. The
		// count passed to it is keyed by the first offer's id, so each merchant needs at least one
		// offer.
		holder.viewPager.setAdapter(pagerAdapter);
		// The gap between pager pages is 20 pixels.
		holder.viewPager.setPageMargin(20);
		// merchant Title
		holder.merchantTitle.setText(merchant.getName());
		// merchant City
		if (merchant.getAddress()!=null && !TextUtils.isEmpty(merchant.getAddress().getCity()))
			holder.merchantAddress.setText(merchant.getAddress().getCity());
		else
			holder.merchantAddress.setText("");
		//merchant nationwide status
		boolean nationwide = false;
		if (merchant.getExtraInfo()!=null)
			nationwide = merchant.getExtraInfo().isNationWide();
		// The nationwide label overwrites the city text set just above.
		if (nationwide) {
			holder.merchantAddress.setText(R.string.nationwide);
		}
		// merchant Distance
		try {
			// Distance is appended only when the location string is non-empty and both parsed
			// coordinates differ from 0.0, and it is measured from the location service's
			// coordinates. A coordinate that fails to parse throws NumberFormatException, which is
			// logged and leaves the city or nationwide text unchanged.
			if (merchant.getAddress()!=null && !TextUtils.isEmpty(merchant.getAddress().getLocation()) &&
					Double.valueOf(HoricaUtils.getLat(merchant.getAddress().getLocation()))!=0.0d && Double.valueOf(HoricaUtils.getLon(merchant.getAddress().getLocation()))!=0.0d) {
				holder.merchantAddress.setText(holder.merchantAddress.getText() + " " + HoricaUtils.getMerchantDistanceString(CoreUtils.getLocationService().getNL_LATITUDE(),
						CoreUtils.getLocationService().getNL_LONGITUDE(),
						Double.valueOf(HoricaUtils.getLat(merchant.getAddress().getLocation())), Double.valueOf(HoricaUtils.getLon(merchant.getAddress().getLocation()))));
			}
		} catch (NumberFormatException e) {
			Log.e(MerchantListAdapter.class.getSimpleName(), "cannot parse location");
		}
		// images
		List<Media> mediaList = merchant.getMedias();
		// The icon comes from the first media URL when it is non-empty; otherwise the
		// merchant-type placeholder is shown.
		if (mediaList !=null && mediaList.size()>0) {
			Media media = mediaList.get(0);

			if (!TextUtils.isEmpty(media.getUrl())) {
				ImageLoader.getInstance(mContext).displayImage(media.getUrl(), holder.merchantIcon,
						HoricaUtils.getListImagePlaceHolder(merchant.getType(), mContext));
			} else {
				holder.merchantIcon.setImageResource
						(HoricaUtils.getListImagePlaceHolder(merchant.getType(), mContext));
			}
		} else {
			holder.merchantIcon.setImageResource(HoricaUtils.getListImagePlaceHolder(merchant.getType(), mContext));
		}
		// see merchant all offers
		holder.allOffers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is replaced on each bind and captures this row's merchant. The
				// intent is handed to the context, which must implement FragmentChangeListener,
				// rather than being started directly.
				Intent intent = new Intent(IntentEnum.ACTION_MERCHANT_DETAIL.getActionString());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("id", merchant.getId());
				intent.putExtra("allowToAddBackStack", true);
				((FragmentChangeListener)mContext).changeFragment(intent);
			}
		});
		return convertView;
	}

	// set merchant data
	public void notifyDataSetChanged(List<Merchant> data) {
		// A non-null list is kept by reference, not copied, so later updateData calls append into
		// the caller's list. A null argument clears the current list instead.
		if (data != null) {
			this.merchantList = data;
		} else {
			merchantList.clear();
		}
		super.notifyDataSetChanged();
	}

	// update data
	public void updateData(List<Merchant> data) {
		// Appends to the current list and refreshes the view; null input does nothing, not even a
		// refresh.
		if (data != null) {
			merchantList.addAll(data);
			super.notifyDataSetChanged();
		}
	}

	// set merchant counter
	public void updateCount(Map<String,Integer> merchantCount) {
		// No refresh is triggered here, so new counts appear only when rows are bound again.
		this.merchantCount = merchantCount;
	}

	// internal static class initialize View Holder
	private static final class ViewHolder {
		private ViewPager viewPager;
		private ImageView merchantIcon;
		private TextView merchantTitle, merchantAddress, allOffers;
	}
}
