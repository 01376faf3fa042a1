/*
 * Maps each controller command to the label that toString returns and to its one-byte code, with a
 * lookup from a code back to its command.
 */
package com.norrivo.ledlightmusiccontrol;

/**
 * Commands of the LLM controllers, with display names and one-byte codes. The codes go out as
 * the first byte of a TCP frame, or as the first value of an HTTP command.
 */
public enum CommandType {
    GetOnlineStatus("Get online status", 1),
    RefreshStatus("Refresh status", 2),
    LightOn("Light on", 3),
    LightOff("Light off", 4),
    Rainbow("Rainbow", 5),
    RainbowWithGlitter("Rainbow with glitter", 6),
    Confetti("Confetti", 7),
    Sinelon("Sinelon", 8),
    Juggle("Juggle", 9),
    BPM("BPM", 10),
    MusicOn("Music on", 11),
    EqualizerColorOn("Equalizer color on", 12);

    private String stringValue;
    private int intValue;

    CommandType(String toString, int value) {
        stringValue = toString;
        intValue = value;
    }

    @Override
    public String toString() {
        // Not name(): LightOff prints "Light off".
        return stringValue;
    }

    public int getValue() {
        return intValue;
    }

    /**
     * Null for a code that no command has.
     */
    public static CommandType getTypeFromValue(int value) {
        // Scans the constants on every call; the codes 1 to 12 are unique, so 0 or 13 falls
        // through to null.
        for (CommandType type : values()) {
            if (type.intValue == value) {
                return type;
            }
        }
        return null;
    }
}
