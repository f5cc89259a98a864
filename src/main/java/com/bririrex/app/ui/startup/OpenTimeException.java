/*
 * Unchecked exception with an optional message.
 */
package com.bririrex.app.ui.startup;

public class OpenTimeException extends RuntimeException {
	public OpenTimeException(){}
	public OpenTimeException(String msg)
	{
		 super(msg);
	}
}
