/*
 * Plain holder for a request user and a device ID, set and read through paired accessors without
 * any checks.
 */
package com.tellazo.friends;

public class SHARE {
    
    private String    strUser;
    private String    strDeviceID;
    
    public String getRequestUser() {
        return strUser;
    }
    
    public String getDeviceID() {
        return strDeviceID;
    }
    
    public void setRequestUser(String strUser) {
        this.strUser = strUser;
    }
    
    public void setDeviceID(String strDeviceID) {
        this.strDeviceID = strDeviceID;
    }
}
