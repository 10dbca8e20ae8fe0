/*
 * Mutable record of one device: id, name, password, type, online status, region, arm state and
 * ownership, all kept as strings, plus an int Session used by the player.
 */
package com.tellazo;

public class DEVICE {
	

	private String id;          //设备ID
	private String name;       //设备名称  SENSOR
	private String passwd;     //设备密码
	private String did;        //设备主类型
	private String status;     //在线状态
	private String region;     //区域
	private String arm;        //布方状态
	private String own;        //归属状态
	
	/**
	 * The only numeric field; it is 0 until setSession is called, while the string fields start
	 * null.
	 */
	private int Session; //播放器用的变量
	
	public void setSession(int Session){
		this.Session = Session;
	}
	
	public int getSession(){
		return Session;
	}
	
	public void setID(String id) {
		this.id = id;
	}
	public void setNAME(String name) {
		this.name = name;
	}
	public void setPASSWD(String passwd) {
		this.passwd = passwd;
	}
	public void setDID(String did) {
		this.did = did;
	}
	public void setSTATUS(String status) {
		this.status = status;
	}
	public void setREGION(String region) {
		this.region = region;
	}
	public void setARM(String arm) {
		this.arm = arm;
	}
	public void setOWN(String own) {
		this.own = own;
	}
	
	public String getNAME() {
		return name;
	}
	public String getSTATUS() {
		return status;
	}
	public String getPASSWD() {
		return passwd;
	}
	public String getID() {
		return id;
	}
	public String getDID() {
		return did;
	}
	public String getREGION() {
		return region;
	}
	public String getARM() {
		return arm;
	}
	public String getOWN() {
		return own;
	}

}
