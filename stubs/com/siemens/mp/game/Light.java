/*
 * Stand-in for the Siemens game API's Light (not Siemens' code): logs the switched state.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
        System.out.println("[siemens] light on");
    }

    public static void setLightOff() {
        System.out.println("[siemens] light off");
    }
}
