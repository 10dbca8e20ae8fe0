/*
 * Holds one friend's account name, phone number, share code, status, and whether this user made
 * the request, all as plain strings set and read through accessors.
 */
package com.tellazo.friends;

public class FRIENDS {

    private String strAccount;  //账户名
    private String strPhone;    //手机号码
    /**
     * A string, not a boolean; DialogAddFriends writes "0" for each request it sends.
     */
    private String strInitiative;   //是否是主动添加好友的，0-是
    private String strShareID;  //分享码
    /**
     * DialogAddFriends writes "0" for a new request; no other values are defined in this class.
     */
    private String strStatus;   //用户当前的状态

    /**

     获取添加的账户名

     */
    public String getAccount() {
        return strAccount;

    }

    /**

     获取联系人的电话号码

     */

    public String getPhone() {
        return strPhone;
    }


    /**

     用户当前的状态

     */
    public String getStatus() {
        return strStatus;

    }

    /**

     是否是主动添加好友的，0-是

     */
    public String getInitiative() {
        return strInitiative;

    }


    /**

     获取分享码

     */
    public String getShareID() {
        return strShareID;

    }


    /**

     设置联系人的用户名

     */

    public void setAccount(String strAccount) {
        this.strAccount = strAccount;
    }

    /**

     设置联系人的电话号码

     */
    public void setPhone(String strPhone) {
        this.strPhone = strPhone;
    }

    /**

     设置用户当前的状态

     */
    public void setStatus(String strStatus) {
        this.strStatus = strStatus;


    }

    /**

     设置是否是主动添加好友的，0-是

     */
    public void setInitiative(String strInitiative) {
        this.strInitiative = strInitiative;
    }


    /**
     设置分享码

     */
    public void setShareID(String shareID) {
        this.strShareID = shareID;



    }

}
