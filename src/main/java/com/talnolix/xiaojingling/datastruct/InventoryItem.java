/*
 * Holds one tag seen during an inventory, keyed by its EPC, with a read count, the latest RSSI and
 * an operation status. The two static helpers merge a new reading into a list: a first sighting
 * appends an item with count 1, and a repeat bumps the count and overwrites the RSSI or the
 * status. The double-frequency tag screen feeds its broadcast results through addOrUpdateRssi.
 */
package com.talnolix.xiaojingling.datastruct;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

//存放盘存返回的标签EPC的类型。
public class InventoryItem {

    public InventoryItem(String epc, double rssi)
    {
        this.epc = epc;
        this.count = 1;
        this.rssi = rssi;
        this.status = OperationResult.NONE;
    }

    /**
     * rssi is not set here, so it stays 0.0 for items created through the status path.
     */
    public InventoryItem(String epc,OperationResult status)
    {
        this.epc = epc;
        this.count = 1;
        this.status = status;
    }

    private String epc;
    public String getEpc()
    {
        return epc;
    }

    private double rssi;
    public double getRssi()
    {
        return rssi;
    }
    public void setRssi(double rssi)
    {
        this.rssi = rssi;
    }

    private int count;
    public int getCount()
    {
        return count;
    }
    public void setCount(int count)
    {
        this.count = count;
    }

    private OperationResult status;
    public OperationResult getStatus() {
        return status;
    }
    public void setStatus(OperationResult status) {
        this.status = status;
    }

    /**
     * Does a linear search by EPC using TextUtils.equals, so two null EPCs also match. Example:
     * EPC A read at -60 and then at -55 leaves one item with count 2 and rssi -55.
     */
    public static void addOrUpdateRssi(List<InventoryItem> itemList, String epc, double rssi)
    {
        InventoryItem currentItem = null;
        // 检查当前项目是否已经在列表中
        for (InventoryItem item : itemList) {
            if (TextUtils.equals(item.getEpc(), epc)) {
                currentItem = item;
                break;
            }
        }
        if (currentItem == null) {
            itemList.add(new InventoryItem(epc, rssi));
        } else {
            currentItem.setCount(currentItem.getCount() + 1);
            currentItem.setRssi(rssi);
        }
    }

    public static void addOrUpdateStatus(List<InventoryItem> itemList, String epc, OperationResult status)
    {
        InventoryItem currentItem = null;
        // 检查当前项目是否已经在列表中
        for (InventoryItem item : itemList) {
            if (TextUtils.equals(item.getEpc(), epc)) {
                currentItem = item;
                break;
            }
        }
        if (currentItem == null) {
            itemList.add(new InventoryItem(epc, status));
        } else {
            currentItem.setCount(currentItem.getCount() + 1);
            currentItem.setStatus(status);
        }
    }
}
