/*
 * Holds keys shared by the loyalty card screens: names of intent and argument extras, preference
 * file names with the keys stored in them, and request codes for picking and editing images.
 */
package com.mividex.loyaltycard.utils;

public interface LCConstant {
  String LOYALTY_CARD_EXPAND = "loyaltyCardExpand";
   float BRIGHTNETLEVEL =(float) 1.0;
    String CURRENT_IMAGE_POS = "currentImgPos";
    String POSTION_LOYALTYCARD ="loyaltyCardPos";
    String REGISTER_REQUEST ="registerRequest";
    String LOYALTY_SERIALIZE_OBJ="loyaltySerializeObj";
    String IS_EDITABLE="isEditAble";
    /**
     * The four request codes differ so that their results can be told apart.
     */
    int PICK_FRONT_IMAGE_REQUEST_CODE = 33421;
    int PICK_LOGO_IMAGE_REQUEST_CODE = 33422;
    int PICK_BACK_IMAGE_REQUEST_CODE = 33423;
    int EDIT_IMAGE_REQUEST_CODE = 33424;
    int SELECTED_POS = -1;
    String SCANNED_RESULT ="scanResult";
    String URI_PATH = "uripath";
    String FORMAT_TYPE = "FormatType";
    String PREF_LOYALTY_CARD_VIEW = "loyaltycardview";
    String LOYALTYCARD_PREFERENCE_KEY = "myorder_loyaltycard_pref";
    String OLD_LOYALTY_CARD_STATUS = "oldloyaltycardstatus";
    String OLD_LOYALTYCARD_PREFERENCE_KEY = "myorder_old_loyaltycard_pref";
}
