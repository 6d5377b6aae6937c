/*
 * Manages loyalty cards on the backend and keeps a copy of the server's card list in the local
 * "loyaltycard" table. Listing, deleting and reordering use Volley list requests. Their response
 * is bulk-inserted into the table, and the listener then gets the rows read back by
 * getStoreCardList instead of the raw response. Creating and updating send a multipart form (the
 * JSON card fields plus PNG images) through OkHttp in uploadImages, which returns to the calling
 * thread's Looper through a Handler before any listener runs. Templates are passed straight
 * through, and downloadImage fetches a single bitmap in a DataLoader task.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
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
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.LoyaltyCardDAO;
import com.mividex.core.api.listener.DataLoadListener;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.LoyaltyCard;
import com.mividex.core.api.utils.JsonParserHelper;
import com.mividex.core.api.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;
import nl.mividex.lib.image.ImageLoader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LoyaltyCardDAOImpl extends BaseDAO implements LoyaltyCardDAO {

    private final String TAG = LoyaltyCardDAO.class.getName();
    /**
     * Taken once from the MyOrder singleton when the object is built; only uploadImages uses it.
     */
    private OkHttpClient okHttpClient;

    public LoyaltyCardDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
        okHttpClient = MyOrder.getInstance().getOkHttpClient();
    }

    /**
     * The request and listener use raw List types, and the TypeReference to ArrayList<LoyaltyCard>
     * gives the element shape, so the list reaches responseListener through an unchecked
     * conversion.
     */
    @Override
    public void getCardTemplate(final Response.Listener<List<LoyaltyCard>> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            // Templates go straight to the listener and are not stored locally.
            MOJacksonListRequest<List> request = new MOJacksonListRequest(mContext, baseUrl+"loyalty-card-templates", null, List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<List>() {
                @Override
                public void onResponse(List response) {
                    if (responseListener != null) {
                        responseListener.onResponse(response);
                    }
                }
            }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.GET,
                    new TypeReference<ArrayList<LoyaltyCard>>() {});

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void getCards(final Response.Listener<List<LoyaltyCard>> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            MOJacksonListRequest<List> request = new MOJacksonListRequest(mContext, baseUrl+"loyalty-cards", null, List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<List>() {
                @Override
                public void onResponse(List response) {
                    // The insert must run before getStoreCardList so that the listener sees the
                    // rows just received; a constraint failure inside it is logged and the read
                    // still goes ahead.
                    updateLoyaltycards(response);
                    if (responseListener != null) {
                        responseListener.onResponse(getStoreCardList());
                    }
                }
            }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.GET,
                    new TypeReference<ArrayList<LoyaltyCard>>() {});

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Builds one multipart form from an optional JSON part and one part per non-null bitmap, sends
     * it asynchronously, and reports the outcome as a Boolean or an error. Because the Handler is
     * created here with no explicit Looper, this must be called on a thread that has one, or
     * Android throws a RuntimeException; callbacks then run on that thread.
     */
    private void uploadImages(final int httpMethod, final String url, Map<String, Bitmap> namesAndPaths, String imageType,
                              final Response.Listener<Boolean> responseListener, final Response.ErrorListener errorListener,
                              Context context,  final String requestBody) {
        MultipartBody.Builder newBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MediaType mediaType = MediaType.parse(imageType);
        // The JSON card fields are added under the form name "loyaltyCard" only when a body string
        // is given; an empty string sends images alone.
        if (!TextUtils.isEmpty(requestBody)) {
            newBuilder.addPart(Headers.of("Content-Disposition", "form-data;  name=\"loyaltyCard\""),
                    RequestBody.create(MediaType.parse("application/json"), requestBody));
        }
        // Map keys become both the field name and the file name, so the key "cardFront" is sent as
        // field "cardFront" with file "cardFront.png". Null bitmaps are skipped, so an update with
        // only a new logo sends a single image part.
        for (String name : namesAndPaths.keySet()) {
            Bitmap image = namesAndPaths.get(name);
            if (image != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the quality value of 75 here.
                image.compress(Bitmap.CompressFormat.PNG, 75, bos);
                byte[] data = bos.toByteArray();
                newBuilder.addPart(
                        Headers.of("Content-Disposition", "form-data;  filename=\"" + name + ".png\"; name=\"" + name + "\""),
                        RequestBody.create(MediaType.parse("image/png"), data));
            }
        }
        RequestBody body = newBuilder.build();
        Request.Builder requestBuilder = null;
        // 1 sends a POST, anything else a PUT
        if (1 == httpMethod) {
            requestBuilder = new Request.Builder().url(url).post(body);
        } else {
            requestBuilder = new Request.Builder().url(url).put(body);
        }
        Map<String, String> headers = MyOrder.getInstance().getMoApiConnection().getBasicHeaders(context);
        // The bearer token is read from the current MOToken each time a request is built, so a
        // refreshed token is used on the next upload.
        headers.put("X-Authorization", "Bearer "+MyOrder.getInstance().getMOToken().getAccessToken());
        headers.put("Accept", "application/json");

        for (String header :   headers.keySet()) {
            // Any Content-Type header from the basic headers is sent as "multipart/form-data"
            // instead of its own value, so a JSON content type does not go out with this form.
            if ("Content-Type".equalsIgnoreCase(header)) {
                requestBuilder.addHeader("Content-Type", "multipart/form-data");
            } else {
                requestBuilder.addHeader(header, headers.get(header));
            }
        }
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // The error listener is called only when set; the response listener without a null
                // check. A network failure yields a null error, while any HTTP reply yields true
                // for a 2xx status and false otherwise.
                if (message.obj instanceof Exception) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(null);
                    }
                } else {
                    responseListener.onResponse(message.arg1 == 1);
                }
                return true;
            }
        });
        // OkHttp calls exactly one of onFailure or onResponse for each call, so this one Message
        // is filled and sent once.
        final Message message = new Message();
        okHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Storing the IOException in obj makes the handler take its error branch.
                message.obj = e;
                handler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // The body is never read, so the response is closed right after its status is
                // taken, which releases the connection. A 2xx status becomes arg1 1, and any other
                // status becomes 0.
                message.arg1 = response.isSuccessful() ? 1 : 0;
                response.close();
                handler.sendMessage(message);
            }
        });
    }

    /**
     * A List response is stored as given. Anything else, including null, is passed to bulkInsert
     * as null, and BaseDAO decides what that does to the table. Constraint violations are logged
     * and swallowed so that callers still read the table afterwards.
     */
    private void updateLoyaltycards(Object loyaltyCardList) {
        try {
            if (loyaltyCardList instanceof List) {
                bulkInsert("loyaltycard", (List) loyaltyCardList);
            } else {
                bulkInsert("loyaltycard", null);
            }
        } catch (SQLiteConstraintException ex) {
            Log.e(LoyaltyCardDAOImpl.class.getSimpleName(), ex.getMessage());
        }
    }

    /**
     * Sends a POST (method code 1) to loyalty-cards with the card fields and up to three images.
     * On any HTTP reply the callback ignores the Boolean and returns getStoreCardList(). This path
     * does not refresh the table, so the list holds whatever was stored before.
     */
    @Override
    public void storeCard(LoyaltyCard card, Bitmap cardFront, Bitmap cardBack, Bitmap cardLogo, final Response.Listener<List<LoyaltyCard>> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writeValueAsString(getLoyaltyCardInfo(card));
            // These keys become the multipart field names that uploadImages sends.
            HashMap<String, Bitmap> files = new HashMap<String, Bitmap>();
            files.put("cardFront", cardFront);
            files.put("cardBack", cardBack);
            files.put("cardLogo", cardLogo);
            uploadImages(1, baseUrl+"loyalty-cards", files, "image/jpeg", new Response.Listener<Boolean>() {

                @Override
                public void onResponse(Boolean response) {
                    if (responseListener != null) {
                        responseListener.onResponse(getStoreCardList());
                    }
                }
            }, errorResponse, mContext, jsonString);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    @Override
    public void updateCard(LoyaltyCard card, Bitmap cardFront, Bitmap cardBack, Bitmap cardLogo, final Response.Listener<List<LoyaltyCard>> responseListener, final Response.ErrorListener errorResponse, Context mContext) {
        try {
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writeValueAsString(getLoyaltyCardInfo(card));
            HashMap<String, Bitmap> files = new HashMap<String, Bitmap>();
            files.put("cardFront", cardFront);
            files.put("cardBack", cardBack);
            files.put("cardLogo", cardLogo);
            // Sends a PUT (code 2) to loyalty-cards/{id}; card id 42, for example, goes to
            // loyalty-cards/42. A 2xx reply returns the stored list. Any other status, or a
            // network failure, reaches errorResponse with a null error.
            uploadImages(2, baseUrl+"loyalty-cards/"+card.getId(), files, "image/jpeg", new Response.Listener<Boolean>() {

                @Override
                public void onResponse(Boolean response) {
                    if (response) {
                        if (responseListener != null) {
                            responseListener.onResponse(getStoreCardList());
                        }
                    } else {
                        if (errorResponse != null) {
                            errorResponse.onErrorResponse(null);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorResponse != null) {
                        errorResponse.onErrorResponse(error);
                    }
                }
            }, mContext, jsonString);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }    }

    /**
     * Sends a DELETE to loyalty-cards/{cardId} with no body; the list returned by the server is
     * stored before the listener is called.
     */
    @Override
    public void deleteCard(long cardId, final Response.Listener<List<LoyaltyCard>> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            // The list the server returns replaces what is stored locally.
            MOJacksonListRequest<List> request = new MOJacksonListRequest(mContext, baseUrl+"loyalty-cards/"+cardId, null, List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<List>() {
                @Override
                public void onResponse(List response) {
                    updateLoyaltycards(response);
                    if (responseListener != null) {
                        responseListener.onResponse(getStoreCardList());
                    }
                }
            }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.DELETE,
                    new TypeReference<ArrayList<LoyaltyCard>>() {});

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Reads every row of "loyaltycard" and builds each LoyaltyCard from the cursor. An empty table
     * gives an empty list, never null. If building a row throws, the loop stops, the error is
     * logged and the cards read so far are returned. The cursor is closed on every path.
     */
    @Override
    public List<LoyaltyCard> getStoreCardList() {
        List<LoyaltyCard> cards = new ArrayList<LoyaltyCard>();
        Cursor c = query("loyaltycard", null, null, null, null, null);
        try {
            // moveToFirst is checked as well as the count so that the do-while never reads from a
            // cursor that has no current row.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    LoyaltyCard loyaltyCard = new LoyaltyCard(c);
                    cards.add(loyaltyCard);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error on looping loyaltycard", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return cards;
    }

    @Override
    public void updateLoyaltyCardOrder(List<LoyaltyCard> loyaltyCardList, final Response.Listener<List<LoyaltyCard>> responseListener, Response.ErrorListener errorResponse, Context mContext) {
        try {
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writeValueAsString(getLoyaltyCardSortingInfo(loyaltyCardList));
            // The body lists ids in the given order, e.g. cards 7 then 3 become
            // [{"id":7},{"id":3}].
            MOJacksonListRequest<List> request = new MOJacksonListRequest(mContext, baseUrl+"loyalty-cards/updateSortingOrder", jsonString, List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<List>() {
                @Override
                public void onResponse(List response) {
                    // The server's reordered list is stored first, so the listener receives the
                    // local rows after the update.
                    updateLoyaltycards(response);
                    if (responseListener != null) {
                        responseListener.onResponse(getStoreCardList());
                    }
                }
            }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Method.PUT,
                    new TypeReference<ArrayList<LoyaltyCard>>() {});

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorResponse != null) {
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
            }
        }
    }

    /**
     * Builds the JSON fields for create and update. Blank strings are left out, the customer id is
     * sent under "barcode", a template id is sent only when it is positive, and "favorite" is
     * always false. For example, title "Gym" with an empty description and template 0 gives
     * {"title":"Gym","favorite":false}.
     */
    private Map<String, Object> getLoyaltyCardInfo(LoyaltyCard card) {
        Map<String, Object> mapUser = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(card.getTitle()))
            mapUser.put("title", card.getTitle());
        if (!TextUtils.isEmpty(card.getDescription()))
            mapUser.put("description", card.getDescription());
        if (!TextUtils.isEmpty(card.getCustomerId()))
            mapUser.put("barcode", card.getCustomerId());
        if (card.getTemplateId() > 0) {
            mapUser.put("loyaltyCardTemplateId", card.getTemplateId());
        }
        mapUser.put("favorite", false);


        return mapUser;
    }

    /**
     * Produces one {"id": ...} map per card in list order; an empty list serialises to [].
     */
    private ArrayList<HashMap<String, Object>> getLoyaltyCardSortingInfo(List<LoyaltyCard> loyaltyCardList) {
        ArrayList<HashMap<String, Object>> list_params =  new ArrayList<HashMap<String, Object>>();
        for (int  i =0; i < loyaltyCardList.size(); i++) {
            HashMap<String, Object> mapUser = new HashMap<String, Object>();
            mapUser.put("id", loyaltyCardList.get(i).getId());
            list_params.add(mapUser);
        }


        return list_params;
    }

    /**
     * Starts a DataLoader that fetches the bitmap through ImageLoader and returns the task to the
     * caller. If an exception is thrown, its message is stored in errorMessage and onPostExecute
     * calls onError. Otherwise it calls onDataLoad with the result, even when that bitmap is null.
     */
    @Override
    public DataLoader downloadImage(final String url, final Context mContext, final DataLoadListener listener) {
        DataLoader task = new DataLoader() {
            @Override
            public Object doDBCall() {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageLoader.getInstance(mContext).getBitmap(url, 0, 0);
                } catch (Exception e) {
                    // Inside the anonymous class, LoyaltyCardDAOImpl.this is needed to reach the
                    // outer instance's TAG.
                    Log.e(LoyaltyCardDAOImpl.this.TAG, e.getMessage());
                    errorMessage = e.getMessage();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    if (TextUtils.isEmpty(errorMessage)) {
                        listener.onDataLoad(result);
                    } else {
                        listener.onError(errorMessage);
                    }
                }
            }
        };
        task.executeAsync();
        return task;
    }
}
