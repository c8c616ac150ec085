/*
 * Checked exception that adds no state to Exception, with a fixed serialVersionUID.
 */
package com.tellerix.facebook.data;

public class ServiceBindException extends Exception {

	private static final long serialVersionUID = 3028462780934407513L;

}
