/*
 * Declares only string constants, with no methods or state, so callers read shared key names from
 * one place instead of repeating the literals. Every field in an interface is implicitly public,
 * static and final, and because each is set from a string literal it is a compile-time constant
 * that javac copies into every class that uses it; after changing a value, those classes must be
 * recompiled or they keep the old text. Several constants hold the same value, so code matching on
 * the text cannot tell which constant produced it. The values are case-sensitive and mix
 * camelCase, lowercase and snake_case, so they must match character for character.
 */
package com.mividex.core.api.dao.helper;

/**
 * @desc interface constant mapping server field names used by the DTOs
 */
public interface DbConstants {
    String PUSHENABLED = "pushEnabled";
    String MINIMUM_PRICE = "minimumPrice";
    String EVENT = "event";
    /**
     * Holds the same text as DISCOUNT_IDENTIFIER, so a map keyed by either one stores both under a
     * single entry, and the two cannot be case labels in the same switch.
     */
    String ID = "id";
    String PERFORMER = "performer";

    String TAG = "tag";
    String VENUE = "venue";
    String FIELD = "field";
    /**
     * LONGITUDE is "lng", LON is "lon" and LONGITUDE_FULL is "longitude", which are three distinct
     * keys; the constant name does not tell which spelling you get, so check the literal before
     * swapping one for another.
     */
    String LONGITUDE = "lng";
    /**
     * Same text as DISCOUNT_NAME, so the two constants are interchangeable wherever the value is
     * compared.
     */
    String NAME = "name";
    /**
     * LATITUDE and LAT both hold "lat"; a value put under one is found under the other, and
     * putting under both overwrites the same entry.
     */
    String LATITUDE = "lat";
    String LAT = "lat";
    String LON = "lon";
    String VALUE = "value";
    String DEFAULT_VALUE = "defaultValue";
    String DELAYED_REFUND = "delayedRefund";
    String NUMBER_OF_PRODUCTS_ONSALE = "numberOfProductsOnSale";
    String DEVICE_TOKEN="deviceToken";
    String EVENTNAME = "eventName";
    String EVENTID = "eventId";
    String STATION_ID = "stationId";
    /**
     * The value is just "cook", without the meal prefix of the constant name, whereas COOK_ID and
     * COOK_PROFILE_NAME carry "cook" inside a longer key.
     */
    String MEAL_COOK = "cook";
    String COOK_ID = "cookId";
    String MEAL_COUNT = "mealCount";
    String MEAL_ID = "mealId";
    String MEAL_FOLLOWERS_COUNT = "followersCount";
    String COUNT_OF_PAYMENTS="countOfPayments";
    String COOK_PROFILE_NAME = "cookProfileName";
    String BALANCE = "balance";
    String DESCRIPTION = "description";
    String WEBSITE = "website";
    String IS_UPDATED = "isUpdated";
    String OPTIONS = "options";
    String FIXEDAMOUNT = "fixedAmount";
    String AMOUNT = "amount";
    String CARTMODIFIEDMESSAGE = "cartModifiedMessage";
    String PHONE = "phone";
    String MO_SESSION_ID = "moSessionId";
    String CUSTOMER_ID = "customerId";
    String MOBILE_PHONE = "mobilePhone";
    String EMAIL = "email";
    String RANK = "rank";
    String QUANTITY = "quantity";
    String SUB_TYPE = "subType";

    String ADDRESS = "address";
    String ADDRESSES = "addresses";

    /**
     * ISUSED holds "used", with no "is" prefix, unlike IS_UPDATED ("isUpdated") and
     * DISCOUNT_ACTIVE ("isActive"); a lookup using "isUsed" would miss it.
     */
    String ISUSED="used";
    /**
     * PAIDQTY and GETQTY are all lowercase, so "paidQty" or "getQty" would not equal them.
     */
    String PAIDQTY="paidqty";
    String GETQTY="getqty";
    String TARGET="target";
    String PERCENTAGE="percentage";
    String LABEL="label";

    /**
     * These spelled-out keys are separate from "lat", "lng" and "lon" above; an object carrying
     * "latitude" is not matched by LATITUDE.
     */
    String LATITUDE_FULL = "latitude";
    String LONGITUDE_FULL = "longitude";

    String PRICE_ADJUSTMENT = "priceAdjustment";
    String DEVICE_TYPE = "deviceType";

    String DEVICE_ID = "deviceId";
    /**
     * The value has no relation to the constant name, so go by the literal when matching.
     */
    String COOK_VEG = "vegetarisch";
    String SHOW_DATES = "showDates";
    String TAGLINE = "tagLine";
    String ORDERID = "orderId";
    String ORDER = "order";

    String PLACE = "place";
    String DEVICE = "device";
    String DATE = "date";
    String SHOW_DATE = "showDate";
    String TIME = "time";
    String SHOW_TIMES = "showTimes";
    String ENTRY_TIME = "entryTime";

    String NATION_WIDE = "nationWide";
    String THANKS = "thanks";
    String THANKS_RECEIVED_COUNT = "thanksReceivedCount";
    String COOK_LAT = "cookLat";
    String COOK_LNG = "cookLng";

    String PICKUP_START_TIME = "pickupStartTime";
    String CATEGORY = "category";
    String STATIC_INFOS = "staticInfos";

    /**
     * Declared with a mixed-case name but still a public static final constant, referenced as
     * DbConstants.Offers.
     */
    String Offers = "offers";

    String PRICE_TYPE_LIST = "priceTypeList";
    String TOTAL_PRODUCT = "totalProducts";

    String APP = "app";

    String CATEGORY_ID = "categoryId";

    String CODE = "code";
    String SUCCESS_SCORE = "successScore";

    String HISTORICAL_ORDERS="historicalOrders";
    /**
     * The "c" of "card" is lowercase here, so "loyaltyCard" does not match.
     */
    String LOYALTY_CARD="loyaltycard";
    String EXTERNAL_ID="externalId";
    /**
     * TEMPLATEID expands to "loyaltyCardTemplateId", a longer key than the constant name suggests.
     */
    String TEMPLATEID="loyaltyCardTemplateId";
    String SHORT_NAME="shortName";
    String ORIGINAL="original";
    /**
     * Shares "parentId" with PARENT_ID, so category and merchant parent ids use one key text.
     */
    String CATEGORY_PARENT_ID="parentId";

    String POINT_ID = "pointId";

    String MESSAGE_BODY = "messageBody";
    String MESSAGE_TITLE = "messageTitle";

    String TITLE = "title";
    String ACTION = "action";

    String DATA = "data";
    /**
     * Same text as FULFILLMENTEXTRAINFO, so both constants match one "extraInfo" key.
     */
    String EXTRA_INFO = "extraInfo";
    String MESSAGE = "message";
    String NUMBER = "number";

    String PUMPS = "pumps";
    String PUMP_ID = "pumpId";
    String PUMP_NUMBER="pumpNumber";
    String SEAT = "seat";
    String SECTION = "section";
    String PRICES = "prices";
    String SAVED = "saved";
    String MESSAGES = "messages";
    String TOTAL_RESULTS = "totalResults";

    String STATUS = "status";
    String ORDER_ITEMS = "orderItems";
    String ORDER_ITEM = "orderItem";

    String PRODUCT_ID = "productId";
    String ORDER_STATUS = "orderStatus";
    String ORDER_STATUS_ID = "orderStatusId";

    String FAILURE_REQUIRED = "failureRequired";
    String SUCCESS_REQUIRED = "successRequired";

    String TIME_START = "timeStart";
    String TIME_END = "timeEnd";

    String FULFILLMENT_OPTION = "fulfillmentOption";

    String PRESENT_IN_FACILITY = "presentInFacility";

    String PREPARATION_TIME = "preparationTime";
    String LOCATIONID = "locationId";
    String EXTRA_INFO_URL = "extraInfoUrl";
    String DELIVERY_TIME = "deliveryTime";

    /**
     * Differs from ORDER ("order") only by the capital O; String.equals separates the two, but
     * equalsIgnoreCase or a lowercasing step would make them collide.
     */
    String TABLE_ORDER = "Order";

    String VALUES = "values";

    String ACTIVATIONLIMITPERCUSTOMER = "activationLimitPerCustomer";
    /**
     * NO_OF_SEATS and NO_OF_TICKET use "nr" in their values and "nrOfTickets" is plural, so the
     * text differs from the constant names.
     */
    String NO_OF_SEATS = "nrOfSeats";
    String NO_OF_TICKET = "nrOfTickets";
    String TICKETS = "tickets";


    String AGES = "ages";
    String FIRST_NAME = "firstName";

    String LAST_NAME = "lastName";



    String EPAN = "epan";
    String SECTIONS = "sections";

    String PERFORMANCES = "performances";
    String PERFORMANCE_NAME = "performanceName";



    String BASE_SCORE = "baseScore";
    String SUFFIX = "suffix";
    String PREFIX = "prefix";
    String INFO_FIELDS = "infoFields";
    String OPTION_ID = "optionId";
    String PHOTOS = "photos";
    String DATE_TIME = "dateTime";
    String START_DATE_TIME = "startDateTime";
    String START_TIME = "startTime";
    String END_TIME = "endTime";
    String END_DATE = "endDate";
    String START_OFFSET = "startTimeOffset";
    String END_OFFSET = "endTimeOffset";
    String DURATION = "duration";

    String IMAGE_URL = "imageUrl";
    String IS_CHECKED_IN = "isCheckedIn";
    String COMMENT = "comment";
    String CHECK_IN_MESSAGE = "checkInMessage";
    String POST_ORDER_MESSAGE = "postOrderMessage";
    String CHECK_IN_STATUS = "checkInStatus";
    String EXTERNAL_STATUSID = "externalStatusId";
    String LOCATION = "location";

    //Meal Actions


    String THANKS_COUNT = "thanksCount";
    String MEALS_PAGE_COUNT = "mealsPageCount";
    String MEALS_TOTAL_COUNT = "mealsTotalCount";
    String MEALS_CURRENT_COUNT = "mealsCurrentCount";
    String PORTIONS_AVAILABLE = "portionsAvailable";
    String PORTIONS_TOTAL = "portionsTotal";
    String FOLLOWING = "following";

    /**
     * The value is plural, "activationsLeft", while the constant name is singular.
     */
    String ACTIVATIONLEFT = "activationsLeft";
    String DATE_OF_BIRTH = "dateOfBirth";
    String DISTANCE = "distance";
    String RESPONSE = "response";
    String RESULTS = "results";
    String ENTRY_FACILITY = "entryFacility";
    String VIDEO_URL = "videoUrl";
    String URL = "url";
    /**
     * BARCODE and BAR_CODE both hold "barcode" and cannot appear together as case labels in one
     * switch.
     */
    String BARCODE = "barcode";


    /**
     * DISCOUNT_PARENT holds "inheritedFromParent"; nothing in the value says discount.
     */
    String DISCOUNT_PARENT="inheritedFromParent";
    String BARCODE_TYPE="barcodeType";
    String BAR_CODE="barcode";
    String TARGET_SCREEN="targetScreen";
    String ORDERFIELDID="orderFieldId";
    /**
     * FUEL_DISCOUNT holds the plural "discounts", distinct from DISCOUNT ("discount").
     */
    String FUEL_DISCOUNT = "discounts";
    /**
     * Snake_case "order_id" is a separate key from ORDERID ("orderId"); the FAVOURITE_* keys below
     * use the same underscore style.
     */
    String ORDER_ID = "order_id";
    /**
     * FAVORITE and FAVOURITE are different spellings and therefore different keys, neither
     * matching the other.
     */
    String FAVORITE = "favorite";
    String FAVOURITE = "favourite";
    String FAVOURITE_ID = "favourite_id";
    String FAVOURITE_MERCHANT_ID = "favourite_merchnat_id";
    String FAVOURITE_MERCHANT_TYPE = "favourite_merchant_type";
    String FAVOURITE_TYPE = "favourite_type";
    String FAVOURITE_ORDER = "favourite_order";
    String ORDER_NUMBER = "orderNumber";
    String ORDER_LOCATION = "orderLocation";
    String ORDER_DISTANCE = "orderDistance";
    String MEALS = "meals";
    String MEDIA = "media";
    String MEDIAS = "medias";


    String FUEL_TYPE = "fuelType";
    /**
     * NUMBER_OF_PRODUCT is plural in its value, "numberOfProducts", and is distinct from
     * TOTAL_PRODUCT ("totalProducts") and NUMBER_OF_PRODUCTS_ONSALE.
     */
    String NUMBER_OF_PRODUCT = "numberOfProducts";
    String PRICE = "price";

    String TOTAL_AMOUNT = "totalAmount";

    String TYPE = "type";
    String CLASS = "class";


    String EXTRAS = "extras";

    String ACTIVATIONLIMIT = "activationLimit";

    String ACTIVE = "active";

    String AGE = "age";
    String GENDER = "gender";

    String CITY = "city";
    String COUNTRY_NAME = "countryName";
    String POST_CODE = "postCode";
    String STREET = "street";


    String OPERATOR = "operator";

    String MERCHANT = "merchant";

    String LOCATIONS = "locations";
    String CLUSTERS = "clusters";
    String PARKING_ZONE = "parkingZone";

    String SCHEDULES = "schedules";
    String DAY = "day";
    String IS_OPEN = "isOpen";

    String COUNT = "count";
    String CHECKING_COUNT = "checkingCount";
    String FRIENDLY_NAME = "friendlyName";
    String VISIBLE = "visible";
    String TEMPLATE_NAME = "templateName";
    /**
     * The three image keys are single lowercase words, while the CARD_*_URL keys below are
     * camelCase; "frontImage" matches neither.
     */
    String FRONT_IMAGE = "frontimage";
    String BACK_IMAGE = "backimage";
    String LOGO_IMAGE = "logoimage";
    String CARD_FRONT_URL = "cardFrontUrl";
    String CARD_BACK_URL = "cardBackUrl";
    String CARD_LOGO_URL = "cardLogoUrl";

    String LIMIT = "limit";

    String TOTAL = "total";
    String TERMS = "terms";
    String IS_DISCOUNT_AVAILABLE = "isDiscountAvailable";

    String DISCOUNTED = "discounted";

    String DISCOUNT = "discount";
    String DISCOUNT_CODE = "discountCode";

    String HOUSE_NUMBER = "houseNumber";

    String HOUSE_NUMBER_ADDITION = "houseNumberAddition";

    String PHONE_NUMBER = "phoneNumber";
    String PHONENUMBERREQUIRED = "phoneNumberRequired";
    String SUMMARY = "summary";
    String OPEN = "open";

    String RULES = "rules";
    String RESTRICTIONS = "restrictions";

    String RESERVATION_COST_PER_TRANSACTION = "reservationCostsPerTransaction";
    String RESERVATION_COST_PER_TRANSACTION_PERCENTAGE = "reservationCostsPerTransactionPercentage";
    String RESERVATION_COST_PER_TICKET = "reservationCostsPerTicket";
    String RESERVATION_COST_PER_TICKET_PERCENTAGE = "reservationCostsPerTicketPercentage";


    String SUBTOTAL = "subTotal";
    String TOTALDISCOUNT = "totalDiscount";
    String TOTALSHIPPING = "totalShipping";
    String TOTALTAX = "totalTax";


    String USER = "user";
    /**
     * SELECTED_SECTION holds "seatedSelection", not a word built from its constant name.
     */
    String SELECTED_SECTION = "seatedSelection";
    String LICENSE_PLATE = "licensePlate";
    String CHECK_IN_COUNT = "checkInCount";


    String KEY="key";
    String PRODUCT = "product";
    String IS_SINGLE_PRODUCT = "isSingleProduct";
    String TARIFF_TIME = "tariffTime";
    String TARIFF_START_TIME="tariffStartTime";
    String TARIFF_END_TIME = "tariffEndTime";
    String TARIFF_WEEKDAY = "tariffWeekday";

    String TARIFFS = "tariffs";

    String DELTA = "delta";
    String DELTA_TIME_OF_DAY = "deltaTimeOfDay";
    String DELTA_DAY_OF_WEEK = "deltaDayOfWeek";
    String DELTA_END_TIME = "deltaEndTime";
    String DELTA_ABSOLUTE_TIME = "deltaAbsoluteTime";
    String ORDER_TIME ="orderTime";

    String DISPLAYORDER="displayOrder";
    String FULFILLMENT_METHODS="fulfillmentMethods";
    String FULFILLMENTEXTRAINFO="extraInfo";
    String EXCLUDED_PAYMENT = "excludedPaymentProviders";
    String HEIGHT="height";
    String WIDTH="width";
    String CELL="cell";
    String FULFILLMENT_GROUPS="fulfillmentGroups";
    String PRICE_TYPES="priceTypes";
    String CURRENCY="currency";
    String LOWESTPRICE="lowestPrice";
    String FROMPRICE = "fromPrice";
    String TOPRICE = "toPrice";
    String FROM = "from";
    String TO = "to";

    String MULTIPLETICKETSWITHSAMEPRICE = "multipleTicketsWithSamePrice";
    String FULFILLMENT_TYPE = "fulfillmentType";
    String MAXIMUM = "maximum";

    String MINIMUM = "minimum";
    String PRIORITY = "priority";
    String REQUIRED = "required";

    String TICKETINFO="ticketInfo";
    String IMAGE = "image";
    String ICON = "icon";
    String ICON_URL = "iconUrl";
    String TIME_INTERVAL = "timeInterval";
    String DAY_OF_WEEK = "dayOfWeek";
    String TIME_OF_DAY = "timeOfDay";
    String DAY_TEXT = "dayText";
    String DAILY = "daily";


    String PRE_ORDER_MESSAGE = "preOrderMessage";
    String TOPIC = "topic";
    String PICKUPS="pickups";
    String CATEGORIES = "categories";
    /**
     * SUBCATEGORY has a capital C ("subCategory"), while SUBCATEGORIES is all lowercase
     * ("subcategories").
     */
    String SUBCATEGORY = "subCategory";
    String SUBCATEGORIES = "subcategories";

    String GROUPS = "groups";
    String EXTRA_LINES = "extraLines";
    String THUMBNAIL = "thumbnail";
    String EXCLUDE_SOCIAL = "excludeFromSocialSharing";
    String THUMBNAIL_URL = "thumbnailUrl";
    String CONTENT_URL = "contentUrl";
    String FACEBOOK_INFO = "facebookInfo";
    String ALLOW_EXPORT = "allowExport";
    String VENUES = "venues";

    String ERRORS = "errors";

    String ORDER_POSTAL_CODE = "orderPostalCode";

    String COUPONS_COUNT = "couponsCount";

    String REQUEST = "request";
    String USERORDER = "userOrder";
    String REQUEST_UNTIL = "requestUntil";
    String LAST_MODIFIED = "lastModified";
    String CREATED = "created";
    String ITEMS = "items";

    String PARAM="param";

    String LICENSE_PLATES="licensePlates";
    /**
     * The value is "offerDiscountType", so the doubled word in the constant name does not appear
     * in the key.
     */
    String DISCOUNT_DISCOUNT_TYPE = "offerDiscountType";
    /**
     * Same text as NAME.
     */
    String DISCOUNT_NAME = "name";
    String MERCHANT_GROUP="merchantGroup";

    String MERCHANTS = "merchants";
    String MERCHANT_NAME = "merchantName";
    String MERCHANT_DISTANCE = "merchantDistance";
    String MERCHANT_ID = "merchantId";
    String MERCHANT_NAMES="merchantNames";
    String MERCHANT_TYPE= "merchantType";
    String MERCHANT_TYPE_ID="merchantTypeId";
    /**
     * Same text as CATEGORY_PARENT_ID.
     */
    String PARENT_ID="parentId";
    String DISCOUNT_MARKETING_MESSAGE = "marketingMessage";
    /**
     * Same text as ID, so a discount's identifier is read from the plain "id" key.
     */
    String DISCOUNT_IDENTIFIER = "id";
    String DISCOUNT_AMOUNT_IN_CENTS = "discountAmountInCents";
    String DISCOUNT_PERCENTAGE = "discountPercentage";
    /**
     * DISCOUNT_ACTIVE ("isActive") and ACTIVE ("active") are distinct keys.
     */
    String DISCOUNT_ACTIVE = "isActive";
    String DISCOUNT_OFFER_TYPE = "offerType";
    String SALE_PRICE="salePrice";
    String RETAIL_PRICE="retailPrice";
    String PRODUCTS="products";
    String MERCHANT_LOCATION = "merchantLocation";
    String TICKET_AMOUNT = "ticketAmount";
    String ORIGINAL_TICKET_AMOUNT = "originalTicketAmount";

    /**
     * MAXAMOUNT and MINAMOUNT abbreviate to "maxAmount" and "minAmount", while MAXIMUM_PRICE and
     * MINIMUM_PRICE spell the words out.
     */
    String MAXAMOUNT="maxAmount";
    String MINAMOUNT="minAmount";
    String MAXIMUM_PRICE="maximumPrice";
    String DELIVERY_MINIMUM="deliveryMinimum";

    String TRANSACTION_PRICE = "transactionPrice";

    String BENEFITS = "benefits";

}
