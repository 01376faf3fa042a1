/*
 * Lists the six orders in which red, green and blue can be sent.
 */
package com.norrivo.ledlightmusiccontrol;

/**
 * The order of the colour channels on the strip. The names from getNames() are the ones that
 * LightColorType.valueOf accepts, and getValue() is the spinner position.
 */
public enum LightColorType {
    RGB,
    RBG,
    GRB,
    BGR,
    GBR,
    BRG;

    public static String[] getNames() {
        LightColorType[] states = values();
        String[] names = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            // Uses constant names such as GRB, unlike ControllerType's labels; reordering the
            // constants changes getValue.
            names[i] = states[i].name();
        }
        return names;
    }

    public int getValue() {
        return ordinal();
    }
}
