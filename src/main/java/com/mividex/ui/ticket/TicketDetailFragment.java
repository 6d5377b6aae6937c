/*
 * Shows one ticket's event header above a swipeable pager holding every ticket of the same order,
 * with each page's barcode drawn to fit its image view. onCreate reads the ticket from the
 * arguments. onCreateView then calls setSTCTicketDetail, which stores the ticket id and order id,
 * fills the header and loads the sibling tickets into the pager. The remove menu item opens a
 * confirmation dialog whose positive button marks the ticket as used through the API and leaves
 * the screen on success. While resumed the window is forced to full brightness, and on pause or
 * destroy it is set back to the system brightness value.
 */
package com.mividex.ui.ticket;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Ticket;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.helpers.QRCodeEncoder;
import nl.mividex.lib.ui.dialog.MOCustomAlertDialog;
import com.mividex.core.widget.MyOrderButton;
import com.mividex.horica.utils.HoricaUtils;

import java.util.List;

import nl.mividex.lib.image.ImageLoader;

public class TicketDetailFragment extends CoreFragment implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Tag used for the log lines written by the brightness helpers.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Set only in onCreate from the arguments; when it is null the layout is still inflated, but
     * the header stays empty and mPager remains null.
     */
    private Ticket selectedTicket;
    /**
     * Filled by setSTCTicketDetail; the dialog handler checks it to choose between removing the
     * ticket and just going back.
     */
    private String ticketId;

    private ViewPager mPager;
    /**
     * Key used to fetch every ticket of the same order for the pager.
     */
    private String orderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.stc_event_ticket_detail, container, false);
        // Every view lookup and binding depends on the ticket, so without it the bare layout is
        // returned.
        if (selectedTicket != null) {
            mPager = (ViewPager) view.findViewById(R.id.pager);
            // Children are not clipped to the pager's bounds, which fits the 0.85 page width below
            // that lets neighbouring tickets show at the edges.
            mPager.setClipChildren(false);
            setSTCTicketDetail(view);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (getArguments() != null) {
            // The key must match, letter for letter, the one the caller used when building the
            // arguments.
            selectedTicket = (Ticket) arguments.getSerializable("ticketDeatails");
        }
        // Without this call the menu inflated in onCreateOptionsMenu, including the remove action,
        // would not be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ticket_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setSTCTickets() {
        // Tickets are looked up by the stored order id; if the result is null or empty the pager
        // gets no adapter and shows nothing.
        List<Ticket> tickets = ApiManager.getInstance().getTicketDAO().getTicketsById(orderId);
        if (tickets != null && !tickets.isEmpty()) {
            TicketPageAdapter adapter = new TicketPageAdapter(tickets);
            mPager.setAdapter(adapter);
        }
    }

    private void setSTCTicketDetail(View v) {

        if (selectedTicket != null) {
            // Both ids are stored before any listener can fire, since the click and dialog
            // handlers read them later.
            ticketId = selectedTicket.getId();
            orderId = selectedTicket.getOrderId();
            ImageView imgEvent = (ImageView) v.findViewById(R.id.imgEvent);
            TextView title = (TextView) v.findViewById(R.id.txtSTCeventTitleView);
            TextView performanceLocation = (TextView) v.findViewById(R.id.txtPerformanceTitleView);
            TextView performanceAddress = (TextView) v.findViewById(R.id.txtPerformanceLocationView);
            MyOrderButton btnRoute = (MyOrderButton) v.findViewById(R.id.btnRoute);
            ImageButton btnShare = (ImageButton) v.findViewById(R.id.btnShare);

            btnRoute.setOnClickListener(this);
            btnShare.setOnClickListener(this);

            ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(selectedTicket.getImageUrl(),
                    imgEvent, R.drawable.events_icon);


            // A ticket without an event, or with an event that has no id, gets its header from the
            // merchant name and summary. Route is hidden because there is no event location to
            // use. Share is hidden only when the summary is empty, because the summary is the text
            // that gets shared. The address view is left untouched in this branch.
            if (selectedTicket.getEvent() == null || TextUtils.isEmpty(selectedTicket.getEvent().getId())) {
                title.setText(selectedTicket.getMerchantName());
                performanceLocation.setText(selectedTicket.getSummary());
                btnRoute.setEnabled(false);
                btnRoute.setVisibility(View.GONE);
                if (TextUtils.isEmpty(selectedTicket.getSummary())) {
                    btnShare.setEnabled(false);
                    btnShare.setVisibility(View.GONE);
                }
            } else {
                btnRoute.setEnabled(true);
                btnShare.setEnabled(true);
                title.setText(selectedTicket.getEvent().getName());
                performanceLocation.setText(selectedTicket.getEvent().getTicketEventLocation().getName());
                // Street and city are joined with a comma only when both are present, e.g. "Main
                // 1" and "Town" give "Main 1, Town", while an empty street gives "Town".
                StringBuilder sb = new StringBuilder();
                sb.append(selectedTicket.getEvent().getTicketEventLocation().getStreet());
                if (!TextUtils.isEmpty(selectedTicket.getEvent().getTicketEventLocation().getCity())) {
                    if (!TextUtils.isEmpty(sb.toString()))
                        sb.append(", ");

                    sb.append(selectedTicket.getEvent().getTicketEventLocation().getCity());
                }
                performanceAddress.setText(sb.toString());

            }
            // The pager is filled last because it needs the orderId assigned above.
            setSTCTickets();
        }
    }

    /**
     * Builds one page per ticket of the order, binding its text rows and deferring the barcode
     * until the page's image view has a size.
     */
    class TicketPageAdapter extends PagerAdapter {

        private List<Ticket> tickets;

        public TicketPageAdapter(List<Ticket> tickets) {
            this.tickets = tickets;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return tickets == null ? 0 : tickets.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            final Ticket ticket = tickets.get(position);

            // Inflated without a parent because the page is added to the pager by hand further
            // down.
            View ticketLayout = View.inflate(getActivity(), R.layout.stc_ticket_inner_layout, null);
            final TextView ticketInfo = (TextView) ticketLayout.findViewById(R.id.barcodeId);
            TextView performance_name = (TextView) ticketLayout.findViewById(R.id.performance_name);
            TextView ticketSeatDetail = (TextView) ticketLayout.findViewById(R.id.ticketSeat);
            // The seat line shows the ticket code only when ticket info exists and differs from
            // it; otherwise it shows a single space.
            if (!TextUtils.isEmpty(ticket.getTicketInfo()) && !ticket.getTicketInfo().equals(ticket.getCode())) {
                ticketSeatDetail.setText(ticket.getCode());
            } else
                ticketSeatDetail.setText(" ");

            // The barcodeId view keeps its layout text when there is no ticket info.
            if (!TextUtils.isEmpty(ticket.getTicketInfo()))
                ticketInfo.setText(ticket.getTicketInfo());

            // Each optional row, here and below, is hidden entirely when its value is empty rather
            // than shown blank.
            if (TextUtils.isEmpty(ticket.getDate()))
                ticketLayout.findViewById(R.id.dateRow).setVisibility(View.GONE);
            else {
                TextView date = (TextView) ticketLayout.findViewById(R.id.date);
                date.setText(ticket.getDate());
            }
            if (TextUtils.isEmpty(ticket.getTime()))
                ticketLayout.findViewById(R.id.timeRow).setVisibility(View.GONE);
            else {
                TextView time = (TextView) ticketLayout.findViewById(R.id.time);
                time.setText(ticket.getTime());
            }

            if (TextUtils.isEmpty(ticket.getType()))
                ticketLayout.findViewById(R.id.ticketTypeRow).setVisibility(View.GONE);
            else {
                TextView type = (TextView) ticketLayout.findViewById(R.id.ticketType);
                type.setText(ticket.getType());
            }

            if (TextUtils.isEmpty(ticket.getSection()))
                ticketLayout.findViewById(R.id.sectionRow).setVisibility(View.GONE);
            else {
                TextView section = (TextView) ticketLayout.findViewById(R.id.sectionText);
                section.setText(ticket.getSection());
            }

            if (TextUtils.isEmpty(ticket.getSeat()))
                ticketLayout.findViewById(R.id.seatNumberRow).setVisibility(View.GONE);
            else {
                TextView seatNumber = (TextView) ticketLayout.findViewById(R.id.txtSeatNumber);
                seatNumber.setText(ticket.getSeat());
            }
            // The performance name appears only when the event has one and both date and time are
            // empty, so it takes the place of the schedule rows.
            if (ticket.getEvent() != null && !TextUtils.isEmpty((ticket.getEvent().getPerformanceName())) && TextUtils.isEmpty(ticket.getDate()) && TextUtils.isEmpty(ticket.getTime())) {
                performance_name.setText(ticket.getEvent().getPerformanceName());
            } else {
                performance_name.setVisibility(View.GONE);
            }
            ((ViewPager) container).addView(ticketLayout, 0);
            final ImageView imageBarcode = (ImageView) ticketLayout.findViewById(R.id.imageBarcode);
            final TextView txtNoBarcode = (TextView) ticketLayout.findViewById(R.id.noBarcodeTextView);
            // The barcode is drawn once the image view has been laid out and has its size
            ViewTreeObserver vto = imageBarcode.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself after the first layout pass, so each page's
                    // barcode is drawn once. The removal call is split by API level because
                    // removeOnGlobalLayoutListener only exists from Jelly Bean on.
                    setBarcodeImage(imageBarcode, ticket, txtNoBarcode, ticketInfo);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        imageBarcode.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        imageBarcode.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                }
            });

            return ticketLayout;
        }

        private void setBarcodeImage(ImageView imgBarcode, Ticket ticket, TextView noBarcode, TextView ticketInfo) {
            // If layout has not yet given the view a size, measure(0, 0) uses unspecified specs so
            // the view reports its natural size instead.
            if (imgBarcode.getMeasuredHeight() < 1 || imgBarcode.getMeasuredWidth() < 1)
                imgBarcode.measure(0, 0);

            // With a barcode type, the ticket code is encoded by QRCodeEncoder at the view's
            // measured size. Without one, the barcode field is read as a Base64 image and scaled
            // to the view's height. A missing code, an encoding exception or undecodable image
            // bytes all put the error string in the no-barcode view and leave the image view
            // unchanged.
            if (!TextUtils.isEmpty(ticket.getBarcodeType())) {
                if (!TextUtils.isEmpty(ticket.getCode())) {
                    try {
                        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(ticket.getCode(), null, "TEXT_TYPE",
                                ticket.getBarcodeType(), imgBarcode.getMeasuredWidth(), imgBarcode.getMeasuredHeight());
                        Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                        imgBarcode.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        noBarcode.setText(getString(R.string.barcodeerror));
                    }
                } else {

                    noBarcode.setText(getString(R.string.barcodeerror));
                }
            } else {
                if (!TextUtils.isEmpty(ticket.getBarcode())) {
                    byte[] decodedByte = Base64.decode(ticket.getBarcode(), Base64.DEFAULT);
                    // A null result means the decoded bytes did not form an image BitmapFactory
                    // could read.
                    Bitmap bitmap = getScaledBitmap(decodedByte, imgBarcode.getMeasuredHeight());
                    if (bitmap != null)
                        imgBarcode.setImageBitmap(bitmap);
                    else
                        noBarcode.setText(getString(R.string.barcodeerror));
                } else {
                    noBarcode.setText(getString(R.string.barcodeerror));
                }
            }

        }

        @Override
        public void destroyItem(View container, int position, Object obj) {
            ((ViewPager) container).removeView((View) obj);
        }

        @Override
        public boolean isViewFromObject(View container, Object obj) {
            return container.equals(obj);
        }

        @Override
        public float getPageWidth(int position) {
            // With more than one ticket each page takes 85% of the width so the next one peeks in;
            // a single ticket fills the whole width.
            return tickets.size() > 1 ? 0.85f : 1.0f;

        }
    }


    /**
     * Decodes the image and scales it to the target height while keeping its aspect ratio; e.g. a
     * 400x100 image at height 50 gives a factor of 0.5 and a 200x50 bitmap. Filtering is off, so
     * pixels are copied without smoothing. Returns null when the bytes cannot be decoded.
     */
    private Bitmap getScaledBitmap(byte[] imageData, int height) {


        Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (image != null) {
            double scaleFactor = (height * 1.0 / (image.getHeight() * 1.0));
            int new_width = (int) (image.getWidth() * scaleFactor);
            int new_height = (int) (image.getHeight() * scaleFactor);
            return Bitmap.createScaledBitmap(image, new_width, new_height, false);
        }

        return null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_removeTicket:
                // This fragment is passed as the listener for both buttons; only the positive one
                // is handled in onClick(DialogInterface, int).
                MOCustomAlertDialog.show(getActivity(), null, getString(R.string.deleteticket),
                        getString(R.string.lblcontinue), getString(R.string.cancel), this, this);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button falls through, and the dialog is not dismissed here.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // With no ticket id there is nothing to mark, so the screen simply closes.
            if (ticketId != null) {
                removeTicket();
            } else
                getActivity().onBackPressed();

            dialog.dismiss();
        }

    }

    /**
     * Removal means marking the ticket as used on the server. The loading view stays up until
     * either callback runs. A non-null response leaves the screen, while an error only hides the
     * loading view, so the user stays on the ticket.
     */
    private void removeTicket() {
        showLoadingView(true);
        ApiManager.getInstance().getTicketDAO().markTicketAsUsed(ticketId, new Response.Listener<Ticket>() {

            @Override
            public void onResponse(Ticket response) {
                showLoadingView(false);
                if (response != null)
                    getActivity().onBackPressed();


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);

            }
        }, getActivity());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRoute:
                // The route button is visible only when the ticket has an event with an id, so
                // getEvent() is non-null here. The analytics event is logged only when a merchant
                // name exists.
                if (!TextUtils.isEmpty(selectedTicket.getMerchantName()))
                    GAHelper.logEvent(AnalyticsEventCategory.MERCHANT.getName(), AnalyticsEventAction.DIRECTIONS.getName(),
                            selectedTicket.getMerchantName(), getActivity());

                String merchantLocation = selectedTicket.getEvent().getTicketEventLocation().getLocation();
                if (!TextUtils.isEmpty(merchantLocation)) {
                    // The location string is split into latitude and longitude by HoricaUtils, and
                    // no map is opened when the location is empty.
                    HoricaUtils.routeOnMap(getActivity(), Double.valueOf(HoricaUtils.getLat(merchantLocation)),
                            Double.valueOf(HoricaUtils.getLon(merchantLocation)));
                }

                break;
            case R.id.btnShare:


                if (!TextUtils.isEmpty(selectedTicket.getMerchantName()))
                    GAHelper.logEvent(AnalyticsEventCategory.TICKET.getName(), AnalyticsEventAction.SHARE.getName(),
                            selectedTicket.getMerchantName(), getActivity());
                // Shares the ticket's image URL and summary, with the events icon as the image
                // resource.
                HoricaUtils.shareThroughMedia(getActivity(), HoricaUtils.getImageUrl(null, selectedTicket.getImageUrl(), getActivity()), R.drawable.events_icon, selectedTicket.getSummary());
                break;

        }

    }


    /**
     * Sets the window brightness override to the system brightness setting, read on a 0–255 scale
     * and mapped to 0–1, e.g. 128 gives about 0.502. If the setting cannot be read, the error is
     * logged and the window is left as it is.
     */
    private void hideBrightness() {
        float curBrightnessValue = 0;
        try {
            curBrightnessValue = Settings.System.getInt(getActivity()
                    .getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            layoutParams.screenBrightness = curBrightnessValue / 255f;
            getActivity().getWindow().setAttributes(layoutParams);

        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error:" + e.getMessage());
        }

    }

    /**
     * Forces the window to maximum brightness; any failure is only logged.
     */
    private void showBrightness() {
        try {
            WindowManager.LayoutParams layoutParams = getActivity()
                    .getWindow().getAttributes();
            layoutParams.screenBrightness = 1F;
            getActivity().getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
            Log.e(TAG, "Error:" + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // getActivity() can be null once the fragment is detached, and both helpers need the
        // activity's window.
        if (getActivity() != null)
            hideBrightness();
    }

    @Override
    public void onDestroy() {
        // Repeats the brightness reset on destroy, again only while an activity is attached.
        super.onDestroy();
        if (getActivity() != null)
            hideBrightness();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Full brightness is applied on every resume and undone in onPause, so it lasts only while
        // the fragment is in the foreground.
        if (getActivity() != null)
            showBrightness();
    }
}
