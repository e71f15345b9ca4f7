/*
 * Keeps Wi-Fi scans ordered for output: addWifiScan places connected scans at the front and
 * otherwise sorts by descending signal, and prune cuts from the tail, dropping the weakest
 * entries. The list is copy-on-write, and the copy constructor copies each element.
 */
package com.bralatro.mcc.api.types;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class WifiScanList extends CopyOnWriteArrayList<WifiScan> {

    private static final long serialVersionUID = 5639491067341474238L;
    
    public WifiScanList() {
        
    }
    
    public WifiScanList(WifiScanList ncl) {
        for (WifiScan wifiScan : ncl) {
            add(new WifiScan(wifiScan));
        }
    }
    
    /**
     * A connected scan goes to index 0. Any other scan is inserted before the first entry with a
     * weaker signal, e.g. adding -55 to [-40, -70] gives [-40, -55, -70], and an equal signal goes
     * after the existing one. Adding while iterating works because the iterator reads a snapshot.
     */
    public void addWifiScan(WifiScan scan) {
        try {
            boolean isAdded = false;
            
            int currentItem = 0;
            for (WifiScan wifiScan : this) {
                if (scan.mIsConnected || wifiScan.mSignal < scan.mSignal) {
                    this.add(currentItem, scan);
                    isAdded = true;
                    break;
                }
                currentItem++;
            }
            
            if (!isAdded) {
                add(scan);
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Removes from the end until size is at most maxSize, so a maxSize of 0 or less empties the
     * list.
     */
    public void prune(int maxSize) {
        try {
            while (size() > maxSize) {
                remove(size()-1);
            }
        } catch (Exception e) {
            
        }
    }
    
    @Override
    public synchronized String toString() {
        String returnString = "";
       
        return returnString;
    }
    
    public synchronized JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        
        for (WifiScan scan : this) {
            jsonArray.put(scan.toJsonObject());
        }
        
        return jsonArray;
    }
}
