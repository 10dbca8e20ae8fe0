/*
 * Mutable record of one alarm: the recorded file's name and location, the camera and sensor that
 * raised it, its type and its time.
 */
package com.tellazo;

public class AlarmInfo {
	
	/**
	 * All fields are plain strings with no parsing or checks, and each stays null until its setter
	 * runs, so readers of time or fileUrl must handle null and whatever format the caller stored.
	 */
	private String fileName;  //录像名称
	private String deviceID; //摄像机ID
	private String deviceName;   //设备名称
	private String sensorName;  //传感器名称
	private String sensorID;  //传感器ID
	private String type;   //类型
	private String time;   //报警时间
	private String fileUrl;  //文件路径
	

	
	public String getFileName(){
		return fileName;
	}

	public String getDeviceID() {
		return deviceID;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	
	public String getType() {
		return type;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getSensorName() {
		return sensorName;
	}
	
	public String getSensorID() {
		return sensorID;
	}
	
	public String getFileUrl() {
		return fileUrl;
	}
	
	public void setFileName(String fileName){
		this.fileName = fileName;
	}
	
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public void setSensorName(String sensorName) {
		this.sensorName = sensorName;
	}
	
	public void setSensorID(String sensorID) {
		this.sensorID = sensorID;
	}
	
	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
	
}
