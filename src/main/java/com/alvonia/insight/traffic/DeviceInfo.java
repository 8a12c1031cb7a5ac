package com.alvonia.insight.traffic;

import com.alvonia.insight.enums.Os;
import com.alvonia.insight.enums.SimStates;
import com.alvonia.insight.enums.ThreeState;

import java.io.Serializable;

/**
 * Container for static device data
 */
class DeviceInfo implements Serializable, Cloneable {
    
    //Type of operating system
    public Os os = Os.Android;
    //Device model
    public String model = "";
    //Device brand
    public String brand = "";
    //Operating system version
    public String osVersion = "";
    //SIM states
    public SimStates simState = SimStates.Unknown;
    //Whether the device is rooted or not    
    public ThreeState rooted = ThreeState.Unknown;
    
    /**
     * A shallow copy is enough, since every field is an enum value or an immutable String.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
}
