/*
 * Static current-user values; userid starts as the string "-1".
 */
package com.tellazo;

public class Config {
	
	public static String userid = "-1";  //要用String
	public static String userName = "";
	public static String passwd = "";
	
}
