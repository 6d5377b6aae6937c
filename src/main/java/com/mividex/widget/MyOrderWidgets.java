/*
 * Runs a home-screen widget with two tabs, one showing loyalty cards and one for buying, extending
 * and stopping street parking. Every tap on the widget comes back as a broadcast to this provider.
 * onReceive restores the active tab, builds a fresh RemoteViews tree, then picks a branch from the
 * intent's action, and each branch ends by pushing the tree through AppWidgetManager. Work that
 * must survive from one broadcast to the next lives in static fields: the tab, the current or
 * quoted parking session, the countdown timer, the licence-plate list and position, and the
 * hour/minute picker. Parking runs in steps: location, parking points, price, then payment and
 * placing the order. Each step is a Volley request whose listener edits the shared view and pushes
 * it again.
 */
package com.mividex.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.BarcodeFormat;
import com.mividex.core.IntentEnum;
import com.mividex.enums.FlipperEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.api.model.ParkingCheckout;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.ParkingSessionResponse;
import com.mividex.core.api.model.User;
import com.mividex.core.api.utils.Log;
import com.mividex.core.app.CoreApplication;
import com.mividex.core.ga.AnalyticsEventAction;
import com.mividex.core.ga.AnalyticsEventCategory;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.helpers.QRCodeEncoder;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.core.utils.CoreUtils;
import com.mividex.parking.utils.ParkingUtils;
import com.mividex.parking.wearable.SenderWearService;
import com.mividex.ui.utils.IntegerHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.paymentprovider.v2.minitix.MOWalletTransaction;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

/**
 * Static fields carry state from one callback to the next. Instance fields such as mContext and
 * mAppWidgetRemoteView are set at the start of onUpdate and onReceive and are valid only while
 * that callback and its async replies run.
 */
public class MyOrderWidgets extends AppWidgetProvider {

    /**
     * Used as the log tag when the barcode bitmap cannot be generated.
     */
    private static String TAG = MyOrderWidgets.class.getName();
    /**
     * Step used by the minute buttons of the time picker, and also the unit that the picker's
     * start minute is rounded to.
     */
    public static final int MINUTES_INTERVAL = 5;
    /**
     * Tick length for ParkingCountDownTimer, in milliseconds, so the remaining time is redrawn
     * once a second.
     */
    private static final int TIME_INTERVAL = 1000;
    /**
     * Set in onUpdate. getLoyaltyCardList fetches the manager itself when a broadcast arrives
     * without onUpdate having run.
     */
    private AppWidgetManager mAppWidgetManager;
    /**
     * The working view tree. Most methods change it and then push it, and several methods replace
     * it completely (getWidgetRemoteView, or onReceive for each broadcast).
     */
    private RemoteViews mAppWidgetRemoteView;
    private Context mContext;
    /**
     * Ids of the placed widgets. getLoyaltyCardList looks them up when onUpdate has not filled
     * them.
     */
    private int[] mAppWidgetsIds;
    /**
     * Filled from the loyalty-card DAO in getLoyaltyCardList. getWidgetRemoteView shows the grid
     * when it has entries, or the add-card layout when it is null or empty.
     */
    public static List<LoyaltyCard> loyaltyCardList;
    private ComponentName widgetComponent;
    /**
     * Holds whichever session-shaped object the latest parking step returned: the running session,
     * the first parking point near the location, the priced quote, or the merged extend quote.
     * Later steps read its id, prices and end time, so a step that fails or finds nothing sets it
     * to null.
     */
    private static ParkingSession wParkingSesssion;
    /**
     * Index into tempLicenceList of the plate shown in the flipper. It starts at -1, and
     * initViewFlipper sets it to 0 whenever the list does not have exactly one entry.
     */
    private static int currentPos = -1;
    public static int getCurrentPos() {
        return currentPos;
    }

    public static void setCurrentPos(int currentPos) {
        MyOrderWidgets.currentPos = currentPos;
    }

    /**
     * Only one countdown exists at a time. setParkingSessionView creates one only when this is
     * null, so code that wants a timer with a new end time cancels it and sets it to null first.
     */
    private static ParkingCountDownTimer parkingCountDownTimer;
    /**
     * Either the user's licence plates or one placeholder entry whose text is the addlicenseplate
     * string. initViewFlipper treats that text as "no real plate".
     */
    private static List<LicensePlate> tempLicenceList;
    /**
     * The active tab. It is saved to SharedPreferences on each change and read back when the
     * static field is null.
     */
    private static WidgetSelectionEnum mWidgetTypeSelection;
    /**
     * While true, each countdown tick pushes the whole view. It is cleared when the user switches
     * to loyalty cards, starts an extend, or the timer finishes, so ticks do not overwrite other
     * screens.
     */
    private static boolean isStateActiveForParking = false;
    /**
     * When true, picker changes request an extend quote instead of a new-parking price, and the
     * payment view skips its own licence-plate check.
     */
    private static boolean isExtendParking = false;
    private static User user;
    /**
     * Blocks a second stop request while one is still waiting for a reply.
     */
    private static boolean isInProgress = false;
    private static String selectedLicencePlate;
    /**
     * Counts picker taps whose delayed runnable has not run yet. Only the runnable that brings it
     * back to zero sends a request.
     */
    private static int requestCount = 0;

    /**
     * Largest hour on the picker. checkHrDigit wraps 24 to 0 and -1 to 23.
     */
    private static final int MAX_HR_VALUE = 23;
    /**
     * Largest minute on the picker, being the last 5-minute step before the hour rolls over.
     */
    private static final int MAX_MIN_VALUE = 55;
    /**
     * Location refresh period: 30 * 60 * 1000 = 1,800,000 ms, which fits in an int.
     */
    private static final int WIDGET_UPDATE_TIME_INTERVAL = 30 * 60 * 1000;
    private static final int DEFAULT_MIN_VALUE = 0;
    /**
     * Hour and minute of the requested end time. getEndTime turns them into the "HH:MM" text sent
     * to the server.
     */
    private static int currentHour;
    private static int currentMin;
    /**
     * Created on the first picker tap and reused for the delayed price or extend requests.
     */
    private Handler handler;
    public static String getSelectedLicencePlate() {
        return selectedLicencePlate;
    }
    public static void setSelectedLicencePlate(String selectedLicencePlate) {
        MyOrderWidgets.selectedLicencePlate = selectedLicencePlate;
    }

    /**
     * Debounced price lookup. Each picker tap adds one to requestCount and posts this runnable 2 s
     * later. Example: three taps 0.5 s apart give a count of 3. The first two runs bring it to 2
     * and then 1 and do nothing. The third run reaches 0 and sends one request for the final time.
     */
    private Runnable gpsPriceRunnable = new Runnable() {
        @Override
        public void run() {
            requestCount--;
            if (requestCount == 0) {
                getParkingPriceOnGPSBase();
            }
        }
    };
    /**
     * Same debounce as gpsPriceRunnable, used while extending. It passes false so the extend reply
     * does not advance the parkingLayout flipper a second time.
     */
    private Runnable extentParkingRunnable = new Runnable() {
        @Override
        public void run() {
            requestCount--;
            if (requestCount == 0) {
                extendParking(false);
            }
        }
    };

    /**
     * When a widget is removed, this clears the cached session, stops WidgetService and cancels
     * the repeating location alarm, so no location broadcasts keep arriving. stopWidgetService
     * uses mContext, not the context argument.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clear local varibles
        wParkingSesssion = null;
        //Stop Service
        stopWidgetService();
        super.onDeleted(context, appWidgetIds);
        cancelAlarmManager(context);
    }

    /**
     * Stores the manager and ids so getLoyaltyCardList can reuse them. Only the loyalty tab is
     * refreshed here. Its running countdown is cancelled because that tab shows no parking time.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mContext = context;
        mAppWidgetManager = appWidgetManager;
        mAppWidgetsIds = appWidgetIds;
        if(mWidgetTypeSelection == WidgetSelectionEnum.LOYALTYCARD) {
            getLoyaltyCardList();
            if(parkingCountDownTimer != null){
                parkingCountDownTimer.cancel();
                parkingCountDownTimer =null;
            }
        }
    }


    /**
     * Runs when the first instance is placed. Loyalty cards become the saved default tab before
     * WidgetService is started.
     */
    @Override
    public void onEnabled(Context context) {
        mWidgetTypeSelection = WidgetSelectionEnum.LOYALTYCARD;
        storeWidgetSelection(mWidgetTypeSelection);
        //Start the service
        startWidgetService();
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stops early when no instance of this widget is placed, because every branch below pushes
        // views to widgetComponent. Any exception while querying is logged and also ends handling.
        try {
            int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, MyOrderWidgets.class));
            if (null == widgetIds) {
                return;
            } else if (widgetIds.length == 0) {
                return;
            }
        } catch (Exception e) {
            Log.e("Widget", e.getLocalizedMessage());
            return;
        }
        // Check if the app is running
        if (context.getApplicationContext() instanceof CoreApplication) {
            CoreApplication myApp = (CoreApplication) context.getApplicationContext();
            // While the application reports itself running, every broadcast is ignored, including
            // the ones this class sends to itself.
            if (CoreApplication.isApplicationRunning())
                return;
        }

        // Keeps the first context seen, because the helper methods and the async listeners read
        // mContext.
        if(mContext ==null){
            mContext =context;
        }
        // Get incoming action from pending Intent
        final ParkingWidgetTimeEnum selectTimeEnum = (ParkingWidgetTimeEnum) intent.getSerializableExtra("parkingTimeUpdate");
        // These extras are present only on the timer and licence-plate buttons. They are null for
        // other actions and are read only by the matching cases.
        final FlipperEnum flipperAction = (FlipperEnum) intent.getSerializableExtra("actionFlipper");


        // A static field starts as null in a new process, so the tab is read back from
        // SharedPreferences, with code 0 when nothing was stored.
        if (mWidgetTypeSelection == null) {
            mWidgetTypeSelection = getLastSelectedWidgetTab();
        }

        // Tab buttons and most action buttons carry the tab they belong to. That value wins over
        // the stored one and is saved at once, so later broadcasts without the extra keep it.
        WidgetSelectionEnum mTempWidgetTypeSelection = (WidgetSelectionEnum) intent.getSerializableExtra("widgetSelectionItem");
        if (mTempWidgetTypeSelection != null) {
            mWidgetTypeSelection = mTempWidgetTypeSelection;
            storeWidgetSelection(mWidgetTypeSelection);
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Each broadcast starts from the blank main layout. updateAppWidget replaces the whole
        // widget view with this tree, so each case must set again everything it needs visible.
        mAppWidgetRemoteView = new RemoteViews(context.getPackageName(), R.layout.app_myorder_widget);
        widgetComponent = new ComponentName(context, MyOrderWidgets.class);

        // Intents without an action do nothing. Actions that IntentEnum does not know, such as the
        // standard widget update, enable and delete broadcasts, go to AppWidgetProvider.onReceive,
        // which calls onUpdate, onEnabled or onDeleted.
        if (!TextUtils.isEmpty(intent.getAction())) {
            IntentEnum intentEnum = IntentEnum.fromName(intent.getAction());

            if (intentEnum == null) {
                super.onReceive(context, intent);
            } else {
                switch (intentEnum) {
                    case ACTION_WIDGET_LOYALTY_CARD_ADD: {

                        // Start add Loyalty card activity
                        final Intent myOrderActivity = new Intent(IntentEnum.ACTION_LOYALTY_CARD_TEMPLATE.getActionString());
                        // A broadcast receiver context is not an activity, so starting an activity
                        // from it needs FLAG_ACTIVITY_NEW_TASK.
                        myOrderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(myOrderActivity);
                    }
                    break;
                    case ACTION_WIDGET_LOYALTY_CARD_DETAILS: {

                        // Disaply Selected Loyalty Card
                        LoyaltyCard selectedLoyaltyCard = (LoyaltyCard) intent.getExtras().get("loyaltySerializeObj");
                        // Shows the tapped card in place of the grid. The card object arrives as a
                        // serializable extra under "loyaltySerializeObj".
                        mAppWidgetRemoteView.setViewVisibility(R.id.ly_grid_view, View.GONE);
                        mAppWidgetRemoteView.setViewVisibility(R.id.ly_card_details, View.VISIBLE);
                        mAppWidgetRemoteView.setTextViewText(R.id.card_title, selectedLoyaltyCard.getTitle());
                        mAppWidgetRemoteView.setTextViewText(R.id.card_id, selectedLoyaltyCard.getCustomerId());

                        // The barcode format is the card's own type, or CODE_128 when the card has
                        // none, drawn at 500 by 250 pixels. If encoding fails the error is logged
                        // and the details are shown without an image.
                        try {
                            // Generate QRcode Barcode
                            QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(selectedLoyaltyCard.getCustomerId(),
                                    null, "TEXT_TYPE", !TextUtils
                                    .isEmpty(selectedLoyaltyCard.getBarcodeType()) ? selectedLoyaltyCard.getBarcodeType() : BarcodeFormat.CODE_128.toString(), 500, 250);
                            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
                            mAppWidgetRemoteView.setImageViewBitmap(R.id.barcode_image, bitmap);
                        } catch (Exception e) {
                            android.util.Log.e(TAG, "Error while generating the Barcode:" + e.getMessage());
                        }

                        // The close button uses request code 0 and no flags, so every details view
                        // reuses the same broadcast PendingIntent.
                        Intent closeCardDetails = new Intent(context, MyOrderWidgets.class);
                        closeCardDetails.setAction(IntentEnum.ACTION_WIDGET_LOYALTY_CARD_DETAILS_CLOSE.getActionString());
                        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, closeCardDetails, 0);
                        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.img_close, actionPendingIntent);
                        appWidgetManager.updateAppWidget(widgetComponent, mAppWidgetRemoteView);
                        GAHelper.logScreen(AnalyticsScreenName.WIDGET_LOYALTYCARD_DETAIL.getName(), mContext);
                    }
                    break;

                    // Close the Loyalty Card details on widget
                    case ACTION_WIDGET_LOYALTY_CARD_DETAILS_CLOSE: {
                        mAppWidgetRemoteView.setViewVisibility(R.id.ly_grid_view, View.VISIBLE);
                        mAppWidgetRemoteView.setViewVisibility(R.id.ly_card_details, View.GONE);
                        appWidgetManager.updateAppWidget(widgetComponent, mAppWidgetRemoteView);
                    }
                    break;

                    // getLoyaltyCardList rebuilds and pushes each widget and replaces
                    // mAppWidgetRemoteView on the way, so the push that follows sends that rebuilt
                    // tree.
                    case ACTION_WIDGET_LOYALTY_CARD_UPDATE: {
                        getLoyaltyCardList();
                        appWidgetManager.updateAppWidget(widgetComponent, mAppWidgetRemoteView);
                    }
                    break;

                    case ACTION_WIDGET_UPDATE_VIEW: {
                        // The two tab checks are separate ifs, and at most one matches because the
                        // selection holds a single value.
                        if (mWidgetTypeSelection == WidgetSelectionEnum.LOYALTYCARD) {
                            mAppWidgetRemoteView.setRemoteAdapter(R.id.appWidgetLoyaltyCard, intent);
                            mAppWidgetRemoteView.setViewVisibility(R.id.appWidgetParking, View.GONE);
                            mAppWidgetRemoteView.setViewVisibility(R.id.appWidgetLoyaltyCard, View.VISIBLE);
                            mAppWidgetRemoteView.setImageViewResource(R.id.loyaltyCardSelection, R.drawable.ic_customercard_hover);
                            mAppWidgetRemoteView.setImageViewResource(R.id.parkingSelection, R.drawable.ic_parking);
                            // Leaving the parking tab stops the countdown, drops the cached
                            // session and clears the active flag, so no later tick pushes parking
                            // views over the card grid.
                            if (parkingCountDownTimer != null)
                                parkingCountDownTimer.cancel();
                            wParkingSesssion = null;
                            isStateActiveForParking = false;
                            getLoyaltyCardList();
                            appWidgetManager.updateAppWidget(widgetComponent, mAppWidgetRemoteView);

                        }if (mWidgetTypeSelection == WidgetSelectionEnum.PARKING) {
                            mAppWidgetRemoteView.setImageViewResource(R.id.parkingSelection, R.drawable.ic_parking_hover);
                            mAppWidgetRemoteView.setImageViewResource(R.id.loyaltyCardSelection, R.drawable.ic_customercard);
                            mAppWidgetRemoteView.setViewVisibility(R.id.parkingActiveSessionLayout, View.GONE);
                            // isUserLogin shows and pushes the login layout when the user is not
                            // logged in. The plate list and the current session are loaded only
                            // when the user is logged in.
                            if(isUserLogin()) {
                                initViewFlipper();
                                getParkingSession();
                            }
                        }
                    }
                    break;


                    case ACTION_WIDGET_PARKING_SESSION_UPDATE: {
                        if (mWidgetTypeSelection == WidgetSelectionEnum.PARKING) {
                            wParkingSesssion = (ParkingSession) intent.getExtras().getSerializable("parkingSerializeObj");
                            // The session comes in as a serializable extra. An id that parses to a
                            // number above 0 means a session is running. Other ids, such as "0",
                            // mean no session. Integer.parseInt throws on an id that is not
                            // numeric.
                            mAppWidgetRemoteView.setRemoteAdapter(R.id.appWidgetParking, getWidgetServiceIntent());
                            // Check existing session
                            if ((wParkingSesssion != null) && (Integer.parseInt(wParkingSesssion.getId()) > 0)) {
                                // Disable the timer
                                if (parkingCountDownTimer != null) {
                                    // The old timer is cancelled and set to null so
                                    // setParkingSessionView starts a new one from this session's
                                    // end time.
                                    parkingCountDownTimer.cancel();
                                    parkingCountDownTimer = null;
                                }
                                // Set view
                                setParkingSessionView();
                            } else {
                                // Show License plate view and get location
                                if (parkingCountDownTimer != null) {
                                    // Calling onFinish directly clears the active flag and runs
                                    // getParkingSession, which redraws whatever state the server
                                    // now reports. The new-parking view is built here only when no
                                    // timer existed.
                                    parkingCountDownTimer.onFinish();
                                    parkingCountDownTimer.cancel();
                                    parkingCountDownTimer = null;
                                } else {
                                    wParkingSesssion = null;
                                    setNewParkingView();
                                    initViewFlipper();
                                    getCurrentLocationForParking();
                                }
                            }
                        }
                    }
                    break;

                    case ACTION_WIDGET_PARKING_TIMER: {
                        // Applies one hour or minute step from the "parkingTimeUpdate" extra and
                        // queues a debounced server request.
                        updateParkingTimer(selectTimeEnum);
                    }
                    break;

                    case ACTION_WIDGET_PARKING_START: {
                        if (mWidgetTypeSelection == WidgetSelectionEnum.PARKING) {
                            displayParkingPaymentView();
                        }
                    }
                    break;

                    case ACTION_WIDGET_PARKING_EXTEND: {
                        // The flags are set before building the view. Ticks stop pushing, so they
                        // cannot overwrite the extend screen, and picker taps go to extendParking.
                        isStateActiveForParking = false;
                        isExtendParking = true;
                        extendParkingView();
                    }
                    break;

                    case ACTION_WIDGET_PARKING_STOP: {
                        stopParkingSession();
                    }
                    break;
                    case ACTION_WIDGET_LICENCEPLATE_CHANGE: {
                        // Browsing plates counts as a new parking, so the next picker change asks
                        // for a price instead of an extend.
                        isExtendParking = false;
                        if (flipperAction != null) {
                            onNavigateLicencePlate(flipperAction);
                        }
                    }break;

                    case ACTION_WIDGET_PARKING_PAYMENT: {
                        // Pays for the quote in wParkingSesssion using the plate selected in the
                        // flipper.
                        doPaymentForParking();
                    }
                    break;
                    case ACTION_WIDGET_UPDATE_lICENCE_LIST: {
                        // Reloads the user's plates into the flipper.
                        initViewFlipper();
                    }
                    break;
                    case ACTION_WIDGET_GET_PARKING_LOCATION: {
                        // Get location for the parking view

                        if (mWidgetTypeSelection == WidgetSelectionEnum.PARKING) {
                            // The alarm is cancelled first. getCurrentLocationForParking arms it
                            // again through setAlarm, so the 30-minute period restarts from this
                            // refresh.
                            cancelAlarmManager(mContext);
                            getCurrentLocationForParking();
                        }
                    }
                    break;
                    case ACTION_WIDGET_LOGIN: {
                        // Opens the app's home screen, as the widget has no login of its own.
                        redirectToAppLogin();
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Uses mContext, which must already be set, because these helpers take no context argument.
     */
    private void startWidgetService(){
        Intent startServiceIntent = new Intent(mContext, WidgetService.class);
        mContext.startService(startServiceIntent);
    }
    private void stopWidgetService(){
        Intent stopServiceIntent = new Intent(mContext, WidgetService.class);
        mContext.stopService(stopServiceIntent);
    }

    /**
     * The extra uses the key "appWidgetId" but holds a ComponentName. The intent's own URI becomes
     * its data so that intents with different extras do not compare equal, since
     * Intent.filterEquals ignores extras.
     */
    private Intent getWidgetServiceIntent() {
        Intent wRemoteServiceIntent = new Intent(mContext, MyOrderWidgetService.class);
        wRemoteServiceIntent.putExtra("appWidgetId", widgetComponent);
        wRemoteServiceIntent.setData(Uri.parse(wRemoteServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
        return wRemoteServiceIntent;
    }

    private void stopParkingSession() {
        // Stop runs only when no stop is pending and a session is known. Otherwise the
        // active-session error line shows the "stopping" info message.
        if (isInProgress == false && wParkingSesssion != null) {
            GAHelper.logEvent(AnalyticsEventCategory.PARKING.getName(),
                    AnalyticsEventAction.WIDGET_STOP_PARKING.getName(),
                    AnalyticsEventAction.WIDGET_STOP_PARKING.getName(), mContext);
            isInProgress = true;
            showLoadingView(true);
            // The session id is sent to the stop endpoint. The reply is the final session with its
            // price.
            ApiManager.getInstance().getParkingSessionDAO().stopParkingSession(wParkingSesssion.getId(), new Response.Listener<ParkingSession>() {
                @Override
                public void onResponse(ParkingSession response) {
                    showLoadingView(false);
                    if (response != null) {
                        // Remove the parking alarm notification
                        ParkingUtils.deleteParkingAlarmNotification(wParkingSesssion.getId(), mContext);
                        SenderWearService.startActionsParkingStopped(mContext);
                        // onFinish clears the active flag and calls getParkingSession, so the
                        // widget reloads to the new-parking state while the cost dialog opens.
                        if (parkingCountDownTimer != null) {
                            parkingCountDownTimer.onFinish();
                            parkingCountDownTimer = null;
                        }
                        isInProgress = false;
                        wParkingSesssion = null;
                        // The cost is the parking price plus the transaction price when present.
                        // Example: 2.50 and 0.35 give 2.85, shown with the currency symbol. When
                        // the reply has no price, no dialog is shown.
                        double parkingCost = 0;
                        if (response.getPrice() != null) {
                            parkingCost = response.getPrice().getAmount();
                            if (response.getTransactionPrice() != null && response.getTransactionPrice().getAmount() != null) {
                                parkingCost = parkingCost + response.getTransactionPrice().getAmount();
                            }
                            // A reply with delayedRefund set to TRUE picks the delayed-refund
                            // wording. null or FALSE picks the normal stop message.
                            displayParkingCost(String.valueOf(mContext.getString(Boolean.TRUE.equals(response.getDelayedRefund()) ? R.string.parkingstopdelayedrefundmessage : R.string.parkingstopmessage
                                    , CoreUtils.getCurrencySymbol(mContext, response.getPrice().getCurrency()) + MyOrderUtils.getFormattedValue(mContext, parkingCost))));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the guard and the loader are cleared so the user can try again.
                    // No message is shown.
                    isInProgress = false;
                    showLoadingView(false);
                }
            }, mContext);
        } else {
            displayErrorMsg(R.id.activeSessionError, mContext.getString(R.string.infomessageparkingstoping));
            AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
        }
    }

    /**
     * Shows the text in a dialog activity. It is used for the final parking cost and for the
     * end-time warning from doEndTimeCheck.
     */
    private void displayParkingCost(String mParkingCost) {
        Intent parkingCostIntent = new Intent(mContext, MyOrderWidgetMsgDialogActivity.class);
        parkingCostIntent.putExtra("widgetDialogueMsg", mParkingCost);
        parkingCostIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(parkingCostIntent);
    }

    private void onNavigateLicencePlate(final FlipperEnum action) {
        // Moves the flipper and sets the arrows from currentPos. Example with three plates at
        // position 0: the first SHOW_NEXT gives position 1 with both arrows, the second gives
        // position 2 with the left arrow and the add button, and a third stays at 2.
        if (action == FlipperEnum.SHOW_NEXT) {
            mAppWidgetRemoteView.showNext(R.id.view_flipper);
            // With a single entry there is nothing to move to, so only the add button shows.
            if (tempLicenceList != null && tempLicenceList.size() == 1) {
                updateLicenceView(false, false, true);
            } else {
                if (isLastPos() && currentPos > 0) {
                    updateLicenceView(false, false, true);
                } else {
                    ++currentPos;
                    setCurrentPos(currentPos);
                    if (isLastPos()) {
                        updateLicenceView(true, false, true);
                    } else {
                        updateLicenceView(true, true, false);
                    }
                }
            }

        } else if (action == FlipperEnum.SHOW_PREVIOUS) {
            // At position 0 the position stays 0 and only the right arrow shows. Otherwise it
            // steps back and hides the left arrow on reaching 0.
            mAppWidgetRemoteView.showPrevious(R.id.view_flipper);
            if (isFirstPos()) {
                updateLicenceView(false, true, false);
            } else {
                --currentPos;
                setCurrentPos(currentPos);
                if (isFirstPos()) {
                    updateLicenceView(false, true, false);
                } else {
                    updateLicenceView(true, true, false);
                }
            }

        } else if (action == FlipperEnum.ADD_NEW) {
            // Call Parking screen
            displayAppParkingScreen();
            // Adding a plate happens in the app. Returning here skips the push, so the widget view
            // stays as it was.
            return;
        }
        // The bounds check keeps a position of -1, or one past a shorter reloaded list, from
        // selecting a plate.
        if (tempLicenceList != null && (currentPos >= 0 && currentPos < tempLicenceList.size())) {
            setSelectedLicencePlate(tempLicenceList.get(currentPos).getLicensePlate());
            mAppWidgetRemoteView.setTextColor(R.id.txtLicencePlate, Color.DKGRAY);
            mAppWidgetRemoteView.setTextViewText(R.id.txtLicencePlate, tempLicenceList.get(currentPos).getLicensePlate());

        }
        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
    }

    /**
     * The three flags show or hide the left arrow, the right arrow and the add-plate button.
     */
    private void updateLicenceView(boolean isLeft, boolean isRight, boolean isAddNew) {
        if (isAddNew) {
            mAppWidgetRemoteView.setViewVisibility(R.id.addLicencePlate, View.VISIBLE);
        } else {
            mAppWidgetRemoteView.setViewVisibility(R.id.addLicencePlate, View.GONE);
        }
        if (isRight) {
            mAppWidgetRemoteView.setViewVisibility(R.id.flipperRight, View.VISIBLE);
        } else {
            mAppWidgetRemoteView.setViewVisibility(R.id.flipperRight, View.GONE);
        }
        if (isLeft) {
            mAppWidgetRemoteView.setViewVisibility(R.id.flipperLeft, View.VISIBLE);
        } else {
            mAppWidgetRemoteView.setViewVisibility(R.id.flipperLeft, View.GONE);
        }
    }

    private boolean isFirstPos() {
        return currentPos == 0;
    }

    private boolean isLastPos() {
        // Position -1 or a missing list never counts as last. Otherwise any position at or beyond
        // the final index counts, e.g. 2 with three plates.
        return currentPos != -1 && tempLicenceList != null && currentPos >= tempLicenceList.size() - 1;
    }

    /**
     * Besides returning the login state, this shows the login layout and pushes it when the user
     * is not logged in, so callers need not draw anything on false.
     */
    private boolean isUserLogin(){
        boolean isLoggedIn =false;
        if (!MyOrder.getInstance().isValidLogin()) {
            setLoginView();
            mAppWidgetRemoteView.setRemoteAdapter(R.id.loginLayout, getWidgetServiceIntent());
            mAppWidgetRemoteView.setViewVisibility(R.id.appWidgetParking, View.VISIBLE);
            mAppWidgetRemoteView.setViewVisibility(R.id.loginLayout, View.VISIBLE);
            mAppWidgetRemoteView.setOnClickPendingIntent(R.id.btnLogin, getPendingIntentForLogin());
            AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);

        }else {
            isLoggedIn = true;
        }
        return isLoggedIn;
    }

    private void displayErrorMsg(int id ,String msg) {
        // An empty or null message hides the view. A single space is not empty for TextUtils, so "
        // " keeps the view visible with blank text.
        if (TextUtils.isEmpty(msg)) {
            mAppWidgetRemoteView.setViewVisibility(id, View.GONE);
        } else {
            mAppWidgetRemoteView.setViewVisibility(id, View.VISIBLE);
        }
        mAppWidgetRemoteView.setTextViewText(id, msg);
    }

    private void displayParkingPaymentView() {
        if(isUserLogin() && wParkingSesssion != null) {
            // Checks run in order: no plate (skipped when extending), then a zero or negative
            // price, which shows the free-parking message, and only then the payment screen.
            if (!isExtendParking && TextUtils.isEmpty(getSelectedLicencePlate())) {
                displayErrorMsg(R.id.error_msg,mContext.getString(R.string.parkingerrorlicenseplate));
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            } else if (wParkingSesssion != null && wParkingSesssion.getPrice() != null  && wParkingSesssion.getPrice().getAmount() <= 0) {
                displayErrorMsg(R.id.error_msg,mContext.getString(R.string.mofparkingfree));
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            } else {
                // Even when extending, a plate is needed here. extendParking copies the session's
                // plate into the selection before this is reached.
                if (wParkingSesssion != null && !TextUtils.isEmpty(getSelectedLicencePlate())) {
                    displayErrorMsg(R.id.payment_error,"");
                    // Advances parkingLayout by one child. The child order set in
                    // getNewParkingLayout and getActiveParkingLayout puts the payment layout right
                    // after the new-parking layout.
                    mAppWidgetRemoteView.showNext(R.id.parkingLayout);
                    setPaymentScreenVisibility();
                    // Shows the primary wallet balance, or only the default currency symbol when
                    // there is no primary wallet.
                    MOWallet primaryWallet = MyOrder.getInstance().getPrimaryWallet();
                    if (primaryWallet != null) {
                        mAppWidgetRemoteView.setTextViewText(R.id.wallet_amount, MyOrderUtils.getFormattedMoney(mContext, primaryWallet
                                .getBalance(), primaryWallet.getCurrency()));
                    } else {
                        mAppWidgetRemoteView.setTextViewText(R.id.wallet_amount, PriceUtils.getCurrencySymbol(MyOrder.getInstance()
                                .getDefaultCurrency()));
                    }

                    // The payable total is price plus transaction price, rounded and formatted,
                    // and is shown only when both are present.
                    if (wParkingSesssion.getPrice() != null && wParkingSesssion.getTransactionPrice() != null) {
                        mAppWidgetRemoteView.setTextViewText(R.id.txtpayableAmount, CoreUtils.priceFormat(mContext, wParkingSesssion.getPrice()
                                .getCurrency(), CoreUtils.roundNumber(wParkingSesssion.getPrice().getAmount() + wParkingSesssion.getTransactionPrice().getAmount())));
                    }

                    // The pay button sends ACTION_WIDGET_PARKING_PAYMENT, which reaches
                    // doPaymentForParking.
                    mAppWidgetRemoteView.setOnClickPendingIntent(R.id.btnPaymentWithMinitix, buildWidgetPendingIntent(WidgetSelectionEnum.PARKING, IntentEnum.ACTION_WIDGET_PARKING_PAYMENT.getActionString()));
                }
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            }
        }
    }

    private void setParkingSessionView() {
        // Rebuilds parkingLayout with the active, new and payment children, then shows only the
        // active part.
        mAppWidgetRemoteView = getActiveParkingLayout();
        setActiveSessionVisibility();
        // Plate and address are written only when present, so the layout keeps its default text
        // for missing values.
        if (!TextUtils.isEmpty(wParkingSesssion.getLicensePlate())) {
            mAppWidgetRemoteView.setTextViewText(R.id.txtParkingLicenceplate, wParkingSesssion.getLicensePlate());
        }
        if (!TextUtils.isEmpty(wParkingSesssion.getAddress())) {
            mAppWidgetRemoteView.setTextViewText(R.id.txtParkingAddress, wParkingSesssion.getAddress());
        }
        // A point id of 0 means there is no zone code to show. A point id that is not numeric
        // makes parseInt throw.
        if (Integer.parseInt(wParkingSesssion.getPointId()) != 0) {
            mAppWidgetRemoteView.setTextViewText(R.id.txtParkingZoneCode, wParkingSesssion.getPointId());
        }
        mAppWidgetRemoteView.setTextViewText(R.id.activeSessionError, "");

        // Stop and extend buttons carry the PARKING tab, so their broadcasts keep the parking tab
        // selected.
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.btnParkingStop, buildWidgetPendingIntent(WidgetSelectionEnum.PARKING, IntentEnum.ACTION_WIDGET_PARKING_STOP.getActionString()));
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.btnParkingExtend, buildWidgetPendingIntent(WidgetSelectionEnum.PARKING, IntentEnum.ACTION_WIDGET_PARKING_EXTEND.getActionString()));
        // Set count down timer
        long endTime = wParkingSesssion.getEndTime().getTime();
        // The countdown runs when the end time is still ahead or falls on today's date. It is
        // created only when none exists, lasting from now until the end time and ticking every
        // 1000 ms.
        if (CoreDateUtils.isEndTimeInFuture(endTime) || CoreDateUtils.checkSameDate(endTime)) {
            isStateActiveForParking = true;
            if (parkingCountDownTimer == null) {
                parkingCountDownTimer = new ParkingCountDownTimer(CoreDateUtils.getTimeInterval(System.currentTimeMillis(), endTime), TIME_INTERVAL);
                parkingCountDownTimer.start();

            }
        }
    }

    private void setLoginView() {
        // Hides every parking and loyalty part so only the login layout is left.
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingActiveSessionLayout, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingLayout, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.newParkingLayout, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.paymentScreen, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.appWidgetLoyaltyCard, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.loginLayout, View.VISIBLE);
    }

    private void setActiveSessionVisibility() {
        // Shows the active-session part inside parkingLayout and hides the others. Each of these
        // visibility helpers also logs its screen to analytics.
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingLayout, View.VISIBLE);
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingActiveSessionLayout, View.VISIBLE);
        mAppWidgetRemoteView.setViewVisibility(R.id.newParkingLayout, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.paymentScreen, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.loginLayout, View.GONE);
        GAHelper.logScreen(AnalyticsScreenName.WIDGET_PARKING_SESSION.getName(), mContext);
    }

    private void setNewParkingVisibility() {
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingLayout, View.VISIBLE);
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingActiveSessionLayout, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.newParkingLayout, View.VISIBLE);
        mAppWidgetRemoteView.setViewVisibility(R.id.paymentScreen, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.loginLayout, View.GONE);
        GAHelper.logScreen(AnalyticsScreenName.WIDGET_PARKING.getName(), mContext);
    }

    private void setPaymentScreenVisibility() {
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingLayout, View.VISIBLE);
        mAppWidgetRemoteView.setViewVisibility(R.id.loginLayout, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.paymentScreen, View.VISIBLE);
        mAppWidgetRemoteView.setViewVisibility(R.id.newParkingLayout, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingActiveSessionLayout, View.GONE);
        GAHelper.logScreen(AnalyticsScreenName.WIDGET_ORDER.getName(), mContext);
    }

    private RemoteViews updateWidgetGridView(int appWidgetId) {
        return getWidgetRemoteView(appWidgetId);
    }

    private void showLoadingView(boolean flag) {
        // An indeterminate progress bar. The view is pushed at once so the loader appears before
        // the network reply.
        mAppWidgetRemoteView.setProgressBar(R.id.widgetProgressBar, 0, 0, true);
        if (flag) {
            mAppWidgetRemoteView.setViewVisibility(R.id.widgetProgressBar, View.VISIBLE);
        } else {
            mAppWidgetRemoteView.setViewVisibility(R.id.widgetProgressBar, View.GONE);
        }
        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
    }

    private void getLoyaltyCardList() {
        // The DAO returns the list directly, so loyaltyCardList is up to date before
        // getWidgetRemoteView checks it for emptiness.
        loyaltyCardList = ApiManager.getInstance().getLoyaltyCardDAO().getStoreCardList();
        // These are null when the call comes from onReceive without a preceding onUpdate, so they
        // are fetched here before use.
        if (mAppWidgetsIds == null) {
            mAppWidgetsIds = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, MyOrderWidgets.class));
        }
        if (mAppWidgetManager == null) {
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        }
        // Each placed widget gets its own rebuilt view. getWidgetRemoteView also pushes to the
        // component and reads mAppWidgetManager, which is why the manager must be set before the
        // loop.
        for (int i = 0; i < mAppWidgetsIds.length; i++) {

            RemoteViews remoteViews = updateWidgetGridView(mAppWidgetsIds[i]);
            mAppWidgetManager.updateAppWidget(mAppWidgetsIds[i], remoteViews);
            // Tells each widget's grid adapter that its data changed, so the grid reloads the new
            // card list.
            mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetsIds, R.id.grid_view);
        }
    }

    private RemoteViews getWidgetRemoteView(int tempAppWidgetId) {
        // Replaces the shared tree with a blank main layout and returns it, so callers in
        // getLoyaltyCardList and onReceive work on this new tree.
        mAppWidgetRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_myorder_widget);
        Intent wRemoteServiceIntent = new Intent(mContext, MyOrderWidgetService.class);
        wRemoteServiceIntent.putExtra("appWidgetId", widgetComponent);
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.loyaltyCardSelection, buildWidgetPendingIntent(WidgetSelectionEnum.LOYALTYCARD, IntentEnum.ACTION_WIDGET_UPDATE_VIEW.getActionString()));
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.parkingSelection, buildWidgetPendingIntent(WidgetSelectionEnum.PARKING, IntentEnum.ACTION_WIDGET_UPDATE_VIEW.getActionString()));
        // Code 0 is the loyalty tab and code 1 the parking tab. The same codes are what
        // storeWidgetSelection saves. The tab must not be null here, because getCode is called on
        // it.
        switch (mWidgetTypeSelection.getCode()) {
            case 0: {
                mAppWidgetRemoteView.setViewVisibility(R.id.appWidgetParking, View.GONE);
                mAppWidgetRemoteView.setViewVisibility(R.id.appWidgetLoyaltyCard, View.VISIBLE);

                // Display LoyaltyCards on app widget
                mAppWidgetRemoteView.setRemoteAdapter(R.id.grid_view, wRemoteServiceIntent);
                // Highlights the loyalty icon and shows the normal parking icon.
                mAppWidgetRemoteView.setImageViewResource(R.id.loyaltyCardSelection, R.drawable.ic_customercard_hover);
                mAppWidgetRemoteView.setImageViewResource(R.id.parkingSelection, R.drawable.ic_parking);

                if (MyOrder.getInstance().isValidLogin()) {

                    // Hide login layout
                    mAppWidgetRemoteView.setViewVisibility(R.id.ly_login_layout, View.GONE);
                    // Logged-in users see the card grid when they have cards, or the add-card
                    // prompt when the list is null or empty. The grid and the add prompt are also
                    // logged as different analytics screens.
                    if (loyaltyCardList != null && loyaltyCardList.size() != 0) {
                        // User have loyalty cards display grid view
                        GAHelper.logScreen(AnalyticsScreenName.WIDGET_LOYALTYCARD.getName(), mContext);
                        mAppWidgetRemoteView.setViewVisibility(R.id.ly_grid_view, View.VISIBLE);
                        mAppWidgetRemoteView.setViewVisibility(R.id.ly_add_card, View.GONE);
                    } else {
                        GAHelper.logScreen(AnalyticsScreenName.WIDGET_ADD_LOYALTYCARD.getName(), mContext);
                        mAppWidgetRemoteView.setViewVisibility(R.id.ly_grid_view, View.GONE);
                        mAppWidgetRemoteView.setViewVisibility(R.id.ly_add_card, View.VISIBLE);
                    }
                }else {
                    // Login not done
                    mAppWidgetRemoteView.setViewVisibility(R.id.ly_login_layout, View.VISIBLE);
                    mAppWidgetRemoteView.setViewVisibility(R.id.ly_add_card, View.GONE);
                    mAppWidgetRemoteView.setViewVisibility(R.id.ly_grid_view, View.GONE);
                }
                // Hide the card details
                mAppWidgetRemoteView.setViewVisibility(R.id.ly_card_details, View.GONE);
                // The add button sends ACTION_WIDGET_LOYALTY_CARD_ADD, which opens the add-card
                // activity.
                mAppWidgetRemoteView.setOnClickPendingIntent(R.id.add_card, buildWidgetPendingIntent(WidgetSelectionEnum.LOYALTYCARD,
                        IntentEnum.ACTION_WIDGET_LOYALTY_CARD_ADD.getActionString()));
                // Template for grid taps. Each item's fill-in intent is merged into it, which is
                // how the card extra reaches the DETAILS case.
                Intent widgetIntent = new Intent(mContext, MyOrderWidgets.class);
                widgetIntent.setAction(IntentEnum.ACTION_WIDGET_LOYALTY_CARD_DETAILS.getActionString());
                // Setting the intent's own URI as its data, together with the widget id as the
                // request code, gives each widget a distinct PendingIntent.
                widgetIntent.setData(Uri.parse(widgetIntent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(mContext,
                        tempAppWidgetId, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Registers the template on grid_view so that tapping a grid item sends the merged
                // details broadcast.
                mAppWidgetRemoteView.setPendingIntentTemplate(R.id.grid_view, onClickPendingIntent);
            }
            break;
            case 1: {
                mAppWidgetRemoteView.setRemoteAdapter(R.id.appWidgetParking, wRemoteServiceIntent);
            }
            break;
            default:
                break;
        }
        // Pushes to every instance of the component as well as returning the view for the per-id
        // push in getLoyaltyCardList.
        mAppWidgetManager.updateAppWidget(widgetComponent, mAppWidgetRemoteView);
        return mAppWidgetRemoteView;
    }

    private PendingIntent buildWidgetPendingIntent(WidgetSelectionEnum selectionType, String action) {
        // Each call uses a random request code. Intents with the same action differ only in
        // extras, which PendingIntent matching ignores, so a shared code with FLAG_UPDATE_CURRENT
        // would overwrite the tab extra of earlier buttons.
        Intent wMyOrderPendingIntent = new Intent(mContext, MyOrderWidgets.class);
        wMyOrderPendingIntent.setAction(action);
        wMyOrderPendingIntent.putExtra("widgetSelectionItem", selectionType);
        // Create a pending intent
        return PendingIntent.getBroadcast(mContext, CoreUtils.generateRandomNumber(), wMyOrderPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum changeTime, String action) {
        // A random request code for the same reason as buildWidgetPendingIntent, so the four time
        // buttons keep their own HR/MIN extra.
        Intent wMyOrderPendingIntent = new Intent(mContext, MyOrderWidgets.class);
        wMyOrderPendingIntent.setAction(action);
        wMyOrderPendingIntent.putExtra("parkingTimeUpdate", changeTime);
        // Create a pending intent
        return PendingIntent.getBroadcast(mContext, CoreUtils.generateRandomNumber(), wMyOrderPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildPendingIntentToGetParkingLocation(int requestCode) {
        // The alarm is built and cancelled with request code 0, so both calls produce matching
        // PendingIntents and cancel can find the alarm. The GPS button passes a random code and so
        // never replaces the alarm's intent.
        Intent wMyOrderPendingIntent = new Intent(mContext, MyOrderWidgets.class);
        wMyOrderPendingIntent.setAction(IntentEnum.ACTION_WIDGET_GET_PARKING_LOCATION.getActionString());
        wMyOrderPendingIntent.putExtra("widgetSelectionItem", WidgetSelectionEnum.PARKING);
        // Create a pending intent
        return PendingIntent.getBroadcast(mContext, requestCode, wMyOrderPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private PendingIntent getPendingIntentForLogin() {
        // The login button broadcasts ACTION_WIDGET_LOGIN with the PARKING tab, so the tab stays
        // on parking.
        Intent wMyOrderPendingIntent = new Intent(mContext, MyOrderWidgets.class);
        wMyOrderPendingIntent.setAction(IntentEnum.ACTION_WIDGET_LOGIN.getActionString());
        wMyOrderPendingIntent.putExtra("widgetSelectionItem", WidgetSelectionEnum.PARKING);
        // Create a pending intent
        return PendingIntent.getBroadcast(mContext, CoreUtils.generateRandomNumber(), wMyOrderPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent buildPendingIntentForLicencePlate(FlipperEnum actionLicenceUpdate, String action) {
        // A random request code per arrow keeps SHOW_PREVIOUS, SHOW_NEXT and ADD_NEW as separate
        // PendingIntents.
        Intent wMyOrderPendingIntent = new Intent(mContext, MyOrderWidgets.class);
        wMyOrderPendingIntent.setAction(action);
        wMyOrderPendingIntent.putExtra("actionFlipper", actionLicenceUpdate);
        // Create a pending intent
        return PendingIntent.getBroadcast(mContext, CoreUtils.generateRandomNumber(), wMyOrderPendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void displayAppParkingScreen() {
        // Opens the app's parking screen, where plates are added. NEW_TASK is needed because this
        // starts from a receiver context.
        Intent i = new Intent(IntentEnum.ACTION_PARKING_EXTERNAL.getActionString());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(i);
    }
    private void redirectToAppLogin(){
        // Opens the app's home screen, which is where the user logs in.
        Intent myorderLogin = new Intent(IntentEnum.ACTION_HOME.getActionString());
        myorderLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(myorderLogin);
    }

    private void getParkingSession() {
        // Shows the loader and asks the server for the current session. The reply decides between
        // the running-session path and the new-parking path.
        showLoadingView(true);
        ApiManager.getInstance().getParkingSessionDAO().getParkingCurrentSession(new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession response) {
                if (response != null) {
                    wParkingSesssion = response;
                    mAppWidgetRemoteView.setRemoteAdapter(R.id.appWidgetParking,getWidgetServiceIntent());
                    mAppWidgetRemoteView.setViewVisibility(R.id.appWidgetParking, View.VISIBLE);
                    mAppWidgetRemoteView.setViewVisibility(R.id.appWidgetLoyaltyCard, View.GONE);
                    // An id above 0 means a session is running. The timer is dropped, the parking
                    // notification dismissed, and the session is handed to
                    // ParkingUtils.checkParkingSession with false.
                    if ((wParkingSesssion != null) && (Integer.parseInt(wParkingSesssion.getId()) > 0)) {
                        if (parkingCountDownTimer != null) {
                            parkingCountDownTimer.cancel();
                            parkingCountDownTimer = null;
                        }
                        ParkingUtils.dismissNotification(mContext);
                        ParkingUtils.checkParkingSession(wParkingSesssion, false, mContext);
                        showLoadingView(false);
                    } else {
                        // With no running session, the new-parking screen is built, the plates are
                        // loaded, and the location is fetched only while the parking tab is still
                        // selected.
                        setNewParkingView();

                        initViewFlipper();
                        if (mWidgetTypeSelection == WidgetSelectionEnum.PARKING) {
                            getCurrentLocationForParking();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The server's error text goes into error_msg, and the view is pushed so the user
                // sees it.
                showLoadingView(false);
                displayErrorMsg(R.id.error_msg,error.getMessage());
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            }
        }, mContext);
    }

    /**
     * Wraps the hour and keeps currentHour in step. Example: 24 becomes 0 and -1 becomes 23, while
     * values from 0 to 23 pass unchanged and leave currentHour as it is.
     */
    private int checkHrDigit(int digit) {
        if (digit > MAX_HR_VALUE) {
            currentHour = 0;
            digit = 0;
        } else if (digit < 0) {
            currentHour = MAX_HR_VALUE;
            digit = MAX_HR_VALUE;
        }

        return digit;
    }

    /**
     * Wraps the minute and returns currentMin instead of the argument. Callers set currentMin just
     * before calling, so both hold the same value. Example: a result of 60 becomes 0, and -5
     * becomes 55.
     */
    private int checkMinDigit(int digit) {
        if (digit > MAX_MIN_VALUE) {
            currentMin = DEFAULT_MIN_VALUE;
        } else if (digit < 0) {
            currentMin = MAX_MIN_VALUE;
        }

        return currentMin;
    }

    private void updateParkingTimer(ParkingWidgetTimeEnum timeUpdateFor) {

        // Hours move by one with wrapping. Minutes move by MINUTES_INTERVAL, are rounded by
        // IntegerHelper, and are padded to two digits for display.
        switch (timeUpdateFor) {
            case HR_PLUS: {
                mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeHr, getTimeDigit(checkHrDigit(++currentHour)));
            }
            break;
            case HR_MINUS: {
                mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeHr, getTimeDigit(checkHrDigit(--currentHour)));
            }
            break;
            case MIN_PLUS: {
                currentMin = IntegerHelper.RoundNumberToRounder(currentMin + MINUTES_INTERVAL, MINUTES_INTERVAL);
                mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeMin, CoreDateUtils.getDoubleDigitTime(getTimeDigit(checkMinDigit(currentMin))));
            }
            break;
            case MIN_MINUS: {
                currentMin = IntegerHelper.RoundNumberToRounder(currentMin - MINUTES_INTERVAL, MINUTES_INTERVAL);
                mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeMin,
                        CoreDateUtils.getDoubleDigitTime(getTimeDigit(checkMinDigit(currentMin))));
            }
            break;
            default:
                break;
        }
        // Call the rest call after 2 sec
        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
        // Request count will increase on every click of + and - sign
        requestCount = ++requestCount;
        // The delayed request goes to extendParking while an extend is being set up, otherwise to
        // the price lookup for a new parking. Both use the requestCount debounce, so a quick run
        // of taps yields one request.
        if (handler == null) {
            handler = new Handler();
        }
        if (isExtendParking) {
            handler.postDelayed(extentParkingRunnable, 2000);
        } else {
            handler.postDelayed(gpsPriceRunnable, 2000);
        }

    }

    private String getTimeDigit(int time) {
        // Pads a single digit with a leading zero, e.g. 7 becomes "07". Values with two or more
        // characters pass unchanged.
        String timeDigit = String.valueOf(time);
        if (timeDigit.length() == 1) {
            timeDigit = "0" + timeDigit;
        }
        return timeDigit;
    }

    private void setNewParkingView() {
        // Replaces the parkingLayout children with the new-parking and payment layouts, then shows
        // only the new-parking part.
        mAppWidgetRemoteView = getNewParkingLayout();
        setNewParkingVisibility();
        // The picker starts at the current clock time, with the minute rounded to a multiple of
        // MINUTES_INTERVAL.
        currentHour = Integer.parseInt(CoreDateUtils.getHours());
        currentMin = IntegerHelper.RoundNumberToRounder(Integer.parseInt(CoreDateUtils.getMinutes()), MINUTES_INTERVAL);
        // Minutes 58 and 59 round up to the next hour.
        if (currentMin > MAX_MIN_VALUE) {
            // checkHrDigit wraps hour 24 to 0, so a start at 23:58 becomes 00:00.
            currentMin = DEFAULT_MIN_VALUE;
            checkHrDigit(++currentHour);
        }
        // A single space keeps the error line visible but blank, unlike an empty string, which
        // hides it.
        displayErrorMsg(R.id.activeSessionError," ");
        mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeHr, String.valueOf(currentHour));
        mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeMin, CoreDateUtils.getDoubleDigitTime(String.valueOf(currentMin)));
        mAppWidgetRemoteView.setTextViewText(R.id.btnStartParking, mContext.getString(R.string.startparking));
        // The GPS button gets its own random request code, separate from the alarm's code 0.
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.img_gps_parking, buildPendingIntentToGetParkingLocation(CoreUtils.generateRandomNumber()));

        // The four picker buttons each carry their HR_PLUS, HR_MINUS, MIN_PLUS or MIN_MINUS value
        // in the "parkingTimeUpdate" extra. The tab buttons and the start button are bound again
        // because this layout replaced the earlier children.
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.timePlusMinute, buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum.MIN_PLUS, IntentEnum.ACTION_WIDGET_PARKING_TIMER.getActionString()));
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.timePlusHr, buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum.HR_PLUS, IntentEnum.ACTION_WIDGET_PARKING_TIMER.getActionString()));
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.timeMinusMinute, buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum.MIN_MINUS, IntentEnum.ACTION_WIDGET_PARKING_TIMER.getActionString()));
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.timeMinuteHr, buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum.HR_MINUS, IntentEnum.ACTION_WIDGET_PARKING_TIMER.getActionString()));
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.parkingSelection, buildWidgetPendingIntent(WidgetSelectionEnum.PARKING, IntentEnum.ACTION_WIDGET_UPDATE_VIEW.getActionString()));
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.loyaltyCardSelection, buildWidgetPendingIntent(WidgetSelectionEnum.LOYALTYCARD, IntentEnum.ACTION_WIDGET_UPDATE_VIEW.getActionString()));
        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.btnStartParking, buildWidgetPendingIntent(WidgetSelectionEnum.PARKING, IntentEnum.ACTION_WIDGET_PARKING_START.getActionString()));
        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
    }

    private void getCurrentLocationForParking() {
        showLoadingView(true);
        // Location updates are switched on for this lookup and switched off again in both response
        // listeners. The repeating alarm is armed so the lookup runs again every 30 minutes.
        CoreUtils.getLocationService().turnOnLocationUpdate(mContext);
        // Set alarm manager to get location in every 30 mins
        setAlarm(mContext);
        // When location is disabled but a last location exists, only the "location disabled" text
        // is set and no parking-point request is made.
        if (CoreUtils.getLocationService().isLocationEnable() == false && CoreUtils.getLocationService().getLastLocation(mContext) != null) {
            mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, mContext.getResources().getString(R.string.locationdisabled));
        } else {
        // Sends the service's NL latitude and longitude to the parking-points endpoint.
        ApiManager.getInstance().getParkingSessionDAO().getParkingPoints(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), new Response.Listener<ParkingSessionResponse>() {
            @Override
            public void onResponse(ParkingSessionResponse response) {
                CoreUtils.getLocationService().turnOffLocationUpdate(mContext);
                if (response != null) {
                    // A server message means no usable point. It is shown as HTML, the price and
                    // zone fields are cleared, and the cached session is dropped.
                    if (!TextUtils.isEmpty(response.getMessage())) {
                        mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, Html.fromHtml(response.getMessage()));
                        resetValueForPriceAndZoneCode();
                        wParkingSesssion = null;
                    } else {
                        if (response.getSessions() != null && response.getSessions().size() > 0) {

                            // The first returned point becomes the working session. The address
                            // and then the point id are written to the same text view, so when
                            // both exist the point id is what remains.
                            wParkingSesssion = response.getSessions().get(0);
                            if (!TextUtils.isEmpty(wParkingSesssion.getAddress())) {
                                mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, wParkingSesssion.getAddress());
                            }

                            if (!TextUtils.isEmpty(wParkingSesssion.getPointId())) {
                                mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, wParkingSesssion.getPointId());
                            }

                            // Get price according NL Location
                            getParkingPriceOnGPSBase();
                        } else {
                            // Parking point not found
                            wParkingSesssion = null;
                            // No points near the location: the session is cleared and the text is
                            // shown in the alert colour.
                            mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, mContext.getResources().getString(R.string.parkingpointnotfound));
                            mAppWidgetRemoteView.setTextColor(R.id.txtGpsParkingAdd, mContext.getResources().getColor(R.color.alert_red));
                        }
                    }
                } else {
                    mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, mContext.getResources().getString(R.string.parkingpointnotfound));
                }
                // Loader off and the active-session part hidden before the final push, whatever
                // the reply held.
                showLoadingView(false);
                mAppWidgetRemoteView.setViewVisibility(R.id.parkingActiveSessionLayout, View.GONE);
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CoreUtils.getLocationService().turnOffLocationUpdate(mContext);
                showLoadingView(false);
                // The error message is shown as HTML in the address field, and stale price and
                // zone values are cleared.
                mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, Html.fromHtml(error.getMessage()));
                resetValueForPriceAndZoneCode();
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            }
        }, mContext);
        }
    }

    private void getParkingPriceOnGPSBase() {
        // A price lookup always means a new parking, so the extend mode ends here.
        isExtendParking = false;
        showLoadingView(true);
        // Sends the location and the picker's "HH:MM" end time. The reply replaces the working
        // session with the priced quote.
        ApiManager.getInstance().getParkingSessionDAO().getParkingPriceByLocation(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils.getLocationService().getNL_LONGITUDE(), getEndTime(), new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession response) {
                if (response != null) {
                    wParkingSesssion = response;
                    // A server message and an address may both be present. The address is written
                    // second, so it wins in the shared text view.
                    if (!TextUtils.isEmpty(wParkingSesssion.getMessage())) {
                        mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, Html.fromHtml(wParkingSesssion.getMessage()));
                        resetValueForPriceAndZoneCode();
                    }
                    if (!TextUtils.isEmpty(wParkingSesssion.getAddress())) {
                        mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, wParkingSesssion.getAddress());
                    }

                    // The zone code is shown only for a non-empty point id that does not parse to
                    // 0.
                    if (!TextUtils.isEmpty(wParkingSesssion.getPointId()) && Integer.parseInt(wParkingSesssion.getPointId()) != 0) {
                        mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingZoneCode, mContext.getResources().getString(R.string.zonecode) + " " + wParkingSesssion.getPointId());
                    }
                    // doEndTimeCheck may move the picker to the server's end time, and the two
                    // lines that follow redraw the picker from those values.
                    doEndTimeCheck();
                    mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeHr, String.valueOf(CoreDateUtils.getDoubleDigitTime(String.valueOf(currentHour))));
                    mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeMin, CoreDateUtils.getDoubleDigitTime(String.valueOf(currentMin)));

                    if (wParkingSesssion.getPrice() != null && wParkingSesssion.getTransactionPrice() != null) {

                        // A price of 0 or less shows "free". Otherwise the total is price plus
                        // transaction price, e.g. 1.80 and 0.30 give 2.10 before rounding and
                        // formatting.
                        if (wParkingSesssion.getPrice().getAmount() <= 0) {
                            mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingPrice, mContext.getResources().getString(R.string.amounttopay) + " - " + mContext.getResources().getString(R.string.free));
                        } else {
                            String priceTotal = CoreUtils.roundNumber(wParkingSesssion.getPrice().getAmount() + wParkingSesssion.getTransactionPrice().getAmount());
                            mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingPrice, mContext.getResources().getString(R.string.amounttopay) + " - " + CoreUtils.priceFormat(mContext,wParkingSesssion.getPrice().getCurrency(), priceTotal));
                        }
                    }
                    // Clears any earlier error once a quote arrives.
                    displayErrorMsg(R.id.error_msg,"");
                } else {
                    mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, mContext.getString(R.string.parkingpointnotfound));
                }
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
                showLoadingView(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the loader is hidden and the error text goes into the address field.
                // This listener does not push the view itself; showLoadingView has already pushed
                // before the text is set.
                showLoadingView(false);

                // Show the error message in the address field
                mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, Html.fromHtml(error.getMessage()));
                resetValueForPriceAndZoneCode();
            }
        }, mContext);
    }

    private void extendParkingView() {

        // Builds the extend screen on top of the fresh tree from onReceive. It needs a login and a
        // known session.
        if (isUserLogin() && wParkingSesssion != null) {
            if (!TextUtils.isEmpty(wParkingSesssion.getLicensePlate())) {
                // The flipper shows only the session's plate, and all arrows are hidden, because
                // an extend keeps the same plate.
                RemoteViews licenceRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_licenceplate);
                licenceRemoteView.setTextViewText(R.id.txtLicencePlate, wParkingSesssion.getLicensePlate());
                mAppWidgetRemoteView.addView(R.id.view_flipper, licenceRemoteView);
                mAppWidgetRemoteView.setViewVisibility(R.id.flipperLeft, View.GONE);
                mAppWidgetRemoteView.setViewVisibility(R.id.flipperRight, View.GONE);
                mAppWidgetRemoteView.setViewVisibility(R.id.addLicencePlate, View.GONE);

            }
            if (!TextUtils.isEmpty(wParkingSesssion.getAddress())) {
                mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingAdd, wParkingSesssion.getAddress());
            }
            // parseInt on the point id throws when it is not numeric. The extend is logged to
            // analytics only when a zone exists.
            if (Integer.parseInt(wParkingSesssion.getPointId()) != 0) {
                GAHelper.logEvent(AnalyticsEventCategory.PARKING.getName(),
                        AnalyticsEventAction.WIDGET_EXTEND_PARKING.getName(),
                        AnalyticsEventAction.WIDGET_EXTEND_PARKING.getName(), mContext);
                mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingZoneCode, mContext.getResources().getString(R.string.zonecode) + " " + wParkingSesssion.getPointId());
            }
            // Start the time picker at the session end time

            Calendar cal = Calendar.getInstance();
            cal.setTime(wParkingSesssion.getEndTime());
            // The picker starts at the session's current end time. The hour is padded and then
            // parsed back, e.g. "09" gives 9.
            currentHour = Integer.parseInt(CoreDateUtils.getDoubleDigitTime(cal.get(Calendar.HOUR_OF_DAY) + ""));
            currentMin = IntegerHelper.RoundNumberToRounder((cal.get(Calendar.MINUTE)), MINUTES_INTERVAL);
            // Minutes 58 and 59 round up to the next hour.
            if (currentMin > MAX_MIN_VALUE) {
                // As in setNewParkingView, a minute that rounds past 55 rolls over into the next
                // hour.
                currentMin = DEFAULT_MIN_VALUE;
                checkHrDigit(++currentHour);
            }

            // The picker buttons are bound again, because this tree came fresh from onReceive
            // without them.
            mAppWidgetRemoteView.setOnClickPendingIntent(R.id.timePlusMinute, buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum.MIN_PLUS, IntentEnum.ACTION_WIDGET_PARKING_TIMER.getActionString()));
            mAppWidgetRemoteView.setOnClickPendingIntent(R.id.timePlusHr, buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum.HR_PLUS, IntentEnum.ACTION_WIDGET_PARKING_TIMER.getActionString()));
            mAppWidgetRemoteView.setOnClickPendingIntent(R.id.timeMinusMinute, buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum.MIN_MINUS, IntentEnum.ACTION_WIDGET_PARKING_TIMER.getActionString()));
            mAppWidgetRemoteView.setOnClickPendingIntent(R.id.timeMinuteHr, buildPendingIntentForParkingTimeUpdate(ParkingWidgetTimeEnum.HR_MINUS, IntentEnum.ACTION_WIDGET_PARKING_TIMER.getActionString()));

            // The price line is cleared until the extend quote arrives, and the start button text
            // changes to "extend".
            mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingPrice, "");
            mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeMin, CoreDateUtils.getDoubleDigitTime(String.valueOf(currentMin)));
            mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeHr, String.valueOf(currentHour));
            mAppWidgetRemoteView.setTextViewText(R.id.btnStartParking, mContext.getString(R.string.extendparking));

            displayErrorMsg(R.id.error_msg, "");
            AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            // Pushes the extend screen first, then asks for a quote at the current end time and
            // lets the reply flip the view.
            extendParking(true);
        }
    }

    private void extendParking(final boolean allowToFlip) {
        // Sends the session id and the "HH:MM" end time to the extend endpoint. The reply is
        // merged with the cached session by getNewExtendParking.
        if (!TextUtils.isEmpty(getEndTime())) {
            showLoadingView(true);
            ApiManager.getInstance().getParkingSessionDAO().extendParkingSessionTime(wParkingSesssion.getId(), getEndTime(), new Response.Listener<ParkingSession>() {
                @Override
                public void onResponse(ParkingSession response) {
                    wParkingSesssion = getNewExtendParking(response);
                    if (wParkingSesssion != null && wParkingSesssion.getPrice() != null) {
                        // A zero or negative price shows the free message and no total. The view
                        // is still flipped on the first call, and the method returns before the
                        // normal price display.
                        if (wParkingSesssion.getPrice().getAmount() <= 0) {
                            displayErrorMsg(R.id.error_msg,mContext.getString(R.string.mofparkingfree));
                            showLoadingView(false);
                            mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingPrice, "");
                            if (allowToFlip) {
                                flipExtendView();
                            }
                            AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
                            return;
                        }
                        // The server's end time may differ from the one requested. doEndTimeCheck
                        // then moves the picker and warns.
                        doEndTimeCheck();
                        displayErrorMsg(R.id.error_msg,"");
                        // Both amounts are boxed into Double and summed. A missing transaction
                        // price makes this line throw.
                        String priceTotal = CoreUtils.roundNumber(Double.valueOf(wParkingSesssion.getPrice().getAmount()) + Double.valueOf(wParkingSesssion.getTransactionPrice().getAmount()));
                        mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingPrice, mContext.getResources().getString(R.string.amounttopay) + " - " + CoreUtils.priceFormat(mContext,wParkingSesssion.getPrice().getCurrency(), priceTotal));
                        mAppWidgetRemoteView.setTextViewText(R.id.btnStartParking, mContext.getString(R.string.extendparking));
                        // The start button now goes through displayParkingPaymentView.
                        // isExtendParking is still true there, so the licence check is skipped.
                        mAppWidgetRemoteView.setOnClickPendingIntent(R.id.btnStartParking, buildWidgetPendingIntent(WidgetSelectionEnum.PARKING, IntentEnum.ACTION_WIDGET_PARKING_START.getActionString()));
                        wParkingSesssion = getNewExtendParking(wParkingSesssion);
                        // Copies the session's plate into the selection so the payment view and
                        // doPaymentForParking find a plate.
                        setSelectedLicencePlate(wParkingSesssion.getLicensePlate());
                        // Only the call from extendParkingView flips. Debounced picker changes
                        // pass false so the flipper stays put.
                        if (allowToFlip) {
                            flipExtendView();
                        }
                        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);

                    }
                    showLoadingView(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the error is shown and the price line is left with a single
                    // space. The flip still happens on the first call so the user reaches the
                    // picker.
                    showLoadingView(false);
                    displayErrorMsg(R.id.error_msg,error.getMessage());
                    mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingPrice, " ");
                    if (allowToFlip) {
                        flipExtendView();
                    }

                    AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
                }
            }, mContext);
        }
    }

    private void flipExtendView() {
        // Advances parkingLayout by one child and then makes only the new-parking part visible, so
        // the picker and price line show.
        mAppWidgetRemoteView.showNext(R.id.parkingLayout);
        mAppWidgetRemoteView.setViewVisibility(R.id.parkingActiveSessionLayout, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.paymentScreen, View.GONE);
        mAppWidgetRemoteView.setViewVisibility(R.id.newParkingLayout, View.VISIBLE);
    }

    private ParkingSession getNewExtendParking(ParkingSession parkingSession) {
        // Builds a new session from the reply and the current session. The id comes from the reply
        // when it parses above 0, otherwise from the current session. The plate always comes from
        // the current session. wParkingSesssion must not be null, and both ids must be numeric.
        ParkingSession newParkingSession = new ParkingSession();
        if (Integer.parseInt(parkingSession.getId()) > 0) {
            newParkingSession.setId(parkingSession.getId());
        } else {
            newParkingSession.setId(wParkingSesssion.getId());
        }

        // Address and point id are copied from the reply only when the current session has
        // non-empty values for them.
        if (!TextUtils.isEmpty(wParkingSesssion.getAddress())) {
            newParkingSession.setAddress(parkingSession.getAddress());
        }
        if (!TextUtils.isEmpty(wParkingSesssion.getPointId())) {
            newParkingSession.setPointId(parkingSession.getPointId());
        }

        if (!TextUtils.isEmpty(wParkingSesssion.getLicensePlate())) {
            newParkingSession.setLicensePlate(wParkingSesssion.getLicensePlate());
        }

        // Start and end time are copied from the reply only when set. Price, transaction price and
        // status are always copied, even when null.
        if (parkingSession.getStartTime() != null) {
            newParkingSession.setStartTime(parkingSession.getStartTime());
        }

        if (parkingSession.getEndTime() != null) {
            newParkingSession.setEndTime(parkingSession.getEndTime());
        }
        newParkingSession.setPrice(parkingSession.getPrice());
        newParkingSession.setTransactionPrice(parkingSession.getTransactionPrice());
        newParkingSession.setStatus(parkingSession.getStatus());

        return newParkingSession;
    }

    private void initViewFlipper() {
        // Loads the user's plates from the server, then rebuilds the flipper and its arrows from
        // them.
        ApiManager.getInstance().getAuthDAO().getUserDetails(new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                user = response;
                // Check existing license plate
                if (tempLicenceList == null) {
                    // The list is kept or created first so the placeholder can be added when the
                    // user has no plates.
                    tempLicenceList = new ArrayList<>();
                } else {
                    tempLicenceList.clear();
                }

                if (user != null && user.getLicensePlates() != null && user.getLicensePlates().size() > 0) {
                    // A user with plates gets their list. Otherwise the list holds one placeholder
                    // whose text asks to add a plate.
                    tempLicenceList = user.getLicensePlates();
                } else {
                    LicensePlate newLicensePlate = new LicensePlate();
                    newLicensePlate.setLicensePlate(mContext.getString(R.string.addlicenseplate));
                    tempLicenceList.add(newLicensePlate);
                }
                // The flipper children are rebuilt from scratch, one licence-plate view per list
                // entry, in list order.
                mAppWidgetRemoteView.removeAllViews(R.id.view_flipper);
                if (tempLicenceList != null) {
                    for (int i = 0; i < tempLicenceList.size(); i++) {
                        RemoteViews licenceRemoteView = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_licenceplate);
                        licenceRemoteView.setTextViewText(R.id.txtLicencePlate, tempLicenceList.get(i).getLicensePlate());
                        mAppWidgetRemoteView.addView(R.id.view_flipper, licenceRemoteView);
                    }
                }
                // Updating first position
                if (tempLicenceList != null && tempLicenceList.size() == 1) {
                    // With one entry, the plate is selected unless its text equals the placeholder
                    // string, in which case the selection is cleared. Only the add button shows.
                    if (!tempLicenceList.get(0).getLicensePlate().equals(mContext.getString(R.string.addlicenseplate))) {
                        setSelectedLicencePlate(tempLicenceList.get(0).getLicensePlate());
                    } else {
                        setSelectedLicencePlate(null);
                    }
                    updateLicenceView(false, false, true);
                } else {
                    // With several plates, the first one is selected and only the right arrow
                    // shows. Example: plates A, B and C select A at position 0.
                    currentPos = 0;
                    if (tempLicenceList != null && tempLicenceList.size() > 1) {
                        setSelectedLicencePlate(tempLicenceList.get(currentPos).getLicensePlate());
                    }
                    updateLicenceView(false, true, false);
                }

                displayErrorMsg(R.id.error_msg,"");

                // The plate text is set only for a valid position. A position of -1 left from
                // before is skipped.
                if (currentPos != -1 && tempLicenceList != null && tempLicenceList.size() > 0) {
                    mAppWidgetRemoteView.setTextViewText(R.id.txtLicencePlate, tempLicenceList.get(currentPos).getLicensePlate());
                }

                // The arrows and the add button send licence-change broadcasts carrying
                // SHOW_PREVIOUS, SHOW_NEXT or ADD_NEW.
                mAppWidgetRemoteView.setOnClickPendingIntent(R.id.flipperLeft, buildPendingIntentForLicencePlate(FlipperEnum.SHOW_PREVIOUS, IntentEnum.ACTION_WIDGET_LICENCEPLATE_CHANGE.getActionString()));
                mAppWidgetRemoteView.setOnClickPendingIntent(R.id.flipperRight, buildPendingIntentForLicencePlate(FlipperEnum.SHOW_NEXT, IntentEnum.ACTION_WIDGET_LICENCEPLATE_CHANGE.getActionString()));
                mAppWidgetRemoteView.setOnClickPendingIntent(R.id.addLicencePlate, buildPendingIntentForLicencePlate(FlipperEnum.ADD_NEW, IntentEnum.ACTION_WIDGET_LICENCEPLATE_CHANGE.getActionString()));
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, mContext);
    }

    private String getEndTime() {
        // Joins hour and minute with a colon after passing each through getDoubleDigitTime. This
        // text is the end time sent to the price and extend endpoints and the value doEndTimeCheck
        // compares against.
        return CoreDateUtils.getDoubleDigitTime(String.valueOf(currentHour)) + ":" + CoreDateUtils.getDoubleDigitTime(String.valueOf(currentMin));
    }

    private void resetValueForPriceAndZoneCode() {
        // Blanks the price and zone lines and hides the error line, using an empty string so it is
        // hidden.
        mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingPrice, "");
        mAppWidgetRemoteView.setTextViewText(R.id.txtGpsParkingZoneCode, "");
        displayErrorMsg(R.id.error_msg,"");
    }

    private class ParkingCountDownTimer extends CountDownTimer {
        /**
         * Lasts from now until the session end, ticking every TIME_INTERVAL ms. It works on the
         * view tree of the provider instance that created it.
         */
        public ParkingCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Splits the remaining milliseconds into hours, minutes and seconds. Example:
            // 3,725,000 ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as "01:02:05".
            mAppWidgetRemoteView.setTextViewText(R.id.parkingTimeLeft, "" + String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));

            // The tick pushes the whole tree only while the active flag is set, so extend or
            // loyalty screens are not overwritten.
            if (isStateActiveForParking) {
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            }
        }

        @Override
        public void onFinish() {
            // Reads the static timer field, so it must still be set when this runs, as it is for
            // the direct calls in onReceive and stopParkingSession. The session is then reloaded
            // to redraw the widget.
            isStateActiveForParking = false;
            parkingCountDownTimer.cancel();
            getParkingSession();
        }
    }

    private RemoteViews getNewParkingLayout() {
        // Replaces the parkingLayout children with the new-parking layout first and the payment
        // layout second. showNext relies on that order.
        RemoteViews newParkingLayout = new RemoteViews(mContext.getPackageName(), R.layout.layout_new_parking);
        RemoteViews paymentLayout = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_payment);
        mAppWidgetRemoteView.removeAllViews(R.id.parkingLayout);
        mAppWidgetRemoteView.addView(R.id.parkingLayout, newParkingLayout);
        mAppWidgetRemoteView.addView(R.id.parkingLayout, paymentLayout);
        return mAppWidgetRemoteView;
    }

    private RemoteViews getActiveParkingLayout() {
        // Puts the active-session, new-parking and payment layouts in that order, so
        // flipExtendView moves from active to new and the payment view moves on from there.
        RemoteViews activeSessionLayout = new RemoteViews(mContext.getPackageName(), R.layout.layout_active_parking);
        RemoteViews newParkingLayout = new RemoteViews(mContext.getPackageName(), R.layout.layout_new_parking);
        RemoteViews paymentLayout = new RemoteViews(mContext.getPackageName(), R.layout.app_widget_payment);
        mAppWidgetRemoteView.removeAllViews(R.id.parkingLayout);
        mAppWidgetRemoteView.addView(R.id.parkingLayout, activeSessionLayout);
        mAppWidgetRemoteView.addView(R.id.parkingLayout, newParkingLayout);
        mAppWidgetRemoteView.addView(R.id.parkingLayout, paymentLayout);
        return mAppWidgetRemoteView;
    }

    private void doPaymentForParking() {
        // Needs a login and a selected plate. The plate is saved as the one in use before the
        // start request is sent.
        if (isUserLogin()) {
            if (!TextUtils.isEmpty(getSelectedLicencePlate())) {
                showLoadingView(true);
                ParkingUtils.setCurrentlyUsedLicensePlate(getSelectedLicencePlate(), mContext);
                // Starts parking for the quoted session id and plate. The reply carries the order
                // id that the wallet order is built from.
                ApiManager.getInstance().getParkingSessionDAO().startParking(wParkingSesssion.getId(), getSelectedLicencePlate(), new Response.Listener<ParkingCheckout>() {
                    @Override
                    public void onResponse(ParkingCheckout response) {
                        try {
                            // The order pairs the server order id with the session id as its
                            // external id. Its price is price plus transaction price in the
                            // quote's currency.
                            MOOrder moOrder = new MOOrder();
                            moOrder.setId(response.getOrderId());
                            moOrder.setExternalOrderId(wParkingSesssion.getId());
                            MOPrice totalPrice = new MOPrice(wParkingSesssion.getPrice().getAmount() + wParkingSesssion.getTransactionPrice().getAmount(),
                                    wParkingSesssion.getPrice().getCurrency());
                            moOrder.setPrice(totalPrice);

                            // The transaction comes from the "WALLET" provider, and
                            // startTransaction places the order.
                            MOWalletTransaction transaction = (MOWalletTransaction) MyOrder.getInstance().newTransactionForProvider("WALLET");

                            startTransaction(transaction, moOrder);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showLoadingView(false);
                            displayErrorMsg(R.id.payment_error, ""+e);
                            AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadingView(false);
                        // A failed start request shows " 0" in the payment error line.
                        displayErrorMsg(R.id.payment_error, " 0");
                        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);

                    }
                }, mContext);
            } else {
                displayErrorMsg(R.id.error_msg, mContext.getString(R.string.parkingerrorlicenseplate));
            }
        }
    }

    private void startTransaction(MOWalletTransaction transaction, MOOrder order) {
        transaction.placeOrder(order, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                // After the order succeeds, the session is passed to
                // ParkingUtils.checkParkingSession with true, and an UPDATE_VIEW broadcast for the
                // parking tab makes onReceive reload the new session.
                showLoadingView(false);
                Intent intent = new Intent(mContext, MyOrderWidgets.class);
                intent.setAction(IntentEnum.ACTION_WIDGET_UPDATE_VIEW.getActionString());
                intent.putExtra("widgetSelectionItem", WidgetSelectionEnum.PARKING);
                ParkingUtils.checkParkingSession(wParkingSesssion, true, mContext);
                mContext.getApplicationContext().sendBroadcast(intent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadingView(false);
                displayErrorMsg(R.id.payment_error, error.getMessage());
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetComponent, mAppWidgetRemoteView);
            }
        }, mContext);
    }

    private void storeWidgetSelection(WidgetSelectionEnum selectionValue) {
        // The tab code is stored under the same name for the preferences file and the key. commit
        // writes it before returning, so the next broadcast reads the new value.
        SharedPreferences widgetSelectionPreference = mContext.getSharedPreferences("appWidgetPreferenceKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = widgetSelectionPreference.edit();
        editor.putInt("appWidgetPreferenceKey", selectionValue.getCode());
        editor.commit();
    }

    private WidgetSelectionEnum getLastSelectedWidgetTab() {
        SharedPreferences widgetPreference = mContext
                .getSharedPreferences("appWidgetPreferenceKey", Context.MODE_PRIVATE);
        // Defaults to 0, the loyalty code, when nothing was stored. The number is turned into text
        // for WidgetSelectionEnum.fromName.
        int selectedCode = widgetPreference.getInt("appWidgetPreferenceKey", 0);
        return WidgetSelectionEnum.fromName(String.valueOf(selectedCode));
    }

    /**
     * Cancel any existing location alarm manager.
     *
     * @param context
     */
    protected void cancelAlarmManager(Context context) {
        // Cancelling matches the alarm only because buildPendingIntentToGetParkingLocation(0)
        // builds the same intent with the same request code as setAlarm.
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntentAlarm = buildPendingIntentToGetParkingLocation(0);
        alarm.cancel(pendingIntentAlarm);
    }

    /**
     * Create a alarm manager to fire the location service every 30 mins
     *
     * @param context
     */
    protected void setAlarm(Context context) {

        // RTC_WAKEUP wakes the device. The first broadcast comes 1,800,000 ms from now and then
        // repeats at that period. Setting it again with an equal PendingIntent replaces the
        // earlier alarm.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Trigger notifications after every 30 minutes
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WIDGET_UPDATE_TIME_INTERVAL, WIDGET_UPDATE_TIME_INTERVAL,
                buildPendingIntentToGetParkingLocation(0));
    }

    /**
     * The server may answer with an end time other than the one asked for. When its hour:minute
     * differs from getEndTime(), the picker moves to the server time and a warning dialog is
     * shown. Example: asking for 14:05 and getting 14:00 back sets the picker to 14:00. The
     * comparison text pads hour and minute separately, as getEndTime() does.
     */
    private void doEndTimeCheck() {
        // Nothing happens when the session has no end time. Otherwise the server's hour and minute
        // are compared with the requested ones.
        if (wParkingSesssion.getEndTime() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(wParkingSesssion.getEndTime());
            String time = CoreDateUtils.getDoubleDigitTime(cal.get(Calendar.HOUR_OF_DAY) + "") + ":"
                    + CoreDateUtils.getDoubleDigitTime(cal.get(Calendar.MINUTE) + "");
            if (!getEndTime().equalsIgnoreCase(time)) {
                // The picker takes the server's hour and minute. Callers that redraw the picker
                // afterwards show the corrected time.
                currentHour = Integer.parseInt(CoreDateUtils.getDoubleDigitTime(cal.get(Calendar.HOUR_OF_DAY) + ""));
                currentMin = Integer.parseInt(CoreDateUtils.getDoubleDigitTime(cal.get(Calendar.MINUTE) + ""));
                displayParkingCost(mContext.getString(R.string.parkingendtimewarning));
            }
        }
    }
}
