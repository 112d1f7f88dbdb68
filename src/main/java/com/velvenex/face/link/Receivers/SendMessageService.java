/*
 * Phone-side service that relays strings and data items to connected wearable nodes through the
 * Google Play services Wearable API. Other code posts local broadcasts with the action
 * "SendMessageService". messageReceiver dispatches each one to sendMessage, sendTestImage or
 * sendWebPage, while the static sendMessage and sendAsset can also be called directly. The static
 * fields hold shared state: the GoogleApiClient built by connectApi, the remembered peerNode, the
 * message counter and the running flag. sendMessage checks the running flag, so onCreate must run
 * before any message is sent.
 */
package com.velvenex.face.link.Receivers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.velvenex.face.link.model.PairList;
import com.velvenex.face.smartwearapp.PhoneActivity;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SendMessageService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static Context context;
    private static GoogleApiClient googleApiClient;
    private static String logTag = "";
    /**
     * Suffix appended to each outgoing message path. It cycles through 0 to 99 and is only changed
     * while holding the SendMessageService class lock.
     */
    private static int messageCounter = 0;
    private final int defaultMode=0;
    private final int altMode=1;


    Boolean         ready=true;
    private boolean connected = false;
    Boolean busy=false,receiverRegistered=false;

    private static Context service;
    private List<String> pendingMessages;
    /**
     * Id of the first connected node seen by sendAsset. It keeps its old value when a later lookup
     * finds no nodes.
     */
    static String  nodeId;
    /**
     * Filled in by send result callbacks. Once it is set, sendMessageToNodes addresses only this
     * node instead of every connected one.
     */
    private static Node peerNode;
    private Context activityContext;
    /**
     * Set to true at the end of onCreate. Until then sendMessage does nothing.
     */
    public static Boolean running=false;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FaceUtils.logEvent(context,logTag,"SendMessageService","starting");

        // context and service must be assigned before connectApi, because the client builder is
        // given the service and the listeners log through context.
        context = getApplicationContext();
        service = this;
        activityContext = PhoneActivity.activityContext;
        pendingMessages = new ArrayList<String>();


        connectApi();

        // Keeps messageReceiver from being registered twice while this instance is alive.
        if (!receiverRegistered) {

            FaceUtils.logEvent(context,logTag,"SendMessageService","registerReceiver");
            // LocalBroadcastManager delivers only in-process broadcasts, here the ones whose
            // action is "SendMessageService".
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(messageReceiver, new IntentFilter("SendMessageService"));
            receiverRegistered = true;
        } else
            FaceUtils.logEvent(context,logTag,"SendMessageService","already registerReceiver");

        FaceUtils.setFlag(this,"SendMessageServiceOn",true);

        running=true;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FaceUtils.logEvent(context,logTag,"SendMessageService","onStartCommand");


        return START_STICKY;
    }

    public void onDestroy() {
        super.onDestroy();

        FaceUtils.storeFlag(context,"SendMessageServiceRunning",false);
        FaceUtils.setFlag(context,"SendMessageServiceOn",false);
    }

    /**
     * Expected extras: "Message" names the command, "Data" carries the text for "Send", and the
     * optional "sbox" is passed to a new PairList. That PairList instance is not kept. Command
     * values other than the three handled here are ignored.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            String sbox;

            message = intent.getStringExtra("Message");

            sbox = intent.getStringExtra("sbox");

            if (FaceUtils.isNotEmpty(sbox)) {
                new PairList(sbox);
            }



            if (message.equals("Send")) {

                message = intent.getStringExtra("Data");
                // The log shows at most the first 10 characters.
                FaceUtils.logEvent(context,logTag,"Send",message.substring(0, Math.min(10, message.length())));
                sendMessage(message);

            } else if (message.equals("testimage")) {
                sendTestImage();
            } else if (message.equals("sendWebPage")) {
                sendWebPage();
            }

        }

    };

    /**
     * Sends "/start" to every connected node. Each result callback overwrites peerNode, so with
     * several nodes the one whose result arrives last is kept.
     */
    private static void sendStartMessage() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FaceUtils.logEvent(context,logTag,"sendStartMessage","sendStartMessage");


                // await() blocks until the node list arrives, which is why this runs in
                // doInBackground rather than on the main thread.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                for ( final Node node : nodes.getNodes()) {

                    FaceUtils.logEvent(context,logTag,"Node: ",node.getId());

                    Wearable.MessageApi.sendMessage(
                            googleApiClient, node.getId(), "/start", null).setResultCallback(
                            new ResultCallback<MessageApi.SendMessageResult>() {


                                @Override
                                public void onResult(MessageApi.SendMessageResult result) {
                                    FaceUtils.logEvent(context,logTag,"connectDevice","Our callback is done.");
                                    peerNode = node;

                                }
                            });



                }
                return null;
            }
        }.execute();
    }

    /**
     * Replaces the static client with a newly built one on every call. connect() returns before
     * the connection is made, and the start message is queued straight after it.
     */
    private static void connectApi() {
        googleApiClient = new GoogleApiClient.Builder(service)
                .addApi(Wearable.API)
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {

                        // A client that is out of date is detected by matching text in the
                        // result's string form. The flag is stored for other code to read.
                        if (result.toString().contains("SERVICE_VERSION_UPDATE_REQUIRED")) {
                            FaceUtils.showMessage(context, R.string.servicetoupdate);

                            FaceUtils.setFlag(context, "playserviceoutofdate", true);
                        }

                    }
                }).build();
        googleApiClient.connect();

        sendStartMessage();
    }

    /**
     * When no client exists yet, this call only starts the connection, and the message passed in
     * is not sent.
     */
    public static void sendMessage(String message) {


        FaceUtils.logBoolean(logTag,"sendMessage mGoogleApiClient == null", googleApiClient == null);
        FaceUtils.logBoolean(logTag, "sendMessage isrunningl",running);

        if (running) {
            if (googleApiClient == null) {
                connectApi();

            } else {
                sendMessageToNodes(message);

            }
        }

    }

    /**
     * Each call runs on its own AsyncTask. A message is skipped when it equals the last one
     * confirmed as delivered.
     */
    public static void sendMessageToNodes(final String message) {

        try {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Skip a message identical to the last one sent
                    if (FaceUtils.readPref("lastsentmessage").equals(message)) {
                        // The stored value is written once a send succeeded, so a failed send can
                        // be retried.
                        FaceUtils.logEvent(context,logTag,"sendMessage2","oldmessage");
                        return null;
                    } else {

                        // Example: message "color" with counter 7 gives path "color$7". Each task
                        // keeps its own, as sends run in parallel, and the counter moves under a lock.
                        final String sequencedMessage;
                        synchronized (SendMessageService.class) {
                            sequencedMessage = message + "$" + String.valueOf(messageCounter);

                            messageCounter++;

                            // Counter 99 gives the suffix "$99", and the next message uses "$0".
                            if (messageCounter > 99)
                                messageCounter = 0;
                        }

                        FaceUtils.logEventBoolean(context,logTag,"sendMessage3  peerNode = null", peerNode == null);

                        // When no peer is known yet, the message goes to every connected node. The
                        // first successful result sets peerNode, and later calls take the
                        // single-node branch.
                        if (peerNode == null) {
                            FaceUtils.logEvent(context,logTag,"sendMessage3 4","sendMessage3 4");

                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                            for (final Node node : nodes.getNodes()) {
                                Wearable.MessageApi.sendMessage(
                                        googleApiClient, node.getId(), sequencedMessage, null).setResultCallback(
                                        new ResultCallback<MessageApi.SendMessageResult>() {

                                            @Override
                                            public void onResult(MessageApi.SendMessageResult result) {
                                                FaceUtils.logEvent(context,logTag,"connectDevice","sendMessage2 callback is done.");
                                                peerNode = node;
                                                if (result.getStatus().isSuccess())
                                                    FaceUtils.setPref(context, "lastsentmessage", message);

                                            }
                                        });

                            }

                        } else {
                            // The send is issued from a new thread, and its outcome arrives in the
                            // callback below.
                            new Thread(new Runnable() {
                                public void run() {
                                    FaceUtils.logEvent(context,logTag,"sendMessage3 5","sendMessage3 5");
                                    try {


                                        PendingResult<MessageApi.SendMessageResult> pendingResult = Wearable.MessageApi.sendMessage(googleApiClient, peerNode.getId(), sequencedMessage, null);
                                        FaceUtils.logDebug(logTag, "peerNode.getId()", peerNode.getId());

                                        pendingResult.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                                            @Override
                                            public void onResult(MessageApi.SendMessageResult result) {
                                                FaceUtils.logEvent(context,logTag,"sendMessage2",result.getStatus().toString());
                                                com.google.android.gms.common.api.Status status = result.getStatus();
                                                FaceUtils.logDebug(logTag, "Status", status.toString());
                                                FaceUtils.logBoolean(logTag, "!= WearableStatusCodes.SUCCESS", (status.getStatusCode() != com.google.android.gms.wearable.WearableStatusCodes.SUCCESS));
                                                if (status.isSuccess())
                                                    FaceUtils.setPref(context, "lastsentmessage", message);



                                            }
                                        });
                                    } catch (NullPointerException e) {
                                        // If a NullPointerException is caught here, it is logged,
                                        // the message is dropped and lastsentmessage is left
                                        // unchanged.
                                        FaceUtils.logDebug(logTag, "NullPointerException", e.toString());
                                    }

                                }
                            }
                            ).start();
                        }

                        return null;
                    }
                }
            };


            // THREAD_POOL_EXECUTOR lets several sends run at the same time, whereas the default
            // AsyncTask executor would run them one after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        } catch (Exception e) {
            FaceUtils.logDebug(logTag,"sendMessage3 Exception",e.toString());

        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        connected = false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        connected = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        connected = false;
    }

    /**
     * Puts a data item at "/testpic" holding a bitmap compressed to JPEG at quality 50 under
     * "BACKGROUND_IMAGE". The "time" value makes each request differ from the last, so the data
     * layer treats it as changed even when the picture is the same.
     */
    private void sendTestImage(){

        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/testpic");
        putDataMapRequest.getDataMap().putString("titre","here is the pic");
        putDataMapRequest.getDataMap().putLong("time",FaceUtils.timestamp());


        Bitmap bitmap=FaceUtils.loadBitmap(context,"whatsappicone");
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteStream);
        putDataMapRequest.getDataMap().putByteArray(
                "BACKGROUND_IMAGE", byteStream.toByteArray());

        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
        Wearable.DataApi.putDataItem(googleApiClient, putDataRequest).setResultCallback(
                new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult result) {
                        if (!result.getStatus().isSuccess()) {
                            FaceUtils.logEvent(context,logTag,"askWatchForUpdate","echec");

                        } else {
                            FaceUtils.logEvent(context,logTag,"askWatchForUpdate","succes");
                        }
                    }

                });


    }

    /**
     * Publishes the cached page text under "/newwebpage". As with the test image, the timestamp
     * makes repeated sends of the same page count as data changes.
     */
    private void sendWebPage(){

        String web=FaceUtils.readCached(context,R.string.webcache,R.string.webpage);


        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/newwebpage");
        putDataMapRequest.getDataMap().putString("webpage",web);
        putDataMapRequest.getDataMap().putLong("time",FaceUtils.timestamp());

        PutDataRequest putDataRequest = putDataMapRequest.asPutDataRequest();
        Wearable.DataApi.putDataItem(googleApiClient, putDataRequest).setResultCallback(
                new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult result) {
                        if (!result.getStatus().isSuccess()) {
                            FaceUtils.logEvent(context,logTag,"sendWebPage","echec");

                        } else {
                            FaceUtils.logEvent(context,logTag,"sendWebPage","succes");
                        }
                    }

                });

    }

    /**
     * The asset string is used twice: converted to a URI for the file to send, and as the path of
     * the channel opened to the node.
     */
    public static void sendAsset(final String asset){
        final Uri  uri;
        uri= FaceUtils.toUri(asset);

        try {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // A client created here has only started connecting, so the isConnected check
                    // that follows may be false, and then nothing is sent in this call.
                    if (googleApiClient==null)
                        connectApi();

                        // Send the file to the first connected node over a channel
                        if (googleApiClient.isConnected()) {


                            NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
                            List<Node> nodeList = nodes.getNodes();

                            if (nodeList.size() > 0) {
                                nodeId = nodeList.get(0).getId();

                            }

                            if (nodeId != null) {
                                // await() blocks this background thread until the channel result
                                // comes back.
                                Channel channel = Wearable.ChannelApi.openChannel(googleApiClient, nodeId, asset).await().getChannel();
                                // null when the channel could not be opened, e.g. the node just left
                                if (channel != null)
                                    channel.sendFile(googleApiClient, uri);

                            }


                        }

                  return null;
                    }

            };


            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        } catch (Exception e) {
            FaceUtils.logDebug(logTag,"sendMessage3 Exception",e.toString());

        }


    }


}
