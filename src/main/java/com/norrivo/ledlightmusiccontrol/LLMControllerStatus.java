/*
 * Holds a controller's reported mode, red, green and blue as plain serializable fields, with no
 * range checks.
 */
package com.norrivo.ledlightmusiccontrol;

import java.io.Serializable;

/**
 * The last known state of an LLM controller: its mode (a CommandType code) and its colour.
 */
public class LLMControllerStatus implements Serializable {
    /**
     * Defaults to 0, which no CommandType code has, so getTypeFromValue gives null for a fresh
     * status.
     */
    private int mode;
    private int red;
    private int green;
    private int blue;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }
}
