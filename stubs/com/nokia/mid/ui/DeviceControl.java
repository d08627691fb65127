/*
 * Stand-in for the phone maker's device control, which no registry serves. The vibrator is a
 * device the emulator does not have, so starting and stopping it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }
}
