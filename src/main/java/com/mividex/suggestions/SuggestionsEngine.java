/*
 * Gathers the user's historical orders, nearby locations and candidate suggestions from the API,
 * then has each suggestion score itself and reports the ones that were not aborted, lowest score
 * first. startEvaluation chains the three fetches so each one starts only from the previous one's
 * callback. The stored lists are the shared state that the getters expose and that evaluate reads.
 * Evaluation fans out to every suggestion and fans back in through a countdown in the inner
 * evaluator, which calls the caller's listener once the last suggestion has answered.
 */
package com.mividex.suggestions;

import android.content.Context;
import android.location.Location;
import android.support.v4.util.Pair;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.Location.LocationService;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.HistoricalOrder;
import com.mividex.core.api.model.NearbyLocation;
import com.mividex.core.api.model.Suggestion;
import com.mividex.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Process-wide singleton. Every getInstance call replaces the shared context with the application
 * context of the most recent caller, and suggestions are evaluated with it.
 */
public class SuggestionsEngine implements LocationService.OnUpdateLocationChange{
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static SuggestionsEngine ourInstance;
    /**
     * Holds the application context, which lives as long as the process, so keeping it in a static
     * field does not keep any activity alive; it is passed to every API request and to each
     * Suggestion.evaluate.
     */
    private static Context mContext;

    public static SuggestionsEngine getInstance(Context context){
        mContext = context.getApplicationContext();
        if(ourInstance == null) {
            ourInstance = new SuggestionsEngine();
        }

        return ourInstance;
    }

    /**
     * These lists stay null until the matching fetch returns a non-null body; an error leaves the
     * previous value in place, so the getters can return null or data from an earlier run.
     */
    private List<NearbyLocation> mNearbyLocations;
    private List<HistoricalOrder> mHistoricalOrders;
    private List<Suggestion> mSuggestionList;

    public List<NearbyLocation> getNearbyLocations(){
        return mNearbyLocations;
    }

    public List<HistoricalOrder> getHistoricalOrders(){
        return mHistoricalOrders;
    }

    public List<Suggestion> getSuggestionList(){
        return mSuggestionList;
    }

    public interface Listener {
        void onResponse();
    }

    /**
     * Runs only for the first getInstance call, so the engine registers with the location service
     * once; both location callbacks below are empty, so a location change does not start an
     * evaluation on its own.
     */
    private SuggestionsEngine(){
        CoreUtils.getLocationService().addOnUpdateLocationChangeListener(this);
    }

    // Loads historical orders, then nearby locations, then suggestions, and finally evaluates them
    public void startEvaluation(final SuggestionsListener listener){

        // Each fetch calls its listener from the error callback too, so a failed request does not
        // stop the later steps, and evaluate then scores whatever suggestion list is stored.
        retrieveHistoricalOrders(new Listener(){
            @Override
            public void onResponse() {

                retrieveNearbyLocations(new Listener() {
                    @Override
                    public void onResponse() {

                        retrieveSuggestions(new Listener() {
                            @Override
                            public void onResponse() {
                                evaluate(listener);
                            }
                        });
                    }
                });

            }
        });

    }

    /**
     * Can be called on its own to re-score the stored list without refetching. With no list, or an
     * empty one, the listener gets null rather than an empty list, together with an empty log.
     */
    public void evaluate(final SuggestionsListener listener) {

        if(mSuggestionList == null || mSuggestionList.isEmpty()){
            listener.onSuggestionsEvaluated(null, new ArrayList<String>());
            return;
        }

        SuggestionEvaluator evaluator = new SuggestionEvaluator(mSuggestionList, listener);
        evaluator.evaluate();
    }

    @Override
    public void newLocationChange(Location location) {

    }

    @Override
    public void gpsStatusChanged() {

    }

    public interface SuggestionsListener{
        public void onSuggestionsEvaluated(List<Suggestion> suggestions, List<String> evaluateLog);
    }

    private class SuggestionEvaluator implements Suggestion.Listener{

        List<Suggestion> mSuggestionList = new ArrayList<Suggestion>();
        List<Pair<Suggestion, Integer>> suggestionScores = new ArrayList<>();
        int remainingSuggestions;
        SuggestionsListener mListener;
        List<String> mLog;

        SuggestionEvaluator(Collection<Suggestion> suggestions, SuggestionsListener listener){
            mSuggestionList.addAll(suggestions);
            mListener = listener;
            mLog = new ArrayList<>();
        }

        void evaluate(){
            // The counter is set before any evaluate call, because a suggestion may answer
            // synchronously inside the loop and decrement it.
            remainingSuggestions = mSuggestionList.size();

            for(Suggestion suggestion : mSuggestionList){
                suggestion.evaluate(mContext, this);
            }
        }

        @Override
        public void onSuggestionEvaluated(Suggestion suggestion, int score, boolean aborted, List<String> log) {
            // Each suggestion adds a block to the log: its description in upper case, its own
            // lines, then a blank separator line; aborted suggestions still log but get no score.
            mLog.add(suggestion.getDescription().toUpperCase());
            mLog.addAll(log);
            mLog.add("");

            if(!aborted){
                suggestionScores.add(new Pair<>(suggestion, score));
            }

            // Example with three suggestions: the counter starts at 3; callbacks with score 5,
            // aborted, and score 2 take it to 2, 1, 0, and only that last callback sorts and
            // reports.
            remainingSuggestions--;

            if(remainingSuggestions == 0){
                // Ascending order, so scores 5 and 2 become [2, 5]. Collections.sort is stable, so
                // equal scores keep the order in which their callbacks arrived, not the original
                // list order.
                Collections.sort(suggestionScores, new Comparator<Pair<Suggestion, Integer>>() {
                    @Override
                    public int compare(Pair<Suggestion, Integer> lhs, Pair<Suggestion, Integer> rhs){
                        return lhs.second < rhs.second ? -1 : (lhs.second > rhs.second) ? 1 : 0;
                    }
                });

                List<Suggestion> suggestions = new ArrayList<>();

                for(Pair<Suggestion, Integer> suggestionScore : suggestionScores){
                    suggestions.add(suggestionScore.first);
                }

                mListener.onSuggestionsEvaluated(suggestions, mLog);
            }
        }
    }

    public void retrieveHistoricalOrders(final Listener listener){
        ApiManager.getInstance().getHistoricalOrderDAO().getAllHistoricalOrders(
                new Response.Listener<List<HistoricalOrder>>() {
                    @Override
                    public void onResponse(List<HistoricalOrder> response) {
                        if (null != response) {
                            SuggestionsEngine.this.mHistoricalOrders = response;
                            listener.onResponse();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResponse();
                    }
                },
                mContext);
    }

    private void retrieveNearbyLocations(final Listener listener){
        // Joins the service's latitude and longitude as "lat,lng" with Double.toString, so 52.37
        // and 4.89 give "52.37,4.89".
        String location = Double.toString(CoreUtils.getLocationService().getNL_LATITUDE())+","+Double.toString(CoreUtils.getLocationService().getNL_LONGITUDE());
        ApiManager.getInstance().getNearbyLocationDAO().getNearbyLocations(location,
                new Response.Listener<List<NearbyLocation>>() {
                    @Override
                    public void onResponse(List<NearbyLocation> response) {
                        if (null != response) {
                            SuggestionsEngine.this.mNearbyLocations = response;
                            listener.onResponse();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResponse();
                    }
                },
                mContext
        );
    }

    /**
     * Replaces the whole stored list; the evaluator copies it, so a later refetch does not change
     * an evaluation already running.
     */
    private void retrieveSuggestions(final Listener listener){
        ApiManager.getInstance().getSuggestionsDAO().getSuggestions(
                new Response.Listener<List<Suggestion>>() {
                    @Override
                    public void onResponse(List<Suggestion> response) {
                        if (null != response) {
                            SuggestionsEngine.this.mSuggestionList = response;
                            listener.onResponse();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onResponse();
                    }
                },
                mContext);
    }




}
