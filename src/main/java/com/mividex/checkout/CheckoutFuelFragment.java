/*
 * Shows the checkout screen for one fuel order. The FuelOrder is read from the arguments in
 * onCreate, and onCreateView uses it to fill in the station's name, address, today's opening
 * hours, the pump number and the amount. onCreateView also starts async loads of the station logo
 * and of a blurred background photo. postOnCreateView restyles the parent's wallet view before
 * handing control back to the parent. The close and back buttons both cancel the order: they clear
 * the selected payment method, delete the order on the server and navigate back, whether the
 * delete succeeds or fails.
 */
package com.mividex.checkout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.FuelOrder;
import com.mividex.core.api.model.FuelStation;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Schedule;
import com.mividex.core.checkout.CheckoutManager;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.utils.CoreUtils;
import com.mividex.mofuel.view.FadeDrawable;
import com.squareup.picasso.Picasso;

import java.util.Calendar;

import nl.mividex.lib.image.ImageLoader;

/**
 * payment/checkout page for fuel stations
 *
 */
public class CheckoutFuelFragment extends CheckoutFragment {

    /**
     * Set once in onCreate from the arguments, under the key FuelOrder.class.getSimpleName().
     * onCreateView reads the station, pump and amount from it, so the order must be supplied
     * before the view is built.
     */
    private FuelOrder fuelOrder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned in onCreate, which the lifecycle runs before onCreateView.
        layout = R.layout.fuel_checkout_fragment;
        fuelOrder = (FuelOrder)getArguments().getSerializable(FuelOrder.class.getSimpleName());
    }

    @Override
    protected void postOnCreateView() {

        // Each lookup is null-checked, so a wallet layout without these ids is left as it is;
        // super runs only after the restyling.
        walletView.setBackgroundResource(R.drawable.transparent_background);
        TextView payBtnTxt = (TextView)walletView.findViewById(R.id.txt_payment_load_or_pay);
        if (payBtnTxt!=null){
            payBtnTxt.setTextColor(Color.WHITE);
        }
        View poweredBy = walletView.findViewById(R.id.poweredby);
        if (poweredBy!=null){
            poweredBy.setVisibility(View.GONE);
        }
        View payWithTxt = walletView.findViewById(R.id.txt_paywith);
        if (payWithTxt!=null){
            payWithTxt.setVisibility(View.GONE);
        }

        super.postOnCreateView();
    }

    /**
     * Uses only the first media titled "photo". It is fetched at screen size, blurred with radius
     * 14, darkened, then faded in. Errors are ignored, so the existing background stays.
     */
    private void loadFuelStationBackground(final ImageView view, FuelStation fuelStation) {
        if (fuelStation.getMedias() != null) {
            for (Media media : fuelStation.getMedias()) {
                if (media.getTitle().equals("photo")) {
                    downloadImage(true, media.getUrl(), view.getContext(), new DataLoadListener() {
                        @Override
                        public void onDataLoad(Object result) {
                            if (result != null) {
                                Bitmap bmp = CoreUtils.blurImage(view.getContext(), (Bitmap) result, 14);
                                bmp = CoreUtils.overlayWithBlack(bmp);
                                // The current drawable becomes the fade's starting image, so the
                                // photo blends in from what is already shown.
                                FadeDrawable.setPlaceholder(view, view.getDrawable());
                                FadeDrawable.setBitmap(view, view.getContext(), bmp, Picasso.LoadedFrom.NETWORK, false, false);

                                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                        }

                        @Override
                        public void onError(Object errorMessage) {

                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before super.onActivityCreated so the parent sees the flag while it sets up its
        // payment options.
        setShowSmallerPaymentOptions(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        ImageView fuelStationLogo = (ImageView) root.findViewById(R.id.fuel_station_logo);
        TextView fuelStationName = (TextView) root.findViewById(R.id.fuel_station_name);
        TextView fuelStationAddres = (TextView) root.findViewById(R.id.fuel_station_address);
        TextView fuelStationOpeningTimes = (TextView) root.findViewById(R.id.fuel_station_opening_times);

        // The logo loads asynchronously, while the text fields below are filled at once.
        loadFuelStationLogo(fuelStationLogo, fuelOrder.getStation());
        fuelStationName.setText(fuelOrder.getStation().getName());
        fuelStationAddres.setText(getFuelStationAddress(fuelOrder.getStation()));
        fuelStationOpeningTimes.setText(getOpeningTimes(fuelOrder.getStation()));

        TextView pumpNumberLabel = (TextView) root.findViewById(R.id.pump_label);
        TextView amountLabel = (TextView) root.findViewById(R.id.amount_label);

        pumpNumberLabel.setText(getString(R.string.fuelingpaymentpump, fuelOrder.getPump().getPumpNumber()));
        // The amount is divided by 100.0, so it is treated as cents. For example, 2550 becomes
        // 25.5, which is rounded and formatted as EUR. The .0 keeps the fraction.
        amountLabel.setText(CoreUtils.priceFormat(getActivity(), "EUR", CoreUtils.roundNumber(Double.valueOf(fuelOrder.getAmount() / 100.0))));
        // Index 0 is the left compound drawable, so each label needs one in the layout. A negative
        // padding equal to its width pulls the text back over the icon.
        pumpNumberLabel.setCompoundDrawablePadding(-pumpNumberLabel.getCompoundDrawables()[0].getIntrinsicWidth());
        amountLabel.setCompoundDrawablePadding(-amountLabel.getCompoundDrawables()[0].getIntrinsicWidth());

        root.findViewById(R.id.fuel_station_close).setOnClickListener(this);
        root.findViewById(R.id.fuel_station_back).setOnClickListener(this);

        loadFuelStationBackground((ImageView) root.findViewById(R.id.background), fuelOrder.getStation());

        return root;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs first for the parent's own buttons. Close and back then both lead to
        // the same cancellation.
        switch (v.getId()) {
            case R.id.fuel_station_close:
                resetCart();
                break;
            case R.id.fuel_station_back:
                resetCart();
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, not only on first display, so returning to this screen counts
        // again.
        GAHelper.logScreen(AnalyticsScreenName.FUELSTATION_PAYMENT.getName(), getContext());
    }

    /**
     * The payment method is cleared and the cancel event is logged before the delete request is
     * sent. Both the response and the error callbacks dismiss the dialog and go back, so the user
     * leaves this screen either way. getActivity is checked because the reply can arrive after the
     * fragment has detached.
     */
    private void resetCart() {
        CheckoutManager.getInstance().setSelectedPaymentMethod(null);

        showProgressDialog();

        GAHelper.logEvent(AnalyticsEventCategory.FUEL.getName(), AnalyticsEventAction.CANCELLED.getName(),
                AnalyticsEventAction.CANCELLED.getName(), MyOrderApplication.getAppContext());
        ApiManager.getInstance().getFuelDAO().deleteOrder(new Response.Listener<FuelOrder>() {
            @Override
            public void onResponse(FuelOrder response) {
                dismissProgressDialog();
                if (CheckoutFuelFragment.this.getActivity() != null) {
                    CheckoutFuelFragment.this.getActivity().onBackPressed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                if (CheckoutFuelFragment.this.getActivity() != null) {
                    CheckoutFuelFragment.this.getActivity().onBackPressed();
                }
            }
        }, getContext());
    }

    private String getFuelStationAddress(FuelStation fuelStation) {
        // Produces "street, city", for example "Main Street 1, Utrecht".
        return fuelStation.getAddress().getStreet() + ", " + fuelStation.getAddress().getCity();
    }

    /**
     * Returns an empty string when there are no schedules or no open entry for today. Otherwise
     * the last matching entry wins.
     */
    private String getOpeningTimes(FuelStation fuelStation) {
        String returnResult = "";

        if (fuelStation.getSchedules() != null) {
            // Calendar numbers the days from 1 (Sunday) to 7 (Saturday). Schedule days are
            // compared to this value directly, so they must use the same numbering.
            int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            for (Schedule sc : fuelStation.getSchedules()) {
                if (sc.getDay() == currentDay && sc.isOpen()) {
                    returnResult = getString(R.string.fuelingopenfromto, sc.getFrom(), sc.getTo());
                }
            }
        }

        return returnResult;
    }

    /**
     * Uses only the first media titled "logo", fetched at 150 by 150. A null bitmap or an error
     * shows the default gas station icon. Without a "logo" entry nothing is loaded, and the
     * layout's own image stays.
     */
    private void loadFuelStationLogo(final ImageView view, FuelStation fuelStation) {
        if (fuelStation.getMedias() != null) {
            for (Media media : fuelStation.getMedias()) {
                if (media.getTitle().equals("logo")) {
                    downloadImage(false, media.getUrl(), view.getContext(), new DataLoadListener() {
                        @Override
                        public void onDataLoad(Object result) {
                            if (result != null) {
                                view.setImageBitmap((Bitmap) result);
                                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            } else {
                                view.setImageResource(R.drawable.gasstation_icon);
                            }
                        }

                        @Override
                        public void onError(Object errorMessage) {
                            view.setImageResource(R.drawable.gasstation_icon);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * doDBCall fetches the bitmap and records any exception's message in errorMessage;
     * onPostExecute then sends the result to the listener. An empty errorMessage counts as
     * success. A null bitmap, or an exception without a message, therefore reaches onDataLoad with
     * null, which both callers here handle.
     */
    public DataLoader downloadImage(final boolean useScreenDimensions, final String url, final Context mContext, final DataLoadListener listener) {
        DataLoader dataLoader = new DataLoader() {
            @Override
            public Object doDBCall() {
                Bitmap bm = null;

                try {
                    // 150 by 150 is the size for the logo. Background requests replace it with the
                    // full display size.
                    int width = 150;
                    int height = 150;

                    if (useScreenDimensions) {
                        // This needs the fragment to be attached. If it is not, the exception is
                        // caught below and reported through errorMessage.
                        Display display = CheckoutFuelFragment.this.getActivity().getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        width = size.x;
                        height = size.y;
                    }

                    bm = ImageLoader.getInstance(mContext).getBitmap(url, width, height);
                } catch (Exception e) {
                    errorMessage = e.getMessage();
                }

                return bm;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        dataLoader.executeAsync();

        // The loader is returned so a caller could keep a handle to it, but both callers here
        // ignore it.
        return dataLoader;
    }

}
