/*
 * Answers requests from a paired wearable. Each incoming message path is mapped to a handler,
 * which first makes sure the Google API client is connected. The handler then queries the parking
 * backend through ApiManager, or the local login state, and replies by serializing a result object
 * and sending it under a reply path to every connected node. Creating, paying, stopping and
 * extending a session chain backend calls; an extension feeds its returned session into the
 * payment path, which places a wallet order. The licensePlates field is shared state: user-details
 * responses fill it, and the main content and plate replies read it.
 */
package com.mividex.parking.wearable;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.mividex.constansts.Utils;
import com.mividex.constansts.models.CreateParkingModel;
import com.mividex.constansts.models.ExtendParkingModel;
import com.mividex.constansts.models.LocationModel;
import com.mividex.constansts.models.MainContentModel;
import com.mividex.core.api.dao.ApiManager;
import com.mividex.core.api.model.LicensePlate;
import com.mividex.core.api.model.ParkingCheckout;
import com.mividex.core.api.model.ParkingSession;
import com.mividex.core.api.model.ParkingSessionResponse;
import com.mividex.core.api.model.User;
import com.mividex.core.utils.CoreDateUtils;
import com.mividex.parking.utils.ParkingUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOPrice;
import nl.mividex.lib.paymentprovider.v2.minitix.MOWalletTransaction;

public class ParkingWearService extends WearableListenerService {
    /**
     * Built and connected in onCreate and disconnected in onDestroy. It serves the fused location
     * lookups and the node and message calls in sendToNodes, and checkGoogleApiClientConnection
     * reconnects it on demand.
     */
    GoogleApiClient mGoogleApiClient;

    /**
     * Holds the plate list from the last user-details response that carried any plates. It starts
     * empty and is replaced only when a response has at least one plate, so an empty or failed
     * response never clears plates stored earlier.
     */
    private List<LicensePlate> licensePlates = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();


        // The Wearable API is needed because replies go to wearable nodes, and the location API
        // because main content and location replies read the device's last known position.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addApi(LocationServices.API)
                .build();



        // connect() returns before the connection is made. Handlers that run before it completes
        // fall back to the blocking connect in checkGoogleApiClientConnection.
        mGoogleApiClient.connect();

    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Paths are compared case-insensitively, and an unknown path is ignored with no reply. For
        // paths that carry data, the payload is deserialized and cast to the expected model. An
        // IOException or ClassNotFoundException is only logged, so the wearable gets no answer.
        if(messageEvent.getPath().equalsIgnoreCase("/session_status")) {
            handleSessionMessage();
        } else if(messageEvent.getPath().equalsIgnoreCase("/parking_status")) {
            handleParkingMessage();
        } else if(messageEvent.getPath().equalsIgnoreCase("/parking_status/create")) {
            try {
                CreateParkingModel createParkingModel = (CreateParkingModel) Utils.deserialize(messageEvent.getData());
                handleCreateParkingMessage(createParkingModel);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if(messageEvent.getPath().equalsIgnoreCase("/main_content")) {
            handleGetMainContent();
        } else if(messageEvent.getPath().equalsIgnoreCase("/license_plates")) {
            handleGetLicensePlates();
        } else if(messageEvent.getPath().equalsIgnoreCase("/locations")) {
            handleGetLocations();
        } else if(messageEvent.getPath().equalsIgnoreCase("/parking_status/pay")) {
            try {
                ParkingSession parkingSession = (ParkingSession) Utils.deserialize(messageEvent.getData());
                handlePayParkingMessage(parkingSession);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if(messageEvent.getPath().equalsIgnoreCase("/parking_status/stop")) {
            try {
                ParkingSession parkingSession = (ParkingSession) Utils.deserialize(messageEvent.getData());
                handleStopParkingMessage(parkingSession);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else if(messageEvent.getPath().equalsIgnoreCase("/parking_status/extend")) {
            try {
                ExtendParkingModel extendParkingModel = (ExtendParkingModel) Utils.deserialize(messageEvent.getData());
                handleExtendParkingMessage(extendParkingModel);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleParkingMessage() {
        if(checkGoogleApiClientConnection()) {
            sendParkingResponse();
        }
    }

    private void sendParkingResponse() {
        // Sends whatever the backend returns as the current session under /parking_status/send. An
        // error produces no reply.
        ApiManager.getInstance().getParkingSessionDAO().getParkingCurrentSession(new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession response) {
                // A null session is still sent here; sendMessage turns it into an empty payload.
                sendMessage("/parking_status/send", response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, this);
    }

    private void handleSessionMessage() {
        if(checkGoogleApiClientConnection()) {
            sendSessionResponse();
        }
    }

    private void sendSessionResponse() {
        // Validity is carried only by the reply path, so both replies go out with an empty
        // payload.
        boolean validSession = MyOrder.getInstance().isValidLogin();
        if(validSession) {
            sendMessage("/session_status/valid");
        } else {
            sendMessage("/session_status/invalid");
        }
    }

    private void handleCreateParkingMessage(CreateParkingModel createParkingModel) {
        if(checkGoogleApiClientConnection()) {
            sendCreateParkingResponse(createParkingModel);
        }
    }

    private void sendCreateParkingResponse(CreateParkingModel createParkingModel) {
        // getEndtime is used as a duration in milliseconds added to now. For example, 3,600,000 at
        // 12:00 gives 13:00, which CoreDateUtils.getTime formats for the price lookup.
        long endTimeInMillis = createParkingModel.getEndtime() + CoreDateUtils.getCurrentCalendar().getTimeInMillis();
        String endTime = CoreDateUtils.getTime(endTimeInMillis);

        // Refreshes licensePlates in the background; the price request below does not wait for it.
        getUserDetails();
        ApiManager.getInstance().getParkingSessionDAO().getParkingPriceByLocation(createParkingModel.getLatitude(), createParkingModel.getLongitude(), endTime, new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession response) {
                // The priced session is forwarded only when it is non-null. A null response or an
                // error leaves the wearable without a reply.
                if(response != null) {
                    sendMessage("/parking_status/create", response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, this);
    }

    private void handleGetMainContent() {
        if(checkGoogleApiClientConnection()) {
            // The user-details request completes asynchronously, so the plate that
            // sendGetMainContentResponse reads comes from an earlier response, if there was one.
            getUserDetails();
            sendGetMainContentResponse();
        }
    }

    private void getUserDetails() {
        ApiManager.getInstance().getAuthDAO().getUserDetails(new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                if(response != null &&  response.getLicensePlates() != null && response.getLicensePlates().size() > 0) {
                    // The list is stored by reference and replaces the previous list entirely.
                    licensePlates = response.getLicensePlates();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, this);
    }


    private void sendGetMainContentResponse() {

        final MainContentModel mainContentModel = new MainContentModel();
        // Only the first stored plate is sent. With no stored plates, the model goes out without a
        // plate.
        if(licensePlates.size() > 0) {
            LicensePlate licensePlate = licensePlates.get(0);
            mainContentModel.setPlate(licensePlate.getLicensePlate());
        }

        // With no last known location, the method returns and no main content reply is sent at
        // all.
        final Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location == null) {
            return;
        }

        ApiManager.getInstance().getParkingSessionDAO().getParkingPoints(location.getLatitude(), location.getLongitude(), new Response.Listener<ParkingSessionResponse>() {
            @Override
            public void onResponse(ParkingSessionResponse response) {
                List<ParkingSession> parkingList = response.getSessions();

                // The address of the first parking point near the device is paired with the
                // device's own coordinates. An empty list or a blank address means nothing is
                // sent.
                if (parkingList != null && parkingList.size() > 0) {
                    ParkingSession parking = parkingList.get(0);
                    if (!TextUtils.isEmpty(parking.getAddress())) {
                        LocationModel locationModel = new LocationModel();
                        locationModel.setAddress(parking.getAddress());
                        locationModel.setGpsLocation(true);
                        locationModel.setLatitude(location.getLatitude());
                        locationModel.setLongitude(location.getLongitude());
                        mainContentModel.setLocation(locationModel);
                        sendMessage("/main_content", mainContentModel);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, this);
    }

    private void handleGetLicensePlates() {
        if(checkGoogleApiClientConnection()) {
            sendGetLicensePlatesResponse();
        }
    }

    private void sendGetLicensePlatesResponse() {

        // Copying into a HashSet drops plates that are equal under LicensePlate's equals and
        // hashCode and sends a serializable collection. The list order is not kept.
        HashSet<LicensePlate> licensePlatesSet = new HashSet<>(licensePlates);

        sendMessage("/license_plates", licensePlatesSet);
    }


    private void handleGetLocations() {
        if(checkGoogleApiClientConnection()) {
            sendGetLocationsResponse();
        }
    }

    private void sendGetLocationsResponse() {

        // With no last known location, the wearable gets no locations reply.
        final Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location == null) {
            return;
        }
        ApiManager.getInstance().getParkingSessionDAO().getParkingPoints(location.getLatitude(), location.getLongitude(), new Response.Listener<ParkingSessionResponse>() {
            @Override
            public void onResponse(ParkingSessionResponse response) {
                if (response == null) {
                    return;
                }

                List<ParkingSession> parkingList = response.getSessions();

                if (parkingList != null && parkingList.size() > 0) {
                    ParkingSession parking = parkingList.get(0);
                    if (!TextUtils.isEmpty(parking.getAddress())) {
                        LocationModel locationModel = new LocationModel();
                        locationModel.setAddress(parking.getAddress());
                        locationModel.setGpsLocation(true);
                        locationModel.setLatitude(location.getLatitude());
                        locationModel.setLongitude(location.getLongitude());


                        // models[0] is always the current GPS location. The latest stored parking
                        // point, when ParkingUtils returns one, becomes a second entry.
                        final LocationModel[] models;
                        LocationModel lastParkingLocation = ParkingUtils.getLatestParkingPoint(ParkingWearService.this);

                        if(lastParkingLocation != null) {
                            models = new LocationModel[]{locationModel, lastParkingLocation};
                        } else {
                            models = new LocationModel[]{locationModel};
                        }

                        // getBitmap returns the image directly, so the map is fetched in
                        // doInBackground. onPostExecute then sends the array once the image bytes
                        // are set.
                        AsyncTask asyncTask = new AsyncTask() {
                            private Bitmap bitmap;
                            @Override
                            protected Object doInBackground(Object[] params) {
                                //Create Map request


                                int mapWidth = 300;
                                int mapHeight = 120;

                                // The static map is centred on the device location at zoom 13, and
                                // its size, 300 by 120 pixels, matches the size passed to the
                                // image loader.
                                final String url = "http://maps.googleapis.com/maps/api/staticmap?center=" + location.getLatitude() + "," + location.getLongitude() + "&zoom=13&size="+mapWidth+"x"+mapHeight+"&maptype=roadmap&sensor=true";

                                bitmap = ImageLoader.getInstance(ParkingWearService.this).getBitmap(url, mapWidth, mapHeight);

                                // Only the GPS entry gets a map, encoded as full-quality JPEG. If
                                // the load fails, the entry gets an empty array, so its image is
                                // never null.
                                if (bitmap != null) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                    byte[] byteArray = stream.toByteArray();
                                    models[0].setImageMap(byteArray);
                                } else {
                                    models[0].setImageMap(new byte[0]);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                super.onPostExecute(o);
                                // The array is serialized as a whole, so with a stored parking
                                // point the wearable receives two entries, otherwise one.
                                sendMessage("/locations", models);
                            }
                        };
                        asyncTask.execute();
                    }
        }
    }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, this);
    }

    private void handlePayParkingMessage(ParkingSession parkingSession) {
        if(checkGoogleApiClientConnection()) {
            sendPayParkingResponse(parkingSession);
        }
    }

    private void sendPayParkingResponse(final ParkingSession parkingSession) {
        // A null session is ignored. The amount charged is the parking price plus the transaction
        // price, in the parking price's currency: a price of 250 and a transaction price of 35
        // give an order of 285. The order has an empty item list.
        if (parkingSession != null) {
            final MOOrder moOrder = new MOOrder();
            MOPrice totalPrice = new MOPrice();
            totalPrice.setAmount(parkingSession.getPrice().getAmount() + parkingSession.getTransactionPrice().getAmount());
            totalPrice.setCurrency(parkingSession.getPrice().getCurrency());
            moOrder.setPrice(totalPrice);
            moOrder.setItems(new ArrayList<>());

            // startParking returns a checkout whose order id becomes the order id. The session id
            // is kept as the external order id, and a Wallet transaction then places the order.
            ApiManager.getInstance().getParkingSessionDAO().startParking(parkingSession.getId(), parkingSession.getLicensePlate(), new Response.Listener<ParkingCheckout>() {
                @Override
                public void onResponse(ParkingCheckout response) {
                    moOrder.setId(response.getOrderId());
                    moOrder.setExternalOrderId(parkingSession.getId());
                    // The transaction made for the "Wallet" provider is cast to
                    // MOWalletTransaction, because placeOrder is called on that type.
                    MOWalletTransaction moTransaction = (MOWalletTransaction) MyOrder.getInstance().newTransactionForProvider("Wallet");
                    startTransaction(moTransaction, moOrder);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, this);

        }
    }

    private void handleStopParkingMessage(ParkingSession parkingSession) {
        if(checkGoogleApiClientConnection()) {
            sendStopParkingResponse(parkingSession);
        }
    }

    private void sendStopParkingResponse(final ParkingSession parkingSession) {
        // Only after the backend confirms the stop is the session's local alarm notification
        // removed and the wearable told. An error leaves both as they were.
        ApiManager.getInstance().getParkingSessionDAO().stopParkingSession(parkingSession.getId(), new Response.Listener<ParkingSession>() {
            @Override
            public void onResponse(ParkingSession response) {
                // Uses the id from the request, not from the response, to find the notification.
                ParkingUtils.deleteParkingAlarmNotification(parkingSession.getId(), ParkingWearService.this);
                sendMessage("/parking_status/stop");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, this);

    }

    private void handleExtendParkingMessage(ExtendParkingModel extendParkingModel) {
        if(checkGoogleApiClientConnection()) {
            sendExtendParkingResponse(extendParkingModel);
        }
    }

    private void sendExtendParkingResponse(final ExtendParkingModel extendParkingModel) {
        long currentTimeInMillis = CoreDateUtils.getCurrentCalendar().getTimeInMillis();
        // As with creation, the new end is now plus getEndtime milliseconds. It is counted from
        // the current time, not from the session's previous end time.
        long endTimeInMillis =  currentTimeInMillis + extendParkingModel.getEndtime();
        String endtime = CoreDateUtils.getTime(endTimeInMillis);

        ApiManager.getInstance().getParkingSessionDAO().extendParkingSessionTime(extendParkingModel.getParkingSessionId(), endtime
                , new Response.Listener<ParkingSession>() {
                    @Override
                    public void onResponse(ParkingSession response) {
                        if(response != null) {
                            // sendPayParkingResponse passes getLicensePlate to startParking, so
                            // the plate from the request is set on the returned session before
                            // payment.
                            response.setLicensePlate(extendParkingModel.getParkingLicense());
                            sendPayParkingResponse(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, this);
    }

    private void startTransaction(MOWalletTransaction moTransaction, MOOrder moOrder) {
        moTransaction.placeOrder(moOrder,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // Success is reported with an empty payload. A failed order sends nothing.
                        sendMessage("/parking_status/pay");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, this);
    }



    /**
     * Returns true at once when the client is already connected. Otherwise it waits up to 30
     * seconds for a blocking connect and returns false if that fails, and every caller then drops
     * the request. Blocking is allowed here because WearableListenerService delivers
     * onMessageReceived off the main thread.
     */
    private boolean checkGoogleApiClientConnection() {
        if (!mGoogleApiClient.isConnected()) {
            ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(30, TimeUnit.SECONDS);
            if (!connectionResult.isSuccess()) return false;
        }
        return true;
    }

    private void sendMessage(String path) {
        sendMessage(path, null);
    }

    private void sendMessage(String path, Object object) {
        // A null object and a failed serialization, including an Error, both produce an empty
        // payload, so the receiver sees the same bytes as for a reply that never had a body.
        byte[] bytes = new byte[0];
        if(object != null) {
            try {
                bytes = Utils.serialize(object);
            } catch (Exception e) {
                bytes = new byte[0];
            } catch (Error error) {
                bytes = new byte[0];
            }
        }
        sendToNodes(path, bytes);
    }

    /**
     * Looks up the connected nodes asynchronously and sends the same path and bytes to each one.
     * With no connected nodes, nothing is sent. Per-node send results are received but not retried
     * or passed on, and an exception from the lookup is only logged.
     */
    private void sendToNodes(final String path, final byte[] bytes) {
        final HashSet<String> results = new HashSet<>();
        try {
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                    for (Node node : getConnectedNodesResult.getNodes()) {
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, bytes).setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                            @Override
                            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                if (!sendMessageResult.getStatus().isSuccess()) {

                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
