/*
 * Declares the meal-sharing operations: login, paged meal listing and search, cook and meal detail
 * lookups, following cooks, and ordering. Every method returns void and reports through the error
 * listener or a Volley success listener typed with the matching model: MealResponse for pages,
 * MealCook for cooks, Meal or MealOrder.
 */
package com.mividex.core.api.dao;

import android.content.Context;

import com.android.volley.Response;
import com.mividex.core.api.model.Meal;
import com.mividex.core.api.model.MealCook;
import com.mividex.core.api.model.MealOrder;
import com.mividex.core.api.model.MealResponse;

public interface ThuisAfgehaaldDAO {
    /**
     * The success listener is typed Object, so callers get no specific model for a login result
     * and must cast whatever the implementation delivers.
     */
    void login(String username, String password, Response.Listener<Object> listener,
               Response.ErrorListener errorListener, Context context);

    /**
     * The page number is passed as a String, not an int, so the caller formats it.
     */
    void getMeals(String pageNumber, Response.Listener<MealResponse> listener,
                  Response.ErrorListener errorListener,
                  Context context);

    void followCook(String cookId,
            Response.Listener<MealCook> mealCookListener,
            Response.ErrorListener errorListener,
            Context context);

    /**
     * Mirrors followCook and delivers the same MealCook type.
     */
    void unFollowCook(String cookId,
            Response.Listener<MealCook> mealCookListener,
            Response.ErrorListener errorListener,
            Context context);

    void searchMeal(double latitude, double longitude, String pageNumber, String filter,
            Response.Listener<MealResponse> mealListener,
            Response.ErrorListener errorListener,
            Context context);

    void getCookDetails(String cookId,
                        Response.Listener<MealCook> mealCookListener,
                        Response.ErrorListener errorListener,
                        Context context);

    void getMealDetail(String mealId,
                       Response.Listener<Meal> mealListener,
                       Response.ErrorListener errorListener,
                       Context context);

    /**
     * quantity is a plain int; the interface itself places no lower bound on it.
     */
    void orderMeal(String mealId,
                   int quantity,
                   Response.Listener<MealOrder> orderListener,
                   Response.ErrorListener errorListener,
                   Context context);

    /**
     * Same as orderMeal, plus a requested pickupDate passed as a string.
     */
    void orderMealOnRequest(String mealId,
                            int quantity,
                            String pickupDate,
                            Response.Listener<MealOrder> orderListener,
                            Response.ErrorListener errorListener,
                            Context context);
}
