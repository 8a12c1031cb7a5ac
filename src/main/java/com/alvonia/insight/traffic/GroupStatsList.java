/*
 * Keeps one GroupStats per distinct operator name and country code pair, created the first time
 * the pair is seen. addSample finds or creates the entry and passes the sample on to it. getGroups
 * returns a new array in insertion order that shares the entries themselves, while clone copies
 * every entry.
 */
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
        // super.clone alone would leave the copy sharing this list, so it is rebuilt with a clone
        // of each entry.
        GroupStatsList gsl = (GroupStatsList)super.clone();
        gsl.groups = new ArrayList<GroupStats>(groups.size());
        for (GroupStats g : groups) {
            gsl.groups.add((GroupStats)g.clone());
        }
        return gsl;
    }

    public GroupStatsList() {

    }

    GroupStats[] getGroups() {
        return groups.toArray(new GroupStats[groups.size()]);
    }

    public void addSample(String operatorName, String countryCode,
                          long sampleDownloaded, long sampleUploaded,
                          NetworkGenerations currentGen,
                          long downlinkDelta, long uplinkDelta,
                          RadioInfo radioDetails,
                          WifiInfo wifiDetails,
                          LocationInfo gpsDetails,
                          TimeInfo timeInformation) {

        //Find operator entry
        GroupStats gs = findGroup(operatorName, countryCode);
        //Accumulate sample
        gs.addSample(sampleDownloaded, sampleUploaded, currentGen, downlinkDelta, uplinkDelta,
                     radioDetails, wifiDetails, gpsDetails, timeInformation);

    }


    /**
     * Linear search with exact, case-sensitive equals on both keys; on a miss a new entry is
     * appended, so later samples with the same pair reach it and each pair appears only once.
     */
    private GroupStats findGroup(String operatorName, String countryCode) {

        for (int i = 0; i < groups.size(); i++) {
            GroupStats gst = groups.get(i);
            if (gst.operatorName.equals(operatorName) &&
                gst.countryCode.equals(countryCode)) {
                return gst;
            }
        }

        //Add new
        GroupStats g = new GroupStats();
        g.operatorName = operatorName;
        g.countryCode = countryCode;
        groups.add(g);
        return g;
    }

}
