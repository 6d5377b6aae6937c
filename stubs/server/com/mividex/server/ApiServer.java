/*
 * Plays the app's backend over HTTP on the loopback address and keeps every account, token, cart,
 * order, wallet, parking session and refuelling in memory. The constructor loads the catalogue,
 * registers each method and path pattern with its handler, and turns movies and event price types
 * into products. Every request then passes through handle and dispatch, which pick the route,
 * resolve the bearer token of api/v1 calls into an account, and turn the handler's result or
 * ApiError into the response. Handlers and the public seeding and inspection methods all run under
 * the server's own lock, and most ids come from the one counter nextId.
 */
package com.mividex.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server replacement: stands in for the app's backend (the DAOs' and the library's api/v1 and the
 * authserver at the same host root) on 127.0.0.1. All state is kept in memory; the catalogue is
 * read from catalog.json beside this class. Codes that the real server would e-mail or text are
 * kept per recipient and read with getSentCode (the links that carry them with getSentLink).
 */
public class ApiServer {

    /**
     * One Jackson mapper serves every read and write. It is static so that the static helpers
     * (price, error, newTicket, loyaltyCardValues) can build nodes with it as well.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Access tokens live for one hour. Token derives its expiresAt from this value, and the token
     * grant sends it to the app as expires_in.
     */
    private static final long TOKEN_LIFETIME_SECONDS = 3600;
    /**
     * The radius of nearbyLocations, in metres, the unit distance returns.
     */
    private static final double NEARBY_METRES = 1500;

    private final HttpServer http;
    /**
     * Kept sorted by number of placeholders (see route), so dispatch tries literal paths before
     * patterns of the same length.
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * Parsed once at start, but not left untouched afterwards. setEndOfApp edits the configuration
     * inside it, and loadTicketProducts appends categories and products, so every handler that
     * lists the catalogue also sees the ticket products.
     */
    private final JsonNode catalog;
    private final SecureRandom random = new SecureRandom();

    /**
     * Keyed by account id. Insertion order makes findAccount walk the accounts oldest first, so of
     * two accounts with the same e-mail address the older one is the one found.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * One anonymous account per device id. A password grant without user name and password gets
     * the same account back for the same device.
     */
    private final Map<String, Account> anonymousByDevice = new HashMap<>();
    /**
     * Both token maps hold the same Token object, one under its access token and one under its
     * refresh token. The refresh grant and logout remove the pair together.
     */
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    /**
     * One login PIN per account id. Requesting a new PIN replaces the old one, and a successful
     * login removes it, so each PIN works only once.
     */
    private final Map<String, String> loginPins = new HashMap<>();
    /**
     * Keyed by the lower-cased recipient and holding only the last code sent there. getSentCode
     * and getSentLink lower-case their argument the same way.
     */
    private final Map<String, String> sentCodes = new HashMap<>();
    /**
     * Loyalty card images as they were uploaded, under generated names. The image handler serves
     * these before it looks on the class path.
     */
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> sentLinks = new HashMap<>();
    /**
     * Maps a Facebook access token to an e-mail address and is filled only by addFacebookUser. The
     * facebook_user grant refuses any token that is not here.
     */
    private final Map<String, String> facebookUsers = new HashMap<>();
    /**
     * Maps a device id to its push token. A second registration of the same device replaces its
     * token.
     */
    private final Map<String, String> pushRegistrations = new HashMap<>();
    /**
     * Every refuelling ever prepared, by id, including cancelled and finished ones. checkPumpFree
     * scans all of them to find a busy pump.
     */
    private final Map<String, Refuelling> refuellings = new HashMap<>();
    /**
     * The latest refuelling each account id prepared. Preparing another one cancels it while it is
     * still unpaid.
     */
    private final Map<String, Refuelling> currentRefuellings = new HashMap<>();
    /**
     * Maps a merchant id to the ids of the accounts checked in there through the merchant/checkin
     * endpoints. Beacon check-ins are kept apart, in Account.checkedInMerchants.
     */
    private final Map<String, Set<String>> checkIns = new HashMap<>();
    /** Parking: street parking quotes and sessions, orders for parking and garage tickets, garage tickets issued. */
    private final Map<String, Parking> parkings = new HashMap<>();
    /**
     * Orders for parking quotes and garage tickets, by order id. Each order carries the action
     * that paying it runs.
     */
    private final Map<String, ParkingOrder> parkingOrders = new HashMap<>();
    /**
     * Garage tickets by barcode, made by enterGarage and looked up by processGarageTicket.
     */
    private final Map<String, GarageTicket> garageTickets = new HashMap<>();
    /**
     * The one counter behind account ids and the ids of addresses, plates, cards, carts, items,
     * orders, transactions and more. Each value is handed out once. Prefixes such as "O", "T", "R"
     * or "A" tell some kinds of record apart.
     */
    private int nextId = 1;
    /** Takeaway meals: the meal partner linked to each account, the cooks each partner follows, portions ordered per pickup. */
    private final Map<String, JsonNode> mealPartners = new HashMap<>();
    /**
     * Keyed by the meal partner's user name rather than by account, so all accounts linked to the
     * same partner share the cooks they follow.
     */
    private final Map<String, Set<String>> followedCooks = new HashMap<>();
    /**
     * Portions ordered per pickup id. mealOf subtracts them from the catalogue's portions to get
     * what is left.
     */
    private final Map<String, Integer> portionsOrdered = new HashMap<>();
    /** Wallet and payments: per wallet its bank account, auto reload, mandate, documents and cards; transactions, orders to pay and used charge-card codes. */
    private final Map<String, WalletAccount> walletAccounts = new HashMap<>();
    /**
     * Transactions by id. payAtBank and paymentStatus find them again by this id.
     */
    private final Map<String, Transaction> transactions = new HashMap<>();
    /**
     * Orders that payment/pay pays directly, by id, each with status OPEN or PAID.
     */
    private final Map<String, PayableOrder> payableOrders = new HashMap<>();
    /**
     * Charge-card codes already redeemed, upper-cased in the same way charge compares them.
     */
    private final Set<String> usedChargeCards = new LinkedHashSet<>();
    /**
     * Both versions start at 0, so until setAppVersions is called checkVersion reports every
     * version as up to date.
     */
    private int minimumVersion;
    private int latestVersion;
    /**
     * Cinema, events and tickets: the day the shows and performances count from, the ticket
     * products, seats taken per show or section, the discount code each account had validated,
     * the fulfilment method chosen per cart with its field values, and the orders placed to pay.
     */
    private final LocalDate ticketDay = LocalDate.now();
    /**
     * Ticket products by product id: either a show time's generated id or an event price type's
     * own id.
     */
    private final Map<String, TicketProduct> ticketProducts = new HashMap<>();
    /**
     * Seats taken per seat group. The group is a show time's product id, or a section id for
     * events, so all price types of one section draw on the same seats.
     */
    private final Map<String, Integer> seatsTaken = new HashMap<>();
    /**
     * The discount code each account id validated last. completeCart prices the owner's cart with
     * it, and completeOrder drops it once an order is paid.
     */
    private final Map<String, JsonNode> discountCodes = new HashMap<>();
    /**
     * The chosen fulfilment method per cart id. It survives cancelCheckout because the cart keeps
     * its id.
     */
    private final Map<String, String> fulfillmentChoices = new HashMap<>();
    private final Map<String, Map<String, String>> fulfillmentValues = new HashMap<>();
    /**
     * Orders placed at checkout and not yet paid, by cart id. The cart id is also the order id the
     * app pays.
     */
    private final Map<String, PlacedOrder> placedOrders = new HashMap<>();

    public ApiServer(int port) throws IOException {
        // A backlog of 0 asks for the system's default queue length.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // "{server}/" in a catalogue value (a page, picture or video served here) is this server's address.
        try (InputStream in = ApiServer.class.getResourceAsStream("catalog.json")) {
            // The text is rewritten before it is parsed, so {server}/ is replaced wherever it
            // occurs. This needs http already bound, so the real port is known.
            catalog = MAPPER.readTree(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{server}/", "http://127.0.0.1:" + http.getAddress().getPort() + "/"));
        }
        // One context covers every path. Routing is done by dispatch, not by the HttpServer.
        http.createContext("/", this::handle);

        // The authserver paths lack the api/v1/ prefix, so dispatch never authenticates them and
        // they answer callers who have no token yet.
        route("POST", "authserver/oauth/token", this::token);
        route("POST", "authserver/api/login/requestPIN", this::requestPin);
        route("POST", "authserver/api/login/logout", this::logout);
        route("GET", "api/v1/checkVersion/sdk", this::sdkVersion);
        route("GET", "api/v1/checkVersion/ANDROID/{app}", this::checkVersion);
        route("GET", "api/v1/configuration", this::configuration);
        route("GET", "api/v1/user", this::user);
        route("PUT", "api/v1/user", this::updateUser);
        route("POST", "api/v1/user/address", this::addAddress);
        route("PUT", "api/v1/user/address", this::updateAddress);
        route("DELETE", "api/v1/user/address/{id}", this::deleteAddress);
        route("GET", "api/v1/user/address/search", this::searchAddress);
        route("POST", "api/v1/user/licensePlate", this::addLicensePlate);
        route("PUT", "api/v1/user/licensePlate", this::updateLicensePlate);
        route("DELETE", "api/v1/user/licensePlate/{id}", this::deleteLicensePlate);
        route("POST", "api/v1/user/newsletter/subscribe", this::subscribeNewsletter);
        route("DELETE", "api/v1/user/newsletter/unsubscribe", this::unsubscribeNewsletter);
        route("GET", "api/v1/wallet", this::wallet);
        route("GET", "api/v1/catalog/merchantTypes", this::merchantTypes);
        route("GET", "api/v1/catalog/merchant/clusters", this::merchantClusters);
        route("GET", "api/v1/user/favorite", this::favourites);
        route("POST", "api/v1/user/favorite/merchant/{id}", this::addFavouriteMerchant);
        route("DELETE", "api/v1/user/favorite/merchant/{id}", this::removeFavouriteMerchant);
        route("POST", "api/v1/user/favorite/product/{id}", this::addFavouriteProduct);
        route("DELETE", "api/v1/user/favorite/product/{id}", this::removeFavouriteProduct);
        route("GET", "api/v1/tickets", this::tickets);
        route("GET", "api/v1/order/history", this::orderHistory);
        route("GET", "api/v1/order/history/filters", this::orderHistoryFilters);
        route("POST", "api/v1/order/history/sendEmail", this::sendOrderReport);
        route("POST", "api/v1/user/actions/setsocialsharing", this::setSocialSharing);
        route("GET", "api/v1/cart", this::cart);
        route("POST", "api/v1/cart", this::resetCart);
        route("GET", "api/v1/beacon/list", this::beacons);
        route("GET", "api/v1/static-info-server/our-merchants", this::ourMerchants);

        // Takeaway meals (thuisafgehaald)
        route("GET", "api/v1/thuisafgehaald/login", this::mealPartnerLogin);
        route("GET", "api/v1/thuisafgehaald/meals", this::meals);
        route("GET", "api/v1/thuisafgehaald/meal/{id}", this::meal);
        route("GET", "api/v1/thuisafgehaald/cook/{id}", this::cook);
        route("PUT", "api/v1/thuisafgehaald/cook/{id}/follow", this::followCook);
        route("DELETE", "api/v1/thuisafgehaald/cook/{id}/follow", this::unfollowCook);
        route("PUT", "api/v1/thuisafgehaald/meal/{id}/pickup", this::orderMealPickup);
        route("PUT", "api/v1/thuisafgehaald/meal/{id}/request", this::orderMealOnRequest);
        route("GET", "images/{name}", this::image);
        route("GET", "api/v1/loyalty-card-templates", this::loyaltyCardTemplates);
        route("GET", "api/v1/loyalty-cards", this::loyaltyCards);
        route("POST", "api/v1/loyalty-cards", this::addLoyaltyCard);
        route("PUT", "api/v1/loyalty-cards/updateSortingOrder", this::sortLoyaltyCards);
        route("PUT", "api/v1/loyalty-cards/{id}", this::updateLoyaltyCard);
        route("DELETE", "api/v1/loyalty-cards/{id}", this::deleteLoyaltyCard);
        // The same PIN request also answers on this api/v1 path. Here a token, when one is sent,
        // must still be valid.
        route("POST", "api/v1/auth/login/requestPIN", this::requestPin);
        route("POST", "api/v1/auth/login", this::phoneLogin);
        route("POST", "api/v1/auth/register", this::register);
        route("PUT", "api/v1/auth/verify/{code}", this::verify);
        route("POST", "api/v1/auth/verify", this::resendVerification);
        route("PUT", "api/v1/auth/changeLoginDetail", this::changeLoginDetail);
        route("GET", "api/v1/auth/session", this::currentSession);
        route("POST", "api/v1/push/registration", this::registerPush);
        route("GET", "api/v1/beacon/merchant", this::beaconMerchant);
        route("POST", "api/v1/merchant/beacon-checkin", this::beaconCheckin);
        route("POST", "api/v1/merchant/beacon-checkout", this::beaconCheckout);
        route("GET", "api/v1/suggestion/suggestions", this::suggestions);
        route("GET", "api/v1/suggestion/nearByLocations", this::nearbyLocations);
        route("GET", "api/v1/suggestion/orderHistory", this::suggestionOrderHistory);
        route("GET", "api/v1/parking/session", this::currentParking);
        route("POST", "api/v1/parking/session", this::quoteParking);
        route("GET", "api/v1/parking/points", this::parkingPoints);
        route("GET", "api/v1/parking/info", this::parkingInfo);
        route("PUT", "api/v1/parking/{id}/checkout", this::checkoutParking);
        route("PUT", "api/v1/parking/{id}/extend", this::extendParking);
        route("PUT", "api/v1/parking/{id}/stop", this::stopParking);
        route("GET", "api/v1/garage/processTicket", this::processGarageTicket);

        route("GET", "api/v1/fuel/fuelstations", this::fuelStations);
        route("POST", "api/v1/fuel/refuellings", this::prepareRefuelling);
        route("DELETE", "api/v1/fuel/refuellings", this::deleteRefuelling);
        route("GET", "api/v1/fuel/refuellings/{id}", this::refuelling);
        route("POST", "api/v1/payment/pay", this::pay);

        route("GET", "images/merchants/{name}", this::merchantPhoto);
        route("GET", "api/v1/catalog/merchants", this::merchants);
        route("GET", "api/v1/catalog/merchant/{id}", this::merchantDetail);
        route("GET", "api/v1/catalog/merchant/{id}/status", this::merchantStatus);
        route("GET", "api/v1/catalog/products", this::products);
        route("GET", "api/v1/catalog/product/{id}", this::product);
        route("GET", "api/v1/suggestion/autoSuggest", this::citySuggestions);
        route("GET", "api/v1/offers/static/merchants/{id}", this::offerMerchants);
        route("GET", "api/v1/merchant/checkin/{id}/status", this::checkInStatus);
        route("PUT", "api/v1/merchant/checkin/{id}", this::checkIn);
        route("DELETE", "api/v1/merchant/checkin/{id}", this::checkOut);
        route("PUT", "api/v1/cart/items/{id}", this::updateCartItem);
        route("DELETE", "api/v1/cart/items/{id}", this::removeCartItem);
        // This has the same segment count as cart/checkout, yet checkout still wins because route
        // sorts literal paths first.
        route("POST", "api/v1/cart/{productId}", this::addToCart);
        route("GET", "shop/{name}", this::webShop);
        route("GET", "info/product/{id}", this::productPage);
        route("GET", "videos/{name}", this::video);

        // Wallet and payments
        route("POST", "api/v1/wallet/create", this::createWallet);
        route("POST", "api/v1/wallet/migratetovias", this::migrateWallet);
        route("POST", "api/v1/wallet/identification", this::uploadDocuments);
        route("POST", "api/v1/wallet/mandate", this::mandate);
        route("POST", "api/v1/wallet/signmandate", this::signMandate);
        route("GET", "api/v1/wallet/account", this::walletSettings);
        route("POST", "api/v1/wallet/account", this::updateWalletSettings);
        route("POST", "api/v1/wallet/verify", this::verifyWalletTransaction);
        route("POST", "api/v1/wallet/pay/friend", this::payFriend);
        route("POST", "api/v1/wallet/withdraw", this::withdraw);
        route("POST", "api/v1/wallet/charge", this::charge);
        route("POST", "api/v1/wallet/charge/card", this::chargeByCard);
        route("GET", "api/v1/payment/braintree/data", this::braintreeData);
        route("GET", "api/v1/payment/ideal/issuers", this::idealIssuers);
        route("GET", "api/v1/payment/status/{id}", this::paymentStatus);
        route("POST", "api/v1/order/external", this::externalOrder);
        // Cinema, events and tickets
        route("GET", "api/v1/movie/list", this::movieList);
        route("GET", "api/v1/movie/all", this::movieShows);
        route("GET", "api/v1/movie/{id}", this::movie);
        route("GET", "api/v1/events", this::events);
        route("GET", "api/v1/events/{id}", this::eventById);
        route("POST", "api/v1/events/discount", this::eventDiscount);
        route("GET", "api/v1/tickets/{id}", this::ticketById);
        route("POST", "api/v1/tickets/{id}", this::useTicket);
        route("POST", "api/v1/cart/fulfillment/group/update", this::selectFulfillment);
        route("POST", "api/v1/cart/fulfillment/group", this::fillFulfillment);
        route("GET", "api/v1/cart/fulfillment/option/{id}", this::fulfillmentOption);
        route("POST", "api/v1/cart/checkout", this::checkout);
        route("DELETE", "api/v1/cart/checkout/cancel/{id}", this::cancelCheckout);
        // Runs last because it needs the catalogue's merchants, movies and events, and it appends
        // to the catalogue's categories and products.
        loadTicketProducts();
    }

    public static void main(String[] args) throws IOException {
        // The port comes from the first argument, or 8080 without one. 0 lets the system choose a
        // free port.
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        // Printed after start, so the address already carries the bound port.
        System.out.println(server.getBaseUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        http.stop(0);
    }

    public String getBaseUrl() {
        // The api/v1 root that the app's DAOs are pointed at. merchantOut derives the photo
        // address from it by swapping the last segment.
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/";
    }

    /**
     * The last code sent to an e-mail address or phone number (login PIN, verification code), or
     * null when none was sent.
     */
    public synchronized String getSentCode(String recipient) {
        // Lower-cased just as send stored it, so the case of the recipient does not matter.
        return sentCodes.get(recipient.toLowerCase());
    }

    /**
     * The last link sent with a code (the app's callback URL followed by the code), or null.
     */
    public synchronized String getSentLink(String recipient) {
        return sentLinks.get(recipient.toLowerCase());
    }

    /**
     * What Facebook answers for an access token: the e-mail address of its user. The token
     * grant takes only tokens known here.
     */
    public synchronized void addFacebookUser(String accessToken, String email) {
        facebookUsers.put(accessToken, email);
    }

    /**
     * The push token registered for a device, or null.
     */
    public synchronized String getPushToken(String deviceId) {
        return pushRegistrations.get(deviceId);
    }

    /**
     * An existing account with a verified e-mail address (and phone, when given) and a wallet.
     * Returns the account id.
     */
    public synchronized String addUser(String email, String mobilePhone, String firstName, String lastName) {
        // newAccount already puts the account into accounts, so it can log in at once through
        // requestPIN and the password grant.
        Account account = newAccount(false);
        account.email = email;
        account.mobilePhone = mobilePhone;
        account.firstName = firstName;
        account.lastName = lastName;
        account.customerEmailStatus = email == null ? "UNKNOWN" : "VERIFIED";
        account.customerPhoneStatus = mobilePhone == null ? "UNKNOWN" : "VERIFIED";
        // The wallet id is "W" plus the account id, and walletAccounts keys this wallet's settings
        // by that id. The loading number is ten random digits.
        account.wallet = new Wallet("W" + account.id, code(10));
        return account.id;
    }

    /**
     * A loyalty card (no template, no images) of the account with the given id, last in its list.
     * Returns the card id.
     */
    public synchronized long addLoyaltyCard(String accountId, String title, String barcode) {
        // The id comes from the shared counter and is stored as a number. findLoyaltyCard compares
        // its text form with the path segment.
        ObjectNode card = MAPPER.createObjectNode().put("id", nextId++).put("title", title).put("barcode", barcode);
        accounts.get(accountId).loyaltyCards.add(card);
        return card.get("id").asLong();
    }

    /**
     * The account with this e-mail address or phone number as GET user sends it, or null.
     */
    public synchronized JsonNode getUser(String username) {
        Account account = findAccount(username);
        // Jackson serialises the Account's public fields and skips the @JsonIgnore ones, so the
        // result matches the body of the user endpoint.
        return account == null ? null : MAPPER.valueToTree(account);
    }

    /**
     * The profile picture of an existing account (its address), as a sign-in with a social
     * account brings one.
     */
    public synchronized void setUserImage(String email, String imageUrl) {
        findAccount(email).image = imageUrl;
    }

    /**
     * The gender an account gave in its profile (as the profile screen stores it, e.g. "VROUW").
     */
    public synchronized void setUserGender(String email, String gender) {
        findAccount(email).gender = gender;
    }

    /**
     * Versions (version codes) the version check answers from: below minimum the update is
     * forced, below latest it is offered.
     */
    public synchronized void setAppVersions(int minimum, int latest) {
        minimumVersion = minimum;
        latestVersion = latest;
    }

    /**
     * Ends the app (or lets it run again) in the configuration's flag, as when another app replaces it.
     */
    public synchronized void setEndOfApp(boolean ended) {
        ((ObjectNode) catalog.path("configuration").path("clientConfiguration")).put("feature.endOfMyOrderApp", ended ? "1" : "0");
    }

    /**
     * Lets every access token issued so far run out, as time would; refresh tokens stay valid.
     */
    public synchronized void expireAccessTokens() {
        for (Token token : accessTokens.values()) {
            // An expiry of 0 lies before any current time, so authenticate and the exchange_token
            // grant reject these tokens. The refresh_token grant ignores expiry and still issues a
            // new pair.
            token.expiresAt = 0;
        }
    }

    /**
     * The merchants the account with this e-mail address is checked in at (by beacon).
     */
    public synchronized Set<String> getCheckedInMerchants(String email) {
        // Returns a copy, so the caller cannot change the account's own set.
        return new LinkedHashSet<>(findAccount(email).checkedInMerchants);
    }

    /**
     * A bank transfer to the wallet of the account with this e-mail address, booked at once.
     */
    public synchronized void depositToWallet(String email, long cents) {
        // Booked straight to the balance. No transaction is recorded, and the year limit is not
        // charged.
        findAccount(email).wallet.balance += cents;
    }

    /**
     * A car enters a garage of the catalogue at the given time: the entry machine issues a
     * ticket, whose barcode is returned.
     */
    public synchronized String enterGarage(String locationId, long entryTime) {
        // A barcode of twelve random digits. processGarageTicket needs this barcode and the
        // garage's id together.
        String barcode = code(12);
        garageTickets.put(barcode, new GarageTicket(find(catalog.path("parking").path("garages"), locationId, "GarageNotFoundError"), entryTime));
        return barcode;
    }

    /**
     * Tickets bought at the box office by the account with this e-mail address: quantity tickets
     * of a show time or event price type (as movie/all and events/{id} send their ids), as one
     * paid order. Returns the order id.
     */
    public synchronized String addTickets(String email, String productId, int quantity) {
        String orderId = "O" + nextId++;
        // Issues the tickets directly under this order id. No order enters the account's history
        // and no payment is made.
        issueTickets(findAccount(email), orderId, productId, quantity);
        return orderId;
    }

    /**
     * Routes with fewer placeholders are tried first, so a literal path (cart/checkout) wins over
     * a pattern of the same length (cart/{productId}) whatever the order of registration.
     */
    private void route(String method, String pattern, Handler handler) {
        // List.sort is stable, so routes with the same number of placeholders keep their
        // registration order. Example: api/v1/cart/checkout has 0 placeholders and
        // api/v1/cart/{productId} has 1, so a POST to cart/checkout reaches checkout and not
        // addToCart.
        routes.add(new Route(method, pattern, handler));
        routes.sort(Comparator.comparingInt(route -> route.placeholders));
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The status is 200 unless the handler returns null, which becomes 204 with no body.
        int status = 200;
        Object body;
        try {
            // Every handler runs under this lock, the same lock the public synchronized methods
            // take, so no two requests change the state at the same time.
            synchronized (this) {
                body = dispatch(exchange);
            }
            if (body == null) {
                status = 204;
            }
        } catch (ApiError e) {
            status = e.status;
            body = error(e.type, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error("InternalServerError", String.valueOf(e));
        }
        // The body's type picks the encoding. Bytes go out as they are (images, videos), a String
        // is an HTML page, and anything else (nodes, lists, Account) is written by Jackson.
        boolean page = body instanceof String;
        byte[] bytes = body == null ? null : body instanceof byte[] ? (byte[]) body
                : page ? ((String) body).getBytes(StandardCharsets.UTF_8) : MAPPER.writeValueAsBytes(body);
        // Binary bodies get a type sniffed from their first bytes and no charset. Text and JSON
        // are declared as UTF-8.
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? imageType(bytes)
                : (page ? "text/html" : "application/json") + "; charset=utf-8");
        // A length of -1 tells HttpExchange there is no body, which a 204 needs.
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
        // Closing the exchange ends the response. Every path reaches this line, error answers
        // included.
        exchange.close();
    }

    private Object dispatch(HttpExchange exchange) throws IOException {
        // Leading and trailing slashes are stripped, so /api/v1/user/ and api/v1/user give the
        // same segments. The raw path keeps its escapes until Route.match decodes the
        // placeholders.
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        String[] segments = path.split("/");
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = route.match(segments);
            if (params == null) {
                continue;
            }
            // A route with this path but another method does not stop the search. Only when no
            // route matches both path and method does the answer become 405 instead of 404.
            pathKnown = true;
            if (route.method.equals(exchange.getRequestMethod())) {
                Call call = new Call(exchange, params);
                // Only api/v1 paths are authenticated, and only after the method has matched, so a
                // stale token on an unknown path still gets a 404.
                if (path.startsWith("api/v1/")) {
                    call.account = authenticate(exchange.getRequestHeaders().getFirst("X-Authorization"));
                }
                return route.handler.handle(call);
            }
        }
        if (pathKnown) {
            throw new ApiError(405, "MethodNotAllowedError", exchange.getRequestMethod() + " is not allowed on " + path);
        }
        throw new ApiError(404, "NotFoundError", "No such endpoint: " + path);
    }

    /**
     * No header: the request is anonymous (null). A header with an unknown or expired token: 401.
     */
    private Account authenticate(String header) {
        // A request without the header runs anonymously. Handlers that need a user then answer 403
        // through requireAccount.
        if (header == null) {
            return null;
        }
        // Only the Bearer scheme is accepted. Any other header counts as an unknown token.
        Token token = header.startsWith("Bearer ") ? accessTokens.get(header.substring(7).trim()) : null;
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw new ApiError(401, "InvalidTokenError", "The access token is invalid or has expired");
        }
        return accounts.get(token.accountId);
    }

    /**
     * The caller's account, or for a request without a token an empty anonymous one that is not
     * kept.
     */
    private Account session(Call call) {
        return call.account != null ? call.account : new Account(null, true);
    }

    private Account requireAccount(Call call) {
        // Device accounts from the password grant carry a token and pass this check. Handlers that
        // need a real user test the anonymous flag separately.
        if (call.account == null) {
            throw new ApiError(403, "AuthenticationRequiredError", "This request needs an access token");
        }
        return call.account;
    }

    private Account newAccount(boolean anonymous) {
        // The id comes from the shared counter, and Account derives its customerId, "C" plus the
        // id, from it.
        Account account = new Account(String.valueOf(nextId++), anonymous);
        accounts.put(account.id, account);
        return account;
    }

    private Account findAccount(String username) {
        // Anonymous accounts never match. The e-mail address is compared without case and the
        // phone number exactly, and the oldest matching account wins.
        for (Account account : accounts.values()) {
            if (!account.anonymous && (username.equalsIgnoreCase(String.valueOf(account.email))
                    || username.equals(account.mobilePhone))) {
                return account;
            }
        }
        return null;
    }

    private Object token(Call call) {
        // The body is an OAuth-style url-encoded form. client_id must be present, but its value is
        // not checked.
        Map<String, String> form = call.form();
        String grantType = form.get("grant_type");
        if (isEmpty(form.get("client_id"))) {
            throw new ApiError(400, "InvalidClientError", "client_id is missing");
        }
        Account account;
        if ("password".equals(grantType)) {
            String username = form.get("username");
            // No user name and no password: the device's anonymous account, made on first use and
            // reused afterwards.
            if (username == null && form.get("password") == null) {
                String deviceId = required(form, "deviceId");
                account = anonymousByDevice.get(deviceId);
                if (account == null) {
                    account = newAccount(true);
                    anonymousByDevice.put(deviceId, account);
                }
            } else {
                // A missing user, a PIN never requested and a wrong PIN all end in the same 400.
                account = username == null ? null : findAccount(username);
                String pin = account == null ? null : loginPins.get(account.id);
                if (pin == null || !pin.equals(form.get("password"))) {
                    throw new ApiError(400, "InvalidGrantError", "Wrong user name or code");
                }
                // The PIN is consumed, so a second login needs a new one.
                loginPins.remove(account.id);
            }
        } else if ("exchange_token".equals(grantType)) {
            // Exchanges a live access token for a new pair on the same account. The old token
            // stays valid. String.valueOf turns a missing field into "null", which never matches a
            // token.
            Token session = accessTokens.get(String.valueOf(form.get("blc_token")));
            if (session == null || session.expiresAt < System.currentTimeMillis()) {
                throw new ApiError(400, "InvalidGrantError", "The session is invalid or has expired");
            }
            account = accounts.get(session.accountId);
        } else if ("facebook_user".equals(grantType)) {
            String email = facebookUsers.get(String.valueOf(form.get("facebook_access_token")));
            if (email == null) {
                throw new ApiError(400, "InvalidGrantError", "Facebook does not know this access token");
            }
            // A Facebook user who has no account here gets one, with the e-mail address counted as
            // verified.
            account = findAccount(email);
            if (account == null) {
                account = newAccount(false);
                account.email = email;
                account.customerEmailStatus = "VERIFIED";
            }
        } else if ("refresh_token".equals(grantType)) {
            // Removing the refresh token makes it single-use. The access token issued with it is
            // revoked as well.
            Token old = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (old == null) {
                throw new ApiError(400, "InvalidGrantError", "The refresh token is invalid");
            }
            accessTokens.remove(old.accessToken);
            account = accounts.get(old.accountId);
        } else {
            throw new ApiError(400, "UnsupportedGrantTypeError", "Unsupported grant_type: " + grantType);
        }
        // Every grant ends here with a fresh pair of 32-digit tokens.
        Token token = issueToken(account);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("access_token", token.accessToken);
        result.put("refresh_token", token.refreshToken);
        result.put("token_type", "bearer");
        result.put("expires_in", TOKEN_LIFETIME_SECONDS);
        return result;
    }

    private Object requestPin(Call call) throws IOException {
        // The user name is an e-mail address or a phone number, compared as findAccount does.
        String username = required(call.json(), "username");
        Account account = findAccount(username);
        if (account == null) {
            throw new ApiError(404, "UserNotFoundError", "No account is known for " + username);
        }
        // Six random digits. The new PIN replaces any PIN requested earlier for this account.
        String pin = code(6);
        loginPins.put(account.id, pin);
        // Stored under the user name as it was sent. Without callbackUrl the link is just the
        // code, because asText of a missing node is empty.
        send(username, call.json().path("callbackUrl").asText(), pin);
        return MAPPER.createObjectNode();
    }

    private Object logout(Call call) throws IOException {
        // An unknown or missing refresh token is ignored. The answer is always 204.
        Token token = refreshTokens.remove(call.json().path("refreshToken").asText());
        if (token != null) {
            accessTokens.remove(token.accessToken);
        }
        return null;
    }

    private Object sdkVersion(Call call) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("minimumVersion", minimumVersion);
        result.put("latestVersion", latestVersion);
        return result;
    }

    /**
     * Path checkVersion/ANDROID/{appName}-{versionCode}; the update links to the store entry of
     * the package query parameter.
     */
    private Object checkVersion(Call call) {
        String app = call.param("app");
        int versionCode;
        try {
            // Takes the digits after the last dash, so "shop-412" gives 412. With no dash,
            // lastIndexOf is -1 and the whole segment must be a number.
            versionCode = Integer.parseInt(app.substring(app.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "BadRequestError", "Expected <appName>-<versionCode>, got " + app);
        }
        String storeUrl = "market://details?id=" + required(call.query, "package");
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode options = result.putArray("options");
        // Example with minimum 400 and latest 420: version 399 must update (Update or Close), 412
        // is offered the update (Update or Later), and 420 or above is up to date with no options.
        if (versionCode < minimumVersion) {
            result.put("message", "This version is no longer supported. Please update the app.");
            options.addObject().put("message", "Update").put("url", storeUrl);
            options.addObject().put("message", "Close").put("action", "close");
        } else if (versionCode < latestVersion) {
            result.put("message", "A new version of the app is available.");
            options.addObject().put("message", "Update").put("url", storeUrl);
            options.addObject().put("message", "Later").put("action", "later");
        } else {
            result.put("message", "The app is up to date.");
        }
        return result;
    }

    private Object configuration(Call call) {
        // Returns the live node, so a change made by setEndOfApp shows in the next answer.
        return catalog.get("configuration");
    }

    private Object user(Call call) {
        return session(call);
    }

    /**
     * Name, gender and date of birth; the e-mail address and phone number change only through
     * their verification.
     */
    private Object updateUser(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        // A field left out of the body keeps its value, since asText with a default returns that
        // default for a missing node.
        account.firstName = body.path("firstName").asText(account.firstName);
        account.lastName = body.path("lastName").asText(account.lastName);
        account.gender = body.path("gender").asText(account.gender);
        account.dateOfBirth = body.path("dateOfBirth").asText(account.dateOfBirth);
        return account;
    }

    private Object addAddress(Call call) throws IOException {
        Account account = requireAccount(call);
        // The id is "A" plus the counter. fillAddress checks the body before the address joins the
        // list, so a rejected body leaves the list unchanged.
        ObjectNode address = MAPPER.createObjectNode().put("id", "A" + nextId++);
        account.addresses.add(fillAddress(address, call.json()));
        return account;
    }

    private Object updateAddress(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        // fillAddress overwrites street, city and addition, so fields left out of an update are
        // cleared to null rather than kept.
        fillAddress(findIn(account.addresses, required(body, "id"), "AddressNotFoundError"), body);
        return account;
    }

    private Object deleteAddress(Call call) {
        Account account = requireAccount(call);
        account.addresses.remove(findIn(account.addresses, call.param("id"), "AddressNotFoundError"));
        return account;
    }

    private static ObjectNode fillAddress(ObjectNode address, JsonNode body) {
        // Post code and number are required. The other fields become JSON null when absent.
        address.put("postCode", required(body, "postCode"));
        address.put("number", required(body, "number"));
        for (String field : new String[]{"street", "city", "addition"}) {
            address.put(field, body.path(field).asText(null));
        }
        return address;
    }

    /**
     * The street and place of a post code (with or without its space) from the catalogue, when
     * the house number is one of that post code's.
     */
    private Object searchAddress(Call call) {
        // Spaces are dropped and letters capitalised, so "1234 ab" and "1234AB" match the same
        // catalogue entry.
        String postCode = required(call.query, "postCode").replace(" ", "").toUpperCase();
        String number = required(call.query, "houseNumber");
        // Parsed again as a number for the range test, so a non-numeric house number is a 400,
        // while the text form goes back in the answer as sent.
        int house = intParam(call.query, "houseNumber", 0);
        for (JsonNode entry : catalog.get("postcodes")) {
            // The entry's numbers form an inclusive range [first, last]. With [1, 40], house 12 is
            // found and house 41 gives a 404.
            if (entry.path("postCode").asText().replace(" ", "").equals(postCode)
                    && house >= entry.path("numbers").path(0).asInt() && house <= entry.path("numbers").path(1).asInt()) {
                ObjectNode result = MAPPER.createObjectNode();
                result.put("street", entry.path("street").asText());
                result.put("number", number);
                result.put("postCode", entry.path("postCode").asText());
                result.put("place", entry.path("place").asText());
                return result;
            }
        }
        throw new ApiError(404, "AddressNotFoundError", "No address at " + postCode + " " + number);
    }

    private Object addLicensePlate(Call call) throws IOException {
        Account account = requireAccount(call);
        // Checks for duplicates before the plate is stored. The id is a bare counter value, stored
        // as a number.
        String plate = licensePlate(account, call.json(), null);
        account.licensePlates.add(MAPPER.createObjectNode().put("id", nextId++).put("licensePlate", plate));
        return account;
    }

    private Object updateLicensePlate(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        // The plate being edited is excluded from the duplicate check, so saving it unchanged is
        // not refused.
        ObjectNode plate = findIn(account.licensePlates, required(body, "id"), "LicensePlateNotFoundError");
        plate.put("licensePlate", licensePlate(account, body, plate));
        return account;
    }

    private Object deleteLicensePlate(Call call) {
        Account account = requireAccount(call);
        account.licensePlates.remove(findIn(account.licensePlates, call.param("id"), "LicensePlateNotFoundError"));
        return account;
    }

    /**
     * The plate of the body in capitals; an account holds each plate once, dashes and spaces
     * aside.
     */
    private static String licensePlate(Account account, JsonNode body, ObjectNode except) {
        // Example: with "AB-12-CD" already stored, "ab 12cd" becomes "AB 12CD", which equals the
        // stored plate once dashes and spaces are removed, so it is refused.
        String plate = required(body, "licensePlate").trim().toUpperCase();
        for (ObjectNode other : account.licensePlates) {
            if (other != except && other.path("licensePlate").asText().replaceAll("[- ]", "").equals(plate.replaceAll("[- ]", ""))) {
                throw new ApiError(400, "LicensePlateAlreadyExistsError", plate + " is already one of your licence plates");
            }
        }
        return plate;
    }

    private static ObjectNode findIn(List<ObjectNode> list, String id, String errorType) {
        for (ObjectNode node : list) {
            // Ids are compared as text, so a numeric id matches its path segment.
            if (node.path("id").asText().equals(id)) {
                return node;
            }
        }
        throw new ApiError(404, errorType, "Unknown id " + id);
    }

    private Object subscribeNewsletter(Call call) {
        requireAccount(call).newsletter = true;
        return null;
    }

    private Object unsubscribeNewsletter(Call call) {
        requireAccount(call).newsletter = false;
        return null;
    }

    private Object wallet(Call call) {
        Account account = session(call);
        // Finished refuellings are settled first, so their discounts are already in the balance
        // that is sent.
        settleRefuellings(account);
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode wallets = result.putArray("wallets");
        if (account.wallet != null) {
            // The wallet level is recomputed from the profile and documents on every read.
            updateWalletLevel(account);
            ObjectNode wallet = MAPPER.valueToTree(account.wallet);
            // The remaining limit in cents: the level's yearLimit minus what was charged this
            // year.
            long remaining = kycLevel(account.wallet.kycLevel).path("yearLimit").asLong() - account.wallet.chargedThisYear;
            wallet.put("remainingYearLimit", remaining);
            wallet.put("remainingWeekLimit", remaining);
            wallets.add(wallet);
        }
        // The level definitions are sent even when the account has no wallet.
        result.set("kycLevels", catalog.get("kycLevels"));
        return result;
    }

    /**
     * All merchant types in display order, each with the number of merchants of that type; the
     * location only has to be well formed.
     */
    private Object merchantTypes(Call call) {
        if (call.query.get("location") != null) {
            // The location is only checked for form. A malformed one is a 400, and a good one
            // changes nothing.
            latLng(call.query.get("location"));
        }
        List<JsonNode> types = new ArrayList<>();
        catalog.get("merchantTypes").forEach(types::add);
        // Types without displayOrder count as 0 and so come first.
        types.sort(Comparator.comparingInt(type -> type.path("displayOrder").asInt()));
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode list = result.putArray("merchantTypes");
        for (JsonNode type : types) {
            int count = 0;
            for (JsonNode merchant : catalog.get("merchants")) {
                if (merchant.path("type").asText().equals(type.path("id").asText())) {
                    count++;
                }
            }
            // Works on a copy, so the count never lands in the catalogue.
            list.add(((ObjectNode) type.deepCopy()).put("count", count));
        }
        return result;
    }

    /**
     * Merchants inside the box from startRange (one corner) to endRange (the opposite corner),
     * optionally of the given types. Up to maxResults merchants are sent as they are; more are
     * grouped on a grid of at most maxResults cells, a cell holding one merchant sending that
     * merchant and a fuller cell a cluster with the count and the mean position.
     */
    private Object merchantClusters(Call call) {
        // Each range is "latitude,longitude". The box is built from the minimum and maximum of
        // each coordinate, so either pair of opposite corners works.
        double[] start = latLng(required(call.query, "startRange"));
        double[] end = latLng(required(call.query, "endRange"));
        int maxResults = intParam(call.query, "maxResults", 25);
        if (maxResults < 1) {
            throw new ApiError(400, "BadRequestError", "maxResults must be at least 1");
        }
        String typeIds = call.query.get("merchantTypeIds");
        Set<String> types = new LinkedHashSet<>();
        if (!isEmpty(typeIds)) {
            for (String id : typeIds.split(",")) {
                types.add(id.trim());
            }
        }
        double south = Math.min(start[0], end[0]);
        double north = Math.max(start[0], end[0]);
        double west = Math.min(start[1], end[1]);
        double east = Math.max(start[1], end[1]);
        List<JsonNode> inside = new ArrayList<>();
        for (JsonNode merchant : catalog.get("merchants")) {
            double[] position = latLng(merchant.path("address").path("location").asText());
            if (position[0] >= south && position[0] <= north && position[1] >= west && position[1] <= east
                    && (types.isEmpty() || types.contains(merchant.path("type").asText()))) {
                inside.add(merchant);
            }
        }
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode merchants = result.putArray("merchants");
        ArrayNode clusters = result.putArray("clusters");
        if (inside.size() <= maxResults) {
            for (JsonNode merchant : inside) {
                merchants.add(merchantOut(merchant, false, false, true));
            }
            return result;
        }
        // The grid has side × side cells, where side is the floor of the square root. maxResults
        // 25 gives a 5 × 5 grid, and 10 gives 3 × 3.
        int side = (int) Math.floor(Math.sqrt(maxResults));
        Map<Integer, List<JsonNode>> cells = new LinkedHashMap<>();
        for (JsonNode merchant : inside) {
            double[] position = latLng(merchant.path("address").path("location").asText());
            // The row is the merchant's fraction of the box height times side, truncated. The min
            // keeps merchants on the northern or eastern edge, whose fraction is exactly 1, inside
            // the last cell. Example: south 52.0, north 52.5, side 5: latitude 52.37 gives 0.74 ×
            // 5 = 3.7, so row 3.
            int row = Math.min(side - 1, (int) ((position[0] - south) / (north - south) * side));
            int column = Math.min(side - 1, (int) ((position[1] - west) / (east - west) * side));
            // Cells are numbered row × side + column and kept in the order their first merchant
            // was seen.
            cells.computeIfAbsent(row * side + column, key -> new ArrayList<>()).add(merchant);
        }
        for (List<JsonNode> cell : cells.values()) {
            if (cell.size() == 1) {
                merchants.add(merchantOut(cell.get(0), false, false, true));
                continue;
            }
            double latitude = 0;
            double longitude = 0;
            for (JsonNode merchant : cell) {
                double[] position = latLng(merchant.path("address").path("location").asText());
                // Each coordinate is divided by the cell size as it is added, so the sums end up
                // as the mean.
                latitude += position[0] / cell.size();
                longitude += position[1] / cell.size();
            }
            // Cluster positions go out as strings.
            clusters.addObject()
                    .put("count", cell.size())
                    .put("latitude", String.valueOf(latitude))
                    .put("longitude", String.valueOf(longitude));
        }
        return result;
    }

    private Object favourites(Call call) {
        return favouritesOf(session(call));
    }

    private Object addFavouriteMerchant(Call call) {
        Account account = requireAccount(call);
        // The merchant must exist. The set ignores a second add of the same merchant.
        account.favouriteMerchants.add(find("merchants", call.param("id"), "MerchantNotFoundError").get("id").asText());
        return favouritesOf(account);
    }

    private Object removeFavouriteMerchant(Call call) {
        Account account = requireAccount(call);
        // Removing an id that is not a favourite changes nothing.
        account.favouriteMerchants.remove(call.param("id"));
        return favouritesOf(account);
    }

    private Object addFavouriteProduct(Call call) {
        Account account = requireAccount(call);
        JsonNode product = find("products", call.param("id"), "ProductNotFoundError");
        // merchantId is optional and, when sent, only has to agree with the product's own
        // merchant.
        String merchantId = call.query.get("merchantId");
        if (merchantId != null && !merchantId.equals(product.path("merchantId").asText())) {
            throw new ApiError(400, "BadRequestError", "Product " + call.param("id") + " is not sold by merchant " + merchantId);
        }
        account.favouriteProducts.add(product.get("id").asText());
        return favouritesOf(account);
    }

    private Object removeFavouriteProduct(Call call) {
        Account account = requireAccount(call);
        account.favouriteProducts.remove(call.param("id"));
        return favouritesOf(account);
    }

    private ObjectNode favouritesOf(Account account) {
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode merchants = result.putArray("merchants");
        for (String id : account.favouriteMerchants) {
            // Favourites are resolved against the catalogue on every read, so the answer always
            // carries the current catalogue entries.
            merchants.add(merchantOut(find("merchants", id, "MerchantNotFoundError"), false, false, true));
        }
        ArrayNode products = result.putArray("products");
        for (String id : account.favouriteProducts) {
            products.add(find("products", id, "ProductNotFoundError"));
        }
        return result;
    }

    /** The caller's tickets that are not used yet. */
    private Object tickets(Call call) {
        List<ObjectNode> tickets = new ArrayList<>();
        // These are the same ticket nodes the account holds, so a ticket that useTicket marks
        // drops out of the next list.
        for (ObjectNode ticket : session(call).tickets) {
            if (!ticket.path("used").asBoolean()) {
                tickets.add(ticket);
            }
        }
        return tickets;
    }

    /**
     * The account's orders that match the filters, newest first, from offset, at most limit
     * (default 20) of them.
     */
    private Object orderHistory(Call call) {
        List<ObjectNode> orders = matchingOrders(session(call), call.query);
        int offset = intParam(call.query, "offset", 0);
        int limit = intParam(call.query, "limit", 20);
        // Rejected before paging, because subList would throw on negative bounds.
        if (offset < 0 || limit < 1) {
            throw new ApiError(400, "BadRequestError", "offset must be 0 or more and limit 1 or more");
        }
        // An offset past the end gives an empty list. Example: with 45 orders, offset 40 and limit
        // 20 give orders 40 to 44.
        return orders.subList(Math.min(offset, orders.size()), Math.min(offset + limit, orders.size()));
    }

    // Transaction history: orders recorded for an account, the filters they offer, e-mailed reports.

    private static final Map<String, String> ORDER_STATUS_TEXTS = Map.of("SUBMITTED", "Betaald", "PENDING", "In behandeling",
            "REFUNDED", "Terugbetaald", "CANCELLED", "Geannuleerd", "FAILED", "Mislukt");
    /**
     * The last report per lower-cased e-mail address, as getSentReport reads it.
     */
    private final Map<String, List<String>> sentReports = new HashMap<>();

    /**
     * Records an order of the account as a completed checkout would: the catalogue products (one id
     * per unit bought, all of one merchant) at their catalogue prices, paid from the wallet, with a
     * status code (SUBMITTED, PENDING, REFUNDED, CANCELLED, FAILED), the time it was placed and,
     * when not null, the licence plate given at checkout. Returns the order id.
     */
    public synchronized String addOrder(String accountId, long creationDate, String statusCode, String licensePlate, String... productIds) {
        Map<String, Integer> quantities = new LinkedHashMap<>();
        // Repeated ids count units, in order of first appearance: (p1, p2, p1) gives p1 × 2 and p2
        // × 1.
        for (String productId : productIds) {
            quantities.merge(productId, 1, Integer::sum);
        }
        // The merchant is taken from the first product, and every later product must match it.
        // Otherwise the call fails with IllegalArgumentException, since no request is involved to
        // answer.
        String merchantId = find("products", productIds[0], "ProductNotFoundError").path("merchantId").asText();
        JsonNode merchant = find("merchants", merchantId, "MerchantNotFoundError");
        // The merchant's type becomes the order's merchantTypeId, which the history's type filter
        // matches.
        ObjectNode order = newOrder(accountId, creationDate, statusCode, merchant.path("type").asText());
        order.put("merchantId", merchantId);
        order.putObject("location").put("id", merchantId).put("name", merchant.path("name").asText()).put("clickable", true)
                .put("address", streetAddress(merchant.path("address")));
        BigDecimal retail = BigDecimal.ZERO;
        BigDecimal sale = BigDecimal.ZERO;
        ArrayNode items = order.putArray("orderItems");
        for (Map.Entry<String, Integer> line : quantities.entrySet()) {
            JsonNode product = find("products", line.getKey(), "ProductNotFoundError");
            if (!merchantId.equals(product.path("merchantId").asText())) {
                throw new IllegalArgumentException("Product " + line.getKey() + " is not sold by merchant " + merchantId);
            }
            BigDecimal unitRetail = product.path("retailPrice").path("amount").decimalValue();
            BigDecimal unitSale = product.path("salePrice").path("amount").decimalValue();
            ObjectNode item = items.addObject().put("productId", line.getKey()).put("name", product.path("name").asText())
                    .put("categoryId", product.path("categoryId").asText()).put("quantity", line.getValue());
            item.set("retailPrice", price(unitRetail));
            item.set("salePrice", price(unitSale));
            // The discount per unit is the retail price minus the sale price.
            item.set("discountPrice", price(unitRetail.subtract(unitSale)));
            // Example: a product at retail 2.50 and sale 2.00, bought twice, adds 5.00 to the
            // subtotal, 1.00 to the discount and 4.00 to the total.
            retail = retail.add(unitRetail.multiply(BigDecimal.valueOf(line.getValue())));
            sale = sale.add(unitSale.multiply(BigDecimal.valueOf(line.getValue())));
        }
        order.set("subTotal", price(retail));
        order.set("totalDiscount", price(retail.subtract(sale)));
        order.set("totalShipping", price(BigDecimal.ZERO));
        order.set("total", price(sale));
        // setScale(2) without a rounding mode throws for amounts with more than two decimals, so
        // catalogue prices must have at most two.
        order.putArray("paymentInfos").addObject().put("orderId", order.get("id").asInt()).put("type", "WALLET")
                .put("amount", sale.setScale(2).toPlainString()).put("currency", "EUR");
        // The plate goes into a fulfilment group, as the checkout form would store it.
        // licensePlates reads it from there for the filters.
        if (licensePlate != null) {
            order.putArray("fulfillmentGroups").addObject().put("orderId", order.get("id").asText()).put("id", "F" + nextId++)
                    .putArray("fulfillmentOptionValues").addObject().put("orderFieldId", "LICENSEPLATE")
                    .put("orderFieldLabel", "Kenteken").put("value", licensePlate);
        }
        return order.get("id").asText();
    }

    /**
     * Records a finished fuel order at a catalogue station and pump as the fuel flow would: the
     * amount the user chose (cents) was reserved, the millilitres delivered at the unit price (mils per litre) were charged with 21%
     * VAT included, and the rest goes back. Returns the order id.
     */
    public synchronized String addFuelOrder(String accountId, long creationDate, String stationId, String pumpNumber,
                                            long chosenCents, long millilitres, long unitPriceMils) {
        JsonNode station = null;
        // The last station with this id wins.
        for (JsonNode candidate : catalog.get("fuelStations")) {
            if (candidate.path("stationId").asText().equals(stationId)) {
                station = candidate;
            }
        }
        return fuelOrder(accountId, creationDate, station, pumpNumber, chosenCents, millilitres, unitPriceMils).get("id").asText();
    }

    /** The history order of a finished fuel order (see addFuelOrder). */
    private ObjectNode fuelOrder(String accountId, long creationDate, JsonNode station, String pumpNumber,
                                 long chosenCents, long millilitres, long unitPriceMils) {
        String stationId = station.path("stationId").asText();
        // Fuel orders are always SUBMITTED. Their merchantTypeId is what the history's type filter
        // and orderHistoryFilters match on.
        ObjectNode order = newOrder(accountId, creationDate, "SUBMITTED", "-23");
        // Millilitres times mils per litre gives millionths of a euro. Example: 40000 ml at 1899
        // mils gives 75,960,000, that is 75.96 euros.
        BigDecimal used = BigDecimal.valueOf(millilitres * unitPriceMils).movePointLeft(6).setScale(2, java.math.RoundingMode.HALF_UP);
        // The VAT is the gross amount in cents minus the net amount at 21%. Example: 7596 −
        // round(7596 × 100 / 121 = 6277.69) = 7596 − 6278 = 1318 cents.
        long vatCents = used.movePointRight(2).longValue() - used.movePointRight(2).multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(121), 0, java.math.RoundingMode.HALF_UP).longValue();
        order.put("merchantId", stationId);
        order.putObject("location").put("id", stationId).put("name", station.path("name").asText()).put("clickable", false)
                .put("address", streetAddress(station.path("address")));
        ArrayNode attributes = order.putArray("orderAttributes");
        attributes.addObject().put("name", "FUEL_IN_ML").put("value", String.valueOf(millilitres));
        attributes.addObject().put("name", "FUEL_UNIT_PRICE_IN_MILS").put("value", String.valueOf(unitPriceMils));
        attributes.addObject().put("name", "FUEL_VAT_IN_CENTS").put("value", String.valueOf(vatCents));
        attributes.addObject().put("name", "PUMP_NUMBER").put("value", pumpNumber);
        ObjectNode item = order.putArray("orderItems").addObject().put("name", "Brandstof").put("quantity", 1);
        item.set("retailPrice", price(used));
        item.set("salePrice", price(used));
        order.set("total", price(used));
        // The payment line shows the amount reserved, not the amount used. Example: 8000 cents
        // becomes "80.00".
        order.putArray("paymentInfos").addObject().put("orderId", order.get("id").asInt()).put("type", "WALLET")
                .put("amount", BigDecimal.valueOf(chosenCents).movePointLeft(2).toPlainString()).put("currency", "EUR");
        return order;
    }

    /**
     * The history order of a paid street parking or garage ticket (merchant type 9), made when it
     * is paid (order null) and brought up to date after an extension or a stop: the place's name
     * as its location and "Locatie" field, the licence plate, the time parked as an item of category
     * -1 ending in HH:mm-HH:mm, the transaction fee, the amount paid and where the place is.
     */
    private ObjectNode parkingOrder(ObjectNode order, String accountId, String name, String address, String licensePlate,
                                    String location, long start, long end, BigDecimal price, BigDecimal fee) {
        if (order == null) {
            // A new order is made only on the first call. Later calls rewrite the items, total and
            // payment of the same node.
            order = newOrder(accountId, start, "SUBMITTED", "9");
            order.putObject("location").put("name", name).put("clickable", false).put("address", address);
            ArrayNode values = order.putArray("fulfillmentGroups").addObject().put("orderId", order.get("id").asText())
                    .put("id", "F" + nextId++).putArray("fulfillmentOptionValues");
            if (licensePlate != null) {
                values.addObject().put("orderFieldId", "LICENSEPLATE").put("orderFieldLabel", "Kenteken").put("value", licensePlate);
            }
            values.addObject().put("orderFieldId", "-29").put("orderFieldLabel", "Locatie").put("value", name);
        }
        // Times are shown on the parking zone's clock. A session from 14:05 to 16:30 becomes
        // "Parkeren 14:05-16:30".
        java.time.format.DateTimeFormatter clock = java.time.format.DateTimeFormatter.ofPattern("HH:mm").withZone(parkingTimeZone());
        // putArray replaces any earlier items, so after an extension or a stop the order holds one
        // up-to-date set of items.
        ArrayNode items = order.putArray("orderItems");
        ObjectNode parked = items.addObject().put("name", "Parkeren " + clock.format(java.time.Instant.ofEpochMilli(start)) + "-"
                + clock.format(java.time.Instant.ofEpochMilli(end))).put("categoryId", "-1").put("quantity", 1);
        parked.set("retailPrice", price(price));
        parked.set("salePrice", price(price));
        // Garage tickets pass a fee of zero and so get no cost line.
        if (fee.signum() > 0) {
            ObjectNode costs = items.addObject().put("name", "Transactiekosten").put("quantity", 1);
            costs.set("retailPrice", price(fee));
            costs.set("salePrice", price(fee));
        }
        order.set("total", price(price.add(fee)));
        ObjectNode payment = order.putArray("paymentInfos").addObject().put("orderId", order.get("id").asInt()).put("type", "WALLET")
                .put("amount", price.add(fee).setScale(2).toPlainString()).put("currency", "EUR").put("currentPaymentStatus", "PAID");
        // Garage orders pass no location and so get no paymentLocation.
        if (!isEmpty(location)) {
            payment.put("paymentLocation", location);
        }
        return order;
    }

    /**
     * The ids of the orders in the last transaction report e-mailed to this address, or null.
     */
    public synchronized List<String> getSentReport(String email) {
        return sentReports.get(email.toLowerCase());
    }

    /** A new order of the account, placed in its history by time, newest first. */
    private ObjectNode newOrder(String accountId, long creationDate, String statusCode, String merchantTypeId) {
        // The status must be one of the five known codes. Anything else throws
        // IllegalArgumentException.
        if (!ORDER_STATUS_TEXTS.containsKey(statusCode)) {
            throw new IllegalArgumentException("Unknown status code " + statusCode);
        }
        ObjectNode order = MAPPER.createObjectNode();
        // id and orderNumber share the same counter value, and the counter moves on once.
        order.put("id", String.valueOf(nextId)).put("orderNumber", String.valueOf(nextId++)).put("creationDate", creationDate)
                .put("statusCode", statusCode).put("status", ORDER_STATUS_TEXTS.get(statusCode)).put("merchantTypeId", merchantTypeId);
        List<ObjectNode> orders = accounts.get(accountId).orders;
        int at = 0;
        // Orders are kept newest first. The loop steps past every strictly newer order, so a new
        // order with the same time as existing ones goes in front of them. Example: times 300,
        // 200, 100 plus a new 200 give 300, new 200, 200, 100.
        while (at < orders.size() && orders.get(at).path("creationDate").asLong() > creationDate) {
            at++;
        }
        orders.add(at, order);
        return order;
    }

    /**
     * The account's orders that pass every filter given: licensePlates and merchantTypeIds (comma
     * separated), fromDate and toDate (d-M-yyyy, both days included) and term (in the merchant's
     * name, an item's name or the order number, case ignored).
     */
    private List<ObjectNode> matchingOrders(Account account, Map<String, String> filters) {
        // The lists are split on commas without trimming. An order passes when any of its plates
        // is in the list.
        List<String> plates = isEmpty(filters.get("licensePlates")) ? null : java.util.Arrays.asList(filters.get("licensePlates").split(","));
        List<String> types = isEmpty(filters.get("merchantTypeIds")) ? null : java.util.Arrays.asList(filters.get("merchantTypeIds").split(","));
        long from = isEmpty(filters.get("fromDate")) ? Long.MIN_VALUE : day(filters.get("fromDate"));
        // The end is the start of the day after toDate and is exclusive, so orders placed on
        // toDate itself are included.
        long to = isEmpty(filters.get("toDate")) ? Long.MAX_VALUE : day(filters.get("toDate")) + 24 * 3600 * 1000L;
        String term = isEmpty(filters.get("term")) ? null : filters.get("term").toLowerCase();
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode order : account.orders) {
            long created = order.path("creationDate").asLong();
            // The order number is matched as it is. Digits are unaffected by lower-casing the
            // term.
            boolean termFound = term == null || order.path("location").path("name").asText().toLowerCase().contains(term)
                    || order.path("orderNumber").asText().contains(term);
            for (JsonNode item : order.path("orderItems")) {
                // The name of any item can also satisfy the term.
                termFound |= term != null && item.path("name").asText().toLowerCase().contains(term);
            }
            if ((plates == null || !java.util.Collections.disjoint(plates, licensePlates(order)))
                    && (types == null || types.contains(order.path("merchantTypeId").asText()))
                    && created >= from && created < to && termFound) {
                result.add(order);
            }
        }
        return result;
    }

    private static List<String> licensePlates(JsonNode order) {
        List<String> plates = new ArrayList<>();
        for (JsonNode group : order.path("fulfillmentGroups")) {
            for (JsonNode value : group.path("fulfillmentOptionValues")) {
                if ("LICENSEPLATE".equals(value.path("orderFieldId").asText())) {
                    plates.add(value.path("value").asText());
                }
            }
        }
        return plates;
    }

    /** The start of the day d-M-yyyy in this machine's time zone, as the app picks it. */
    private static long day(String date) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("d-M-yyyy");
        // Strict parsing refuses impossible dates, such as day 31 of a 30-day month, instead of
        // rolling them over.
        format.setLenient(false);
        try {
            // Parsed in this machine's default time zone.
            return format.parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new ApiError(400, "BadRequestError", "Expected a date as d-M-yyyy, got " + date);
        }
    }

    /**
     * What the account's orders can be filtered on: their first and last times, the licence
     * plates given in them and their merchant types (with the catalogue's names).
     */
    private Object orderHistoryFilters(Call call) {
        Account account = session(call);
        ObjectNode result = MAPPER.createObjectNode();
        Set<String> plates = new LinkedHashSet<>();
        Set<String> types = new LinkedHashSet<>();
        for (ObjectNode order : account.orders) {
            plates.addAll(licensePlates(order));
            types.add(order.path("merchantTypeId").asText());
        }
        if (!account.orders.isEmpty()) {
            // Orders are kept newest first, so the first order is the last element and the last
            // order is the first.
            result.set("firstOrderTime", account.orders.get(account.orders.size() - 1).get("creationDate"));
            result.set("lastOrderTime", account.orders.get(0).get("creationDate"));
        }
        plates.forEach(result.putArray("licensePlates")::add);
        ArrayNode merchantTypes = result.putArray("merchantTypes");
        for (JsonNode type : catalog.get("merchantTypes")) {
            // Catalogue order is kept, and types the catalogue does not know are left out.
            if (types.contains(type.path("id").asText())) {
                merchantTypes.addObject().put("id", type.path("id").asText()).put("name", type.path("name").asText());
            }
        }
        return result;
    }

    /**
     * E-mails the account a report of the chosen orders (orderIds), or of all that match the
     * filters sent except excludeOrderIds.
     */
    private Object sendOrderReport(Call call) throws IOException {
        Account account = requireAccount(call);
        // Reports go to the account's e-mail address, so an account known only by its phone number
        // cannot get one.
        if (isEmpty(account.email)) {
            throw new ApiError(400, "EmailAddressNotValidError", "The account has no e-mail address");
        }
        JsonNode body = call.json();
        List<String> report = new ArrayList<>();
        if (body.path("orderIds").size() > 0) {
            for (JsonNode id : body.path("orderIds")) {
                // Each id must be one of the caller's orders. Duplicates are kept as they were
                // sent.
                if (account.orders.stream().noneMatch(order -> order.path("id").asText().equals(id.asText()))) {
                    throw new ApiError(404, "OrderNotFoundError", "Unknown order " + id.asText());
                }
                report.add(id.asText());
            }
        } else {
            Map<String, String> filters = new HashMap<>();
            // The filters are rebuilt from the body's arrays in the form matchingOrders reads from
            // a query string.
            filters.put("licensePlates", String.join(",", texts(body.path("licensePlates"))));
            filters.put("merchantTypeIds", String.join(",", texts(body.path("merchantTypeIds"))));
            filters.put("fromDate", body.path("fromDate").asText(null));
            filters.put("toDate", body.path("toDate").asText(null));
            filters.put("term", body.path("searchTerm").asText(null));
            for (ObjectNode order : matchingOrders(account, filters)) {
                if (!texts(body.path("excludeOrderIds")).contains(order.path("id").asText())) {
                    report.add(order.path("id").asText());
                }
            }
        }
        if (report.isEmpty()) {
            throw new ApiError(400, "NoOrdersSelectedError", "No orders to report");
        }
        // A new report replaces the previous one for this address.
        sentReports.put(account.email.toLowerCase(), report);
        return null;
    }

    private static List<String> texts(JsonNode array) {
        List<String> texts = new ArrayList<>();
        array.forEach(value -> texts.add(value.asText()));
        return texts;
    }

    /** The user has shared a fuel receipt: the sharing discount applies and is not offered again. */
    private Object setSocialSharing(Call call) {
        // Only the flag is stored here.
        requireAccount(call).socialSharing = true;
        return null;
    }

    private Object cart(Call call) {
        Account account = session(call);
        if (account.cart == null) {
            account.cart = new Cart("O" + nextId++);
        }
        return cartOf(account.cart, "true".equals(call.query.get("includeProducts")));
    }

    private Object resetCart(Call call) {
        Account account = session(call);
        // The old cart is dropped, so fulfilment choices stored under its id are no longer
        // reached.
        account.cart = new Cart("O" + nextId++);
        return cartOf(account.cart, false);
    }

    /**
     * The cart as the app reads an order: per line the unit prices with the chosen option values'
     * price adjustments and the unit discount; the total and total discount over the lines; the
     * merchant as its location.
     */
    private ObjectNode cartOf(Cart cart, boolean includeProducts) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", cart.id);
        result.put("merchantId", cart.merchantId);
        result.put("merchantTypeId", cart.merchantTypeId);
        result.put("status", "IN_PROCESS");
        ArrayNode items = result.putArray("orderItems");
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        for (CartItem item : cart.items) {
            JsonNode product = find("products", item.productId, "ProductNotFoundError");
            ObjectNode line = items.addObject();
            line.put("id", item.id);
            line.put("productId", item.productId);
            line.put("name", product.path("name").asText());
            line.put("quantity", item.quantity);
            BigDecimal adjustment = BigDecimal.ZERO;
            ArrayNode options = line.putArray("options");
            for (Map.Entry<String, List<String>> option : item.options.entrySet()) {
                // Each distinct value appears once, in the order it was first chosen, with the
                // number of times it was chosen.
                for (String valueId : new LinkedHashSet<>(option.getValue())) {
                    JsonNode value = optionValue(product, option.getKey(), valueId);
                    int amount = java.util.Collections.frequency(option.getValue(), valueId);
                    options.addObject().put("optionId", option.getKey()).put("amount", amount).set("value", value);
                    // Adjustments are per unit and are added to both the sale and the retail
                    // price, so they never change the discount. Example: sale 8.00, retail 10.00
                    // and a value of +0.50 chosen twice give sale 9.00, retail 11.00 and discount
                    // 2.00. At quantity 3 the line adds 27.00 to the total and 6.00 to the
                    // discount.
                    adjustment = adjustment.add(value.path("priceAdjustment").path("amount").decimalValue().multiply(BigDecimal.valueOf(amount)));
                }
            }
            BigDecimal sale = product.path("salePrice").path("amount").decimalValue().add(adjustment);
            BigDecimal retail = product.path("retailPrice").path("amount").decimalValue().add(adjustment);
            line.set("salePrice", price(sale));
            line.set("retailPrice", price(retail));
            line.set("discountPrice", price(retail.subtract(sale)));
            if (includeProducts) {
                line.set("product", product);
            }
            total = total.add(sale.multiply(BigDecimal.valueOf(item.quantity)));
            discount = discount.add(retail.subtract(sale).multiply(BigDecimal.valueOf(item.quantity)));
        }
        result.set("total", price(total));
        result.set("totalDiscount", price(discount));
        result.set("totalShipping", price(BigDecimal.ZERO));
        result.putArray("fulfillmentMethods");
        result.putArray("fulfillmentGroups");
        // An empty cart has no merchant and so no location.
        if (cart.merchantId != null) {
            JsonNode merchant = find("merchants", cart.merchantId, "MerchantNotFoundError");
            result.putObject("location").put("id", cart.merchantId).put("name", merchant.path("name").asText())
                    .put("address", streetAddress(merchant.path("address")))
                    .put("isOpen", isOpen(merchant));
        }
        // Ticket costs and the fulfilment method's cost are added after the line totals.
        completeCart(cart, result);
        return result;
    }

    /** The "our merchants" info page: the catalogue's merchants by city, as HTML. */
    private Object ourMerchants(Call call) {
        // The TreeMap sorts the cities by name.
        Map<String, List<String>> byCity = new java.util.TreeMap<>();
        for (JsonNode merchant : catalog.get("merchants")) {
            byCity.computeIfAbsent(merchant.path("address").path("city").asText(), c -> new ArrayList<>())
                    .add(merchant.path("name").asText());
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Our merchants</h1>");
        for (Map.Entry<String, List<String>> city : byCity.entrySet()) {
            html.append("<h2>").append(city.getKey()).append("</h2><ul>");
            for (String name : city.getValue()) {
                html.append("<li>").append(name).append("</li>");
            }
            html.append("</ul>");
        }
        return html.append("</body></html>").toString();
    }

    private Object phoneLogin(Call call) throws IOException {
        JsonNode body = call.json();
        // The phone or e-mail login shares its PIN store with the password grant.
        Account account = findAccount(required(body, "userName"));
        String pin = account == null ? null : loginPins.get(account.id);
        if (pin == null || !pin.equals(body.path("pin").asText())) {
            throw new ApiError(400, "InvalidPinError", "Wrong user name or code");
        }
        // The PIN is removed, so it works only once.
        loginPins.remove(account.id);
        // A new token pair is issued, but only the access token goes back, as the session key.
        return sessionOf(account, issueToken(account).accessToken);
    }

    /**
     * A new account with an unverified e-mail address; the code to verify it is sent there. The
     * session key is an access token of the new account.
     */
    private Object register(Call call) throws IOException {
        JsonNode body = call.json();
        String email = required(body, "username").trim();
        // A loose shape test: one @ with no spaces around it, and a dot somewhere after it.
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, "EmailAddressNotValidError", email + " is not a valid e-mail address");
        }
        // Registration is refused for any address already in use, verified or not.
        if (findAccount(email) != null) {
            throw new ApiError(409, "UsernameAlreadyExistsError", "An account for " + email + " already exists");
        }
        Account account = newAccount(false);
        account.email = email;
        account.firstName = body.path("firstName").asText(null);
        account.lastName = body.path("lastName").asText(null);
        account.newsletter = body.path("newsletter").asBoolean(false);
        account.customerEmailStatus = "UNVERIFIED";
        // Accepting the payment provider's terms gives the account its wallet at once.
        if (body.path("acceptWirecard").asBoolean(false)) {
            account.wallet = new Wallet("W" + account.id, code(10));
        }
        // The address itself is also the pending user name, so verify marks it VERIFIED.
        account.pendingUsername = email;
        account.verificationCode = code(6);
        send(email, body.path("callbackUrl").asText(), account.verificationCode);
        // The caller is logged in before the address is verified.
        return sessionOf(account, issueToken(account).accessToken);
    }

    /**
     * Confirms the pending e-mail address or phone number (with none pending, the user) of the
     * account the user name (current or pending) or else the token names.
     */
    private Object verify(Call call) throws IOException {
        // The user name may be missing, in which case the token's account is used.
        Account account = verifyingAccount(call, call.json().path("username").asText());
        // A wrong code leaves the pending change and its code in place for another try.
        if (account.verificationCode == null || !account.verificationCode.equals(call.param("code"))) {
            throw new ApiError(400, "InvalidVerificationCodeError", "The verification code is not valid");
        }
        if (account.pendingUsername == null) {
            // a code sent to the user's own address (a forgotten PIN) only confirms the user
        } else if (account.pendingUsername.contains("@")) {
            // A pending name with '@' is an e-mail address, and any other pending name is a phone
            // number.
            account.email = account.pendingUsername;
            account.customerEmailStatus = "VERIFIED";
        } else {
            account.mobilePhone = account.pendingUsername;
            account.customerPhoneStatus = "VERIFIED";
        }
        // Clearing both fields makes the code single-use.
        account.pendingUsername = null;
        account.verificationCode = null;
        // No key is given: the answer confirms the user but carries no new token.
        ObjectNode result = sessionOf(account, null);
        result.put("description", "Verified");
        return result;
    }

    private Object resendVerification(Call call) throws IOException {
        JsonNode body = call.json();
        Account account = verifyingAccount(call, body.path("username").asText());
        // The new code replaces any earlier code.
        account.verificationCode = code(6);
        // With nothing pending (a forgotten PIN) the code goes to the user's own address.
        send(account.pendingUsername != null ? account.pendingUsername : account.email != null ? account.email : account.mobilePhone,
                body.path("callbackUrl").asText(), account.verificationCode);
        return null;
    }

    /**
     * Starts a change of the e-mail address or (without '@') phone number: it takes effect when
     * the code sent to the new one is verified.
     */
    private Object changeLoginDetail(Call call) throws IOException {
        Account account = requireAccount(call);
        if (account.anonymous) {
            throw new ApiError(403, "AuthenticationRequiredError", "Log in first");
        }
        JsonNode body = call.json();
        // The new name is read from newUserName, and the callback from callbackURL with capital
        // URL, the field names this request uses.
        String username = required(body, "newUserName").trim();
        Account holder = findAccount(username);
        // Naming the account's own address again is allowed.
        if (holder != null && holder != account) {
            throw new ApiError(409, "UsernameAlreadyExistsError", "An account for " + username + " already exists");
        }
        // Nothing changes until verify moves the pending name into place.
        account.pendingUsername = username;
        account.verificationCode = code(6);
        send(username, body.path("callbackURL").asText(), account.verificationCode);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("newUserName", username);
        return result;
    }

    private Object currentSession(Call call) {
        // authenticate has already checked that the header starts with "Bearer ", so the key is
        // the token the caller sent.
        return sessionOf(requireAccount(call), call.authorization.substring(7).trim());
    }

    private Object registerPush(Call call) throws IOException {
        JsonNode body = call.json();
        // Both fields are required. A device's later registration replaces its token.
        pushRegistrations.put(required(body, "deviceId"), required(body, "deviceToken"));
        return null;
    }

    private Account verifyingAccount(Call call, String username) {
        // Lookup order: the account that already has this user name, then any account with it
        // pending (case ignored, first one found), then the caller's own non-anonymous account.
        Account account = isEmpty(username) ? null : findAccount(username);
        for (Account candidate : accounts.values()) {
            if (account == null && !isEmpty(username) && username.equalsIgnoreCase(candidate.pendingUsername)) {
                account = candidate;
            }
        }
        if (account == null && call.account != null && !call.account.anonymous) {
            account = call.account;
        }
        if (account == null) {
            throw new ApiError(404, "UserNotFoundError", "No account is known for " + username);
        }
        return account;
    }

    private Token issueToken(Account account) {
        // Two 32-digit random codes. The same Token sits in both maps.
        Token token = new Token(code(32), code(32), account.id);
        accessTokens.put(token.accessToken, token);
        refreshTokens.put(token.refreshToken, token);
        return token;
    }

    private ObjectNode sessionOf(Account account, String key) {
        ObjectNode session = MAPPER.createObjectNode();
        // A null key is written as JSON null.
        session.put("key", key);
        session.put("customerId", account.customerId);
        // The e-mail address is the user name when there is one, otherwise the phone number.
        session.put("userName", account.email != null ? account.email : account.mobilePhone);
        session.put("emailAddress", account.email);
        session.put("phoneNumber", account.mobilePhone);
        // userStatus repeats the e-mail status.
        session.put("userStatus", account.customerEmailStatus);
        session.put("phoneStatus", account.customerPhoneStatus);
        session.put("customerEmailStatus", account.customerEmailStatus);
        session.put("customerPhoneStatus", account.customerPhoneStatus);
        session.put("anonymous", account.anonymous);
        session.put("loginDate", System.currentTimeMillis());
        return session;
    }

    private void send(String recipient, String callbackUrl, String code) {
        // The link is the callback with the code appended. Both are stored under the lower-cased
        // recipient.
        sentCodes.put(recipient.toLowerCase(), code);
        sentLinks.put(recipient.toLowerCase(), callbackUrl + code);
    }

    /**
     * Merchants matching all the given filters: ids (merchantIds), types (merchantTypeIds; the
     * offers type stands for merchants with products on sale), a term found in the name or city,
     * a city, and with onlyMerchantsWithStaticOffers those with static offers. Nearest first when
     * a location is given; one page from offset, at most limit (default 30). totalResults is the
     * number of merchants in this page, as the app pages on it.
     */
    private Object merchants(Call call) {
        // Every list filter is comma separated. An empty or missing filter lets all merchants
        // through.
        Set<String> ids = csv(call.query.get("merchantIds"));
        Set<String> types = csv(call.query.get("merchantTypeIds"));
        String term = call.query.get("term");
        String city = call.query.get("city");
        boolean withStaticOffers = "true".equals(call.query.get("onlyMerchantsWithStaticOffers"));
        int offset = intParam(call.query, "offset", 0);
        int limit = intParam(call.query, "limit", 30);
        if (offset < 0 || limit < 1) {
            throw new ApiError(400, "BadRequestError", "offset must be 0 or more and limit 1 or more");
        }
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode merchant : catalog.get("merchants")) {
            String id = merchant.path("id").asText();
            // All filters must pass. The term is looked for in the name and in the city, with case
            // ignored.
            if ((ids.isEmpty() || ids.contains(id)) && (types.isEmpty() || ofType(merchant, types))
                    && (isEmpty(term) || contains(merchant.path("name"), term) || contains(merchant.path("address").path("city"), term))
                    && (isEmpty(city) || city.equalsIgnoreCase(merchant.path("address").path("city").asText()))
                    && (!withStaticOffers || !offersOf(id).isEmpty())) {
                found.add(merchant);
            }
        }
        if (!isEmpty(call.query.get("location"))) {
            double[] from = latLng(call.query.get("location"));
            // Without a location the catalogue order stays.
            found.sort(Comparator.comparingDouble(merchant -> distance(from, latLng(merchant.path("address").path("location").asText()))));
        }
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode page = result.putArray("merchants");
        for (JsonNode merchant : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            page.add(merchantOut(merchant, false, false, true));
        }
        // Counts the merchants on this page, not all matches.
        result.put("totalResults", page.size());
        return result;
    }

    private Object merchantDetail(Call call) {
        // Categories, products and offers are only sent when their flag is exactly "true".
        return merchantOut(find("merchants", call.param("id"), "MerchantNotFoundError"), "true".equals(call.query.get("includeCategories")),
                "true".equals(call.query.get("includeProducts")), "true".equals(call.query.get("includeOffers")));
    }

    private Object merchantStatus(Call call) {
        return MAPPER.createObjectNode().put("isOpen", isOpen(find("merchants", call.param("id"), "MerchantNotFoundError")));
    }

    /**
     * Products by id (productIds), or matching the filters: a term found in the name,
     * description or bar code, merchants, categories and merchant types; at most limit.
     */
    private Object products(Call call) {
        Set<String> ids = csv(call.query.get("productIds"));
        Set<String> merchants = csv(call.query.get("merchantIds"));
        Set<String> categories = csv(call.query.get("categoryIds"));
        Set<String> types = csv(call.query.get("merchantTypeIds"));
        String term = call.query.get("term");
        // Without limit the cap is Integer.MAX_VALUE.
        int limit = intParam(call.query, "limit", Integer.MAX_VALUE);
        ArrayNode products = MAPPER.createArrayNode();
        for (JsonNode product : catalog.get("products")) {
            String merchantId = product.path("merchantId").asText();
            // The limit is tested inside the filter, so once the list is full the scan goes on but
            // adds nothing. The bar code must equal the term, while name and description only need
            // to contain it.
            if (products.size() < limit && (ids.isEmpty() || ids.contains(product.path("id").asText()))
                    && (merchants.isEmpty() || merchants.contains(merchantId))
                    && (categories.isEmpty() || categories.contains(product.path("categoryId").asText()))
                    && (types.isEmpty() || types.contains(find("merchants", merchantId, "MerchantNotFoundError").path("type").asText()))
                    && (isEmpty(term) || contains(product.path("name"), term) || contains(product.path("description"), term)
                    || term.equals(product.path("extraInfo").path("barcode").asText()))) {
                products.add(product);
            }
        }
        ObjectNode result = MAPPER.createObjectNode();
        result.set("products", products);
        return result;
    }

    private Object product(Call call) {
        return find("products", call.param("id"), "ProductNotFoundError");
    }

    /**
     * The cities with merchants whose name starts with the term.
     */
    private Object citySuggestions(Call call) {
        String term = required(call.query, "term").toLowerCase();
        // A TreeSet: sorted, with each spelling of a city once.
        Set<String> names = new java.util.TreeSet<>();
        for (JsonNode merchant : catalog.get("merchants")) {
            String city = merchant.path("address").path("city").asText();
            if (city.toLowerCase().startsWith(term)) {
                names.add(city);
            }
        }
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode cities = result.putArray("cities");
        for (String name : names) {
            cities.addObject().put("name", name);
        }
        return result;
    }

    /**
     * The merchants that take part in a static offer.
     */
    private Object offerMerchants(Call call) {
        JsonNode offer = find("offers", call.param("id"), "OfferNotFoundError");
        ArrayNode merchants = MAPPER.createArrayNode();
        // Every merchant listed on the offer must exist, or the call is a 404.
        for (JsonNode id : offer.path("merchantIds")) {
            merchants.add(merchantOut(find("merchants", id.asText(), "MerchantNotFoundError"), false, false, true));
        }
        return merchants;
    }

    private Object checkInStatus(Call call) {
        Account account = requireAccount(call);
        String merchantId = find("merchants", call.param("id"), "MerchantNotFoundError").path("id").asText();
        // A missing set counts as empty. getOrDefault does not store it.
        Set<String> checkedIn = checkIns.getOrDefault(merchantId, new LinkedHashSet<>());
        // Both values go out as strings: "true" or "false", and the count.
        return MAPPER.createObjectNode()
                .put("isCheckedIn", String.valueOf(checkedIn.contains(account.id)))
                .put("checkInCount", String.valueOf(checkedIn.size()));
    }

    /**
     * With checkLocation=true the given position must be within 100 m of the merchant; the
     * answer's checkInStatus is "1" when checked in, "0" with the reason otherwise.
     */
    private Object checkIn(Call call) {
        Account account = requireAccount(call);
        JsonNode merchant = find("merchants", call.param("id"), "MerchantNotFoundError");
        ObjectNode result = MAPPER.createObjectNode();
        if ("true".equals(call.query.get("checkLocation"))) {
            // The two query values are joined so that latLng can check them as one position.
            double[] at = latLng(required(call.query, "latitude") + "," + required(call.query, "longitude"));
            // The limit is 100 metres, measured as the globe distance between the given position
            // and the merchant's.
            if (distance(at, latLng(merchant.path("address").path("location").asText())) > 100) {
                return result.put("checkInStatus", "0").put("checkInMessage", "You are not at " + merchant.path("name").asText());
            }
        }
        // add returns false when the account was already in the set, which becomes
        // wasAlreadyCheckedIn.
        boolean added = checkIns.computeIfAbsent(merchant.path("id").asText(), key -> new LinkedHashSet<>()).add(account.id);
        return result.put("checkInStatus", "1").put("checkInMessage", "Checked in at " + merchant.path("name").asText())
                .put("wasAlreadyCheckedIn", !added);
    }

    private Object checkOut(Call call) {
        Account account = requireAccount(call);
        String merchantId = find("merchants", call.param("id"), "MerchantNotFoundError").path("id").asText();
        // A missing set or account changes nothing. checkInStatus builds the answer from the same
        // call.
        checkIns.getOrDefault(merchantId, new LinkedHashSet<>()).remove(account.id);
        return checkInStatus(call);
    }

    /**
     * Adds quantity (default 1) of the product with the chosen option values
     * (productOption.{optionId}={valueId}, repeated per unit of a value) to the caller's cart; a
     * line with the same product and options grows instead. A cart holds one merchant's products:
     * a product of another merchant empties it first (the app has asked the user).
     */
    private Object addToCart(Call call) {
        Account account = requireAccount(call);
        JsonNode product = find("products", call.param("productId"), "ProductNotFoundError");
        String merchantId = product.path("merchantId").asText();
        // merchantId is optional. When it is sent it must be the product's own merchant.
        if (call.query.get("merchantId") != null && !merchantId.equals(call.query.get("merchantId"))) {
            throw new ApiError(400, "BadRequestError", "Product " + call.param("productId") + " is not sold by merchant " + call.query.get("merchantId"));
        }
        int quantity = intParam(call.query, "quantity", 1);
        if (quantity < 1) {
            throw new ApiError(400, "BadRequestError", "quantity must be at least 1");
        }
        // Options are checked before the cart is touched, so a refused request leaves the cart as
        // it was.
        Map<String, List<String>> options = chosenOptions(call, product);
        Cart cart = openCart(account);
        // Example: a cart with two items of merchant 12 that receives a product of merchant 15 is
        // emptied first and then holds only the new line.
        if (!merchantId.equals(cart.merchantId)) {
            cart.items.clear();
        }
        cart.merchantId = merchantId;
        cart.merchantTypeId = find("merchants", merchantId, "MerchantNotFoundError").path("type").asText();
        for (CartItem item : cart.items) {
            // Options compare as maps of lists, so the same values chosen in another order make a
            // separate line.
            if (item.productId.equals(product.path("id").asText()) && item.options.equals(options)) {
                item.quantity += quantity;
                return cartOf(cart, false);
            }
        }
        CartItem item = new CartItem();
        item.id = "I" + nextId++;
        item.productId = product.path("id").asText();
        item.quantity = quantity;
        item.options = options;
        cart.items.add(item);
        return cartOf(cart, false);
    }

    /**
     * Sets a line's quantity; with overwriteOptions=true its options become the given ones.
     */
    private Object updateCartItem(Call call) {
        Cart cart = openCart(requireAccount(call));
        CartItem item = cartItem(cart, call.param("id"));
        // Without quantity the line keeps its current quantity.
        int quantity = intParam(call.query, "quantity", item.quantity);
        if (quantity < 1) {
            throw new ApiError(400, "BadRequestError", "quantity must be at least 1; delete the item instead");
        }
        if ("true".equals(call.query.get("overwriteOptions"))) {
            // The options are read again from the query and checked against the product's minimum
            // and maximum. The line is not merged with an equal line.
            item.options = chosenOptions(call, find("products", item.productId, "ProductNotFoundError"));
        }
        item.quantity = quantity;
        return cartOf(cart, false);
    }

    private Object removeCartItem(Call call) {
        Cart cart = openCart(requireAccount(call));
        cart.items.remove(cartItem(cart, call.param("id")));
        // An emptied cart loses its merchant, so the next product of any merchant starts it
        // without clearing.
        if (cart.items.isEmpty()) {
            cart.merchantId = null;
            cart.merchantTypeId = null;
        }
        return cartOf(cart, false);
    }

    private Cart openCart(Account account) {
        if (account.cart == null) {
            // Carts get "O" ids because at checkout the cart becomes the order, under the same id.
            account.cart = new Cart("O" + nextId++);
        }
        return account.cart;
    }

    private static CartItem cartItem(Cart cart, String id) {
        for (CartItem item : cart.items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        throw new ApiError(404, "CartItemNotFoundError", "No item " + id + " in the cart");
    }

    /**
     * The productOption.{optionId}={valueId} parameters, each a value of that option of the
     * product, and every option chosen between its minimum and maximum (0: no maximum) times.
     */
    private static Map<String, List<String>> chosenOptions(Call call, JsonNode product) {
        // A TreeMap, so the same choices always give an equal map, whatever their order in the
        // query.
        Map<String, List<String>> chosen = new java.util.TreeMap<>();
        // The raw query is parsed here because parseForm keeps one value per key, while the same
        // option may be repeated. Example:
        // productOption.extra=cheese&productOption.extra=cheese&productOption.size=L gives
        // {extra=[cheese, cheese], size=[L]}.
        if (call.rawQuery != null) {
            for (String pair : call.rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                String key = decode(parts[0]);
                if (key.startsWith("productOption.")) {
                    String optionId = key.substring("productOption.".length());
                    // A key without '=' gives an empty value, which no option has, so the request
                    // is refused.
                    String valueId = parts.length > 1 ? decode(parts[1]) : "";
                    if (optionValue(product, optionId, valueId) == null) {
                        throw new ApiError(400, "BadRequestError", valueId + " is no value of option " + optionId + " of product " + product.path("id").asText());
                    }
                    chosen.computeIfAbsent(optionId, id -> new ArrayList<>()).add(valueId);
                }
            }
        }
        for (JsonNode option : product.path("options")) {
            // An option not mentioned counts 0 times, so a required option (minimum 1) must be
            // chosen.
            int count = chosen.getOrDefault(option.path("id").asText(), new ArrayList<>()).size();
            int maximum = option.path("maximum").asInt();
            // A maximum of 0 means there is no upper bound.
            if (count < option.path("minimum").asInt() || (maximum > 0 && count > maximum)) {
                throw new ApiError(400, "BadRequestError", option.path("name").asText() + ": choose " + option.path("minimum").asInt()
                        + (maximum > 0 ? " to " + maximum : " or more"));
            }
        }
        return chosen;
    }

    private static JsonNode optionValue(JsonNode product, String optionId, String valueId) {
        for (JsonNode option : product.path("options")) {
            if (option.path("id").asText().equals(optionId)) {
                for (JsonNode value : option.path("values")) {
                    if (value.path("id").asText().equals(valueId)) {
                        return value;
                    }
                }
            }
        }
        // Returns null when the option or the value is unknown.
        return null;
    }

    /**
     * A merchant as the app reads it: its opening times a row per day (1 = Sunday), whether it
     * is open now, its products on sale and static offers counted; categories (with their
     * products), the products in no category and the offers when asked for.
     */
    private ObjectNode merchantOut(JsonNode merchant, boolean withCategories, boolean withProducts, boolean withOffers) {
        // Works on a copy, so the catalogue keeps its own form.
        ObjectNode result = merchant.deepCopy();
        String id = merchant.path("id").asText();
        // A merchant without a media titled photo gets one pointing at merchantPhoto, by the
        // merchant's id.
        if (!merchant.path("medias").findValuesAsText("title").contains("photo")) {
            result.withArray("medias").addObject().put("title", "photo")
                    .put("url", getBaseUrl().replace("api/v1/", "images/merchants/") + id + ".png");
        }
        ArrayNode schedules = result.putArray("schedules");
        for (JsonNode schedule : merchant.path("schedules")) {
            // The catalogue's days field is a string of day digits. Example: days "23456" from
            // 09:00 to 18:00 becomes five rows, Monday to Friday.
            for (char day : schedule.path("days").asText().toCharArray()) {
                schedules.addObject().put("title", schedule.path("title").asText()).put("day", String.valueOf(day))
                        .put("from", schedule.path("from").asText()).put("to", schedule.path("to").asText());
            }
        }
        // Counts the products whose sale price is below their retail price.
        result.put("numberOfProductsOnSale", productsOnSale(id));
        List<JsonNode> offers = offersOf(id);
        result.putObject("extraInfo").put("isOpen", isOpen(merchant)).put("nationWide", false)
                .put("couponsCount", offers.size()).put("checkingCount", checkIns.getOrDefault(id, new LinkedHashSet<>()).size());
        if (withOffers) {
            ArrayNode list = result.putArray("offers");
            for (JsonNode offer : offers) {
                // The offer's merchantIds list is internal and is left out.
                list.add(((ObjectNode) offer.deepCopy()).without("merchantIds"));
            }
        }
        if (withCategories) {
            // "" selects the top-level categories, those without a parentId.
            result.set("categories", categories(id, "", withProducts));
        }
        if (withProducts) {
            // The products in no category are those whose categoryId reads as "".
            result.set("products", productsIn(id, ""));
        }
        return result;
    }

    /**
     * The photo of every merchant that has none of its own: one grey pixel.
     */
    private Object merchantPhoto(Call call) {
        // The merchant must exist. Every merchant gets the same image.
        find("merchants", call.param("name").replace(".png", ""), "MerchantNotFoundError");
        return java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
    }

    /** The web shop page of a web merchant type (its tag is this page's address): its name and phone number. */
    private Object webShop(Call call) {
        for (JsonNode type : catalog.get("merchantTypes")) {
            // The type's tag must end in /shop/ followed by the name.
            if (type.path("tag").asText().endsWith("/shop/" + call.param("name"))) {
                return "<html><body><h1>" + type.path("name").asText() + "</h1><p>Bestel online of bel <a href=\"tel:"
                        + type.path("phoneNumber").asText() + "\">" + type.path("phoneNumber").asText() + "</a></p></body></html>";
            }
        }
        throw new ApiError(404, "NotFoundError", "No shop " + call.param("name"));
    }

    /** A product's info page (its extraInfoUrl): name and description. */
    private Object productPage(Call call) {
        JsonNode product = find("products", call.param("id"), "ProductNotFoundError");
        return "<html><body><h1>" + product.path("name").asText() + "</h1><p>" + product.path("description").asText() + "</p></body></html>";
    }

    /** A product video of the catalogue (class path folder videos beside this class). */
    private Object video(Call call) throws IOException {
        // Served from the videos folder. imageType recognises MP4 by its header.
        return classPathFile("videos", call.param("name"), "video");
    }

    private ArrayNode categories(String merchantId, String parentId, boolean withProducts) {
        ArrayNode list = MAPPER.createArrayNode();
        for (JsonNode category : catalog.get("categories")) {
            // Recurses into the subcategories of each match. asText of a missing parentId is "",
            // which is why "" selects the roots.
            if (category.path("merchantId").asText().equals(merchantId) && category.path("parentId").asText().equals(parentId)) {
                ObjectNode node = category.deepCopy();
                node.set("subcategories", categories(merchantId, category.path("id").asText(), withProducts));
                if (withProducts) {
                    node.set("products", productsIn(merchantId, category.path("id").asText()));
                }
                list.add(node);
            }
        }
        return list;
    }

    private ArrayNode productsIn(String merchantId, String categoryId) {
        ArrayNode list = MAPPER.createArrayNode();
        for (JsonNode product : catalog.get("products")) {
            if (product.path("merchantId").asText().equals(merchantId) && product.path("categoryId").asText().equals(categoryId)) {
                list.add(product);
            }
        }
        return list;
    }

    private List<JsonNode> offersOf(String merchantId) {
        List<JsonNode> offers = new ArrayList<>();
        for (JsonNode offer : catalog.path("offers")) {
            for (JsonNode id : offer.path("merchantIds")) {
                if (id.asText().equals(merchantId)) {
                    offers.add(offer);
                }
            }
        }
        return offers;
    }

    private int productsOnSale(String merchantId) {
        int count = 0;
        for (JsonNode product : catalog.get("products")) {
            // A product is on sale when its sale price is strictly below its retail price.
            if (product.path("merchantId").asText().equals(merchantId) && product.path("salePrice").path("amount").decimalValue()
                    .compareTo(product.path("retailPrice").path("amount").decimalValue()) < 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Open when one of its opening times covers the present time in the Netherlands (a time to
     * before its from runs past midnight); a merchant without opening times is always open.
     */
    private static boolean isOpen(JsonNode merchant) {
        // A merchant with no opening times at all counts as always open.
        if (merchant.path("schedules").size() == 0) {
            return true;
        }
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Europe/Amsterdam"));
        // DayOfWeek counts Monday as 1 and Sunday as 7. % 7 + 1 maps Sunday to 1, Monday to 2 and
        // Saturday to 7, the catalogue's numbering.
        String day = String.valueOf(now.getDayOfWeek().getValue() % 7 + 1);
        // Zero-padded HH:mm, so string order is time order.
        String time = String.format("%02d:%02d", now.getHour(), now.getMinute());
        for (JsonNode schedule : merchant.path("schedules")) {
            String from = schedule.path("from").asText();
            String to = schedule.path("to").asText();
            if (schedule.path("days").asText().contains(day)
                    && (from.compareTo(to) < 0 ? time.compareTo(from) >= 0 && time.compareTo(to) < 0 : time.compareTo(from) >= 0 || time.compareTo(to) < 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the merchant is of one of the types; the offers type holds the merchants with
     * products on sale.
     */
    private boolean ofType(JsonNode merchant, Set<String> typeIds) {
        for (String typeId : typeIds) {
            // A merchant's own type matches directly.
            if (merchant.path("type").asText().equals(typeId)) {
                return true;
            }
            for (JsonNode type : catalog.get("merchantTypes")) {
                // A type whose kind is "offers" matches any merchant with at least one product on
                // sale.
                if (type.path("id").asText().equals(typeId) && "offers".equals(type.path("type").asText())
                        && productsOnSale(merchant.path("id").asText()) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(JsonNode text, String term) {
        // Case is ignored on both sides.
        return text.asText().toLowerCase().contains(term.toLowerCase());
    }

    private static Set<String> csv(String value) {
        // Parts are trimmed, and a missing value gives an empty set, which callers treat as no
        // filter.
        Set<String> values = new LinkedHashSet<>();
        if (!isEmpty(value)) {
            for (String part : value.split(",")) {
                values.add(part.trim());
            }
        }
        return values;
    }

    /**
     * Metres between two "latitude,longitude" positions on the globe.
     */
    private static double distance(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        // The haversine formula on a sphere of radius 6371 km. Example: 0.01 degree of latitude
        // comes to about 1112 metres.
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Object beacons(Call call) {
        ObjectNode result = MAPPER.createObjectNode();
        // The catalogue's beacon list, sent under results.
        result.set("results", catalog.get("beacons"));
        return result;
    }

    /**
     * Meals farther than this from the search centre are left out.
     */
    private static final double MEAL_RADIUS_KM = 25;
    /**
     * The number of meals per page of meals.
     */
    private static final int MEALS_PAGE_SIZE = 10;

    /**
     * Links the caller's account to the meal partner account with these credentials.
     */
    private Object mealPartnerLogin(Call call) {
        Account account = requireAccount(call);
        // Only a logged-in user, not a device account, can link a meal partner.
        if (account.anonymous) {
            throw new ApiError(403, "AuthenticationRequiredError", "Log in before linking a meal account");
        }
        String username = required(call.query, "username");
        // The user name is trimmed and compared without case, and the password exactly. A later
        // login replaces the link.
        for (JsonNode partner : catalog.get("thuisafgehaald").get("partners")) {
            if (partner.path("username").asText().equalsIgnoreCase(username.trim())
                    && partner.path("password").asText().equals(call.query.get("password"))) {
                mealPartners.put(account.id, partner);
                return MAPPER.createObjectNode().put("username", partner.path("username").asText())
                        .put("name", partner.path("name").asText());
            }
        }
        throw new ApiError(400, "InvalidCredentialsError", "Unknown user name or wrong password");
    }

    private JsonNode mealPartner(Call call) {
        // Without a token or a linked partner, the meal endpoints answer 403.
        JsonNode partner = call.account == null ? null : mealPartners.get(call.account.id);
        if (partner == null) {
            throw new ApiError(403, "ThuisafgehaaldLoginRequiredError", "Log in with your meal account first");
        }
        return partner;
    }

    /**
     * Meals within MEAL_RADIUS_KM of the location (default: the linked partner's home), nearest
     * first, optionally those whose title, type or category contain the filter; page from 0.
     */
    private Object meals(Call call) {
        String location = call.query.get("location");
        // Without a location the search centres on the linked partner's home, so an unlinked
        // caller gets a 403.
        double[] centre = latLng(isEmpty(location) ? mealPartner(call).path("home").asText() : location);
        String filter = call.query.get("filter");
        int page = intParam(call.query, "page", 0);
        if (page < 0) {
            throw new ApiError(400, "BadRequestError", "page must be 0 or more");
        }
        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode meal : catalog.get("thuisafgehaald").get("meals")) {
            ObjectNode shown = mealOf(meal);
            String text = (meal.path("title").asText() + " " + meal.path("type").asText() + " " + meal.path("category").asText()).toLowerCase();
            // The distance is measured to the cook's position. The filter is looked for in title,
            // type and category, with case ignored.
            if (distanceKm(centre, shown) <= MEAL_RADIUS_KM && (isEmpty(filter) || text.contains(filter.toLowerCase()))) {
                found.add(shown);
            }
        }
        found.sort(Comparator.comparingDouble(meal -> distanceKm(centre, meal)));
        ObjectNode result = MAPPER.createObjectNode();
        // Pages start at 0, so page 2 holds the 21st to 30th meals. A page past the end is empty.
        result.putArray("meal").addAll(found.subList(Math.min(page * MEALS_PAGE_SIZE, found.size()),
                Math.min((page + 1) * MEALS_PAGE_SIZE, found.size())));
        return result;
    }

    private Object meal(Call call) {
        // Meals are sent as mealOf builds them, with pickups dated from today.
        return mealOf(find(catalog.get("thuisafgehaald"), "meals", call.param("id"), "MealNotFoundError"));
    }

    private Object cook(Call call) {
        return cookOf(call, call.param("id"));
    }

    private Object followCook(Call call) {
        JsonNode partner = mealPartner(call);
        String id = find(catalog.get("thuisafgehaald"), "cooks", call.param("id"), "CookNotFoundError").get("id").asText();
        // The cook must exist. Following a cook twice changes nothing.
        followedCooks.computeIfAbsent(partner.path("username").asText(), key -> new LinkedHashSet<>()).add(id);
        return cookOf(call, id);
    }

    private Object unfollowCook(Call call) {
        JsonNode partner = mealPartner(call);
        // Unfollowing a cook who is not followed changes nothing.
        followedCooks.getOrDefault(partner.path("username").asText(), new LinkedHashSet<>()).remove(call.param("id"));
        return cookOf(call, call.param("id"));
    }

    /**
     * Orders portions of the meal's next pickup, as far as portions are left.
     */
    private Object orderMealPickup(Call call) {
        // Called only to require a linked partner.
        mealPartner(call);
        JsonNode meal = find(catalog.get("thuisafgehaald"), "meals", call.param("id"), "MealNotFoundError");
        int quantity = mealQuantity(call);
        ObjectNode shown = mealOf(meal);
        if (shown.path("pickups").size() == 0) {
            throw new ApiError(400, "NoPickupError", "This meal has no pickup to order for");
        }
        // The first pickup as the catalogue lists it.
        JsonNode pickup = shown.path("pickups").get(0);
        // Example: a pickup of 6 portions with 4 already ordered has 2 left, so an order of 3 is
        // refused.
        if (quantity > pickup.path("portionsAvailable").asInt()) {
            throw new ApiError(400, "NotEnoughPortionsError", "Only " + pickup.path("portionsAvailable").asInt() + " portions are left");
        }
        // Counted per pickup id, which mealOf subtracts from then on.
        portionsOrdered.merge(pickup.path("id").asText(), quantity, Integer::sum);
        return mealOrder(meal, quantity, pickup.path("timeStart").asText(), 1);
    }

    /**
     * Asks the cook of an on-request meal to cook it on pickupDate (year-month-day, today or
     * later).
     */
    private Object orderMealOnRequest(Call call) {
        mealPartner(call);
        JsonNode meal = find(catalog.get("thuisafgehaald"), "meals", call.param("id"), "MealNotFoundError");
        int quantity = mealQuantity(call);
        // Meals whose request value is 0 or less are not cooked on request.
        if (meal.path("request").asInt() <= 0) {
            throw new ApiError(400, "NotOnRequestError", "This meal is not cooked on request");
        }
        java.time.LocalDate date;
        try {
            // The pattern y-M-d also accepts months and days without leading zeros.
            date = java.time.LocalDate.parse(required(call.query, "pickupDate"), java.time.format.DateTimeFormatter.ofPattern("y-M-d"));
        } catch (java.time.format.DateTimeParseException e) {
            throw new ApiError(400, "BadRequestError", "pickupDate is not a date: " + call.query.get("pickupDate"));
        }
        // Compared with today's date on this machine. Today itself is allowed.
        if (date.isBefore(java.time.LocalDate.now())) {
            throw new ApiError(400, "BadRequestError", "pickupDate lies in the past");
        }
        return mealOrder(meal, quantity, date.toString(), 0);
    }

    private int mealQuantity(Call call) {
        // The default is 0, so a missing quantity is refused like a zero one.
        int quantity = intParam(call.query, "quantity", 0);
        if (quantity < 1) {
            throw new ApiError(400, "BadRequestError", "quantity must be at least 1");
        }
        return quantity;
    }

    /** Status 1: placed for a pickup; 0: requested, waiting for the cook. */
    private ObjectNode mealOrder(JsonNode meal, int quantity, String pickupStartTime, int status) {
        // The same counter value serves as the text id and as the numeric externalId.
        int id = nextId++;
        return MAPPER.createObjectNode().put("id", String.valueOf(id)).put("mealId", meal.path("id").asLong())
                .put("cookId", meal.path("cookId").asLong()).put("quantity", quantity).put("externalId", id)
                .put("externalStatusId", status).put("pickupStartTime", pickupStartTime);
    }

    /**
     * The meal as the app reads it: with its cook's name and position, its thanks counted and its
     * pickups dated from today with the portions left.
     */
    private ObjectNode mealOf(JsonNode meal) {
        JsonNode cook = find(catalog.get("thuisafgehaald"), "cooks", meal.path("cookId").asText(), "CookNotFoundError");
        ObjectNode result = meal.deepCopy();
        result.put("cookProfileName", cook.path("profileName").asText());
        result.put("cookLat", cook.path("lat").asDouble());
        result.put("cookLng", cook.path("lng").asDouble());
        result.put("currency", "EUR");
        result.put("thanksCount", meal.path("thanks").size());
        ArrayNode pickups = result.putArray("pickups");
        for (JsonNode pickup : meal.path("pickups")) {
            // Pickup days are offsets from today: day 0 is today and day 1 is tomorrow.
            String day = java.time.LocalDate.now().plusDays(pickup.path("day").asInt()).toString();
            // The catalogue's portions minus those ordered here. At 0 the pickup is SOLD_OUT.
            int left = pickup.path("portions").asInt() - portionsOrdered.getOrDefault(pickup.path("id").asText(), 0);
            pickups.addObject().put("id", pickup.path("id").asText())
                    .put("timeStart", day + " " + pickup.path("start").asText())
                    .put("timeEnd", day + " " + pickup.path("end").asText())
                    .put("requestUntil", day + " " + pickup.path("requestUntil").asText())
                    .put("portionsTotal", pickup.path("portions").asInt())
                    .put("portionsAvailable", left)
                    .put("status", left > 0 ? "OPEN" : "SOLD_OUT");
        }
        return result;
    }

    /**
     * The cook with their meals and the thanks those received; followers are the catalogue's
     * count plus the partners following here, and following tells whether the caller's partner
     * does.
     */
    private ObjectNode cookOf(Call call, String id) {
        JsonNode cook = find(catalog.get("thuisafgehaald"), "cooks", id, "CookNotFoundError");
        JsonNode partner = call.account == null ? null : mealPartners.get(call.account.id);
        int followers = cook.path("followers").asInt();
        for (Set<String> cooks : followedCooks.values()) {
            // Example: a catalogue count of 10 and two partners following here give 12.
            followers += cooks.contains(id) ? 1 : 0;
        }
        // following needs the caller's own linked partner.
        boolean following = partner != null
                && followedCooks.getOrDefault(partner.path("username").asText(), new LinkedHashSet<>()).contains(id);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", id).put("description", cook.path("description").asText())
                .put("lat", cook.path("lat").asDouble()).put("lng", cook.path("lng").asDouble())
                .put("following", following ? 1 : 0).put("followersCount", followers);
        ArrayNode meals = result.putArray("meals");
        int thanks = 0;
        for (JsonNode meal : catalog.get("thuisafgehaald").get("meals")) {
            if (meal.path("cookId").asText().equals(id)) {
                meals.add(mealOf(meal));
                thanks += meal.path("thanks").size();
            }
        }
        result.put("mealCount", meals.size()).put("thanksReceivedCount", thanks);
        return result;
    }

    private static double distanceKm(double[] from, JsonNode meal) {
        // Kilometres from the centre to the cook of a meal that mealOf has already built.
        return distance(from, new double[]{meal.path("cookLat").asDouble(), meal.path("cookLng").asDouble()}) / 1000;
    }

    private static JsonNode find(JsonNode section, String list, String id, String errorType) {
        for (JsonNode node : section.get(list)) {
            if (node.path("id").asText().equals(id)) {
                return node;
            }
        }
        throw new ApiError(404, errorType, "Unknown id " + id);
    }

    /**
     * An image uploaded with a loyalty card, or else one of the catalogue's (class path folder
     * images beside this class).
     */
    private Object image(Call call) throws IOException {
        String name = call.param("name");
        // Uploaded images take precedence over class path files of the same name.
        if (images.containsKey(name)) {
            return images.get(name);
        }
        return classPathFile("images", name, "image");
    }

    /** A file of the folder beside this class on the class path (a name, no path). */
    private static byte[] classPathFile(String folder, String name, String what) throws IOException {
        // Names containing a slash are refused, so only files directly in the folder are served. A
        // missing file is a 404.
        try (InputStream in = name.contains("/") ? null : ApiServer.class.getResourceAsStream(folder + "/" + name)) {
            if (in == null) {
                throw new ApiError(404, "NotFoundError", "No " + what + " " + name);
            }
            return in.readAllBytes();
        }
    }

    private String imageUrl(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/images/" + name;
    }

    private static String imageType(byte[] image) {
        // Bytes 4 to 7 reading "ftyp" mark an MP4 file, and a first byte of 0x89 starts a PNG.
        // Anything else is sent as JPEG.
        if (image.length > 8 && new String(image, 4, 4, StandardCharsets.US_ASCII).equals("ftyp")) {
            return "video/mp4";
        }
        return image.length > 0 && image[0] == (byte) 0x89 ? "image/png" : "image/jpeg";
    }

    /**
     * The catalogue's templates with their image names made into addresses on this server.
     */
    private Object loyaltyCardTemplates(Call call) {
        ArrayNode templates = MAPPER.createArrayNode();
        for (JsonNode template : catalog.get("loyaltyCardTemplates")) {
            ObjectNode copy = template.deepCopy();
            // Both image names become addresses under images on this server.
            copy.put("templateLogoImage", imageUrl(template.path("templateLogoImage").asText()));
            copy.put("templateFrontImage", imageUrl(template.path("templateFrontImage").asText()));
            templates.add(copy);
        }
        return templates;
    }

    private Object loyaltyCards(Call call) {
        // The account's live list, in the account's own order.
        return requireAccount(call).loyaltyCards;
    }

    /**
     * Multipart: part loyaltyCard the card as JSON (title and barcode required; a template gives
     * its barcode type), image parts cardFront, cardBack and cardLogo. Answers the new card.
     */
    private Object addLoyaltyCard(Call call) throws IOException {
        Account account = requireAccount(call);
        Map<String, byte[]> parts = call.multipart();
        JsonNode values = loyaltyCardValues(parts);
        // Title and barcode are required when adding. Updating accepts any subset of fields.
        required(values, "title");
        required(values, "barcode");
        ObjectNode card = MAPPER.createObjectNode().put("id", nextId++);
        applyLoyaltyCard(card, values, parts);
        account.loyaltyCards.add(card);
        return card;
    }

    /**
     * The same multipart as adding: the fields and images sent replace the card's, the others stay.
     */
    private Object updateLoyaltyCard(Call call) throws IOException {
        ObjectNode card = findLoyaltyCard(requireAccount(call), call.param("id"));
        Map<String, byte[]> parts = call.multipart();
        // No title or barcode check here: only fields that are sent and not empty change.
        applyLoyaltyCard(card, loyaltyCardValues(parts), parts);
        return card;
    }

    private Object deleteLoyaltyCard(Call call) {
        Account account = requireAccount(call);
        // Answers with the remaining cards.
        account.loyaltyCards.remove(findLoyaltyCard(account, call.param("id")));
        return account.loyaltyCards;
    }

    /**
     * Body [{"id":..},..]: those cards first in that order, the account's other cards after them.
     */
    private Object sortLoyaltyCards(Call call) throws IOException {
        Account account = requireAccount(call);
        List<ObjectNode> sorted = new ArrayList<>();
        // Every id must be one of the caller's cards, or the call is a 404 before anything
        // changes. Repeated ids count once.
        for (JsonNode entry : call.json()) {
            ObjectNode card = findLoyaltyCard(account, entry.path("id").asText());
            if (!sorted.contains(card)) {
                sorted.add(card);
            }
        }
        for (ObjectNode card : account.loyaltyCards) {
            if (!sorted.contains(card)) {
                sorted.add(card);
            }
        }
        // Cards left out of the body keep their order, after the listed ones.
        account.loyaltyCards = sorted;
        return sorted;
    }

    private static JsonNode loyaltyCardValues(Map<String, byte[]> parts) throws IOException {
        if (!parts.containsKey("loyaltyCard")) {
            throw new ApiError(400, "BadRequestError", "The loyaltyCard part is missing");
        }
        try {
            return MAPPER.readTree(new String(parts.get("loyaltyCard"), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ApiError(400, "BadRequestError", "The loyaltyCard part is not JSON: " + e.getMessage());
        }
    }

    private void applyLoyaltyCard(ObjectNode card, JsonNode values, Map<String, byte[]> parts) {
        for (String field : new String[]{"title", "description", "barcode"}) {
            // Empty or missing fields keep the card's values, so a field cannot be cleared this
            // way.
            if (!isEmpty(values.path(field).asText())) {
                card.put(field, values.path(field).asText());
            }
        }
        // Only a positive template id is looked up, and the last template with that id wins.
        if (values.path("loyaltyCardTemplateId").asLong() > 0) {
            JsonNode template = null;
            for (JsonNode node : catalog.get("loyaltyCardTemplates")) {
                if (node.path("id").asLong() == values.path("loyaltyCardTemplateId").asLong()) {
                    template = node;
                }
            }
            if (template == null) {
                throw new ApiError(404, "LoyaltyCardTemplateNotFoundError", "Unknown template " + values.path("loyaltyCardTemplateId"));
            }
            card.put("loyaltyCardTemplateId", template.path("id").asLong());
            // The barcode type always comes from the template.
            card.put("barcodeType", template.path("barcodeType").asText());
        }
        String[][] imageFields = {{"cardFront", "frontImage"}, {"cardBack", "backImage"}, {"cardLogo", "icon"}};
        for (String[] field : imageFields) {
            // A missing or empty part leaves the card's image as it is.
            if (parts.get(field[0]) != null && parts.get(field[0]).length > 0) {
                // Example: card 12 with a front image gets a name like card12-cardFront-57.png.
                // The counter keeps names unique across updates, so an older image stays
                // reachable.
                String name = "card" + card.path("id").asLong() + "-" + field[0] + "-" + nextId++ + ".png";
                images.put(name, parts.get(field[0]));
                card.put(field[1], imageUrl(name));
            }
        }
    }

    private static ObjectNode findLoyaltyCard(Account account, String id) {
        for (ObjectNode card : account.loyaltyCards) {
            if (card.path("id").asText().equals(id)) {
                return card;
            }
        }
        throw new ApiError(404, "LoyaltyCardNotFoundError", "Unknown loyalty card " + id);
    }

    /**
     * The merchant a beacon (its uuid as beaconId, and major) stands at.
     */
    private Object beaconMerchant(Call call) {
        // The beacon's uuid and major are enough here; minor is not checked.
        JsonNode beacon = findBeacon(required(call.query, "beaconId"), required(call.query, "major"), null);
        JsonNode merchant = find("merchants", beacon.path("merchantId").asText(), "MerchantNotFoundError");
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", merchant.path("id").asText());
        result.put("name", merchant.path("name").asText());
        return result;
    }

    private Object beaconCheckin(Call call) throws IOException {
        return beaconCheck(call, true);
    }

    private Object beaconCheckout(Call call) throws IOException {
        return beaconCheck(call, false);
    }

    /**
     * Checks the caller in or out at the merchant of the beacon in the body ({uuid, major,
     * minor}); wasAlreadyCheckedIn tells whether the caller was checked in there before, the
     * count is of all accounts checked in there now.
     */
    private ObjectNode beaconCheck(Call call, boolean checkIn) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        String merchantId = findBeacon(required(body, "uuid"), required(body, "major"), body.path("minor").asText(null))
                .path("merchantId").asText();
        // For check-in, add returns false when the account was already there. For checkout, remove
        // returns true when it was there. Either result becomes wasAlreadyCheckedIn.
        boolean wasCheckedIn = checkIn ? !account.checkedInMerchants.add(merchantId) : account.checkedInMerchants.remove(merchantId);
        int count = 0;
        // Counts every account checked in there, anonymous ones included.
        for (Account other : accounts.values()) {
            if (other.checkedInMerchants.contains(merchantId)) {
                count++;
            }
        }
        ObjectNode result = MAPPER.createObjectNode();
        result.put("checkInCount", String.valueOf(count));
        // The state after this call, as a string.
        result.put("isCheckedIn", String.valueOf(checkIn));
        result.put("wasAlreadyCheckedIn", wasCheckedIn);
        return result;
    }

    private JsonNode findBeacon(String uuid, String major, String minor) {
        for (JsonNode beacon : catalog.get("beacons")) {
            // uuid is compared without case, and minor only when it is given.
            if (beacon.path("uuid").asText().equalsIgnoreCase(uuid) && beacon.path("major").asText().equals(major)
                    && (minor == null || beacon.path("minor").asText().equals(minor))) {
                return beacon;
            }
        }
        throw new ApiError(404, "BeaconNotFoundError", "No beacon " + uuid + " " + major);
    }

    /**
     * The suggestions the app scores on the device: their rules and actions, as configured in
     * the catalogue.
     */
    private Object suggestions(Call call) {
        // Sent as the catalogue holds it.
        return catalog.get("suggestions");
    }

    /**
     * Parking zones (merchant type 9) and merchants within NEARBY_METRES of the location, nearest
     * first.
     */
    private Object nearbyLocations(Call call) {
        final double[] here = latLng(required(call.query, "location"));
        List<ObjectNode> nearby = new ArrayList<>();
        // Zones carry no merchantId, but a parkingZone and type "9".
        for (JsonNode zone : catalog.path("parking").path("zones")) {
            ObjectNode location = MAPPER.createObjectNode();
            location.put("merchantTypeId", "9");
            location.put("parkingZone", zone.path("id").asText());
            location.set("address", zone.get("address"));
            nearby.add(location);
        }
        for (JsonNode merchant : catalog.get("merchants")) {
            ObjectNode location = MAPPER.createObjectNode();
            location.put("merchantId", merchant.path("id").asText());
            location.put("merchantTypeId", merchant.path("type").asText());
            location.set("address", merchant.get("address"));
            nearby.add(location);
        }
        // metres reads address.location, which both kinds of entry have.
        nearby.removeIf(location -> metres(here, location) > NEARBY_METRES);
        nearby.sort(Comparator.comparingDouble(location -> metres(here, location)));
        return nearby;
    }

    /**
     * The account's orders as the suggestion rules read them (the time as yyyy-MM-ddTHH:mm:ssZ,
     * the merchant's position from the catalogue), oldest first unless sortOrder is DESC, from
     * offset, at most limit (default 10) of them.
     */
    private Object suggestionOrderHistory(Call call) {
        // A copy of the account's orders, which are kept newest first, so the default ascending
        // order needs the reverse.
        List<ObjectNode> orders = new ArrayList<>(session(call).orders);
        if (!"DESC".equals(call.query.get("sortOrder"))) {
            Collections.reverse(orders);
        }
        int offset = intParam(call.query, "offset", 0);
        int limit = intParam(call.query, "limit", 10);
        if (offset < 0 || limit < 1) {
            throw new ApiError(400, "BadRequestError", "offset must be 0 or more and limit 1 or more");
        }
        ArrayNode result = MAPPER.createArrayNode();
        for (ObjectNode order : orders.subList(Math.min(offset, orders.size()), Math.min(offset + limit, orders.size()))) {
            ObjectNode historical = result.addObject();
            // Only fields the order has are copied. status goes out as orderStatus.
            for (String[] field : new String[][]{{"id", "id"}, {"merchantId", "merchantId"}, {"merchantTypeId", "merchantTypeId"},
                    {"status", "orderStatus"}}) {
                if (order.hasNonNull(field[0])) {
                    historical.put(field[1], order.get(field[0]).asText());
                }
            }
            // Only orders whose merchantId is a catalogue merchant get a position. Parking orders
            // have no merchantId.
            for (JsonNode merchant : catalog.get("merchants")) {
                if (merchant.path("id").asText().equals(order.path("merchantId").asText())) {
                    historical.put("merchantLocation", merchant.path("address").path("location").asText());
                }
            }
            JsonNode created = order.path("creationDate");
            if (created.isNumber()) {
                // Millisecond times become ISO instants in UTC, cut to whole seconds.
                historical.put("orderTime", DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(created.asLong()).truncatedTo(ChronoUnit.SECONDS)));
            } else if (created.isTextual()) {
                // Text times are passed on as they are.
                historical.put("orderTime", created.asText());
            }
        }
        return result;
    }

    /**
     * Fuel stations with their open state now and their pumps' products; with a location
     * ("lat,lon") nearest first, with an empty one in catalogue order; at most limit when given.
     */
    private Object fuelStations(Call call) {
        String location = call.query.get("location");
        List<JsonNode> stations = new ArrayList<>();
        catalog.get("fuelStations").forEach(stations::add);
        if (!isEmpty(location)) {
            double[] here = latLng(location);
            stations.sort(Comparator.comparingDouble(station -> distance(here, latLng(station.path("address").path("location").asText()))));
        }
        // A limit of 0, or none at all, sends every station.
        int limit = intParam(call.query, "limit", 0);
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode station : stations.subList(0, limit > 0 ? Math.min(limit, stations.size()) : stations.size())) {
            result.add(fuelStation(station));
        }
        return result;
    }

    private ObjectNode fuelStation(JsonNode station) {
        ObjectNode result = station.deepCopy();
        // The open state is computed when the station is sent, from its schedules.
        result.put("open", isOpenNow(station));
        result.put("showDiscount", station.path("discountPerLitre").asInt() > 0);
        for (JsonNode pump : result.withArray("pumps")) {
            ArrayNode products = MAPPER.createArrayNode();
            for (JsonNode id : pump.path("products")) {
                // Pump product ids are replaced by the full fuel product entries.
                products.add(find("fuelProducts", id.asText(), "FuelProductNotFoundError"));
            }
            ((ObjectNode) pump).set("products", products);
        }
        return result;
    }

    /**
     * Distance in metres from a position to a node with address.location.
     */
    private static double metres(double[] from, JsonNode node) {
        return distance(from, latLng(node.path("address").path("location").asText()));
    }

    /**
     * Open when today's schedule (day 1 = Sunday ... 7 = Saturday) is open and now lies from its
     * "from" up to its "to" (HH:mm, "24:00" for midnight), on the clock in the Netherlands.
     */
    private static boolean isOpenNow(JsonNode station) {
        // Calendar's DAY_OF_WEEK runs from Sunday 1 to Saturday 7, the same numbering as the
        // schedules.
        Calendar now = Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Amsterdam"));
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        for (JsonNode schedule : station.path("schedules")) {
            // Only today's open schedules count, and the end is exclusive. From 06:00 to 24:00 is
            // open until 23:59, because "23:59" sorts before "24:00".
            if (schedule.path("day").asInt() == now.get(Calendar.DAY_OF_WEEK) && schedule.path("isOpen").asBoolean()
                    && time.compareTo(schedule.path("from").asText()) >= 0 && time.compareTo(schedule.path("to").asText()) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A refuelling of amount cents at an open station's pump that is not in use; it replaces the
     * caller's unpaid one.
     */
    private Object prepareRefuelling(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        JsonNode station = null;
        // Station and pump are found by id, the last match winning. They are the catalogue's own
        // nodes, which checkPumpFree relies on.
        for (JsonNode candidate : catalog.get("fuelStations")) {
            if (candidate.path("stationId").asText().equals(body.path("station").path("id").asText())) {
                station = candidate;
            }
        }
        if (station == null) {
            throw new ApiError(404, "FuelStationNotFoundError", "Unknown fuel station " + body.path("station").path("id").asText());
        }
        JsonNode pump = null;
        for (JsonNode candidate : station.path("pumps")) {
            if (candidate.path("pumpId").asText().equals(body.path("pump").path("id").asText())) {
                pump = candidate;
            }
        }
        if (pump == null) {
            throw new ApiError(400, "PumpNotFoundError", "The station has no pump " + body.path("pump").path("id").asText());
        }
        // The amount is in cents and must be positive.
        long amount = body.path("amount").asLong();
        if (amount <= 0) {
            throw new ApiError(400, "BadRequestError", "amount must be a positive number of cents");
        }
        // The checks run in this order: station, pump, amount, open, pump free. So a closed
        // station is reported before a busy pump.
        if (!isOpenNow(station)) {
            throw new ApiError(400, "FuelStationClosedError", station.path("name").asText() + " is closed");
        }
        checkPumpFree(pump);
        Refuelling previous = currentRefuellings.get(account.id);
        // Only an unpaid refuelling is cancelled. A paid one goes on delivering.
        if (previous != null && previous.paidAt == 0) {
            previous.cancelled = true;
        }
        // The pump's first product is the fuel that is ordered.
        Refuelling refuelling = new Refuelling("R" + nextId++, account, station, pump, amount,
                find("fuelProducts", pump.path("products").path(0).asText(), "FuelProductNotFoundError"));
        refuellings.put(refuelling.id, refuelling);
        currentRefuellings.put(account.id, refuelling);
        return refuellingOf(refuelling);
    }

    private void checkPumpFree(JsonNode pump) {
        for (Refuelling other : refuellings.values()) {
            // A pump is busy while a paid refuelling there has not delivered everything. settle
            // advances that refuelling first, so one that has just finished frees the pump. Pumps
            // compare by identity, which works because refuellings hold the catalogue's nodes.
            if (other.pump == pump && other.paidAt > 0 && !settle(other)) {
                throw new ApiError(409, "PumpReservationFailed", "Pump " + pump.path("pumpNumber").asText() + " is in use");
            }
        }
    }

    /**
     * Cancels the caller's refuelling while it is unpaid.
     */
    private Object deleteRefuelling(Call call) {
        Refuelling refuelling = currentRefuellings.get(requireAccount(call).id);
        // A paid refuelling cannot be cancelled.
        if (refuelling == null || refuelling.paidAt > 0) {
            throw new ApiError(404, "OrderNotFoundError", "No unpaid refuelling to cancel");
        }
        refuelling.cancelled = true;
        // It stays in refuellings, marked cancelled, so its id still answers.
        currentRefuellings.remove(refuelling.account.id);
        return refuellingOf(refuelling);
    }

    private Object refuelling(Call call) {
        Refuelling refuelling = refuellings.get(call.param("id"));
        // Accounts compare by identity, so another account's refuelling is reported as unknown.
        if (refuelling == null || refuelling.account != requireAccount(call)) {
            throw new ApiError(404, "OrderNotFoundError", "Unknown refuelling " + call.param("id"));
        }
        return refuellingOf(refuelling);
    }

    /**
     * Pays an order of the caller from the wallet: the price (cents) must be the order's amount
     * and the balance must cover it; a refuelling also needs its pump free, a placed order (cart
     * checkout) is paid by payOrder.
     */
    private Object payFromWallet(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        // A placed order from a cart checkout takes the other path. Its id is its cart id.
        PlacedOrder placed = placedOrders.get(body.path("orderId").asText());
        if (placed != null) {
            return payOrder(account, placed, body);
        }
        Refuelling refuelling = refuellings.get(body.path("orderId").asText());
        if (refuelling == null || refuelling.account != account || refuelling.cancelled) {
            throw new ApiError(404, "OrderNotFoundError", "Unknown order " + body.path("orderId").asText());
        }
        if (refuelling.paidAt > 0) {
            throw new ApiError(400, "OrderAlreadyPaidError", "Order " + refuelling.id + " is already paid");
        }
        if (!"WALLET".equals(body.path("paymentMethod").asText()) || account.wallet == null || !account.wallet.active) {
            throw new ApiError(400, "PaymentMethodNotAllowedError", "Pay this order with an active Smart Wallet");
        }
        // The price is in cents and must equal the reserved amount, for example 5000 for 5000.
        if (body.path("price").asLong() != refuelling.amount) {
            throw new ApiError(400, "BadRequestError", "The price differs from the order amount " + refuelling.amount);
        }
        if (account.wallet.balance < refuelling.amount) {
            throw new ApiError(400, "InsufficientBalanceError", "The wallet balance is too low");
        }
        // Checked again at payment, because another user may have started at the pump since this
        // refuelling was prepared.
        checkPumpFree(refuelling.pump);
        account.wallet.balance -= refuelling.amount;
        // paidAt starts the delivery clock that settle works from.
        refuelling.paidAt = System.currentTimeMillis();
        refuelling.transactionId = "T" + nextId++;
        ObjectNode result = MAPPER.createObjectNode();
        result.put("transactionId", refuelling.transactionId);
        result.put("amount", refuelling.amount);
        return result;
    }

    private void settleRefuellings(Account account) {
        for (Refuelling refuelling : refuellings.values()) {
            if (refuelling.account == account) {
                settle(refuelling);
            }
        }
    }

    /**
     * A paid refuelling delivers at its pump's flow from the payment on; once the ordered amount
     * is delivered it has succeeded and the discount goes back to the wallet. Returns whether it
     * has succeeded.
     */
    private boolean settle(Refuelling refuelling) {
        if (refuelling.paidAt > 0 && !refuelling.succeeded) {
            // Millilitres delivered = milliseconds since payment × litres per minute / 60, since 1
            // litre a minute is 1/60 ml per millisecond. Example: 40 litres a minute for 30 s
            // gives 30000 × 40 / 60 = 20000 ml. litresPerMinute is read as a whole number.
            long flowed = (System.currentTimeMillis() - refuelling.paidAt) * refuelling.pump.path("litresPerMinute").asLong() / 60;
            refuelling.deliveredMl = Math.min(flowed, refuelling.orderedMl());
            // Delivery stops at the ordered volume. Reaching it finishes the refuelling once,
            // because succeeded then skips this block.
            if (refuelling.deliveredMl == refuelling.orderedMl()) {
                refuelling.succeeded = true;
                refuelling.account.wallet.balance += refuelling.discount();
                // The history order takes the refuelling's id, so both share one id.
                fuelOrder(refuelling.account.id, refuelling.paidAt, refuelling.station, refuelling.pump.path("pumpNumber").asText(),
                        refuelling.amount, refuelling.deliveredMl, refuelling.product.path("priceInMils").asLong()).put("id", refuelling.id);
            }
        }
        return refuelling.succeeded;
    }

    /**
     * As the app reads a FuelOrder: amounts in cents, the volume in ml.
     */
    private ObjectNode refuellingOf(Refuelling refuelling) {
        // Settled first, so the status and the volume are current.
        settle(refuelling);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("orderId", refuelling.id);
        result.put("amount", refuelling.amount);
        result.put("currency", "EUR");
        result.set("station", fuelStation(refuelling.station));
        result.putObject("pump").put("pumpId", refuelling.pump.path("pumpId").asText()).put("pumpNumber", refuelling.pump.path("pumpNumber").asText());
        result.set("product", refuelling.product);
        result.put("productPriceInMils", refuelling.product.path("priceInMils").asLong());
        // Euros per litre: 1899 mils is 1.899.
        result.put("productPrice", refuelling.product.path("priceInMils").asLong() / 1000.0);
        // Local time of this machine, without a zone.
        result.put("createdDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(refuelling.createdAt)));
        String status = refuelling.cancelled ? "CANCELLED" : refuelling.succeeded ? "SUCCEEDED" : refuelling.paidAt > 0 ? "FUELLING" : "CREATED";
        result.put("statusCode", status);
        // "FUELLING" becomes "Fuelling".
        result.put("status", status.charAt(0) + status.substring(1).toLowerCase());
        result.put("currentPaymentStatus", refuelling.paidAt > 0 ? "PAID" : "OPEN");
        if (refuelling.paidAt > 0) {
            result.put("currentPaymentType", "WALLET");
            result.put("transactionId", refuelling.transactionId);
        }
        // Cents for the volume delivered so far. Example: 20000 ml at 1899 mils gives 20000 × 1899
        // / 10000 = 3798 cents.
        long delivered = Math.round(refuelling.deliveredMl * refuelling.product.path("priceInMils").asLong() / 10000.0);
        // Once the refuelling has succeeded, the whole reserved amount is reported as delivered.
        result.put("deliveryAmount", refuelling.succeeded ? refuelling.amount : delivered);
        result.put("deliveryVolume", String.valueOf(refuelling.deliveredMl));
        if (refuelling.succeeded) {
            result.put("discountAmount", refuelling.discount());
            result.put("deliveryAmountWithDiscount", refuelling.amount - refuelling.discount());
            result.put("discountMarketingMessage", refuelling.station.path("discountMessage").asText(null));
        }
        return result;
    }

    // Cinema, events and tickets

    /**
     * Movies become categories of their cinemas (a subcategory per show date, a product per show
     * time) and event price types products of the event's merchant, so that the catalogue and the
     * cart handle them as any product. Each of these ticket products keeps its seats and the
     * ticket it is sold as.
     */
    private void loadTicketProducts() {
        // The catalogue arrays are appended in place, so ticket products and their categories go
        // out with the other catalogue entries.
        ArrayNode categories = (ArrayNode) catalog.get("categories");
        ArrayNode products = (ArrayNode) catalog.get("products");
        for (JsonNode movie : catalog.get("movies")) {
            for (JsonNode show : movie.get("shows")) {
                JsonNode cinema = find("merchants", show.path("merchantId").asText(), "MerchantNotFoundError");
                String cinemaId = cinema.path("id").asText();
                // Ids are built from parts. Movie m1 at cinema 12 is category "m1-12", its day 2
                // is subcategory "m1-12-2", and that day's 20:30 show is product "m1-12-2-2030".
                String movieId = movie.path("id").asText() + "-" + cinemaId;
                ObjectNode category = categories.addObject().put("id", movieId).put("merchantId", cinemaId)
                        .put("name", movie.path("name").asText()).put("merchantName", cinema.path("name").asText());
                category.putObject("merchant").put("id", cinemaId).put("name", cinema.path("name").asText()).set("address", cinema.get("address"));
                category.putObject("extraInfo").put("description", movie.path("description").asText())
                        .put("extras", movie.path("extras").asText()).put("ages", movie.path("ages").asText())
                        .put("videoUrl", movie.path("videoUrl").asText());
                for (JsonNode day : show.get("days")) {
                    // Day numbers are offsets from ticketDay, the day the server started.
                    LocalDate date = ticketDay.plusDays(day.asInt());
                    String dayId = movieId + "-" + day.asInt();
                    // The day's name is written in Dutch, and showDate is dd-MM-yyyy.
                    categories.addObject().put("id", dayId).put("merchantId", cinemaId).put("parentId", movieId)
                            .put("name", date.format(DateTimeFormatter.ofPattern("EEEE dd MMMM yyyy", new java.util.Locale("nl"))))
                            .putObject("extraInfo").put("showDate", date.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
                    for (JsonNode time : show.get("times")) {
                        String id = dayId + "-" + time.asText().replace(":", "");
                        ObjectNode product = products.addObject().put("id", id).put("merchantId", cinemaId)
                                .put("categoryId", dayId).put("name", time.asText());
                        product.set("salePrice", price(show.path("price").decimalValue()));
                        product.set("retailPrice", price(show.path("price").decimalValue()));
                        // A show time is its own seat group, with the show's seats. Movies have no
                        // event, performance or section.
                        TicketProduct ticketProduct = new TicketProduct(id, show.path("seats").asInt(), show.path("price").decimalValue(), null, null, null);
                        // The ticket template is built once per product, and issueTickets copies
                        // it for each ticket.
                        ticketProduct.ticket = newTicket(cinema, movie.path("name").asText(), "Bioscoopkaart", null,
                                movie.path("id").asText(), cinema.path("name").asText(), startOf(day.asInt(), time.asText()), cinema);
                        ticketProducts.put(id, ticketProduct);
                    }
                }
            }
        }
        for (JsonNode event : catalog.get("events")) {
            JsonNode merchant = find("merchants", event.path("merchantId").asText(), "MerchantNotFoundError");
            for (JsonNode performance : event.get("performances")) {
                for (JsonNode section : performance.get("sections")) {
                    for (JsonNode type : section.get("priceTypes")) {
                        // An event price type keeps its catalogue id as its product id, and its
                        // category is the performance.
                        ObjectNode product = products.addObject().put("id", type.path("id").asText())
                                .put("merchantId", merchant.path("id").asText()).put("categoryId", performance.path("id").asText())
                                .put("name", type.path("name").asText());
                        product.set("salePrice", price(type.path("price").decimalValue()));
                        product.set("retailPrice", price(type.path("price").decimalValue()));
                        // The seat group is the section, so all price types of a section share its
                        // seats.
                        TicketProduct ticketProduct = new TicketProduct(section.path("id").asText(), section.path("seats").asInt(),
                                type.path("price").decimalValue(), event, performance, section);
                        ticketProduct.ticket = newTicket(merchant, event.path("eventName").asText(), type.path("name").asText(), section.path("name").asText(),
                                event.path("id").asText(), performance.path("name").asText(performance.path("location").path("name").asText()),
                                performance.has("day") ? startOf(performance.path("day").asInt(), performance.path("time").asText()) : null,
                                performance.path("location"));
                        ticketProducts.put(type.path("id").asText(), ticketProduct);
                    }
                }
            }
        }
    }

    /**
     * A ticket as GET tickets sends it, still without its id, order, code and seat; one without
     * a venue has no event id (the app shows it as the merchant's ticket).
     */
    private static ObjectNode newTicket(JsonNode merchant, String summary, String type, String section, String eventId,
                                     String performanceName, LocalDateTime start, JsonNode venue) {
        // Tickets carry a QR code and start unused.
        ObjectNode ticket = MAPPER.createObjectNode().put("merchantId", merchant.path("id").asText())
                .put("merchantName", merchant.path("name").asText()).put("summary", summary).put("type", type).put("section", section)
                .put("barcodeType", "QR_CODE").put("used", false);
        ObjectNode event = ticket.putObject("event").put("name", summary).put("performanceName", performanceName);
        // A ticket without a start has no date or time.
        if (start != null) {
            ticket.put("date", start.format(DateTimeFormatter.ofPattern("dd-MM-yy")));
            ticket.put("time", start.format(DateTimeFormatter.ofPattern("HH:mm")));
            event.put("startDateTime", millis(start));
        }
        JsonNode address = venue.path("address");
        // Only venues with a position give the event an id and a location. Cinemas pass themselves
        // as the venue.
        if (address.has("location")) {
            event.put("id", eventId);
            event.putObject("ticketEventLocation").put("name", venue.path("name").asText()).put("street", address.path("street").asText() + " "
                    + address.path("houseNumber").asText()).put("houseNumber", address.path("houseNumber").asText())
                    .put("city", address.path("city").asText()).put("location", address.path("location").asText());
        }
        return ticket;
    }

    private LocalDateTime startOf(int day, String time) {
        // ticketDay does not move with the clock, so offsets keep counting from the server's start
        // day.
        return ticketDay.plusDays(day).atTime(LocalTime.parse(time));
    }

    /** A catalogue time, on the clock in the Netherlands. */
    private static long millis(LocalDateTime time) {
        // Catalogue times are taken as Amsterdam time.
        return time.atZone(java.time.ZoneId.of("Europe/Amsterdam")).toInstant().toEpochMilli();
    }

    private int seatsLeft(TicketProduct product) {
        // The group's seats minus those issued so far. Seats are taken only when tickets are
        // issued after payment.
        return product.seats - seatsTaken.getOrDefault(product.seatGroup, 0);
    }

    /**
     * Every movie with the cinemas that show it, its show dates (from today) with their times at
     * any of these cinemas, its lowest and highest price and its age marks.
     */
    private Object movieList(Call call) {
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode movie : catalog.get("movies")) {
            ObjectNode out = result.addObject().put("name", movie.path("name").asText()).put("ages", movie.path("ages").asText());
            ArrayNode merchants = out.putArray("merchants");
            // The TreeMap and TreeSet sort dates and HH:mm times, and merge the same time shown at
            // several cinemas.
            Map<LocalDate, Set<String>> times = new java.util.TreeMap<>();
            BigDecimal lowest = null;
            BigDecimal highest = null;
            for (JsonNode show : movie.get("shows")) {
                merchants.add(merchantOut(find("merchants", show.path("merchantId").asText(), "MerchantNotFoundError"), false, false, false));
                for (JsonNode day : show.get("days")) {
                    for (JsonNode time : show.get("times")) {
                        times.computeIfAbsent(ticketDay.plusDays(day.asInt()), d -> new java.util.TreeSet<>()).add(time.asText());
                    }
                }
                BigDecimal price = show.path("price").decimalValue();
                // The lowest and highest price over all shows of the movie.
                lowest = lowest == null || price.compareTo(lowest) < 0 ? price : lowest;
                highest = highest == null || price.compareTo(highest) > 0 ? price : highest;
            }
            ArrayNode dates = out.putArray("showDates");
            for (Map.Entry<LocalDate, Set<String>> date : times.entrySet()) {
                ObjectNode showDate = dates.addObject().put("showDate", date.getKey().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
                date.getValue().forEach(showDate.putArray("showTimes")::add);
            }
            out.set("minimumPrice", price(lowest));
            out.set("maximumPrice", price(highest));
        }
        return result;
    }

    /**
     * The movie of that name (all movies without one) at each cinema that shows it, with its show
     * dates and their show times.
     */
    private Object movieShows(Call call) {
        String name = call.query.get("name");
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode movie : catalog.get("movies")) {
            if (isEmpty(name) || name.equalsIgnoreCase(movie.path("name").asText())) {
                for (JsonNode show : movie.get("shows")) {
                    // The same category id that loadTicketProducts made for this movie at this
                    // cinema.
                    result.add(movieAt(movie.path("id").asText() + "-" + show.path("merchantId").asText()));
                }
            }
        }
        return result;
    }

    private Object movie(Call call) {
        return movieAt(call.param("id"));
    }

    private ObjectNode movieAt(String categoryId) {
        ObjectNode category = find("categories", categoryId, "MovieNotFoundError").deepCopy();
        // The day subcategories, each with its show-time products.
        category.set("subcategories", categories(category.path("merchantId").asText(), categoryId, true));
        return category;
    }

    /**
     * The events, nearest first from the location (by their nearest performance), each with a
     * location per performance and its lowest and highest price.
     */
    private Object events(Call call) {
        // A location is required. Events are sorted by their performance nearest to it.
        double[] here = latLng(required(call.query, "location"));
        List<ObjectNode> events = new ArrayList<>();
        for (JsonNode event : catalog.get("events")) {
            events.add(eventOut(event, false));
        }
        events.sort(Comparator.comparingDouble(event -> {
            // Events without located performances stay at Double.MAX_VALUE and sort last.
            double nearest = Double.MAX_VALUE;
            for (JsonNode location : event.path("locations")) {
                nearest = Math.min(nearest, distance(here, new double[]{location.path("latitude").asDouble(), location.path("longitude").asDouble()}));
            }
            return nearest;
        }));
        return events;
    }

    private Object eventById(Call call) {
        return eventOut(find("events", call.param("id"), "EventNotFoundError"), true);
    }

    /**
     * An event as the app reads it; with its performances: their start, sections with price
     * types, reservation costs, prices and the most seats one order may take (no more than are
     * left).
     */
    private ObjectNode eventOut(JsonNode event, boolean withPerformances) {
        // Internal fields (performances, merchantId) are left out of the copy.
        ObjectNode result = ((ObjectNode) event.deepCopy()).without(java.util.Arrays.asList("performances", "merchantId"));
        ArrayNode locations = result.putArray("locations");
        ArrayNode performances = MAPPER.createArrayNode();
        BigDecimal lowest = null;
        BigDecimal highest = null;
        for (JsonNode performance : event.get("performances")) {
            ObjectNode out = ((ObjectNode) performance.deepCopy()).without(java.util.Arrays.asList("day", "time", "sections"));
            JsonNode address = performance.path("location").path("address");
            if (performance.has("day")) {
                // The start as epoch milliseconds.
                out.put("startDateTime", millis(startOf(performance.path("day").asInt(), performance.path("time").asText())));
            }
            if (address.has("location")) {
                double[] at = latLng(address.path("location").asText());
                ObjectNode location = locations.addObject().put("city", address.path("city").asText()).put("latitude", at[0])
                        .put("longitude", at[1]).put("daily", false);
                location.set("startDateTime", out.get("startDateTime"));
            }
            ArrayNode sections = out.putArray("sections");
            BigDecimal from = null;
            BigDecimal to = null;
            int left = 0;
            for (JsonNode section : performance.get("sections")) {
                ObjectNode sectionOut = sections.addObject().put("id", section.path("id").asText()).put("name", section.path("name").asText())
                        .put("isDiscountAvailable", section.path("isDiscountAvailable").asBoolean());
                ArrayNode types = sectionOut.putArray("priceTypes");
                for (JsonNode type : section.get("priceTypes")) {
                    BigDecimal price = type.path("price").decimalValue();
                    ObjectNode typeOut = types.addObject().put("id", type.path("id").asText()).put("name", type.path("name").asText());
                    typeOut.set("salePrice", price(price));
                    typeOut.set("retailPrice", price(price));
                    from = from == null || price.compareTo(from) < 0 ? price : from;
                    to = to == null || price.compareTo(to) > 0 ? price : to;
                    // left ends as the most seats any price type of the performance's sections
                    // still has.
                    left = Math.max(left, seatsLeft(ticketProducts.get(type.path("id").asText())));
                }
            }
            // Example: maxSeatAmountPerOrder 10 with 4 seats left in the fullest section answers
            // "4".
            out.put("maxSeatAmountPerOrder", String.valueOf(Math.min(performance.path("maxSeatAmountPerOrder").asInt(), left)));
            out.set("fromPrice", price(from));
            out.set("toPrice", price(to));
            performances.add(out);
            // The event's price range spans all its performances.
            lowest = lowest == null || from.compareTo(lowest) < 0 ? from : lowest;
            highest = highest == null || to.compareTo(highest) > 0 ? to : highest;
        }
        result.set("fromPrice", price(lowest));
        result.set("toPrice", price(highest));
        if (withPerformances) {
            result.set("performances", performances);
        }
        return result;
    }

    /**
     * Prices seats of an event's price types with a discount code: its percentage off the
     * tickets of its event in sections that allow a discount, plus the reservation costs. A valid
     * code is kept for the caller's cart.
     */
    private Object eventDiscount(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        String text = required(body, "discountCode").trim();
        Map<TicketProduct, Integer> seats = new LinkedHashMap<>();
        for (JsonNode line : body.path("priceTypeList")) {
            TicketProduct product = ticketProducts.get(line.path("id").asText());
            // Only event price types can take a discount code.
            if (product == null || product.event == null) {
                throw new ApiError(404, "PriceTypeNotFoundError", "Unknown price type " + line.path("id").asText());
            }
            if (line.path("noOfSeats").asInt() < 1) {
                throw new ApiError(400, "BadRequestError", "noOfSeats must be at least 1");
            }
            // The same price type on two lines adds up its seats.
            seats.merge(product, line.path("noOfSeats").asInt(), Integer::sum);
        }
        if (seats.isEmpty()) {
            throw new ApiError(400, "BadRequestError", "priceTypeList is missing");
        }
        JsonNode code = null;
        for (JsonNode candidate : catalog.get("discountCodes")) {
            // The code is compared without case, and the last match wins.
            if (candidate.path("code").asText().equalsIgnoreCase(text)) {
                code = candidate;
            }
        }
        for (TicketProduct product : seats.keySet()) {
            // Every price type must belong to the code's event, or the code is refused.
            if (code != null && !code.path("eventId").asText().equals(product.event.path("id").asText())) {
                code = null;
            }
        }
        if (code == null) {
            throw new ApiError(400, "InvalidDiscountCodeError", "De kortingscode " + text + " is niet geldig voor deze voorstelling");
        }
        // Kept for the caller's cart, where completeCart applies it until a paid order uses it.
        discountCodes.put(account.id, code);
        // costs holds the price, the discount, the per-ticket costs and the per-transaction costs,
        // in that order.
        BigDecimal[] costs = ticketCosts(seats, code);
        int tickets = 0;
        for (int count : seats.values()) {
            tickets += count;
        }
        ObjectNode result = MAPPER.createObjectNode().put("nrOfTickets", String.valueOf(tickets));
        result.set("originalTicketAmount", price(costs[0]));
        result.set("ticketAmount", price(costs[0].subtract(costs[1])));
        result.set("discount", price(costs[1]));
        result.set("reservationCostsPerTicket", price(costs[2]));
        result.set("reservationCostsPerTransaction", price(costs[3]));
        result.set("totalAmount", price(costs[0].subtract(costs[1]).add(costs[2]).add(costs[3])));
        return result;
    }

    /**
     * For event seats: their price, the discount of the code (or none), the reservation costs per
     * ticket (fixed, or a percentage of the ticket's price kept between the minimum and maximum
     * when these are set) and per transaction (once per performance, fixed or a percentage of its
     * tickets' price).
     */
    private static BigDecimal[] ticketCosts(Map<TicketProduct, Integer> seats, JsonNode code) {
        // Example: 2 seats at 20.00 in a section with discounts, a 10% code, per-ticket costs of
        // 5% bounded to 1.50–3.00, and a fixed 2.50 per transaction. Price 40.00, discount 2 ×
        // 2.00 = 4.00, per ticket 1.00 raised to 1.50, so 3.00, per transaction 2.50.
        // eventDiscount's total is then 40.00 − 4.00 + 3.00 + 2.50 = 41.50.
        BigDecimal[] costs = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        Map<JsonNode, BigDecimal> perPerformance = new LinkedHashMap<>();
        for (Map.Entry<TicketProduct, Integer> entry : seats.entrySet()) {
            TicketProduct product = entry.getKey();
            BigDecimal count = BigDecimal.valueOf(entry.getValue());
            BigDecimal price = product.price;
            costs[0] = costs[0].add(price.multiply(count));
            // Prices are summed per performance for the per-transaction costs.
            perPerformance.merge(product.performance, price.multiply(count), BigDecimal::add);
            // The discount needs a code, a section that allows it and the code's own event.
            if (code != null && product.section.path("isDiscountAvailable").asBoolean()
                    && code.path("eventId").asText().equals(product.event.path("id").asText())) {
                costs[1] = costs[1].add(percentOf(price, code.path("percentage").decimalValue()).multiply(count));
            }
            JsonNode fixed = product.performance.path("reservationCostsPerTicket");
            JsonNode percentage = product.performance.path("reservationCostsPerTicketPercentage");
            // A fixed per-ticket amount takes precedence over a percentage.
            if (fixed.has("fixedAmount")) {
                costs[2] = costs[2].add(fixed.path("fixedAmount").decimalValue().multiply(count));
            } else if (percentage.has("percentage")) {
                costs[2] = costs[2].add(bounded(percentOf(price, percentage.path("percentage").decimalValue()), percentage).multiply(count));
            }
        }
        for (Map.Entry<JsonNode, BigDecimal> performance : perPerformance.entrySet()) {
            JsonNode fixed = performance.getKey().path("reservationCostsPerTransaction");
            JsonNode percentage = performance.getKey().path("reservationCostsPerTransactionPercentage");
            if (fixed.has("fixedAmount")) {
                costs[3] = costs[3].add(fixed.path("fixedAmount").decimalValue());
            } else if (percentage.has("percentage")) {
                costs[3] = costs[3].add(bounded(percentOf(performance.getValue(), percentage.path("percentage").decimalValue()), percentage));
            }
        }
        return costs;
    }

    private static BigDecimal percentOf(BigDecimal amount, BigDecimal percentage) {
        // Two decimals, rounded half up. Example: 15% of 19.99 is 2.9985, so 3.00.
        return amount.multiply(percentage).divide(BigDecimal.valueOf(100), 2, java.math.RoundingMode.HALF_UP);
    }

    private static BigDecimal bounded(BigDecimal amount, JsonNode cost) {
        BigDecimal minimum = cost.path("minAmount").decimalValue();
        BigDecimal maximum = cost.path("maxAmount").decimalValue();
        // With both bounds zero the amount is kept. Otherwise it is raised to the minimum and cut
        // to the maximum.
        if (minimum.signum() == 0 && maximum.signum() == 0) {
            return amount;
        }
        return amount.max(minimum).min(maximum);
    }

    /**
     * Completes a cart as cartOf sends it: its merchant's fulfilment methods and the chosen one
     * with its cost (priceAdjustment) as shipping in the total; for event tickets their event, and the reservation costs and the discount of the owner's
     * code in the total.
     */
    private void completeCart(Cart cart, ObjectNode result) {
        Map<TicketProduct, Integer> seats = new LinkedHashMap<>();
        for (int i = 0; i < cart.items.size(); i++) {
            // cart.items and orderItems are in the same order, so index i marks the same line in
            // both.
            TicketProduct product = ticketProducts.get(cart.items.get(i).productId);
            if (product != null && product.event != null) {
                ((ObjectNode) result.path("orderItems").get(i)).put("eventId", product.event.path("id").asText());
                seats.merge(product, cart.items.get(i).quantity, Integer::sum);
            }
        }
        if (!seats.isEmpty()) {
            String owner = null;
            // The owner is the account holding the cart, or the account of the placed order the
            // cart became. The owner's discount code applies, or none.
            for (Account account : accounts.values()) {
                if (account.cart == cart) {
                    owner = account.id;
                }
            }
            for (PlacedOrder order : placedOrders.values()) {
                if (order.cart == cart) {
                    owner = order.account.id;
                }
            }
            BigDecimal[] costs = ticketCosts(seats, discountCodes.get(owner));
            // The discount is taken off the total and the reservation costs are added to it. The
            // discount is also added to totalDiscount.
            result.set("total", price(result.path("total").path("amount").decimalValue().subtract(costs[1]).add(costs[2]).add(costs[3])));
            result.set("totalDiscount", price(result.path("totalDiscount").path("amount").decimalValue().add(costs[1])));
        }
        JsonNode methods = cart.merchantId == null ? null : find("merchants", cart.merchantId, "MerchantNotFoundError").get("fulfillmentMethods");
        if (methods != null) {
            result.set("fulfillmentMethods", methods.deepCopy());
            for (JsonNode method : methods) {
                if (method.path("id").asText().equals(fulfillmentChoices.get(cart.id))) {
                    result.putArray("fulfillmentGroups").addObject().set("fulfillmentOption", method);
                    // The chosen method's priceAdjustment is the shipping and is added to the
                    // total, so checkout's minimum test counts it.
                    result.set("totalShipping", price(method.path("priceAdjustment").decimalValue()));
                    result.set("total", price(result.path("total").path("amount").decimalValue().add(method.path("priceAdjustment").decimalValue())));
                }
            }
        }
    }

    private JsonNode fulfillmentMethod(Cart cart, String optionId) {
        if (cart.merchantId != null) {
            // Only methods of the cart's merchant are offered.
            for (JsonNode method : find("merchants", cart.merchantId, "MerchantNotFoundError").path("fulfillmentMethods")) {
                if (method.path("id").asText().equals(optionId)) {
                    return method;
                }
            }
        }
        throw new ApiError(404, "FulfillmentOptionNotFoundError", "The cart offers no fulfilment option " + optionId);
    }

    /** Chooses one of the fulfilment methods the caller's cart offers. */
    private Object selectFulfillment(Call call) {
        Cart cart = openCart(requireAccount(call));
        // The method must be one the cart's merchant offers.
        fulfillmentChoices.put(cart.id, fulfillmentMethod(cart, required(call.query, "optionId")).path("id").asText());
        return cartOf(cart, false);
    }

    /**
     * Chooses a fulfilment method with the values of its fields ([{orderFieldId, value}]); each
     * required field needs a value.
     */
    private Object fillFulfillment(Call call) throws IOException {
        Cart cart = openCart(requireAccount(call));
        JsonNode method = fulfillmentMethod(cart, required(call.query, "optionId"));
        Map<String, String> values = new HashMap<>();
        for (JsonNode value : call.json()) {
            // Values are trimmed, and a later value for a field replaces an earlier one.
            values.put(value.path("orderFieldId").asText(), value.path("value").asText().trim());
        }
        for (JsonNode field : method.path("extraInfo")) {
            // A required field needs a non-empty value.
            if (field.path("required").asBoolean() && isEmpty(values.get(field.path("orderFieldId").asText()))) {
                throw new ApiError(400, "RequiredFieldError", field.path("label").asText() + " is verplicht");
            }
        }
        fulfillmentChoices.put(cart.id, method.path("id").asText());
        // Replaces any values stored for the cart before.
        fulfillmentValues.put(cart.id, values);
        return cartOf(cart, false);
    }

    private Object fulfillmentOption(Call call) {
        // Searches the methods of all merchants.
        for (JsonNode merchant : catalog.get("merchants")) {
            for (JsonNode method : merchant.path("fulfillmentMethods")) {
                if (method.path("id").asText().equals(call.param("id"))) {
                    return method;
                }
            }
        }
        throw new ApiError(404, "FulfillmentOptionNotFoundError", "Unknown fulfilment option " + call.param("id"));
    }

    /**
     * Places the caller's cart as an order to pay: it needs products, a chosen fulfilment method
     * (when its merchant has any) with its required fields filled in (an event order's are not
     * sent) and a total (with the method's cost) of at least the method's minimum, an open
     * merchant, and the seats of its tickets still free. The caller gets a new, empty cart.
     */
    private Object checkout(Call call) {
        Account account = requireAccount(call);
        Cart cart = openCart(account);
        if (cart.items.isEmpty()) {
            throw new ApiError(400, "EmptyCartError", "The cart is empty");
        }
        // The checks run in this order: items, fulfilment choice and its fields, minimum, open
        // merchant, seats.
        JsonNode methods = find("merchants", cart.merchantId, "MerchantNotFoundError").path("fulfillmentMethods");
        if (methods.size() > 0) {
            if (!fulfillmentChoices.containsKey(cart.id)) {
                throw new ApiError(400, "FulfillmentNotSelectedError", "Choose how to receive the order first");
            }
            JsonNode method = fulfillmentMethod(cart, fulfillmentChoices.get(cart.id));
            Map<String, String> values = fulfillmentValues.getOrDefault(cart.id, new HashMap<>());
            // The event fulfilment form checks an event order out without sending its fields.
            boolean event = cart.items.stream().anyMatch(item -> ticketProducts.containsKey(item.productId) && ticketProducts.get(item.productId).event != null);
            for (JsonNode field : method.path("extraInfo")) {
                if (!event && field.path("required").asBoolean() && isEmpty(values.get(field.path("orderFieldId").asText()))) {
                    throw new ApiError(400, "RequiredFieldError", field.path("label").asText() + " is verplicht");
                }
            }
            // The total includes shipping and ticket costs. Example: with a minimum of 15.00,
            // products worth 12.50 plus 2.50 shipping reach 15.00 and pass.
            if (cartOf(cart, false).path("total").path("amount").decimalValue().compareTo(method.path("deliveryMinimum").decimalValue()) < 0) {
                throw new ApiError(400, "DeliveryMinimumError", "The minimum for " + method.path("label").asText() + " is " + method.path("deliveryMinimum").asText());
            }
        }
        // A closed merchant cannot take orders; see isOpen.
        if (!isOpen(find("merchants", cart.merchantId, "MerchantNotFoundError"))) {
            throw new ApiError(400, "MerchantClosedError", "The merchant is closed");
        }
        // Seats are checked but not taken yet. issueTickets takes them when the order is paid,
        // which is why payOrder checks them again.
        checkSeats(cart);
        ObjectNode order = cartOf(cart, true).put("status", "SUBMITTED");
        // The total is kept to check the price at payment. The order's id is the cart id.
        placedOrders.put(cart.id, new PlacedOrder(account, cart, order.path("total").path("amount").decimalValue()));
        // The caller gets a fresh cart. The placed cart now belongs to the order.
        account.cart = new Cart("O" + nextId++);
        return order;
    }

    /** Seats for the tickets of the cart, at most as many per show or section as are left. */
    private void checkSeats(Cart cart) {
        Map<TicketProduct, Integer> wanted = new LinkedHashMap<>();
        Map<String, Integer> perGroup = new HashMap<>();
        for (CartItem item : cart.items) {
            TicketProduct product = ticketProducts.get(item.productId);
            if (product != null) {
                wanted.put(product, item.quantity);
                // Seats wanted are summed per group. Example: 3 adult and 3 child seats in a
                // section with 5 left make 6, so the answer is 409.
                perGroup.merge(product.seatGroup, item.quantity, Integer::sum);
            }
        }
        for (TicketProduct product : wanted.keySet()) {
            if (perGroup.get(product.seatGroup) > seatsLeft(product)) {
                throw new ApiError(409, "SeatsNotAvailableError", (product.section != null ? product.section.path("name").asText() + ": nog "
                        : "Nog ") + seatsLeft(product) + " plaatsen vrij");
            }
        }
    }

    /** Takes an unpaid order of the caller back into its cart; its iDEAL payments are cancelled. */
    private Object cancelCheckout(Call call) {
        Account account = requireAccount(call);
        PlacedOrder order = placedOrders.get(call.param("id"));
        // Only the caller's own unpaid order can be taken back.
        if (order == null || order.account != account) {
            throw new ApiError(404, "OrderNotFoundError", "No unpaid order " + call.param("id"));
        }
        placedOrders.remove(call.param("id"));
        for (Transaction transaction : transactions.values()) {
            // Pending iDEAL payments of this order are cancelled, so payAtBank no longer finds
            // them waiting.
            if (order.cart.id.equals(transaction.orderId) && "PENDING".equals(transaction.status)) {
                transaction.status = "CANCELLED";
            }
        }
        // The order's cart replaces whatever cart the caller has had since. It keeps its
        // fulfilment choice, which is stored by cart id.
        account.cart = order.cart;
        return cartOf(order.cart, false);
    }

    /**
     * Pays a placed order (price in cents) from the wallet at once, or by iDEAL at a known bank,
     * paid when the bank reports it (payAtBank); see completeOrder.
     */
    private Object payOrder(Account account, PlacedOrder order, JsonNode body) {
        if (order.account != account) {
            throw new ApiError(404, "OrderNotFoundError", "Unknown order " + order.cart.id);
        }
        // Euros to cents, rounded half up: 41.50 becomes 4150.
        long amount = order.total.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
        if (body.path("price").asLong() != amount) {
            throw new ApiError(400, "BadRequestError", "The price differs from the order amount " + amount);
        }
        // Seats may have gone since checkout.
        checkSeats(order.cart);
        String method = body.path("paymentMethod").asText();
        // WALLET without an active wallet is refused just like any method other than IDEAL.
        boolean wallet = "WALLET".equals(method) && account.wallet != null && account.wallet.active;
        if (!wallet && !"IDEAL".equals(method)) {
            throw new ApiError(400, "PaymentMethodNotAllowedError", "Pay this order from an active Smart Wallet or by iDEAL");
        }
        Transaction transaction = newTransaction(account, method, amount);
        transaction.orderId = order.cart.id;
        if (!wallet) {
            // iDEAL leaves the transaction pending until payAtBank reports it.
            return startIdeal(transaction, body);
        }
        // Wallet payments of orders do not count against the year limit. settle charges only
        // top-ups against it.
        checkBalance(account, amount);
        account.wallet.balance -= amount;
        settle(transaction);
        return paymentResponse(transaction);
    }

    /**
     * A paid placed order goes into its owner's history (newest first) with its fulfilment fields
     * and payment; the tickets in it take their seats and become the owner's tickets, each with
     * its own code.
     */
    private void completeOrder(PlacedOrder order, Transaction transaction) {
        Account account = order.account;
        // Rebuilt with products, so the history shows what was bought at the prices the cart has
        // now.
        ObjectNode paid = cartOf(order.cart, true);
        paid.remove(java.util.Arrays.asList("fulfillmentMethods", "fulfillmentGroups"));
        // The cart id serves as the order number.
        paid.put("orderNumber", order.cart.id).put("statusCode", "SUBMITTED").put("status", ORDER_STATUS_TEXTS.get("SUBMITTED"))
                .put("creationDate", System.currentTimeMillis());
        // The subtotal is the placed total minus shipping.
        paid.set("subTotal", price(order.total.subtract(paid.path("totalShipping").path("amount").decimalValue())));
        // BigDecimal.valueOf(cents, 2) gives euros: 4150 becomes 41.50.
        paid.putArray("paymentInfos").addObject().put("type", transaction.kind).put("amount", BigDecimal.valueOf(transaction.amount, 2).toPlainString())
                .put("currency", "EUR").put("currentPaymentStatus", "PAID").put("referenceNumber", transaction.id);
        ArrayNode attributes = paid.putArray("orderAttributes");
        Map<String, String> values = fulfillmentValues.getOrDefault(order.cart.id, new HashMap<>());
        if (fulfillmentChoices.containsKey(order.cart.id)) {
            for (JsonNode field : fulfillmentMethod(order.cart, fulfillmentChoices.get(order.cart.id)).path("extraInfo")) {
                // Only filled fields are kept, named by their labels.
                if (!isEmpty(values.get(field.path("orderFieldId").asText()))) {
                    attributes.addObject().put("name", field.path("label").asText()).put("value", values.get(field.path("orderFieldId").asText()));
                }
            }
        }
        // A paid order goes first, because the history is kept newest first.
        account.orders.add(0, paid);
        for (CartItem item : order.cart.items) {
            // Products that are not tickets issue no tickets.
            issueTickets(account, order.cart.id, item.productId, item.quantity);
        }
        placedOrders.remove(order.cart.id);
        // A discount code serves one paid order.
        discountCodes.remove(account.id);
    }

    /** Tickets of a ticket product (none for another product), each taking the next seat of its show or section. */
    private void issueTickets(Account account, String orderId, String productId, int quantity) {
        TicketProduct product = ticketProducts.get(productId);
        for (int i = 0; product != null && i < quantity; i++) {
            // merge returns the new count, which becomes the seat number. With 3 seats taken, the
            // next ticket gets "Stoel 4".
            int seat = seatsTaken.merge(product.seatGroup, 1, Integer::sum);
            // Each ticket gets its own 12-digit code, which is also sent as ticketInfo.
            ObjectNode ticket = product.ticket.deepCopy().put("id", String.valueOf(nextId++)).put("orderId", orderId)
                    .put("seat", "Stoel " + seat).put("code", code(12));
            account.tickets.add(ticket.put("ticketInfo", ticket.path("code").asText()));
        }
    }

    private ObjectNode ownTicket(Call call) {
        for (ObjectNode ticket : requireAccount(call).tickets) {
            if (ticket.path("id").asText().equals(call.param("id"))) {
                return ticket;
            }
        }
        throw new ApiError(404, "TicketNotFoundError", "Unknown ticket " + call.param("id"));
    }

    private Object ticketById(Call call) {
        return ownTicket(call);
    }

    /** Marks one of the caller's tickets as used; it leaves the list of tickets. */
    private Object useTicket(Call call) {
        // The ticket stays with the account, but tickets no longer lists it.
        return ownTicket(call).put("used", true);
    }

    /** A show time or an event price type: the seats of its show or section, and the ticket it is sold as. */
    private static class TicketProduct {
        /**
         * A show time's own product id, or its section's id for event price types.
         */
        final String seatGroup;
        final int seats;
        final BigDecimal price;
        final JsonNode event;
        final JsonNode performance;
        final JsonNode section;
        /**
         * Set by loadTicketProducts after construction. issueTickets copies it.
         */
        ObjectNode ticket;

        TicketProduct(String seatGroup, int seats, BigDecimal price, JsonNode event, JsonNode performance, JsonNode section) {
            this.seatGroup = seatGroup;
            this.seats = seats;
            this.price = price;
            this.event = event;
            this.performance = performance;
            this.section = section;
        }
    }

    /** A cart placed as an order, waiting for its payment. */
    private static class PlacedOrder {
        final Account account;
        final Cart cart;
        /**
         * In euros. payOrder converts it to cents.
         */
        final BigDecimal total;

        PlacedOrder(Account account, Cart cart, BigDecimal total) {
            this.account = account;
            this.cart = cart;
            this.total = total;
        }
    }

    /**
     * The caller's running street parking session, or one with id and pointId "0" when none
     * runs; a session whose end time has passed has ended.
     */
    private Object currentParking(Call call) {
        Account account = requireAccount(call);
        for (Parking parking : parkings.values()) {
            if (parking.accountId.equals(account.id) && "ACTIVE".equals(parking.status)) {
                // A session whose end has passed is marked ENDED here, at the moment someone asks.
                if (parking.end > System.currentTimeMillis()) {
                    return parkingJson(parking);
                }
                parking.status = "ENDED";
            }
        }
        // Id and pointId "0" stand for no running session.
        return MAPPER.createObjectNode().put("id", "0").put("pointId", "0");
    }

    /**
     * The parking zone at a location: the nearest zone of the catalogue that covers it.
     */
    private Object parkingPoints(Call call) {
        double[] position = latLng(required(call.query, "location"));
        ObjectNode result = MAPPER.createObjectNode();
        // Only a position inside a zone's radius finds a zone; otherwise the answer is 400.
        JsonNode zone = zoneAt(position);
        result.putArray("sessions").addObject().put("id", "0").put("address", zoneAddress(zone))
                .put("pointId", zone.path("id").asText());
        return result;
    }

    /**
     * The zone's tariffs, one per weekday and time range: the hourly price and when it applies.
     */
    private Object parkingInfo(Call call) {
        JsonNode zone = find(catalog.path("parking").path("zones"), required(call.query, "pointId"), "ParkingAreaNotSupportedError");
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode tariffs = result.putArray("tariffs");
        for (JsonNode tariff : zone.path("tariffs")) {
            // One entry per weekday per tariff, with the weekday names as the catalogue writes
            // them.
            for (JsonNode weekday : tariff.path("weekdays")) {
                ObjectNode entry = tariffs.addObject();
                entry.putArray("prices").add(price(tariff.path("hourPrice").decimalValue()).put("type", "HOUR"));
                entry.putObject("restrictions").put("weekday", weekday.asText())
                        .put("startTime", tariff.path("startTime").asText()).put("endTime", tariff.path("endTime").asText());
            }
        }
        return result;
    }

    /**
     * A price quote for parking from now until the next endTime (HH:mm; the current minute is
     * today) in the zone pointId or at location; it is started by paying its checkout.
     */
    private Object quoteParking(Call call) {
        Account account = requireAccount(call);
        String pointId = call.query.get("pointId");
        JsonNode zone = isEmpty(pointId) ? zoneAt(latLng(required(call.query, "location")))
                : find(catalog.path("parking").path("zones"), pointId, "ParkingAreaNotSupportedError");
        // The session starts at the whole minute: at 14:05:40 it starts at 14:05:00.
        long start = System.currentTimeMillis() / 60000 * 60000;
        // nextTime after start − 1 can return start itself. Example: at 14:05, endTime 16:30 ends
        // today at 16:30, endTime 13:00 ends tomorrow at 13:00, and endTime 14:05 gives a quote of
        // zero length and price.
        Parking quote = newParkingQuote(account, zone, start, nextTime(required(call.query, "endTime"), start - 1));
        return parkingJson(quote);
    }

    /**
     * A quote for extending the caller's running session until endTime (HH:mm, as for a new
     * session), which must be after its end.
     */
    private Object extendParking(Call call) {
        Parking running = runningParking(call);
        // The new end is found as for a new session.
        long end = nextTime(required(call.query, "endTime"), System.currentTimeMillis() / 60000 * 60000 - 1);
        if (end <= running.end) {
            throw new ApiError(400, "ParkingEndTimeError", "The new end time must be after the current end time");
        }
        // The extension is priced from the running session's end.
        Parking quote = newParkingQuote(accounts.get(running.accountId), running.zone, running.end, end);
        quote.extendsId = running.id;
        // The running session's plate goes with the quote.
        quote.licensePlate = running.licensePlate;
        return parkingJson(quote);
    }

    /**
     * An order for a quote (the quoted price plus the transaction fee); paying it starts the
     * session or extends the session the quote extends.
     */
    private Object checkoutParking(Call call) {
        Account account = requireAccount(call);
        final Parking quote = parkings.get(call.param("id"));
        // Only the caller's own quote that is still a quote. Paying it changes its status.
        if (quote == null || !quote.accountId.equals(account.id) || !"QUOTE".equals(quote.status)) {
            throw new ApiError(404, "ParkingSessionNotFoundError", "No parking quote " + call.param("id"));
        }
        if (quote.extendsId == null) {
            // A new session needs a plate. An extension takes the session's plate.
            quote.licensePlate = required(call.query, "licensePlate");
        } else if (!"ACTIVE".equals(parkings.get(quote.extendsId).status)) {
            throw new ApiError(400, "ParkingSessionEndedError", "The parking session has ended");
        }
        // The order's amount is the price plus the fee, in cents.
        ParkingOrder order = newOrder(account, quote.price.add(quote.fee), () -> {
            // Runs when the order is paid. A new quote becomes the session. An extension moves the
            // session's end, adds its price and fee to the session's, and is marked EXTENSION.
            Parking running = parkings.get(quote.extendsId);
            if (running == null) {
                quote.status = "ACTIVE";
                running = quote;
            } else {
                running.end = quote.end;
                running.price = running.price.add(quote.price);
                running.fee = running.fee.add(quote.fee);
                quote.status = "EXTENSION";
            }
            // The history order is made or rewritten to match.
            recordParking(running);
        });
        return MAPPER.createObjectNode().put("orderId", order.id).put("orderStausId", "OPEN");
    }

    /**
     * Ends the caller's running session now; what was paid for the time not used goes back to
     * the wallet. The answer has the price of the time used.
     */
    private Object stopParking(Call call) {
        Parking parking = runningParking(call);
        long now = System.currentTimeMillis();
        // Every minute begun counts, up to now, without rounding now to the minute.
        BigDecimal used = parkingCost(parking.zone, parking.start, now);
        Wallet wallet = accounts.get(parking.accountId).wallet;
        if (wallet != null && parking.price.compareTo(used) > 0) {
            // Example: 3.00 paid for two hours at 1.50 an hour and stopped after 45 minutes: used
            // 45 × 0.025 = 1.125, so 1.13, and 187 cents go back. The fee is not refunded.
            wallet.balance += cents(parking.price.subtract(used));
        }
        parking.price = used;
        parking.end = now;
        parking.status = "STOPPED";
        // The history order's price drops to what was used.
        recordParking(parking);
        return parkingJson(parking);
    }

    private void recordParking(Parking parking) {
        // The order's place name is "Zone" plus the zone id, and the zone's position is the
        // payment location.
        parking.order = parkingOrder(parking.order, parking.accountId, "Zone " + parking.zone.path("id").asText(), zoneAddress(parking.zone),
                parking.licensePlate, parking.zone.path("address").path("location").asText(), parking.start, parking.end, parking.price, parking.fee);
    }

    /**
     * A garage ticket at its location: time since entry and the price of the hours begun (at most
     * the day price a day), with an order to pay it.
     */
    private Object processGarageTicket(Call call) {
        Account account = requireAccount(call);
        final GarageTicket ticket = garageTickets.get(required(call.query, "barcode"));
        if (ticket == null || !ticket.garage.path("id").asText().equals(call.query.get("locationId"))) {
            throw new ApiError(404, "TicketNotFoundError", "This ticket is not known at this garage");
        }
        if (ticket.paid) {
            throw new ApiError(400, "TicketAlreadyPaidError", "This ticket has been paid");
        }
        // Whole seconds since entry.
        long seconds = (System.currentTimeMillis() - ticket.entryTime) / 1000;
        // Hours begun, at least one. Example: 3 h 10 min is 11400 s, and (11400 + 3599) / 3600 =
        // 4.
        long hours = Math.max(1, (seconds + 3599) / 3600);
        long hourPrice = ticket.garage.path("hourPrice").asLong();
        long dayPrice = ticket.garage.path("dayPrice").asLong();
        // Prices in cents: whole days at the day price, plus the remaining hours capped at the day
        // price. Example: hour 250, day 2000, 26 hours gives 1 × 2000 + min(2 × 250, 2000) = 2500
        // cents.
        long amount = hours / 24 * dayPrice + Math.min(hours % 24 * hourPrice, dayPrice);
        JsonNode address = ticket.garage.path("address");
        // The amount is fixed now, so paying later charges it unchanged. Paying marks the ticket
        // paid and writes a history order from entry to payment.
        ParkingOrder order = newOrder(account, BigDecimal.valueOf(amount, 2), () -> {
            ticket.paid = true;
            parkingOrder(null, account.id, ticket.garage.path("operator").asText() + " " + address.path("street").asText(),
                    streetAddress(address), null, null, ticket.entryTime, System.currentTimeMillis(), BigDecimal.valueOf(amount, 2), BigDecimal.ZERO);
        });
        ObjectNode result = MAPPER.createObjectNode();
        result.put("operator", ticket.garage.path("operator").asText());
        result.put("type", "SHORT_TERM");
        result.put("entryTime", ticket.entryTime / 1000);
        result.put("duration", seconds);
        // In cents.
        result.put("amount", amount);
        result.put("orderId", order.id);
        result.put("orderStatusId", "OPEN");
        result.putObject("location").set("address", ticket.garage.get("address"));
        return result;
    }

    /**
     * Pays one of the caller's parking or garage orders from the wallet: the price sent (cents) must be the
     * order's, and the balance must cover it.
     */
    private Object payParkingOrder(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        // Only the wallet pays these orders.
        if (!"WALLET".equals(required(body, "paymentMethod"))) {
            throw new ApiError(400, "PaymentMethodNotSupportedError", "Only the wallet pays orders here");
        }
        ParkingOrder order = parkingOrders.get(required(body, "orderId"));
        if (order == null || !order.accountId.equals(account.id)) {
            throw new ApiError(404, "OrderNotFoundError", "No order " + body.path("orderId").asText());
        }
        if (order.paid) {
            throw new ApiError(400, "OrderAlreadyPaidError", "This order has been paid");
        }
        // The price, in cents, must match exactly.
        if (body.path("price").asLong() != order.amount) {
            throw new ApiError(400, "PriceMismatchError", "The order amount is " + order.amount);
        }
        Wallet wallet = account.wallet;
        if (wallet == null || !wallet.active) {
            throw new ApiError(400, "WalletNotActiveError", "There is no active wallet");
        }
        if (wallet.balance < order.amount) {
            throw new ApiError(400, "InsufficientBalanceError", "The wallet balance is too low");
        }
        wallet.balance -= order.amount;
        order.paid = true;
        // Runs after the balance is taken. It starts or extends the parking session, or marks the
        // garage ticket paid.
        order.onPaid.run();
        return MAPPER.createObjectNode().put("transactionId", "T" + nextId++).put("amount", order.amount);
    }

    private ParkingOrder newOrder(Account account, BigDecimal amount, Runnable onPaid) {
        // Euros become cents. The order's id is a bare counter value.
        ParkingOrder order = new ParkingOrder(String.valueOf(nextId++), account.id, cents(amount), onPaid);
        parkingOrders.put(order.id, order);
        return order;
    }

    private Parking newParkingQuote(Account account, JsonNode zone, long start, long end) {
        Parking quote = new Parking(String.valueOf(nextId++), account.id, zone);
        quote.start = start;
        quote.end = end;
        quote.price = parkingCost(zone, start, end);
        // A free quote has no transaction fee.
        quote.fee = quote.price.signum() > 0 ? catalog.path("parking").path("transactionFee").decimalValue() : BigDecimal.ZERO;
        parkings.put(quote.id, quote);
        return quote;
    }

    /**
     * The running session of the id, which may also be that of a quote extending it (the app
     * asks again with the last quote's id).
     */
    private Parking runningParking(Call call) {
        Account account = requireAccount(call);
        Parking parking = parkings.get(call.param("id"));
        // The app may name a quote that extends the session; one step back reaches the session
        // itself.
        if (parking != null && parking.extendsId != null) {
            parking = parkings.get(parking.extendsId);
        }
        // The session must be the caller's, ACTIVE and not past its end.
        if (parking == null || !parking.accountId.equals(account.id) || !"ACTIVE".equals(parking.status)
                || parking.end <= System.currentTimeMillis()) {
            throw new ApiError(400, "ParkingSessionEndedError", "No running parking session " + call.param("id"));
        }
        return parking;
    }

    private JsonNode zoneAt(double[] position) {
        JsonNode nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (JsonNode zone : catalog.path("parking").path("zones")) {
            double distance = metres(position, zone);
            // Among the zones whose radius contains the position, the nearest one.
            if (distance <= zone.path("radius").asDouble() && distance < nearestDistance) {
                nearest = zone;
                nearestDistance = distance;
            }
        }
        if (nearest == null) {
            throw new ApiError(400, "ParkingAreaNotSupportedError", "Parking with the app is not possible at this location");
        }
        return nearest;
    }

    /**
     * The first moment after a time at which the clock in the parking time zone shows HH:mm.
     */
    private long nextTime(String time, long after) {
        java.time.LocalTime clock;
        try {
            clock = java.time.LocalTime.parse(time);
        } catch (java.time.format.DateTimeParseException e) {
            throw new ApiError(400, "BadRequestError", "Expected HH:mm, got " + time);
        }
        // Starts on the day of after, at the given clock time in the zone, and moves on day by day
        // until it is strictly after. Example: after 14:04:59.999 with 14:05 gives today at 14:05.
        java.time.ZonedDateTime next = java.time.Instant.ofEpochMilli(after).atZone(parkingTimeZone()).with(clock).withSecond(0).withNano(0);
        while (next.toInstant().toEpochMilli() <= after) {
            next = next.plusDays(1);
        }
        return next.toInstant().toEpochMilli();
    }

    /**
     * The zone's price of parking from one moment to another: each minute begun costs a sixtieth
     * of the hour price of the tariff that applies then (none: free).
     */
    private BigDecimal parkingCost(JsonNode zone, long from, long to) {
        BigDecimal cost = BigDecimal.ZERO;
        // One step per minute begun, from the start. The hour price is divided by 60 to six
        // decimals and rounded to cents only at the end. Example: 1.50 an hour costs 0.025 a
        // minute, so 45 minutes cost 1.13.
        for (long minute = from; minute < to; minute += 60000) {
            java.time.ZonedDateTime time = java.time.Instant.ofEpochMilli(minute).atZone(parkingTimeZone());
            String clock = String.format("%02d:%02d", time.getHour(), time.getMinute());
            for (JsonNode tariff : zone.path("tariffs")) {
                boolean today = false;
                for (JsonNode weekday : tariff.path("weekdays")) {
                    // Weekdays compare with DayOfWeek names such as MONDAY.
                    today |= weekday.asText().equals(time.getDayOfWeek().name());
                }
                // The first tariff that covers the minute applies, and its end time is exclusive.
                if (today && clock.compareTo(tariff.path("startTime").asText()) >= 0 && clock.compareTo(tariff.path("endTime").asText()) < 0) {
                    cost = cost.add(tariff.path("hourPrice").decimalValue().divide(BigDecimal.valueOf(60), 6, java.math.RoundingMode.HALF_UP));
                    break;
                }
            }
        }
        return cost.setScale(2, java.math.RoundingMode.HALF_UP);
    }

    /** A catalogue address as an order's location shows it: street house number, city. */
    private static String streetAddress(JsonNode address) {
        return address.path("street").asText() + " " + address.path("houseNumber").asText() + ", " + address.path("city").asText();
    }

    /** A zone's address as parking shows it: street, city. */
    private static String zoneAddress(JsonNode zone) {
        return zone.path("address").path("street").asText() + ", " + zone.path("address").path("city").asText();
    }

    private java.time.ZoneId parkingTimeZone() {
        // The catalogue's parking timeZone, a ZoneId name.
        return java.time.ZoneId.of(catalog.path("parking").path("timeZone").asText());
    }

    private ObjectNode parkingJson(Parking parking) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", parking.id);
        result.put("address", zoneAddress(parking.zone));
        result.put("pointId", parking.zone.path("id").asText());
        result.put("licensePlate", parking.licensePlate);
        // Times in epoch milliseconds.
        result.put("startTime", parking.start);
        result.put("endTime", parking.end);
        result.set("price", price(parking.price));
        result.set("transactionPrice", price(parking.fee));
        result.put("status", parking.status);
        result.put("delayedRefund", false);
        return result;
    }

    private static long cents(BigDecimal amount) {
        // Rounded half up, so 2.345 becomes 235. longValueExact throws instead of overflowing.
        return amount.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
    }

    private JsonNode find(JsonNode list, String id, String errorType) {
        for (JsonNode node : list) {
            if (node.path("id").asText().equals(id)) {
                return node;
            }
        }
        throw new ApiError(404, errorType, "Unknown id " + id);
    }

    private JsonNode find(String list, String id, String errorType) {
        for (JsonNode node : catalog.get(list)) {
            if (node.path("id").asText().equals(id)) {
                return node;
            }
        }
        throw new ApiError(404, errorType, "Unknown id " + id);
    }

    private JsonNode kycLevel(int level) {
        for (JsonNode node : catalog.get("kycLevels")) {
            // An unknown level throws IllegalStateException, which handle turns into a 500.
            if (node.path("level").asInt() == level) {
                return node;
            }
        }
        throw new IllegalStateException("No KYC level " + level);
    }

    private static ObjectNode price(BigDecimal amount) {
        ObjectNode price = MAPPER.createObjectNode();
        // Amounts go out as JSON numbers through double, so 41.50 is written as 41.5.
        price.put("amount", amount.doubleValue());
        price.put("currency", "EUR");
        return price;
    }

    private static ObjectNode error(String type, String message) {
        ObjectNode error = MAPPER.createObjectNode();
        error.put("type", type);
        error.put("message", message);
        return error;
    }

    private static double[] latLng(String value) {
        // Exactly two parts: "52.37, 4.89" passes, with its space trimmed.
        String[] parts = value.split(",");
        try {
            if (parts.length != 2) {
                throw new NumberFormatException(value);
            }
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            throw new ApiError(400, "BadRequestError", "Expected \"latitude,longitude\", got " + value);
        }
    }

    private static String required(Map<String, String> values, String name) {
        String value = values.get(name);
        if (isEmpty(value)) {
            throw new ApiError(400, "BadRequestError", name + " is missing");
        }
        return value;
    }

    private static String required(JsonNode body, String name) {
        // asText gives text for numbers too, so numeric fields pass. Missing fields and objects
        // give "".
        String value = body.path(name).asText();
        if (isEmpty(value)) {
            throw new ApiError(400, "BadRequestError", name + " is missing");
        }
        return value;
    }

    private static int intParam(Map<String, String> values, String name, int fallback) {
        String value = values.get(name);
        try {
            // Missing or empty gives the fallback. Text that is not an int is a 400.
            return isEmpty(value) ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "BadRequestError", name + " is not a number: " + value);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private String code(int digits) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            // Decimal digits only, with leading zeros kept.
            code.append(random.nextInt(10));
        }
        return code.toString();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            // A key without '=' maps to "". A repeated key keeps its last value.
            values.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return values;
    }

    private static String decode(String text) {
        try {
            // URLDecoder also turns '+' into a space. UTF-8 is always supported, so the catch is
            // never reached.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // Wallet and payments

    /**
     * The wallet of the account with this e-mail address or phone number as the server keeps it
     * (amounts in cents): balance, levels, the bank account known from iDEAL, auto reload, the
     * mandate, documents and stored cards; null without a wallet.
     */
    public synchronized JsonNode getWallet(String username) {
        Account account = findAccount(username);
        if (account == null || account.wallet == null) {
            return null;
        }
        // The level is refreshed before the wallet is sent.
        updateWalletLevel(account);
        ObjectNode wallet = MAPPER.valueToTree(account.wallet);
        wallet.put("remainingYearLimit", remainingLimit(account));
        // The WalletAccount's public fields are merged into the same object.
        wallet.setAll((ObjectNode) MAPPER.valueToTree(walletAccount(account)));
        return wallet;
    }

    /**
     * Replaces the account's wallet by an old MiniTix wallet with this balance (cents), as kept
     * from before the smart wallet.
     */
    public synchronized void addOldWallet(String username, long balance) {
        Account account = findAccount(username);
        // The old wallet gets id "M" plus the account id, and so its own settings slot, since
        // walletAccounts is keyed by wallet id.
        account.wallet = new Wallet("M" + account.id, code(10));
        account.wallet.isMTXWallet = true;
        account.wallet.balance = balance;
    }

    /**
     * An earlier top-up of the account's wallet (cents), counted against this year's limit.
     */
    public synchronized void addWalletBalance(String username, long amount) {
        Account account = findAccount(username);
        // Settled as a top-up: added to the balance and to this year's charges.
        settle(newTransaction(account, "TOPUP", amount));
    }

    /**
     * The bank account the wallet knows from an earlier iDEAL payment.
     */
    public synchronized void addBankAccount(String username, String iban) {
        walletAccount(findAccount(username)).accountNumber = iban;
    }

    /**
     * The date of birth (d-M-yyyy) and primary address of the account, as completed earlier.
     */
    public synchronized void completeProfile(String username, String dateOfBirth, String street, String number, String postCode, String city) {
        Account account = findAccount(username);
        account.dateOfBirth = dateOfBirth;
        // The addition stays null.
        account.addresses.add(fillAddress(MAPPER.createObjectNode().put("id", "A" + nextId++), MAPPER.createObjectNode()
                .put("street", street).put("number", number).put("postCode", postCode).put("city", city)));
    }

    /**
     * The bank's side of the iDEAL payment the app opened at issuerUrl: the payer pays or
     * cancels there, the bank reports it to the server (with the payer's account number) and
     * sends the payer back to the app. Returns that return link.
     */
    public synchronized String payAtBank(String issuerUrl, boolean paid) {
        // The transaction id is read back from the trxid parameter that startIdeal put on the
        // bank's address.
        Matcher id = Pattern.compile("[?&]trxid=([^&]+)").matcher(issuerUrl);
        Transaction transaction = id.find() ? transactions.get(id.group(1)) : null;
        if (transaction == null || transaction.bank == null || !"PENDING".equals(transaction.status)) {
            throw new IllegalStateException("No iDEAL payment is waiting at " + issuerUrl);
        }
        Account account = accounts.get(transaction.accountId);
        if (!paid) {
            transaction.status = "CANCELLED";
        } else if (transaction.orderId == null && transaction.amount > remainingLimit(account)) {
            transaction.status = "FAILURE";
        } else {
            settle(transaction);
            if (account.wallet != null) {
                // The bank account is made from the first four characters of the issuer id and the
                // account id.
                walletAccount(account).accountNumber = iban(transaction.bank.substring(0, 4), account.id);
            }
        }
        // The app's return address, with the transaction id and the result.
        return transaction.returnUrl + "?trxid=" + transaction.id + "&authResult=" + (paid ? "Success" : "Cancelled");
    }

    /**
     * An order payment/pay can pay, as the server holds it (amount in cents, status OPEN or
     * PAID), or null.
     */
    public synchronized JsonNode getPayableOrder(String id) {
        PayableOrder order = payableOrders.get(id);
        return order == null ? null : MAPPER.createObjectNode().put("id", id).put("amount", order.amount).put("status", order.status);
    }

    /**
     * An order of the account that payment/pay can pay (amount in cents); orders made elsewhere
     * in this server are registered here too.
     */
    private PayableOrder payableOrder(Account account, String id, long amount) {
        // An order with the same id replaces the earlier one.
        PayableOrder order = new PayableOrder(id, account.id, amount);
        payableOrders.put(id, order);
        return order;
    }

    private Object externalOrder(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        String id = body.path("id").asText("");
        // Without an id the order gets "E" plus the counter.
        PayableOrder order = payableOrder(account, id.isEmpty() ? "E" + nextId++ : id, positiveCents(body, "price"));
        ObjectNode result = MAPPER.createObjectNode().put("id", order.id);
        // The external order id is optional and goes back as null when it is missing.
        result.put("externalOrderId", body.path("externalOrderId").asText(null));
        result.set("items", body.path("items"));
        // Cents back to euros for the app.
        result.set("price", MAPPER.createObjectNode().put("amount", order.amount / 100.0).put("currency", "EUR"));
        return result;
    }

    /**
     * The highest level whose requirements the account meets (a complete profile; documents,
     * which make their level pending while they are checked).
     */
    private void updateWalletLevel(Account account) {
        // A complete profile needs first and last name, e-mail address, date of birth, and a first
        // address with street, number, post code and city.
        boolean profile = !isEmpty(account.firstName) && !isEmpty(account.lastName) && !isEmpty(account.email)
                && !isEmpty(account.dateOfBirth) && !account.addresses.isEmpty();
        for (String field : new String[]{"street", "number", "postCode", "city"}) {
            // get(0) only runs when addresses is not empty, because with no addresses profile is
            // already false and && stops.
            profile = profile && !account.addresses.get(0).path(field).asText("").isEmpty();
        }
        int level = 1;
        Integer pending = null;
        // Levels are read in catalogue order. The wallet level is the highest level that needs no
        // documents and whose profile rule is met. The first document level whose profile rule is
        // met becomes pending once any document is uploaded. A level that needs documents is only
        // ever reported as pending here.
        for (JsonNode node : catalog.get("kycLevels")) {
            if (node.path("requiresCompleteProfile").asBoolean() && !profile) {
                continue;
            }
            if (node.path("requiresDocumentUpload").asBoolean()) {
                if (!walletAccount(account).documents.isEmpty() && pending == null) {
                    pending = node.path("level").asInt();
                }
            } else {
                level = Math.max(level, node.path("level").asInt());
            }
        }
        account.wallet.kycLevel = level;
        account.wallet.pendingKycLevel = pending;
    }

    private long remainingLimit(Account account) {
        // Never below zero.
        return Math.max(0, kycLevel(account.wallet.kycLevel).path("yearLimit").asLong() - account.wallet.chargedThisYear);
    }

    private WalletAccount walletAccount(Account account) {
        // Made on first use, per wallet id.
        return walletAccounts.computeIfAbsent(account.wallet.id, id -> new WalletAccount());
    }

    private Account walletOwner(Call call) {
        Account account = requireAccount(call);
        if (account.anonymous || account.wallet == null) {
            throw new ApiError(404, "WalletNotFoundError", "This account has no wallet");
        }
        // Refreshed, so the limits checked next belong to the current level.
        updateWalletLevel(account);
        return account;
    }

    private Transaction newTransaction(Account account, String kind, long amount) {
        // New transactions start as PENDING.
        Transaction transaction = new Transaction("T" + nextId++, account.id, kind, amount);
        transactions.put(transaction.id, transaction);
        return transaction;
    }

    private Transaction ownTransaction(Account account, String id) {
        Transaction transaction = transactions.get(id);
        // Another account's transaction is reported as unknown.
        if (transaction == null || !transaction.accountId.equals(account.id)) {
            throw new ApiError(404, "TransactionNotFoundError", "Unknown transaction " + id);
        }
        return transaction;
    }

    /**
     * A paid placed order is completed (completeOrder), another paid order closed; a top-up is
     * added to the balance and counts against the limit.
     */
    private void settle(Transaction transaction) {
        // Marked successful before its effect is applied.
        transaction.status = "SUCCESS";
        // A placed order's id is its cart id, which placedOrders is keyed by.
        if (placedOrders.containsKey(transaction.orderId)) {
            completeOrder(placedOrders.get(transaction.orderId), transaction);
        } else if (transaction.orderId != null) {
            // Any other order id must be a payable order.
            payableOrders.get(transaction.orderId).status = "PAID";
        } else {
            Wallet wallet = accounts.get(transaction.accountId).wallet;
            // A top-up adds to the balance and to this year's charges.
            wallet.balance += transaction.amount;
            wallet.chargedThisYear += transaction.amount;
        }
    }

    private void checkLimit(Account account, long amount) {
        if (amount > remainingLimit(account)) {
            // The remaining limit is shown in euros, so 12345 cents reads 123.45.
            throw new ApiError(400, "YearLimitReachedError", "This top-up exceeds the wallet's remaining limit of "
                    + BigDecimal.valueOf(remainingLimit(account), 2) + " euro this year");
        }
    }

    private static void checkBalance(Account account, long amount) {
        if (amount > account.wallet.balance) {
            throw new ApiError(400, "InsufficientBalanceError", "The wallet balance is too low");
        }
    }

    private static long positiveCents(JsonNode body, String field) {
        // A missing field or a value that is not a number gives 0, which is refused along with
        // zero and negative amounts.
        long cents = body.path(field).asLong(0);
        if (cents <= 0) {
            throw new ApiError(400, "BadRequestError", field + " must be a positive amount in cents");
        }
        return cents;
    }

    /**
     * An IBAN with valid check digits for the bank code and the account.
     */
    private static String iban(String bankCode, String accountId) {
        // The BBAN is the four-character bank code followed by the account id times 7919,
        // zero-padded to ten digits. Example: account 7 gives 0000055433.
        String bban = bankCode + String.format("%010d", Long.parseLong(accountId) * 7919);
        StringBuilder digits = new StringBuilder();
        // The ISO 13616 check: the BBAN followed by "NL00", with letters turned into numbers (N is
        // 23, L is 21). The check digits are 98 minus the remainder modulo 97, padded to two.
        for (char c : (bban + "NL00").toCharArray()) {
            digits.append(Character.getNumericValue(c));
        }
        int check = 98 - new java.math.BigInteger(digits.toString()).mod(java.math.BigInteger.valueOf(97)).intValue();
        return "NL" + String.format("%02d", check) + bban;
    }

    private static ObjectNode paymentResponse(Transaction transaction) {
        return MAPPER.createObjectNode().put("transactionId", transaction.id).put("amount", transaction.amount);
    }

    /**
     * A pending payment at the chosen bank; the bank's page is given the transaction's id.
     */
    private ObjectNode startIdeal(Transaction transaction, JsonNode body) {
        JsonNode info = body.path("idealInfo");
        // The bank must be one of the catalogue's issuers.
        String issuerId = required(info, "issuerId");
        for (JsonNode issuer : catalog.get("idealIssuers")) {
            if (issuer.path("id").asText().equals(issuerId)) {
                transaction.bank = issuerId;
                transaction.returnUrl = required(info, "returnUrl");
                // payAtBank finds the transaction again by this trxid.
                return paymentResponse(transaction).put("issuerUrl", issuer.path("url").asText() + "?trxid=" + transaction.id);
            }
        }
        throw new ApiError(400, "UnknownIssuerError", "Unknown bank " + issuerId);
    }

    /**
     * A card from Braintree's nonce (kept when asked), or a stored card with its CVC.
     */
    private void takeCard(Account account, JsonNode card) {
        String alias = card.path("ccAlias").asText("");
        // Without an alias the card is new, from Braintree's nonce. With an alias it is a stored
        // card.
        if (alias.isEmpty()) {
            required(card, "paymentNonce");
            // Stored only when asked and when the account has a wallet, under a new "CC" alias
            // with the masked number.
            if (card.path("saveAlias").asBoolean(false) && account.wallet != null) {
                walletAccount(account).creditCards.add(MAPPER.createObjectNode().put("ccAlias", "CC" + nextId++)
                        .put("maskedNumber", required(card, "maskedNumber")));
            }
            return;
        }
        // The CVC must have three or four digits.
        if (!card.path("cvc").asText().matches("\\d{3,4}")) {
            throw new ApiError(400, "InvalidCardError", "The CVC must have 3 or 4 digits");
        }
        for (JsonNode stored : account.wallet == null ? new ArrayList<ObjectNode>() : walletAccount(account).creditCards) {
            if (stored.path("ccAlias").asText().equals(alias)) {
                return;
            }
        }
        throw new ApiError(400, "InvalidCardError", "Unknown stored card " + alias);
    }

    /**
     * Top-up by a charge-card code (catalogue, each usable once) or by iDEAL.
     */
    private Object charge(Call call) throws IOException {
        Account account = walletOwner(call);
        JsonNode body = call.json();
        String method = required(body, "paymentMethod");
        if ("CHARGECARD".equals(method)) {
            // Upper-cased, so codes match without case. Each code can be used once.
            String code = required(body.path("chargeCardInfo"), "cardCode").toUpperCase();
            for (JsonNode card : catalog.get("chargeCards")) {
                if (card.path("code").asText().equals(code) && !usedChargeCards.contains(code)) {
                    // The limit is checked before the code is marked used, so a refused top-up
                    // leaves the code usable.
                    checkLimit(account, card.path("amount").asLong());
                    usedChargeCards.add(code);
                    Transaction transaction = newTransaction(account, "CHARGECARD", card.path("amount").asLong());
                    settle(transaction);
                    return paymentResponse(transaction);
                }
            }
            throw new ApiError(400, "InvalidChargeCardError", "This code is unknown or has been used");
        } else if ("IDEAL".equals(method)) {
            // Checked now, and again when the bank reports the payment.
            long amount = positiveCents(body, "price");
            checkLimit(account, amount);
            return startIdeal(newTransaction(account, "IDEAL", amount), body);
        }
        throw new ApiError(400, "PaymentMethodNotSupportedError", method + " cannot charge the wallet");
    }

    private Object chargeByCard(Call call) throws IOException {
        Account account = walletOwner(call);
        JsonNode body = call.json();
        long amount = positiveCents(body, "price");
        checkLimit(account, amount);
        // The card is checked before any transaction is made.
        takeCard(account, body.path("creditCardInfo"));
        Transaction transaction = newTransaction(account, "CREDITCARD", amount);
        settle(transaction);
        return paymentResponse(transaction);
    }

    /**
     * Pays an open order of the caller for the amount the server holds for it.
     */
    private Object pay(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        // Refuellings and placed orders go to payFromWallet, and parking and garage orders to
        // payParkingOrder. Everything else is a payable order.
        if (refuellings.containsKey(body.path("orderId").asText()) || placedOrders.containsKey(body.path("orderId").asText())) {
            return payFromWallet(call);
        }
        if (parkingOrders.containsKey(body.path("orderId").asText())) {
            return payParkingOrder(call);
        }
        PayableOrder order = payableOrders.get(required(body, "orderId"));
        if (order == null || !order.accountId.equals(account.id)) {
            throw new ApiError(404, "OrderNotFoundError", "Unknown order " + body.path("orderId").asText());
        }
        if (!"OPEN".equals(order.status)) {
            throw new ApiError(409, "OrderAlreadyPaidError", "Order " + order.id + " has been paid");
        }
        String method = required(body, "paymentMethod");
        Transaction transaction = newTransaction(account, method, order.amount);
        transaction.orderId = order.id;
        // The wallet pays at once and iDEAL waits for the bank. Card and PayPal only need valid
        // details before the order counts as paid.
        switch (method) {
            case "WALLET":
                // walletOwner also refuses accounts without a wallet.
                checkBalance(walletOwner(call), order.amount);
                account.wallet.balance -= order.amount;
                break;
            case "IDEAL":
                return startIdeal(transaction, body);
            case "CREDITCARD":
                takeCard(account, body.path("creditCardInfo"));
                break;
            case "PAYPAL":
                required(body.path("paypalInfo"), "paymentNonce");
                break;
            default:
                throw new ApiError(400, "PaymentMethodNotSupportedError", method + " cannot pay an order");
        }
        settle(transaction);
        return paymentResponse(transaction);
    }

    private Object paymentStatus(Call call) {
        Transaction transaction = ownTransaction(requireAccount(call), call.param("id"));
        // Only the caller's own transaction, with its stored status: PENDING, SUCCESS, CANCELLED
        // or FAILURE.
        return MAPPER.createObjectNode().put("transactionId", transaction.id).put("status", transaction.status);
    }

    private Object idealIssuers(Call call) {
        ArrayNode issuers = MAPPER.createArrayNode();
        for (JsonNode issuer : catalog.get("idealIssuers")) {
            // The bank's address is not sent. startIdeal gives it out per payment.
            issuers.addObject().put("id", issuer.path("id").asText()).put("name", issuer.path("name").asText());
        }
        return issuers;
    }

    /**
     * A client token for Braintree's SDK (its gateway, at configUrl, is not rebuilt here) and the
     * stored cards.
     */
    private Object braintreeData(Call call) {
        Account account = requireAccount(call);
        // The client token is Base64-encoded JSON with a random fingerprint and a configUrl on
        // this server.
        String token = MAPPER.createObjectNode().put("version", 2).put("authorizationFingerprint", code(32))
                .put("configUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/braintree/client_api/v1/configuration").toString();
        ObjectNode result = MAPPER.createObjectNode().put("token", java.util.Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        result.set("creditCards", MAPPER.valueToTree(account.wallet == null ? new ArrayList<>() : walletAccount(account).creditCards));
        return result;
    }

    /**
     * PHONE_ERROR while the account has no verified mobile number (paying friends needs one).
     */
    private Object walletSettings(Call call) {
        Account account = walletOwner(call);
        WalletAccount settings = walletAccount(account);
        ObjectNode result = MAPPER.createObjectNode().put("accountNumber", settings.accountNumber).put("amount", settings.reloadAmount)
                .put("monthly", settings.monthly).put("autoCharge", settings.autoCharge);
        // Paying friends needs a verified mobile number.
        if (account.mobilePhone == null || !"VERIFIED".equals(account.customerPhoneStatus)) {
            result.put("errorCode", "PHONE_ERROR").put("errorMessage", "Verify your mobile number first");
        }
        return result;
    }

    /**
     * A new e-mail address or mobile number waits for the code sent to it; auto reload settings
     * take effect at once, for the wallet's own bank account, a signed mandate and a level that
     * allows it.
     */
    private Object updateWalletSettings(Call call) throws IOException {
        Account account = walletOwner(call);
        WalletAccount settings = walletAccount(account);
        JsonNode body = call.json();
        Transaction transaction;
        // When an e-mail address or mobile number is sent, the request is a change to verify, and
        // nothing else in the body is applied.
        if (body.hasNonNull("email") || body.hasNonNull("mobileNumber")) {
            transaction = newTransaction(account, body.hasNonNull("email") ? "EMAIL" : "PHONE", 0);
            // Whitespace is removed from mobile numbers.
            transaction.address = body.hasNonNull("email") ? required(body, "email") : required(body, "mobileNumber").replaceAll("\\s", "");
            transaction.verifyCode = code(6);
            // There is no callback, so the link is just the code.
            send(transaction.address, "", transaction.verifyCode);
            return MAPPER.createObjectNode().put("transactionId", transaction.id).put("verifyRequired", true);
        }
        boolean autoCharge = body.path("autoCharge").asBoolean(false);
        // In cents. Without an amount the stored one stays.
        long amount = body.path("amount").asLong(settings.reloadAmount);
        // Turning auto reload off needs none of these checks.
        if (autoCharge) {
            if (!kycLevel(account.wallet.kycLevel).path("autoRechargeAllowed").asBoolean()) {
                throw new ApiError(400, "KycLevelTooLowError", "Automatic reload needs a higher wallet level");
            }
            if (settings.accountNumber == null || !settings.accountNumber.equalsIgnoreCase(body.path("accountNumber").asText())) {
                throw new ApiError(400, "InvalidAccountNumberError", "Reload only from the wallet's own bank account");
            }
            if (!settings.mandateSigned) {
                throw new ApiError(400, "MandateRequiredError", "Sign the direct debit mandate first");
            }
            // From 2500 to 15000 cents in steps of 2500: 7500 passes and 8000 does not.
            if (amount < 2500 || amount > 15000 || amount % 2500 != 0) {
                throw new ApiError(400, "BadRequestError", "The reload amount must be 25 to 150 euro in steps of 25");
            }
        }
        settings.autoCharge = autoCharge;
        settings.reloadAmount = amount;
        settings.monthly = body.path("monthly").asBoolean(settings.monthly);
        // The settings change is recorded as an AUTO transaction that is already successful.
        transaction = newTransaction(account, "AUTO", 0);
        transaction.status = "SUCCESS";
        return MAPPER.createObjectNode().put("transactionId", transaction.id).put("verifyRequired", false);
    }

    /**
     * The code sent for a pending change or a payment to a friend carries it out.
     */
    private Object verifyWalletTransaction(Call call) throws IOException {
        Account account = walletOwner(call);
        JsonNode body = call.json();
        Transaction transaction = ownTransaction(account, required(body, "transactionId"));
        // Only pending transactions that have a code can be verified.
        if (transaction.verifyCode == null || !"PENDING".equals(transaction.status)) {
            throw new ApiError(409, "NothingToVerifyError", "Transaction " + transaction.id + " needs no code");
        }
        if (!transaction.verifyCode.equals(body.path("verifyCode").asText())) {
            throw new ApiError(400, "InvalidVerificationCodeError", "The code is not correct");
        }
        if ("PHONE".equals(transaction.kind)) {
            account.mobilePhone = transaction.address;
            account.customerPhoneStatus = "VERIFIED";
        } else if ("EMAIL".equals(transaction.kind)) {
            account.email = transaction.address;
            account.customerEmailStatus = "VERIFIED";
        } else {
            // The balance is checked again, since it may have fallen after the payment was
            // requested.
            checkBalance(account, transaction.amount);
            account.wallet.balance -= transaction.amount;
            // The friend is looked up again by the address given.
            findAccount(transaction.address).wallet.balance += transaction.amount;
        }
        transaction.status = "SUCCESS";
        return MAPPER.createObjectNode().put("transactionId", transaction.id);
    }

    /**
     * To the wallet of the account with that phone number or e-mail address, after the code
     * sent to the payer's phone.
     */
    private Object payFriend(Call call) throws IOException {
        Account account = walletOwner(call);
        JsonNode body = call.json();
        long amount = positiveCents(body, "amount");
        String toAddress = required(body, "toAddress");
        Account friend = findAccount(toAddress);
        // The friend cannot be the payer and must have a wallet.
        if (friend == null || friend == account || friend.wallet == null) {
            throw new ApiError(404, "FriendNotFoundError", "No other wallet is known for " + toAddress);
        }
        if (account.mobilePhone == null || !"VERIFIED".equals(account.customerPhoneStatus)) {
            throw new ApiError(400, "PhoneNotVerifiedError", "Verify your mobile number first");
        }
        // Checked now, and again at verification.
        checkBalance(account, amount);
        Transaction transaction = newTransaction(account, "FRIEND", amount);
        transaction.address = toAddress;
        // The message arrives URL-encoded.
        transaction.message = decode(body.path("message").asText(""));
        transaction.verifyCode = code(6);
        // The code goes to the payer's own phone.
        send(account.mobilePhone, "", transaction.verifyCode);
        return MAPPER.createObjectNode().put("transactionId", transaction.id);
    }

    private Object withdraw(Call call) throws IOException {
        Account account = walletOwner(call);
        long amount = positiveCents(call.json(), "price");
        // Needs the bank account known from iDEAL or from addBankAccount.
        if (walletAccount(account).accountNumber == null) {
            throw new ApiError(400, "NoBankAccountError", "The wallet has no bank account yet");
        }
        checkBalance(account, amount);
        account.wallet.balance -= amount;
        Transaction transaction = newTransaction(account, "WITHDRAW", amount);
        transaction.address = walletAccount(account).accountNumber;
        // The withdrawal completes at once.
        transaction.status = "SUCCESS";
        return MAPPER.createObjectNode().put("transactionId", transaction.id);
    }

    private Object mandate(Call call) throws IOException {
        Account account = walletOwner(call);
        WalletAccount settings = walletAccount(account);
        Transaction transaction = newTransaction(account, "MANDATE", 0);
        // When the mandate is already signed, it needs nothing more.
        transaction.status = settings.mandateSigned ? "SUCCESS" : "PENDING";
        // Filled from the profile. An account without a bank account shows null.
        String text = "<h1>SEPA direct debit mandate</h1><p>" + account.firstName + " " + account.lastName
                + " authorises recurring debits (" + call.json().path("mandateType").asText("RCUR") + ") from account "
                + settings.accountNumber + " to reload wallet " + account.wallet.id + ".</p>";
        return MAPPER.createObjectNode().put("transactionId", transaction.id).put("mandateText", text)
                .put("mandateRequired", !settings.mandateSigned).put("mandateType", call.json().path("mandateType").asText("RCUR"));
    }

    private Object signMandate(Call call) {
        Account account = walletOwner(call);
        // The signature part must be present and non-empty. Its content is not kept.
        byte[] signature = call.multipart().get("signature");
        if (signature == null || signature.length == 0) {
            throw new ApiError(400, "BadRequestError", "The signature is missing");
        }
        walletAccount(account).mandateSigned = true;
        return null;
    }

    private Object uploadDocuments(Call call) {
        Account account = walletOwner(call);
        Map<String, byte[]> parts = call.multipart();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            // Only passportDocument, billDocument and signature are accepted, none of them empty.
            // Their names go into the documents set, which makes the document level pending.
            if (!part.getKey().matches("passportDocument|billDocument|signature") || part.getValue().length == 0) {
                throw new ApiError(400, "BadRequestError", "Unexpected or empty document " + part.getKey());
            }
            walletAccount(account).documents.add(part.getKey());
        }
        if (parts.isEmpty()) {
            throw new ApiError(400, "BadRequestError", "No documents were sent");
        }
        return null;
    }

    private Object createWallet(Call call) {
        Account account = requireAccount(call);
        // One wallet per real account.
        if (account.anonymous || account.wallet != null) {
            throw new ApiError(409, "WalletExistsError", "This account cannot get a new wallet");
        }
        account.wallet = new Wallet("W" + account.id, code(10));
        return null;
    }

    /**
     * The old wallet's balance moves to the new smart wallet, or is refunded.
     */
    private Object migrateWallet(Call call) throws IOException {
        Account account = walletOwner(call);
        // Only old MiniTix wallets can be migrated.
        if (!account.wallet.isMTXWallet) {
            throw new ApiError(409, "NoOldWalletError", "This account has no old wallet to migrate");
        }
        JsonNode body = call.json();
        long balance = account.wallet.balance;
        // The new wallet has a new id, so the old wallet's settings slot is not reused.
        account.wallet = new Wallet("W" + account.id, code(10));
        if (body.path("transferBalance").asBoolean(false)) {
            // The balance is either transferred or refunded.
            account.wallet.balance = balance;
        } else {
            newTransaction(account, "REFUND", balance).status = "SUCCESS";
        }
        if (body.hasNonNull("newsletter")) {
            account.newsletter = body.path("newsletter").asBoolean();
        }
        return null;
    }

    /**
     * What a wallet keeps beside its balance (sent as part of getWallet).
     */
    private static class WalletAccount {
        public String accountNumber;
        /**
         * In cents: 25 euros, the lowest reload allowed.
         */
        public long reloadAmount = 2500;
        public boolean monthly;
        public boolean autoCharge;
        public boolean mandateSigned;
        /**
         * Names of the uploaded document parts.
         */
        public final Set<String> documents = new LinkedHashSet<>();
        public final List<ObjectNode> creditCards = new ArrayList<>();
    }

    /**
     * A payment, top-up, transfer or account change; amounts in cents. Pending ones wait for the
     * bank (bank set) or a code (verifyCode set).
     */
    private static class Transaction {
        final String id;
        final String accountId;
        final String kind;
        final long amount;
        /**
         * Moves on to SUCCESS, CANCELLED or FAILURE.
         */
        String status = "PENDING";
        /**
         * A placed order's cart id or a payable order's id. Null for top-ups.
         */
        String orderId;
        String bank;
        String returnUrl;
        String verifyCode;
        /**
         * The new e-mail address or phone number for changes, the friend for payments, or the IBAN
         * for withdrawals.
         */
        String address;
        String message;

        Transaction(String id, String accountId, String kind, long amount) {
            this.id = id;
            this.accountId = accountId;
            this.kind = kind;
            this.amount = amount;
        }
    }

    private static class PayableOrder {
        final String id;
        final String accountId;
        final long amount;
        /**
         * Becomes PAID when the order is settled.
         */
        String status = "OPEN";

        PayableOrder(String id, String accountId, long amount) {
            this.id = id;
            this.accountId = accountId;
            this.amount = amount;
        }
    }

    private interface Handler {
        /**
         * Returns the body. null means 204.
         */
        Object handle(Call call) throws IOException;
    }

    private static class Route {
        final String method;
        final String[] pattern;
        final Handler handler;
        final int placeholders;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.handler = handler;
            // Counts the '{' characters: "a/{x}/b/{y}" splits into 3 parts, which gives 2.
            this.placeholders = pattern.split("\\{", -1).length - 1;
        }

        Map<String, String> match(String[] segments) {
            // Only paths with the same number of segments can match.
            if (segments.length != pattern.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{")) {
                    // Placeholders take the URL-decoded segment, while literals are compared raw.
                    params.put(pattern[i].substring(1, pattern[i].length() - 1), decode(segments[i]));
                } else if (!pattern[i].equals(segments[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private static class Call {
        final Map<String, String> params;
        final Map<String, String> query;
        final String rawQuery;
        final String body;
        final byte[] raw;
        final String contentType;
        final String authorization;
        Account account;

        Call(HttpExchange exchange, Map<String, String> params) throws IOException {
            // The token header is kept raw for currentSession.
            this.authorization = exchange.getRequestHeaders().getFirst("X-Authorization");
            this.params = params;
            this.rawQuery = exchange.getRequestURI().getRawQuery();
            // Query parameters are decoded with the last value per key. rawQuery keeps the repeats
            // for chosenOptions.
            this.query = parseForm(rawQuery);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            // Reads the whole body before the handler runs. read returns -1 at the end.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Kept as UTF-8 text for JSON and forms, and as bytes for multipart.
            this.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            this.raw = bytes.toByteArray();
            this.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        }

        /**
         * A multipart/form-data body: each part's bytes by its name.
         */
        Map<String, byte[]> multipart() {
            // The boundary may be quoted.
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
            if (!String.valueOf(contentType).startsWith("multipart/form-data") || !boundary.find()) {
                throw new ApiError(400, "BadRequestError", "Expected a multipart/form-data body");
            }
            Map<String, byte[]> parts = new LinkedHashMap<>();
            // ISO-8859-1 maps each byte to one char and back, so binary parts survive unchanged.
            // The leading CRLF lets the first delimiter match the same pattern as the others.
            String text = "\r\n" + new String(raw, StandardCharsets.ISO_8859_1);
            String[] sections = text.split(Pattern.quote("\r\n--" + boundary.group(1)));
            // Section 0 is the preamble. The section after the closing delimiter starts with "--"
            // and ends the loop.
            for (int i = 1; i < sections.length && !sections[i].startsWith("--"); i++) {
                int headersEnd = sections[i].indexOf("\r\n\r\n");
                // A part with no blank line after its headers has no header text to name it and is
                // refused.
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headersEnd < 0 ? "" : sections[i].substring(0, headersEnd));
                if (!name.find()) {
                    throw new ApiError(400, "BadRequestError", "A part has no name");
                }
                // The part's content is everything after the blank line, up to the next delimiter.
                parts.put(name.group(1), sections[i].substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }

        String param(String name) {
            return params.get(name);
        }

        Map<String, String> form() {
            return parseForm(body);
        }

        JsonNode json() throws IOException {
            // An empty body reads as an empty object, so path lookups give missing nodes.
            if (body.trim().isEmpty()) {
                return MAPPER.createObjectNode();
            }
            try {
                return MAPPER.readTree(body);
            } catch (IOException e) {
                throw new ApiError(400, "BadRequestError", "The body is not JSON: " + e.getMessage());
            }
        }
    }

    private static class ApiError extends RuntimeException {
        final int status;
        final String type;

        ApiError(int status, String type, String message) {
            // Unchecked, so handlers throw it without declaring it. handle turns it into the
            // response.
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private static class Token {
        final String accessToken;
        final String refreshToken;
        final String accountId;
        /**
         * Set when the token is issued.
         */
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000;

        Token(String accessToken, String refreshToken, String accountId) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.accountId = accountId;
        }
    }

    /**
     * A user, anonymous (one per device) or with an account; sent as GET user answers it.
     */
    private static class Account {
        public final String id;
        public final String customerId;
        public final boolean anonymous;
        public String email;
        public String mobilePhone;
        public String firstName;
        public String lastName;
        public String image;
        public String gender;
        public String dateOfBirth;
        public Boolean newsletter = false;
        public boolean socialSharing;
        public String customerEmailStatus = "UNKNOWN";
        public String customerPhoneStatus = "UNKNOWN";
        public List<ObjectNode> addresses = new ArrayList<>();
        public List<ObjectNode> licensePlates = new ArrayList<>();
        @JsonIgnore
        Set<String> favouriteMerchants = new LinkedHashSet<>();
        @JsonIgnore
        Set<String> favouriteProducts = new LinkedHashSet<>();
        @JsonIgnore
        List<ObjectNode> tickets = new ArrayList<>();
        @JsonIgnore
        List<ObjectNode> orders = new ArrayList<>();
        @JsonIgnore
        Cart cart;
        @JsonIgnore
        String pendingUsername;
        @JsonIgnore
        String verificationCode;
        @JsonIgnore
        Wallet wallet;
        @JsonIgnore
        List<ObjectNode> loyaltyCards = new ArrayList<>();
        @JsonIgnore
        Set<String> checkedInMerchants = new LinkedHashSet<>();

        Account(String id, boolean anonymous) {
            this.id = id;
            this.customerId = id == null ? null : "C" + id;
            this.anonymous = anonymous;
        }
    }

    /**
     * Amounts in cents; the remaining limits are computed when sent.
     */
    private static class Wallet {
        public final String id;
        public final String type = "SMARTWALLET";
        public final String name = "Smart Wallet";
        public final String currency = "EUR";
        public final String loadingNumber;
        /**
         * In cents.
         */
        public long balance;
        /**
         * Recomputed by updateWalletLevel.
         */
        public int kycLevel = 1;
        public Integer pendingKycLevel;
        public String statusMessage;
        public boolean active = true;
        public boolean isMTXWallet;
        /**
         * Top-ups counted against the year limit. Not sent.
         */
        @JsonIgnore
        long chargedThisYear;

        Wallet(String id, String loadingNumber) {
            this.id = id;
            this.loadingNumber = loadingNumber;
        }
    }

    private static class Cart {
        final String id;
        /**
         * Null while the cart is empty.
         */
        String merchantId;
        String merchantTypeId;
        final List<CartItem> items = new ArrayList<>();

        Cart(String id) {
            this.id = id;
        }
    }

    private static class CartItem {
        String id;
        String productId;
        int quantity;
        /**
         * Option id to the value ids chosen, repeated once per unit. It is the TreeMap built by
         * chosenOptions.
         */
        Map<String, List<String>> options;
    }

    /**
     * A refuelling ordered at a pump: amount in cents, the product's price in mils per litre.
     */
    private static class Refuelling {
        final String id;
        final Account account;
        final JsonNode station;
        final JsonNode pump;
        final long amount;
        final JsonNode product;
        /**
         * The creation time, sent as createdDate.
         */
        final long createdAt = System.currentTimeMillis();
        /**
         * 0 until the refuelling is paid.
         */
        long paidAt;
        String transactionId;
        /**
         * Updated by settle.
         */
        long deliveredMl;
        boolean succeeded;
        boolean cancelled;

        Refuelling(String id, Account account, JsonNode station, JsonNode pump, long amount, JsonNode product) {
            this.id = id;
            this.account = account;
            this.station = station;
            this.pump = pump;
            this.amount = amount;
            this.product = product;
        }

        long orderedMl() {
            // Cents × 10000 / mils per litre. Example: 5000 cents at 1899 mils gives 26329.6, so
            // 26330 ml.
            return Math.round(amount * 10000.0 / product.path("priceInMils").asLong());
        }

        long discount() {
            // Millilitres times the station's discount per litre, over 1000, in the cents the
            // wallet counts. Example: 26330 ml at 5 gives 131.65, so 132.
            return Math.round(orderedMl() * station.path("discountPerLitre").asDouble() / 1000);
        }
    }

    /**
     * A street parking quote, and once its order is paid the session (or an extension of one).
     * Prices in euros.
     */
    private static class Parking {
        final String id;
        final String accountId;
        final JsonNode zone;
        /**
         * QUOTE until paid, then ACTIVE or EXTENSION. An ACTIVE session ends as ENDED or STOPPED.
         */
        String status = "QUOTE";
        String licensePlate;
        /**
         * The id of the session this quote extends.
         */
        String extendsId;
        long start;
        long end;
        BigDecimal price;
        BigDecimal fee;
        /**
         * The history order, made when the session starts.
         */
        ObjectNode order;

        Parking(String id, String accountId, JsonNode zone) {
            this.id = id;
            this.accountId = accountId;
            this.zone = zone;
        }
    }

    /**
     * An order to be paid, amount in cents; paying it runs onPaid.
     */
    private static class ParkingOrder {
        final String id;
        final String accountId;
        final long amount;
        /**
         * Run once by payParkingOrder, after the wallet is charged.
         */
        final Runnable onPaid;
        boolean paid;

        ParkingOrder(String id, String accountId, long amount, Runnable onPaid) {
            this.id = id;
            this.accountId = accountId;
            this.amount = amount;
            this.onPaid = onPaid;
        }
    }

    private static class GarageTicket {
        final JsonNode garage;
        /**
         * Epoch milliseconds.
         */
        final long entryTime;
        boolean paid;

        GarageTicket(JsonNode garage, long entryTime) {
            this.garage = garage;
            this.entryTime = entryTime;
        }
    }
}
