/*
 * Binds LoyaltyCard items into list rows: it reuses each row's ViewHolder through the view tag,
 * fills in the title, customer id, icon and HTML description, and sends every row button and the
 * pager to one shared click listener. A row expands to show a LoyaltyCardPagerView only when
 * getView runs for the position stored in selectedPosition, and that position is then reset to -1.
 * So a caller sets the position and then refreshes the list. The nested filter keeps its own copy
 * of the cards and matches titles regardless of case. It publishes its results through
 * changeNewList, which rebuilds the card-to-index map that getItemId reads.
 */
package com.mividex.loyaltycard;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividex.core.api.model.LoyaltyCard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.mividex.lib.image.ImageLoader;

public class LoyaltyCardAdapter extends ArrayAdapter<LoyaltyCard> implements Filterable{
	private int resourceId;
    private List<LoyaltyCard> mLoyaltyCards;
    private LayoutInflater mInflator;
    /**
     * -1 means no row is waiting to be toggled; getView reads it once for the matching position
     * and then clears it.
     */
    public int selectedPosition = -1;
    private Activity mActivity;
    public View.OnClickListener clickListener;
    /**
     * Returned by getItemId for a position outside the map or a card that has no map entry.
     */
    final int INVALID_ID = -1;
    /**
     * Created lazily by getFilter from the card list as it is at that moment.
     */
    private  LoyaltyCardFilter<LoyaltyCard> mFilter;
    /**
     * Maps each card to its index in the last list passed to updateMapValue; lookups depend on
     * LoyaltyCard's equals and hashCode.
     */
    private  HashMap<LoyaltyCard, Integer> mIdMap;
    private LoyaltyCardPagerView mLoyaltyPagerView;
    /**
     * Holder of the row bound most recently; showView and hideView act on it.
     */
    private ViewHolder mViewHolder;
    
    public LoyaltyCardAdapter(Activity mBaseActivity, int resource, List<LoyaltyCard> loyaltyCards, View.OnClickListener clickListener) {
        super(mBaseActivity.getApplicationContext(), resource, loyaltyCards);
        this.mLoyaltyCards = loyaltyCards;
        this.resourceId = resource;
        this.mInflator = (LayoutInflater)mBaseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mActivity = mBaseActivity;
        this.clickListener = clickListener;
        this.mIdMap = new HashMap<LoyaltyCard, Integer>();
        updateMapValue(mLoyaltyCards);
    }

    /**
     * Adds entries without clearing the map, so stale cards stay until updateNewMapId is called.
     * For example, [A, B] gives A→0 and B→1, and a card listed twice keeps its later index.
     */
    public void updateMapValue(List<LoyaltyCard> newLoyaltyCardList){
    	for (int i = 0; i < newLoyaltyCardList.size(); i++) {
    		mIdMap.put(newLoyaltyCardList.get(i), i); }
    }
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
   
        // A new row gets a fresh holder; a recycled row reuses the holder stored in its tag at the
        // end of this method.
        if (view == null) {
        	//inflate the layout and stream the result in the view
        	view = mInflator.inflate(resourceId, parent, false);

        	//set up our view holder object
        	mViewHolder = new ViewHolder();
            mViewHolder.titleLoyalty = (TextView)view.findViewById(R.id.loyaltyCardTitle);
            mViewHolder.imgLoyalty = (ImageView)view.findViewById(R.id.loyaltyCardIcon);
            mViewHolder.loyaltyCardHolder = (TextView)view.findViewById(R.id.loyaltyCardHolder);
            mViewHolder.loyaltyCardDelete = (ImageButton)view.findViewById(R.id.loyaltiCardDelete);
            mViewHolder.pager = (FrameLayout)view.findViewById(R.id.pager);
            mViewHolder.loyaltyCardId = (TextView)view.findViewById(R.id.loyaltyCardId);
            mViewHolder.loyaltyCardEdit = (ImageButton)view.findViewById(R.id.loyaltyCardEdit);
            mViewHolder.loyaltyCardExpand = (ImageButton)view.findViewById(R.id.loyaltyCardExpand);
            mViewHolder.cancelCard = (ImageView)view.findViewById(R.id.cancelCard);
            mViewHolder.layoutDetail = (RelativeLayout)view.findViewById(R.id.loyaltyCardDetail);			
        } else {
        	mViewHolder = (ViewHolder) view.getTag();
        }
        // toggle the detail view of the selected item
        if (mLoyaltyCards.size() > 0){
	        final LoyaltyCard currentLoyaltyCard = getItem(pos);
	    	// For example, with selectedPosition 2 and pos 2, an open detail collapses and a
	    	// closed one gets a new pager and expands. Because the position is then reset, the
	    	// next rebind of row 2 goes to the else branch and collapses it again.
	    	if (getSelectedPosition() == pos) {
	    		if(mViewHolder.layoutDetail.getVisibility() == View.VISIBLE){
	    			hideView();
	    		}else{
	    			// A recycled row may still hold an earlier card's pager, so it is cleared
	    			// before the new one is added.
	    			mViewHolder.pager.removeAllViews();	    			
	    			mLoyaltyPagerView = new LoyaltyCardPagerView(mActivity, 0, currentLoyaltyCard, false, this.clickListener);
	    			mViewHolder.pager.addView(mLoyaltyPagerView);
	    			showView();
	    			
	    		}
	    		setSelectedPosition(-1);
	    	} else {
	    		// Collapsing every row that is not selected also resets a recycled row that was
	    		// expanded for another card.
	    		hideView();
	    	}
	    	//detect empty icon and title value 
	        if (currentLoyaltyCard != null) {  
	        		if(!TextUtils.isEmpty(currentLoyaltyCard.getCustomerId())){
	        			mViewHolder.loyaltyCardId.setText(currentLoyaltyCard.getCustomerId());
	        		}else{
	        			mViewHolder.loyaltyCardId.setText("");
	        		}
	        	    if (!TextUtils.isEmpty(currentLoyaltyCard.getTitle())) {  
	        	    	mViewHolder.titleLoyalty.setText(currentLoyaltyCard.getTitle());  
	        	    }else{
	        	    	mViewHolder.titleLoyalty.setText("");
	        	    }  
	        	    if(!TextUtils.isEmpty(currentLoyaltyCard.getIcon())){
	        	    	// An icon path that exists as a local file is shown directly; otherwise
	        	    	// ImageLoader loads it, with the placeholder drawable.
	        	    	File f=new File(currentLoyaltyCard.getIcon());
	    			    if(f.exists()){
	    			    	mViewHolder.imgLoyalty.setImageURI(Uri.parse(currentLoyaltyCard.getIcon()));
	    			    }else{
	    			    	ImageLoader.getInstance(mActivity).displayImage(currentLoyaltyCard.getIcon(), mViewHolder.imgLoyalty, 
	    				    		R.drawable.logo_placeholder);
	    			    }
	    		    }else{
	    		    	mViewHolder.imgLoyalty.setImageResource(R.drawable.logo_placeholder);
	    		    } 
	        	    if (!TextUtils.isEmpty(currentLoyaltyCard.getDescription())) {  
	        	    	// The description is parsed as HTML; INVISIBLE rather than GONE keeps the
	        	    	// row layout the same when there is no description.
	        	    	mViewHolder.loyaltyCardHolder.setText(Html.fromHtml(currentLoyaltyCard.getDescription()));
	        	    	mViewHolder.loyaltyCardHolder.setVisibility(View.VISIBLE);
	        	    }else{
	        	    	mViewHolder.loyaltyCardHolder.setVisibility(View.INVISIBLE);
	        	    }
	        	    // These tags let the shared clickListener tell which card or position a tapped
	        	    // view belongs to, using string resource ids as tag keys.
	        	    mViewHolder.cancelCard.setTag(R.string.loyaltycard_hide_position, pos);
	      		    mViewHolder.loyaltyCardEdit.setTag(R.string.loyaltycard_edit_key, currentLoyaltyCard);
	            	mViewHolder.loyaltyCardDelete.setTag(R.string.loyaltycard_delete_key, currentLoyaltyCard.getId());
	            	mViewHolder.loyaltyCardExpand.setTag(R.string.loyaltycard_expand_key, currentLoyaltyCard);
	            	mViewHolder.pager.setTag(R.string.loyaltycard_expand_key, currentLoyaltyCard);
	        }
        }
        //On button listener into each view item
        mViewHolder.loyaltyCardDelete.setOnClickListener(this.clickListener);
        mViewHolder.loyaltyCardEdit.setOnClickListener(this.clickListener);
        mViewHolder.loyaltyCardExpand.setOnClickListener(this.clickListener);
        mViewHolder.cancelCard.setOnClickListener(this.clickListener);
        mViewHolder.pager.setOnClickListener(this.clickListener);
        //set tag view holder
        view.setTag(mViewHolder);
        return view;
    }
	public void showView(){
		mViewHolder.cancelCard.setVisibility(View.VISIBLE);
		mViewHolder.layoutDetail.setVisibility(View.VISIBLE);
		
	}
	public void hideView(){
		mViewHolder.cancelCard.setVisibility(View.GONE);
		mViewHolder.layoutDetail.setVisibility(View.GONE);		
		
	}

    private static final class ViewHolder{
    	private TextView titleLoyalty;
		private TextView loyaltyCardHolder;
		private TextView loyaltyCardId;
		private ImageView imgLoyalty;
		private FrameLayout pager;
		private ImageButton loyaltyCardExpand;
		private ImageButton loyaltyCardDelete;
		private ImageButton loyaltyCardEdit;
		private ImageView cancelCard;
		private RelativeLayout layoutDetail;
		
		}
    
    
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }
   
    @Override
    public synchronized long getItemId(int position) {
    	synchronized (this) {
    			// The bounds are checked against the map size, not the list size.
    			if (position < 0 || position >= mIdMap.size())  { return INVALID_ID; }
    			LoyaltyCard item = getItem(position);
    			//set sync mId  if Filter onchange
    			if(mLoyaltyCards.size() != mIdMap.size()){
    				updateNewMapId(mLoyaltyCards);
    			}
    	        Integer id = mIdMap.get(item);
    	        return id != null ? id : INVALID_ID;
    	}
    }

    /**
     * Only the list reference used by getView's size check and getItemId is replaced; the
     * adapter's items and the filter's copy stay as they are.
     */
    public void notifyDataSetChanged(List<LoyaltyCard> data) {
    	this.mLoyaltyCards = data;
        super.notifyDataSetChanged();
    }
    @Override
    public boolean hasStableIds() {
        // Ids are indices in the current list, so they change whenever the list is rebuilt.
        return true;
    }
    
    @Override
    public Filter getFilter(){
    	if (mFilter == null){
    		mFilter = new LoyaltyCardFilter<LoyaltyCard>(mLoyaltyCards);
    	}
    	return mFilter;
    }
    
    /**
     * Refreshes the filter's source copy; it has no effect before getFilter has created the
     * filter.
     */
    public void updateSwapList(List<LoyaltyCard> sLoyaltyCards){
    	if(mFilter != null){
    		mFilter.updateLoyaltyCardList(sLoyaltyCards);
    	}
    }
    public void changeNewList(List<LoyaltyCard> nLoyaltyCards){
    	// The map is rebuilt before the items are replaced, so the ids match the new order when
    	// the list redraws.
    	updateNewMapId(nLoyaltyCards);
		this.clear();
        this.addAll(nLoyaltyCards);
        this.notifyDataSetChanged();
    }
    
    private void updateNewMapId(List<LoyaltyCard> mapLoyaltyCards){
    	mIdMap.clear();
        updateMapValue(mapLoyaltyCards);
    }
    
    
    private class LoyaltyCardFilter<T> extends Filter{
    	
    	/**
    	 * Full copy of the cards; every query searches this copy rather than the rows on screen,
    	 * so an empty query restores every card.
    	 */
    	private List<LoyaltyCard> fLoyaltyCards = new ArrayList<LoyaltyCard>();
    	
    	public LoyaltyCardFilter(List<LoyaltyCard> fCards){
    		
    		synchronized (this){
    			fLoyaltyCards.addAll(fCards);
    		}
    	}
    	
    	public void updateLoyaltyCardList(List<LoyaltyCard> newListLoyaltyCards){
        	fLoyaltyCards.clear();
        	fLoyaltyCards.addAll(newListLoyaltyCards);
        }
    	
        @Override
        protected FilterResults performFiltering(CharSequence chars) {
        	// The query and each title are lowercased, so matching ignores case: "sh" matches
        	// "Shop".
        	String filterSeq = chars.toString().toLowerCase();
        	FilterResults fLoyaltyCardResult = new FilterResults();
        	
        	if(filterSeq.length() > 0){
    			ArrayList<LoyaltyCard> filter = new ArrayList<LoyaltyCard>();
	        	  for(LoyaltyCard loyaltyCard : fLoyaltyCards){
	        		  if(loyaltyCard.getTitle().toLowerCase().contains(filterSeq)){
	        			  filter.add(loyaltyCard);
	        		  }
	        	  }
	        	  fLoyaltyCardResult.count=filter.size();
	        	  fLoyaltyCardResult.values=filter;
    		}else{
    			synchronized(this) {
    			// An empty query returns this list object itself rather than a new list.
    			fLoyaltyCardResult.values=fLoyaltyCards;
    			fLoyaltyCardResult.count=fLoyaltyCards.size();
    			}
    		}
            return fLoyaltyCardResult;
        }
       
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	 // Both branches of performFiltering store an ArrayList, so this cast holds for
        	 // results from this filter.
        	 ArrayList<LoyaltyCard> filteredLoyaltyCardResult = (ArrayList<LoyaltyCard>) results.values;
        	 changeNewList(filteredLoyaltyCardResult);
        }

    }

    
    
}
