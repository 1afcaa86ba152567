/*
 * Checked exception that carries only a message, handed straight to Exception.
 */
package com.tordevel.dti.lib.chassis.exceptions;

public class ServicesException extends Exception {

	public ServicesException(String msg) {
		super(msg);
	}
}
