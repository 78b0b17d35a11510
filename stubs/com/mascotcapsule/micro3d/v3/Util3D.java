/*
 * Stand-in for the phone's MascotCapsule Micro3D v3 renderer (no registry serves it): integer
 * trigonometry with 4096 angle units to a turn and results scaled by 4096, and an integer square
 * root, since the game's rules rest on them.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    public static int sin(int angle) {
        return (int) Math.round(Math.sin((angle & 4095) * Math.PI / 2048) * 4096);
    }

    public static int cos(int angle) {
        return sin(angle + 1024);
    }

    public static int sqrt(int value) {
        return value <= 0 ? 0 : (int) Math.sqrt(value);
    }
}
