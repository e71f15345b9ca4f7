/*
 * Holds neighbouring cells in a copy-on-write list, so readers iterate a snapshot while writers
 * add. The copy constructor copies each element through the NeighbouringCell copy constructor, and
 * the two output methods render every element in list order.
 */
package com.bralatro.mcc.api.types;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class NeighbouringCellList extends CopyOnWriteArrayList<NeighbouringCell> {

    private static final long serialVersionUID = -8140212195420684791L;
    
    public NeighbouringCellList() {
        
    }
    
    public NeighbouringCellList(NeighbouringCellList ncl) {
        for (NeighbouringCell neighbouringCell : ncl) {
            add(new NeighbouringCell(neighbouringCell));
        }
    }
    
    /**
     * Joins each cell's text with ";" and no trailing separator; an empty list gives "".
     */
    @Override
    public synchronized String toString() {
        String returnString = "";
        
        int cellCount = 0;
        for (NeighbouringCell cell : this) {
            if (cellCount > 0) {
                returnString += ";";
            }
            returnString += cell.toString();
            cellCount++;
        }
        
        return returnString;
    }
    
    public synchronized JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        
        for (NeighbouringCell cell : this) {
            jsonArray.put(cell.toJsonObject());
        }
        
        return jsonArray;
    }
}
