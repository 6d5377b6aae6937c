/*
 * Lets the user choose a payment method to pay a given price, and optionally save that method as
 * the default. The price comes from newInstance, both as a field and as a serialized argument, and
 * onCreate restores it from the arguments when the field is empty. setupTable lists MyOrder's
 * configured providers that allow order operations, sorted by priority, with excluded types
 * disabled and the wallet row shown only for an active primary wallet; onResume builds it, then
 * rebuilds it after a wallet refresh. A tap finds the provider by the type stored in the cell,
 * builds an argument Bundle, may save the choice, and hands off to the host's onPaymentStart.
 * Turning the footer switch on sets saveAsDefault and, the first time, shows an auto-advancing
 * tour dialog.
 */
package nl.mividex.lib.ui.v2.paymentmethods;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.storage.MOStorage;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.MOPaymentMethodsAdapter;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodCell;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOPaymentMethodHeader;
import nl.mividex.lib.ui.v2.paymentmethods.adapter.model.MOSwitchFooterCell;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOPaymentWalletFragment extends MyOrderFragment implements MOPaymentMethodsAdapter.MOPaymentMethodsClickListener {

    private RecyclerView mRecyclerView;

    /**
     * Set by newInstance through setPrice; if it is null in onCreate, for example after
     * recreation, it is read back from the arguments.
     */
    private MOPrice price;
    /**
     * Host activity, set in onAttach and cleared in onDetach; the wallet refresh callback checks
     * it before rebuilding, and onItemClick calls onPaymentStart on it.
     */
    private MOPaymentStateListener mCallback;

    /**
     * mHandler and tourPager are created together in switchValueChangedForItem; the tour's close
     * button removes tourPager from mHandler to stop the page loop.
     */
    private Handler mHandler;
    private Runnable tourPager;
    /**
     * Mirrors the footer switch; onItemClick reads it to decide whether to store the chosen
     * provider as the default.
     */
    private boolean saveAsDefault;

    /**
     * Provider type strings whose cells are shown disabled; they are compared with the provider
     * type ignoring case.
     */
    private List<String> excludedProviders;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MOPaymentWalletFragment.
     */
    public static MOPaymentWalletFragment newInstance(MOPrice price) {
        // The price is required because onCreateView formats it without a null check. It is held
        // in a field and also kept in the arguments Bundle so it survives recreation.
        if (price == null) {
            throw new RuntimeException("Price can not be null!");
        }
        MOPaymentWalletFragment fragment = new MOPaymentWalletFragment();
        Bundle args = new Bundle();
        fragment.setPrice(price);
        args.putSerializable(MOPrice.class.getSimpleName(), price);
        fragment.setArguments(args);
        return fragment;
    }

    public MOPaymentWalletFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read only when the field is empty, so a price given through setPrice
        // before onCreate takes precedence.
        if (price == null && getArguments() != null && getArguments().containsKey(MOPrice.class.getSimpleName())) {
            price = (MOPrice) getArguments().getSerializable(MOPrice.class.getSimpleName());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mopayment_wallet, container, false);

        // Must be set before setupTable, which onResume and the refresh callback call.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);

        TextView amount = (TextView) view.findViewById(R.id.amountField);
        // Shows the price amount formatted with its own currency.
        amount.setText(MyOrderUtils.getFormattedMoney(getContext(), getPrice().getAmount(), getPrice().getCurrency()));

        // The argument Bundle from newInstance holds only the price, so this key is only present
        // if the caller adds it to the arguments afterwards.
        if(getArguments() != null && getArguments().containsKey("excludedPaymentProviders")){
            excludedProviders = getArguments().getStringArrayList("excludedPaymentProviders");
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(getString(R.string.paymentmenutitle));
        // Shows cached data first; the wallet refresh below rebuilds the list so the balance is
        // current. Refresh errors are ignored.
        setupTable();
        if(MyOrder.getInstance().isValidLogin()) {
            MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
                @Override
                public void onResponse(MOWalletsResponse response) {
                    if(mCallback != null) {
                        setupTable();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }, getContext());
        }
    }

    private void setupTable() {
        List<PaymentProvider> additionalProviders = new ArrayList<>();
        // Only providers that allow order operations are offered here.
        for (PaymentProvider providerInfo: MyOrder.getInstance().getConfiguredPaymentProviders()) {
            if(providerInfo.isAllowOrderOperation()){
                additionalProviders.add(providerInfo);
            }
        }
        // Sorts ascending by priority, so a provider with priority 1 is listed before one with
        // priority 2.
        Collections.sort(additionalProviders, new Comparator<PaymentProvider>() {
            @Override
            public int compare(PaymentProvider lhs, PaymentProvider rhs) {
                return lhs.getPriority() - rhs.getPriority();
            }
        });

        List<Object> items = new ArrayList<>();

        //Methods
        items.add(new MOPaymentMethodHeader(getString(R.string.paymentmymethods)));

        for (PaymentProvider providerInfo: additionalProviders) {
            MOPaymentMethodCell cell = new MOPaymentMethodCell(providerInfo.getDisplayName(), true);
            // The logo is chosen by type; a type matching none of the four branches gets no image.
            if (providerInfo.getType().equals(PaymentProviderType.IDEAL.getType())) {
                cell.setImageResource(R.drawable.mo_ideal_logo);
            } else if (providerInfo.getType().equals(PaymentProviderType.WALLET.getType())) {
                cell.setImageResource(R.drawable.mo_wallet_logo);

                if(MyOrder.getInstance().getPrimaryWallet() != null) {
                    cell.setExtraText(MyOrderUtils.getFormattedMoney(getContext(),
                            MyOrder.getInstance().getPrimaryWallet().getBalance(),
                            MyOrder.getInstance().getPrimaryWallet().getCurrency()));
                }



            } else if (providerInfo.getType().equals(PaymentProviderType.CC.getType())) {
                cell.setImageResource(R.drawable.mo_creditcard_logo);
            } else if (providerInfo.getType().equals(PaymentProviderType.PP.getType())) {
                cell.setImageResource(R.drawable.mo_paypal_logo);
            }

            // The provider type kept on the cell is the key onItemClick uses to find the provider
            // again.
            cell.setCustomAttribute(providerInfo.getType());

            // Excluded providers stay in the list but are disabled; each type is compared ignoring
            // case.
            if ( excludedProviders != null) {
                for (String type : excludedProviders) {
                    if (type.equalsIgnoreCase(providerInfo.getType())) {
                        cell.disableCell();
                    }
                }
            }
            // The wallet cell is added only when a primary wallet exists and is active; every
            // other provider's cell is always added.
            if(providerInfo.getType().equals(PaymentProviderType.WALLET.getType())) {
                if (MyOrder.getInstance().getPrimaryWallet() != null && MyOrder.getInstance().getPrimaryWallet().getActive()) {
                    cell.setExtraText(MyOrderUtils.getFormattedMoney(getContext(),
                            MyOrder.getInstance().getPrimaryWallet().getBalance(),
                            MyOrder.getInstance().getPrimaryWallet().getCurrency()));

                    items.add(cell);
                }
            }else{
                items.add(cell);
            }
        }

        // default method footer
        int length = 4;
        // The first four characters of the default-method hint are drawn bold in the secondary
        // color.
        SpannableString attrString = new SpannableString(getString(R.string.defaultmethodhint));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.secondory_color));
        StyleSpan bss = new StyleSpan(Typeface.BOLD);
        attrString.setSpan(colorSpan, 0,length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        attrString.setSpan(bss, 0, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // The footer holds the switch whose changes arrive in switchValueChangedForItem.
        items.add(new MOSwitchFooterCell(attrString));

        MOPaymentMethodsAdapter adapter = new MOPaymentMethodsAdapter(items, this, true);
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MOPaymentStateListener) {
            mCallback = (MOPaymentStateListener) context;
        } else {
            // A host that lacks MOPaymentStateListener fails here with a ClassCastException at
            // attach time.
            throw new ClassCastException(context.toString()
                    + " must implement MOPaymentStateListener");
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public MOPrice getPrice() {
        return price;
    }

    public void setPrice(MOPrice price) {
        this.price = price;
    }

    @Override
    public void onItemClick(Object item) {
        if (item instanceof MOPaymentMethodCell) {

            MOPaymentMethodCell method = (MOPaymentMethodCell) item;
            // Finds the provider again by the type stored in the cell in setupTable.
            PaymentProvider providerInfo = MyOrder.getInstance().findPaymentProviderByType(method.getCustomAttribute());



            Bundle arg = new Bundle();
            // customPart is forwarded only when the caller has put a non-null value for it into
            // this fragment's arguments.
            if(getArguments() != null && getArguments().getString("customPart",null) != null){
                arg.putString("customPart",getArguments().getString("customPart",null));
            }


            arg.putString("screenTitle", providerInfo.getDisplayName());
            arg.putString(PaymentProvider.class.getSimpleName(), providerInfo.getType());
            // FragmentClass is the simple class name of the transaction MyOrder creates for this
            // provider type plus "Fragment"; a class named X gives "XFragment".
            String className = MyOrder.getInstance().newTransactionForProvider(providerInfo.getType()).getClass().getSimpleName() + "Fragment";
            arg.putString("FragmentClass", className);
            // order is not declared in this class and comes from the base fragment; it is
            // serialized only when non-null.
            if(order!=null){
                arg.putSerializable(MOOrder.class.getSimpleName(),order);
            }

            // While the switch is on, the tapped provider is saved as the default:
            // useDefaultPaymentMethod set to "true" and defaultPaymentMethod set to the type. With
            // the switch off, nothing is stored.
            if(saveAsDefault) {
                MOStorage storage = new MOStorage(getContext());
                storage.put("useDefaultPaymentMethod", "true");
                storage.put("defaultPaymentMethod", providerInfo.getType());
            }

            // The provider, false and the built Bundle are handed to the host, which takes over
            // the payment.
            mCallback.onPaymentStart(providerInfo, false, arg);
        }
    }

    @Override
    public void switchValueChangedForItem(Object item, boolean newValue) {

        // The switch state is recorded every time, whether or not the tour is shown.
        saveAsDefault = newValue;

        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The tour appears only when the switch turns on and the activity preferences have no
        // didShowPaymentTour flag. The flag is committed before the dialog is shown, so the tour
        // is offered once.
        if(newValue && !prefs.getBoolean("didShowPaymentTour", false)){
            prefs.edit().putBoolean("didShowPaymentTour", true).commit();
            final Dialog dialog = new Dialog(getContext());
            // The dialog cannot be cancelled, so the close button is the only way to dismiss it.
            dialog.setCancelable(false);

            LayoutInflater mInflater = LayoutInflater.from(getContext());
            View dialogView = mInflater.inflate(R.layout.payment_tour_layout,null);
            View closeButton = dialogView.findViewById(R.id.closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Removing the runnable stops the self-reposting page loop started below.
                    mHandler.removeCallbacks(tourPager);
                }
            });

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);

            final ViewPager pager = (ViewPager) dialogView.findViewById(R.id.scroller);
            pager.setAdapter(new ImagePagerAdapter(getContext()));

            // A new Handler is bound to the current thread's looper; the close button uses this
            // instance to cancel the loop.
            mHandler = new Handler();

            tourPager = new Runnable() {
                @Override
                public void run() {
                    // Pages advance 0, 1, 2, then back to 0, one step every 1500 ms; the bound of
                    // 2 matches the three images in ImagePagerAdapter.
                    int currentItem = pager.getCurrentItem();
                    if(currentItem < 2){
                        pager.setCurrentItem(currentItem+1, true);
                    }
                    else{
                        pager.setCurrentItem(0, true);

                    }

                    // Reposts itself, so the loop runs until the close button removes it.
                    mHandler.postDelayed(this, 1500);
                }
            };
            mHandler.postDelayed(tourPager, 1500);

            //now that the dialog is set up, it's time to show it
            dialog.show();
        }
    }

    public class ImagePagerAdapter extends PagerAdapter {
        /**
         * The three tour images; getCount returns this length, so pages 0 to 2 exist.
         */
        private int[] mResources = {
                R.drawable.ic_wallet_tour_1,
                R.drawable.ic_wallet_tour_2,
                R.drawable.ic_wallet_tour_3
        };
        LayoutInflater mLayoutInflater;
        Context mContext;

        public ImagePagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches its key only by identity, because instantiateItem returns the
            // inflated view itself. The cast needs the pager_item root to be a LinearLayout.
            return view == ((LinearLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The page is inflated without attaching, then added to the container by hand, and the
            // view itself is returned as the page key.
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            imageView.setImageResource(mResources[position]);

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added, using the same LinearLayout cast.
            container.removeView((LinearLayout) object);
        }

    }

}
