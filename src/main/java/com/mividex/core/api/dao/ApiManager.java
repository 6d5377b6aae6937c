/*
 * Holds one process-wide instance that owns the shared database helper, the current API base URL
 * and one DAO object per API area. init must run before getInstance, which otherwise returns null,
 * and each init call replaces the instance with fresh DAOs. The base URL is kept in the
 * "network_preff" preferences under "environmentName". The first init stores the URL it is given,
 * and later inits use the stored value instead. changeEnvironment rewrites that stored URL and
 * pushes it to the environment-bound DAOs, while the Foursquare DAO keeps its fixed URL.
 */
package com.mividex.core.api.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mividex.core.api.dao.db.DBAdapter;
import com.mividex.core.api.dao.impl.AppVersionDAOImpl;
import com.mividex.core.api.dao.impl.AuthDAOImpl;
import com.mividex.core.api.dao.impl.BasketDAOImpl;
import com.mividex.core.api.dao.impl.CatalogDAOImpl;
import com.mividex.core.api.dao.impl.CouponDAOImpl;
import com.mividex.core.api.dao.impl.EventsDAOImpl;
import com.mividex.core.api.dao.impl.FavouriteDAOImpl;
import com.mividex.core.api.dao.impl.FoursquareDAOImpl;
import com.mividex.core.api.dao.impl.FuelDAOImpl;
import com.mividex.core.api.dao.impl.HistoricalOrdersDAOImpl;
import com.mividex.core.api.dao.impl.IBeaconDAOImpl;
import com.mividex.core.api.dao.impl.LoyaltyCardDAOImpl;
import com.mividex.core.api.dao.impl.MerchantDAOImpl;
import com.mividex.core.api.dao.impl.MovieDAOImpl;
import com.mividex.core.api.dao.impl.NearbyLocationDAOImpl;
import com.mividex.core.api.dao.impl.NotificationDAOImpl;
import com.mividex.core.api.dao.impl.ParkingInfoDAOImpl;
import com.mividex.core.api.dao.impl.ParkingSessionDAOImpl;
import com.mividex.core.api.dao.impl.SuggestionsDAOImpl;
import com.mividex.core.api.dao.impl.ThuisAfgehaaldDAOImpl;
import com.mividex.core.api.dao.impl.TicketDAOImpl;
import com.mividex.core.api.dao.tb.TBRestaurantsDAO;
import com.mividex.core.api.dao.tb.impl.TBRestaurantsDAOImpl;

import norvidex.MobHttpVolley;

/**
 * Used for the construction of all singleton needed.
 * Singleton for every DAO class that takes care of business logic.
 */
public class ApiManager {
    /**
     * Replaced on each init; every DAO built by that init receives this same helper object.
     */
    private static DBAdapter.DatabaseHelper mOpenHelper;

    public static ApiManager getInstance() {
        return self;
    }

    /**
     * Null until init runs.
     */
    private static ApiManager self = null;
    private static final String FOURSQUARE_BASE_URL = "https://api.foursquare.com/v2/venues/";
    //Local preference variables to save environment and other user preference in sharedPreferences
    private SharedPreferences userPreferences;

    /**
     * Singleton Constructor
     */
    public static void init(String url, Context context, String fsClientID, String fsClientSecret, String appId, String apiSecret) {
        // Each call discards the previous instance, so DAOs obtained from an earlier instance keep
        // that instance's base URL.
        self = new ApiManager(url, context, fsClientID, fsClientSecret, appId, apiSecret);
    }

    /**
     * Resolves the base URL from the stored environment and creates all DAOs.
     */
    private ApiManager(String baseURL, Context context, String fsClientID, String fsClientSecret, String myorderAccessKey, String myorderSecret) {
        // The shared MobHttpVolley instance is requested with the context before any DAO exists.
        MobHttpVolley.getInstance(context, null);
        // mContext must be set before getUserPrefSharedPreference runs, because that method reads
        // it.
        mContext = context;
        SharedPreferences sharedPref = getUserPrefSharedPreference();
        if (sharedPref != null) {
            String environmentKey = sharedPref.getString("environmentName", "");
            // Example: a first launch with URL A stores A. After changeEnvironment(B), a later
            // init with A still reads B, so the argument matters only while the stored value is
            // missing or empty.
            if (TextUtils.isEmpty(environmentKey)) {
                //only the first time, when no environment is stored yet
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("environmentName", baseURL);
                editor.commit();
            }
            mBaseUrl = sharedPref.getString("environmentName", baseURL);
        } else {
            mBaseUrl = baseURL;
        }
        // One helper object is passed to every DAO below.
        mOpenHelper = new DBAdapter.DatabaseHelper(context);

        catalogDAO = new CatalogDAOImpl(mOpenHelper, mBaseUrl);
        appVersionDAO = new AppVersionDAOImpl(mOpenHelper, mBaseUrl);
        merchantDAO = new MerchantDAOImpl(mOpenHelper, mBaseUrl);
        authDAO = new AuthDAOImpl(mOpenHelper, mBaseUrl, context);
        basketDAO = new BasketDAOImpl(mOpenHelper, mBaseUrl);
        couponDAO = new CouponDAOImpl(mOpenHelper, mBaseUrl);
        thuisAfgehaaldDAO = new ThuisAfgehaaldDAOImpl(mOpenHelper, mBaseUrl);
        movieDAO = new MovieDAOImpl(mOpenHelper, mBaseUrl);
        // Foursquare gets its own fixed URL plus the client id and secret instead of the
        // environment URL.
        foursquareDAO = new FoursquareDAOImpl(mOpenHelper,
                FOURSQUARE_BASE_URL, fsClientID, fsClientSecret);
        notificationDAO = new NotificationDAOImpl(mOpenHelper, mBaseUrl);
        restaurantsDAO = new TBRestaurantsDAOImpl(mOpenHelper, mBaseUrl);
        parkingSessionDAO = new ParkingSessionDAOImpl(mOpenHelper, mBaseUrl);
        favouriteDAO = new FavouriteDAOImpl(mOpenHelper, mBaseUrl);
        ticketDAO = new TicketDAOImpl(mOpenHelper, mBaseUrl);
        eventsDAO = new EventsDAOImpl(mOpenHelper, mBaseUrl);
        ibeaconDAO = new IBeaconDAOImpl(mOpenHelper, mBaseUrl);
        cardDAO = new LoyaltyCardDAOImpl(mOpenHelper, mBaseUrl);
        nearbyLocationDAO = new NearbyLocationDAOImpl(mOpenHelper, mBaseUrl);
        historicalOrderDAO = new HistoricalOrdersDAOImpl(mOpenHelper, mBaseUrl);
        suggestionsDAO = new SuggestionsDAOImpl(mOpenHelper, mBaseUrl);
        parkingInfoDAO = new ParkingInfoDAOImpl(mOpenHelper, mBaseUrl);
        fuelDAO = new FuelDAOImpl(mOpenHelper, mBaseUrl);
    }

    /**
     * Change the environment based on the input. And also update the base URL in the DAO implementations.
     * Changed environment URL is saved in shared preferences for future reference
     *
     * @param newBaseURL
     */
    public void changeEnvironment(String newBaseURL) {
        // commit writes synchronously, so the new URL is stored before the DAOs switch.
        SharedPreferences.Editor currentEditor = getUserPrefSharedPreference().edit();
        currentEditor.putString("environmentName", newBaseURL);
        currentEditor.commit();
        // Writes through self, the singleton, which is the same object as this when the call comes
        // through getInstance.
        self.mBaseUrl = newBaseURL;
        updateBaseURL();
    }

    /**
     * A common method for changing base URL in the DAOImpls
     */
    private void updateBaseURL() {
        // Every DAO created in the constructor must also appear here, or it keeps the old URL
        // after changeEnvironment.
        self.catalogDAO.setBaseUrl(self.mBaseUrl);
        self.appVersionDAO.setBaseUrl(self.mBaseUrl);
        self.merchantDAO.setBaseUrl(self.mBaseUrl);
        self.authDAO.setBaseUrl(self.mBaseUrl);
        self.basketDAO.setBaseUrl(self.mBaseUrl);
        self.couponDAO.setBaseUrl(self.mBaseUrl);
        self.thuisAfgehaaldDAO.setBaseUrl(self.mBaseUrl);
        self.movieDAO.setBaseUrl(self.mBaseUrl);
        // Resets Foursquare to its fixed URL, since the environment never applies to it.
        self.foursquareDAO.setBaseUrl(FOURSQUARE_BASE_URL);
        self.notificationDAO.setBaseUrl(self.mBaseUrl);
        self.restaurantsDAO.setBaseUrl(self.mBaseUrl);
        self.parkingSessionDAO.setBaseUrl(self.mBaseUrl);
        self.ticketDAO.setBaseUrl(self.mBaseUrl);
        self.ibeaconDAO.setBaseUrl(self.mBaseUrl);
        self.eventsDAO.setBaseUrl(self.mBaseUrl);
        self.cardDAO.setBaseUrl(self.mBaseUrl);
        self.fuelDAO.setBaseUrl(self.mBaseUrl);
        self.favouriteDAO.setBaseUrl(self.mBaseUrl);
        self.nearbyLocationDAO.setBaseUrl(self.mBaseUrl);
        self.historicalOrderDAO.setBaseUrl(self.mBaseUrl);
        self.suggestionsDAO.setBaseUrl(self.mBaseUrl);
        self.parkingInfoDAO.setBaseUrl(self.mBaseUrl);
    }

    /**
     * Getter and setter for SharedPreference object.
     */
    public SharedPreferences getUserPreferences() {
        return userPreferences;
    }

    /**
     * Also changes where changeEnvironment stores the URL, because getUserPrefSharedPreference
     * returns this object once it is non-null.
     */
    public void setUserPreferences(SharedPreferences userPreferences) {
        this.userPreferences = userPreferences;
    }

    /**
     * Get the instance of preference
     */
    public synchronized SharedPreferences getUserPrefSharedPreference() {
        // Lazily opens the private "network_preff" preferences on first use; synchronized, so
        // concurrent first calls get the same object.
        if (userPreferences == null)
            userPreferences = mContext.getSharedPreferences("network_preff",
                    Context.MODE_PRIVATE);
        return userPreferences;
    }

    /**
     * The DAO fields are final and assigned only in the constructor; the getters return some of
     * them as interfaces and some as implementation types.
     */
    private final CatalogDAOImpl catalogDAO;

    public CatalogDAO getCatalogDAO() {
        return catalogDAO;
    }

    private final Context mContext;

    public Context getContext() {
        return mContext;
    }

    private final MerchantDAOImpl merchantDAO;

    public MerchantDAO getMerchantDAO() {
        return merchantDAO;
    }

    private final AppVersionDAOImpl appVersionDAO;

    public AppVersionDAO getAppVersionDAO() {
        return appVersionDAO;
    }

    private final CouponDAOImpl couponDAO;

    public CouponDAO getCouponDAO() {
        return couponDAO;
    }

    private final MovieDAOImpl movieDAO;

    public MovieDAO getMovieDAO() {
        return movieDAO;
    }

    /**
     * Current environment URL, changed only by the constructor and changeEnvironment.
     */
    private String mBaseUrl;

    public String getBaseUrl() {
        return mBaseUrl;
    }
    private final  FoursquareDAOImpl foursquareDAO;

    public FoursquareDAO getFoursquareDAO() {
        return foursquareDAO;
    }

    private final NotificationDAOImpl notificationDAO;

    public NotificationDAO getNotificationDAO() {
        return this.notificationDAO;
    }

    private final TBRestaurantsDAOImpl restaurantsDAO;

    public TBRestaurantsDAO getRestaurantsDAO() {
        return this.restaurantsDAO;
    }

    private final ParkingSessionDAOImpl parkingSessionDAO;

    public ParkingSessionDAO getParkingSessionDAO() {
        return this.parkingSessionDAO;
    }
    private final FavouriteDAOImpl favouriteDAO;

    public FavouriteDAO getFavouriteDAO() {
        return this.favouriteDAO;
    }
    private final TicketDAOImpl ticketDAO;

    public TicketDAO getTicketDAO() {
        return this.ticketDAO;
    }
    private final AuthDAOImpl authDAO;

    public AuthDAOImpl getAuthDAO() {
        return this.authDAO;
    }
    private final ThuisAfgehaaldDAOImpl thuisAfgehaaldDAO;

    public ThuisAfgehaaldDAOImpl getThuisAfgehaaldDAO() {
        return this.thuisAfgehaaldDAO;
    }
    private final EventsDAOImpl eventsDAO;

    public EventsDAO getEventsDAO() {
        return this.eventsDAO;
    }

    private final BasketDAOImpl basketDAO;

    public BasketDAOImpl getBasketDAO() {
        return this.basketDAO;
    }

    private final IBeaconDAOImpl ibeaconDAO;

    public IBeaconDAO getIbeaconDAO() {
        return this.ibeaconDAO;
    }

    private final LoyaltyCardDAOImpl cardDAO;

    public LoyaltyCardDAO getLoyaltyCardDAO() {
        return this.cardDAO;
    }

    private final NearbyLocationDAOImpl nearbyLocationDAO;

    public NearbyLocationDAO getNearbyLocationDAO() {
        return this.nearbyLocationDAO;
    }

    private final HistoricalOrdersDAOImpl historicalOrderDAO;

    public HistoricalOrdersDAOImpl getHistoricalOrderDAO() {
        return this.historicalOrderDAO;
    }

    private final SuggestionsDAOImpl suggestionsDAO;

    public SuggestionsDAOImpl getSuggestionsDAO() {
        return this.suggestionsDAO;
    }

    private final ParkingInfoDAOImpl parkingInfoDAO;

    public ParkingInfoDAOImpl getParkingInfoDAO() {
        return this.parkingInfoDAO;
    }

    private final FuelDAOImpl fuelDAO;

    public FuelDAOImpl getFuelDAO() {
        return this.fuelDAO;
    }
}
