package com.alvonia.insight.traffic;

import com.alvonia.insight.data.LocationInfo;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.data.TimeInfo;
import com.alvonia.insight.data.WifiInfo;
import com.alvonia.insight.enums.NetworkGenerations;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Stores a list of GroupStats by operator and country code
 */
class GroupStatsList implements Serializable, Cloneable {
    
    //List of GroupStats objects
    private ArrayList<GroupStats> groups = new ArrayList<GroupStats>();
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Each group is cloned in turn, so the copy owns its own groups and snapshots.
        GroupStatsList gsl = (GroupStatsList)super.clone();
        gsl.groups = new ArrayList<GroupStats>(groups.size());
        for (GroupStats g : groups) {
            gsl.groups.add((GroupStats)g.clone());
        }
        return gsl;
    }

    public GroupStatsList() {

    }

    /**
     * Returns a new array on each call. The GroupStats objects inside are shared with this list,
     * not copied.
     */
    GroupStats[] getGroups() {
        return groups.toArray(new GroupStats[groups.size()]);
    }

    public void addSample(String OperatorFilter, String OperatorCountryCode,
                          long SampleDownloaded, long SampleUploaded,
                          NetworkGenerations CurrentGen,
                          long DownlinkDelta, long UplinkDelta,
                          RadioInfo RadioDetails,
                          WifiInfo WifiDetails,
                          LocationInfo GPSDetails,
                          TimeInfo TimeInformation) {

        //Find operator entry
        GroupStats gs = findGroup(OperatorFilter, OperatorCountryCode);
        //Accumulate sample
        gs.addSample(SampleDownloaded, SampleUploaded, CurrentGen, DownlinkDelta, UplinkDelta,
                     RadioDetails, WifiDetails, GPSDetails, TimeInformation);

    }


    /**
     * Linear search with exact, case-sensitive matching on both fields. A miss appends a new
     * group, so each operator/country pair is stored once, in first-seen order.
     */
    private GroupStats findGroup(String OperatorFilter, String OperatorCountryCode) {

        for (int i = 0; i < groups.size(); i++) {
            GroupStats gst = groups.get(i);
            if (gst.operatorName.equals(OperatorFilter) &&
                gst.countryCode.equals(OperatorCountryCode)) {
                return gst;
            }
        }

        //Add new
        GroupStats g = new GroupStats();
        g.operatorName = OperatorFilter;
        g.countryCode = OperatorCountryCode;
        groups.add(g);
        return g;
    }

}
