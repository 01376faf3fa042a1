/*
 * Lists the demo MH device type codes. Each constant carries its numeric code, which toString
 * returns as its display name, and its position in the spinner list that getNames() builds in
 * declaration order.
 */
package com.norrivo.ledlightmusiccontrol;

public enum DemoMhDeviceType {

    TYPE4(4, 0),
    TYPE20(20, 1),
    TYPE37(37, 2),
    TYPE50(50, 3),
    TYPE51(51, 4);

    private int intValue;
    private int intIndex;

    DemoMhDeviceType(int value, int index) {
        intValue = value;
        intIndex = index;
    }

    @Override
    public String toString() {
        return String.valueOf(intValue);
    }

    public static String[] getNames() {
        DemoMhDeviceType[] states = values();
        String[] names = new String[states.length];
        for (int i = 0; i < states.length; i++) {
            names[i] = states[i].toString();
        }
        return names;
    }

    public int getIndex() {
        return intIndex;
    }

    public int getValue() {
        return intValue;
    }

    // Default to TYPE4
    public static DemoMhDeviceType getValueOf(String value) {
        // The string is compared with toString, so "50" gives TYPE50, while an unknown string such
        // as "99" falls back to TYPE4.
        DemoMhDeviceType[] states = values();
        for (int i = 0; i < states.length; i++) {
            if (value.equals(states[i].toString())) {
                return states[i];
            }
        }
        return TYPE4;
    }
}
