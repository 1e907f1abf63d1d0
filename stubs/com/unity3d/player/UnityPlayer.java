// Stand-in for the Unity engine: prints each message to the game.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        // Prints the call instead of invoking the named GameObject's method as Unity does.
        System.out.println("UnitySendMessage " + object + "." + method + "(" + message + ")");
    }
}
