/*
 * Handles Wear data-layer events, messages, peer changes and file channels, and stores or relays
 * their contents through AppUtils. Data items on "/testpic" and "/newwebpage" are handled only
 * while the phone is linked. Each incoming message first updates the connected flags. It is then
 * cut at its "$" counter suffix and dispatched by content, and anything unmatched is stored as a
 * MessageInfo. Outgoing messages go to the node that sent the last received message; they carry a
 * running counter and are skipped when they repeat the last successfully sent text. Files from
 * channels are received only when their canonical target lies inside the chosen base directory.
 */
package com.velvenex.face.smartwearapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Channel;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.velvenex.face.link.message.MessageInfo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class DataLayerListenerService extends WearableListenerService {
	/**
	 * Set in onCreate and passed to nearly every AppUtils call, so the handlers depend on onCreate
	 * having run first.
	 */
	public static Context instance;
	File faceFile;
	String filePath;

	/**
	 * Saving a sent message needs both this flag and the sync setting to be true.
	 */
	Boolean storeMessages=true;
	Boolean debugEnabled=false;
	private String tag = "DataLayerListenerService";
	Node connectedPeer;

	private GoogleApiClient apiClient;
	private String sourceNodeId;
	/**
	 * Appended after "$" to each outgoing message and advanced once per actual send; it starts at
	 * zero again with each new service instance.
	 */
	int messageCounter=0;

	@Override
	public void onCreate() {
		super.onCreate();
		// connect() only starts connecting; sendMessage and receiveFile later use this same
		// client.
		apiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API).build();
		apiClient.connect();

		instance = this;
		Log.d("DataLayerSample", "onDataChanged: " +

				"WearableListenerService");

		AppUtils.log(instance, tag, "DataLayerListenerService", "launcherwear");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.log(instance, tag, "DataLayerListenerService", "onDestroy");
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {

		AppUtils.log(instance, tag, "onDataChanged", "onDataChanged");

		for (Iterator iterator = dataEvents.iterator(); iterator.hasNext();) {
			DataEvent event = (DataEvent) iterator.next();
			// Only changed items are read; deleted items are ignored.
			if (event.getType() == DataEvent.TYPE_CHANGED) {
				DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

				String path = event.getDataItem().getUri().getPath();

				// While no phone is linked, changed items are dropped without being handled.
				if (AppUtils.isPhoneLinked(instance)) {

					// Paths are compared without regard to case, and both checks run independently
					// for each event.
					if (path.equalsIgnoreCase("/testpic")) {
						handleTestPicture(dataMap);
					}

					if (path.equalsIgnoreCase("/newwebpage")) {
						handleWebpage(dataMap);
					}
				}
			}

		}

	}

	private void handleWebpage(DataMap dataMap) {
		String webpage = dataMap.getString("webpage");
		AppUtils.logValue(instance, tag, "webpage.length()", webpage.length());
		// The page text is passed with two string resource ids that AppUtils uses to store it.
		AppUtils.saveWebpage(instance,webpage, R.string.webpage, R.string.webcache);
		AppUtils.log(instance, tag, "webpagex", webpage);
	}

	private void handleTestPicture(DataMap dataMap) {
		String title = dataMap.getString("titre");
		AppUtils.log(instance, tag, "title", title);
		byte[] bg = dataMap.getByteArray("BACKGROUND_IMAGE");

		// The whole byte array is decoded as one image and always saved under the same
		// "/sws/test.jpg" name, so each new picture replaces the last.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bg, 0, bg.length);
		AppUtils.logValue(instance, tag, "bitmap.getHeight()", bitmap.getHeight());
		AppUtils.saveBitmap(bitmap, "/sws/"+"test.jpg");

	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		AppUtils.debugLog(tag, "onMessageReceived00", "onMessageReceived");

		// The flags are only written on a change; notifyUpdate(4, 0) fires only when "isconnected"
		// goes from false to true and sync is enabled.
		if (!AppUtils.getFlag("isWatchConnected", false)) {
			AppUtils.setFlag("isWatchConnected", true);
		}
		if (!AppUtils.getBoolSetting(instance, "isconnected", false)) {
			AppUtils.setBoolSetting(instance, "isconnected", true);
			if (AppUtils.isSyncEnabled(instance)) {
				AppUtils.notifyUpdate(instance, 4, 0);
			}
		}
		// Remembered so that sendMessage replies to the node that last sent a message.
		sourceNodeId = messageEvent.getSourceNodeId();

		// The message text is read from the path; the payload bytes are not used.
		handleMessage(messageEvent.getPath());
		if(messageEvent.getPath().equals("/start-activity")){
			AppUtils.log(this, tag, "onMessageReceived", "onMessageReceived");
		}

	}

	@Override
	public void onPeerConnected(Node peer) {
		super.onPeerConnected(peer);
		connectedPeer = peer;

		AppUtils.debugLog("connectionstate", "onPeerConnected", "onPeerConnected");
		AppUtils.debugLogValue("connectionstate", "onPeerConnected isNearby", peer.isNearby());
		AppUtils.setFlag("isNearby", peer.isNearby());
		AppUtils.setFlag("isWatchConnected", true);

		Log.e("DataLayerSample", "onPeerConnected: ");
		String name = peer.getDisplayName();
		String id = peer.getId();
		// Unlike onMessageReceived, a peer connection always sends notifyUpdate, whether or not
		// sync is enabled.
		AppUtils.setBoolSetting(instance, "isconnected", true);
		AppUtils.notifyUpdate(instance, 4, 0);

		AppUtils.log(this, tag, "Connected peer name & ID: ", id + "|" + name);
	}

	@Override
	public void onPeerDisconnected(Node peer){
		super.onPeerDisconnected(peer);
		AppUtils.debugLog("connectionstate", "onPeerDisconnected", "onPeerDisconnected");
		AppUtils.setFlag("isWatchConnected", false);
		String name = peer.getDisplayName();
		String id = peer.getId();
		// On disconnect, the update is sent only when sync is enabled.
		AppUtils.setBoolSetting(instance, "isconnected", false);
		if (AppUtils.isSyncEnabled(instance)) {
			AppUtils.notifyUpdate(instance, 4, 0);
		}

		AppUtils.log(this, tag, "DisConnected peer name & ID: ", id + "|" + name);
	}

	/**
	 * Checks are made in this order: "/start", "ok", "curpref", "updatehotzone"; anything else is
	 * stored as a MessageInfo.
	 */
	private void handleMessage(String rawMessage) {
		String message;
		// drop the "$" counter suffix added by the sender
		int pos=rawMessage.indexOf("$");
		// Only the text before the first "$" is kept, e.g. "ok$12" becomes "ok"; text that itself
		// contains a "$" is cut there too.
		if(pos!=-1){
			message=rawMessage.substring(0, pos);
		}else{
			message=rawMessage;
		}

		// Logs are capped at 499 characters.
		if (message.length() < 500) {
			AppUtils.log(instance, tag,"received message",message);
		} else {
			AppUtils.log(instance, tag,"received message",message.substring(0,499));
		}
		if(AppUtils.isSyncEnabled(instance)) {
			AppUtils.saveLastMessage(instance, message);
		}

		// "/start" always answers "ok". When linked, it also records the start and, if
		// "firstwearrun" is set, sends "remoteallApp/" plus the app name. When not linked, it
		// sends the FirstLaunch "init" intent until "firstlaunchdone" is set.
		if (message.equals("/start")) {

			if (AppUtils.isPhoneLinked(instance)) {

				AppUtils.sendToWatch(instance, "ok");
				AppUtils.log(instance, tag, "SendSMStoLinked", "ok");
				AppUtils.recordWearStart(instance);

				if (AppUtils.getBoolSetting(instance, "firstwearrun",
						false)) {
					AppUtils.sendToWatch(instance, "remoteall" + "App/"
							+ AppUtils.getAppName(instance));

				}

			} else {

				AppUtils.sendToWatch(instance,"ok");
				if (!AppUtils.getBoolSetting(instance,
						"firstlaunchdone", false)) {
					AppUtils.sendIntent(instance,
							"FirstLaunch", "Message",
							"init");
				}

			}
			return;
		}
		// Plain acknowledgements are consumed and never stored.
		if(message.equals("ok")){
			return;
		}

		if(message.startsWith("curpref")){
			// substring(8) skips the 7-letter "curpref" and one separator, e.g. "curpref:abc"
			// saves "abc"; this expects at least one character after the prefix.
			AppUtils.savePreference(instance, message.substring(8));
			return;

		}
		// Any message with this prefix just asks the overlay service to refresh.
		if(message.startsWith("updatehotzone")){
			AppUtils.sendIntent(instance,
					"AppOverlayService", "Message",
					"update");
			return;

		}
		message.substring(0, Math.max(0, message.length() - 1));

		MessageInfo mi=new MessageInfo(instance,message);

		AppUtils.storeMessage(instance, mi);

	}

	/**
	 * Runs on an AsyncTask background thread. For example, the first "hello" goes out as
	 * "hello$0", and a second "hello" is skipped while "hello" is still the last successful send.
	 * Because "lastsentmessage" is set only in the success callback, a quick repeat sent before
	 * that callback arrives can still go out.
	 */
	public void sendMessage(final String message) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				String lastSentMessage=AppUtils.getStringSetting(instance,"lastsentmessage", "");

				if(!lastSentMessage.equals(message)) {
					final String numberedMessage = message+"$"+messageCounter;

					messageCounter++;
					if ((AppUtils.isSyncEnabled(instance))&storeMessages) {
						AppUtils.saveSentMessage(instance, message);
					}
					if (message.length() < 500) {
						AppUtils.log(instance, tag, "sendMessage", message);
					} else {
						AppUtils.log(instance, tag, "sendMessage", message
								.substring(0, 499));
					}
					// The text travels as the message path with a null payload, matching how
					// incoming messages are read from their path; it goes to the node of the last
					// received message.
					Wearable.MessageApi.sendMessage(apiClient,
							sourceNodeId, numberedMessage, null).setResultCallback(
							new ResultCallback<MessageApi.SendMessageResult>() {
								@Override
								public void onResult(MessageApi.SendMessageResult sendMessageResult) {
									// Recorded once sent, so a failed send can be retried.
									if (sendMessageResult.getStatus().isSuccess())
										AppUtils.setStringSetting(instance,"lastsentmessage", message);
								}
							});
				}else{
					// Repeats are logged only; nothing is sent and the counter does not advance.
					AppUtils.log(instance, tag, "sendMessage2", "oldmessage");
				}
				return null;
			}
		}.execute();
	}

	/**
	 * The file name is taken from just after the last ".img" in the channel path. For example,
	 * "/x.img/face1.png" gives "img/face1.png", and a path with no ".img" is used whole, since
	 * lastIndexOf returns -1 and substring(0) keeps everything.
	 */
	@Override
	public void onChannelOpened(Channel channel) {
		AppUtils.debugLog(tag, "onChannelOpened", channel.getPath());
		String fullPath = channel.getPath();
		int pos=fullPath.lastIndexOf(".img");
		String path = fullPath.substring(pos+1);

		AppUtils.debugLog(tag, "path", path);
		String facesPath=AppUtils.getResourceString(R.string.facesimagespath);
		String faceFullpath=Environment.getExternalStorageDirectory()
				+ File.separator
				+facesPath
				+ File.separator;
		filePath= new File(faceFullpath) + "/" + path;

		AppUtils.debugLog(tag, "onChannelOpened filename", filePath);

		if(!filePath.equals("")){

			File baseDir;
			// With external storage the file goes under the faces directory; otherwise the name is
			// placed under the app's files directory.
			if(AppUtils.useExternalStorage) {
				faceFile=new File(filePath);
				baseDir=new File(faceFullpath);
			}else{
				faceFile = new File(instance.getFilesDir(), path);
				baseDir=instance.getFilesDir();
			}
			// Names whose canonical path leaves the base directory, such as ones with "..", are
			// not received.
			if(isInsideDir(baseDir, faceFile)) {
				try{
					// If the file already exists, createNewFile leaves it unchanged; an
					// IOException is ignored and receiving is still attempted.
					faceFile.createNewFile();
				}catch(IOException e){}
				// With append set to false, the received data replaces any earlier content of the
				// file.
				channel.receiveFile(apiClient, Uri.fromFile(faceFile), false);
			}else{
				AppUtils.debugLog(tag, "onChannelOpened rejected filename", filePath);
			}
		}

	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The added separator stops a sibling such as
	 * "faces2" from matching "faces", and the base directory itself does not count as inside. If
	 * either path cannot be resolved, the answer is false.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onInputClosed(Channel channel, int closeReason, int appSpecificErrorCode) {
		// filePath is a shared field holding the name from the most recently opened channel.
		AppUtils.debugLog(tag, "onInputClosed", "onInputClosed");
		AppUtils.debugLog(tag, "File received! filename", filePath);

		// The file is complete: the progress dialog asks for the next image.
		AppUtils.logEvent("NewSmartFaceDialog", "nextbitmap");
	}

	/**
	 * Forwards the "Data" extra of any broadcast whose "Message" is "Send" to sendMessage.
	 */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String message = bundle.getString("Message");
			{
				AppUtils.log(context, tag, "BroadcastReceiver", message);

				if (message.equals("Send")) {
					sendMessage(bundle.getString("Data"));

				}

			}
		}
	};

}
