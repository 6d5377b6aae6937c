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
    private final Map<String, Set<String>> checkIns = new HashMap<>();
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
        route("POST", "api/v1/cart/{productId}", this::addToCart);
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
     * The profile picture of an existing account (its address), as a sign-in with a social
     * account brings one.
     */
    public synchronized void setUserImage(String email, String imageUrl) {
        findAccount(email).image = imageUrl;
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
     * Routes with fewer placeholders are tried first, so a literal path (cart/checkout) wins over
     * a pattern of the same length (cart/{productId}) whatever the order of registration.
     */
    private void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
        routes.sort(Comparator.comparingInt(route -> route.placeholders));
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
        byte[] bytes = body == null ? null : body instanceof byte[] ? (byte[]) body : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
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
            for (JsonNode merchant : inside) {
                merchants.add(merchantOut(merchant, false, false, true));
            }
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
                merchants.add(merchantOut(cell.get(0), false, false, true));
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
            merchants.add(merchantOut(find("merchants", id, "MerchantNotFoundError"), false, false, true));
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
                for (String valueId : new LinkedHashSet<>(option.getValue())) {
                    JsonNode value = optionValue(product, option.getKey(), valueId);
                    int amount = java.util.Collections.frequency(option.getValue(), valueId);
                    options.addObject().put("optionId", option.getKey()).put("amount", amount).set("value", value);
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
        if (cart.merchantId != null) {
            JsonNode merchant = find("merchants", cart.merchantId, "MerchantNotFoundError");
            JsonNode address = merchant.path("address");
            result.putObject("location").put("id", cart.merchantId).put("name", merchant.path("name").asText())
                    .put("address", address.path("street").asText() + " " + address.path("houseNumber").asText() + ", " + address.path("city").asText())
                    .put("isOpen", isOpen(merchant));
        }
        return result;
    }

    /**
     * Merchants matching all the given filters: ids (merchantIds), types (merchantTypeIds; the
     * offers type stands for merchants with products on sale), a term found in the name or city,
     * a city, and with onlyMerchantsWithStaticOffers those with static offers. Nearest first when
     * a location is given; one page from offset, at most limit (default 30). totalResults is the
     * number of merchants in this page, as the app pages on it.
     */
    private Object merchants(Call call) {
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
            if ((ids.isEmpty() || ids.contains(id)) && (types.isEmpty() || ofType(merchant, types))
                    && (isEmpty(term) || contains(merchant.path("name"), term) || contains(merchant.path("address").path("city"), term))
                    && (isEmpty(city) || city.equalsIgnoreCase(merchant.path("address").path("city").asText()))
                    && (!withStaticOffers || !offersOf(id).isEmpty())) {
                found.add(merchant);
            }
        }
        if (!isEmpty(call.query.get("location"))) {
            double[] from = latLng(call.query.get("location"));
            found.sort(Comparator.comparingDouble(merchant -> distance(from, latLng(merchant.path("address").path("location").asText()))));
        }
        ObjectNode result = MAPPER.createObjectNode();
        ArrayNode page = result.putArray("merchants");
        for (JsonNode merchant : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            page.add(merchantOut(merchant, false, false, true));
        }
        result.put("totalResults", page.size());
        return result;
    }

    private Object merchantDetail(Call call) {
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
        int limit = intParam(call.query, "limit", Integer.MAX_VALUE);
        ArrayNode products = MAPPER.createArrayNode();
        for (JsonNode product : catalog.get("products")) {
            String merchantId = product.path("merchantId").asText();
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
        for (JsonNode id : offer.path("merchantIds")) {
            merchants.add(merchantOut(find("merchants", id.asText(), "MerchantNotFoundError"), false, false, true));
        }
        return merchants;
    }

    private Object checkInStatus(Call call) {
        Account account = requireAccount(call);
        String merchantId = find("merchants", call.param("id"), "MerchantNotFoundError").path("id").asText();
        Set<String> checkedIn = checkIns.getOrDefault(merchantId, new LinkedHashSet<>());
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
            double[] at = latLng(required(call.query, "latitude") + "," + required(call.query, "longitude"));
            if (distance(at, latLng(merchant.path("address").path("location").asText())) > 100) {
                return result.put("checkInStatus", "0").put("checkInMessage", "You are not at " + merchant.path("name").asText());
            }
        }
        boolean added = checkIns.computeIfAbsent(merchant.path("id").asText(), key -> new LinkedHashSet<>()).add(account.id);
        return result.put("checkInStatus", "1").put("checkInMessage", "Checked in at " + merchant.path("name").asText())
                .put("wasAlreadyCheckedIn", !added);
    }

    private Object checkOut(Call call) {
        Account account = requireAccount(call);
        String merchantId = find("merchants", call.param("id"), "MerchantNotFoundError").path("id").asText();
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
        if (call.query.get("merchantId") != null && !merchantId.equals(call.query.get("merchantId"))) {
            throw new ApiError(400, "BadRequestError", "Product " + call.param("productId") + " is not sold by merchant " + call.query.get("merchantId"));
        }
        int quantity = intParam(call.query, "quantity", 1);
        if (quantity < 1) {
            throw new ApiError(400, "BadRequestError", "quantity must be at least 1");
        }
        Map<String, List<String>> options = chosenOptions(call, product);
        Cart cart = openCart(account);
        if (!merchantId.equals(cart.merchantId)) {
            cart.items.clear();
        }
        cart.merchantId = merchantId;
        cart.merchantTypeId = find("merchants", merchantId, "MerchantNotFoundError").path("type").asText();
        for (CartItem item : cart.items) {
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
        int quantity = intParam(call.query, "quantity", item.quantity);
        if (quantity < 1) {
            throw new ApiError(400, "BadRequestError", "quantity must be at least 1; delete the item instead");
        }
        if ("true".equals(call.query.get("overwriteOptions"))) {
            item.options = chosenOptions(call, find("products", item.productId, "ProductNotFoundError"));
        }
        item.quantity = quantity;
        return cartOf(cart, false);
    }

    private Object removeCartItem(Call call) {
        Cart cart = openCart(requireAccount(call));
        cart.items.remove(cartItem(cart, call.param("id")));
        if (cart.items.isEmpty()) {
            cart.merchantId = null;
            cart.merchantTypeId = null;
        }
        return cartOf(cart, false);
    }

    private Cart openCart(Account account) {
        if (account.cart == null) {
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
        Map<String, List<String>> chosen = new java.util.TreeMap<>();
        if (call.rawQuery != null) {
            for (String pair : call.rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                String key = decode(parts[0]);
                if (key.startsWith("productOption.")) {
                    String optionId = key.substring("productOption.".length());
                    String valueId = parts.length > 1 ? decode(parts[1]) : "";
                    if (optionValue(product, optionId, valueId) == null) {
                        throw new ApiError(400, "BadRequestError", valueId + " is no value of option " + optionId + " of product " + product.path("id").asText());
                    }
                    chosen.computeIfAbsent(optionId, id -> new ArrayList<>()).add(valueId);
                }
            }
        }
        for (JsonNode option : product.path("options")) {
            int count = chosen.getOrDefault(option.path("id").asText(), new ArrayList<>()).size();
            int maximum = option.path("maximum").asInt();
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
        return null;
    }

    /**
     * A merchant as the app reads it: its opening times a row per day (1 = Sunday), whether it
     * is open now, its products on sale and static offers counted; categories (with their
     * products), the products in no category and the offers when asked for.
     */
    private ObjectNode merchantOut(JsonNode merchant, boolean withCategories, boolean withProducts, boolean withOffers) {
        ObjectNode result = merchant.deepCopy();
        String id = merchant.path("id").asText();
        if (!merchant.path("medias").findValuesAsText("title").contains("photo")) {
            result.withArray("medias").addObject().put("title", "photo")
                    .put("url", getBaseUrl().replace("api/v1/", "images/merchants/") + id + ".png");
        }
        ArrayNode schedules = result.putArray("schedules");
        for (JsonNode schedule : merchant.path("schedules")) {
            for (char day : schedule.path("days").asText().toCharArray()) {
                schedules.addObject().put("title", schedule.path("title").asText()).put("day", String.valueOf(day))
                        .put("from", schedule.path("from").asText()).put("to", schedule.path("to").asText());
            }
        }
        result.put("numberOfProductsOnSale", productsOnSale(id));
        List<JsonNode> offers = offersOf(id);
        result.putObject("extraInfo").put("isOpen", isOpen(merchant)).put("nationWide", false)
                .put("couponsCount", offers.size()).put("checkingCount", checkIns.getOrDefault(id, new LinkedHashSet<>()).size());
        if (withOffers) {
            ArrayNode list = result.putArray("offers");
            for (JsonNode offer : offers) {
                list.add(((ObjectNode) offer.deepCopy()).without("merchantIds"));
            }
        }
        if (withCategories) {
            result.set("categories", categories(id, "", withProducts));
        }
        if (withProducts) {
            result.set("products", productsIn(id, ""));
        }
        return result;
    }

    /**
     * The photo of every merchant that has none of its own: one grey pixel.
     */
    private Object merchantPhoto(Call call) {
        find("merchants", call.param("name").replace(".png", ""), "MerchantNotFoundError");
        return java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==");
    }

    private ArrayNode categories(String merchantId, String parentId, boolean withProducts) {
        ArrayNode list = MAPPER.createArrayNode();
        for (JsonNode category : catalog.get("categories")) {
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
        if (merchant.path("schedules").size() == 0) {
            return true;
        }
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of("Europe/Amsterdam"));
        String day = String.valueOf(now.getDayOfWeek().getValue() % 7 + 1);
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
            if (merchant.path("type").asText().equals(typeId)) {
                return true;
            }
            for (JsonNode type : catalog.get("merchantTypes")) {
                if (type.path("id").asText().equals(typeId) && "offers".equals(type.path("type").asText())
                        && productsOnSale(merchant.path("id").asText()) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(JsonNode text, String term) {
        return text.asText().toLowerCase().contains(term.toLowerCase());
    }

    private static Set<String> csv(String value) {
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
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Object beacons(Call call) {
        ObjectNode result = MAPPER.createObjectNode();
        result.set("results", catalog.get("beacons"));
        return result;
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
        final int placeholders;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.handler = handler;
            this.placeholders = pattern.split("\\{", -1).length - 1;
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
        final String rawQuery;
        final String body;
        Account account;

        Call(HttpExchange exchange, Map<String, String> params) throws IOException {
            this.params = params;
            this.rawQuery = exchange.getRequestURI().getRawQuery();
            this.query = parseForm(rawQuery);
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
        Map<String, List<String>> options;
    }
}
