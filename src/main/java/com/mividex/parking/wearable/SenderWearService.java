/*
 * Pushes parking events to connected wearable nodes from an IntentService. Static helpers start
 * the service with one of three actions. onHandleIntent runs on the worker thread: it blocks to
 * connect the Google API client, maps the action to a message path, sends an empty-payload message
 * to each connected node and then disconnects. Intents are handled one at a time, each with its
 * own connect and disconnect.
 */
package com.mividex.parking.wearable;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

public class SenderWearService extends IntentService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    private static final String ACTION_PARKING_STARTED = "com.mividex.action.PARKING_STARTED";
    private static final String ACTION_PARKING_STOPPED = "com.mividex.action.PARKING_STOPPED";
    private static final String ACTION_NOTIFY = "com.mividex.action.NOTIFY";

    /**
     * Upper bound, in seconds, for the blocking connect in onHandleIntent.
     */
    private static final long CONNECTION_TIME_OUT_S = 30;
    private GoogleApiClient mGoogleApiClient;



    /**
     * Callers only trigger an event: the intent carries the action and no data, and the wearable
     * message payload is empty.
     */
    public static void startActionsParkingStarted(Context context) {
        Intent intent = new Intent(context, SenderWearService.class);
        intent.setAction(ACTION_PARKING_STARTED);
        context.startService(intent);
    }

    public static void startActionsParkingStopped(Context context) {
        Intent intent = new Intent(context, SenderWearService.class);
        intent.setAction(ACTION_PARKING_STOPPED);
        context.startService(intent);
    }

    public static void startActionsNotify(Context context) {
        Intent intent = new Intent(context, SenderWearService.class);
        intent.setAction(ACTION_NOTIFY);
        context.startService(intent);
    }

    public SenderWearService() {
        super("StartSenderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create a GoogleApiClient instance
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // If the connect times out or fails, the action is skipped, but disconnect still runs, so
        // the client is closed again after each intent. Actions other than the three known ones
        // connect and disconnect without sending anything.
        if (intent != null) {
            // Connect to the GoogleApiClient
            mGoogleApiClient.blockingConnect(CONNECTION_TIME_OUT_S,TimeUnit.SECONDS);
            if (mGoogleApiClient.isConnected()) {
                final String action = intent.getAction();
                if(ACTION_PARKING_STARTED.equalsIgnoreCase(action)) {
                    handleActionParkingStarted();
                }else if(ACTION_PARKING_STOPPED.equalsIgnoreCase(action)) {
                    handleActionParkingStopped();
                } else  if(ACTION_NOTIFY.equalsIgnoreCase(action)){
                    handleActionNotify();
                }
            }
            // Close the connection once you're done transferring data
            mGoogleApiClient.disconnect();
        }
    }

    private void handleActionParkingStarted() {
        Collection<String> nodes = getNodes();
        for (String node: nodes) {
            sendMessage(node, "/parking/started");
        }
    }

    private void handleActionParkingStopped() {
        Collection<String> nodes = getNodes();
        for (String node: nodes) {
            sendMessage(node, "/parking/stopped");
        }
    }

    private void handleActionNotify() {
        Collection<String> nodes = getNodes();
        for (String node: nodes) {
            sendMessage(node, "/notify");
        }
    }

    /**
     * await blocks until the send completes, which is allowed on the IntentService worker thread.
     * A failed send is not acted on.
     */
    private void sendMessage(String node, String path, byte[] payload) {
        MessageApi.SendMessageResult sendMessageResult =
                Wearable.MessageApi.sendMessage(mGoogleApiClient, node, path, payload).await();
        if (!sendMessageResult.getStatus().isSuccess()) {}
    }

    private void sendMessage(String node, String path) {
       sendMessage(node, path, new byte[0]);
    }

    /**
     * Collects the ids of connected nodes synchronously; the set keeps each id once. An empty
     * result means no messages go out.
     */
    private Collection<String> getNodes() {
        HashSet<String> results = new HashSet<String>();

        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
        for (Node node : nodes.getNodes()) {
            results.add(node.getId());
        }

        return results;
    }

    /**
     * The connection is driven by blockingConnect in onHandleIntent, so these callbacks take no
     * action.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
