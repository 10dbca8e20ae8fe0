/*
 * Static lists and values shared across screens: devices, alarm recording names, the current user,
 * image download positions, friends and stranger shares. rName starts as an empty array and user
 * starts as null.
 */
package com.tellazo;

import com.tellazo.friends.FRIENDS;
import com.tellazo.friends.SHARE;

import java.util.ArrayList;

public class Data {
	public static ArrayList<DEVICE> deviceList = new ArrayList<DEVICE>(); //大的设备列表
	public static String rName[] = new String[]{};  //告警录像名称
	public static User user;                        //用户信息
	public static ArrayList<ImageMes> imageMes = new ArrayList<ImageMes>();   //下载图片位置
	
	public static ArrayList<FRIENDS> friendsList = new ArrayList<FRIENDS>();  //好友列表
	public static ArrayList<SHARE> shareList = new ArrayList<SHARE>();  //陌生人共享列表
}
