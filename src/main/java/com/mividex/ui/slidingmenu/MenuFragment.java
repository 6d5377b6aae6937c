/*
 * Drives the app's slide-out side menu: an account header at the top and an expandable list of
 * menu groups and children, both rebuilt from the current login and primary-wallet state. The
 * fragment registers for state-change events when its view is created and unregisters in onDetach;
 * onResume and the left-menu update event both call refreshView. When the user is logged in and
 * online, refreshView moves the favourites, license plates and loyalty cards read from local
 * storage into three queues. Each queue is then sent through ApiManager one item per request, with
 * every callback starting the next item until that queue is empty.
 */
package com.mividex.ui.slidingmenu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.model.Favourite;
import com.mividex.core.api.model.FavouriteResponse;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.api.model.User;
import com.mividex.core.app.settings.MOSettingManager;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.state.MyOrderState;
import com.mividex.core.state.MyOrderStateChangeListener;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.core.utils.GenericsQueue;
import com.mividex.core.utils.NetworkUtility;
import com.mividex.core.widget.RoundedImageView;
import com.mividex.loyaltycard.utils.LCCUtils;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.ui.utils.AppUtils;
import com.mividex.widget.utils.WidgetUtils;

import java.io.File;
import java.util.List;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletsResponse;

/**
 * Implements the click handler for the header views and the listener for MyOrderStateChangeManager
 * events.
 */
public class MenuFragment extends CoreFragment implements View.OnClickListener, MyOrderStateChangeListener {
    
	private TextView userName;
	
	private TextView userWallet;
	
	private View accountRootView;
	
	private RoundedImageView userImage;

	private TextView lastLoginTime;
	private ProgressBar progressBar;
	
	private ExpandableListView expandableList;
	
	private ExpandableMenuListAdapter expMenuListAdapter;

	/**
	 * Read once in onCreateView; refreshView copies these entries into qUpdateFavorite and then
	 * clears the list, so a second refresh finds it empty and sends nothing again.
	 */
	private List<Favourite> mFavoriteList;

	/**
	 * License plate strings taken from ParkingUtils; handled like mFavoriteList, feeding
	 * qUpdateLicense.
	 */
	private List<String> mListLicense;

	/**
	 * Loyalty cards read from the local DAO; they are queued only while LCCUtils reports the
	 * old-card status as false.
	 */
	private List<LoyaltyCard> mLoyaltyCardList;


	private View lineSeparator;
	/**
	 * Three queues drained serially: each request's success and error callbacks dequeue the next
	 * item, so at most one request per queue is in flight.
	 */
	private GenericsQueue<LicensePlate> qUpdateLicense;
	private GenericsQueue<Favourite> qUpdateFavorite;
	private GenericsQueue<LoyaltyCard> qUpdateLoyaltyCard;
	/**
	 * Snapshot taken in updateListAdapter; isWalletChanged compares the live wallet against it to
	 * decide whether the menu must be rebuilt.
	 */
	private MOWallet primaryWallet;

	/**
	 * Null means there was no primary wallet when the adapter was last built; otherwise it holds
	 * that wallet's isMTXWallet result.
	 */
	private Boolean wasMiniTixWallet;
	/**
	 * Working images for the loyalty card at the head of the queue; they are reset for each card
	 * and passed together to storeCard.
	 */
	private Bitmap bitmapFrontimage;
	private Bitmap bitmapBackimage;
	private Bitmap bitmapLogoimage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.menu_fragment_layout, null);
	    // Paired with unRegisterListener in onDetach, so onStateChange only fires while the
	    // fragment is attached.
	    MyOrderStateChangeManager.getInstance().registerListener(this);
		// Local data captured before any login sync, so refreshView can later send it to the
		// server.
		mFavoriteList = ApiManager.getInstance().getFavouriteDAO().getFavouriteListFromDB();
		mLoyaltyCardList = ApiManager.getInstance().getLoyaltyCardDAO().getStoreCardList();
		mListLicense = CoreUtils.convertSetToListString(ParkingUtils.getLicensePlates(MyOrderApplication.getAppContext()));

	    expandableList = (ExpandableListView) view.findViewById(R.id.menuExpandableListView);

	    View headerView = inflater.inflate(R.layout.user_account_menu,null);

	    userName = (TextView) headerView.findViewById(R.id.txtUserName);
	    userWallet = (TextView) headerView.findViewById(R.id.txtCashWallet);
	    accountRootView=headerView.findViewById(R.id.account_rootView);
	    accountRootView.setOnClickListener(this);
	    userImage = (RoundedImageView) headerView.findViewById(R.id.imgUser);
	    lastLoginTime = (TextView) headerView.findViewById(R.id.txtLoginTime);
		progressBar = (ProgressBar) headerView.findViewById(R.id.userProgress);
        lineSeparator = headerView.findViewById(R.id.lineSeparator);
	    // The header is added here, before onActivityCreated calls updateListAdapter and sets the
	    // adapter.
	    expandableList.addHeaderView(headerView);
		progressBar.setOnClickListener(this);

	    // The queues must exist before onResume, because refreshView enqueues into them.
	    qUpdateLicense = new GenericsQueue<LicensePlate>();
	    qUpdateFavorite = new GenericsQueue<Favourite>();
	    qUpdateLoyaltyCard = new GenericsQueue<LoyaltyCard>();
        userWallet.setTextColor(getResources().getColor(R.color.text_color));
		if (MyOrder.getInstance().isValidLogin())
		{
			getUser();
		}
	    // Runs even after getUser, since getUser only redraws when it gets a cached user back
	    // synchronously; the logged-out layout is drawn here.
	    refreshAccountMenu();
	    userImage.setOnClickListener(this);
	    userWallet.setOnClickListener(this);
	    userName.setOnClickListener(this);

	    return view;
	}
	
	/**
	 * Switches the header between two layouts. When logged in, the wallet text becomes a
	 * complete-profile prompt next to the profile progress bar. When logged out, it shows login
	 * and register rows with their icons.
	 */
	private void refreshAccountMenu() {
        if(MyOrder.getInstance().isValidLogin()){

			accountRootView.setClickable(true);
			lineSeparator.setVisibility(View.GONE);
			userWallet.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
			userWallet.setText(R.string.completeprofile);
			userWallet.setTextColor(getResources().getColor(R.color.secondory_color));
			userWallet.setBackgroundResource(0);
			userWallet.setGravity(Gravity.CENTER);
			// Example: a user at 60 percent sees the bar at 60 plus the prompt; at 100 both the
			// prompt and the bar are hidden.
			if (MyOrderStateChangeManager.getInstance().getState().getUser() != null)
			{
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(MyOrderStateChangeManager.getInstance().getState().getUser().getProgressInPercentage());
				if (MyOrderStateChangeManager.getInstance().getState().getUser().getProgressInPercentage()==100)
				{
					userWallet.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);

				}
			}
			//Show user details if present in the state
			if (MyOrderStateChangeManager.getInstance().getState().getUser() != null)
			setUserDetail(MyOrderStateChangeManager.getInstance().getState().getUser());
		}else{
			accountRootView.setClickable(false);
			userWallet.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			lineSeparator.setVisibility(View.VISIBLE);
			lastLoginTime.setVisibility(View.GONE);
		    userName.setText(getResources().getString(R.string.login));
            userName.setTextColor(getResources().getColor(R.color.menu_text));

            userName.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.side_menu_inloggen),null,null,null);

			userWallet.setText(getResources().getString(R.string.register));
			userWallet.setGravity(Gravity.LEFT);
			userWallet.setTextColor(getResources().getColor(R.color.menu_text));
            userWallet.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.side_menu_registreren),null,null,null);
			userWallet.setBackgroundResource(R.color.transparent);

			userImage.setImageResource(R.drawable.img_menu_profile);

			// The register row is stretched to the header's full width in the logged-out layout.
			userWallet.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;


		}
        
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // Single choice mode lets the list keep one highlighted menu entry.
	    expandableList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
	    
	    expandableList.setGroupIndicator(null);
        // An inactive group consumes the click (returns true), so it neither expands nor
        // navigates. An active group with an intent action navigates through the activity. An
        // active group without an action returns false, which leaves the list's default expand and
        // collapse behaviour in place.
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean retValue = false;
                if (expandableList.getAdapter() != null) {
                    MyOrderMenu menuItem = expMenuListAdapter.getGroup(groupPosition);
                    if(!menuItem.isActive()) {
                        retValue = true;
                    } else {
                        if(!TextUtils.isEmpty(menuItem.getIntentAction())) {
                            Intent intent = new Intent(menuItem.getIntentAction());
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Both extras are added to every group navigation intent, whichever
                            // item was tapped.
                            intent.putExtra("manuallyUserLogout", true);
                            intent.putExtra("clearFragmentStack", true);
                            ((FragmentChangeListener)getActivity()).changeFragment(intent);
                            retValue = true;
                        }
                    }
                }
                return retValue;
            }
        });
	    
	    // A child click always builds an intent from the child's action and hands it to the
	    // hosting activity, which must implement FragmentChangeListener.
	    expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                boolean retValue = false;
                if (expandableList.getAdapter() != null) {
                    MyOrderMenu menuItem = expMenuListAdapter.getChild(groupPosition, childPosition);
                    Intent intent = new Intent(menuItem.getIntentAction());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clearFragmentStack", true);
                    ((FragmentChangeListener)getActivity()).changeFragment(intent);
                    retValue = true;
                }
                return retValue;
            }
        });
	    // Builds the first adapter only after the click listeners are attached.
	    updateListAdapter();
	}
	
	/** Rebuilds the menu adapter for the current login and wallet state. **/
	private void updateListAdapter() {
        boolean userLoggedIn = MyOrder.getInstance().isValidLogin();
        primaryWallet = MyOrder.getInstance().getPrimaryWallet();
        // A missing primary wallet is stored as null rather than false, so isWalletChanged can
        // tell "no wallet" apart from "non-MTX wallet".
        wasMiniTixWallet = primaryWallet == null ? null : primaryWallet.isMTXWallet();
        // The child entries depend on login state and on whether a primary wallet exists that is
        // not an MTX wallet.
        expMenuListAdapter = new ExpandableMenuListAdapter(getActivity(), expandableList, MyOrderMenuFactory.getMenuGroups(userLoggedIn), MyOrderMenuFactory.getMenuGroupChildren(userLoggedIn, primaryWallet != null && !primaryWallet.isMTXWallet()));
        expandableList.setAdapter(expMenuListAdapter);
	}
	
    @Override
    public void onClick(View v) {
        Intent intent;
        // The name, avatar, progress bar and header root all open profile settings when logged in,
        // and login otherwise. The wallet text opens register when logged out, without the
        // clearFragmentStack extra.
        switch (v.getId()) {
            case R.id.account_rootView:
            case R.id.txtUserName:
			case R.id.imgUser:
			case R.id.userProgress:
                if(MyOrder.getInstance().isValidLogin()) {
                    intent = new Intent(IntentEnum.ACTION_PROFILE_SETTINGS.getActionString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clearFragmentStack",true);
                    ((FragmentChangeListener)getActivity()).changeFragment(intent);
                }else {
                    intent = new Intent(IntentEnum.ACTION_LOGIN.getActionString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clearFragmentStack", true);
                    ((FragmentChangeListener)getActivity()).changeFragment(intent);
                }
                break;
            case R.id.txtCashWallet:
                if(!MyOrder.getInstance().isValidLogin()) {
                    intent = new Intent(IntentEnum.ACTION_REGISTER.getActionString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((FragmentChangeListener)getActivity()).changeFragment(intent);
                }else {
                    intent = new Intent(IntentEnum.ACTION_PROFILE_SETTINGS.getActionString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("clearFragmentStack",true);
                    ((FragmentChangeListener)getActivity()).changeFragment(intent);
                }
                break;
            default:
                break;
        }
    }
	
	
    @Override
    public void onDetach() {
        super.onDetach();
        MyOrderStateChangeManager.getInstance().unRegisterListener(this);
    }

    /**
     * Method to set the values to the UI elements.
     *  @param user
     */
    private void setUserDetail(User user) {
		// Returns early once the fragment is detached, because getResources and getString below
		// need an attached activity.
		if(getActivity() == null){
			return;
		}
        userName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if(user != null) {
            userName.setText(user.getFullName());
            userName.setTextColor(getResources().getColor(R.color.primary_color));
			lastLoginTime.setVisibility(View.VISIBLE);
			SharedPreferences userPref = MOSettingManager.getInstance(getActivity()).getUserSharedPreference();
			// The "logged in since" line is only filled when the user preferences hold a non-empty
			// timeStamp.
			if(!TextUtils.isEmpty(userPref.getString("timeStamp", null))){
				lastLoginTime.setText(getString(R.string.loggedinsince)+" "+ userPref.getString("timeStamp",null));
			}

            if(!TextUtils.isEmpty(user.getImage())) {
                ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(user.getImage(), userImage, R.drawable.img_menu_profile);
            }
        }
    }

    /**
     * getUserDetails returns a User straight away, possibly null, and reports later through the
     * listeners. A non-null immediate value is pushed into state and drawn at once. The response
     * and error callbacks both rebuild the adapter and the header, so the menu is refreshed even
     * when the request fails.
     */
    private void getUser() {
		 User user= ApiManager.getInstance().getAuthDAO().getUserDetails(new Response.Listener<User>() {
			 @Override
			 public void onResponse(User response) {
				 if (getActivity() == null) {
					 return;
				 }
				 if (response != null) {
					 User user = response;
					 MyOrderStateChangeManager.getInstance().updateUser(user, false);
					 MOSession moSession = MyOrder.getInstance().getMOSession();

					 if (moSession != null) {
						 // Session statuses are only overwritten with non-empty values, so a blank
						 // field in the response keeps the stored status.
						 if (!TextUtils.isEmpty(user.getCustomerEmailStatus())) {
							 moSession.setUserStatus(user.getCustomerEmailStatus());
						 }

						 if (!TextUtils.isEmpty(user.getCustomerPhoneStatus())) {
							 moSession.setPhoneStatus(user.getCustomerPhoneStatus());
						 }

						 MyOrder.getInstance().setMOSession(moSession);

						 // The updated session is stored in MyOrder before it is handed to
						 // AppUtils.refreshLoginData.
						 AppUtils.refreshLoginData(moSession, getActivity());
					 }
				 }
				 updateListAdapter();
				 refreshAccountMenu();
			 }
		 }, new Response.ErrorListener() {
			 @Override
			 public void onErrorResponse(VolleyError error) {
				 if (getActivity() == null) {
					 return;
				 }
				 updateListAdapter();
				 refreshAccountMenu();
			 }
		 }, getActivity());
		if (user!=null)
		{
			MyOrderStateChangeManager.getInstance().updateUser(user,false);
			refreshAccountMenu();
		}
    }

	/**
	 * Rebuilds the adapter on every call. When logged in it also requests wallet balances and, if
	 * the network is up, starts the three upload queues from the locally captured lists.
	 */
	private synchronized void refreshView()
	{

		updateListAdapter();
		if (MyOrder.getInstance().isValidLogin()) {
			getBalance();
			if(NetworkUtility.isNetworkAvailable(getActivity())) {
				
				// With no local cards the flag is set to true, so the next check skips the upload.
				// With cards and a false flag, they are queued, the list is cleared and the flag
				// is set. Either way, cards are queued at most once.
				if ((mLoyaltyCardList == null || mLoyaltyCardList.size() == 0)) {
					LCCUtils.setOldLoyaltycardStatus(true, getActivity());
				}
				if (!LCCUtils.getOldLoyaltyCardStatus() && mLoyaltyCardList != null && mLoyaltyCardList.size() > 0){
					for (LoyaltyCard mLoyaltyCard : mLoyaltyCardList) {
						qUpdateLoyaltyCard.enqueue(mLoyaltyCard);
					}
					mLoyaltyCardList.clear();
					LCCUtils.setOldLoyaltycardStatus(true,getActivity());
					if (qUpdateLoyaltyCard.hasItems())
						isLoyaltyCardQueueHasItem();
				}

					// The widget is refreshed on every logged-in, online refresh, whether or not
					// any list has entries.
					WidgetUtils.updateWidgetView(MyOrderApplication.getAppContext());
					//Add favourites to the queue
					if (mFavoriteList != null && mFavoriteList.size() > 0) {
						for (Favourite mFavourite : mFavoriteList) {
							// Only the id, merchant id and type are copied into a new Favourite;
							// runFavQueueItem reads nothing else.
							Favourite favourite = new Favourite();
							favourite.setFavouriteId(mFavourite.getFavouriteId());
							favourite.setMerchantId(mFavourite.getMerchantId());
							favourite.setType(mFavourite.getType());
							qUpdateFavorite.enqueue(favourite);
						}
						// The local list and the stored favourites are deleted before the uploads
						// run. Error callbacks only advance the queue, so a favourite whose
						// request fails is dropped.
						mFavoriteList.clear();
						ApiManager.getInstance().

								getFavouriteDAO().deleteAllFavorite();

						if (qUpdateFavorite.hasItems())
							isFavQueueHasItem();

					}

					if (mListLicense != null && mListLicense.size() > 0) {
						for (String mlicense : mListLicense) {
							LicensePlate mLicensePlate = new LicensePlate();
							mLicensePlate.setLicensePlate(mlicense);
							qUpdateLicense.enqueue(mLicensePlate);
						}
						mListLicense.clear();
						// Stored plates are cleared the same way once they are queued.
						ParkingUtils.clearLicensePlate(MyOrderApplication.getAppContext());
						if (qUpdateLicense.hasItems())
							isQueueHasItem();


					}

				}

		}
	}

	@Override
    public void onStateChange(MyOrderState state, int eventType) {
        switch (eventType) {
        case MyOrderStateChangeManager.EVENT_UPDATE_LEFT_MENU:
            updateListAdapter();
            refreshAccountMenu();
            if (MyOrder.getInstance().isValidLogin())	 {
				refreshView();
			}
            expMenuListAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }
	
	/**
	 * Public entry point that redraws the header before refreshing the menu and queues.
	 */
	public void refreshUserView() {
	    refreshAccountMenu();
		refreshView();
    }
	
	@Override
    public void onResume() {
        super.onResume();
		refreshView();
    }


	/**
	 * Sends the next plate. The User in the response replaces the user held in state, and either
	 * outcome checks the queue again, continuing until it is empty.
	 */
	private void runQueueItem() {
		ApiManager.getInstance().getAuthDAO().addLicensePlates(qUpdateLicense.dequeue(), new Response.Listener<User>() {
			@Override
			public void onResponse(User response) {
				MyOrderStateChangeManager.getInstance().getState().setUser(response);
				isQueueHasItem();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isQueueHasItem();
			}
		}, getActivity());
	}

	private void isQueueHasItem()
	{
		if (qUpdateLicense.hasItems())
			runQueueItem();
	}

	/**
	 * Example: with no wallet at the last rebuild (null), a change is reported only if a non-MTX
	 * primary wallet now exists, the same test that picks the children in updateListAdapter. With
	 * an MTX wallet at rebuild (true) and now a non-MTX one, true != false, so a change is
	 * reported.
	 */
	private boolean isWalletChanged() {
	    return wasMiniTixWallet == null ? MyOrder.getInstance().getPrimaryWallet() != null && !MyOrder.getInstance().getPrimaryWallet().isMTXWallet() : wasMiniTixWallet != MyOrder.getInstance().isPrimaryWalletMinitix();
	}

	/**
	 * After the wallets update, the menu is rebuilt only if the wallet kind changed; otherwise the
	 * adapter is just redrawn. Responses arriving after detach or logout are ignored, and errors
	 * are ignored.
	 */
	public void getBalance() {
		MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
			@Override
			public void onResponse(MOWalletsResponse response) {
				if(getActivity() == null || !MyOrder.getInstance().isValidLogin()) {
					return;
				}
				if (isWalletChanged()) {
					updateListAdapter();
				} else if(expMenuListAdapter != null){
					expMenuListAdapter.notifyDataSetChanged();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}, getActivity());
	}

	/**
	 * A product favourite sends its id as productId with a null merchantId. Any other type sends
	 * its id as merchantId, falling back to getMerchantId when the id is null.
	 */
	private void runFavQueueItem() {
		Favourite mfavourite=qUpdateFavorite.dequeue();
		String productId = null;
		String merchantId = null;
		if (Favourite.FavouriteTypeEnum.PRODUCT == mfavourite.getType()) {
			productId = mfavourite.getFavouriteId();
		} else {
			merchantId = mfavourite.getFavouriteId();
			merchantId = merchantId !=null?merchantId:mfavourite.getMerchantId();
		}
		ApiManager.getInstance().getFavouriteDAO().updateFavorite(productId,mfavourite.getType(),merchantId, true, new Response.Listener<FavouriteResponse>() {
			@Override
			public void onResponse(FavouriteResponse response) {
				isFavQueueHasItem();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isFavQueueHasItem();
			}
		}, getActivity());
	}

	private void isFavQueueHasItem()
	{
		if (qUpdateFavorite.hasItems())
			runFavQueueItem();
	}


	/**
	 * Each card goes through a chain: front image, then back image if set, then logo if set, then
	 * storeCard. The shared bitmaps are cleared first so a previous card's images are not sent
	 * with this one.
	 */
	private void runLoyaltyCardQueueItem() {
		showLoadingView(true);
		final LoyaltyCard mLoyaltyCard=qUpdateLoyaltyCard.dequeue();
		bitmapFrontimage = null;
		bitmapBackimage = null;
		bitmapLogoimage = null;
		getFrontImage(mLoyaltyCard);
	}

	private void isLoyaltyCardQueueHasItem()
	{
		if (qUpdateLoyaltyCard.hasItems())
			runLoyaltyCardQueueItem();
	}

	/**
	 * A path naming an existing file is decoded locally as ARGB_8888; otherwise the value is
	 * passed to downloadImage. A decode exception is logged by the catch.
	 */
	private void getFrontImage(final LoyaltyCard mLoyaltyCard) {
		File file = new File(mLoyaltyCard.getFrontImage());
		if (file.exists()) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmapFrontimage = BitmapFactory.decodeFile(mLoyaltyCard.getFrontImage(), options);
				if (mLoyaltyCard.getBackImage() != null) {
					getBackImage(mLoyaltyCard);
				} else if (mLoyaltyCard.getIcon() != null) {
					getLogoImage(mLoyaltyCard);
				} else {
					storeCard(mLoyaltyCard);
				}
			} catch (Exception e) {
				Log.e(MenuFragment.class.getName(), "Error:" + e);

			}
		} else {
			showLoadingView(true);
			ApiManager.getInstance().getLoyaltyCardDAO().downloadImage(mLoyaltyCard.getFrontImage(), getActivity(), new DataLoadListener() {
				@Override
				public void onDataLoad(Object result) {
					bitmapFrontimage = (Bitmap) result;
					showLoadingView(false);
					if (mLoyaltyCard.getBackImage() != null) {
						getBackImage(mLoyaltyCard);
					} else if (mLoyaltyCard.getIcon() != null) {
						getLogoImage(mLoyaltyCard);
					} else {
						storeCard(mLoyaltyCard);
					}
				}

				@Override
				public void onError(Object errorMessage) {
					showLoadingView(false);
					isLoyaltyCardQueueHasItem();
				}
			});
		}
	}

	/**
	 * Same local-or-download pattern as the front image; a null icon skips straight to storeCard.
	 */
	private void getBackImage(final LoyaltyCard mLoyaltyCard) {
		File file = new File(mLoyaltyCard.getBackImage());
		if (file.exists()) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmapBackimage = BitmapFactory.decodeFile(mLoyaltyCard.getBackImage(), options);
				if (mLoyaltyCard.getIcon() != null) {
					getLogoImage(mLoyaltyCard);
				} else {
					storeCard(mLoyaltyCard);
				}

			} catch (Exception e) {
				Log.e(MenuFragment.class.getName(), "Error:" + e);

			}
		} else {
			showLoadingView(true);
			ApiManager.getInstance().getLoyaltyCardDAO().downloadImage(mLoyaltyCard.getBackImage(), getActivity(), new DataLoadListener() {
				@Override
				public void onDataLoad(Object result) {
					bitmapBackimage = (Bitmap) result;
					showLoadingView(false);
					if (mLoyaltyCard.getIcon() != null) {
						getLogoImage(mLoyaltyCard);
					} else {
						storeCard(mLoyaltyCard);
					}
				}

				@Override
				public void onError(Object errorMessage) {
					showLoadingView(false);
					isLoyaltyCardQueueHasItem();
				}
			});
		}
	}

	/**
	 * Last image step: after decoding or downloading the logo, the card is stored.
	 */
	private void getLogoImage(final LoyaltyCard mLoyaltyCard) {
		File file = new File(mLoyaltyCard.getIcon());
		if (file.exists()) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitmapLogoimage = BitmapFactory.decodeFile(mLoyaltyCard.getIcon(), options);
				storeCard(mLoyaltyCard);
			} catch (Exception e) {
				Log.e(MenuFragment.class.getName(), "Error:" + e);

			}
		} else {
			showLoadingView(true);
			ApiManager.getInstance().getLoyaltyCardDAO().downloadImage(mLoyaltyCard.getIcon(), getActivity(), new DataLoadListener() {
				@Override
				public void onDataLoad(Object result) {
					bitmapLogoimage = (Bitmap) result;
					showLoadingView(false);
					storeCard(mLoyaltyCard);
				}

				@Override
				public void onError(Object errorMessage) {
					showLoadingView(false);
					isLoyaltyCardQueueHasItem();
				}
			});
		}
	}


	/**
	 * Sends the card with its three bitmaps; back or logo stay null when the card has none.
	 * Success and failure both advance to the next queued card before hiding the loading view.
	 */
	private void storeCard(LoyaltyCard mLoyaltyCard) {
		ApiManager.getInstance().getLoyaltyCardDAO().storeCard(mLoyaltyCard,bitmapFrontimage,bitmapBackimage,bitmapLogoimage, new Response.Listener<List<LoyaltyCard>>() {
			@Override
			public void onResponse(List<LoyaltyCard> response) {
				isLoyaltyCardQueueHasItem();
				showLoadingView(false);

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isLoyaltyCardQueueHasItem();
				showLoadingView(false);
			}
		}, getActivity());

	}
}
