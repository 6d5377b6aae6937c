/*
 * A BaseEventFragment that is flagged as an event voucher on creation and resets its vouchers
 * whenever a local "ResetVouchersNotification" broadcast arrives between onCreate and onDestroy.
 * getEventById requests an event by id with the location service's coordinates, takes the event's
 * first performance, builds the section product map, selects the category whose id matches that
 * performance, populates the view and hides the loading indicator. On error it shows the error
 * message and also hides the loading indicator. The fields eventDetail, eventPerformances and
 * selectedCategory, and the helper methods, are inherited from the base class.
 */
package com.mividex.ui.cinema;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.Category;
import com.mividex.core.api.model.Event;
import com.mividex.core.api.model.EventsPerformances;
import com.mividex.core.state.MyOrderStateChangeManager;
import com.mividex.core.utils.CoreUtils;
import com.mividex.ui.BaseEventFragment;

import nl.mividex.lib.model.MONotification;

public class MovieVoucherFramgment extends BaseEventFragment
{
	/**
	 * Any intent that matches the filter triggers a reset, and its contents are ignored.
	 */
	private BroadcastReceiver	mMessageReceiver	= new BroadcastReceiver()
													{
														@Override
														public void onReceive(
																Context context,
																Intent intent)
														{
															resetVouchers();
														}
													};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setIsEventVoucher(true);

		// Registering in onCreate and unregistering in onDestroy limits the receiver to the
		// fragment's lifetime.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				mMessageReceiver,
				new IntentFilter("ResetVouchersNotification"));
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
				mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// No layout of its own; the base class builds the view.
		return super.onCreateView(inflater, container, savedInstanceState);

	}

	public void getEventById(String eventId)
	{
		// Both callbacks run asynchronously after the request completes; the activity is passed as
		// the last argument.
		ApiManager
				.getInstance()
				.getEventsDAO()
				.getEventsById(
						eventId,
						CoreUtils.getLocationService().getNL_LATITUDE(),
						CoreUtils.getLocationService().getNL_LONGITUDE(),
						new Response.Listener<Event>()
						{
							@Override
							public void onResponse(Event response)
							{
								// Stored even when null; nothing is populated in that case, but
								// loading is still hidden.
								eventDetail = response;
								if (eventDetail != null
										&& eventDetail.getPerformances() != null)
								{
									// The loop breaks immediately, so only the first performance
									// is taken, and an empty list leaves eventPerformances as it
									// was.
									for (EventsPerformances m : eventDetail
											.getPerformances())
									{
										eventPerformances = m; // get the first
																// object of List
										break;
									}

									if (eventPerformances != null)
									{
										setSectionProductMap();
										if (eventDetail.getCategories() != null)
										for (Category category : eventDetail
												.getCategories())
										{
											// Ids are compared ignoring case, and when no category
											// matches, selectedCategory keeps its earlier value.
											if (category != null
													&& category.getId()
															.equalsIgnoreCase(
																	eventPerformances
																			.getId()))
											{
												selectedCategory = category;
												break;
											}
										}
									}
									// Called whenever the event and its performance list exist,
									// even if eventPerformances is still null.
									populateView(eventPerformances);
								}
								showLoadingView(false);
							}
						}, new Response.ErrorListener()
						{
							@Override
							public void onErrorResponse(VolleyError error)
							{
								MyOrderStateChangeManager.getInstance()
										.showCustomMessage(error.getMessage(),
												MONotification.NotificationType.ERROR);
								showLoadingView(false);
							}
						}, getActivity());
	}

}
