/*
 * Builds the CREATE TABLE statements that DBAdapter's helper runs, by joining column names with
 * type fragments. Each fragment except the last in a table carries its own trailing comma, so the
 * order of pieces decides whether the SQL is valid. All statements use CREATE TABLE IF NOT EXISTS,
 * which lets onUpgrade rerun them where a table may already exist.
 */
package com.mividex.core.api.dao.helper;

public class DAOHelper {
	
	/**
	 * Comma-ending fragments go between columns. The WITHOUT_COMMA variants must close a table,
	 * because a comma before the closing parenthesis is a syntax error. Example: "url" +
	 * FIELD_TEXT_WITHOUT_COMMA + ");" yields "url TEXT);".
	 */
	private static final String FIELD_TEXT = " TEXT,";
	private static final String FIELD_TEXT_WITHOUT_COMMA = " TEXT";
	private static final String FIELD_NUMERIC = " NUMERIC,";
	private static final String FIELD_INTEGER = " INTEGER,";
	private static final String FIELD_INTEGER_WITHOUT_COMMA = " INTEGER";
	private static final String FIELD_REAL = " REAL,";
	private static final String FIELD_REAL_WITHOUT_COMMA = " REAL";
	private static final String FIELD_BOOLEAN = " BOOLEAN,";
	private static final String FIELD_BOOLEAN_WITHOUT_COMMA = " BOOLEAN";
	private static final String NUMERIC_AUTOINCREMENT_KEY = " INTEGER PRIMARY KEY AUTOINCREMENT, ";
	/**
	 * Key fragments end in a comma and space, so a key column cannot be the last one in a table.
	 */
	private static final String NUMERIC_PRIMARY_KEY = " NUMERIC PRIMARY KEY, ";
	
	private static final String CREATE_TABLE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS ";
	
	/**
	 * order_id is the primary key and id is an ordinary integer column, so several rows may share
	 * an id. The statement expands to "CREATE TABLE IF NOT EXISTS merchantType (order_id NUMERIC
	 * PRIMARY KEY, userOrder INTEGER,displayOrder INTEGER,... count INTEGER);".
	 */
	public static final String TABLE_MERCHANT_TYPE = 
			
			  CREATE_TABLE_IF_NOT_EXISTS + "merchantType" + " ("
					+ "order_id" + DAOHelper.NUMERIC_PRIMARY_KEY
					+ "userOrder" + DAOHelper.FIELD_INTEGER  
					+ "displayOrder" + DAOHelper.FIELD_INTEGER
					+ "active"  + DAOHelper.FIELD_INTEGER
					+ "isSingleProduct"  + DAOHelper.FIELD_INTEGER
					+ "id" + DAOHelper.FIELD_INTEGER
					+ "messageTitle" + DAOHelper.FIELD_TEXT
					+ "messageBody" + DAOHelper.FIELD_TEXT
					+ "name" + DAOHelper.FIELD_TEXT
					+ "type" + DAOHelper.FIELD_TEXT
					+ "tag" + DAOHelper.FIELD_TEXT
					+ "image" + DAOHelper.FIELD_TEXT
					+ "count"
					+ DAOHelper.FIELD_INTEGER_WITHOUT_COMMA
					+ ");";
	
	/**
	 * SQLite has no separate boolean type; a column declared BOOLEAN, like active, gets NUMERIC
	 * affinity.
	 */
	public static final String TABLE_CATEGORY_CREATE = CREATE_TABLE_IF_NOT_EXISTS
			+ "category"
			+ " ("
			+ "id"
			+ DAOHelper.NUMERIC_PRIMARY_KEY
			+ "active"
			+ DAOHelper.FIELD_BOOLEAN
			+ "description"
			+ DAOHelper.FIELD_TEXT
			+ "name"
			+ DAOHelper.FIELD_TEXT
			+ "parentId"
			+ DAOHelper.FIELD_NUMERIC
			+ "numberOfProductsOnSale"
			+ DAOHelper.FIELD_INTEGER
			+ "url"
			+ DAOHelper.FIELD_TEXT
			+ "totalProducts"
			+ DAOHelper.FIELD_INTEGER
			+ "numberOfProducts"
			+ DAOHelper.FIELD_INTEGER_WITHOUT_COMMA
			+ ");";

	public static final String TABLE_MEDIA_CREATE = CREATE_TABLE_IF_NOT_EXISTS
			+ "media"
			+ " ("
			+ "id"
			+ DAOHelper.NUMERIC_PRIMARY_KEY
			+ "title"
			+ DAOHelper.FIELD_TEXT
			+ "url"
			+ DAOHelper.FIELD_TEXT_WITHOUT_COMMA
			+ ");";

	/**
	 * Prices are REAL, floating point, while the id columns and order_id are NUMERIC.
	 */
	public static final String TABLE_ORDER_ITEM_CREATE = CREATE_TABLE_IF_NOT_EXISTS
			+ "orderItem"
			+ " ("
			+ "id"
			+ DAOHelper.NUMERIC_PRIMARY_KEY
			+ "name"
			+ DAOHelper.FIELD_TEXT
			+ "order_id"
			+ DAOHelper.FIELD_NUMERIC
			+ "productId"
			+ DAOHelper.FIELD_NUMERIC
			+ "quantity"
			+ DAOHelper.FIELD_INTEGER
			+ "salePrice"
			+ DAOHelper.FIELD_REAL
			+ "retailPrice"
			+ DAOHelper.FIELD_REAL_WITHOUT_COMMA
			+ ");";
	
	public static final String TABLE_USER_CREATE = CREATE_TABLE_IF_NOT_EXISTS
			+ "user"
			+ " ("
			+ "id"
			+ DAOHelper.NUMERIC_PRIMARY_KEY
			+ "email"
			+ DAOHelper.FIELD_TEXT
			+ "customerId"
			+ DAOHelper.FIELD_NUMERIC
			+ "key"
			+ DAOHelper.FIELD_TEXT
			+ "firstName"
			+ DAOHelper.FIELD_TEXT
			+ "lastName"
			+ DAOHelper.FIELD_TEXT
			+ "gender"
			+ DAOHelper.FIELD_TEXT
			+ "mobilePhone"
			+ DAOHelper.FIELD_TEXT_WITHOUT_COMMA
			+ ");";

	/**
	 * With no primary key, the schema does not reject identical favourite rows. The last two
	 * column names must match the ALTER TABLE statements in onUpgrade letter for letter, because
	 * older databases gain the columns there.
	 */
	public static final String TABLE_FAVOURITE = CREATE_TABLE_IF_NOT_EXISTS
			+ "favourite"
			+ " ("
			+ "favourite_type"
			+ DAOHelper.FIELD_TEXT
			+ "favourite_id"
			+ DAOHelper.FIELD_TEXT
			+ "extraInfo"
			+ DAOHelper.FIELD_TEXT
			+ "favourite_order"
			+ DAOHelper.FIELD_INTEGER
			+ "favourite_merchant_type"
			+ DAOHelper.FIELD_TEXT
			+ "favourite_merchnat_id"
			+ DAOHelper.FIELD_TEXT_WITHOUT_COMMA
			+ ");";
	
	/**
	 * id is a plain INTEGER without a key, so duplicate ticket ids are accepted. performanceName
	 * and ticketInfo are already in this statement, so onUpgrade's ALTER for them fails and is
	 * logged when the table was just created from it.
	 */
	public static final String TABLE_TICKETS = CREATE_TABLE_IF_NOT_EXISTS
			+ "tickets"
			+ " ("
			+ "id"
			+ DAOHelper.FIELD_INTEGER
			+ "orderId"
			+ DAOHelper.FIELD_TEXT
			+ "merchantId"
			+ DAOHelper.FIELD_INTEGER
			+ "merchantName"
			+ DAOHelper.FIELD_TEXT
			+ "summary"
			+ DAOHelper.FIELD_TEXT
			+ "date"
			+ DAOHelper.FIELD_TEXT
			+ "time"
			+ DAOHelper.FIELD_TEXT
			+ "barcode"
			+ DAOHelper.FIELD_TEXT
			+ "barcodeType"
			+ DAOHelper.FIELD_TEXT
			+ "section"
			+ DAOHelper.FIELD_TEXT
			+ "seat"
			+ DAOHelper.FIELD_TEXT
			+ "type"
			+ DAOHelper.FIELD_TEXT
			+ "messages"
			+ DAOHelper.FIELD_TEXT
			+ "code"
			+ DAOHelper.FIELD_TEXT
			+ "used"
			+ DAOHelper.FIELD_BOOLEAN
			+ "eventId"
			+ DAOHelper.FIELD_TEXT
			+ "eventName"
			+ DAOHelper.FIELD_TEXT
			+ "startDateTime"
			+ DAOHelper.FIELD_INTEGER
			+ "city"
			+ DAOHelper.FIELD_TEXT
			+ "name"
			+ DAOHelper.FIELD_TEXT
			+ "street"
			+ DAOHelper.FIELD_TEXT
			+ "houseNumber"
			+ DAOHelper.FIELD_TEXT
			+ "location"
			+ DAOHelper.FIELD_BOOLEAN
			+ "imageUrl"
			+ DAOHelper.FIELD_TEXT
			+ "performanceName"
			+ DAOHelper.FIELD_TEXT
			+ "ticketInfo"
			+ DAOHelper.FIELD_TEXT_WITHOUT_COMMA
			+ ");";

    /**
     * order_id is included here and is also added by onUpgrade to tables created under older
     * versions. customerId is TEXT here though it is NUMERIC in the user table.
     */
    public static final String TABLE_LOYALTY_CARD = CREATE_TABLE_IF_NOT_EXISTS
            + "loyaltycard"
            + " ("
            + "id"
            + DAOHelper.FIELD_INTEGER
            + "title"
            + DAOHelper.FIELD_TEXT
            + "customerId"
            + DAOHelper.FIELD_TEXT
            + "description"
            + DAOHelper.FIELD_TEXT
            + "frontimage"
            + DAOHelper.FIELD_TEXT
            + "backimage"
            + DAOHelper.FIELD_TEXT
            + "logoimage"
            + DAOHelper.FIELD_TEXT
            + "barcodeType"
            + DAOHelper.FIELD_TEXT
            + "order_id"
            + DAOHelper.FIELD_TEXT_WITHOUT_COMMA
            + ");";

    /**
     * Created by onCreate and by the version 18 upgrade step. orderTime is NUMERIC and
     * deliveryTime is TEXT, so SQLite compares and sorts the two time columns differently.
     */
    public static final String TABLE_HISTORICAL_CREATE = CREATE_TABLE_IF_NOT_EXISTS
            + "historicalOrders"
            + " ("
            + "id"
            + DAOHelper.NUMERIC_PRIMARY_KEY
            + "merchantId"
            + DAOHelper.FIELD_NUMERIC
            + "merchantTypeId"
            + DAOHelper.FIELD_NUMERIC
            + "merchantLocation"
            + DAOHelper.FIELD_TEXT
            + "orderTime"
            + DAOHelper.FIELD_NUMERIC
            + "orderLocation"
            + DAOHelper.FIELD_TEXT
            + "deliveryTime"
            + DAOHelper.FIELD_TEXT
            + "parkingZone"
            + DAOHelper.FIELD_TEXT_WITHOUT_COMMA
            + ");";
}
