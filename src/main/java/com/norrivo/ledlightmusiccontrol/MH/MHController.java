/*
 * Holds one controller's state, decoded from a 14-byte status answer or set to a fixed demo state,
 * and lets callers change the fields. Values from parse are ints from 0 to 255; the setters accept
 * any int without checks.
 */
package com.norrivo.ledlightmusiccontrol.MH;

public class MHController {
    private boolean lightOn;
    private int deviceType;
    private int presetPattern;
    private int delay;
    private int red;
    private int green;
    private int blue;
    private int warmWhiteLevel;
    private int coolWhiteLevel;

    /**
     * These defaults remain when parse gets an answer of the wrong size; the other int fields also
     * start at 0.
     */
    private MHController(){
        lightOn = false;
        deviceType = 0;
        warmWhiteLevel = 0;
        coolWhiteLevel = 0;
    }

    /**
     * Only an array of exactly 14 bytes is read; null or any other length returns the defaults
     * with the light off. Bytes 0, 4, 10, 12 and 13 are not used. Each byte is masked with 0xFF,
     * so (byte)0xC8 becomes 200, not -56.
     */
    public static MHController parse(byte[] answer){
        MHController controller = new MHController();
        if(answer != null && answer.length == 14){
            controller.deviceType = answer[1] & 0xFF;
            // Any value other than 0x23 counts as off.
            controller.lightOn = (answer[2] & 0xFF) == 0x23;
            controller.presetPattern = answer[3] & 0xFF;
            controller.delay = answer[5] & 0xFF;
            controller.red = answer[6] & 0xFF;
            controller.green = answer[7] & 0xFF;
            controller.blue = answer[8] & 0xFF;
            controller.warmWhiteLevel = answer[9] & 0xFF;
            controller.coolWhiteLevel = answer[11] & 0xFF;
        }

        return controller;
    }
    /**
     * Full-brightness state for the given type, with the light on and delay 1.
     */
    public static MHController getDemo(int deviceType){
        MHController controller = new MHController();
        controller.deviceType = deviceType;
        controller.lightOn = true;
        controller.presetPattern = 0;
        controller.delay = 1;
        controller.red = 255;
        controller.green = 255;
        controller.blue = 255;
        controller.warmWhiteLevel = 255;
        controller.coolWhiteLevel = 255;

        return controller;
    }

    public boolean getIsLightOn() {
        return lightOn;
    }

    public void setLightOn(boolean lightOn) {
        this.lightOn = lightOn;
    }

    public int getWarmWhiteLevel() {
        return warmWhiteLevel;
    }

    public void setWarmWhiteLevel(int warmWhiteLevel) {
        this.warmWhiteLevel = warmWhiteLevel;
    }

    public int getCoolWhiteLevel() {
        return coolWhiteLevel;
    }

    public void setCoolWhiteLevel(int coolWhiteLevel) {
        this.coolWhiteLevel = coolWhiteLevel;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getPresetPattern() {
        return presetPattern;
    }

    public void setPresetPattern(int presetPattern) {
        this.presetPattern = presetPattern;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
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
