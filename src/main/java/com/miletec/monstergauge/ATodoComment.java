/*
 * Holds a deprecated final flag set to false and an empty method.
 */
package com.miletec.monstergauge;

public class ATodoComment {
	@Deprecated
	public static final boolean isScreenTest = false;

	public void s(){}
}
