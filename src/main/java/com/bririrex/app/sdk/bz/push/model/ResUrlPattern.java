/*
 * Holds a regex matching http links with a numeric id after /res/.
 */
package com.bririrex.app.sdk.bz.push.model;

/**
 * 位置：ResUrlPattern
 */

public class ResUrlPattern {
	public static String resUrlRegex = "(http://){1}((((.)*)/){1})((.)*)(/res/){1}((\\d)+)((\\D)*)((.)*)";
}
