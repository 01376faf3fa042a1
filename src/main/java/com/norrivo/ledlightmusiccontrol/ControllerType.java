/*
 * Lists the controller kinds and converts between a kind, its label and its spinner position.
 */
package com.norrivo.ledlightmusiccontrol;

/**
 * The kinds of controller. toString() is the label shown in the list and in the type spinner,
 * getValueOf maps a label back, and getValue() is the spinner position.
 */
public enum ControllerType {

    MH_RGB("MH RGB"),
    FLIGHTLIGHT("Flight Light"),
    MUSICBOX("Music Box"),
    WhiteStrip("White Strip");

    private String stringValue;

    ControllerType(String toString) {
        stringValue = toString;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    public static String[] getNames() {
        ControllerType[] states = values();
        String[] names = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            // Labels, not constant names, so the spinner shows "Flight Light" rather than
            // FLIGHTLIGHT.
            names[i] = states[i].toString();
        }
        return names;
    }

    /**
     * The position in getNames(), which lists the constants in declaration order.
     */
    public int getValue() {
        // Reordering the constants changes the position that every kind maps to.
        return ordinal();
    }

    // Default to FLIGHTLIGHT, as a new LLMController is
    public static ControllerType getValueOf(String value) {
        ControllerType[] states = values();
        for (int i = 0; i < states.length; i++) {
            // The match is exact and case-sensitive, so "music box" gives FLIGHTLIGHT, not
            // MUSICBOX; a null value throws here.
            if (value.equals(states[i].toString())) {
                return states[i];
            }
        }
        return FLIGHTLIGHT;
    }
}
