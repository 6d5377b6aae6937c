/*
 * Fetches events near a location, a single event, and a price discount, queuing each request on
 * the shared MobHttpVolley queue. The single-event call reshapes the server data before delivery:
 * each performance becomes a Category and each price type in its sections becomes a Product,
 * stored back on the Event through setCategories. The discount call serializes its input to a JSON
 * body and posts it. All three wrap the caller's listener so a null listener is skipped, and
 * report build or queue failures to the error listener as a VolleyError.
 */
package com.mividex.core.api.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mividex.core.api.dao.BaseDAO;
import com.mividex.core.api.dao.EventsDAO;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.DiscountEvent;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.EventPriceType;
import com.mividex.core.api.model.EventsPerformances;
import com.mividex.core.api.model.PerformanceSection;
import com.mividex.core.api.model.PriceType;
import com.mividex.core.api.model.Product;
import com.mividex.core.api.utils.JsonParserHelper;
import com.mividex.core.api.utils.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import norvidex.MobHttpVolley;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.http.utils.MOJacksonListRequest;
import nl.mividex.lib.http.utils.MOJacksonRequest;

/**
 * Handles Events code
 */
public class EventsDAOImpl extends BaseDAO implements EventsDAO {

    /**
     * Fully qualified class name used as the log tag.
     */
    private final String TAG = EventsDAOImpl.class.getName();

    public EventsDAOImpl(SQLiteOpenHelper mOpenHelper, String baseUrl) {
        super(mOpenHelper, baseUrl);
    }

    @Override
    public void getEvents(double latitude, double longitude, final Response.Listener<List<Event>> responseListener, Response.ErrorListener errorResponse, Context mContext) {

        try {

            // The location is URL-encoded as one value, so 52.37 and 4.89 become
            // location=52.37%2C4.89; zero coordinates are still sent. List.class alone loses the
            // element type, so the TypeReference for ArrayList<Event> passed at the end lets
            // Jackson parse each element as an Event.
            MOJacksonListRequest<List> request = new MOJacksonListRequest<List>(mContext,
                    baseUrl + "events?location=" + (URLEncoder.encode(latitude + "," + longitude, "UTF-8")), null, List.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext), new Response.Listener<List>() {

                @Override
                public void onResponse(List response) {

                    // The raw List is passed on to a List<Event> listener without a check; its
                    // element type depends on the TypeReference above.
                    if (responseListener != null)
                        responseListener.onResponse(response);
                }
            }, errorResponse, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET, new TypeReference<ArrayList<Event>>() {
            }
            );

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);

        } catch (Exception e) {
            // Also reached by UnsupportedEncodingException from URLEncoder.encode.
            Log.e(TAG, e.getMessage());
            if (errorResponse != null)
                errorResponse.onErrorResponse(new VolleyError(e.getMessage()));
        }

    }

    @Override
    public void getEventsById(String eventId, double latitude, double longitude, final Response.Listener<Event> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // Gives the path events/{eventId} with the same encoded location query as getEvents.
            MOJacksonRequest<Event> request = new MOJacksonRequest<Event>(mContext,
                    baseUrl + "events/" + eventId + "?location=" + (URLEncoder.encode(latitude + "," + longitude, "UTF-8")), null, Event.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<Event>() {
                        @Override
                        public void onResponse(Event response) {
                            // Categories are rebuilt on every response, and setCategories replaces
                            // whatever the event already held.
                            Event event = response;
                            // Change events to category
                            if (event != null) {
                                // A null performance list becomes empty, so the event still gets
                                // an empty, non-null category list.
                                List<EventsPerformances> performances = event.getPerformances() != null ? event.getPerformances() : new ArrayList<EventsPerformances>();
                                List<Category> categoryList = new ArrayList<Category>();

                                // One Category per performance, keyed by the performance id. For
                                // example, two sections with 3 and 1 price types give that
                                // category 4 products, all in one flat list.
                                for (EventsPerformances eventsPerformances : performances) {
                                    Category category = new Category();
                                    category.setId(eventsPerformances.getId());
                                    List<PerformanceSection> sections = eventsPerformances.getSection();
                                    List<Product> productList = new ArrayList<Product>();
                                    // A null section list or a null price-type list in a section
                                    // adds no products, so a category can end up with an empty
                                    // product list.
                                    if (sections != null) {
                                        for (PerformanceSection section : sections) {
                                            List<PriceType> priceTypes = section.getPriceTypes();
                                            if (priceTypes != null) {
                                                // Each price type becomes a Product tied to the
                                                // current category, copying id, name, sale price and
                                                // retail price; other Product fields keep their
                                                // defaults.
                                                for (PriceType priceTypes2 : priceTypes) {
                                                    Product product = new Product();
                                                    product.setCategoryId(category.getId());
                                                    product.setId(priceTypes2.getId());
                                                    product.setName(priceTypes2.getName());
                                                    product.setSalePrice(priceTypes2.getSalePrice());
                                                    product.setRetailPrice(priceTypes2.getRetailPrice());
                                                    productList.add(product);

                                                }
                                            }
                                        }
                                    }
                                    category.setProducts(productList);
                                    categoryList.add(category);
                                }
                                event.setCategories(categoryList);
                            }

                            // A null event is passed on unchanged as null.
                            if (responseListener != null)
                                responseListener.onResponse(event);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.GET);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }

    @Override
    public void getEventDiscount(EventPriceType eventPriceType, final Response.Listener<DiscountEvent> responseListener, Response.ErrorListener errorListener, Context mContext) {
        try {
            // The shared ObjectMapper serializes eventPriceType to JSON; a serialization failure
            // is caught below and reported to errorListener.
            ObjectMapper mapper = JsonParserHelper.getObjectMapper();
            String jsonString = mapper.writeValueAsString(eventPriceType);
            // Unlike the other calls here, this sends the JSON as the request body with POST to
            // events/discount.
            MOJacksonRequest<DiscountEvent> request = new MOJacksonRequest<DiscountEvent>(mContext,
                    baseUrl + "events/discount", jsonString, DiscountEvent.class,
                    MyOrder.getInstance().getMoApiConnection().getBasicHeaders(mContext),
                    new Response.Listener<DiscountEvent>() {
                        @Override
                        public void onResponse(DiscountEvent response) {

                            if (responseListener != null)
                                responseListener.onResponse(response);
                        }
                    }, errorListener, MyOrder.getInstance().getMoApiConnection().getErrorMessage(), Request.Method.POST);

            MobHttpVolley.getInstance(mContext, null).addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            if (errorListener != null)
                errorListener.onErrorResponse(new VolleyError(e.getMessage()));
        }
    }
}
