/*
 * Lists the controller's command codes with display labels. It maps each command to the byte count
 * of its outgoing frame and to the byte count of the answer to wait for. GetAnswerLength's result
 * is what SendCommand takes as answerLength, where 0 means nothing is read.
 */
package com.norrivo.ledlightmusiccontrol.MH;

public enum  CommandType {
    SetClock("Set clock", (byte)0x10),
    GetClock("Get clock", (byte)0x11),
    SetTimer("Set time", (byte)0x21),
    GetTimer("Get time", (byte)0x22),
    SetRGBWPersist("Set RGBW Persist", (byte)0x31),
    SetRGBWNotPersist("Set RGBW Not Persist", (byte)0x41),
    SetCustomMode("Set Custom Mode", (byte)0x51),
    GetCustomMode("Get Custom Mode", (byte)0x52),
    SetPresetPattern("Set Preset Pattern", (byte)0x61),
    SetLightOnOff("SetLight On Off", (byte)0x71),
    GetStatus("Get Status", (byte)0x81);

    private String stringValue;
    /**
     * Held as a signed byte, so codes from 0x80 up are negative.
     */
    private byte intValue;
    private CommandType(String toString, byte value) {
        stringValue = toString;
        intValue = value;
    }

    @Override
    public String toString() {
        return stringValue;
    }

    /**
     * Returns labels, not enum names, in declaration order, e.g. "Get Status" for GetStatus.
     */
    public static String[] getNames() {
        CommandType[] states = values();
        String[] names = new String[states.length];

        for (int i = 0; i < states.length; i++) {
            names[i] = states[i].toString();
        }

        return names;
    }

    /**
     * Sign-extends the byte: GetStatus (0x81) returns -127, so mask with 0xFF to get 129.
     */
    public int getValue(){
        return intValue;
    }

    /**
     * Every constant has a case here, so the 0 default is reached by none of them; a null type
     * throws NullPointerException at the switch.
     */
    public static int GetCommandLength(CommandType type){
        int length = 0;
        switch(type){
            case SetClock:
                length = 12;
                break;
            case GetClock:
                length = 5;
                break;
            case GetTimer:
                length = 5;
                break;
            case GetCustomMode:
                length = 5;
                break;
            case SetTimer:
                length = 88;
                break;
            case GetStatus:
                length = 4;
                break;
            case SetRGBWPersist:
                length = 8;
                break;
            case SetRGBWNotPersist:
                length = 8;
                break;
            case SetCustomMode:
                length = 55;
                break;
            case SetLightOnOff:
                length = 4;
                break;
            case SetPresetPattern:
                length = 5;
                break;
        }
        return length;
    }

    /**
     * SetClock, SetRGBWPersist and SetRGBWNotPersist fall to 0, so SendCommand reads no answer for
     * them. The 14 for GetStatus matches the only size MHController.parse decodes.
     */
    public static int GetAnswerLength(CommandType type){
        int length = 0;
        switch(type){
            case GetClock:
                length = 5;
                break;
            case GetTimer:
                length = 88;
                break;
            case GetCustomMode:
                length = 70;
                break;
            case SetTimer:
                length = 4;
                break;
            case SetCustomMode:
                length = 4;
                break;
            case GetStatus:
                length = 14;
                break;
            case SetPresetPattern:
                length = 4;
                break;
            case SetLightOnOff:
                length = 4;
                break;
        }
        return length;
    }
}
