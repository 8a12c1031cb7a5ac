package com.alvonia.insight.traffic;

import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.WifiInfo;

import java.io.Serializable;

class Snapshot implements Serializable, Cloneable {
    
    //This class represents one snapshot entry    
    long downlink;
    long uplink;
    WifiInfo wifi;
    RadioInfo radio;
    LocationInfo location;
    TimeInfo time;
    String ssid = "";
    
    Snapshot() {        
        wifi = new WifiInfo();
        radio = new RadioInfo();
        location = new LocationInfo();
        time = new TimeInfo();
    }
    
    /**
     * Stores the passed objects by reference, so later changes to them show up in this snapshot.
     */
    Snapshot(long downlink, long uplink, WifiInfo wifi, RadioInfo radio, LocationInfo location, TimeInfo time) {
        this.downlink = downlink;
        this.uplink = uplink;
        this.wifi = wifi;
        this.radio = radio;
        this.location = location;
        this.time = time;
        //Pre-assign SSID
        if (wifi != null && wifi.WifiSSID_Full != null) {
            ssid = wifi.WifiSSID_Full;
        }
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Deep copy: the four info objects are cloned so the copy shares no mutable state with the
        // original. A null info object stays null in the copy. The counters and the immutable ssid
        // string come from super.clone.
        Snapshot s = (Snapshot)super.clone();
        s.wifi = wifi != null ? (WifiInfo)wifi.clone() : null;
        s.radio = radio != null ? (RadioInfo)radio.clone() : null;
        s.location = location != null ? (LocationInfo)location.clone() : null;
        s.time = time != null ? (TimeInfo)time.clone() : null;
        return s;
    }
    
}
