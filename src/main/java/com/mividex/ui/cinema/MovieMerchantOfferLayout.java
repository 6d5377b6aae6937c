/*
 * Builds a vertical list of the merchant's movies that have at least one product on offer, and
 * opens a cinema item screen when a row is tapped. showMerchantDetails turns each top-level
 * category into a Movie and keeps it only if isMovieOnOffer finds an offered product in it or in
 * its subcategories. loadCategoriesView then sorts the kept movies and inflates one row per movie,
 * with loadMovie filling in the price, image, show times and age. Each row's tag carries the movie
 * name, which the click listener sends, together with the stored merchant and merchant type,
 * through the hosting context.
 */
package com.mividex.ui.cinema;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.api.model.Movie;
import com.mividex.core.api.model.MovieShow;
import com.mividex.core.api.model.Product;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.merchant.MerchantDetailLinearLayout;
import com.mividex.horica.utils.HoricaUtils;
import com.mividex.ui.utils.AppUtils;
import com.mividex.ui.utils.MovieTimeComparator;
import com.mividex.ui.view.helpers.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.mividex.lib.image.ImageLoader;

public class MovieMerchantOfferLayout extends MerchantDetailLinearLayout {

	private Context mContext;
	private LinearLayout container;
	/**
	 * Rebuilt on every showMerchantDetails call and holds only movies that passed isMovieOnOffer.
	 */
	private List<Movie> offerCategories = new ArrayList<Movie>();
	private int placeHolderImageResourceId;
	
	private MerchantType merchantType;
	private Merchant selectedMerchant;
	
	public MovieMerchantOfferLayout(Context context, CoreFragment fragment) {
		super(context,fragment);
		this.mContext = context;
		LayoutInflater.from(context).inflate(R.layout.merchant_offer_tab, this, true);
		container = (LinearLayout) findViewById(R.id.container); 
	}

	
	@Override
	public void showMerchantDetails(Merchant merchant, int iconPlaceHolderImageResourceId){
		super.showMerchantDetails(merchant, iconPlaceHolderImageResourceId);
		placeHolderImageResourceId = iconPlaceHolderImageResourceId;
		selectedMerchant = merchant;
		// Can resolve to null, and the click listener then ignores every tap.
		merchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(merchant.getType());
		
		// Clearing first makes a repeated call replace the rows instead of appending to them; when
		// the merchant has no categories the container is left empty.
		offerCategories.clear();
		container.removeAllViews();

		if(merchant.getCategories() != null){
			for (Category category : merchant.getCategories()) {
				
				Movie toadd = new Movie(category);
				if(isMovieOnOffer(category,toadd)){
					offerCategories.add(toadd);
				}
			}
			loadCategoriesView();
		}
	}

	// Also collects the movie's minimum and maximum price while scanning the products.
	private boolean isMovieOnOffer(Category category, Movie toadd) {
		
		// Subcategories are searched first and the search stops at the first subcategory with an
		// offered product, so the category's own products are then neither checked nor used for
		// prices; all levels share the same toadd.
		if(category.getSubcategories() != null){
			for(Category cat:category.getSubcategories()){
				
				if(isMovieOnOffer(cat,toadd)){
					return true;
				}
			}
		}
		
		if(category.getProducts()!=null){
			for (Product prod : category.getProducts()) {
								
				if(prod.getRetailPrice()!=null){
					// Keeps the highest retail price, e.g. products priced 8.50 then 10.00 leave
					// 10.00.
					if(toadd.getMaximumPrice()==null||prod.getRetailPrice().getAmount()>toadd.getMaximumPrice().getAmount()){						
						toadd.setMaximumPrice(prod.getRetailPrice());
					}
				}
				if(prod.getSalePrice()!=null){
					// Keeps the lowest sale price, but a stored minimum of 0 counts as unset, so a
					// stored 0 followed by a product at 7.00 leaves 7.00.
					if(toadd.getMinimumPrice()==null||toadd.getMinimumPrice().getAmount()==0d||prod.getSalePrice().getAmount()<toadd.getMinimumPrice().getAmount()){
						toadd.setMinimumPrice(prod.getSalePrice());						
					}
				}				
				// Checked after the price updates, so the offered product's prices are counted but
				// later products in the list are not.
				if(HoricaUtils.isProductOnOffer(prod))
					return true;

			}
		}
		
		return false;
	}

	private void loadCategoriesView() {
		container.setVisibility(View.VISIBLE);
		// Sorting happens before any row is added, so the row order is the comparator's order.
		Collections.sort(offerCategories, new MovieTimeComparator(null,null));
		for (Movie cat : offerCategories) {
			// A divider goes before every row, including the first.
			container.addView(MovieMerchantOfferLayout.this.getDividerView());
			View mainlayout = View.inflate(mContext, R.layout.movie_list_item, null);
			loadMovie(cat,mainlayout);
			
			// The name stored here is the value the click listener reads back.
			mainlayout.setTag(cat.getName());
			mainlayout.setOnClickListener(addProductClickListener);
			container.addView(mainlayout);	
		}
	}

	private void loadMovie(Movie movie, View v) {
		
		TextView txtProductTitle = (TextView) v.findViewById(R.id.txtName);
		ImageView imgProduct = (ImageView) v.findViewById(R.id.imgThuis);
		TextView txtTime = (TextView) v.findViewById(R.id.txtTime);
		TextView txtProductPrice = (TextView) v.findViewById(R.id.txtPrice);
		LinearLayout ageLayout = (LinearLayout) v.findViewById(R.id.age);
		
		Double productPrice;
		// Shows the minimum sale price in its own currency, prefixed with the "from" string when
		// the maximum retail price is higher, e.g. 7.00 and 10.00 give "from" and then the
		// formatted 7.00; with no minimum the price text is left unchanged.
		if(movie.getMinimumPrice()!=null){
			if(movie.getMinimumPrice().getAmount()!=null){
			productPrice=movie.getMinimumPrice().getAmount();			
			txtProductPrice.setText(CoreUtils.priceFormat(mContext, movie.getMinimumPrice().getCurrency(), CoreUtils.roundNumber(productPrice)));	
				if (movie.getMaximumPrice() != null && movie.getMinimumPrice().getAmount() < movie.getMaximumPrice().getAmount()) {
					txtProductPrice.setText(mContext.getResources()
							.getString(R.string.from)
							+ " "
							+ CoreUtils.priceFormat(mContext, movie
									.getMinimumPrice().getCurrency(), CoreUtils
									.roundNumber(movie.getMinimumPrice()
											.getAmount())));
				}		
			}
			
		}				
		
		List<Media> productMedia = movie.getMedias();
		// Only the first media entry is used; if that entry is null the image is left as it was.
		if(productMedia!=null && !productMedia.isEmpty()){
			Media media = productMedia.get(0);
			if(media!=null){
				ImageLoader loader = ImageLoader.getInstance(MyOrderApplication.getAppContext());
				loader.displayImage(AppUtils.removeWhiteSpace(media.getUrl()),imgProduct,placeHolderImageResourceId);
			}
		}else{
			imgProduct.setImageResource(R.drawable.cinema_category);
		}
		
		txtProductTitle.setText(movie.getName());
		// The TreeSet drops duplicates and orders the times as strings, so "20:30", "14:00",
		// "20:30" become "14:00, 20:30".
		Set<String> time = new TreeSet<String>();
		String timeValue="";
		
		if(movie.getMovieShows()!=null){
			for (MovieShow show : movie.getMovieShows()) {
				if(show.getShowTimes()!= null){
					for (String showTime : show.getShowTimes()) {
						time.add(showTime);
					}
				}
			}
		}
		
		if(time.size() > 0){
			Joiner joiner = Joiner.on(", ").useForNull("");
			timeValue = joiner.join(time);
		}
		
		ViewHelper.setAge(movie, ageLayout, getContext());
		txtTime.setText(timeValue);
	}

	

	private OnClickListener addProductClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String selectedMovie = (String) view.getTag();
			if(!TextUtils.isEmpty(selectedMovie) && merchantType!=null){
				// The intent is not started directly but handed to changeFragment, so mContext
				// must implement FragmentChangeListener or the cast fails.
				Intent caatItem = new Intent(IntentEnum.ACTION_CINEMA_ITEM.getActionString());
				caatItem.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				caatItem.putExtra("filmName",selectedMovie);
				caatItem.putExtra("merchantTypeObject", merchantType);		
				caatItem.putExtra("merchantObject", selectedMerchant);
				((FragmentChangeListener)mContext).changeFragment(caatItem);
			}
		}
	};
}
