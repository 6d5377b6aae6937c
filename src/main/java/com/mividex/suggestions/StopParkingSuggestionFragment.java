/*
 * Shows the current parking session as a stop-parking suggestion. When the view is created, the
 * buttons are wired and the session is requested. The response fills the license plate and address
 * and starts two countdown timers up to the session end, one on a text view and one on an arc
 * progress view. Timers are kept in fields so a new response and onDetach can cancel them. The
 * extend and stop buttons run their actions only when the suggestion's action is a
 * StopParkingAction.
 */
package com.mividex.suggestions;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.Suggestion;
import com.mividex.core.api.model.action.ExtendParkingAction;
import com.mividex.core.api.model.action.StopParkingAction;
import com.mividex.core.timer.MOCountDownProgressBarTimer;
import com.mividex.core.timer.MOCountDownTimer;
import com.mividex.core.utils.CoreDateUtils;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StopParkingSuggestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StopParkingSuggestionFragment extends Fragment implements View.OnClickListener {

    /**
     * Tick interval in milliseconds passed to both countdown timers.
     */
    private static final int TIME_INTERVAL = 1000; // 1 second.
    private static final String SUGGESTION = "suggestion";
    private static final String TAG = StopParkingSuggestionFragment.class.getSimpleName();

    private Suggestion mSuggestion;

    private OnFragmentInteractionListener mListener;

    /**
     * Drives the remaining-time text; replaced on every session response.
     */
    private MOCountDownTimer timer;
    /**
     * Drives the arc progress from start to end time; replaced together with the text timer.
     */
    private MOCountDownProgressBarTimer progressBarTimer;

    public StopParkingSuggestionFragment() {
        // Required empty public constructor
    }

    public static StopParkingSuggestionFragment newInstance(Suggestion suggestion) {
        StopParkingSuggestionFragment fragment = new StopParkingSuggestionFragment();
        Bundle args = new Bundle();
        args.putSerializable(SUGGESTION, suggestion);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSuggestion = (Suggestion) getArguments().getSerializable(SUGGESTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Both buttons share this fragment as click listener; onClick tells them apart by id.
        View view = inflater.inflate(R.layout.fragment_stop_parking_suggestion, container, false);
        view.findViewById(R.id.extendParkingButton).setOnClickListener(this);
        view.findViewById(R.id.stopParkingButton).setOnClickListener(this);
        updateViewWithParkingSessionInfo(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Each timer is cancelled and its onFinish is then called directly, since a cancelled
        // countdown does not reach onFinish on its own.
        if (timer != null) {
            timer.cancel();
            timer.onFinish();
        }
        if (progressBarTimer != null) {
            progressBarTimer.cancel();
            progressBarTimer.onFinish();
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons require the suggestion's action to be a StopParkingAction; the extend
        // button then executes a new ExtendParkingAction rather than that action.
        if (v.getId() == R.id.extendParkingButton) {
            if (mSuggestion.getAction() instanceof StopParkingAction) {
                new ExtendParkingAction(getContext(), getActivity()).execute();
            }
        } else if (v.getId() == R.id.stopParkingButton && mSuggestion.getAction() instanceof StopParkingAction) {
            new StopParkingAction(getContext(), getActivity()).execute();
        }
    }

    /**
     * Fetches the current parking session and fills the view once it arrives; a null session
     * changes nothing.
     */
    private void updateViewWithParkingSessionInfo(final View view) {
        ApiManager.getInstance().getParkingSessionDAO().getParkingCurrentSession(
                new Response.Listener<ParkingSession>() {
                    @Override
                    public void onResponse(ParkingSession parkingSession) {
                        if(parkingSession != null){
                            TextView licensePlate = (TextView) view.findViewById(R.id.license_plate);
                            ArcProgress arcProgress = (ArcProgress) view.findViewById(R.id.arc_progress);
                            TextView remainingTime = (TextView) view.findViewById(R.id.remaining_time);
                            TextView parkingAddresStreet = (TextView) view.findViewById(R.id.parking_address_street);
                            TextView parkingAddresCity = (TextView) view.findViewById(R.id.parking_address_city);

                            // A missing license plate leaves the text view at its layout value.
                            if (parkingSession.getLicensePlate() != null) {
                                licensePlate.setText(parkingSession.getLicensePlate());
                            }

                            // Timers start only when both start and end times exist; the countdown
                            // length is CoreDateUtils.getTimeInterval from now until the end time.
                            if (parkingSession.getStartTime() != null && parkingSession.getEndTime() != null) {
                                long start = parkingSession.getStartTime().getTime();
                                long end = parkingSession.getEndTime().getTime();

                                if (timer != null) {
                                    timer.cancel();
                                }
                                if (progressBarTimer != null) {
                                    progressBarTimer.cancel();
                                }
                                // Both timers get the activity and their target view, so the view
                                // given here must be the one inflated for this fragment.
                                timer = new MOCountDownTimer(CoreDateUtils.getTimeInterval(System.currentTimeMillis(), end), TIME_INTERVAL,
                                        getActivity(), remainingTime, null);

                                progressBarTimer = new MOCountDownProgressBarTimer(start, end,
                                        CoreDateUtils.getTimeInterval(System.currentTimeMillis(), end), TIME_INTERVAL,
                                        getActivity(), arcProgress, null);

                                // Each response cancels the previous timers and creates fresh ones,
                                // so onDetach reaches the only running pair.
                                timer.start();
                                progressBarTimer.start();
                            }

                            if (parkingSession.getAddress() != null) {
                                // An address with a comma is split into street and city. For
                                // example, "Main St 1, Town" gives street "Main St 1" and city
                                // "Town". The substring from index 1 drops the first character
                                // after the comma, which is the space in this example. Parts after
                                // the second comma are not shown.
                                if (parkingSession.getAddress().split(",").length > 1) {
                                    String addressParts[] = parkingSession.getAddress().split(",");

                                    parkingAddresStreet.setText(addressParts[0]);
                                    parkingAddresCity.setText(addressParts[1].substring(1, addressParts[1].length()));
                                } else {
                                    // Without a comma, the whole address goes into the street line
                                    // and the city line is left unchanged.
                                    parkingAddresStreet.setText(parkingSession.getAddress());
                                }
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Errors are ignored, so the view keeps its layout values and no timers start.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                getActivity()
        );
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Callback the host activity must provide; onAttach throws when it is missing.
         */
        void onFragmentInteraction(Uri uri);
    }
}
