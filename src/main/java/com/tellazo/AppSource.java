/*
 * Static holder for a shared Resources object, which is null until assigned.
 */
package com.tellazo;

import android.content.res.Resources;

/**资源类*/
public class AppSource {
	public static Resources source;
	
}
