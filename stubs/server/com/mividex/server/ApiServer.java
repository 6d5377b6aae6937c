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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Server replacement: stands in for the app's backend (the DAOs' and the library's api/v1 and the
 * authserver at the same host root) on 127.0.0.1. All state is kept in memory; the catalogue is
 * read from catalog.json beside this class. Codes that the real server would e-mail or text are
 * kept per recipient and read with getSentCode.
 */
public class ApiServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final HttpServer http;
    private final List<Route> routes = new ArrayList<>();
    private final JsonNode catalog;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> anonymousByDevice = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, String> loginPins = new HashMap<>();
    private final Map<String, String> sentCodes = new HashMap<>();
    private final Map<String, Refuelling> refuellings = new HashMap<>();
    private final Map<String, Refuelling> currentRefuellings = new HashMap<>();
    private int nextId = 1;
    private int minimumVersion;
    private int latestVersion;

    public ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("catalog.json")) {
            catalog = MAPPER.readTree(in);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);

        route("POST", "authserver/oauth/token", this::token);
        route("POST", "authserver/api/login/requestPIN", this::requestPin);
        route("POST", "authserver/api/login/logout", this::logout);
        route("GET", "api/v1/checkVersion/sdk", this::sdkVersion);
        route("GET", "api/v1/checkVersion/ANDROID/{app}", this::checkVersion);
        route("GET", "api/v1/configuration", this::configuration);
        route("GET", "api/v1/user", this::user);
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
        route("GET", "api/v1/cart", this::cart);
        route("POST", "api/v1/cart", this::resetCart);
        route("GET", "api/v1/beacon/list", this::beacons);

        route("GET", "api/v1/fuel/fuelstations", this::fuelStations);
        route("POST", "api/v1/fuel/refuellings", this::prepareRefuelling);
        route("DELETE", "api/v1/fuel/refuellings", this::deleteRefuelling);
        route("GET", "api/v1/fuel/refuellings/{id}", this::refuelling);
        route("POST", "api/v1/payment/pay", this::pay);
        route("POST", "api/v1/user/actions/setsocialsharing", this::setSocialSharing);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println(server.getBaseUrl());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/";
    }

    /**
     * The last code sent to an e-mail address or phone number (login PIN, verification code), or
     * null when none was sent.
     */
    public synchronized String getSentCode(String recipient) {
        return sentCodes.get(recipient.toLowerCase());
    }

    /**
     * An existing account with a verified e-mail address (and phone, when given) and a wallet.
     * Returns the account id.
     */
    public synchronized String addUser(String email, String mobilePhone, String firstName, String lastName) {
        Account account = newAccount(false);
        account.email = email;
        account.mobilePhone = mobilePhone;
        account.firstName = firstName;
        account.lastName = lastName;
        account.customerEmailStatus = email == null ? "UNKNOWN" : "VERIFIED";
        account.customerPhoneStatus = mobilePhone == null ? "UNKNOWN" : "VERIFIED";
        account.wallet = new Wallet("W" + account.id, code(10));
        return account.id;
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
     * Lets every access token issued so far run out, as time would; refresh tokens stay valid.
     */
    public synchronized void expireAccessTokens() {
        for (Token token : accessTokens.values()) {
            token.expiresAt = 0;
        }
    }

    /**
     * A bank transfer to the wallet of the account with this e-mail address, booked at once.
     */
    public synchronized void depositToWallet(String email, long cents) {
        findAccount(email).wallet.balance += cents;
    }

    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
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
        byte[] bytes = body == null ? null : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private Object dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        String[] segments = path.split("/");
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = route.match(segments);
            if (params == null) {
                continue;
            }
            pathKnown = true;
            if (route.method.equals(exchange.getRequestMethod())) {
                Call call = new Call(exchange, params);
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
        if (header == null) {
            return null;
        }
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
        if (call.account == null) {
            throw new ApiError(403, "AuthenticationRequiredError", "This request needs an access token");
        }
        return call.account;
    }

    private Account newAccount(boolean anonymous) {
        Account account = new Account(String.valueOf(nextId++), anonymous);
        accounts.put(account.id, account);
        return account;
    }

    private Account findAccount(String username) {
        for (Account account : accounts.values()) {
            if (!account.anonymous && (username.equalsIgnoreCase(String.valueOf(account.email))
                    || username.equals(account.mobilePhone))) {
                return account;
            }
        }
        return null;
    }

    private Object token(Call call) {
        Map<String, String> form = call.form();
        String grantType = form.get("grant_type");
        if (isEmpty(form.get("client_id"))) {
            throw new ApiError(400, "InvalidClientError", "client_id is missing");
        }
        Account account;
        if ("password".equals(grantType)) {
            String username = form.get("username");
            if (username == null && form.get("password") == null) {
                String deviceId = required(form, "deviceId");
                account = anonymousByDevice.get(deviceId);
                if (account == null) {
                    account = newAccount(true);
                    anonymousByDevice.put(deviceId, account);
                }
            } else {
                account = username == null ? null : findAccount(username);
                String pin = account == null ? null : loginPins.get(account.id);
                if (pin == null || !pin.equals(form.get("password"))) {
                    throw new ApiError(400, "InvalidGrantError", "Wrong user name or code");
                }
                loginPins.remove(account.id);
            }
        } else if ("refresh_token".equals(grantType)) {
            Token old = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (old == null) {
                throw new ApiError(400, "InvalidGrantError", "The refresh token is invalid");
            }
            accessTokens.remove(old.accessToken);
            account = accounts.get(old.accountId);
        } else {
            throw new ApiError(400, "UnsupportedGrantTypeError", "Unsupported grant_type: " + grantType);
        }
        Token token = new Token(code(32), code(32), account.id);
        accessTokens.put(token.accessToken, token);
        refreshTokens.put(token.refreshToken, token);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("access_token", token.accessToken);
        result.put("refresh_token", token.refreshToken);
        result.put("token_type", "bearer");
        result.put("expires_in", TOKEN_LIFETIME_SECONDS);
        return result;
    }

    private Object requestPin(Call call) throws IOException {
        String username = required(call.json(), "username");
        Account account = findAccount(username);
        if (account == null) {
            throw new ApiError(404, "UserNotFoundError", "No account is known for " + username);
        }
        String pin = code(6);
        loginPins.put(account.id, pin);
        sentCodes.put(username.toLowerCase(), pin);
        return MAPPER.createObjectNode();
    }

    private Object logout(Call call) throws IOException {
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
            versionCode = Integer.parseInt(app.substring(app.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "BadRequestError", "Expected <appName>-<versionCode>, got " + app);
        }
        String storeUrl = "market://details?id=" + required(call.query, "package");
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode options = result.putArray("options");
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
        return catalog.get("configuration");
    }

    private Object user(Call call) {
        return session(call);
    }

    private Object wallet(Call call) {
        Account account = session(call);
        settleRefuellings(account);
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode wallets = result.putArray("wallets");
        if (account.wallet != null) {
            ObjectNode wallet = MAPPER.valueToTree(account.wallet);
            long remaining = kycLevel(account.wallet.kycLevel).path("yearLimit").asLong() - account.wallet.chargedThisYear;
            wallet.put("remainingYearLimit", remaining);
            wallet.put("remainingWeekLimit", remaining);
            wallets.add(wallet);
        }
        result.set("kycLevels", catalog.get("kycLevels"));
        return result;
    }

    /**
     * All merchant types in display order, each with the number of merchants of that type; the
     * location only has to be well formed.
     */
    private Object merchantTypes(Call call) {
        if (call.query.get("location") != null) {
            latLng(call.query.get("location"));
        }
        List<JsonNode> types = new ArrayList<>();
        catalog.get("merchantTypes").forEach(types::add);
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
            merchants.addAll(inside);
            return result;
        }
        int side = (int) Math.floor(Math.sqrt(maxResults));
        Map<Integer, List<JsonNode>> cells = new LinkedHashMap<>();
        for (JsonNode merchant : inside) {
            double[] position = latLng(merchant.path("address").path("location").asText());
            int row = Math.min(side - 1, (int) ((position[0] - south) / (north - south) * side));
            int column = Math.min(side - 1, (int) ((position[1] - west) / (east - west) * side));
            cells.computeIfAbsent(row * side + column, key -> new ArrayList<>()).add(merchant);
        }
        for (List<JsonNode> cell : cells.values()) {
            if (cell.size() == 1) {
                merchants.add(cell.get(0));
                continue;
            }
            double latitude = 0;
            double longitude = 0;
            for (JsonNode merchant : cell) {
                double[] position = latLng(merchant.path("address").path("location").asText());
                latitude += position[0] / cell.size();
                longitude += position[1] / cell.size();
            }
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
        account.favouriteMerchants.add(find("merchants", call.param("id"), "MerchantNotFoundError").get("id").asText());
        return favouritesOf(account);
    }

    private Object removeFavouriteMerchant(Call call) {
        Account account = requireAccount(call);
        account.favouriteMerchants.remove(call.param("id"));
        return favouritesOf(account);
    }

    private Object addFavouriteProduct(Call call) {
        Account account = requireAccount(call);
        JsonNode product = find("products", call.param("id"), "ProductNotFoundError");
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
            merchants.add(find("merchants", id, "MerchantNotFoundError"));
        }
        ArrayNode products = result.putArray("products");
        for (String id : account.favouriteProducts) {
            products.add(find("products", id, "ProductNotFoundError"));
        }
        return result;
    }

    private Object tickets(Call call) {
        return session(call).tickets;
    }

    /**
     * The account's orders, newest first, from offset, at most limit (default 20) of them.
     */
    private Object orderHistory(Call call) {
        List<ObjectNode> orders = session(call).orders;
        int offset = intParam(call.query, "offset", 0);
        int limit = intParam(call.query, "limit", 20);
        if (offset < 0 || limit < 1) {
            throw new ApiError(400, "BadRequestError", "offset must be 0 or more and limit 1 or more");
        }
        return orders.subList(Math.min(offset, orders.size()), Math.min(offset + limit, orders.size()));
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
        account.cart = new Cart("O" + nextId++);
        return cartOf(account.cart, false);
    }

    /**
     * The cart as the app reads an order: each line priced from the catalogue, the total their
     * sum.
     */
    private ObjectNode cartOf(Cart cart, boolean includeProducts) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", cart.id);
        result.put("merchantId", cart.merchantId);
        result.put("merchantTypeId", cart.merchantTypeId);
        result.put("status", "IN_PROCESS");
        ArrayNode items = result.putArray("orderItems");
        BigDecimal total = BigDecimal.ZERO;
        for (CartItem item : cart.items) {
            JsonNode product = find("products", item.productId, "ProductNotFoundError");
            ObjectNode line = items.addObject();
            line.put("id", item.id);
            line.put("productId", item.productId);
            line.put("name", product.path("name").asText());
            line.put("quantity", item.quantity);
            line.set("salePrice", product.get("salePrice"));
            line.set("retailPrice", product.get("retailPrice"));
            if (includeProducts) {
                line.set("product", product);
            }
            total = total.add(product.path("salePrice").path("amount").decimalValue().multiply(BigDecimal.valueOf(item.quantity)));
        }
        result.set("total", price(total));
        result.set("totalDiscount", price(BigDecimal.ZERO));
        result.set("totalShipping", price(BigDecimal.ZERO));
        result.putArray("fulfillmentMethods");
        result.putArray("fulfillmentGroups");
        return result;
    }

    private Object beacons(Call call) {
        ObjectNode result = MAPPER.createObjectNode();
        result.set("results", catalog.get("beacons"));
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
        int limit = intParam(call.query, "limit", 0);
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode station : stations.subList(0, limit > 0 ? Math.min(limit, stations.size()) : stations.size())) {
            result.add(fuelStation(station));
        }
        return result;
    }

    private ObjectNode fuelStation(JsonNode station) {
        ObjectNode result = station.deepCopy();
        result.put("open", isOpenNow(station));
        result.put("showDiscount", station.path("discountPerLitre").asInt() > 0);
        for (JsonNode pump : result.withArray("pumps")) {
            ArrayNode products = MAPPER.createArrayNode();
            for (JsonNode id : pump.path("products")) {
                products.add(find("fuelProducts", id.asText(), "FuelProductNotFoundError"));
            }
            ((ObjectNode) pump).set("products", products);
        }
        return result;
    }

    /**
     * Open when today's schedule (day 1 = Sunday ... 7 = Saturday) is open and now lies from its
     * "from" up to its "to" (HH:mm, "24:00" for midnight).
     */
    private static boolean isOpenNow(JsonNode station) {
        Calendar now = Calendar.getInstance();
        String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        for (JsonNode schedule : station.path("schedules")) {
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
        long amount = body.path("amount").asLong();
        if (amount <= 0) {
            throw new ApiError(400, "BadRequestError", "amount must be a positive number of cents");
        }
        if (!isOpenNow(station)) {
            throw new ApiError(400, "FuelStationClosedError", station.path("name").asText() + " is closed");
        }
        checkPumpFree(pump);
        Refuelling previous = currentRefuellings.get(account.id);
        if (previous != null && previous.paidAt == 0) {
            previous.cancelled = true;
        }
        Refuelling refuelling = new Refuelling("R" + nextId++, account, station, pump, amount,
                find("fuelProducts", pump.path("products").path(0).asText(), "FuelProductNotFoundError"));
        refuellings.put(refuelling.id, refuelling);
        currentRefuellings.put(account.id, refuelling);
        return refuellingOf(refuelling);
    }

    private void checkPumpFree(JsonNode pump) {
        for (Refuelling other : refuellings.values()) {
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
        if (refuelling == null || refuelling.paidAt > 0) {
            throw new ApiError(404, "OrderNotFoundError", "No unpaid refuelling to cancel");
        }
        refuelling.cancelled = true;
        currentRefuellings.remove(refuelling.account.id);
        return refuellingOf(refuelling);
    }

    private Object refuelling(Call call) {
        Refuelling refuelling = refuellings.get(call.param("id"));
        if (refuelling == null || refuelling.account != requireAccount(call)) {
            throw new ApiError(404, "OrderNotFoundError", "Unknown refuelling " + call.param("id"));
        }
        return refuellingOf(refuelling);
    }

    /**
     * Pays an order of the caller from the wallet: the price (cents) must be the order's amount
     * and the balance must cover it; a refuelling also needs its pump free.
     */
    private Object pay(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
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
        if (body.path("price").asLong() != refuelling.amount) {
            throw new ApiError(400, "BadRequestError", "The price differs from the order amount " + refuelling.amount);
        }
        if (account.wallet.balance < refuelling.amount) {
            throw new ApiError(400, "InsufficientBalanceError", "The wallet balance is too low");
        }
        checkPumpFree(refuelling.pump);
        account.wallet.balance -= refuelling.amount;
        refuelling.paidAt = System.currentTimeMillis();
        refuelling.transactionId = "T" + nextId++;
        ObjectNode result = MAPPER.createObjectNode();
        result.put("transactionId", refuelling.transactionId);
        result.put("amount", refuelling.amount);
        return result;
    }

    private Object setSocialSharing(Call call) {
        Account account = requireAccount(call);
        account.socialSharing = true;
        return account;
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
            long flowed = (System.currentTimeMillis() - refuelling.paidAt) * refuelling.pump.path("litresPerMinute").asLong() / 60;
            refuelling.deliveredMl = Math.min(flowed, refuelling.orderedMl());
            if (refuelling.deliveredMl == refuelling.orderedMl()) {
                refuelling.succeeded = true;
                refuelling.account.wallet.balance += refuelling.discount();
            }
        }
        return refuelling.succeeded;
    }

    /**
     * As the app reads a FuelOrder: amounts in cents, the volume in ml.
     */
    private ObjectNode refuellingOf(Refuelling refuelling) {
        settle(refuelling);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("orderId", refuelling.id);
        result.put("amount", refuelling.amount);
        result.put("currency", "EUR");
        result.set("station", fuelStation(refuelling.station));
        result.putObject("pump").put("pumpId", refuelling.pump.path("pumpId").asText()).put("pumpNumber", refuelling.pump.path("pumpNumber").asText());
        result.set("product", refuelling.product);
        result.put("productPriceInMils", refuelling.product.path("priceInMils").asLong());
        result.put("productPrice", refuelling.product.path("priceInMils").asLong() / 1000.0);
        result.put("createdDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(refuelling.createdAt)));
        String status = refuelling.cancelled ? "CANCELLED" : refuelling.succeeded ? "SUCCEEDED" : refuelling.paidAt > 0 ? "FUELLING" : "CREATED";
        result.put("statusCode", status);
        result.put("status", status.charAt(0) + status.substring(1).toLowerCase());
        result.put("currentPaymentStatus", refuelling.paidAt > 0 ? "PAID" : "OPEN");
        if (refuelling.paidAt > 0) {
            result.put("currentPaymentType", "WALLET");
            result.put("transactionId", refuelling.transactionId);
        }
        long delivered = Math.round(refuelling.deliveredMl * refuelling.product.path("priceInMils").asLong() / 10000.0);
        result.put("deliveryAmount", refuelling.succeeded ? refuelling.amount : delivered);
        result.put("deliveryVolume", String.valueOf(refuelling.deliveredMl));
        if (refuelling.succeeded) {
            result.put("discountAmount", refuelling.discount());
            result.put("deliveryAmountWithDiscount", refuelling.amount - refuelling.discount());
            result.put("discountMarketingMessage", refuelling.station.path("discountMessage").asText(null));
        }
        return result;
    }

    private static double distance(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLon = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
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
            if (node.path("level").asInt() == level) {
                return node;
            }
        }
        throw new IllegalStateException("No KYC level " + level);
    }

    private static ObjectNode price(BigDecimal amount) {
        ObjectNode price = MAPPER.createObjectNode();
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
        String value = body.path(name).asText();
        if (isEmpty(value)) {
            throw new ApiError(400, "BadRequestError", name + " is missing");
        }
        return value;
    }

    private static int intParam(Map<String, String> values, String name, int fallback) {
        String value = values.get(name);
        try {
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
            values.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return values;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private interface Handler {
        Object handle(Call call) throws IOException;
    }

    private static class Route {
        final String method;
        final String[] pattern;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.handler = handler;
        }

        Map<String, String> match(String[] segments) {
            if (segments.length != pattern.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < pattern.length; i++) {
                if (pattern[i].startsWith("{")) {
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
        final String body;
        Account account;

        Call(HttpExchange exchange, Map<String, String> params) throws IOException {
            this.params = params;
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            this.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        String param(String name) {
            return params.get(name);
        }

        Map<String, String> form() {
            return parseForm(body);
        }

        JsonNode json() throws IOException {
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
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    private static class Token {
        final String accessToken;
        final String refreshToken;
        final String accountId;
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
        Wallet wallet;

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
        public long balance;
        public int kycLevel = 1;
        public Integer pendingKycLevel;
        public String statusMessage;
        public boolean active = true;
        public boolean isMTXWallet;
        @JsonIgnore
        long chargedThisYear;

        Wallet(String id, String loadingNumber) {
            this.id = id;
            this.loadingNumber = loadingNumber;
        }
    }

    private static class Cart {
        final String id;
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
        final long createdAt = System.currentTimeMillis();
        long paidAt;
        String transactionId;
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
            return Math.round(amount * 10000.0 / product.path("priceInMils").asLong());
        }

        long discount() {
            return Math.round(orderedMl() * station.path("discountPerLitre").asDouble() / 1000);
        }
    }
}
