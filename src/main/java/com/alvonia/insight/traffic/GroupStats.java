/*
 * Accumulates traffic for one operator and country pair: byte totals overall and for each of 2G,
 * 3G and 4G, plus a snapshot list per generation. addSample sends each sample to its generation's
 * counters and list. clone returns a copy whose lists and snapshots are separate from the
 * original's.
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
 * Storing operator and country info, this class is also used to track
 * samples by operator and country
 */
class GroupStats implements Serializable, Cloneable {
    
    //This class handles one operator/country entry
    //It has several list of snapshots, one for each network generation    
    
    private static final String TAG = GroupStats.class.getSimpleName();
    
    /**
     * Matched by GroupStatsList to find this entry; both start empty, not null.
     */
    public String operatorName = "";
    public String countryCode = "";
    
    //Totals    
    long totalDownlink = 0;
    long totalUplink = 0;
    
    //Totals for each network gen
    long gen2Downlink = 0;    
    long gen2Uplink = 0;
    long gen3Downlink = 0;
    long gen3Uplink = 0;
    long gen4Downlink = 0;
    long gen4Uplink = 0;
    
    //All snapshots for each network gen
    ArrayList<Snapshot> gen2Snapshots = new ArrayList<Snapshot>();
    ArrayList<Snapshot> gen3Snapshots = new ArrayList<Snapshot>();
    ArrayList<Snapshot> gen4Snapshots = new ArrayList<Snapshot>();
    
    
    public GroupStats() {
    
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies the counters and strings but leaves the copy sharing the three lists,
        // so each list is rebuilt from cloned snapshots; otherwise adding to the copy would also
        // change the original.
        GroupStats gs =  (GroupStats)super.clone();
        gs.gen2Snapshots = new ArrayList<Snapshot>(gen2Snapshots.size());
        for (Snapshot s : gen2Snapshots) {
            gs.gen2Snapshots.add((Snapshot)s.clone());
        }
        gs.gen3Snapshots = new ArrayList<Snapshot>(gen3Snapshots.size());
        for (Snapshot s : gen3Snapshots) {
            gs.gen3Snapshots.add((Snapshot)s.clone());
        }
        gs.gen4Snapshots = new ArrayList<Snapshot>(gen4Snapshots.size());
        for (Snapshot s : gen4Snapshots) {
            gs.gen4Snapshots.add((Snapshot)s.clone());
        }
        return gs;
    }



    /**
     * The deltas feed the counters, while the sample sizes only decide whether a snapshot is kept;
     * the info objects go into the snapshot by reference, not as copies.
     */
    public void addSample(long SampleDownloaded, long SampleUploaded,
                          NetworkGenerations CurrentGen, 
                          long DownlinkDelta, long UplinkDelta,       
                          RadioInfo RadioDetails, 
                          WifiInfo WifiDetails, 
                          LocationInfo GPSDetails, 
                          TimeInfo TimeInformation) {
                    
        //Accumulate the base sample data
        if (CurrentGen == NetworkGenerations.Gen2) {
            gen2Downlink += DownlinkDelta;
            gen2Uplink += UplinkDelta;
            // A snapshot is kept only if the sample moved data in either direction: downloaded 0
            // with uploaded 512 adds one, 0 with 0 adds none, while the deltas above are counted
            // in both cases.
            if (SampleDownloaded > 0 || SampleUploaded > 0) {
                gen2Snapshots.add(new Snapshot(SampleDownloaded, 
                                               SampleUploaded, WifiDetails, RadioDetails, GPSDetails, TimeInformation));
            }
        } else if (CurrentGen == NetworkGenerations.Gen3) {            
            gen3Downlink += DownlinkDelta;
            gen3Uplink += UplinkDelta;
            if (SampleDownloaded > 0 || SampleUploaded > 0) {
                gen3Snapshots.add(new Snapshot(SampleDownloaded, 
                                               SampleUploaded, WifiDetails, RadioDetails, GPSDetails, TimeInformation));
            }                
        } else if (CurrentGen == NetworkGenerations.Gen4) {            
            gen4Downlink += DownlinkDelta;
            gen4Uplink += UplinkDelta;
            if (SampleDownloaded > 0 || SampleUploaded > 0) {
                gen4Snapshots.add(new Snapshot(SampleDownloaded, 
                                               SampleUploaded, WifiDetails, RadioDetails, GPSDetails, TimeInformation));   
            }
        } 

        // Overall totals grow on every call, even when the generation matched none of the branches
        // above, so they can exceed the per-generation sums: 100 on Gen3, then 50 on an unmatched
        // generation, gives totalDownlink 150 and gen3Downlink 100.
        totalDownlink += DownlinkDelta;
        totalUplink += UplinkDelta;
        
    }
}
