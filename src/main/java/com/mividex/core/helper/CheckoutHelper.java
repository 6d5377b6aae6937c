/*
 * Maps a text key naming a checkout field to the matching value from a user profile. Keys are
 * matched case-insensitively against fixed groups of aliases, and address fields always come from
 * the first address in the user's list. A null user, an unknown key, or an address key when the
 * user has no addresses all give null.
 */
package com.mividex.core.helper;

import android.text.TextUtils;

import com.mividex.core.api.model.User;

import nl.mividex.lib.model.MOProfileAddress;

public final class CheckoutHelper {
	/**
	 * Compare the paramvalue with user data object and return the corresponding value or null if none found.
	 *@param paramValue is a key we should compare with the fields in user data object.
	 *@param user is a user data object.
	 *@return the value by paramValue key in user data object.
	 */
	public static String checkUserData(String paramValue, User user){
		// Stays null unless a branch below matches and the user getter returns a value; paramValue
		// must be non-null whenever user is non-null, since each test calls equalsIgnoreCase on
		// it.
		String returnValue = null;
    	if (user != null){
    		if (paramValue.equalsIgnoreCase("DPHONENUMBER") || paramValue.equalsIgnoreCase("PHONENUMBER") || paramValue.equalsIgnoreCase("TELEPHONE")) {
    			returnValue = user.getMobilePhone();
    		} else if (paramValue.equalsIgnoreCase("DNAME") || paramValue.equalsIgnoreCase("NAME") || paramValue.equalsIgnoreCase("TNAME")) {
    			// Joins first and last name with one space, e.g. "Ann" and "Lee" give "Ann Lee";
    			// an empty first name gives just "Lee", and an empty last name leaves the first
    			// name as it is, even if null.
    			returnValue = user.getFirstName();
    			if (!TextUtils.isEmpty(user.getLastName())) {
    				if (!TextUtils.isEmpty(returnValue)) {
    					returnValue += " " + user.getLastName();
    				} else {
    					returnValue = user.getLastName();    					
    				}
    			}
    		} else if (paramValue.equalsIgnoreCase("DFIRSTNAME") || paramValue.equalsIgnoreCase("FIRSTNAME")) {
    			returnValue = user.getFirstName();
    		} else if (paramValue.equalsIgnoreCase("DLASTNAME") || paramValue.equalsIgnoreCase("LASTNAME")) {
    			returnValue = user.getLastName();
    		} else if ((paramValue.equalsIgnoreCase("DEMAIL") || paramValue.equalsIgnoreCase("EMAIL"))) {
    			returnValue = user.getEmail();
    		} else if ((paramValue.equalsIgnoreCase("DPOSTALCODE") || paramValue.equalsIgnoreCase("POSTALCODE") || paramValue.equalsIgnoreCase("POSTCODE")) 
    				&& user.getAddresses() != null && user.getAddresses().size() > 0) {
    			returnValue = user.getAddresses().get(0).getPostCode();
    		} else if ((paramValue.equalsIgnoreCase("DSTREET") || paramValue.equalsIgnoreCase("STREET")) 
    				&& user.getAddresses() != null && user.getAddresses().size() > 0) {
    			returnValue = user.getAddresses().get(0).getStreet();
    		} else if ((paramValue.equalsIgnoreCase("DCITY") || paramValue.equalsIgnoreCase("CITY") || paramValue.equalsIgnoreCase("TOWN")) 
    				&& user.getAddresses() != null && user.getAddresses().size() > 0) {
    			returnValue = user.getAddresses().get(0).getCity();
    		} else if ((paramValue.equalsIgnoreCase("HOUSE") || paramValue.equalsIgnoreCase("STREETNUMBER") || paramValue.equalsIgnoreCase("DSTREETNUMBER")) 
    				&& user.getAddresses() != null && user.getAddresses().size() > 0) {
    			returnValue = user.getAddresses().get(0).getNumber();
    		} else if (paramValue.equalsIgnoreCase("GENDER")) {
    			if(user.getGender()!=null)
    				returnValue = user.getGender();
    		} else if (paramValue.equalsIgnoreCase("EMAIL")) {
    					returnValue = user.getEmail();
    		} else if (paramValue.equalsIgnoreCase("STREET") || paramValue.equalsIgnoreCase("DSTREET")) {
    			if(user.getAddresses()!=null && user.getAddresses().size()>0){
    				MOProfileAddress address = user.getAddresses().get(0);
    				returnValue = address.getStreet();
    			}
    		}
    	}
    	return returnValue;
	}
}
