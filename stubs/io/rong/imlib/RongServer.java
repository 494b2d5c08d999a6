/*
 * Stand-in for the RongCloud server (it can't be reached from here), in process: it holds the users
 * and their tokens, and the other users' acts come in through it to this app's one client.
 */
package io.rong.imlib;

import io.rong.calllib.RongCallClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.TextMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RongServer {

    private static final Map<String, String> users = new HashMap<String, String>(); // token to user id

    static String userOf(String token) {
        return users.get(token);
    }

    public static boolean knows(String userId) {
        return users.containsValue(userId);
    }

    /**
     * An act of another user: register (userId, token), message (userId, text), login (token: that
     * token's user logs in elsewhere), or one of the call acts of RongCallClient.peer.
     */
    public static void act(String act, JSONObject params) {
        String userId = params.optString("userId");
        RongIMClient client = RongIMClient.getInstance();
        boolean connected = client.status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
        switch (act) {
            case "register":
                users.put(params.optString("token"), userId);
                break;
            case "message":
                if (connected && RongIMClient.receiveListener != null)
                    RongIMClient.receiveListener.onReceived(new Message(userId, userId, new TextMessage(params.optString("text"))), 0);
                break;
            case "login":
                if (connected && client.userId.equals(users.get(params.optString("token"))))
                    client.status = RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT;
                break;
            default:
                RongCallClient.getInstance().peer(act, userId, params);
        }
    }
}
