/*
 * Plain data holder for one device's type, name, sn, group, status and power flag; name and sn
 * start as empty strings rather than null.
 */
package com.sky.smarthome;

class DevInfo {
    public short type;
    String name="";
    String sn="";
    byte group_id;
    int sstip_id;
    byte status;
    public boolean pwr_status;
}
