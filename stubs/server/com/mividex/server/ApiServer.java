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
import java.util.ArrayList;
import java.util.Comparator;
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
    private final Map<String, Parking> parkings = new HashMap<>();
    private final Map<String, Order> payableOrders = new HashMap<>();
    private final Map<String, GarageTicket> garageTickets = new HashMap<>();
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

        route("GET", "api/v1/parking/session", this::currentParking);
        route("POST", "api/v1/parking/session", this::quoteParking);
        route("GET", "api/v1/parking/points", this::parkingPoints);
        route("GET", "api/v1/parking/info", this::parkingInfo);
        route("PUT", "api/v1/parking/{id}/checkout", this::checkoutParking);
        route("PUT", "api/v1/parking/{id}/extend", this::extendParking);
        route("PUT", "api/v1/parking/{id}/stop", this::stopParking);
        route("GET", "api/v1/garage/processTicket", this::processGarageTicket);
        route("POST", "api/v1/user/licensePlate", this::addLicensePlate);
        route("PUT", "api/v1/user/licensePlate", this::updateLicensePlate);
        route("POST", "api/v1/payment/pay", this::pay);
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
     * Money that reached the account's wallet from outside the app (a bank transfer), in cents.
     */
    public synchronized void chargeWallet(String accountId, long cents) {
        accounts.get(accountId).wallet.balance += cents;
    }

    /**
     * A car enters a garage of the catalogue at the given time: the entry machine issues a
     * ticket, whose barcode is returned.
     */
    public synchronized String enterGarage(String locationId, long entryTime) {
        String barcode = code(12);
        garageTickets.put(barcode, new GarageTicket(find(catalog.path("parking").path("garages"), locationId, "GarageNotFoundError"), entryTime));
        return barcode;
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
     * The caller's running street parking session, or one with id and pointId "0" when none
     * runs; a session whose end time has passed has ended.
     */
    private Object currentParking(Call call) {
        Account account = requireAccount(call);
        for (Parking parking : parkings.values()) {
            if (parking.accountId.equals(account.id) && "ACTIVE".equals(parking.status)) {
                if (parking.end > System.currentTimeMillis()) {
                    return parkingJson(parking);
                }
                parking.status = "ENDED";
            }
        }
        return MAPPER.createObjectNode().put("id", "0").put("pointId", "0");
    }

    /**
     * The parking zone at a location: the nearest zone of the catalogue that covers it.
     */
    private Object parkingPoints(Call call) {
        double[] position = latLng(required(call.query, "location"));
        ObjectNode result = MAPPER.createObjectNode();
        JsonNode zone = zoneAt(position);
        result.putArray("sessions").addObject().put("id", "0").put("address", zone.path("address").asText())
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
        long start = System.currentTimeMillis() / 60000 * 60000;
        Parking quote = newParkingQuote(account, zone, start, nextTime(required(call.query, "endTime"), start - 1));
        return parkingJson(quote);
    }

    /**
     * A quote for extending the caller's running session until endTime (HH:mm, as for a new
     * session), which must be after its end.
     */
    private Object extendParking(Call call) {
        Parking running = runningParking(call);
        long end = nextTime(required(call.query, "endTime"), System.currentTimeMillis() / 60000 * 60000 - 1);
        if (end <= running.end) {
            throw new ApiError(400, "ParkingEndTimeError", "The new end time must be after the current end time");
        }
        Parking quote = newParkingQuote(accounts.get(running.accountId), running.zone, running.end, end);
        quote.extendsId = running.id;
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
        if (quote == null || !quote.accountId.equals(account.id) || !"QUOTE".equals(quote.status)) {
            throw new ApiError(404, "ParkingSessionNotFoundError", "No parking quote " + call.param("id"));
        }
        if (quote.extendsId == null) {
            quote.licensePlate = required(call.query, "licensePlate");
        } else if (!"ACTIVE".equals(parkings.get(quote.extendsId).status)) {
            throw new ApiError(400, "ParkingSessionEndedError", "The parking session has ended");
        }
        Order order = newOrder(account, quote.price.add(quote.fee), () -> {
            Parking running = parkings.get(quote.extendsId);
            if (running == null) {
                quote.status = "ACTIVE";
            } else {
                running.end = quote.end;
                running.price = running.price.add(quote.price);
                running.fee = running.fee.add(quote.fee);
                quote.status = "EXTENSION";
            }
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
        BigDecimal used = parkingCost(parking.zone, parking.start, now);
        Wallet wallet = accounts.get(parking.accountId).wallet;
        if (wallet != null && parking.price.compareTo(used) > 0) {
            wallet.balance += cents(parking.price.subtract(used));
        }
        parking.price = used;
        parking.end = now;
        parking.status = "STOPPED";
        return parkingJson(parking);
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
        long seconds = (System.currentTimeMillis() - ticket.entryTime) / 1000;
        long hours = Math.max(1, (seconds + 3599) / 3600);
        long hourPrice = ticket.garage.path("hourPrice").asLong();
        long dayPrice = ticket.garage.path("dayPrice").asLong();
        long amount = hours / 24 * dayPrice + Math.min(hours % 24 * hourPrice, dayPrice);
        Order order = newOrder(account, BigDecimal.valueOf(amount, 2), () -> ticket.paid = true);
        ObjectNode result = MAPPER.createObjectNode();
        result.put("operator", ticket.garage.path("operator").asText());
        result.put("type", "SHORT_TERM");
        result.put("entryTime", ticket.entryTime / 1000);
        result.put("duration", seconds);
        result.put("amount", amount);
        result.put("orderId", order.id);
        result.put("orderStatusId", "OPEN");
        result.putObject("location").set("address", ticket.garage.get("address"));
        return result;
    }

    private Object addLicensePlate(Call call) throws IOException {
        Account account = requireAccount(call);
        String plate = required(call.json(), "licensePlate");
        for (ObjectNode existing : account.licensePlates) {
            if (existing.path("licensePlate").asText().equalsIgnoreCase(plate)) {
                return account;
            }
        }
        account.licensePlates.add(MAPPER.createObjectNode().put("id", nextId++).put("licensePlate", plate));
        return account;
    }

    private Object updateLicensePlate(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        for (ObjectNode existing : account.licensePlates) {
            if (existing.path("id").asText().equals(required(body, "id"))) {
                existing.put("licensePlate", required(body, "licensePlate"));
                return account;
            }
        }
        throw new ApiError(404, "LicensePlateNotFoundError", "No licence plate " + body.path("id").asText());
    }

    /**
     * Pays one of the caller's orders from the wallet: the price sent (cents) must be the
     * order's, and the balance must cover it.
     */
    private Object pay(Call call) throws IOException {
        Account account = requireAccount(call);
        JsonNode body = call.json();
        if (!"WALLET".equals(required(body, "paymentMethod"))) {
            throw new ApiError(400, "PaymentMethodNotSupportedError", "Only the wallet pays orders here");
        }
        Order order = payableOrders.get(required(body, "orderId"));
        if (order == null || !order.accountId.equals(account.id)) {
            throw new ApiError(404, "OrderNotFoundError", "No order " + body.path("orderId").asText());
        }
        if (order.paid) {
            throw new ApiError(400, "OrderAlreadyPaidError", "This order has been paid");
        }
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
        order.onPaid.run();
        return MAPPER.createObjectNode().put("transactionId", "T" + nextId++).put("amount", order.amount);
    }

    private Order newOrder(Account account, BigDecimal amount, Runnable onPaid) {
        Order order = new Order(String.valueOf(nextId++), account.id, cents(amount), onPaid);
        payableOrders.put(order.id, order);
        return order;
    }

    private Parking newParkingQuote(Account account, JsonNode zone, long start, long end) {
        Parking quote = new Parking(String.valueOf(nextId++), account.id, zone);
        quote.start = start;
        quote.end = end;
        quote.price = parkingCost(zone, start, end);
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
        if (parking != null && parking.extendsId != null) {
            parking = parkings.get(parking.extendsId);
        }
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
            double distance = distance(position, latLng(zone.path("location").asText()));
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
        for (long minute = from; minute < to; minute += 60000) {
            java.time.ZonedDateTime time = java.time.Instant.ofEpochMilli(minute).atZone(parkingTimeZone());
            String clock = String.format("%02d:%02d", time.getHour(), time.getMinute());
            for (JsonNode tariff : zone.path("tariffs")) {
                boolean today = false;
                for (JsonNode weekday : tariff.path("weekdays")) {
                    today |= weekday.asText().equals(time.getDayOfWeek().name());
                }
                if (today && clock.compareTo(tariff.path("startTime").asText()) >= 0 && clock.compareTo(tariff.path("endTime").asText()) < 0) {
                    cost = cost.add(tariff.path("hourPrice").decimalValue().divide(BigDecimal.valueOf(60), 6, java.math.RoundingMode.HALF_UP));
                    break;
                }
            }
        }
        return cost.setScale(2, java.math.RoundingMode.HALF_UP);
    }

    private java.time.ZoneId parkingTimeZone() {
        return java.time.ZoneId.of(catalog.path("parking").path("timeZone").asText());
    }

    private ObjectNode parkingJson(Parking parking) {
        ObjectNode result = MAPPER.createObjectNode();
        result.put("id", parking.id);
        result.put("address", parking.zone.path("address").asText());
        result.put("pointId", parking.zone.path("id").asText());
        result.put("licensePlate", parking.licensePlate);
        result.put("startTime", parking.start);
        result.put("endTime", parking.end);
        result.set("price", price(parking.price));
        result.set("transactionPrice", price(parking.fee));
        result.put("status", parking.status);
        result.put("delayedRefund", false);
        return result;
    }

    /**
     * Metres between two positions.
     */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static long cents(BigDecimal amount) {
        return amount.movePointRight(2).setScale(0, java.math.RoundingMode.HALF_UP).longValueExact();
    }

    private JsonNode find(String list, String id, String errorType) {
        return find(catalog.get(list), id, errorType);
    }

    private JsonNode find(JsonNode list, String id, String errorType) {
        for (JsonNode node : list) {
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
     * A street parking quote, and once its order is paid the session (or an extension of one).
     * Prices in euros.
     */
    private static class Parking {
        final String id;
        final String accountId;
        final JsonNode zone;
        String status = "QUOTE";
        String licensePlate;
        String extendsId;
        long start;
        long end;
        BigDecimal price;
        BigDecimal fee;

        Parking(String id, String accountId, JsonNode zone) {
            this.id = id;
            this.accountId = accountId;
            this.zone = zone;
        }
    }

    /**
     * An order to be paid, amount in cents; paying it runs onPaid.
     */
    private static class Order {
        final String id;
        final String accountId;
        final long amount;
        final Runnable onPaid;
        boolean paid;

        Order(String id, String accountId, long amount, Runnable onPaid) {
            this.id = id;
            this.accountId = accountId;
            this.amount = amount;
            this.onPaid = onPaid;
        }
    }

    private static class GarageTicket {
        final JsonNode garage;
        final long entryTime;
        boolean paid;

        GarageTicket(JsonNode garage, long entryTime) {
            this.garage = garage;
            this.entryTime = entryTime;
        }
    }
}
