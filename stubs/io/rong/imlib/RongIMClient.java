/*
 * Stand-in for the RongCloud IM SDK (served by no registry here): the client, with only the members
 * that the module calls. RongServer plays the server in process.
 */
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Message;

public class RongIMClient {

    private static RongIMClient instance;
    static OnReceiveMessageListener receiveListener;

    private final Context context;
    private final String appkey;
    ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
    String userId;

    private RongIMClient(Context context, String appkey) {
        this.context = context;
        this.appkey = appkey;
    }

    public static void init(Context context, String appkey) {
        instance = new RongIMClient(context, appkey);
    }

    public static RongIMClient getInstance() {
        if (instance == null)
            instance = new RongIMClient(null, null);
        return instance;
    }

    /**
     * The token is resolved against RongServer's in-process table and the callback runs before
     * connect returns, while the SDK connects to the server over the network and answers later.
     */
    public static void connect(String token, ConnectCallback callback) {
        RongIMClient client = getInstance();
        if (client.appkey == null || client.appkey.isEmpty()) {
            callback.onError(ErrorCode.APPKEY_MISSING);
            return;
        }
        client.userId = RongServer.userOf(token);
        if (client.userId == null) {
            client.status = ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT;
            callback.onTokenIncorrect();
        } else {
            client.status = ConnectionStatusListener.ConnectionStatus.CONNECTED;
            callback.onSuccess(client.userId);
        }
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public void logout() {
        status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
        userId = null;
    }

    /** The context given to init, for the call SDK's views and devices. */
    public Context getContext() {
        return context;
    }

    public interface ConnectCallback {
        void onTokenIncorrect();

        void onSuccess(String userId);

        void onError(ErrorCode errorCode);
    }

    public enum ErrorCode {
        APPKEY_MISSING
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus {
            NETWORK_UNAVAILABLE, CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT,
            TOKEN_INCORRECT, SERVER_INVALID
        }
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }
}
