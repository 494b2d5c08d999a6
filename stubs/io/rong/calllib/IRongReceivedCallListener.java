/*
 * Stand-in for the RongCloud call SDK (served by no registry here): an incoming call, or one that
 * needs the camera and microphone permissions first.
 */
package io.rong.calllib;

public interface IRongReceivedCallListener {

    void onReceivedCall(RongCallSession callSession);

    void onCheckPermission(RongCallSession callSession);
}
