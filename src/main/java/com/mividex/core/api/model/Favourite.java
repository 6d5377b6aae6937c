/*
 * Represents a saved favourite, either a merchant or a product, that round-trips through a local
 * SQLite row. getDbContentValues writes four columns: the favourite id, the type number, the
 * merchant type and the merchant id. The Cursor constructor copies the current row into
 * ContentValues and reads the same four columns back, mapping the stored number to an enum
 * constant through fromId. extraInfo and sortOrder are not among those columns, so they live only
 * in memory.
 */
package com.mividex.core.api.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.SparseArray;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Favourite extends BaseEntity {

    private static final long serialVersionUID = -6191873907717948749L;

    public enum FavouriteTypeEnum {
        MERCHANT(0), PRODUCT(1);

        /**
         * Filled once in the static block from values() and keyed by each constant's id, so fromId
         * avoids scanning values(). An id with no constant, such as 5, gives null.
         */
        private static SparseArray<FavouriteTypeEnum> idToEnumMapping;
        static {
            idToEnumMapping = new SparseArray<FavouriteTypeEnum>();

            for (FavouriteTypeEnum favouriteEnum : FavouriteTypeEnum.values()) {
                idToEnumMapping.put(favouriteEnum.id, favouriteEnum);
            }
        }

        private Integer id;

        FavouriteTypeEnum(Integer id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }

        public static FavouriteTypeEnum fromId(Integer id) {
            return idToEnumMapping.get(id);
        }
    }

    @JsonProperty("id")
    private String id;

    /**
     * The local key, which JSON ignores. The JSON "id" goes to the id field instead, and the
     * four-argument constructor stores its id argument here.
     */
    @JsonIgnore
    private String favouriteId;

    private FavouriteTypeEnum type;

    private String merchantType;

    private String merchantId;

    private String extraInfo;

    private int sortOrder;

    public Favourite(String id, FavouriteTypeEnum type, String merchantType, String merchantId) {
        this.favouriteId = id;
        this.type = type;
        this.merchantType = merchantType;
        this.merchantId = merchantId;
    }

    public Favourite() {

    }


    /**
     * Reads the cursor's current row, so the cursor must already be positioned on a row.
     */
    public Favourite(Cursor c) {
        getFavouriteItemFromCursor(c);
    }

    public String getFavouriteId() {
        return favouriteId;
    }

    public void setFavouriteId(String favouriteId) {
        this.favouriteId = favouriteId;
    }

    public FavouriteTypeEnum getType() {
        return type;
    }

    public void setType(FavouriteTypeEnum type) {
        this.type = type;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantType() {
        return merchantType;
    }

    public void setMerchantType(String merchantType) {
        this.merchantType = merchantType;
    }

    @Override
    public ContentValues getDbContentValues() {
        // type must be non-null here because its id is read. MERCHANT is stored as 0 and PRODUCT
        // as 1.
        ContentValues args = new ContentValues();
        args.put("favourite_id", favouriteId);
        args.put("favourite_type", type.getId());
        args.put("favourite_merchant_type", merchantType);
        // This column key and the one read in createFromContentValue must match exactly; renaming
        // only one of them breaks the round trip.
        args.put("favourite_merchnat_id", merchantId);
        return args;
    }

    /**
     * A column that is missing or null leaves the current field value unchanged rather than
     * clearing it.
     */
    private void createFromContentValue(ContentValues args) {
        String tempString = args.getAsString("favourite_id");
        if (tempString != null) {
            favouriteId = tempString;
        }

        Integer tempType = args.getAsInteger("favourite_type");
        if (tempType != null) {
            // A stored number with no matching constant sets type to null.
            type = FavouriteTypeEnum.fromId(tempType);
        }

        tempString = args.getAsString("favourite_merchant_type");
        if (tempString != null) {
            merchantType = tempString;
        }

        tempString = args.getAsString("favourite_merchnat_id");
        if (tempString != null) {
            merchantId = tempString;
        }
    }

    private void getFavouriteItemFromCursor(Cursor c) {
        ContentValues args = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, args);

        createFromContentValue(args);
    }
    
    

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
