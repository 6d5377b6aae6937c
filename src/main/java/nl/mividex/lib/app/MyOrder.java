/*
 * Serves as the single shared entry point of a payment SDK. One lazily created instance holds the
 * API connection, the OkHttp client, the table of transaction classes and the configured providers
 * and options. Its asynchronous calls send JSON or form bodies either to the versioned API or to
 * the authentication server and report back through Volley listeners. Data that must survive
 * restarts (token, session, user name, saved configuration and a non-anonymous flag) lives as
 * strings in a static MOCredentialStorage, which must be set before most calls. configure must
 * finish before transactions can be created, and creating a transaction cancels the current one,
 * so at most one is current.
 */
package nl.mividex.lib.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import norvidex.JsonUtils;
import norvidex.LockingTokenAuthenticator;
import norvidex.MobHttpVolley;
import norvidex.utils.UserAgentInterceptor;

import nl.mividex.lib.MOCredentialStorage;
import nl.mividex.lib.R;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.configuration.RegistrationType;
import nl.mividex.lib.exception.MyOrderAPIException;
import nl.mividex.lib.http.utils.MOApiConnection;
import nl.mividex.lib.http.utils.MOApiConnectionImplV2;
import nl.mividex.lib.http.utils.MOJacksonListRequest;
import nl.mividex.lib.http.utils.MOJacksonRequest;
import nl.mividex.lib.http.utils.NetworkUtills;
import nl.mividex.lib.http.utils.RequestCounter;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.listeners.VerifyPaymentOrderListener;
import nl.mividex.lib.model.MOConfigurationResponse;
import nl.mividex.lib.model.MOHistory;
import nl.mividex.lib.model.MOKYCLevel;
import nl.mividex.lib.model.MOLogin;
import nl.mividex.lib.model.MOLogout;
import nl.mividex.lib.model.MOLogoutReason;
import nl.mividex.lib.model.MOMigrate;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPinRequest;
import nl.mividex.lib.model.MOProfileAddress;
import nl.mividex.lib.model.MORegister;
import nl.mividex.lib.model.MOReportEmailRequestWrapper;
import nl.mividex.lib.model.MOSession;
import nl.mividex.lib.model.MOSessionUpdate;
import nl.mividex.lib.model.MOToken;
import nl.mividex.lib.model.MOTransactionFilter;
import nl.mividex.lib.model.MOUpdateLoginDetail;
import nl.mividex.lib.model.MOUser;
import nl.mividex.lib.model.MOUserAddress;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.auto.MOAutoRechargeTransaction;
import nl.mividex.lib.paymentprovider.v2.card.MOCardTransaction;
import nl.mividex.lib.paymentprovider.v2.creditcard.MOCreditCardTransaction;
import nl.mividex.lib.paymentprovider.v2.ideal.MOIdealTransaction;
import nl.mividex.lib.paymentprovider.v2.minitix.MOPayYourFriendTransaction;
import nl.mividex.lib.paymentprovider.v2.minitix.MOWalletTransaction;
import nl.mividex.lib.paymentprovider.v2.paypal.MOPayPalTransaction;
import nl.mividex.lib.paymentprovider.v2.withdraw.MOWithdrawTransaction;
import nl.mividex.lib.ui.v2.login.LoginStateListener;
import nl.mividex.lib.ui.v2.login.MOLoginActivity;
import nl.mividex.lib.ui.v2.register.MORegisterActivity;
import nl.mividex.lib.ui.v2.wallet.MOPaymentStateListener;
import nl.mividex.lib.wirecard.MOWirecard;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Only getInstance creates an instance, because the constructor is private. getInstance and the
 * two credential-storage accessors are synchronized; every other field is read and written without
 * locking, often from Volley and OkHttp callbacks.
 */
public class MyOrder {

    /**
     * Storage key for the user name. It is written by login, loginWithFacebookToken, setUserName
     * and by the session-storing branches of verifyPhone, register and validateUserSession.
     * isValidLogin treats an empty value as not logged in.
     */
    private static final String USER_NAME_KEY = "userName";
    /**
     * Storage key under which updateConfiguration saves the last configuration response as JSON.
     * doConfigure reads it back so providers can be configured before the network call returns.
     */
    private static final String MYORDER_APP_CONFIGURATION = "MYORDER_APP_CONFIGURATION";
    /**
     * Storage key holding the current MOSession serialised as JSON. setMOSession writes or removes
     * it and getMOSession parses it.
     */
    private static final String MOSESSION_KEY = "mosession";
    /**
     * Storage key holding the current MOToken serialised as JSON. setMOToken writes it,
     * clearMOToken removes it, and getMOToken parses it; configure looks at it to decide whether
     * an anonymous login is needed first.
     */
    private static final String MOTOKEN_KEY = "motoken";
    /**
     * Storage key for the string "true" or "false" written by setNonAnonymousLogin. When it is
     * present, it takes precedence over the session's own anonymous flag in isValidLogin.
     */
    private static final String IS_NON_ANONYMOUS = "isNonAnonymous";
    /**
     * Storage key for the id that the API connection sends as its session id. setMOSession stores
     * the session key here, while setMOToken stores the access token, so whichever of the two ran
     * last wins. initSession reads it back to restore the connection after the environment or the
     * storage changes.
     */
    private static final String LOGGIN_SESSION_KEY = "login_SESSION_KEY";
    /**
     * Epoch milliseconds of the latest login attempt or login response. It is static and volatile
     * because it is written from network callbacks and read by logout(Context, Boolean) to ignore
     * logouts that arrive just after a login.
     */
    private static volatile long lastLoginTime;

    public LoginStateListener getLoginStateListener() {
        return loginStateListener;
    }

    public void setLoginStateListener(LoginStateListener loginStateListener) {
        this.loginStateListener = loginStateListener;
    }

    /**
     * Receives loginDone after a successful login, Facebook-token login, phone verification,
     * registration or registration verification, and logout(Boolean) from the local logout. A null
     * value simply skips these notifications.
     */
    private LoginStateListener loginStateListener;

    public MOPaymentStateListener getPaymentStateListener() {
        return paymentStateListener;
    }

    public void setPaymentStateListener(MOPaymentStateListener paymentStateListener) {
        this.paymentStateListener = paymentStateListener;
    }

    public void setAnalyticsListener(PaymentAnalyticsListener paymentAnalyticsListener) {
        this.paymentAnalyticsListener = paymentAnalyticsListener;
    }

    public PaymentAnalyticsListener getPaymentAnalyticsListener() {
        return paymentAnalyticsListener;
    }

    private MOPaymentStateListener paymentStateListener;
    private PaymentAnalyticsListener paymentAnalyticsListener;
    private MOApiConnection moApiConnection;
    /**
     * Static, so it is shared by the single instance and survives a recreated one.
     * getCredentialStorage throws while it is null, so nearly every method that touches the token,
     * session or user name needs setCredentialStorage to have been called first.
     */
    private static MOCredentialStorage credentialStorage;

    /**
     * Null until setConfiguredPaymentProviders runs, either from a saved configuration in
     * doConfigure or from the response handler in updateConfiguration. It only ever holds
     * providers that have a registered transaction class.
     */
    private Set<PaymentProvider> configuredPaymentProviders;
    /**
     * Starts as every option key registered in the constructor. setConfiguredPaymentOptions only
     * accepts options that have a registered transaction class.
     */
    private Set<PaymentOption> configuredPaymentOptions;

    /**
     * Either null or a code that Currency accepted, with "EUR" as the fallback; see
     * setDefaultCurrency.
     */
    private String defaultCurrency;
    private RegistrationType configuredRegistrationType;
    private String location;
    private VerifyPaymentOrderListener verifyPaymentOrderListener;
    /**
     * The one transaction created most recently by newTransactionForProvider or
     * newTransactionForOption. It is cancelled when the next one is created.
     */
    private MOTransaction currentTransaction;
    /**
     * Cached by updateWallets and cleared by both logout paths. getPrimaryWallet,
     * isPrimaryWalletMinitix and getKYCLevels return null or false while it is null.
     */
    private MOWalletsResponse walletsResponse;
    private MyOrderEnvironment environment;
    /**
     * Gate checked by checkSDKConfigured. configure resets it to false, and doConfigure sets it to
     * true once a saved or a fresh configuration has been applied.
     */
    private boolean isConfigured;
    /**
     * Maps each provider descriptor returned by a transaction's getInfo to that transaction's
     * class. Lookups therefore depend on PaymentProvider's equals and hashCode matching what the
     * configuration response deserialises to.
     */
    private Map<PaymentProvider, Class<MOTransaction>> availablePaymentTransactions;
    /**
     * Same shape as availablePaymentTransactions, but keyed by PaymentOption for the
     * auto-recharge, pay-your-friend and withdraw transactions.
     */
    private Map<PaymentOption, Class<MOTransaction>> availablePaymentOptions;
    /**
     * Starts empty, so getEmailVerificationURL and getLoginVerificationURL throw
     * MyOrderAPIException until setUrlScheme supplies a non-empty scheme.
     */
    private String urlScheme = "";

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Null until buildHttpClient runs. uploadImages calls newCall on it, so every image upload
     * depends on the client having been built.
     */
    private OkHttpClient okHttpClient;

    private String defaultMerchantDescription;

    private static MyOrder self;

    private static final String EMAIL_VERIFICATION_PATH = "://verifyRegister/";
    private static final String LOGIN_VERIFICATION_PATH = "://verifyLogin/";
    private RequestCounter idlingResource;
    private boolean enableFacebookLogin;
    private Class imageEditActivity;

    public RequestCounter getIdlingResource() {
        return idlingResource;
    }

    public void setIdlingResource(RequestCounter idlingResource) {
        this.idlingResource = idlingResource;
    }

    /**
     * Copied from the client configuration of a saved or fresh configuration response. It is false
     * when that block is missing.
     */
    private boolean isSocialSharingActive;

    /**
     * Copied from the same client configuration block as isSocialSharingActive, with the same
     * false default.
     */
    private boolean isEndOfMyOrderApp;

    private String appName;
    private String appVersionName;
    private int appVersionCode;
    public boolean isEnableFacebookLogin() {
        return enableFacebookLogin;
    }

    public void setEnableFacebookLogin(boolean enableFacebookLogin) {
        this.enableFacebookLogin = enableFacebookLogin;
    }

    /**
     * Plain list: null keys are ignored, duplicates are kept, and removal drops only the first
     * equal entry.
     */
    private List<String> pinnedKeys;
    /**
     * Each value selects one base URL in setEnvironment; MyOrderEnvironmentLive is the only one
     * served over https, and the default branch uses the same base URL as Live. Every base URL
     * ends in "api/v1/", which the authentication-server calls rely on when they cut the URL at
     * that marker.
     */
    public enum MyOrderEnvironment {
        MyOrderEnvironmentLive,
        MyOrderEnvironmentAcceptance,
        MyOrderEnvironmentPlayground,
        MyOrderEnvironmentCI,
        MyOrderEnvironmentHotfix,
        MyOrderEnvironmentCIGreenHouse,
        MyOrderEnvironmentCIEngine
    }

    /**
     * Builds one throwaway instance of each transaction type only to read its descriptor (getInfo)
     * as the map key and its class as the value. Each of these classes therefore needs a public
     * no-argument constructor, which newInstance relies on again later. It then applies the
     * defaults: all options configured, the acceptance environment and the description "MyOrder".
     */
    private MyOrder () {

        Map<PaymentProvider, Class<MOTransaction>> availablePaymentTransactions = new HashMap<PaymentProvider, Class<MOTransaction>>();
        MOTransaction walletTransaction = new MOWalletTransaction();
        // The cast to PaymentProvider assumes getInfo returns a provider for the five
        // payment-provider transactions; the three option transactions below are cast to
        // PaymentOption instead.
        availablePaymentTransactions.put((PaymentProvider) walletTransaction.getInfo(), (Class<MOTransaction>) walletTransaction.getClass());

        MOTransaction managedCardsTransaction = new MOCardTransaction();
        availablePaymentTransactions.put((PaymentProvider) managedCardsTransaction.getInfo(), (Class<MOTransaction>) managedCardsTransaction.getClass());

        MOTransaction creditCardTransaction = new MOCreditCardTransaction();
        availablePaymentTransactions.put((PaymentProvider) creditCardTransaction.getInfo(), (Class<MOTransaction>) creditCardTransaction.getClass());

        MOTransaction idealTransaction = new MOIdealTransaction();
        availablePaymentTransactions.put((PaymentProvider) idealTransaction.getInfo(), (Class<MOTransaction>) idealTransaction.getClass());

        MOTransaction paypalTransaction = new MOPayPalTransaction();
        availablePaymentTransactions.put((PaymentProvider) paypalTransaction.getInfo(), (Class<MOTransaction>) paypalTransaction.getClass());

        Map<PaymentOption, Class<MOTransaction>> availablePaymentOptions = new HashMap<PaymentOption, Class<MOTransaction>>();
        MOTransaction autoRechargeTransaction = new MOAutoRechargeTransaction();
        availablePaymentOptions.put((PaymentOption) autoRechargeTransaction.getInfo(), (Class<MOTransaction>) autoRechargeTransaction.getClass());

        MOTransaction payYourFriendTransaction = new MOPayYourFriendTransaction();
        availablePaymentOptions.put((PaymentOption) payYourFriendTransaction.getInfo(), (Class<MOTransaction>) payYourFriendTransaction.getClass());

        MOTransaction withdrawTransaction = new MOWithdrawTransaction();
        availablePaymentOptions.put((PaymentOption) withdrawTransaction.getInfo(), (Class<MOTransaction>) withdrawTransaction.getClass());

        // Must be assigned before setEnvironment, because setEnvironment writes the base URL and
        // session id into this connection.
        moApiConnection = MOApiConnectionImplV2.getInstance();
        setAvailablePaymentTransactions(availablePaymentTransactions);
        setAvailablePaymentOptions(availablePaymentOptions);
        // Runs after setAvailablePaymentOptions because it validates each option against that map
        // and would otherwise throw a NullPointerException.
        setConfiguredPaymentOptions(availablePaymentOptions.keySet());
        // The environment field is still null here, so this always passes the inequality check and
        // installs the acceptance base URL. Its initSession does nothing on a first instance while
        // no credential storage has been set.
        setEnvironment(MyOrderEnvironment.MyOrderEnvironmentAcceptance);
        setDefaultMerchantDescription("MyOrder");
        pinnedKeys = new ArrayList<>();

    }

    /**
     * Synchronized, so concurrent first calls create only one instance; later calls just return
     * the stored reference.
     */
    public static synchronized MyOrder getInstance () {

        if (self == null) {

            self = new MyOrder();
        }



        return self;

    }

    /**
     * Both branches build the same client with one-minute connect, read and write timeouts, a
     * LockingTokenAuthenticator bound to the given context and a UserAgentInterceptor; they differ
     * only in certificate pinning. Calling it again replaces the client, and calls already made
     * keep the old one.
     */
    public void buildHttpClient(Context context, boolean enablePinning) {
        if (enablePinning) {
            // Pins three SHA-256 public-key hashes for the API host; OkHttp accepts a connection
            // to that host when at least one pin matches a certificate in the chain, and fails the
            // call otherwise.
            CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("api.shopservice.example", "sha256/AFnoFBZkiU1QeCyVlTcJyzb0uK/ONhxKBxVSBLIkyhQ=")
                    .add("api.shopservice.example", "sha256/EgNpQklEUNXn9Nl6RoIOC532j1g5+EFw0ZpLxxJq9Ms=")
                    .add("api.shopservice.example", "sha256/grX4Ta9HpZx6tSHkmCrvpApTQGo67CYDnvprLg5yRME=")
                    .build();


            okHttpClient = new OkHttpClient.Builder()
                    .certificatePinner(certificatePinner)
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .authenticator(new LockingTokenAuthenticator(context))
                    .addInterceptor(new UserAgentInterceptor())
                    .build();
        } else {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(1, TimeUnit.MINUTES)
                    .writeTimeout(1, TimeUnit.MINUTES)
                    .authenticator(new LockingTokenAuthenticator(context))
                    .addInterceptor(new UserAgentInterceptor())
                    .build();
        }
    }

    private void setAvailablePaymentOptions(Map<PaymentOption, Class<MOTransaction>> availablePaymentOptions) {
        this.availablePaymentOptions = availablePaymentOptions;

    }

    private void setAvailablePaymentTransactions(Map<PaymentProvider, Class<MOTransaction>> availablePaymentTransactions) {
        this.availablePaymentTransactions = availablePaymentTransactions;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Looks up the configured provider by type ignoring case, instantiates its registered class
     * reflectively, applies the default description, cancels the previous transaction and records
     * the new one. It throws a RuntimeException before configure has completed. On
     * InstantiationException or IllegalAccessException it prints the trace and returns null,
     * leaving the previous transaction current and uncancelled.
     */
    public MOTransaction newTransactionForProvider (String providerType) {

        checkSDKConfigured();

        MOTransaction transaction = null;

        try {

            // findPaymentProviderByType never returns null. When the type is not configured it
            // returns a placeholder, and the map lookup then yields null unless that placeholder
            // equals a registered key.
            Class<MOTransaction> transactionClass = availablePaymentTransactions.get(findPaymentProviderByType(providerType));
            transaction = transactionClass.newInstance();
            transaction.setDescription(defaultMerchantDescription);
            // Runs only after the new instance exists, so a failed instantiation never cancels the
            // transaction that was current before.
            checkAndUpdatePreviousTransaction();
            currentTransaction = transaction;

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return transaction;

    }

    /**
     * Parses the stored JSON on every call, returning null when nothing is stored or when parsing
     * fails with an IOException (which is logged). The storage holds a string, so edits to the
     * returned object persist only when passed back to setMOSession, as verifyRegistration and
     * updateRegistration do.
     */
    public MOSession getMOSession() {
        String sessionStr = getCredentialStorage().get(MOSESSION_KEY);
        if(!TextUtils.isEmpty(sessionStr)) {
            try {
                return JsonUtils.parseJson(sessionStr, MOSession.class);
            } catch (IOException e) {
                Log.e("MyOrderImpl", ""+e.getMessage());
            }

        }
        return null;
    }

    /**
     * Mirror of newTransactionForProvider for payment options such as auto-recharge,
     * pay-your-friend or withdraw. It shares the same configured check, null return on reflection
     * failure and cancel-then-replace order.
     */
    public MOTransaction newTransactionForOption (String paymentOptionType){

        checkSDKConfigured();

        MOTransaction transaction = null;

        try {

            Class<MOTransaction> transactionClass = availablePaymentOptions.get(findPaymentOptionByType(paymentOptionType));
            transaction = transactionClass.newInstance();
            transaction.setDescription(defaultMerchantDescription);
            checkAndUpdatePreviousTransaction();
            currentTransaction = transaction;

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return transaction;

    }

    /**
     * Cancelling before the field is overwritten means a transaction left behind never keeps
     * running alongside its replacement.
     */
    private void checkAndUpdatePreviousTransaction () {

        if (currentTransaction != null)
            currentTransaction.cancel();


    }
    /**
     * Returns the first configured provider whose type matches ignoring case, e.g. "ideal" matches
     * a provider of type "IDEAL". Without a match it returns a new placeholder carrying the
     * requested type with all flags false, the number zero and null fields, so callers never
     * receive null. It throws before configure has completed.
     */
    public PaymentProvider findPaymentProviderByType (String provideType) {
        checkSDKConfigured();
        PaymentProvider result = new PaymentProvider(false, false, provideType, 0, false, null, null, false);
        for (PaymentProvider provider : configuredPaymentProviders)
            if (provider.getType().equalsIgnoreCase(provideType)) {
                result = provider;
                break;
            }

        return result;
    }

    /**
     * Unlike findPaymentProviderByType, it swallows the not-configured exception and returns
     * false. It also returns false when the provider set is still null or has no case-insensitive
     * match.
     */
    public boolean isPaymentProviderConfigured (String provideType) {
        boolean result = false;
        try {
            checkSDKConfigured();
        } catch (Exception e) {
            return result;
        }
        
        if (configuredPaymentProviders != null) {
            for (PaymentProvider provider : configuredPaymentProviders) {
                if (provider.getType().equalsIgnoreCase(provideType)) {
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Returns the first configured option whose type matches ignoring case, or a placeholder with
     * the requested type, zero and false or null fields; it never returns null.
     */
    private PaymentOption findPaymentOptionByType (String optionType) {

        checkSDKConfigured();

        PaymentOption result = new PaymentOption(optionType, 0, false, null, null);
        for (PaymentOption option : configuredPaymentOptions)
            if (option.getType().equalsIgnoreCase(optionType)) {
                result = option;
                break;
            }

        return result;
    }

    /**
     * Sends a form-encoded token grant of type "facebook_user", with the package name as client
     * id, to the authentication server's token endpoint. On success it stores the token, fetches
     * the user, and builds, stores and announces an MOSession. Any failure in either step reaches
     * errorListener, and a null errorListener silences failures.
     */
    public void loginWithFacebookToken (final String token, final Response.Listener<MOToken> responseListener,
                                        final Response.ErrorListener errorListener, final Context mContext) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "facebook_user");
        params.put("client_id", mContext.getPackageName());
        params.put("facebook_access_token", token);

        String encodedParams = encodeParameters(params, "utf-8");

        final String baseURL = moApiConnection.getBaseURL();
        String apiURL = baseURL.substring(0, baseURL.indexOf("api/v1"));

        MOJacksonRequest<MOToken> moJacksonRequest =
                new MOJacksonRequest<MOToken>(mContext, apiURL+"authserver/oauth/token",
                encodedParams, MOToken.class,
                moApiConnection.getBasicHeaders(mContext, false), new Response.Listener<MOToken>() {
            @Override
            public void onResponse(final MOToken tokenResponse) {

                    // Marks the login as non-anonymous as soon as the token arrives; the user
                    // details below overwrite this with the server's own isAnonymous value.
                    MyOrder.getInstance().setNonAnonymousLogin(true);

                    tokenResponse.constructExpiryDate();

                    // Stored before getUserDetails is queued, because setMOToken also makes the
                    // access token the connection's session id for the user request.
                    MyOrder.getInstance().setMOToken(tokenResponse);
                    MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {

                        @Override
                        public void onResponse(MOUser response) {
                            // The session is assembled from the user record plus the access token
                            // as its key, with both login dates set to the same instant, so
                            // getMOSession, isEmailVerified and isPhoneVerified reflect this user
                            // afterwards.
                            MOSession moSession = new MOSession();

                            moSession.setCustomerId(response.getCustomerId());
                            moSession.setEmailAddress(response.getEmail());
                            Date currentDate = new Date();
                            moSession.setLastLoggedIn(currentDate);
                            moSession.setLoginDate(currentDate);
                            moSession.setPhoneStatus(response.getCustomerPhoneStatus());
                            moSession.setUserStatus(response.getCustomerEmailStatus());

                            moSession.setKey(tokenResponse.getAccessToken());
                            moSession.setAnonymous(response.isAnonymous());
                            MyOrder.getInstance().setNonAnonymousLogin(!response.isAnonymous());

                            MyOrder.getInstance().setMOSession(moSession);
                            // Uses the address returned by the server as the user name;
                            // isValidLogin needs a non-empty user name to report a valid login.
                            MyOrder.getInstance().setUserName(response.getEmail());

                            if (loginStateListener != null) {

                                // The login listener is told before the caller's listener, so
                                // anything it does is visible to the caller's callback.
                                loginStateListener.loginDone(moSession);
                            }


                            if (responseListener != null) {
                                responseListener.onResponse(tokenResponse);
                            }
                        }


                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (errorListener != null) {
                                errorListener.onErrorResponse(error);
                            }
                        }
                    }, mContext);

                }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        }, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.POST);

        moApiConnection.load(mContext, moJacksonRequest);
    }

    /**
     * Trades the stored session key for an OAuth token using the "exchange_token" grant, then
     * rebuilds and stores the session from the user details, as the other login flows do. Without
     * a stored session or key it reports "No session was found!" at once and sends no request. It
     * does not notify loginStateListener; verifyPhone and verifyRegistration do that after it
     * succeeds.
     */
    public void exchangeToken(final Response.Listener<MOToken> responseListener,
                              final Response.ErrorListener errorListener, final Context mContext) {

        if (MyOrder.getInstance().getMOSession() != null && MyOrder.getInstance().getMOSession().getKey() != null) {

            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "exchange_token");
            params.put("client_id", mContext.getPackageName());
            // The key sent here is the one stored by the phone or registration flow. The rebuilt
            // session replaces it with the new access token.
            params.put("blc_token", MyOrder.getInstance().getMOSession().getKey());

            String encodedParams = encodeParameters(params, "utf-8");

            final String baseURL = moApiConnection.getBaseURL();
            String apiURL = baseURL.substring(0, baseURL.indexOf("api/v1"));

            MOJacksonRequest<MOToken> moJacksonRequest =
                    new MOJacksonRequest<MOToken>(mContext, apiURL+"authserver/oauth/token",
                            encodedParams, MOToken.class,
                            moApiConnection.getBasicHeaders(mContext, false), new Response.Listener<MOToken>() {
                        @Override
                        public void onResponse(final MOToken tokenResponse) {

                            MyOrder.getInstance().setNonAnonymousLogin(true);

                            tokenResponse.constructExpiryDate();
                            MyOrder.getInstance().setMOToken(tokenResponse);
                            MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {
                                @Override
                                public void onResponse(MOUser response) {
                                    MOSession moSession = new MOSession();

                                    moSession.setCustomerId(response.getCustomerId());
                                    moSession.setEmailAddress(response.getEmail());
                                    Date currentDate = new Date();
                                    moSession.setLastLoggedIn(currentDate);
                                    moSession.setLoginDate(currentDate);
                                    moSession.setPhoneStatus(response.getCustomerPhoneStatus());
                                    moSession.setUserStatus(response.getCustomerEmailStatus());

                                    moSession.setKey(tokenResponse.getAccessToken());
                                    moSession.setAnonymous(response.isAnonymous());
                                    // As in the other flows, the server's anonymity flag overrides
                                    // the optimistic true set when the token arrived.
                                    MyOrder.getInstance().setNonAnonymousLogin(!response.isAnonymous());

                                    MyOrder.getInstance().setMOSession(moSession);

                                    if (responseListener != null) {
                                        responseListener.onResponse(tokenResponse);
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (errorListener != null) {
                                        errorListener.onErrorResponse(error);
                                    }
                                }
                            }, mContext);

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if (errorListener != null) {
                                errorListener.onErrorResponse(error);
                            }
                        }
                    }, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.POST);

            moApiConnection.load(mContext, moJacksonRequest);
        } else {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError("No session was found!"));
            }
        }
    }

    /**
     * Produces a form body: each key and value is URL-encoded in the given charset and joined as
     * key=value&. For example {"grant_type":"password"} gives "grant_type=password&", always with
     * a trailing ampersand. Pair order follows the HashMap and is unspecified. An unsupported
     * charset name is rethrown as a RuntimeException.
     */
    private String encodeParameters(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString();
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    /**
     * Requests a password-grant token for the package's client id and this device's installation
     * id. When email or PIN is null the credentials are left out, which configure uses to obtain
     * an anonymous token. On success it stores the token and user name, fetches the user, then
     * stores and announces the session, and passes that session (not the token) to the caller.
     */
    public void login(final String emailAddress, String pin, final Response.Listener<MOSession> responseListener,
                      final Response.ErrorListener errorListener, final Context mContext) {

        // Stamping the time before the request starts means a logout arriving while the login is
        // in flight is also ignored if it comes within the three-second window.
        lastLoginTime = System.currentTimeMillis();

        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("client_id", mContext.getPackageName());
        params.put("deviceId", Installation.id(mContext));

        // Both values must be non-null to be sent, because URLEncoder cannot encode a null value
        // in encodeParameters.
        if(emailAddress != null && pin != null) {
            params.put("username", emailAddress);
            params.put("password", pin);
        }

        String encodedParams = encodeParameters(params, "utf-8");

        final String baseURL = moApiConnection.getBaseURL();
        String apiURL = baseURL.substring(0, baseURL.indexOf("api/v1"));

        MOJacksonRequest<MOToken> moJacksonRequest =
                new MOJacksonRequest<MOToken>(mContext, apiURL+"authserver/oauth/token",
                        encodedParams, MOToken.class,
                        moApiConnection.getBasicHeaders(mContext, false), new Response.Listener<MOToken>() {
                    @Override
                    public void onResponse(final MOToken tokenResponse) {

                        // Restamped on arrival so the three-second logout guard also covers the
                        // moments right after the token comes back.
                        lastLoginTime = System.currentTimeMillis();

                            tokenResponse.constructExpiryDate();

                            // For example, email "a@b" with PIN "1234" stores true, while a null
                            // or empty PIN stores false; the user details later overwrite this
                            // either way.
                            MyOrder.getInstance().setNonAnonymousLogin(!(TextUtils.isEmpty(emailAddress) || TextUtils.isEmpty(pin)));

                            MyOrder.getInstance().setMOToken(tokenResponse);
                            // Stored before the user request so the user name is already set if
                            // only the user-details step fails.
                            MyOrder.getInstance().getCredentialStorage().put(USER_NAME_KEY, emailAddress);
                            MyOrder.getInstance().getUserDetails(new Response.Listener<MOUser>() {

                                @Override
                                public void onResponse(MOUser response) {
                                    MOSession moSession = new MOSession();

                                    moSession.setCustomerId(response.getCustomerId());
                                    moSession.setEmailAddress(response.getEmail());
                                    Date currentDate = new Date();
                                    moSession.setLastLoggedIn(currentDate);
                                    moSession.setLoginDate(currentDate);
                                    moSession.setPhoneStatus(response.getCustomerPhoneStatus());
                                    moSession.setUserStatus(response.getCustomerEmailStatus());

                                    moSession.setKey(tokenResponse.getAccessToken());
                                    moSession.setAnonymous(response.isAnonymous());
                                    MyOrder.getInstance().setNonAnonymousLogin(!response.isAnonymous());

                                    MyOrder.getInstance().setMOSession(moSession);

                                    if (loginStateListener != null) {

                                        loginStateListener.loginDone(moSession);
                                    }


                                    if (responseListener != null) {
                                        responseListener.onResponse(moSession);
                                    }
                                }


                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (errorListener != null) {
                                        errorListener.onErrorResponse(error);
                                    }
                                }
                            }, mContext);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.POST);

        moApiConnection.load(mContext, moJacksonRequest, true);
    }

    /**
     * Rebuilds and stores the session from fresh user details, using the given token's access
     * token as the key and now as both login dates. Errors are dropped and no listener is
     * notified, so it only refreshes stored state.
     */
    public void refreshUserDetails(@NonNull final MOToken token, @NonNull Context context) {
        getUserDetails(new Response.Listener<MOUser>() {
            @Override
            public void onResponse(MOUser response) {
                MOSession session = new MOSession();
                session.setCustomerId(response.getCustomerId());
                session.setEmailAddress(response.getEmail());
                session.setLastLoggedIn(new Date());
                session.setLoginDate(new Date());
                session.setPhoneStatus(response.getCustomerPhoneStatus());
                session.setUserStatus(response.getCustomerEmailStatus());
                session.setKey(token.getAccessToken());
                session.setAnonymous(response.isAnonymous());
                MyOrder.getInstance().setNonAnonymousLogin(!response.isAnonymous());

                MyOrder.getInstance().setMOSession(session);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, context);
    }

    /**
     * Posts an MOLogout, carrying a reason built from the app version code and the stored refresh
     * token when one exists, to the authentication server's logout endpoint. Both the success and
     * the error handler run onLogoutSuccess, so local state is cleared whatever the server
     * answers. Exceptions thrown while the request is built or queued reach errorListener as a
     * VolleyError.
     */
    public void logout(final Response.Listener<Object> responseListener, final Response.ErrorListener errorListener,
                       final Context mContext, MOLogoutReason logoutReason) {

        MOLogout logout = new MOLogout();
        // appVersionCode is zero until setAppInformation has been called.
        logout.setReason(appVersionCode, logoutReason);

        MOToken token = getMOToken();
        if (token != null) {
            logout.setRefreshToken(token.getRefreshToken());
        }
        String json = JsonUtils.parseObjectTOJson(logout);

        final String baseURL = moApiConnection.getBaseURL();
        String apiURL = baseURL.substring(0, baseURL.indexOf("api/v1"));

        try {
            MOJacksonRequest<Object> request = new MOJacksonRequest<Object>(mContext, apiURL+"authserver/api/login/logout", json, null, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<Object>() {
                @Override
                public void onResponse(Object response) {
                    // onLogoutSuccess clears only the cached wallets and the non-anonymous flag;
                    // the stored token and session remain until clearMOToken or
                    // setMOSession(null).
                    MyOrder.getInstance().onLogoutSuccess();
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MyOrder.getInstance().onLogoutSuccess();
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                }
            }, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), com.android.volley.Request.Method.POST);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request, true);
        } catch (Exception e) {
            Log.e("MyOrderImpl", e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Because the flag is now false, isValidLogin returns false afterwards even while a
     * non-anonymous session is still stored.
     */
    public void onLogoutSuccess() {
        walletsResponse = null;
        MyOrder.getInstance().setNonAnonymousLogin(false);
    }

    /**
     * Asks the versioned API to send a login PIN, passing the login verification URL as the
     * callback. Without a URL scheme the MyOrderAPIException is reported to errorListener and no
     * request is sent. The response is parsed as an MOSession and handed unchanged to
     * responseListener.
     */
    public void loginPhone(String emailAddress, final Response.Listener<MOSession> responseListener,
                           Response.ErrorListener errorListener, Context mContext) {

        setUserName(getUserName());

        String json;
        try {
            MORegister login = new MORegister(emailAddress, null, null, null,
                    null, null, null, getLoginVerificationURL());
            json = JsonUtils.parseObjectTOJson(login);
        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
            return;
        }

        moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "auth/login/requestPIN", json, MOSession.class, getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, getMoApiConnection().getErrorMessage(), com.android.volley.Request.Method.POST));
    }

    /**
     * Posts user name, installation id and PIN to the versioned login endpoint and stores the
     * returned session. When that session carries a key, it also points the connection at it and
     * saves the key and user name. It then runs exchangeToken, and only after that succeeds are
     * loginStateListener and responseListener called. responseListener is called without a null
     * check, so callers must supply one.
     */
    public void verifyPhone(String emailAddress, String pin, final Response.Listener<MOSession> responseListener,
                            final Response.ErrorListener errorListener, final Context mContext) {

        lastLoginTime = System.currentTimeMillis();
        MOLogin login = new MOLogin();
        login.setUserName(emailAddress);
        login.setDeviceId(Installation.id(mContext));
        login.setPin(pin);
        String json = JsonUtils.parseObjectTOJson(login);

        moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "auth/login", json, MOSession.class, getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<MOSession>() {
            @Override
            public void onResponse(final MOSession response) {
                lastLoginTime = System.currentTimeMillis();
                MyOrder.getInstance().setMOSession(response);
                if (response.getKey() != null) {
                    moApiConnection.setSessionId(response.getKey());
                    // The connection's timestamp is the login date in epoch milliseconds as a
                    // string, e.g. "1500000000000". A session that has a key must therefore also
                    // carry a login date, or this line throws.
                    moApiConnection.setTimeStamp(response.getLoginDate().getTime()+"");
                    getCredentialStorage().put(LOGGIN_SESSION_KEY, response.getKey());
                    getCredentialStorage().put(USER_NAME_KEY, response.getUserName());
                }

                // When this inner listener runs, exchangeToken has already replaced the stored
                // session with one built from user details, so getMOSession returns that newer
                // session, not the response above.
                MyOrder.getInstance().exchangeToken(new Response.Listener<MOToken>() {
                    @Override
                    public void onResponse(MOToken response) {

                        if (loginStateListener != null) {
                            loginStateListener.loginDone(MyOrder.getInstance().getMOSession());
                        }
                        responseListener.onResponse(MyOrder.getInstance().getMOSession());

                    }
                }, errorListener, mContext);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures also restamp the login time, so a logout triggered right after a failed
                // verification is ignored as well.
                lastLoginTime = System.currentTimeMillis();
                if (errorListener != null)
                    errorListener.onErrorResponse(error);
            }
        }, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.POST));
    }

    /**
     * get login PIN
     */
    public void preLogin(String emailAddress, final Response.Listener<MOToken> responseListener,
                         Response.ErrorListener errorListener, Context mContext) {

        // Builds a PIN request with the login callback URL, the user name and the package name as
        // client id, and posts it to the authentication server's requestPIN endpoint; the reply is
        // parsed as an MOToken. Without a URL scheme the error goes to errorListener and nothing
        // is sent.
        setUserName(getUserName());

        String json;
        try {
            MOPinRequest login = new MOPinRequest();
            login.setCallbackUrl(getLoginVerificationURL());
            login.setUsername(emailAddress);
            login.setClientId(mContext.getPackageName());
            json = JsonUtils.parseObjectTOJson(login);
        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
            return;
        }

        final String baseURL = moApiConnection.getBaseURL();
        String apiURL = baseURL.substring(0, baseURL.indexOf("api/v1"));

        moApiConnection.load(mContext, new MOJacksonRequest(mContext, apiURL+"authserver/api/login/requestPIN", json, MOToken.class, getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, getMoApiConnection().getErrorMessage(), com.android.volley.Request.Method.POST));
    }

    /**
     * Lets other code move the three-second guard. For example, setting 0 makes the next
     * logout(Context, Boolean) proceed immediately.
     */
    public static void setLastLoginTime(long lastLoginTime) {
        MyOrder.lastLoginTime = lastLoginTime;
    }

    public void logout(Context context, Boolean userRequestedLogout) {

        // Logout calls made within 3 seconds after a login are ignored.

        long currentMillis = System.currentTimeMillis();
        // For example, a login at 10,000 ms and a logout at 12,500 ms give 2,500, which is not
        // above 3,000, so nothing is cleared and the listener is not told. At 13,001 ms the logout
        // proceeds.
        long timeDifference = currentMillis - lastLoginTime;

        if(timeDifference > 3000)
        {
            if (context != null) {
                // Wiping needs a context, so a null context skips only this step; the rest of the
                // local logout still runs.
                MOWirecard.getInstance().wipe(context);
            }
            moApiConnection.setSessionId(null);
            // Removes the stored session and its key, but leaves the stored token and user name in
            // place.
            setMOSession(null);
            walletsResponse = null;
            setNonAnonymousLogin(false);

            if (loginStateListener != null) {
                loginStateListener.logout(userRequestedLogout);
            }
        }


    }

    /**
     * Posts the registration details to the versioned API, together with whether the device is
     * eligible for contactless payments and the email verification URL. On success it stores the
     * session and, when the session has a key, the session id, timestamp, key and user name, then
     * notifies the login listener and the caller. No token exchange happens here. A missing URL
     * scheme ends in errorListener without a request.
     */
    public void register(String email, String firstName, String lastName, String birthday,
                         boolean acceptWirecard, boolean newsletterSubscription, final Response.Listener<MOSession> responseListener,
                         Response.ErrorListener errorListener, Context mContext) {

        try {
            MORegister registration = new MORegister(email, firstName, lastName, birthday,
                    acceptWirecard, newsletterSubscription,
                    MOWirecard.isDeviceEligibleForContactlessPayments(mContext), getEmailVerificationURL());
            registration.setDeviceId(Installation.id(mContext));
            String json = JsonUtils.parseObjectTOJson(registration);
            moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "auth/register", json, MOSession.class, getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<MOSession>() {
                @Override
                public void onResponse(MOSession response) {
                    MyOrder.getInstance().setMOSession(response);
                    if (response.getKey() != null) {
                        moApiConnection.setSessionId(response.getKey());
                        moApiConnection.setTimeStamp(response.getLoginDate().getTime()+"");
                        getCredentialStorage().put(LOGGIN_SESSION_KEY, response.getKey());
                        getCredentialStorage().put(USER_NAME_KEY, response.getUserName());
                    }
                    if (loginStateListener != null) {
                        loginStateListener.loginDone(response);
                    }
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }

                }
            }, errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.POST));
        } catch (MyOrderAPIException ex) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(ex.getErrorMessage()));
            }
        }
    }

    /**
     * Sends a PUT to auth/verify/{activationCode} with the user name. On success it copies phone
     * and user status into the stored session, marks it non-anonymous and saves it, then runs
     * exchangeToken before notifying the login listener and the caller. If no session was stored,
     * the copy is skipped and exchangeToken reports "No session was found!". Any exception while
     * building the request is reported to errorListener.
     */
    public void verifyRegistration(String activationCode, String userName,
                                   final Response.Listener<MOSession> responseListener,
                                   final Response.ErrorListener errorListener,
                                   final Context mContext) {

        lastLoginTime = System.currentTimeMillis();
        try {
            MORegister registration = new MORegister(userName, null, null,
                    null, null, null,
                    null, null);
            String json = JsonUtils.parseObjectTOJson(registration);

            moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "auth/verify/" + activationCode, json, MOSession.class, getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<MOSession>() {
                @Override
                public void onResponse(MOSession response) {
                    // The stored session is edited and saved back because getMOSession returns a
                    // parsed copy, so changes are lost without the setMOSession call.
                    MOSession oldSession = MyOrder.getInstance().getMOSession();
                    if (oldSession != null && response != null) {
                        oldSession.setPhoneStatus(response.getPhoneStatus());
                        oldSession.setUserStatus(response.getUserStatus());
                        oldSession.setAnonymous(false);
                        MyOrder.getInstance().setMOSession(oldSession);
                    }
                    MyOrder.getInstance().exchangeToken(new Response.Listener<MOToken>() {
                        @Override
                        public void onResponse(MOToken response) {
                            if (loginStateListener != null) {
                                loginStateListener.loginDone(MyOrder.getInstance().getMOSession());
                            }
                            responseListener.onResponse(MyOrder.getInstance().getMOSession());
                        }
                    }, errorListener, mContext);
                }
            }, errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.PUT));

        } catch (Exception e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Same PUT as verifyRegistration but sent with authorization headers. The response is parsed
     * as MOSessionUpdate, whose email status fills the session's user status. It neither exchanges
     * a token nor notifies the login listener; the caller receives the update object itself.
     */
    public void updateRegistration(String activationCode, String userName,
                                   final Response.Listener<MOSessionUpdate> responseListener,
                                   final Response.ErrorListener errorListener,
                                   final Context mContext) {

        lastLoginTime = System.currentTimeMillis();
        try {
            MORegister registration = new MORegister(userName, null, null,
                    null, null, null,
                    null, null);
            String json = JsonUtils.parseObjectTOJson(registration);

            moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "auth/verify/" + activationCode, json, MOSessionUpdate.class, getMoApiConnection().getBasicHeadersWithAuthorization(mContext), new Response.Listener<MOSessionUpdate>() {
                @Override
                public void onResponse(MOSessionUpdate response) {
                    MOSession oldSession = MyOrder.getInstance().getMOSession();
                    if (oldSession != null && response != null) {
                        oldSession.setPhoneStatus(response.getPhoneStatus());
                        oldSession.setUserStatus(response.getEmailStatus());
                        oldSession.setAnonymous(false);
                        MyOrder.getInstance().setMOSession(oldSession);
                    }
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }
                }
            }, errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.PUT));

        } catch (Exception e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Fetches the configuration with a GET and saves the whole response as JSON for doConfigure to
     * reuse on the next start. The social-sharing and end-of-app flags are taken from its client
     * configuration, or reset to false when that block is missing. Providers are replaced only
     * when the response lists them, so a missing list keeps the previous set.
     */
    public void updateConfiguration(final Response.Listener<MOConfigurationResponse> responseListener, final Response.ErrorListener errorListener, Context mContext) {
        final MOJacksonRequest<MOConfigurationResponse> request = new MOJacksonRequest<MOConfigurationResponse>(mContext, moApiConnection.getBaseURL() + "configuration", null, MOConfigurationResponse.class, moApiConnection.getBasicHeaders(mContext), new Response.Listener<MOConfigurationResponse>() {
            @Override
            public void onResponse(MOConfigurationResponse response) {
                MyOrder.getInstance().getCredentialStorage().put(MYORDER_APP_CONFIGURATION, JsonUtils.parseObjectTOJson(response));
                if (response != null && response.getClientConfiguration() != null) {
                    isSocialSharingActive = response.getClientConfiguration().isSocialSharing();
                    isEndOfMyOrderApp = response.getClientConfiguration().isEndOfMyOrderApp();
                } else {
                    isSocialSharingActive = false;
                    isEndOfMyOrderApp = false;
                }
                if (response != null && response.getPaymentProviders() != null) {
                    // A fresh HashSet is passed because setConfiguredPaymentProviders removes
                    // unsupported providers from the set it receives.
                    MyOrder.getInstance().setConfiguredPaymentProviders(new HashSet<>(response.getPaymentProviders()));
                }
                if (responseListener != null) {
                    responseListener.onResponse(response);
                }
            }
        }, errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.GET);
        moApiConnection.load(mContext, request);
    }

    /**
     * Posts an MOMigrate built from the device's contactless eligibility, the balance-transfer
     * choice and the newsletter choice to wallet/migratetovias. No response type is given, and the
     * raw listeners are passed straight through.
     */
    public void migrateToVIAS(boolean bTransferBalance,
                                    Response.Listener responseListener, Response.ErrorListener errorListener,
                                   Context mContext, Boolean newsletter) {
        MOMigrate migrate = new MOMigrate(MOWirecard.isDeviceEligibleForContactlessPayments(mContext), bTransferBalance, newsletter);
        String json = JsonUtils.parseObjectTOJson(migrate);
        moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "wallet/migratetovias", json, null, getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, getMoApiConnection().getErrorMessage(), com.android.volley.Request.Method.POST));
    }

    /**
     * Posts the same kind of body as migrateToVIAS, with only the eligibility flag set and the
     * other two null, to wallet/create.
     */
    public void createSmartWallet(Response.Listener responseListener, Response.ErrorListener errorListener, Context mContext) {
        MOMigrate migrate = new MOMigrate(MOWirecard.isDeviceEligibleForContactlessPayments(mContext), null, null);
        String json = JsonUtils.parseObjectTOJson(migrate);
        moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "wallet/create", json, null, getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, getMoApiConnection().getErrorMessage(), com.android.volley.Request.Method.POST));
    }


    /**
     * Fetches the user's wallets, caches the response for getPrimaryWallet and getKYCLevels, and
     * hands the primary wallet's loading number to MOWirecard before the caller's listener runs.
     * It is queued directly on MobHttpVolley rather than through moApiConnection.load.
     */
    public void updateWallets (final Response.Listener<MOWalletsResponse> responseListener, final Response.ErrorListener errorListener, final Context mContext) {
        final MOJacksonRequest<MOWalletsResponse> request = new MOJacksonRequest<MOWalletsResponse>(mContext, moApiConnection.getBaseURL() + "wallet", null, MOWalletsResponse.class, moApiConnection.getBasicHeaders(mContext), new Response.Listener<MOWalletsResponse>() {
            @Override
            public void onResponse(MOWalletsResponse response) {
                walletsResponse = response;
                MOWallet wallet = getPrimaryWallet();
                if (wallet != null) {
                    MOWirecard.getInstance().setLoadingNumber(mContext, wallet.getLoadingNumber());
                }
                if (responseListener != null) {
                    responseListener.onResponse(walletsResponse);
                }
            }
        }, errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.GET);
        MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
    }

    public MyOrderEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Does nothing when the environment is unchanged. Otherwise it installs the matching base URL,
     * clears the connection's session id and lets initSession restore the stored id. All versioned
     * endpoints are built from this base, and the authentication-server endpoints from the part
     * before "api/v1".
     */
    public void setEnvironment(MyOrderEnvironment environment) {

        if (this.environment != environment) {
            this.environment = environment;

            String baseURL = null;

            switch (environment) {
                case MyOrderEnvironmentLive:
                    baseURL = "https://api.shopservice.example/api/v1/";
                    break;
                case MyOrderEnvironmentAcceptance:
                    baseURL = "http://acceptance-aws.shopservice.example/api/v1/";
                    break;
                case MyOrderEnvironmentPlayground:
                    baseURL = "http://production-aws.shopservice.example/api/v1/";
                    break;
                case MyOrderEnvironmentCI:
                    baseURL = "http://ci-m.shopservice.example/api/v1/";
                    break;
                case MyOrderEnvironmentCIGreenHouse:
                    baseURL = "http://ci-greenhouse.shopservice.example/api/v1/";
                    break;
                case MyOrderEnvironmentHotfix:
                    baseURL = "http://hotfix-app.shopservice.example/api/v1/";
                    break;
                case MyOrderEnvironmentCIEngine:
                    baseURL = "http://ci-engine.shopservice.example/api/v1/";
                    break;
                default:
                    baseURL = "https://api.shopservice.example/api/v1/";
                    break;

            }
            moApiConnection.setBaseURL(baseURL);
            moApiConnection.setSessionId(null);
            initSession();
        }
    }

    public String getApiKey() {
        return getCredentialStorage().get("apiKey");
    }

    /**
     * Persists the key and also hands it to the connection as its user id. getApiKey only reads
     * storage and does not update the connection.
     */
    public void setApiKey(String apiKey) {
        getCredentialStorage().put("apiKey", apiKey);
        moApiConnection.setUserId(apiKey);
    }

    public String getApiSecret() {
        return getCredentialStorage().get("apiSecret");
    }

    /**
     * Persists the secret and also hands it to the connection as its password.
     */
    public void setApiSecret(String apiSecret) {
        getCredentialStorage().put("apiSecret", apiSecret);
        moApiConnection.setPassword(apiSecret);
    }

    public String getUserName () {
        return getCredentialStorage().get(USER_NAME_KEY);
    }

    public void setUserName(String userName) {
        getCredentialStorage().put(USER_NAME_KEY, userName);
    }

    /**
     * Throws a RuntimeException rather than returning null, so the null checks in
     * setNonAnonymousLogin and isValidLogin are never reached with a null store.
     */
    public synchronized MOCredentialStorage getCredentialStorage() {
        if (credentialStorage == null) {
            throw new RuntimeException("Provide the implementation class for MOCredentialStorage");
        }
        return credentialStorage;
    }

    /**
     * The storage is static, so replacing it affects every caller. initSession then restores the
     * connection's session id from the new store.
     */
    public synchronized void setCredentialStorage(MOCredentialStorage credentialStorage) {
        MyOrder.credentialStorage = credentialStorage;
        initSession();
    }

    /**
     * Checks the static field directly rather than calling getCredentialStorage, so it quietly
     * does nothing while no storage exists, as during the constructor. An empty stored id leaves
     * the connection's session id untouched.
     */
    private void initSession() {
        if (null != credentialStorage) {
            String sessionId = getCredentialStorage().get(LOGGIN_SESSION_KEY);
            if (!TextUtils.isEmpty(sessionId))
                moApiConnection.setSessionId(sessionId);
        }
    }

    public Set<PaymentProvider> getAvailablePaymentProviders () {
        return null;
    }

    public Set<PaymentOption> getAvailablePaymentOptions () {
        return null;
    }

    /**
     * Returns null until updateWallets has succeeded and again after either logout path clears the
     * cache.
     */
    public List<MOKYCLevel> getKYCLevels () {
        return walletsResponse == null ? null : walletsResponse.getKycLevels();
    }

    /**
     * Returns the first non-null wallet in the server's list order; null entries are skipped. It
     * returns null when no response is cached, the list is null, or every entry is null.
     */
    public MOWallet getPrimaryWallet () {

        if (walletsResponse != null && walletsResponse.getWallets() != null) {
            for (MOWallet wallet : walletsResponse.getWallets()) {

                if (wallet != null)
                    return wallet;
            }
        }

        return null;
    }

    /**
     * False when there is no primary wallet; otherwise it returns the wallet's own isMTXWallet
     * flag.
     */
    public boolean isPrimaryWalletMinitix () {

        MOWallet wallet = getPrimaryWallet();
        if (wallet == null)
            return false;

        return wallet.isMTXWallet();
    }

    /**
     * A null argument is ignored and keeps the current value. Any code Currency.getInstance
     * rejects with IllegalArgumentException is replaced by "EUR": for example "EUR" is stored as
     * given, while an unknown code stores "EUR".
     */
    public void setDefaultCurrency (String defaultCurrency) {

        if (defaultCurrency != null) {

            String currency = defaultCurrency;
            try {
                Currency.getInstance(currency);
            } catch (IllegalArgumentException e) {
                currency = "EUR";
            }

            this.defaultCurrency = currency;
        }
    }

    public String getDefaultCurrency () {

        // An empty or unset currency is passed through setDefaultCurrency as an empty code, which
        // Currency rejects, so the field becomes "EUR" before it is returned.
        if (TextUtils.isEmpty(defaultCurrency))
            setDefaultCurrency("");

        return defaultCurrency;
    }

    public void setConfiguredRegistrationType (RegistrationType registrationType) {
        // A null argument keeps the previous type, so the type cannot be reset to the default
        // through this setter.
        if (registrationType != null)
            configuredRegistrationType = registrationType;
    }

    public RegistrationType getConfiguredRegistrationType () {
        // TWOWAY is returned until a type has been set; doConfigure sets ONEWAY when it applies a
        // saved configuration.
        RegistrationType result = RegistrationType.TWOWAY;
        if (configuredRegistrationType != null)
            result = configuredRegistrationType;

        return result;
    }

    /**
     * Drops, from the given set itself, every provider that has no registered transaction class,
     * and enables order and wallet operations on WALLET providers. It iterates over a copy so the
     * removals do not disturb the loop. OTA and CASH are removed directly, and any other unknown
     * type throws inside the try, is caught and is removed as well. The pruned set becomes the
     * configured set.
     */
    public void setConfiguredPaymentProviders(Set<PaymentProvider> providers) {

        List<PaymentProvider> availableProviders = new ArrayList<>(providers);
        for (PaymentProvider provider : availableProviders) {

            if (!availablePaymentTransactions.containsKey(provider)) {
                try {

                    PaymentProviderType paymentProviderType = PaymentProviderType.fromName(provider.getType());
                    switch (paymentProviderType) {
                        case OTA: {
                            providers.remove(provider);
                        } break;
                        case CASH: {
                            providers.remove(provider);
                        } break;
                        default:
                            // This exception is caught a few lines below, so the only effect is
                            // the removal in the catch block; it never reaches the caller.
                            throw new RuntimeException("Provider " + provider.getName() + " does not exist");
                    }

                } catch (Exception e) {
                    providers.remove(provider);
                }

            }


            // Checked for every provider in the copy, including ones just removed, which has no
            // effect on the stored set.
            PaymentProviderType paymentProviderType = PaymentProviderType.fromName(provider.getType());
            if (paymentProviderType == PaymentProviderType.WALLET) {
                provider.setAllowOrderOperation(true);
                provider.setAllowWalletOperation(true);
            }
        }

        this.configuredPaymentProviders = providers;
    }

    /**
     * Guards calls that need a loaded configuration, such as transaction creation and the
     * configured-set getters. It throws until doConfigure has applied a saved or fresh
     * configuration.
     */
    private void checkSDKConfigured() {

        if (!isConfigured) {
            throw new RuntimeException("SDK not properly configured. Please call MyOrder.getInstance().configure() first!");
        }

    }

    /**
     * Marks the SDK unconfigured, then loads the configuration. When no token is stored, an
     * anonymous password-grant login runs first, and a failure there goes straight to
     * errorListener without any configuration attempt.
     */
    public void configure (final Context mContext, final Response.Listener<MOConfigurationResponse> responseListener, final Response.ErrorListener errorListener) {
        isConfigured = false;
        if (getMOToken() == null) {
            login(null, null, new Response.Listener<MOSession>() {
                @Override
                public void onResponse(MOSession response) {
                    doConfigure(mContext, responseListener, errorListener);
                }
            }, errorListener, mContext);
        } else {
            doConfigure(mContext, responseListener, errorListener);
        }
    }

    /**
     * First applies any saved configuration: providers and flags are set, configured becomes true
     * and the registration type ONEWAY, and the caller is answered at once. It then always
     * refreshes from the server, answering the caller only if nothing saved was applied. For
     * example, a saved config gives one immediate callback and the refresh stays silent, while a
     * first run waits for the server. A refresh error still reaches errorListener even after the
     * saved config answered.
     */
    private void doConfigure (final Context mContext, final Response.Listener<MOConfigurationResponse> responseListener, final Response.ErrorListener errorListener) {

        String savedResponseString = getCredentialStorage().get(MYORDER_APP_CONFIGURATION);
        if (!TextUtils.isEmpty(savedResponseString)) {

            try {
                MOConfigurationResponse savedResponse = JsonUtils.parseJson(savedResponseString, MOConfigurationResponse.class);
                if (savedResponse != null) {
                    setConfiguredPaymentProviders(new HashSet<>(savedResponse.getPaymentProviders()));
                    if (savedResponse.getClientConfiguration() != null) {
                        isSocialSharingActive = savedResponse.getClientConfiguration().isSocialSharing();
                        isEndOfMyOrderApp = savedResponse.getClientConfiguration().isEndOfMyOrderApp();
                    } else {
                        isSocialSharingActive = false;
                        isEndOfMyOrderApp = false;
                    }
                    isConfigured = true;
                    setConfiguredRegistrationType(RegistrationType.fromName("ONEWAY"));
                    if (responseListener != null) {
                        responseListener.onResponse(savedResponse);
                    }
                }
            }
            catch (Exception e) {
                // A saved configuration that fails to parse or apply is only logged; configured
                // stays false, so the fresh response below is the one passed to the caller.
                e.printStackTrace();
            }
        }

        updateConfiguration(new Response.Listener<MOConfigurationResponse>() {

            @Override
            public void onResponse(MOConfigurationResponse response) {
                // Reads the flag before setting it, which is what keeps the caller from hearing
                // twice when a saved configuration was already reported.
                if (!isConfigured && responseListener != null) {
                    responseListener.onResponse(response);
                }
                isConfigured = true;
            }
        }, errorListener, mContext);
    }

    /**
     * Unlike the provider setter, it removes nothing: any option without a registered transaction
     * class makes it throw, and the set is then left unchanged. The given set is stored as is.
     */
    public void setConfiguredPaymentOptions (Set<PaymentOption> options) {

        for (PaymentOption option : options)
            if (!availablePaymentOptions.containsKey(option))
                throw new RuntimeException("Option " + option.getName() + " does not exist");

        this.configuredPaymentOptions = options;

    }

    /**
     * Throws before configure has completed, even though the options have had a default since
     * construction.
     */
    public Set<PaymentOption> getConfiguredPaymentOptions () {

        checkSDKConfigured();
        return configuredPaymentOptions;
    }

    /**
     * Throws before configure has completed; afterwards it returns the pruned set stored by
     * setConfiguredPaymentProviders.
     */
    public Set<PaymentProvider> getConfiguredPaymentProviders () {
        checkSDKConfigured();
        return configuredPaymentProviders;
    }

    public MOTransaction getCurrentTransaction () {
        return currentTransaction;
    }

    public String getDefaultMerchantDescription() {
        return defaultMerchantDescription;
    }

    public void setDefaultMerchantDescription(String defaultMerchantDescription) {
        this.defaultMerchantDescription = defaultMerchantDescription;
    }

    public VerifyPaymentOrderListener getVerifyPaymentOrderListener() {
        return verifyPaymentOrderListener;
    }

    public void setVerifyPaymentOrderListener(VerifyPaymentOrderListener verifyPaymentOrderListener) {
        this.verifyPaymentOrderListener = verifyPaymentOrderListener;
    }

    /**
     * A non-empty scheme that does not end with "v" gets a "v" appended;
     * any other value is stored as given.
     */
    public void setUrlScheme(String urlScheme) {
        if(!TextUtils.isEmpty(urlScheme) && !urlScheme.endsWith("v")) {
            this.urlScheme = urlScheme + "v";
        } else {
            this.urlScheme = urlScheme;
        }
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public MOApiConnection getMoApiConnection() {
        return moApiConnection;
    }

    public String getEmailVerificationURL() throws MyOrderAPIException {
        if (!TextUtils.isEmpty(urlScheme)) {
            return urlScheme + EMAIL_VERIFICATION_PATH;
        } else {
            throw new MyOrderAPIException("URLScheme is not applied");
        }
    }

    public String getLoginVerificationURL() throws MyOrderAPIException {
        if (!TextUtils.isEmpty(urlScheme)) {
            return urlScheme + LOGIN_VERIFICATION_PATH;
        } else {
            throw new MyOrderAPIException("URLScheme is not applied");
        }
    }

    /**
     * Posts the user name with the email verification URL to auth/verify so the server sends the
     * code again. A missing scheme is reported to errorListener and nothing is sent.
     */
    public void resendVerificationCode(String username, Response.Listener responseListener,
                                       Response.ErrorListener errorListener, Context mContext) {

        String json;

        try {
            MORegister moRegister = new MORegister(username, null,
                    null, null,
                    null, null,
                    null, getEmailVerificationURL());
            json = JsonUtils.parseObjectTOJson(moRegister);
        } catch (MyOrderAPIException e) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getErrorMessage()));
            }
            return;
        }

        moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "auth/verify", json, null, getMoApiConnection().getBasicHeaders(mContext), responseListener, errorListener, getMoApiConnection().getErrorMessage(), com.android.volley.Request.Method.POST));

    }

    /**
     * Posts the order as JSON to order/external and parses the reply as a new MOOrder for the
     * listener.
     */
    public void createOrder(MOOrder order,
                            Response.Listener<MOOrder> response, Response.ErrorListener errorListener,
                            Context mContext) {
        String json = JsonUtils.parseObjectTOJson(order);

        moApiConnection.load(mContext, new MOJacksonRequest(mContext, getMoApiConnection().getBaseURL() + "order/external", json, MOOrder.class, getMoApiConnection().getBasicHeaders(mContext), response, errorListener, getMoApiConnection().getErrorMessage(), com.android.volley.Request.Method.POST));
    }

    /**
     * Fetches one page of order history with a GET whose parameters are the caller's filters plus
     * offset and limit. A limit of zero or less becomes 20, e.g. offset 40 and limit 0 send
     * offset=40 and limit=20. Items are parsed as MOHistory into an ArrayList. Exceptions thrown
     * while building the request go to errorListener, using the API error message when one is
     * available.
     */
    public void getOrderList (Response.Listener<List> response, Response.ErrorListener errorListener,
                              Context mContext, int offset, int limit, Map<String, String> filters) {

        try {

            // A non-null filter map is the caller's own object, so offset and limit are written
            // into it and remain there after the call.
            Map<String, String> finalFilter = filters;
            if (finalFilter == null)
                finalFilter = new HashMap<>();

            int finalLimit = 20;
            if (limit > 0)
                finalLimit = limit;

            finalFilter.put("offset", String.valueOf(offset));
            finalFilter.put("limit", String.valueOf(finalLimit));

            MOJacksonListRequest<List> request = new MOJacksonListRequest<List>(mContext, NetworkUtills.getRequestPara(moApiConnection.getBaseURL() + "order/history", finalFilter),
                    null, List.class, moApiConnection.getBasicHeaders(mContext), response, errorListener,
                    moApiConnection.getErrorMessage(), com.android.volley.Request.Method.GET, new TypeReference<ArrayList<MOHistory>>() {});

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception ex) {
            if (errorListener != null) {
                if (ex instanceof MyOrderAPIException) {
                    errorListener.onErrorResponse(new VolleyError(((MyOrderAPIException) ex).getErrorMessage()));
                } else {
                    errorListener.onErrorResponse(new VolleyError(ex.getMessage()));
                }
            }
        }
    }

    /**
     * GETs the available history filters and hands the parsed MOTransactionFilter to the listener.
     */
    public void getTransactionHistoryFilters (Response.Listener<MOTransactionFilter> response, Response.ErrorListener errorListener,
                                              Context mContext) {

        MOJacksonRequest<MOTransactionFilter> request = new MOJacksonRequest<MOTransactionFilter>(mContext, moApiConnection.getBaseURL() + "order/history/filters",
                null, MOTransactionFilter.class, moApiConnection.getBasicHeaders(mContext), response, errorListener,
                moApiConnection.getErrorMessage(), com.android.volley.Request.Method.GET);

        MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

    }


    /**
     * Sends a PUT to auth/changeLoginDetail with the new login name and the email verification
     * URL. A missing URL scheme is reported to errorListener without a request.
     */
    public void updatePhoneOREmail(String userName,
                                   final Response.Listener<MOUpdateLoginDetail> responseListener,
                                   final Response.ErrorListener errorListener,
                                   Context context) {

        try {
            MOUpdateLoginDetail loginDetail = new MOUpdateLoginDetail(userName, getEmailVerificationURL());

            MOJacksonRequest<MOUpdateLoginDetail> request = new MOJacksonRequest<MOUpdateLoginDetail>(context, moApiConnection.getBaseURL() + "auth/changeLoginDetail", JsonUtils.parseObjectTOJson(loginDetail), MOUpdateLoginDetail.class, moApiConnection.getBasicHeaders(context), responseListener, errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.PUT);
            MobHttpVolley.getInstance(context, null).addToRequestQueue(request);
        } catch (MyOrderAPIException ex) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(ex.getErrorMessage()));
            }
        }

    }

    /**
     * Posts the wrapped report request to order/history/sendEmail; no response type is parsed.
     */
    public void setReportEmail(MOReportEmailRequestWrapper requestWrapper,
                                      Response.Listener responseListener,
                                      Response.ErrorListener errorListener,
                                      Context mContext) {
        String json = JsonUtils.parseObjectTOJson(requestWrapper);
        MOJacksonRequest request = new MOJacksonRequest<>(mContext, moApiConnection.getBaseURL() + "order/history/sendEmail", json, null, moApiConnection.getBasicHeaders(mContext), responseListener, errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.POST);
        MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
    }

    /**
     * GETs the current session from auth/session and stores it. When it has a key, the session id,
     * timestamp, key and user name are also updated, as after registration. The caller's listener
     * runs before the session is stored, so getMOSession inside that listener still returns the
     * previous session.
     */
    public void validateUserSession(final Response.Listener<MOSession> responseListener,
                                    final Response.ErrorListener errorListener, Context context) {

        final MOJacksonRequest<MOSession> request = new MOJacksonRequest<MOSession>(context, moApiConnection.getBaseURL() + "auth/session", null, MOSession.class, moApiConnection.getBasicHeaders(context), new Response.Listener<MOSession>() {
            @Override
            public void onResponse(MOSession response) {
                if (responseListener != null) {
                    responseListener.onResponse(response);
                }
                MyOrder.getInstance().setMOSession(response);
                // A null response would already fail on this line; a session with a key must also
                // carry a login date for the timestamp below.
                if (response.getKey() != null) {
                    moApiConnection.setSessionId(response.getKey());
                    moApiConnection.setTimeStamp(response.getLoginDate().getTime()+"");
                    getCredentialStorage().put(LOGGIN_SESSION_KEY, response.getKey());
                    getCredentialStorage().put(USER_NAME_KEY, response.getUserName());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        }, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.GET);
        MobHttpVolley.getInstance(context, null).addToRequestQueue(request);
    }

    /**
     * GETs the user record and passes it to the listener without storing anything; the login flows
     * build their sessions from this result.
     */
    public void getUserDetails(final Response.Listener<MOUser> responseListener, final Response.ErrorListener errorListener, Context context ) {

        final MOJacksonRequest<MOUser> request = new MOJacksonRequest<MOUser>(context, moApiConnection.getBaseURL() + "user", null
                , MOUser.class, moApiConnection.getBasicHeaders(context), responseListener,
                errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.GET);
        MobHttpVolley.getInstance(context, null).addToRequestQueue(request);
    }

    /**
     * Same request as the public overload, except that the boolean is passed to the queue's
     * two-argument addToRequestQueue.
     */
    private void getUserDetails(boolean ignoreVerification, final Response.Listener<MOUser> responseListener, final Response.ErrorListener errorListener, Context context ) {

        final MOJacksonRequest<MOUser> request = new MOJacksonRequest<MOUser>(context, moApiConnection.getBaseURL() + "user", null
                , MOUser.class, moApiConnection.getBasicHeaders(context), responseListener,
                errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.GET);
        MobHttpVolley.getInstance(context, null).addToRequestQueue(request, ignoreVerification);
    }

    /**
     * Sends the whole user object as JSON with a PUT to the user endpoint and returns the user
     * record the server replies with.
     */
    public void updateUserDetails(MOUser userDetails, Response.Listener<MOUser> responseListener,
                                  Response.ErrorListener errorListener, Context context) {
        String json = JsonUtils.parseObjectTOJson(userDetails);
        final MOJacksonRequest<MOUser> request = new MOJacksonRequest<MOUser>(context, moApiConnection.getBaseURL() + "user", json
                , MOUser.class, moApiConnection.getBasicHeaders(context), responseListener,
                errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.PUT);
        MobHttpVolley.getInstance(context, null).addToRequestQueue(request);
    }

    /**
     * An address without an id is created with POST and one with an id is updated with PUT; both
     * go to user/address and return the user.
     */
    public void updateUserAddress(MOProfileAddress userAddress, Response.Listener<MOUser> responseListener,
                                  Response.ErrorListener errorListener, final Context context) {
        String json = JsonUtils.parseObjectTOJson(userAddress);
        final MOJacksonRequest<MOUser> request = new MOJacksonRequest<MOUser>(context, moApiConnection.getBaseURL() + "user/address", json
                , MOUser.class, moApiConnection.getBasicHeaders(context), responseListener,
                errorListener, moApiConnection.getErrorMessage(), userAddress.getId() == null ? com.android.volley.Request.Method.POST : com.android.volley.Request.Method.PUT);
        MobHttpVolley.getInstance(context, null).addToRequestQueue(request);
    }

    /**
     * Normalises the postal code before searching. It is trimmed, inner spaces become %20, and a
     * six-character code without spaces is split after four characters. For example "1234AB" and "
     * 1234 AB " both become "1234%20AB". The house number is URI-encoded. A null argument reports
     * a null error instead of sending.
     */
    public void searchUserAddress(@NonNull String postalCode, @NonNull String houseNo,
                                  final Response.Listener<MOUserAddress> responseListener,
                                  final Response.ErrorListener errorListener, Context context) {

        if (postalCode != null && houseNo != null) {
            String pc = postalCode.trim();
            if (pc.contains(" ")) {
                pc = pc.replaceAll(" ", "%20");
            } else if (pc.length() == 6) {
                String firstPart = pc.substring(0, 4);
                String lastPart = pc.substring(4);
                pc = firstPart + "%20" + lastPart;
            }

            final MOJacksonRequest<MOUserAddress> request = new MOJacksonRequest<MOUserAddress>(context, moApiConnection.getBaseURL() + "user/address/search?postCode=" + pc + "&houseNumber=" + Uri.encode(houseNo), null
                    , MOUserAddress.class, moApiConnection.getBasicHeaders(context), responseListener,
                    errorListener, moApiConnection.getErrorMessage(), com.android.volley.Request.Method.GET);
            MobHttpVolley.getInstance(context, null).addToRequestQueue(request);
        } else {
            if (errorListener != null) {
                errorListener.onErrorResponse(null);
            }
        }
    }

    public void updateUserProfileImage(Bitmap image, Response.Listener<Boolean> responseListener,
                                       final Response.ErrorListener errorListener, Context context) {

        // A fixed file name in app storage, so each call overwrites the previous image. The upload
        // below deletes the file once it has finished.
        String imagePath = context.getFilesDir() + File.separator + "myorder_user_profile_image.png";

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            // Quality 75 is given, but PNG is lossless, so Android ignores the quality hint.
            image.compress(Bitmap.CompressFormat.PNG, 75, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception ex) {}
        }

        Map<String, String> images = new HashMap<>();
        images.put("profile-image", imagePath);

        // Always uses a generic binary content type and asks for the temporary file to be deleted
        // after the upload.
        uploadImages(moApiConnection.getBaseURL() + "user/image", images, "application/octet-stream", responseListener, errorListener, true, context);
    }

    public void uploadKYCDocuments(Map<String, String> imagePaths, String contentType, Response.Listener<Boolean> responseListener,
                                   final Response.ErrorListener errorListener, boolean deleteOnCompletion, Context context) {

        // Uploads each map entry as a multipart part named by its key to wallet/identification;
        // deleteOnCompletion decides whether the local files are removed afterwards.
        uploadImages(moApiConnection.getBaseURL() + "wallet/identification", imagePaths, contentType, responseListener, errorListener, deleteOnCompletion, context);
    }

    public void uploadSignature(Map<String, String> imagePath, String contentType, Response.Listener<Boolean> responseListener,
                                final Response.ErrorListener errorListener, boolean deleteOnCompletion, Context context) {
        // Same upload path as the KYC documents, sent to wallet/signmandate.
        uploadImages(moApiConnection.getBaseURL() + "wallet/signmandate", imagePath, contentType, responseListener, errorListener, deleteOnCompletion, context);
    }

    /**
     * Builds a multipart form with one part per entry: the map key is the field name, the file
     * name comes from the path, and every part gets the same content type. The form is posted with
     * the basic headers plus a bearer token. OkHttp runs the call off the calling thread, and the
     * result comes back through a Handler. The calling thread must have a Looper, as the
     * no-argument Handler constructor requires.
     */
    private void uploadImages(String url, final Map<String, String> imagePaths, String contentType, final Response.Listener<Boolean> responseListener,
                              final Response.ErrorListener errorListener, final boolean deleteOnCompletion, final Context context) {
        MultipartBody.Builder builderNew = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        MediaType MEDIA_TYPE = MediaType.parse(contentType);

        for (String key : imagePaths.keySet()) {
            File file = new File(imagePaths.get(key));
            Headers headers = Headers.of("Content-Disposition",
                    "form-data;  filename=\"" + file.getName() + "\"; name=\"" + key + "\"");
            builderNew.addPart(headers, RequestBody.create(MEDIA_TYPE, file));
        }

        RequestBody bodyNew = builderNew.build();
        Request.Builder builder = new Request.Builder().url(url).post(bodyNew);

        Map<String, String> headersMap = getMoApiConnection().getBasicHeaders(context);
        // Reads the stored token here, so an upload requires getMOToken to return a token with an
        // access token.
        headersMap.put("X-Authorization", "Bearer " + MyOrder.getInstance().getMOToken().getAccessToken());
        for (String key : headersMap.keySet()) {
            builder.addHeader(key, headersMap.get(key));
        }

        // Delivers the upload result on the thread that started the upload
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Deletion happens before either listener runs and on both success and failure, so
                // listeners must not expect the files to still exist.
                if (deleteOnCompletion) {
                    for (String filePath : imagePaths.values()) {
                        try {
                            new File(filePath).delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Both network failures and non-2xx replies set an exception and end here with a
                // null error. responseListener is therefore only reached on success and always
                // receives true.
                if (msg.obj instanceof Exception) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(null);
                    }
                } else {
                    if (responseListener != null) {
                        responseListener.onResponse(msg.arg1 == 1);
                    }
                }
                return true;
            }
        });

        final Message message = new Message();

        getOkHttpClient().newCall(builder.build()).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                message.obj = e;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // For example, HTTP 200 sets 1 and leaves obj null, while HTTP 500 sets 0 and
                // attaches an exception carrying the system-error text, or the connection's error
                // message when there is no context.
                message.arg1 = response.isSuccessful() ? 1 : 0;
                if (!response.isSuccessful()) {
                    if (context != null) {
                        message.obj = new MyOrderAPIException(context.getString(R.string.systemerror), context.getString(R.string.systemerror));
                    } else {
                        message.obj = new MyOrderAPIException(getMoApiConnection().getErrorMessage(),getMoApiConnection().getErrorMessage());
                    }
                }
                // Closing the response releases the connection, since the body is never read.
                response.close();

                handler.sendMessage(message);
            }
        });
    }

    /**
     * A session with a non-empty key is stored as JSON, its key is saved and the connection uses
     * it as session id. A null session or an empty key removes the stored session and key and
     * clears the connection's id, so setMOSession(null) is the local way to drop a session.
     */
    public void setMOSession(MOSession moSession) {
        if(moSession != null && !TextUtils.isEmpty(moSession.getKey())) {
            getCredentialStorage().put(MOSESSION_KEY, JsonUtils.parseObjectTOJson(moSession));
            getCredentialStorage().put(LOGGIN_SESSION_KEY, moSession.getKey());
            moApiConnection.setSessionId(moSession.getKey());
        } else {
            getCredentialStorage().remove(MOSESSION_KEY);
            getCredentialStorage().remove(LOGGIN_SESSION_KEY);
            moApiConnection.setSessionId(null);
        }
    }

    /**
     * Ignores, with a log entry, a null token or one whose access or refresh token is null or
     * blank. Otherwise it stores the token as JSON and makes the access token both the saved
     * session key and the connection's session id, replacing what setMOSession put there.
     */
    public void setMOToken(MOToken motoken) {
        if (motoken == null) {
            Log.e(MyOrder.class.getSimpleName(), "Token is null, will not update");
        } else if (motoken.getAccessToken() == null || motoken.getAccessToken().trim().isEmpty()) {
            Log.e(MyOrder.class.getSimpleName(), "Access token is null or empty, will not update");
        } else if (motoken.getRefreshToken() == null || motoken.getRefreshToken().trim().isEmpty()) {
            Log.e(MyOrder.class.getSimpleName(), "Refresh token is null or empty, will not update");
        } else {
            Log.d(MyOrder.class.getSimpleName(), "Setting new token");
            getCredentialStorage().put(MOTOKEN_KEY, JsonUtils.parseObjectTOJson(motoken));
            getCredentialStorage().put(LOGGIN_SESSION_KEY, motoken.getAccessToken());
            moApiConnection.setSessionId(motoken.getAccessToken());
        }
    }

    /**
     * Removes the token and the shared session key and clears the connection's id. The stored
     * MOSession JSON is left in place, so getMOSession can still return it.
     */
    public void clearMOToken() {
        Log.d(MyOrder.class.getSimpleName(), "Clearing tokens");

        getCredentialStorage().remove(MOTOKEN_KEY);
        getCredentialStorage().remove(LOGGIN_SESSION_KEY);
        moApiConnection.setSessionId(null);
    }

    /**
     * Parses the stored JSON on each call and returns null when nothing is stored or parsing
     * fails. configure uses a null result to decide whether to log in anonymously first.
     */
    public MOToken getMOToken() {
        String tokenStr = getCredentialStorage().get(MOTOKEN_KEY);
        if(!TextUtils.isEmpty(tokenStr)) {
            try {
                return JsonUtils.parseJson(tokenStr, MOToken.class);
            } catch (IOException e) {
                Log.e("MyOrderImpl", ""+e.getMessage());
            }

        }
        return null;
    }

    /**
     * Stored as the text "true" or "false" so isValidLogin can read it back with
     * Boolean.parseBoolean.
     */
    public void setNonAnonymousLogin(boolean isNonAnonymousLogin) {
        MOCredentialStorage store = MyOrder.getInstance().getCredentialStorage();

        if (store != null) {
            store.put(IS_NON_ANONYMOUS, Boolean.toString(isNonAnonymousLogin));
        }
    }

    /**
     * Requires a non-empty stored user name. When the non-anonymous flag has been stored, it
     * decides alone; only without it does the stored session's anonymity decide. For example, a
     * user name with flag "false" gives false even if a non-anonymous session is stored, while a
     * user name, no flag and a non-anonymous session give true.
     */
    public boolean isValidLogin () {
        boolean result = false;
        MOCredentialStorage store = MyOrder.getInstance().getCredentialStorage();
        if (store == null || TextUtils.isEmpty(MyOrder.getInstance().getUserName())) {

            result = false;
        } else {
            if (store.exists(IS_NON_ANONYMOUS)) {
                result = Boolean.parseBoolean(store.get(IS_NON_ANONYMOUS));
            } else {
                if (getMOSession() != null && !getMOSession().isAnonymous()) {
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean isEmailVerified() {
        // True only when a session is stored and its user status equals "VERIFIED" ignoring case;
        // a null status gives false.
        return getMOSession() != null && "VERIFIED".equalsIgnoreCase(getMOSession().getUserStatus());
    }

    public boolean isPhoneVerified() {
        // Same check as isEmailVerified, applied to the phone status.
        return getMOSession() != null && "VERIFIED".equalsIgnoreCase(getMOSession().getPhoneStatus());
    }

    public String getPhoneNumber() {
        return getMOSession() != null ? getMOSession().getPhoneNumber() : null;
    }

    public String getEmailAddress() {
        return getMOSession() != null ? getMOSession().getEmailAddress() : null;
    }
    private Class loginActivity;
    private Class registerActivity;


    public Class getLoginActivity () {
        // Falls back to MOLoginActivity until a custom class is set; setting null restores the
        // fallback.
        return loginActivity == null ? MOLoginActivity.class : loginActivity;
    }

    public void setLoginActivity (Class loginActivity) {
        this.loginActivity = loginActivity;
    }

    public Class getRegisterActivity() {
        // Falls back to MORegisterActivity until a custom class is set; setting null restores the
        // fallback.
        return registerActivity == null ? MORegisterActivity.class : registerActivity;
    }

    public void setRegisterActivity(Class registerActivity) {
        this.registerActivity = registerActivity;
    }

    public void setImageEditActivity(Class imageEditActivity) {
        this.imageEditActivity = imageEditActivity;
    }

    public Class getImageEditActivity() {
        return imageEditActivity;
    }

    public void addPinnedKey (String key) {
        if (key != null) {
            pinnedKeys.add(key);
        }
    }

    public void removePinnedKey (String key) {

        if (key != null) {
            pinnedKeys.remove(key);
        }
    }

    public List<String> getPinnedKeys () {
        return pinnedKeys;
    }

    public boolean isSocialSharingActive() {
        return isSocialSharingActive;
    }

    public boolean isEndOfMyOrderApp() {
        return isEndOfMyOrderApp;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline, e.g. 10 dp at 480 dpi gives 10 × 3 = 30 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Inverse of convertDpToPixel, e.g. 30 px at 480 dpi gives 30 / 3 = 10 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * The version code feeds both the logout reason and the user-agent string; it stays zero until
     * this is called.
     */
    public void setAppInformation(@NonNull String appName, @NonNull String appVersionName, @NonNull int appVersionCode) {
        this.appName = appName;
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * Formats "<appName>/<appVersionName>-<code>", where the last part comes from
     * MOLogout.getReasonAppCode for the version code. Values that were never set appear as the
     * text "null" through string concatenation.
     */
    public String getUserAgentString() {
        return getAppName()
                + "/"
                + getAppVersionName()
                + "-"
                + MOLogout.getReasonAppCode(getAppVersionCode());
    }
}
