/*
 * Checks the messages passing between the devices, under the watch qualifier. The Sent shadow
 * replaces SendMessageService's static sendMessage and sendAsset, so everything sent is recorded
 * in lists instead of leaving the process. instrumentedPackages lets Robolectric apply that shadow
 * to the Receivers package. Tests feed input through StartTest.sends or received, or call services
 * directly, and then filter Sent.messages by message text. channel() builds a Channel whose file
 * targets collect in received. The @Before method clears every static list before each test.
 */
package com.velvenex.face.smartwearapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.Channel;
import com.velvenex.face.link.Receivers.SendMessageService;
import com.velvenex.face.link.message.MessageInfo;
import com.velvenex.face.link.model.BigMessage;
import com.velvenex.face.link.model.FaceElement;
import com.velvenex.face.link.model.PairList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The phone's messages as the watch's DataLayerListenerService receives them, and the phone's
 * progress dialog as the watch's files arrive. What a side sends is read where it reaches
 * SendMessageService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "watch", shadows = WatchMessagesTest.Sent.class, instrumentedPackages = "com.velvenex.face.link.Receivers")
public class WatchMessagesTest {

    /** What reached SendMessageService: texts for the other device, and files. */
    @Implements(SendMessageService.class)
    public static class Sent {
        /**
         * Both lists are static and shared by every test in the JVM, which is why clear() empties
         * them first.
         */
        static List<String> messages = new ArrayList<>();
        static List<String> assets = new ArrayList<>();

        @Implementation
        protected static void sendMessage(String message) {
            messages.add(message);
        }

        @Implementation
        protected static void sendAsset(String asset) {
            assets.add(asset);
        }

        /**
         * Parses every recorded message with MessageInfo and returns, in the order sent, the data
         * of those whose text equals the argument; the result is empty when none match. For
         * example, one StartWear yields a list of size 1 for "WearInstalled".
         */
        static List<String> texts(String text) {
            List<String> data = new ArrayList<>();
            for (String message : messages) {
                MessageInfo info = new MessageInfo(MyApp.appContext, message);
                if (text.equals(info.getText())) {
                    data.add(info.getData());
                }
            }
            return data;
        }
    }

    @Before
    public void clear() throws Exception {
        Sent.messages.clear();
        Sent.assets.clear();
        received.clear();
        StartTest.clearLocalBroadcasts();
    }

    @Test
    public void startWearIsAnsweredThenTheServicesStart() {
        // The first StartWear must be answered with exactly one WearInstalled. The second is
        // followed by three seconds of looper time, after which LaunchServicesActivity must be the
        // next activity started.
        StartTest.sends("StartWear", "");
        assertEquals(1, Sent.texts("WearInstalled").size());

        StartTest.sends("StartWear", "");
        // idleFor also runs posts delayed up to three seconds, which plain idle() would leave
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(LaunchServicesActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shortTextGivenToTheRelayIsSent() {
        // The relay service is created first so that the local message addressed to
        // "SendMessageService" has a receiver; only the bare data "red" reaches sendMessage.
        Robolectric.buildService(SendMessageService.class).create();
        FaceUtils.sendMessage(MyApp.appContext, "SendMessageService", "Message", "Send", "Data", "red");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("red"), Sent.messages);
    }

    @Test
    public void faceScriptSetsWhatTheLayersRead() {
        // var_color1 becomes 3 through the nested table, and the third entry of var_colors is
        // '00ff00', so the colour is opaque 0xff00ff00. var_tex is 2, so the opacity expression
        // gives 100. The trailing comma in the table must still parse.
        String script = "var_tex = 2\nvar_colors = {0, 'ff0000', '00ff00',}\n"
                + "var_Theme = {name = {dark = 3}}\nvar_color1 = var_Theme[\"name\"][\"dark\"]\n"
                + "var_ms = 0\nfunction on_millisecond(dt) var_ms = var_ms + 1 end\n";
        // The script arrives as a PairList of file name and text, and is then read back by the
        // face's .xml name.
        StartTest.sends("modfaceScript", new PairList(new String[]{"u168.txt", script}).toJson());
        // what FaceRenderer.create() reads and hands on in setupHook
        MyApp.settingsManager.runScript(FaceUtils.readFaceScript("u168.xml"));
        FaceElement layer = new FaceElement();
        layer.opacity = "var_tex == 2 and 100 or 0";
        layer.color = "var_colors[var_color1]";
        assertEquals(100, layer.getOpacityValue());
        assertEquals(0xff00ff00, layer.getColorValue());
        // One update runs on_millisecond once, leaving var_ms at "1" when read as a string.
        MyApp.settingsManager.update();
        assertEquals("1", layer.evaluateString("var_ms"));
    }

    @Test
    public void requestedFaceImageIsReceivedWhereThePhoneLooks() {
        StartTest.sends("RequestFaceImage", "img1.png");
        // The asset recorded for the request becomes the channel path, so the service must receive
        // it into faceImageFile("img1.png"), the file the phone reads.
        Robolectric.buildService(DataLayerListenerService.class).create().get().onChannelOpened(channel(Sent.assets.get(0)));
        assertEquals(Uri.fromFile(FaceUtils.faceImageFile("img1.png")), received.get(0));
    }

    @Test
    public void emptyMessageIsDropped() {
        // An empty incoming message must produce no reply at all.
        StartTest.received("");
        assertTrue(Sent.messages.isEmpty());
    }

    @Test
    public void touchAreasSettingIsReadAsABoolean() {
        // Settings arrive as "curpref:key=value", and the value "true" must be stored as a
        // boolean.
        StartTest.received("curpref:touchareasenabled=true");
        assertTrue(AppHelper.isTouchEnabled(MyApp.appContext));
    }

    @Test
    public void stoppedTimerIsSentAsStopped() {
        MyApp.initTimer();
        MyApp.toggleTimer();
        // the second tap comes more than two seconds after the first
        FaceUtils.prefs(MyApp.appContext).edit().putLong("lasttoggletimer", 0).commit();
        // The last TimerStringBox sent must report isrunning false, because two toggles stopped
        // the timer again.
        MyApp.toggleTimer();
        List<String> boxes = Sent.texts("TimerStringBox");
        assertFalse(new PairList(boxes.get(boxes.size() - 1)).getBoolean("isrunning"));
    }

    @Test
    public void bigMessageIsJoinedFromItsParts() {
        String list = "";
        // Items are appended until the list passes 700 characters, so the serialized message
        // exceeds the 600-character part size and must be split.
        for (int i = 0; list.length() < 700; i++) {
            list = FaceUtils.appendItem(list, ",", "face" + i + ".jpg");
        }
        BigMessage big = new BigMessage(new MessageInfo(MyApp.appContext, "WatchFacesList", list).serialize(), 600);
        MyApp.registerBigMessage(big);
        // Each part is given as the receiver asks for it.
        while (!Sent.messages.isEmpty()) {
            // Messages are handled in the order they were sent. Parts are fed back to the
            // receiver, and any other message is a request whose data value at index 2 names the
            // part to send next. The loop ends once no message is left unanswered.
            String message = Sent.messages.remove(0);
            MessageInfo info = new MessageInfo(MyApp.appContext, message);
            if (info.getText().equals("BigMessagePart")) {
                StartTest.received(message);
            } else {
                big.sendPart(Integer.parseInt(new PairList(info.getData()).getValue(2)));
            }
        }
        assertEquals(list, FaceUtils.readString("WatchFacesList"));
    }

    @Test
    @Config(qualifiers = "")
    public void progressDialogAsksForEachImageOnce() throws IOException {
        File faces = new File(Environment.getExternalStorageDirectory(), "BeautifulWatches/faces");
        faces.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(faces, "three.xml"))) {
            out.write(("<Watch name=\"Three\"><Layer name=\"a\" type=\"image\" path=\"img1.png\"/>"
                    + "<Layer name=\"b\" type=\"image\" path=\"img2.png\"/>"
                    + "<Layer name=\"c\" type=\"image\" path=\"img3.png\"/></Watch>").getBytes("UTF-8"));
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AppInstalled", true).putBoolean("ShowWelcomeisShown", true).commit();
        Robolectric.buildActivity(StartActivity.class).setup();
        PhoneActivity phone = StartTest.phoneActivityStartedNext();
        PhoneActivity.showConfirmDialog("three.xml");
        shadowOf(Looper.getMainLooper()).idle();
        // The progress dialog is looked up by the empty tag it was shown with, and bouton2 starts
        // the transfer.
        DialogFragment dialog = (DialogFragment) phone.getFragmentManager().findFragmentByTag("");
        dialog.getDialog().findViewById(R.id.bouton2).performClick();

        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();
        List<String> asked = new ArrayList<>();
        // Before image i arrives, the requests must be exactly img1 to img(i); each image is asked
        // for once, and the next one only after the previous channel closes.
        for (int i = 1; i <= 3; i++) {
            asked.add("img" + i + ".png");
            assertEquals(asked, Sent.texts("RequestFaceImage"));
            Channel channel = channel("img" + i + ".png");
            service.onChannelOpened(channel);
            // Closing the input marks the file as received; without it, the next request would not
            // follow.
            service.onInputClosed(channel, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(asked, Sent.texts("RequestFaceImage"));
        // Once all three images have arrived, the dialog fragment must be gone.
        assertNull(phone.getFragmentManager().findFragmentByTag(""));
    }

    /** The progress dialog of a face with one image, shown over PhoneActivity. */
    static ActivityController<PhoneActivity> progressDialog() throws IOException {
        // A face with a single image layer, so one request completes the transfer.
        WatchFacesTest.writeFace("one.xml", "<Watch name=\"One\"><Layer name=\"a\" type=\"image\" path=\"img1.png\"/></Watch>");
        ActivityController<PhoneActivity> phone = WatchFacesTest.phone();
        PhoneActivity.showConfirmDialog("one.xml");
        shadowOf(Looper.getMainLooper()).idle();
        return phone;
    }

    @Test
    @Config(qualifiers = "")
    public void progressDialogComesBackAfterRotation() throws IOException {
        ActivityController<PhoneActivity> phone = progressDialog();
        phone.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // bouton2 on the dialog restored after recreate must still send exactly one request.
        ShadowDialog.getLatestDialog().findViewById(R.id.bouton2).performClick();
        assertEquals(1, Sent.texts("RequestFaceImage").size());
    }

    @Test
    @Config(qualifiers = "")
    public void progressDialogGoesOnAfterPauseAndResume() throws IOException {
        ActivityController<PhoneActivity> phone = progressDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.bouton2).performClick();
        // The transfer starts before the pause, and the image that arrives after the resume must
        // still dismiss the dialog on the resumed activity.
        phone.pause().resume();
        Channel channel = channel("img1.png");
        DataLayerListenerService service = Robolectric.buildService(DataLayerListenerService.class).create().get();
        service.onChannelOpened(channel);
        service.onInputClosed(channel, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(phone.get().getFragmentManager().findFragmentByTag(""));
    }

    @Test
    @Config(qualifiers = "")
    public void phoneActivityForwardsInfoToTheWatch() {
        PhoneActivity phone = CollectionsTest.phoneActivity();
        // Action 2 with info "dark" must be forwarded to the watch as one message whose text is
        // "dark".
        LocalBroadcastManager.getInstance(phone).sendBroadcast(new Intent("PhoneActivity").putExtra("action", 2).putExtra("info", "dark"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Sent.texts("dark").size());
    }

    /**
     * Holds the Uris that channels were received into, in call order, and is cleared before each
     * test.
     */
    static List<Uri> received = new ArrayList<>();

    /** A channel from the watch with the given path; the files it is received into go to received. */
    static Channel channel(final String path) {
        // The proxy records receiveFile's second argument, answers getPath with the given path,
        // and returns null for every other call.
        return (Channel) Proxy.newProxyInstance(Channel.class.getClassLoader(), new Class<?>[]{Channel.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("receiveFile")) {
                            received.add((Uri) args[1]);
                        }
                        return method.getName().equals("getPath") ? path : null;
                    }
                });
    }
}
