/*
 * Holds one error string; it has no default, so it starts as null.
 */
package com.melsarel.hk.model;

public class ErrorMessage{
	public String error;
}
