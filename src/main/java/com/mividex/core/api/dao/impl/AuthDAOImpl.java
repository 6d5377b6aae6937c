/*
 * Client for the user-account endpoints of a REST API. It reads and updates the profile,
 * addresses, license plates, profile image, password and newsletter status. Most methods build a
 * Jackson-backed Volley request with the shared connection's basic headers and enqueue it. Many
 * success callbacks store the returned User in currentUser and reduce the "user" table to that one
 * row. The image upload uses OkHttp instead, with a Handler bringing the outcome back to the
 * calling thread. getUserFromDb prefers currentUser over the table, so whichever callback last set
 * that field decides what later readers see.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mividex.core.api.dao.AuthDAO;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.ProfileAddress;
import com.mividex.core.api.model.User;
import com.mividex.core.api.utils.JsonParserHelper;
import com.mividex.core.api.utils.Log;
import com.mividex.core.api.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonRequest;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Holds one cached User in memory. The profile and the four-argument address updates overwrite it
 * on success. The three license-plate calls rewrite only the table, so getUserFromDb keeps
 * returning the earlier in-memory user whenever one is set. addAddress and deleteUserAddress touch
 * neither the field nor the table.
 */
public class AuthDAOImpl extends BaseDAO implements AuthDAO {
    public static final String TAG = AuthDAOImpl.class.getSimpleName();
    private final SharedPreferences userPreferences;
    /**
     * Last user delivered by a request callback in this class. It is null until the first such
     * response, and getUserFromDb returns it ahead of the table whenever it is non-null.
     */
    private User currentUser;
    /**
     * Taken from the shared application singleton at construction and used only by uploadImages;
     * every other request goes through the Volley queue.
     */
    private OkHttpClient okHttpClient;

    /**
     * mOpenHelper may be null. In that case every callback skips the table writes, and
     * getUserFromDb returns null even when currentUser is set.
     */
    public AuthDAOImpl(SQLiteOpenHelper mOpenHelper, final String baseUrl, Context mContext) {
        super(mOpenHelper, baseUrl);
        okHttpClient = MyOrder.getInstance().getOkHttpClient();
        userPreferences = mContext.getSharedPreferences("network_preff", Context.MODE_PRIVATE);
    }
    /**
     * Queues a GET of baseUrl + "user" and returns at once, before the request runs. The return
     * value is therefore the user cached at call time: currentUser if an earlier response set it,
     * otherwise the table row, otherwise null. On a first call with an empty table the result is
     * null, and the fresh user arrives only through responseListener.
     */
    @Override
    public User getUserDetails(final Response.Listener< User > responseListener, Response.ErrorListener
            errorListener, Context mContext) {
        try {
            // A null body is passed for this GET request.
            MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user", null, User
                    .class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener< User >() {
                        @Override
                        public void onResponse(final User response) {
                            currentUser = response;
                            if (mOpenHelper != null) {
                                try {
                                    // Clearing the table before the insert keeps exactly one user
                                    // row. If the insert still raises a constraint error, the row
                                    // whose id matches the response is updated instead, so the
                                    // table still ends up holding this user.
                                    delete("user", null, null);
                                    insert("user", currentUser.getDbContentValues());
                                } catch (SQLiteConstraintException e) {
                                    update("user", currentUser.getDbContentValues(), "id =? ", new
                                            String[]{response.getId()});
                                }
                            }
                            // currentUser is assigned before the listener runs, so a listener that
                            // calls getUserFromDb or getUserDetails sees the new user.
                            if (responseListener != null) {
                                responseListener.onResponse(currentUser);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            // Failures while building or queueing the request reach the caller through the same
            // errorListener as network errors, wrapped in a VolleyError carrying the exception
            // message.
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
        return (currentUser != null) ? currentUser : getUserFromDb();
    }

    private Map< String, String > getUserInfo(User user) {
        Map< String, String > mapUser = new HashMap< String, String >();
        if (!TextUtils.isEmpty(user.getFirstName())) {
            mapUser.put("firstName", user.getFirstName());
        } else {
            mapUser.put("firstName", "");
        }
        if (!TextUtils.isEmpty(user.getLastName())) {
            mapUser.put("lastName", user.getLastName());
        } else {
            mapUser.put("lastName", "");
        }
        if (!TextUtils.isEmpty(user.getMobilePhone())) {
            mapUser.put("mobilePhone", user.getMobilePhone());
        }
        if (!TextUtils.isEmpty(user.getEmail())) {
            mapUser.put("email", user.getEmail());
        }
        if (!TextUtils.isEmpty(user.getGender())) {
            mapUser.put("gender", user.getGender());
        }
        if (!TextUtils.isEmpty(user.getDateOfBirth())) {
            mapUser.put("dateOfBirth", user.getDateOfBirth());
        }
        return mapUser;
    }

    /**
     * Body for the license-plate POST and PUT. Each key is omitted when its value is missing; for
     * example, a new plate "AB-12" with a null id gives {licensePlate:"AB-12"}, and the same plate
     * with id 7 also carries id "7" via toString.
     */
    private Map< String, String > getLicensePlateDetail(LicensePlate licensePlate) {
        Map< String, String > mapLicensePlate = new HashMap< String, String >();
        if (!TextUtils.isEmpty(licensePlate.getLicensePlate())) {
            mapLicensePlate.put("licensePlate", licensePlate.getLicensePlate());
        }
        if (licensePlate.getId() != null) {
            mapLicensePlate.put("id", licensePlate.getId().toString());
        }
        return mapLicensePlate;
    }

    /**
     * Only non-empty fields are included, so an address with just city and postCode serialises to
     * those two keys. The id key is present only if the object already carries one, which the
     * four-argument updateAddress ensures for PUT by copying the old id in first.
     */
    private Map< String, String > getUserAddressInfo(ProfileAddress address) {
        Map< String, String > mapUser = new HashMap< String, String >();
        if (!TextUtils.isEmpty(address.getId())) {
            mapUser.put("id", address.getId());
        }
        if (!TextUtils.isEmpty(address.getCity())) {
            mapUser.put("city", address.getCity());
        }
        if (!TextUtils.isEmpty(address.getPostCode())) {
            mapUser.put("postCode", address.getPostCode());
        }
        if (!TextUtils.isEmpty(address.getStreet())) {
            mapUser.put("street", address.getStreet());
        }
        if (!TextUtils.isEmpty(address.getNumber())) {
            mapUser.put("number", address.getNumber());
        }
        return mapUser;
    }

    /**
     * Returns true when either address is null. Otherwise it compares city, number, postCode and
     * street through isPropertyChanged, and the id is not compared. Example: "Main St" against
     * "main st" with the other fields equal reports no change. The arguments reach
     * isPropertyChanged in the opposite order from its parameter names, which does not alter the
     * result because that check is symmetric.
     */
    @Override
    public boolean hasUserAddressChanged(ProfileAddress address, ProfileAddress oldAddress) {
        return address == null || oldAddress == null ||
                isPropertyChanged(oldAddress.getCity(), address.getCity()) ||
                isPropertyChanged(oldAddress.getNumber(), address.getNumber()) ||
                isPropertyChanged(oldAddress.getPostCode(), address.getPostCode()) ||
                isPropertyChanged(oldAddress.getStreet(), address.getStreet());
    }

    /**
     * Symmetric comparison in which null and "" count as equal and letter case is ignored.
     * Examples: (null, "") gives false, ("A", null) gives true, and ("Oak", "OAK") gives false.
     */
    public boolean isPropertyChanged(String newProp, String oldProp) {
        boolean isPropertyChanged = false;

        if (TextUtils.isEmpty(newProp) && TextUtils.isEmpty(oldProp))
        {
            return isPropertyChanged;
        }
        else if (TextUtils.isEmpty(newProp) && !TextUtils.isEmpty(oldProp))
        {
            isPropertyChanged = true;
        }
        else if (!TextUtils.isEmpty(newProp) && TextUtils.isEmpty(oldProp))
        {
            isPropertyChanged = true;
        }
        else if (!newProp.equalsIgnoreCase(oldProp))
        {
            isPropertyChanged = true;
        }

        return isPropertyChanged;
    }

    /**
     * Skips the network entirely when hasUserAddressChanged is false and answers synchronously
     * with currentUser, which may still be null. Otherwise the HTTP method is chosen from which
     * addresses are present, and the response is cached as in the other user updates.
     */
    @Override
    public void updateAddress(ProfileAddress currentAddress, ProfileAddress oldAddress,final Response.Listener< User
            > responseListener, Response.ErrorListener errorListener, Context mContext) {
        if (hasUserAddressChanged(currentAddress, oldAddress)) {
            String jsonString = null;
            // GET is kept only when oldAddress is non-null but currentAddress is null. In that
            // case jsonString stays null and the request carries no body.
            int httpMethod = Method.GET;
            try {
                ObjectMapper mapper = JsonParserHelper.getObjectMapper();
                // With no previous address, the new one is sent with POST and without a
                // borrowed id.
                if (oldAddress == null) {
                    httpMethod = Method.POST;
                    jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getUserAddressInfo
                            (currentAddress));
                } else if (currentAddress != null) {
                    // This mutates the caller's currentAddress object, which keeps the old id
                    // afterwards. The PUT identifies the address through the id in the body, since
                    // the URL carries none.
                    currentAddress.setId(oldAddress.getId());
                    jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getUserAddressInfo
                            (currentAddress));
                    httpMethod = Method.PUT;
                }

                // POST and PUT share this URL; only httpMethod and the body tell the server
                // whether to create or replace.
                MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user/address/",
                        jsonString, User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                        new Response.Listener< User >() {
                            @Override
                            public void onResponse(final User response) {
                                currentUser = response;
                                if (mOpenHelper != null) {
                                    try {
                                        delete("user", null, null);
                                        insert("user", currentUser.getDbContentValues());
                                    } catch (SQLiteConstraintException e) {
                                        update("user", currentUser.getDbContentValues(), "id =? ", new
                                                String[]{response.getId()});
                                    }
                                }
                                if (responseListener != null) {
                                    responseListener.onResponse(currentUser);
                                }
                            }
                        }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                        httpMethod);

                MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());

                if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError(e.getMessage()));
                }
            }
        }

        else {
            // The unchanged case calls back on the caller's thread before this method returns,
            // unlike the queued paths.
            if (responseListener != null) {
                responseListener.onResponse(currentUser);
            }
        }
    }

    /**
     * POSTs with no body to the social-sharing action. The response is passed through untyped, and
     * nothing is cached.
     */
    @Override
    public void markUserForDiscount(final Response.Listener< Object > responseListener, Response.ErrorListener
            errorListener, Context mContext) {
        try {
            MOJacksonRequest< Object > request = new MOJacksonRequest< Object >(mContext, baseUrl +
                    "user/actions/setsocialsharing", null, Object.class, MyOrder.getInstance()
                    .getMoApiConnection().getBasicHeaders(mContext), new Response.Listener< Object >() {
                @Override
                public void onResponse(final Object response) {
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }
                }
            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.POST);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * The change check is delegated to currentUser, so currentUser must already be set by an
     * earlier user response. The check runs before the try, so anything it throws reaches the
     * caller rather than errorListener. When nothing changed, the cached user is returned
     * synchronously.
     */
    @Override
    public void updateUserProfile(User updatedUser, User oldUser, final Response.Listener< User > responseListener,
                                  Response.ErrorListener errorListener, Context mContext) {
        if (currentUser.hasUserInfoChanged(updatedUser, oldUser)) {
            try {
                ObjectMapper mapper = JsonParserHelper.getObjectMapper();
                // Serialised compactly, whereas the address methods use the pretty printer; both
                // produce the same JSON content.
                String jsonString = mapper.writeValueAsString(getUserInfo(updatedUser));
                MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user",
                        jsonString, User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders
                        (mContext), new Response.Listener< User >() {
                    @Override
                    public void onResponse(final User response) {
                        currentUser = response;
                        if (mOpenHelper != null) {
                            try {
                                delete("user", null, null);
                                insert("user", currentUser.getDbContentValues());
                            } catch (SQLiteConstraintException e) {
                                update("user", currentUser.getDbContentValues(), "id =? ", new
                                        String[]{response.getId()});
                            }
                        }
                        if (responseListener != null) {
                            responseListener.onResponse(currentUser);
                        }
                    }
                }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                        2);

                MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());

                if (errorListener != null) {
                    errorListener.onErrorResponse(new VolleyError(e.getMessage()));
                }
            }
        } else {
            // No request is made; the listener receives the in-memory user as is.
            if (responseListener != null) {
                responseListener.onResponse(currentUser);
            }
        }
    }

    /**
     * Unlike updateUserProfile, this sends the profile fields unconditionally, with no change
     * check and no dependence on currentUser being set beforehand. The reply is cached the same
     * way.
     */
    @Override
    public void updateUser(User user, final Response.Listener< User > responseListener, Response.ErrorListener
            errorListener, Context mContext) {
        try {
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writeValueAsString(getUserInfo(user));
            MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user", jsonString,
                    User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response
                    .Listener< User >() {
                @Override
                public void onResponse(final User response) {
                    currentUser = response;
                    if (mOpenHelper != null) {
                        try {
                            delete("user", null, null);
                            insert("user", currentUser.getDbContentValues());
                        } catch (SQLiteConstraintException e) {
                            update("user", currentUser.getDbContentValues(), "id =? ", new String[]{response.getId()});
                        }
                    }
                    if (responseListener != null) {
                        responseListener.onResponse(currentUser);
                    }
                }
            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.PUT);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Sends the given address as is, without any change check or id copying. Any id already on the
     * object goes in the body, and the returned user replaces both the in-memory and the stored
     * copy.
     */
    @Override
    public void updateAddress(ProfileAddress userProfileAddress, final Response.Listener< User > responseListener,
                              Response.ErrorListener errorListener, Context mContext) {
        try {
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getUserAddressInfo
                    (userProfileAddress));
            MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user/address/",
                    jsonString, User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener< User >() {
                        @Override
                        public void onResponse(final User response) {
                            currentUser = response;
                            if (mOpenHelper != null) {
                                try {
                                    delete("user", null, null);
                                    insert("user", currentUser.getDbContentValues());
                                } catch (SQLiteConstraintException e) {
                                    update("user", currentUser.getDbContentValues(), "id =? ", new
                                            String[]{response.getId()});
                                }
                            }
                            if (responseListener != null) {
                                responseListener.onResponse(currentUser);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    1);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * The response is written to the table, but currentUser is left unchanged. The listener
     * receives the response object itself rather than the cached field.
     */
    @Override
    public void addLicensePlates(LicensePlate licensePlate, final Response.Listener< User > responseListener,
                                 Response.ErrorListener errorListener, Context mContext) {
        try {
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writeValueAsString(getLicensePlateDetail(licensePlate));
            MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user/licensePlate/",
                    jsonString, User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener< User >() {
                        @Override
                        public void onResponse(final User response) {
                            if (mOpenHelper != null) {
                                try {
                                    delete("user", null, null);
                                    insert("user", response.getDbContentValues());
                                } catch (SQLiteConstraintException e) {
                                    update("user", response.getDbContentValues(), "id =? ", new
                                            String[]{response.getId()});
                                }
                            }
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    1);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * The id is appended to the path unencoded. The returned user rewrites the table only, as with
     * the other plate calls.
     */
    @Override
    public void deleteLicensePlates(String licensePlateId, final Response.Listener< User > responseListener, Response
            .ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user/licensePlate/" +
                    licensePlateId, null, User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders
                    (mContext), new Response.Listener< User >() {
                @Override
                public void onResponse(final User response) {
                    if (mOpenHelper != null) {
                        try {
                            delete("user", null, null);
                            insert("user", response.getDbContentValues());
                        } catch (SQLiteConstraintException e) {
                            update("user", response.getDbContentValues(), "id =? ", new String[]{response.getId()});
                        }
                    }
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }
                }
            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.DELETE);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Same body and URL as addLicensePlates; only the method differs, PUT instead of POST.
     */
    @Override
    public void updateLicensePlates(LicensePlate licensePlate, final Response.Listener< User > responseListener, Response
            .ErrorListener errorListener, Context mContext) {
        try {
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writeValueAsString(getLicensePlateDetail(licensePlate));
            MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user/licensePlate/",
                    jsonString, User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener< User >() {
                        @Override
                        public void onResponse(final User response) {
                            if (mOpenHelper != null) {
                                try {
                                    delete("user", null, null);
                                    insert("user", response.getDbContentValues());
                                } catch (SQLiteConstraintException e) {
                                    update("user", response.getDbContentValues(), "id =? ", new
                                            String[]{response.getId()});
                                }
                            }
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    2);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Uploads one bitmap as the multipart part "profile-image". On completion the listener
     * receives getUserFromDb(), the locally cached user, since the upload reply is not parsed. The
     * Boolean success flag is not consulted, so the listener also fires when the server answers
     * with a non-2xx status.
     */
    @Override
    public void updateUserProfileImage(Bitmap image, final Response.Listener< User > responseListener, Response
            .ErrorListener errorListener, Context mContext) {
        try {
            Map< String, Bitmap > namesAndPaths = new HashMap<>();
            namesAndPaths.put("profile-image", image);
            uploadImages(baseUrl + "user/image", namesAndPaths, "application/octet-stream", new
                    Response.Listener< Boolean >() {
                        @Override
                        public void onResponse(Boolean response) {
                            if (responseListener != null) {
                                responseListener.onResponse(getUserFromDb());
                            }
                        }
                    } , errorListener, mContext);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Posts the bitmaps as a multipart form, one part per map entry, skipping entries whose bitmap
     * is null. An empty or all-null map still posts a form with no parts. The outcome is delivered
     * through a Handler: errorListener on an I/O failure, otherwise responseListener with true for
     * a 2xx status and false for any other.
     */
    private void uploadImages(String url, final Map< String, Bitmap > namesAndPaths, String contentType, final
    Response.Listener< Boolean > responseListener, final Response.ErrorListener
                                      errorListener, Context context) {
        MultipartBody.Builder newBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MediaType mediaType = MediaType.parse(contentType);
        for (String name : namesAndPaths.keySet()) {
            Bitmap image = namesAndPaths.get(name);
            if (image != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, and Android ignores the quality argument for it, so the 75 has
                // no effect on the bytes.
                image.compress(Bitmap.CompressFormat.PNG, 75, bos);
                byte[] data = bos.toByteArray();
                // Each part's file name is the map key plus ".png"; for example, "profile-image"
                // becomes filename="profile-image.png" with name="profile-image".
                newBuilder.addPart(Headers.of("Content-Disposition", "form-data; " +
                        " filename=\"" + name + ".png\"; " +
                        "name=\"" + name + "\""), RequestBody.create(mediaType, data));
            }
        }

        RequestBody body = newBuilder.build();

        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        Map< String, String > headers = MyOrder.getInstance().getMoApiConnection().getBasicHeaders(context);

        // Copies every basic header onto the request. A Content-Type header, matched
        // case-insensitively, has its value replaced with application/octet-stream.
        for (String header : headers.keySet()) {
            if ("Content-Type".equalsIgnoreCase(header)) {
                requestBuilder.addHeader("Content-Type", "application/octet-stream");
            } else {
                requestBuilder.addHeader(header, headers.get(header));
            }
        }

        // Created without an explicit Looper, so it binds to the calling thread's Looper. That
        // thread must have one, for example the main thread, and both listeners run there.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message.obj instanceof Exception) {
                    if (errorListener != null) {
                        // The error listener receives null here, not a VolleyError, so any
                        // errorListener passed in must accept a null argument.
                        errorListener.onErrorResponse(null);
                    }
                } else {
                    // responseListener is not null-checked on this path; updateUserProfileImage
                    // always supplies one.
                    responseListener.onResponse((message.arg1 == 1));
                }
                return true;
            }
        });

        // Shared by both callbacks. OkHttp invokes exactly one of onFailure or onResponse per
        // call, so the message is sent once.
        final Message message = new Message();

        // The call runs on OkHttp's dispatcher threads; the Handler moves the result back to the
        // thread that called uploadImages.
        okHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                message.obj = e;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // Only the status is used; the body is never read. Closing the response releases
                // its connection before the result is handed off.
                message.arg1 = (response.isSuccessful() ? 1 : 0);
                response.close();
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Returns currentUser without querying when it is set. Otherwise it builds a User from the
     * first row of the table, and returns null for an empty table, a query error or a missing
     * helper. The cursor is closed whether or not reading it throws.
     */
    @Override
    public User getUserFromDb() {
        User user = null;
        Cursor c;
        if (mOpenHelper != null) {
            if (currentUser != null) {
                user = currentUser;
            } else {
                c = query("user", null, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            user = new User(c);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error on looping over user", e);
                    } finally {
                        c.close();
                    }
                }
            }
        }
        return user;
    }


    /**
     * Sends "email=" followed by the address as the body, with POST, to baseUrl + url.
     * The response is passed through and not cached.
     */
    private void resetPassword(String emailAddress, String url, final Response.Listener< Object >
            responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {

            MOJacksonRequest< Object > request = new MOJacksonRequest< Object >(mContext, baseUrl + url,
                    "email=" + emailAddress, Object.class, MyOrder.getInstance().getMoApiConnection()
                    .getBasicHeaders(mContext), new Response.Listener< Object >() {
                @Override
                public void onResponse(final Object response) {
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }
                }
            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.POST);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void resetPassword(String emailAddress, Response.Listener< Object > responseListener, Response
            .ErrorListener errorListener, Context mContext) {
        // Delegates to the private overload with the "password/reset" path, relative to baseUrl.
        resetPassword(emailAddress, ("password/reset"), responseListener, errorListener, mContext);
    }


    /**
     * Same URL and body as the three-argument updateAddress, but the reply is only passed on.
     * Neither currentUser nor the table is updated.
     */
    @Override
    public void addAddress(ProfileAddress userProfileAddress, final Response.Listener< User > responseListener,
                           Response.ErrorListener errorListener, Context mContext) {
        try {
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(getUserAddressInfo
                    (userProfileAddress));
            MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user/address/",
                    jsonString, User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener< User >() {
                        @Override
                        public void onResponse(final User response) {
                            if (responseListener != null) {
                                responseListener.onResponse(response);
                            }
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(),
                    1);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * The id is appended to the path unencoded. The returned user is handed to the listener
     * without being cached.
     */
    @Override
    public void deleteUserAddress(String addressId, final Response.Listener< User > responseListener, Response
            .ErrorListener errorListener, Context mContext) {
        try {
            MOJacksonRequest< User > request = new MOJacksonRequest< User >(mContext, baseUrl + "user/address/" +
                    addressId, null, User.class, MyOrder.getInstance().getMoApiConnection().getBasicHeaders
                    (mContext), new Response.Listener< User >() {
                @Override
                public void onResponse(final User response) {
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }
                }
            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.DELETE);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Sends a form-encoded body with both values URL-encoded. For example, old "a b" and new "x&y"
     * give "oldPassword=a+b&newPassword=x%26y". If either password is empty, the body stays null
     * and the POST is still sent without one. An encoding failure lands in the catch and reaches
     * errorListener.
     */
    @Override
    public void changePassword(String oldPassword, String newPassword, final Response.Listener< Object >
            responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            String body = null;
            if (!TextUtils.isEmpty(oldPassword) && !TextUtils.isEmpty(newPassword)) {
                body = "oldPassword=" + URLEncoder.encode(oldPassword, "UTF-8") + "&newPassword="
                        + URLEncoder.encode(newPassword, "UTF-8");
            }
            MOJacksonRequest< Object > request = new MOJacksonRequest< Object >(mContext, baseUrl + "auth/password",
                    body, null, MyOrder.getInstance()
                    .getMoApiConnection().getBasicHeaders(mContext), new Response.Listener< Object >() {
                @Override
                public void onResponse(final Object response) {
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }
                }
            }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.POST);
            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Subscribe and unsubscribe use different paths and methods, POST and DELETE. The listeners are
     * handed straight to the request, and nothing is cached.
     */
    @Override
    public void updateNewNewsletterStatus(boolean subscribe, final Response.Listener< Object > responseListener,
                                          Response.ErrorListener errorListener, Context mContext) {
        String url;
        int httpMethod;

        try {
            if (subscribe) {
                url = baseUrl + "user/newsletter/subscribe";
                httpMethod = Method.POST;
            } else {
                url = baseUrl + "user/newsletter/unsubscribe";
                httpMethod = Method.DELETE;
            }

            // The caller's listeners are passed straight to the request, so this method adds no
            // null checks or callbacks of its own on the success path.
            MOJacksonRequest< Object > request = new MOJacksonRequest< Object >(mContext, url, null, null,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), responseListener,
                    errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), httpMethod);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());

            if (errorListener != null) {
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }
}
