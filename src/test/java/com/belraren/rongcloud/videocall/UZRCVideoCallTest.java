/*
 * Drives the module through ExampleHost under Robolectric. Each test starts a host, registers two
 * users with RongServer and calls init, then makes JS calls and plays the other user's acts. It
 * checks the callbacks' JSON and the views left on the window. The list that call returns keeps
 * filling with later callbacks, so a list taken from setcallListener or setMsgListener is read
 * after the acts it should record. Event states are compared as ordered lists, so an extra or
 * reordered callback breaks them.
 */
package com.belraren.rongcloud.videocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.View;
import android.widget.RelativeLayout;

import io.rong.imlib.RongServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class UZRCVideoCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ExampleHost host;

    @Before
    public void startHost() throws Exception {
        host = ExampleHost.start("example/config.xml");
        // Token ta belongs to alice and tb to bob, so connect with ta is expected to answer alice
        // as msg.
        peer("register", "{'userId':'alice','token':'ta'}");
        peer("register", "{'userId':'bob','token':'tb'}");
        host.call("init", "{}");
    }

    private static void peer(String act, String params) throws Exception {
        RongServer.act(act, new JSONObject(params));
    }

    /** The values of key in the JSON answers, in order. */
    private static List<Object> values(List<Object> answers, String key) {
        // Answers that are not JSONObjects are skipped, and a JSON answer without the key adds
        // null, so indexes here count only JSON answers.
        List<Object> values = new ArrayList<Object>();
        for (Object answer : answers)
            if (answer instanceof JSONObject)
                values.add(((JSONObject) answer).opt(key));
        return values;
    }

    private JSONObject last(List<Object> answers) {
        // Throws if no answer came or the last one is not a JSONObject, so a missing callback
        // fails the test.
        return (JSONObject) answers.get(answers.size() - 1);
    }

    private int status() throws Exception {
        // Each query gets its own fresh answer list, so the status read belongs to this call
        // alone.
        return last(host.call("getCurConnectionStatus", "{}")).getInt("status");
    }

    private static RelativeLayout.LayoutParams rect(View view) {
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    @Test
    public void connectAnswersEachState() throws Exception {
        assertEquals("{\"state\":1,\"msg\":\"alice\"}", last(host.call("connect", "{'token':'ta'}")).toString());
        assertEquals(2, last(host.call("connect", "{'token':'nobody'}")).getInt("state"));

        // A second host whose config lacks the appkey; the IM stub's connect reports
        // APPKEY_MISSING when the appkey is null or empty, and state 3 is expected.
        ExampleHost noAppkey = ExampleHost.start("example/missing.xml");
        noAppkey.call("init", "{}");
        assertEquals(3, last(noAppkey.call("connect", "{'token':'ta'}")).getInt("state"));

        // Lists one process with this pid under the package name plus :other, so the current
        // process is not the main one; connect is then expected to answer state 4.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":other", Process.myPid(), null)));
        assertEquals(4, last(host.call("connect", "{'token':'ta'}")).getInt("state"));
    }

    @Test
    public void statusFollowsTheConnection() throws Exception {
        assertEquals(3, status());
        host.call("connect", "{'token':'ta'}");
        assertEquals(1, status());
        // Another login with alice's token is expected to move this client to status 4.
        peer("login", "{'token':'ta'}");
        assertEquals(4, status());
        host.call("connect", "{'token':'nobody'}");
        assertEquals(7, status());
        // logout answers status 1, and the status afterwards is 3 again, as before any connect.
        assertEquals(1, last(host.call("logout", "{}")).getInt("status"));
        assertEquals(3, status());
    }

    @Test
    public void messageReachesTheMsgListener() throws Exception {
        host.call("connect", "{'token':'ta'}");
        List<Object> answers = host.call("setMsgListener", "{}");
        peer("message", "{'userId':'bob','text':'hi'}");
        assertEquals("{\"type\":1,\"usrId\":\"bob\",\"msg\":\"{\\\"content\\\":\\\"hi\\\"}\",\"content\":\"hi\"}",
                last(answers).toString());
    }

    @Test
    public void startCallIsAudioForType1AndVideoOtherwise() throws Exception {
        host.call("connect", "{'token':'ta'}");
        List<Object> events = host.call("setcallListener", "{}");
        assertEquals("{\"state\":1,\"callId\":\"bob\"}", last(host.call("startCall", "{'callId':'bob','type':1}")).toString());
        peer("accept", "{'userId':'bob'}");
        // The call stub makes no SurfaceView for an audio call, so nothing reaches the window.
        assertTrue(host.views().isEmpty());
        host.call("hangUpCall", "{'callId':'bob'}");
        host.call("startCall", "{'callId':'bob'}");
        peer("accept", "{'userId':'bob'}");
        // Traced through the call stub: startCall gives outgoing 10, invited 15 and ringing 13;
        // accept gives connected 11 and joined 14; hanging up a joined call gives left 16 and
        // disconnected 12; the second call repeats the first five.
        assertEquals(Arrays.asList(10, 15, 13, 11, 14, 16, 12, 10, 15, 13, 11, 14), values(events, "state"));
        assertEquals("bob", values(events, "callId").get(0));
        // Index 4 is the first call's joined event, started with type 1, and index 11 the
        // second's, started with no type, which arrives as VIDEO.
        assertEquals("AUDIO", values(events, "mediaType").get(4).toString());
        assertEquals("VIDEO", values(events, "mediaType").get(11).toString());
    }

    @Test
    public void videoViewsFollowTheRectsAndLeaveOnHangUp() throws Exception {
        host.call("connect", "{'token':'ta'}");
        List<Object> events = host.call("setcallListener", "{'showLocalVideo':true}");
        // A width of 0 is expected to become MATCH_PARENT, while x, y and h stay as margins and
        // height.
        host.call("setVideoRect", "{'x':10,'y':20,'w':0,'h':300}");
        host.call("setLocalVideoRect", "{'x':5,'y':6,'w':70,'h':80}");
        host.call("startCall", "{'callId':'bob'}");
        peer("accept", "{'userId':'bob'}");
        // With showLocalVideo there are two views: index 0 takes the setVideoRect values and index
        // 1 those of setLocalVideoRect.
        List<View> views = host.views();
        assertEquals(2, views.size());
        assertEquals(Arrays.asList(10, 20, RelativeLayout.LayoutParams.MATCH_PARENT, 300), Arrays.asList(
                rect(views.get(0)).leftMargin, rect(views.get(0)).topMargin, rect(views.get(0)).width, rect(views.get(0)).height));
        assertEquals(Arrays.asList(5, 6, 70, 80), Arrays.asList(
                rect(views.get(1)).leftMargin, rect(views.get(1)).topMargin, rect(views.get(1)).width, rect(views.get(1)).height));
        host.call("hangUpCall", "{'callId':'bob'}");
        assertTrue(host.views().isEmpty());
        // res is HANGUP's value 1, since this side hung up an outgoing call that had connected.
        assertEquals("{\"state\":12,\"callId\":\"bob\",\"msg\":\"通话结束HANGUP\",\"res\":1,\"resStr\":\"HANGUP\"}",
                last(events).toString());

        events = host.call("setcallListener", "{}");
        host.call("startCall", "{'callId':'bob'}");
        peer("accept", "{'userId':'bob'}");
        // Without showLocalVideo only the remote view appears.
        assertEquals(1, host.views().size());
        peer("hangup", "{'userId':'bob'}");
        assertTrue(host.views().isEmpty());
        // Indices 5 and 6 follow the five events of starting and joining; a remote hang-up of a
        // joined call gives REMOTE_HANGUP, not REMOTE_REJECT.
        assertEquals(Arrays.asList(16, 12), values(events, "state").subList(5, 7));
        assertEquals("REMOTE_HANGUP", last(events).getString("resStr"));
    }

    @Test
    public void startCallWhileNotConnectedIsAnError() throws Exception {
        List<Object> events = host.call("setcallListener", "{}");
        host.call("startCall", "{'callId':'bob'}");
        // Not connected, the stub reports NOT_CONNECTED through onError and sends no outgoing
        // event, so 18 is the only state.
        assertEquals(Arrays.asList(18), values(events, "state"));
    }

    @Test
    public void incomingCallNeedsThePermissionsAndAcceptConnectsIt() throws Exception {
        host.call("connect", "{'token':'ta'}");
        List<Object> answers = host.call("setMsgListener", "{}");
        List<Object> events = host.call("setcallListener", "{}");
        // Permissions were granted at start, so the stub calls onReceivedCall, which reaches the
        // msg listener as type 2 with activeTime 0, the call not yet connected.
        peer("call", "{'userId':'bob','type':'VIDEO','extra':'x'}");
        assertEquals("{\"type\":2,\"usrId\":\"bob\",\"mediaType\":\"VIDEO\",\"activeTime\":0,\"extra\":\"x\"}",
                last(answers).toString());
        host.call("acceptCall", "{'callId':'bob'}");
        // Accepting an incoming call gives connected 11 and joined 14; only the remote view shows,
        // as showLocalVideo was not set.
        assertEquals(Arrays.asList(11, 14), values(events, "state"));
        assertEquals(1, host.views().size());
        // The call has to end first, because the stub drops an incoming call while another one is
        // held.
        host.call("hangUpCall", "{'callId':'bob'}");

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Without the camera a video call goes to onCheckPermission, which reaches the msg
        // listener as type 3.
        peer("call", "{'userId':'bob','type':'VIDEO'}");
        assertEquals("{\"type\":3,\"usrId\":\"bob\"}", last(answers).toString());
    }

    @Test
    public void incomingCallRingsUntilAcceptedOrHungUp() throws Exception {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Each ring is expected to create its own player, so the last one created is this call's
        // ringtone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        host.call("connect", "{'token':'ta'}");
        host.call("setMsgListener", "{}");
        host.call("setcallListener", "{}");
        for (String stop : new String[]{"acceptCall", "hangUpCall"}) {
            peer("call", "{'userId':'bob','type':'AUDIO'}");
            MediaPlayer ring = players.get(players.size() - 1);
            assertTrue(ring.isPlaying());
            assertTrue(shadowOf(vibrator).isVibrating());
            host.call(stop, "{'callId':'bob'}");
            assertFalse(ring.isPlaying());
            assertFalse(shadowOf(vibrator).isVibrating());
            // After acceptCall this ends the connected call; after hangUpCall the stub holds no
            // call and ignores it. Either way the next incoming call is not dropped.
            host.call("hangUpCall", "{'callId':'bob'}");
        }
    }

    @Test
    public void otherUsersMediaAndCameraReachTheCallListener() throws Exception {
        host.call("connect", "{'token':'ta'}");
        List<Object> events = host.call("setcallListener", "{}");
        host.call("startCall", "{'callId':'bob'}");
        peer("accept", "{'userId':'bob'}");
        peer("media", "{'userId':'bob','type':'AUDIO'}");
        peer("camera", "{'userId':'bob','disabled':true}");
        // onMediaTypeChanged gives 17 and onRemoteCameraDisabled 19, after the five start and join
        // events.
        assertEquals(Arrays.asList(17, 19), values(events, "state").subList(5, 7));
    }

    @Test
    public void speakerphoneAndCamera() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The name is spelt as the module declares it; call finds the method by reflection as
        // jsmethod_ plus this name.
        host.call("setEnableSpeakerphonet", "{'enabled':true}");
        assertTrue(audio.isSpeakerphoneOn());
        host.call("setEnableSpeakerphonet", "{'enabled':false}");
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(1, last(host.call("switchCamera", "{}")).getInt("state"));
    }

    @Test
    public void showActivityBringsTheAppUpAndTheHomeKeyFinishesIt() throws Exception {
        host.call("setMsgListener", "{}");
        host.call("showActivity", "{}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), started.getPackage());
        assertFalse(started.getBooleanExtra("checkPermissions", true));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        // The broadcast is delivered through the main looper, which has to be idled before the
        // activity shows as finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void hideActivityMovesToTheBackOnlyUnderTheKeyguard() throws Exception {
        host.call("hideActivity", "{}");
        assertFalse(shadowOf(host.activity).isTaskMovedToBack());
        // hideActivity is expected to move the task back only while the keyguard is in restricted
        // input mode; the first call leaves the task in place.
        shadowOf(app.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);
        host.call("hideActivity", "{}");
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }
}
