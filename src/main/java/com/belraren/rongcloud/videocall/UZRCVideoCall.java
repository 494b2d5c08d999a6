/*
 * Bridges RongCloud instant messaging and voice or video calling to a JavaScript page through the
 * APICloud module API. Each jsmethod_ method reads its parameters from the page, calls
 * RongIMClient or RongCallClient, and replies with a JSON object whose state or status number
 * gives the result. Call events and incoming calls reach the page only after setcallListener and
 * setMsgListener have stored their contexts; those listeners then report each event with a numeric
 * state or type. Video surfaces handed over by the call library are kept in fields and inserted
 * into or removed from the current window, using rectangles stored earlier by setVideoRect and
 * setLocalVideoRect. An incoming call starts a looping ringtone and vibration, and several call
 * events stop it.
 */
package com.belraren.rongcloud.videocall;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.rong.calllib.IRongCallListener;
import io.rong.calllib.IRongReceivedCallListener;
import io.rong.calllib.RongCallClient;
import io.rong.calllib.RongCallCommon;
import io.rong.calllib.RongCallSession;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one call. The two surfaces and their layout rectangles are fields shared
 * between the page-facing setters and the call-listener callbacks, so a rectangle changed after a
 * surface has been inserted has no effect until that surface is inserted again.
 */
public class UZRCVideoCall extends UZModule {

    /**
     * Container that setContentView adds views to.
     */
    private ViewFlipper mContentView;
    /**
     * Set by setcallListener, false when absent; decides whether onRemoteUserJoined also inserts
     * the local preview after the remote view.
     */
    private boolean showLocalVideo;
    /**
     * Remote video rectangle from setVideoRect; a width or height of 0 is turned into MATCH_PARENT
     * by addView.
     */
    private int mX;
    private int mY;
    private int mW;
    private int mH;
    /**
     * Passed unchanged to insertViewToCurWindow together with the remote rectangle.
     */
    private String fixedOn;
    private boolean fixed;
    /**
     * Surface supplied by onRemoteUserJoined; kept so that removeView can detach it when the call
     * ends or fails.
     */
    private SurfaceView remoteVideoView;
    /**
     * Surface supplied by onCallConnected; it is not shown at once but inserted later by
     * addLocalView.
     */
    private SurfaceView localVideoView;
    /**
     * Local preview rectangle from setLocalVideoRect, handled the same way as the remote one by
     * addLocalView.
     */
    private int localX;
    private int localY;
    private int localW;
    private int localH;
    private String localFixedOn;
    private boolean localFixed;

    public UZRCVideoCall(UZWebView webView) {
        super(webView);
    }

    /**
     * Always answers state 1, whether or not the client was initialised in this process. The app
     * key is read from the module's feature configuration under rongyunvideo.
     */
    public void jsmethod_init(final UZModuleContext moduleContext) {
        String appkey = getFeatureValue("rongyunvideo", "appkey");
        System.out.println("appkey:"+appkey);
        // RongIMClient.init runs only in the app's main process, whose name equals the package
        // name, or in the io.rong.push process; in any other process it is skipped. The process
        // name is looked up twice here.
        if (mContext.getApplicationInfo().packageName.equals(getCurProcessName(mContext.getApplicationContext())) ||
                "io.rong.push".equals(getCurProcessName(mContext.getApplicationContext()))) {
            RongIMClient.init(mContext.getApplication(), appkey);
            System.out.println("init0");
        }
        System.out.println("init1");

        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    //登录回调
    UZModuleContext mCallback_CallState;

    /**
     * Replies once with state 1 and the user id in msg on success, 2 when the token is rejected, 3
     * on an error with the code in msg and error, or 4 when the current process is not the main
     * one. The context is also stored in mCallback_CallState.
     */
    public void jsmethod_connect(final UZModuleContext moduleContext) {
        mCallback_CallState = moduleContext;
        String token = moduleContext.optString("token");

        // Unlike init, connect accepts only the main process; the push process falls through to
        // state 4.
        if (mContext.getApplicationInfo().packageName.equals(getCurProcessName(mContext.getApplicationContext()))) {
            RongIMClient.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    myLog("connect onTokenIncorrect ");
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("state", 2);
                        ret.put("msg", "onTokenIncorrect");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                }

                @Override
                public void onSuccess(String userid) {
                    myLog("connect Success " + userid);
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("state", 1);
                        ret.put("msg", userid);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    myLog("connect onError " + errorCode);
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("state", 3);
                        ret.put("msg", "onError" + errorCode);
                        ret.put("error", errorCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(ret, true);
                }
            });
        } else {
            JSONObject ret = new JSONObject();
            try {
                ret.put("state", 4);
                ret.put("msg", "packageName error " + token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(ret, true);
        }
    }

    /**
     * Maps the client's connection status to a number: CONNECTED 1, CONNECTING 2, DISCONNECTED 3,
     * KICKED_OFFLINE_BY_OTHER_CLIENT 4, NETWORK_UNAVAILABLE 5, SERVER_INVALID 6, TOKEN_INCORRECT
     * 7.
     */
    public void jsmethod_getCurConnectionStatus(final UZModuleContext moduleContext) {
        // Stays 0 for any status that the switch does not list.
        int status = 0;


        RongIMClient.ConnectionStatusListener.ConnectionStatus cStatus = RongIMClient.getInstance().getCurrentConnectionStatus();
        switch (cStatus) {
            case NETWORK_UNAVAILABLE:
                status = 5;
                break;
            case CONNECTED:
                status = 1;
                break;
            case CONNECTING:
                status = 2;
                break;
            case DISCONNECTED:
                status = 3;
                break;
            case KICKED_OFFLINE_BY_OTHER_CLIENT:
                status = 4;
                break;
            case TOKEN_INCORRECT:
                status = 7;
                break;
            case SERVER_INVALID:
                status = 6;
                break;
        }

        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Replies status 1 right after asking the client to log out; the reply does not wait for or
     * check the outcome.
     */
    public void jsmethod_logout(final UZModuleContext moduleContext) {
        RongIMClient.getInstance().logout();
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * The callId parameter is the peer's user id: it becomes both the target of a private
     * conversation and the only entry in the invitee list.
     */
    public void jsmethod_startCall(final UZModuleContext moduleContext) {
        String callId = moduleContext.optString("callId");
        // Type 1 selects audio; 0, which is the default, and every other value keep video.
        // Example: type 2 still starts a video call.
        int type = moduleContext.optInt("type", 0);
        String extra = moduleContext.optString("extra", "");
        RongCallCommon.CallMediaType mediaType = RongCallCommon.CallMediaType.VIDEO;
        if (type == 1)
            mediaType = RongCallCommon.CallMediaType.AUDIO;

        List<String> list = new ArrayList<String>();
        list.add(callId);

        // The id returned by the library is only logged. The reply echoes the callId given by the
        // page, and the call's progress arrives later through the listener set by setcallListener.
        String retId = RongCallClient.getInstance().startCall(Conversation.ConversationType.PRIVATE,
                callId, list, mediaType, extra);
        myLog("startCall " + callId + ",ret=" + retId);
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
            ret.put("callId", callId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Accepting also silences the ringtone and vibration started by onIncomingCallRinging before
     * the reply is sent.
     */
    public void jsmethod_acceptCall(final UZModuleContext moduleContext) {
        String callId = moduleContext.optString("callId");
        myLog("acceptCall " + callId);
        RongCallClient.getInstance().acceptCall(callId);
        stopRing();
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
            ret.put("callId", callId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Hanging up also stops any ringing, so a declined incoming call goes quiet at once.
     */
    public void jsmethod_hangUpCall(final UZModuleContext moduleContext) {
        String callId = moduleContext.optString("callId");
        myLog("hangUpCall " + callId);
        RongCallClient.getInstance().hangUpCall(callId);
        stopRing();
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
            ret.put("callId", callId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Only stores the rectangle. It is applied when onRemoteUserJoined calls addView, so it has to
     * be set before the remote party joins. Missing numbers read as 0 and a missing fixed reads as
     * false.
     */
    public void jsmethod_setVideoRect(final UZModuleContext moduleContext) {
        mX = moduleContext.optInt("x");
        mY = moduleContext.optInt("y");
        mW = moduleContext.optInt("w");
        mH = moduleContext.optInt("h");
        fixedOn = moduleContext.optString("fixedOn");
        fixed = moduleContext.optBoolean("fixed");

        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Only stores the rectangle for the local preview, which addLocalView applies on a remote join
     * and only when showLocalVideo was requested.
     */
    public void jsmethod_setLocalVideoRect(final UZModuleContext moduleContext) {
        localX = moduleContext.optInt("x");
        localY = moduleContext.optInt("y");
        localW = moduleContext.optInt("w");
        localH = moduleContext.optInt("h");
        localFixedOn = moduleContext.optString("fixedOn");
        localFixed = moduleContext.optBoolean("fixed");

        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * optBoolean yields false when enabled is absent, so a call without that parameter turns the
     * speakerphone off.
     */
    public void jsmethod_setEnableSpeakerphonet(final UZModuleContext moduleContext) {
        boolean enabled = moduleContext.optBoolean("enabled");
        RongCallClient.getInstance().setEnableSpeakerphone(enabled);
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Switches between cameras and replies state 1 without checking the result.
     */
    public void jsmethod_switchCamera(final UZModuleContext moduleContext) {
        RongCallClient.getInstance().switchCamera();
        JSONObject ret = new JSONObject();
        try {
            ret.put("state", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Context that every call event is reported to; replaced each time setcallListener runs, so
     * only the latest page registration receives events.
     */
    UZModuleContext mCallback_callListener;

    /**
     * Registers the call listener. Each event answers with success(..., false), unlike the true
     * used for one-shot replies, and carries a state from 10 to 19 and a callId field that for
     * most events holds the remote user id.
     */
    public void jsmethod_setcallListener(final UZModuleContext moduleContext) {
        showLocalVideo = moduleContext.optBoolean("showLocalVideo", false);
        mCallback_callListener = moduleContext;
        RongCallClient.getInstance().setVoIPCallListener(new IRongCallListener() {
            @Override
            public void onCallOutgoing(RongCallSession callSession, SurfaceView localVideo) {
                myLog("电话已拨出" + localVideo);

                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 10);
                    ret.put("callId", callSession.getTargetId());
                    ret.put("msg", "电话已拨出");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onCallConnected(RongCallSession callSession, SurfaceView localVideo) {
                myLog("已建立通话" + localVideo);

                JSONObject ret = new JSONObject();
                RongCallClient.getInstance().setEnableLocalAudio(true);
                stopRing();
                localVideoView = localVideo;
                try {
                    ret.put("state", 11);
                    ret.put("callId", callSession.getTargetId());
                    ret.put("msg", "已建立通话");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onCallDisconnected(RongCallSession callSession, RongCallCommon.CallDisconnectedReason reason) {
                myLog("通话结束" + reason.name());
                removeView();
                stopRing();

                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 12);
                    ret.put("callId", callSession.getTargetId());
                    ret.put("msg", "通话结束"+reason.name());
                    ret.put("res", reason.getValue());
                    ret.put("resStr", reason.name());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onRemoteUserRinging(String userId) {
                myLog("被叫端正在振铃" + userId);
                stopRing();
                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 13);
                    ret.put("callId", userId);
                    ret.put("msg", "被叫端正在振铃");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onRemoteUserJoined(String userId, RongCallCommon.CallMediaType mediaType, SurfaceView remoteVideo) {
                remoteVideoView = remoteVideo;
                myLog("被叫端加入通话" + remoteVideo);
                addView();
                stopRing();
                if (showLocalVideo) {
                    addLocalView();
                }
                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 14);
                    ret.put("callId", userId);
                    ret.put("mediaType", mediaType);
                    ret.put("msg", "被叫端加入通话");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onRemoteUserInvited(String userId, RongCallCommon.CallMediaType mediaType) {
                myLog("邀请好友加入通话" + userId);
                stopRing();
                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 15);
                    ret.put("callId", userId);
                    ret.put("msg", "邀请好友加入通话");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onRemoteUserLeft(String userId, RongCallCommon.CallDisconnectedReason reason) {
                myLog("通话中的远端参与者离开" + userId);
                stopRing();
                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 16);
                    ret.put("callId", userId);
                    ret.put("msg", "通话中的远端参与者离开");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onMediaTypeChanged(String userId, RongCallCommon.CallMediaType mediaType, SurfaceView video) {
                myLog("切换通话类型" + userId);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 17);
                    ret.put("callId", userId);
                    ret.put("msg", "切换通话类型");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onError(RongCallCommon.CallErrorCode errorCode) {
                myLog("通话过程中，发生异常" + errorCode);
                removeView();
                stopRing();
                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 18);
                    ret.put("callId", "");
                    ret.put("msg", "通话过程中，发生异常");
                    ret.put("error", errorCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }

            @Override
            public void onRemoteCameraDisabled(String userId, boolean disabled) {
                myLog("远端参与者 camera 状态发生变化" + userId + "," + disabled);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("state", 19);
                    ret.put("callId", userId);
                    ret.put("msg", "远端参与者 camera 状态发生变化");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_callListener.success(ret, false);
            }
        });
    }

    /**
     * Starts the call activity on the UI thread through startVoIPActivity, whose awaken step reads
     * the context stored by setMsgListener, so that method has to run first. No reply is sent.
     */
    public void jsmethod_showActivity(final UZModuleContext moduleContext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startVoIPActivity(mContext, false);
            }
        });
    }

    /**
     * Sends the task to the back only while the keyguard restricts input, as on a locked screen;
     * otherwise nothing happens, and no reply is sent in either case.
     */
    public void jsmethod_hideActivity(final UZModuleContext moduleContext) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                KeyguardManager mKeyguardManager = (KeyguardManager) mContext.getSystemService(
                        Context.KEYGUARD_SERVICE);
                if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                    mContext.moveTaskToBack(true);
                }
            }
        });
    }

    /**
     * Context for message and incoming-call events; also the context that onReceivedCall starts
     * the activity from and that awaken reads the power manager through.
     */
    UZModuleContext mCallback_Msg;

    /**
     * Answers three progress strings first, then reports events with type 1 for a received
     * message, 2 for an incoming call and 3 when the call library asks for a permission check.
     */
    public void jsmethod_setMsgListener(final UZModuleContext moduleContext) {
        mCallback_Msg = moduleContext;
        moduleContext.success("jsmethod_setMsgListener", false, false);

        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int type) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("type", 1);
                    ret.put("usrId", message.getSenderUserId());
                    // msg is the whole content serialized by fastjson; content is parsed back from
                    // that string and holds only its content field. When that field is missing,
                    // getString returns null and put with null leaves the key out.
                    ret.put("msg", JSON.toJSONString(message.getContent()));
                    ret.put("content", JSON.parseObject(JSON.toJSONString(message.getContent())).getString("content"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                myLog("收到消息： usrId:" + message.getSenderUserId() + ",TargetId:" + message.getTargetId() + ",msg:" + message.getContent().getJsonMentionInfo());
                mCallback_Msg.success(ret, false);
                return false;
            }
        });

        moduleContext.success("setReceivedCallListener", false, false);

        RongCallClient.setReceivedCallListener(new IRongReceivedCallListener() {
            @Override
            public void onReceivedCall(RongCallSession callSession) {//接收到VOIP来电的回调
                myLog("call is comming !" + callSession.getTargetId());
                startVoIPActivity(mCallback_Msg.getContext(), false);
                onIncomingCallRinging();
                JSONObject ret = new JSONObject();
                try {
                    ret.put("type", 2);
                    ret.put("usrId", callSession.getTargetId());
                    ret.put("mediaType", callSession.getMediaType());
                    ret.put("activeTime", callSession.getActiveTime());
                    ret.put("extra", callSession.getExtra());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_Msg.success(ret, false);
            }

            @Override
            public void onCheckPermission(RongCallSession callSession) {
                myLog("call is comming ! but need onCheckPermission  " + callSession.getTargetId());
                JSONObject ret = new JSONObject();
                try {
                    ret.put("type", 3);
                    ret.put("usrId", callSession.getTargetId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mCallback_Msg.success(ret, false);
            }
        });

        moduleContext.success("setReceivedCallListener end", false, false);
    }

    /**
     * Example: setVideoRect with only x and y gives w = h = 0, so the remote view fills its parent
     * shifted by those margins. The MATCH_PARENT value is written back into mW and mH and remains
     * for later calls.
     */
    void addView() {
        if (mW == 0)
            mW = ViewGroup.LayoutParams.MATCH_PARENT;
        if (mH == 0)
            mH = ViewGroup.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mW, mH);
        rlp.leftMargin = mX;
        rlp.topMargin = mY;
        if (remoteVideoView != null) {
            // The remote surface is kept below others so the local preview, marked on top in
            // addLocalView, can draw over it.
            remoteVideoView.setZOrderOnTop(false);
            insertViewToCurWindow(remoteVideoView, rlp, fixedOn, fixed);

        }
    }

    /**
     * Same sizing rule as addView, applied to the local rectangle; a width or height of 0 becomes
     * MATCH_PARENT and stays in the field.
     */
    public void addLocalView() {
        if (localW == 0)
            localW = ViewGroup.LayoutParams.MATCH_PARENT;
        if (localH == 0)
            localH = ViewGroup.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(localW, localH);
        rlp.leftMargin = localX;
        rlp.topMargin = localY;
        if (localVideoView != null) {
            // On top plus media overlay keeps the local surface above the remote one when both
            // share the window.
            localVideoView.setZOrderOnTop(true);
            localVideoView.setZOrderMediaOverlay(true);
            insertViewToCurWindow(localVideoView, rlp, localFixedOn, localFixed);
        }
    }

    /**
     * Detaches whichever surfaces have been received; either may still be null if the call ended
     * before connecting or before a remote join.
     */
    public void removeView() {
        if (remoteVideoView != null) {
            removeViewFromCurWindow(remoteVideoView);
        }
        if (localVideoView != null) {
            removeViewFromCurWindow(localVideoView);
        }
    }

    /**
     * Finds the name by matching this process's pid among the running app processes, and returns
     * null when no entry matches, which makes the callers' equals checks false.
     */
    public static String getCurProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Prints to standard output with a >>>: prefix so these lines can be picked out of the log.
     */
    void myLog(String log) {
        System.out.println(">>>:" + log);
    }

    /**
     * 弹出VOIP界面
     */
    private void startVoIPActivity(Context context, boolean startForCheckPermissions) {
        // The intent names only this app's package and a checkPermissions extra, which every call
        // in this class sets to false. FLAG_ACTIVITY_NEW_TASK lets the stored context start it,
        // and awaken then lights the screen.
        Intent intent = new Intent();
        if (startForCheckPermissions)
            intent.putExtra("checkPermissions", true);
        else
            intent.putExtra("checkPermissions", false);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
        awaken();
    }


    /**
     * Non-null only while a ring is active; stopRing stops, releases and clears the player, then
     * cancels and clears the vibrator.
     */
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    /**
     * Null until awaken registers the home-key receiver; once set, later awaken calls skip
     * registration.
     */
    private BroadcastReceiver mHomeKeyReceiver;

    /**
     * Loops the default ringtone and vibrates until stopRing runs. The pattern {500, 1000} with
     * repeat index 0 means wait 500 ms, vibrate 1000 ms, then repeat from the start.
     */
    public void onIncomingCallRinging() {  // incoming call

        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mMediaPlayer = new MediaPlayer();
        try {
            mVibrator = (Vibrator) getContext().getSystemService(Service.VIBRATOR_SERVICE);
            mVibrator.vibrate(new long[]{500, 1000}, 0);
            mMediaPlayer.setDataSource(getContext(), ring);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no ring is active, since both fields are then null; clearing them
     * afterwards lets onIncomingCallRinging create fresh objects the next time.
     */
    public void stopRing() {

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
    }

    /**
     * Adds the view to mContentView, filling both dimensions with a weight of 1.
     */
    public void setContentView(View view) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        mContentView.addView(view, lp);
    }

    /**
     * Sets the window to show over the lock screen, turn the screen on and keep it on, then wakes
     * the display if it is off, and finally registers the home-key receiver once.
     */
    protected void awaken() {
        getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getContext().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The power manager comes from the context stored by setMsgListener.
        PowerManager pm = (PowerManager) mCallback_Msg.getContext().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        if (!isScreenOn) {
            // The wake lock is held only for the moment between acquire and release; with
            // ACQUIRE_CAUSES_WAKEUP that moment is used to switch the display on.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
            wl.acquire();  //点亮屏幕
            wl.release();  //任务结束后释放
        }
        // When the home key is pressed, the system sends ACTION_CLOSE_SYSTEM_DIALOGS with reason
        // "homekey", and the current activity is finished. Other reasons are ignored. The
        // receiver is registered once, the first time awaken runs.
        if (mHomeKeyReceiver != null)
            return;
        mHomeKeyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                        // getCurrentActivity may return null, so it is checked before the activity
                        // is finished.
                        if (getContext().getCurrentActivity() != null)
                            getContext().getCurrentActivity().finish();
                    }
                }
            }
        };
        try {
            // Registration errors are printed and swallowed; mHomeKeyReceiver stays set, so later
            // awaken calls do not try again.
            getContext().registerReceiver(mHomeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Extra key and value that the home-key receiver compares against when
     * ACTION_CLOSE_SYSTEM_DIALOGS arrives.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
}
