/*
 * Fragment base that draws merchants, meals and merchant clusters as markers on the GoogleMap in
 * mMap, which a subclass must set before the marker methods are called. loadClusterMarker asks the
 * merchant DAO for the visible region once the camera has moved far enough and keeps the response.
 * updateClusterMarker then clears the map and redraws merchant markers, cluster markers and the
 * current-location marker. Markers are built on worker threads, and each addMarker is posted to
 * the UI thread. Lookup maps tie each marker to its options and, by title, to the object opened
 * from its info window; downloadImages later swaps in an icon that carries the item's thumbnail.
 */
package com.mividex.horica;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.mividex.core.CoreFragment;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.listener.DataLoader;
import com.mividex.core.api.model.Cluster;
import com.mividex.core.api.model.Meal;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantClusterResponse;
import com.mividex.core.api.model.MerchantType;
import com.mividex.core.state.FragmentChangeListener;
import com.mividex.core.utils.CoreConstant;
import com.mividex.core.utils.CoreUtils;
import com.mividex.horica.anim.ResizeAnimation;
import com.mividex.horica.utils.HoricaUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.mividex.lib.image.ImageLoader;

public class BaseFragment extends CoreFragment {
	/**
	 * Links each marker to the options it was built from, so downloadImages can change that icon
	 * and add the marker again. It is synchronized because the UI thread fills it while
	 * clearMarkerMap empties it on worker threads.
	 */
	protected final Map<Marker, MarkerOptions> markerOptionsMapping = Collections.synchronizedMap(new HashMap<Marker, MarkerOptions>());
	private List<Merchant> merchants;
	/**
	 * Keyed by merchant name, the same string used as the marker title, so a click on the info
	 * window finds the merchant from marker.getTitle(). When two merchants share a name, the later
	 * one wins.
	 */
	protected final Map<String, Merchant> merchantObjectMapping = Collections.synchronizedMap(new HashMap<String, Merchant>());
	/**
	 * Keyed by meal title, which is also the meal marker's title.
	 */
	protected final Map<String, Meal> mealObjectMapping = new HashMap<String, Meal>();
	protected GoogleMap mMap;
	private Marker currentLocationMarker;
	/**
	 * Base white marker image, decoded on first use in showMarker or showMealMarker, copied for
	 * each thumbnail icon and recycled in onDetach.
	 */
	private Bitmap markerBitmap;
	protected boolean markerClicked = false;
	/**
	 * Screen distance in pixels that the camera center must move before positionChanged reports a
	 * change.
	 */
	protected float maxCameraPositionChange;
	/**
	 * Center and zoom of the last cluster request; a null lastCenter forces the next
	 * loadClusterMarker to reload.
	 */
	protected LatLng lastCenter;
	protected float oldCameraZoom;
	/**
	 * Top map padding that is restored when a cluster request finishes.
	 */
	protected int topPadding;
	private MerchantClusterResponse merchantClusterResponse;

	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideSoftInput();
	};

	public void updateCurrentLocation(boolean draggable) {
		// The last location only decides whether a marker is drawn; the marker itself goes at the
		// service's getNL_LATITUDE/getNL_LONGITUDE coordinates, and the old marker is hidden
		// rather than removed.
		if (CoreUtils.getLocationService() != null && CoreUtils.getLocationService().getLastLocation(getActivity()) != null) {
			if (currentLocationMarker != null) {
				currentLocationMarker.setVisible(false);
			}
			MarkerOptions option = new MarkerOptions().position(new LatLng(CoreUtils.getLocationService().getNL_LATITUDE(), CoreUtils
					.getLocationService().getNL_LONGITUDE()));
			option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_locations_marker));
			currentLocationMarker = mMap.addMarker(option);
		}
		// With draggable, each tap clears every marker on the map, moves the camera to the tap,
		// drops a new location marker there and reports the point through onLocationChange.
		if (draggable) {
			mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
					MarkerOptions option = new MarkerOptions().position(latLng);
					option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_locations_marker));
					mMap.clear();
					mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
					currentLocationMarker = mMap.addMarker(option);
					onLocationChange(latLng);
				}
			});
		}
	}

	/**
	 * Empty hook that subclasses override to react to a tapped location.
	 */
	public void onLocationChange(LatLng latLng) {

	}

	public void resizeView(View view, int height, int startHeight) {
		resizeView(view, height, startHeight, CoreConstant.RESIZE_ANIM_DURATIOM);
	}

	/**
	 * startHeight is unboxed for the comparison, so null throws. A value of 0 builds the animation
	 * from the target height alone.
	 */
	public void resizeView(View view, int height, Integer startHeight, long duration) {

		if (view != null) {
			ResizeAnimation resizeAnimation;
			if (startHeight == 0) {
				resizeAnimation = new ResizeAnimation(view, height);
			} else {
				resizeAnimation = new ResizeAnimation(view, height, startHeight);
			}
			resizeAnimation.setDuration(duration);
			view.startAnimation(resizeAnimation);
		}
	}

	public void onDetach() {
		showLoadingView(false);
		// Clears the map and recycles markerBitmap; setting it to null makes the next show call
		// decode a fresh one.
		if (mMap != null) {
			currentLocationMarker = null;
			mMap.clear();
		}
		if (markerBitmap != null) {
			markerBitmap.recycle();
			markerBitmap = null;
		}
		super.onDetach();
	}

	public void showMarker(final List<Merchant> merchant) {
		// mMap must already be set, because this listener is installed before the null check
		// further down.
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(final Marker marker) {

				Bundle bundle = new Bundle();
				Merchant merchantObject = merchantObjectMapping.get(marker.getTitle());
				MerchantType merchantType = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(merchantObject.getType());
				MerchantType.MerchantTypeEnum typeEnum = null;
				// An unknown merchant type, or a name that fromName does not match, falls back to
				// SHOP; only CINEMA opens the cinema detail action.
				if (merchantType != null) {
					typeEnum = MerchantType.MerchantTypeEnum.fromName(merchantType.getType());
				}
				if (typeEnum == null) {
					typeEnum = MerchantType.MerchantTypeEnum.SHOP;
				}
				bundle.putString("id", merchantObject.getId());
				bundle.putSerializable("merchantType", typeEnum);
				bundle.putBoolean("allowToAddBackStack", true);

				final Intent i = new Intent(MerchantType.MerchantTypeEnum.CINEMA.equals(typeEnum)
						? IntentEnum.ACTION_CINEMA_MERCHANT_DETAIL.getActionString() : IntentEnum.ACTION_MERCHANT_DETAIL.getActionString());
				i.putExtras(bundle);

				// Posts the fragment change so it runs after the info-window callback has
				// returned.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						((FragmentChangeListener) getActivity()).changeFragment(i);

					}
				});

			}
		});
		// Stored in the field because the worker thread in addMarkersOnMap() iterates it. An empty
		// list adds nothing and leaves the current markers in place.
		merchants = merchant;
		if (mMap != null) {
			if (markerBitmap == null && getActivity() != null) {
				markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_locations_marker_white);
			}
			if (merchant.size() > 0) {
				addMarkersOnMap();
			}
		}
	}

	public void showMealMarker(List<Meal> meals) {
		// Does nothing for a null list or a detached fragment; mMap must be set because the
		// listener below uses it before the null check.
		if (meals == null || !isAdded()) {
			return;
		}
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				Meal meal = mealObjectMapping.get(marker.getTitle());
				final Intent intent = new Intent(IntentEnum.ACTION_MEAL_DETAIL.getActionString());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("meal", meal);
				intent.putExtra("mealId", meal.getId());
				intent.putExtra("id", meal.getCookId());

				new Handler().post(new Runnable() {

					@Override
					public void run() {
						((FragmentChangeListener) getActivity()).changeFragment(intent);
					}
				});

			}
		});
		if (mMap != null) {
			if (markerBitmap == null) {
				markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_locations_marker_white);
			}
			if (meals.size() > 0) {
				// The list is copied so the worker thread iterates a snapshot that the caller
				// cannot change.
				addMealOnMap(new ArrayList<Meal>(meals));

			}
		}
	}

	/**
	 * Runs on a worker thread and stops as soon as the activity is gone or the fragment is no
	 * longer resumed. Markers are added on the UI thread because GoogleMap objects must be used
	 * from the main thread.
	 */
	private void addMealOnMap(final List<Meal> meals) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				clearMarkerMap();
				for (Meal meal : meals) {

					if (getActivity() == null || !isResumed()) {
						break;
					}

					// Only strictly positive coordinates are drawn, so a cook at longitude -0.1 or
					// on the equator gets no marker.
					if (meal.getCookLat() > 0 && meal.getCookLng() > 0) {
						try {
							final LatLng latlng = new LatLng(meal.getCookLat(), meal.getCookLng());
							final MarkerOptions option = new MarkerOptions().position(latlng).title(meal.getTitle());
							option.snippet(meal.getDescription()).icon((BitmapDescriptorFactory.fromResource(R.drawable.thuisafgehaald_marker)));

							if (getActivity() != null) {
								final Meal m = meal;
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Marker marker = mMap.addMarker(option);
										markerOptionsMapping.put(marker, option);
										mealObjectMapping.put(m.getTitle(), m);
										if (!TextUtils.isEmpty(m.getThumbnailUrl())) {
											downloadImages(marker, m.getThumbnailUrl());
										}
									}
								});
							} else {
								break;
							}
						} catch (NumberFormatException e) {
							Log.e(BaseFragment.class.getSimpleName(), "cannot parse location");
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Empties the option and merchant lookups only; callers remove the map's markers themselves
	 * with mMap.clear().
	 */
	public void clearMarkerMap() {
		markerOptionsMapping.clear();
		merchantObjectMapping.clear();
	}

	/**
	 * Same flow as addMealOnMap(), but for the merchants field. Each merchant's icon comes from
	 * its type tag, and its first media URL becomes the thumbnail.
	 */
	private void addMarkersOnMap() {
		new Thread(new Runnable() {

			@Override
			public void run() {

				clearMarkerMap();
				for (Merchant merchant : merchants) {
					int markerRespurceId = R.drawable.ic_map_locations_marker_white;

					if (getActivity() == null || !isResumed()) {
						break;
					}
					MerchantType type = ApiManager.getInstance().getMerchantDAO().getMerchantTypeById(merchant.getType());
					if (type != null && !TextUtils.isEmpty(type.getTag())) {
						if (getActivity() == null || !isResumed()) {
							return;
						}
						// merchant types may ship their own "<tag>_marker" drawable
						int id = getResources().getIdentifier(type.getTag() + "_marker", "drawable", getActivity().getPackageName());
						// getIdentifier returns 0 when there is no such drawable, so the white
						// default marker stays.
						if (id > 0) {
							markerRespurceId = id;
						}
					}

					// Merchants without an address or location string are skipped, not counted as
					// errors.
					if (merchant.getAddress() == null) {
						continue;
					}

					String merchantLocation = merchant.getAddress().getLocation();
					if (TextUtils.isEmpty(merchantLocation)) {
						continue;
					}
					try {
						// The location string is split by HoricaUtils. A part that Double.valueOf
						// cannot parse throws NumberFormatException, which logs the error and
						// skips only this merchant.
						final LatLng latlng = new LatLng(Double.valueOf(HoricaUtils.getLat(merchantLocation)),
								Double.valueOf(HoricaUtils.getLon(merchantLocation)));
						final MarkerOptions option = new MarkerOptions().position(latlng).title(merchant.getName());
						option.snippet(merchant.getDescription()).icon((BitmapDescriptorFactory.fromResource(markerRespurceId)));

						if (getActivity() != null) {
							final Merchant m = merchant;
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Marker marker = mMap.addMarker(option);
									markerOptionsMapping.put(marker, option);
									merchantObjectMapping.put(m.getName(), m);
									if (m.getMedias() != null && m.getMedias().size() > 0) {
										Media media = m.getMedias().get(0);
										if (!TextUtils.isEmpty(media.getUrl())) {
											downloadImages(marker, media.getUrl());
										}
									}

								}
							});
						} else {
							break;
						}
					} catch (NumberFormatException e) {
						Log.e(BaseFragment.class.getSimpleName(), "cannot parse location");
					}

				}

			}
		}).start();
	}

	/**
	 * Decodes the cluster icon once and, for each cluster, draws the cluster's count onto a
	 * mutable copy of it. Cluster markers are not put in markerOptionsMapping, so they get no
	 * thumbnail and no detail lookup.
	 */
	public void addClusterMarker(final List<Cluster> clusters) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				Paint paint = new Paint();
				paint.setAntiAlias(true);
				paint.setTextSize(26);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.WHITE);
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_map_locations_marker_cluster);

				for (Cluster cluster : clusters) {
					if (getActivity() == null || !isResumed()) {
						break;
					}

					try {
						// draw the cluster count on a fresh copy of the cluster icon
						final Bitmap bmImg = bmp.copy(Bitmap.Config.ARGB_8888, true);
						LatLng latlong = new LatLng(Double.valueOf(cluster.getLatitude()), Double.valueOf(cluster.getLongitude()));

						final MarkerOptions option = new MarkerOptions().position(latlong);
						Canvas canvas = new Canvas(bmImg);
						Rect bounds = new Rect();
						paint.getTextBounds(cluster.getCount().toString(), 0, cluster.getCount().toString().length(), bounds);

						// The text is centered horizontally, and its baseline sits one text height
						// above the middle. For a 100x100 icon, text 30 px wide and 20 px tall: x
						// = 50 - 15 = 35 and y = 50 - 20 = 30.
						canvas.drawText(cluster.getCount().toString(), (bmImg.getWidth() / 2) - (paint.measureText(cluster.getCount().toString())) / 2,
								(bmImg.getHeight() / 2) - bounds.height(), paint);

						option.icon(BitmapDescriptorFactory.fromBitmap(bmImg));
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mMap.addMarker(option);
									bmImg.recycle();
								}

							});
						} else {
							break;
						}
					} catch (NumberFormatException e) {
						Log.e(BaseFragment.class.getSimpleName(), "cannot parse location");
					}

				}
				// Each marker drew on its own copy, so the shared decoded icon can be recycled
				// once the loop ends.
				bmp.recycle();
			}
		}).start();
	}

	/**
	 * doDBCall draws the thumbnail onto a copy of markerBitmap and stores the result as the icon
	 * in the marker's options. onPostExecute hides the old marker and adds a new one from those
	 * options. The image is scaled to a square half the marker's height; for an 80 px marker that
	 * is 40x40 at x = (width - 40) / 2, marker_logo_padding from the top. Any failure while
	 * loading or drawing leaves the options unchanged.
	 */
	private void downloadImages(final Marker marker, final String imageUrl) {
		new DataLoader() {

			@Override
			public Object doDBCall() {
				// Returns null once onDetach has run, because markerBitmap is null from then on.
				if (getActivity() == null || markerBitmap == null) {
					return null;
				}
				Bitmap bmp;
				try {
					bmp = markerBitmap.copy(Bitmap.Config.ARGB_8888, true);
				} catch (Exception e) {
					return null;
				}

				Canvas canvas = new Canvas(bmp);
				Paint color = new Paint();
				try {
					Bitmap bmImg = Bitmap.createScaledBitmap(
							ImageLoader.getInstance(getActivity()).getBitmap(imageUrl, bmp.getHeight() / 2, bmp.getHeight() / 2), bmp.getHeight() / 2,
							bmp.getHeight() / 2, true);
					bmImg = CoreUtils.getCroppedBitmap(bmImg);
					canvas.drawBitmap(bmImg, (bmp.getWidth() - bmImg.getWidth()) / 2, getResources().getDimension(R.dimen.marker_logo_padding), color);
					MarkerOptions option = markerOptionsMapping.get(marker);
					option.icon(BitmapDescriptorFactory.fromBitmap(bmp));
					bmImg.recycle();
				} catch (Exception e) {
				}
				return bmp;
			}

			@Override
			protected void onPostExecute(Object result) {
				// An empty mapping means clearMarkerMap has run since, so nothing is added again.
				if (getActivity() != null && mMap != null && markerOptionsMapping.size() > 0) {
					marker.setVisible(false);
					if (markerOptionsMapping.get(marker) != null) {
						mMap.addMarker(markerOptionsMapping.get(marker));
					}
				}
				// The icon was already turned into a descriptor by fromBitmap, so the returned
				// copy is recycled here.
				if (result instanceof Bitmap) {
					((Bitmap) result).recycle();
				}
			}

		}.execute();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hideSoftInput();
	}

	/**
	 * Ignored until mMap exists.
	 */
	public void setMapCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
		if (mMap != null) {
			mMap.setOnCameraChangeListener(listener);
		}
	}

	public void addMarkersOnMap(List<Merchant> merchants) {
		// Draws merchants only while the fragment is added, unlike the unchecked showMarker().
		if (isAdded()) {
			showMarker(merchants);
		}
	}

	/**
	 * Returns true when there is no previous center, when the center moved at least
	 * maxCameraPositionChange pixels on screen, or when the zoom changed. With the last center at
	 * (100,100), the new one at (130,140) and a threshold of 60, the distance is 50, so the result
	 * is false unless the zoom differs.
	 */
	public boolean positionChanged(CameraPosition cameraPosition) {
		LatLng center = cameraPosition.target;
		if (lastCenter != null && center != null) {
			Point oldPoint = mMap.getProjection().toScreenLocation(lastCenter);
			Point newPoint = mMap.getProjection().toScreenLocation(center);
			float dist = (float) Math.sqrt(Math.pow(oldPoint.x - newPoint.x, 2) + Math.pow(oldPoint.y - newPoint.y, 2));
			if (!(dist < maxCameraPositionChange) || oldCameraZoom != mMap.getCameraPosition().zoom) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	public void loadClusterMarker(CameraPosition cameraPosition, List<String> merchantTypeIds) {

		if (mMap == null) {
			return;
		}

		// Padding is zeroed before the visible region is read and set back to topPadding when the
		// request succeeds or fails.
		mMap.setPadding(0, 0, 0, 0);
		VisibleRegion visibleRegion = mMap.getProjection().getVisibleRegion();
		if (visibleRegion == null || !positionChanged(cameraPosition)) {
			return;
		}
		LatLng center = cameraPosition.target;
		// The new center and zoom are recorded before the request; the error listener clears
		// lastCenter so the next call asks again.
		lastCenter = center;
		oldCameraZoom = mMap.getCameraPosition().zoom;

		// US symbols force a dot decimal separator, and the pattern keeps at most six decimals
		// with no trailing zeros: 52.3702157 becomes "52.370216" and 4.9 stays "4.9".
		DecimalFormat df = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));
		String bottomLeft = df.format(visibleRegion.nearLeft.latitude) + "," + df.format(visibleRegion.nearLeft.longitude);
		String topRight = df.format(visibleRegion.farRight.latitude) + "," + df.format(visibleRegion.farRight.longitude);

		ApiManager.getInstance().getMerchantDAO()
				.getClusterMerchant(topRight, bottomLeft, null, merchantTypeIds, new Response.Listener<MerchantClusterResponse>() {

					@Override
					public void onResponse(MerchantClusterResponse response) {

						if (!isAdded() || !isResumed()) {
							return;
						}

						// Kept so that updateClusterMarker() can redraw from the last response.
						merchantClusterResponse = response;
						updateClusterMarker();
						mMap.setPadding(0, topPadding, 0, 0);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						lastCenter = null;
						if (isAdded() && mMap != null) {
							mMap.setPadding(0, topPadding, 0, 0);
						}
					}
				}, getActivity());
	}

	/**
	 * Does nothing until a response has arrived. It then clears the lookups and all map markers,
	 * redraws merchants and clusters, and adds the location marker back without tap-to-move.
	 */
	public void updateClusterMarker() {

		if (merchantClusterResponse != null) {
			clearMarkerMap();
			mMap.clear();
			if (merchantClusterResponse.getMerchants() != null) {
				addMarkersOnMap(merchantClusterResponse.getMerchants());
			}
			if (merchantClusterResponse.getClusters() != null) {
				addClusterMarker(merchantClusterResponse.getClusters());
			}
			updateCurrentLocation(false);
		}

	}

}
