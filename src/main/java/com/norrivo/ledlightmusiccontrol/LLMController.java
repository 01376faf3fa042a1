/*
 * Holds the saved settings and last known state of one lighting controller, serialized as a whole
 * so a fragment can put it in a Bundle and get it back. Plain getters and setters carry each
 * value; only setMHController does more, copying the device type out of the object it is given.
 * The no-argument constructor sets the defaults, but deserialization does not run it, so the two
 * transient fields come back as null rather than their constructor values.
 */
package com.norrivo.ledlightmusiccontrol;

import com.norrivo.ledlightmusiccontrol.MH.MHController;

import java.io.Serializable;

/**
 * This class holds everything what is needed for controlling LLMController device.
 */

class LLMController implements Serializable {
    private String name;
    private int mhDeviceType;
    /**
     * Transient, so it is not written out with the rest; after a restore it is null until
     * setMHController is called again.
     */
    private transient MHController mhController;
    /**
     * Not set by the constructor, so it starts as null; LLMFragment creates it as full white and
     * on the first time its view is built.
     */
    private LLMControllerStatus llmControllerStatus;
    private String ipAddress;
    private ControllerType controllerType;
    private LightColorType lightColorType;
    /**
     * Defaults to true; LLMFragment passes it unchanged to the HTTP command path.
     */
    private boolean security;
    /**
     * Also transient: a restored object holds null here, not OnLineStatus.Unknown, because
     * deserialization skips this class's constructor.
     */
    private transient OnLineStatus currentOnlineStatus;
    /**
     * Five stored color values, all 0 by default; this class only stores them and gives their bits
     * no meaning.
     */
    private int color1;
    private int color2;
    private int color3;
    private int color4;
    private int color5;
    /**
     * When true, LLMFragment builds no command and sends nothing on either path.
     */
    private boolean demoMode;
    private DemoMhDeviceType demoMhDeviceType;
    private String macAddress;
    /**
     * Starts at 0.0, below the 0.4 that LLMFragment requires for raw socket commands, so with the
     * defaults it routes commands through sendLLMHttpCommand.
     */
    private float version;

    //-----------------------------------------------------------------------------------
    public LLMController() {
        // Defaults: no name, address or MAC, FLIGHTLIGHT with RGB order, security on, demo off,
        // all five colors 0 and online status Unknown.
        this.mhDeviceType = 0;
        this.name = "";
        this.ipAddress = "";
        this.controllerType = ControllerType.FLIGHTLIGHT;
        this.lightColorType = LightColorType.RGB;
        this.security = true;
        this.currentOnlineStatus = OnLineStatus.Unknown;
        this.color1 = 0;
        this.color2 = 0;
        this.color3 = 0;
        this.color4 = 0;
        this.color5 = 0;
        this.demoMode = false;
        this.demoMhDeviceType = DemoMhDeviceType.TYPE4;
        this.version = 0.0F;
        this.macAddress = "";
    }

    //-----------------------------------------------------------------------------------
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    //-----------------------------------------------------------------------------------
    String getIpAddress() {
        return ipAddress;
    }

    void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    //-----------------------------------------------------------------------------------
    ControllerType getControllerType() {
        return controllerType;
    }

    void setControllerType(ControllerType controllerType) {
        this.controllerType = controllerType;
    }

    //-----------------------------------------------------------------------------------
    public LightColorType getLightColorType() {
        return this.lightColorType;
    }

    public void setLightColorType(LightColorType lightColorType) {
        this.lightColorType = lightColorType;
    }

    //-----------------------------------------------------------------------------------
    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    //-----------------------------------------------------------------------------------
    public boolean isDemoMode() {
        return demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this.demoMode = demoMode;
    }

    //-----------------------------------------------------------------------------------
    public DemoMhDeviceType getDemoMhDeviceType() {
        return demoMhDeviceType;
    }

    public void setDemoMhDeviceType(DemoMhDeviceType demoMhDeviceType) {
        this.demoMhDeviceType = demoMhDeviceType;
    }

    //-----------------------------------------------------------------------------------
    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    //-----------------------------------------------------------------------------------
    public float getVersion() {
        return version;
    }

    public void setVersion(float version) {
        this.version = version;
    }

    //-----------------------------------------------------------------------------------
    public int getColor1() {
        return color1;
    }

    public void setColor1(int color) {
        this.color1 = color;
    }

    //-----------------------------------------------------------------------------------
    public int getColor2() {
        return color2;
    }

    public void setColor2(int color) {
        this.color2 = color;
    }

    //-----------------------------------------------------------------------------------
    public int getColor3() {
        return color3;
    }

    public void setColor3(int color) {
        this.color3 = color;
    }

    //-----------------------------------------------------------------------------------
    public int getColor4() {
        return color4;
    }

    public void setColor4(int color) {
        this.color4 = color;
    }

    //-----------------------------------------------------------------------------------
    public int getColor5() {
        return color5;
    }

    public void setColor5(int color) {
        this.color5 = color;
    }

    //-----------------------------------------------------------------------------------
    public int getMhDeviceType() {
        return mhDeviceType;
    }

    //-----------------------------------------------------------------------------------
    public OnLineStatus getCurrentOnlineStatus() {
        return currentOnlineStatus;
    }

    public void setCurrentOnlineStatus(OnLineStatus value) {
        currentOnlineStatus = value;
    }

    //-----------------------------------------------------------------------------------
    public MHController getMHController() {
        return mhController;
    }

    /**
     * A null value clears the controller but leaves mhDeviceType at its last value; a non-null one
     * also refreshes mhDeviceType, which has no setter of its own.
     */
    public void setMHController(MHController value) {
        mhController = value;
        if (value != null)
            mhDeviceType = value.getDeviceType();
    }

    //-----------------------------------------------------------------------------------
    public LLMControllerStatus getLLMControllerStatus() {
        return llmControllerStatus;
    }

    public void setLLMControllerStatus(LLMControllerStatus value) {
        llmControllerStatus = value;
    }
}
