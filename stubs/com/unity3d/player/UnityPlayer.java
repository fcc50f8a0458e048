// Stand-in for the Unity engine, which is not rebuilt: it holds Unity's current activity and
// records the messages that the plug-in sends to Unity's scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "obj.method: msg", for the example and the tests to read. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + "." + method + ": " + msg;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
