/*
 * Stand-in for the RongCloud call SDK (served by no registry here): one call at a time, with the
 * other user played by RongServer. Video views are plain SurfaceViews: the camera and the renderer
 * are not rebuilt.
 */
package io.rong.calllib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.SurfaceView;

import io.rong.calllib.RongCallCommon.CallDisconnectedReason;
import io.rong.calllib.RongCallCommon.CallMediaType;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongServer;
import io.rong.imlib.model.Conversation;

import java.util.List;

import org.json.JSONObject;

/**
 * Every method here runs synchronously and fires its listener callbacks before returning, while
 * the SDK reports call events asynchronously as they come from the server.
 */
public class RongCallClient {

    private static RongCallClient instance;
    private static IRongReceivedCallListener receivedCallListener;

    private final RongIMClient im;
    private IRongCallListener listener;
    private RongCallSession call;
    private boolean incoming;
    private boolean backCamera;
    private SurfaceView localVideo;
    private SurfaceView remoteVideo;

    private RongCallClient(RongIMClient im) {
        this.im = im;
    }

    /** The call client of the current IM client: a new one after each init. */
    public static RongCallClient getInstance() {
        if (instance == null || instance.im != RongIMClient.getInstance())
            instance = new RongCallClient(RongIMClient.getInstance());
        return instance;
    }

    public static void setReceivedCallListener(IRongReceivedCallListener listener) {
        receivedCallListener = listener;
    }

    public void setVoIPCallListener(IRongCallListener listener) {
        this.listener = listener;
    }

    public String startCall(Conversation.ConversationType type, String targetId, List<String> userIds,
                            CallMediaType mediaType, String extra) {
        if (call != null || !connected()) {
            if (listener != null)
                listener.onError(call != null ? RongCallCommon.CallErrorCode.BUSY : RongCallCommon.CallErrorCode.NOT_CONNECTED);
            return null;
        }
        call = new RongCallSession(targetId, mediaType, extra);
        incoming = false;
        localVideo = video(mediaType);
        if (listener != null) {
            listener.onCallOutgoing(call, localVideo);
            for (String userId : userIds) {
                listener.onRemoteUserInvited(userId, mediaType);
                if (RongServer.knows(userId))
                    listener.onRemoteUserRinging(userId);
            }
        }
        return call.callId;
    }

    public void acceptCall(String callId) {
        if (isCall(callId) && incoming && !joined())
            connect(callId);
    }

    public void hangUpCall(String callId) {
        if (isCall(callId))
            end(callId, incoming && !joined() ? CallDisconnectedReason.REJECT : CallDisconnectedReason.HANGUP);
    }

    public void setEnableSpeakerphone(boolean enabled) {
        audio().setSpeakerphoneOn(enabled);
    }

    public void setEnableLocalAudio(boolean enabled) {
        audio().setMicrophoneMute(!enabled);
    }

    /** From the front camera to the back one and back. */
    public void switchCamera() {
        // Only a flag flips in this stub; no camera is opened or switched, unlike the SDK, which
        // changes the capturing camera.
        backCamera = !backCamera;
    }

    /**
     * The other user's act, from RongServer: call (type, extra), accept, hangup, media (type) or
     * camera (disabled).
     */
    public void peer(String act, String userId, JSONObject params) {
        // This method has no counterpart in the SDK; it lets RongServer act as the other side of
        // the call.
        CallMediaType type = CallMediaType.valueOf(params.optString("type", "VIDEO"));
        if (act.equals("call")) {
            received(userId, type, params.optString("extra"));
            return;
        }
        if (!isCall(userId))
            return;
        switch (act) {
            case "accept":
                if (!incoming && !joined())
                    connect(userId);
                break;
            case "hangup":
                end(userId, incoming || joined() ? CallDisconnectedReason.REMOTE_HANGUP : CallDisconnectedReason.REMOTE_REJECT);
                break;
            case "media":
                call.mediaType = type;
                if (listener != null)
                    listener.onMediaTypeChanged(userId, type, type == CallMediaType.VIDEO ? remoteVideo : null);
                break;
            case "camera":
                if (listener != null)
                    listener.onRemoteCameraDisabled(userId, params.optBoolean("disabled"));
                break;
            default:
                throw new IllegalArgumentException("no such act: " + act);
        }
    }

    private void received(String userId, CallMediaType type, String extra) {
        if (call != null || !connected())
            return;
        call = new RongCallSession(userId, type, extra);
        incoming = true;
        boolean granted = granted(Manifest.permission.RECORD_AUDIO)
                && (type == CallMediaType.AUDIO || granted(Manifest.permission.CAMERA));
        if (receivedCallListener == null)
            return;
        if (granted)
            receivedCallListener.onReceivedCall(call);
        else
            receivedCallListener.onCheckPermission(call);
    }

    private void connect(String userId) {
        call.activeTime = System.currentTimeMillis();
        if (localVideo == null)
            localVideo = video(call.mediaType);
        remoteVideo = video(call.mediaType);
        if (listener != null) {
            listener.onCallConnected(call, localVideo);
            listener.onRemoteUserJoined(userId, call.mediaType, remoteVideo);
        }
    }

    private void end(String userId, CallDisconnectedReason reason) {
        RongCallSession ended = call;
        boolean left = joined();
        call = null;
        localVideo = null;
        remoteVideo = null;
        if (listener == null)
            return;
        if (left)
            listener.onRemoteUserLeft(userId, reason);
        listener.onCallDisconnected(ended, reason);
    }

    /** The other user joined: the call connected. */
    private boolean joined() {
        return call.activeTime != 0;
    }

    private boolean isCall(String userId) {
        return call != null && call.getTargetId().equals(userId);
    }

    private boolean connected() {
        return im.getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
    }

    private boolean granted(String permission) {
        return im.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private SurfaceView video(CallMediaType type) {
        return type == CallMediaType.VIDEO ? new SurfaceView(im.getContext()) : null;
    }

    private AudioManager audio() {
        return (AudioManager) im.getContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
