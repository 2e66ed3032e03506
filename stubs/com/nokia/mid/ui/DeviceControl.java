/*
 * Stand-in for the Nokia UI API's DeviceControl (not Nokia's code): a phone without Nokia's
 * hardware has no lights to drive, so this keeps the level that was set and logs it.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lights = -1;

    public static void setLights(int num, int level) {
        if (level != lights) {
            System.out.println("[nokia] lights " + num + " level " + level);
        }
        lights = level;
    }
}
