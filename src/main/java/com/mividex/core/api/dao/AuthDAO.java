/*
 * Declares the user-account operations: profile and profile image, password change and reset,
 * saved addresses, newsletter subscription, a discount flag and license plates. All methods but
 * getUserFromDb and hasUserAddressChanged take a Volley Listener, an ErrorListener and a Context,
 * so their results arrive through callbacks. Profile, address and plate changes are typed to
 * report a User, while the password, discount and newsletter calls report a plain Object.
 */
package com.mividex.core.api.dao;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.ProfileAddress;
import com.mividex.core.api.model.User;

public interface AuthDAO {
	public void updateUser(User user, Listener<User> listener, ErrorListener errorListener, Context context) ;
	/**
	 * Takes both the edited user and the previous copy, unlike updateUser, which takes a single
	 * User.
	 */
	public void updateUserProfile( User updatedUser, User oldUser, Listener<User> listener, ErrorListener errorListener, Context context ) ;
	public void updateUserProfileImage( Bitmap image, Listener<User> listener, ErrorListener errorListener, Context context ) ;
	public void changePassword( String oldpassword, String newPassword, Listener<Object> listener, ErrorListener errorListener, Context context ) ;
	public void resetPassword( String email, Listener<Object> listener, ErrorListener errorListener, Context context ) ;
	/**
	 * Returns a User directly, with no callbacks or Context.
	 */
	public User getUserFromDb() ;
	
	/**
	 * Both returns a User and takes callbacks, so callers get a value from the call and also a
	 * User through the listener.
	 */
	public User getUserDetails(Listener<User> listener, ErrorListener errorListener, Context context);
	public void markUserForDiscount(Listener<Object> listener, ErrorListener errorListener, Context context);
	
	public void addAddress( ProfileAddress address, Listener<User> listener, ErrorListener errorListener, Context context );
	public void updateAddress( ProfileAddress address, Listener<User> listener, ErrorListener errorListener, Context context );
	/**
	 * Overload taking the new and old address copies; the other overload takes only the edited
	 * address.
	 */
	public void updateAddress( ProfileAddress currentAddress, ProfileAddress oldAddress, Listener<User> listener, ErrorListener errorListener, Context context ) ;
	
	/**
	 * A synchronous check over two address copies that returns a boolean and takes no callbacks.
	 */
	public boolean hasUserAddressChanged( ProfileAddress address, ProfileAddress oldAddress );
	public void deleteUserAddress( String addressId, Listener<User> listener, ErrorListener errorListener, Context context ) ;
	public void updateNewNewsletterStatus(final boolean subscribe, Listener<Object> response, ErrorListener errorListener, Context context);
	
	public void addLicensePlates(LicensePlate licensePlate, Listener<User> response, ErrorListener errorListener, Context context);
	/**
	 * Deletes by a String id, while adding and updating take the whole LicensePlate.
	 */
	public void deleteLicensePlates(String licensePlateId, Listener<User> response, ErrorListener errorListener, Context context);
	public void updateLicensePlates(LicensePlate licensePlate, Listener<User> response, ErrorListener errorListener, Context context);
}
