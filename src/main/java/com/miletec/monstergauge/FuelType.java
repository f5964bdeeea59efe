/*
 * Integer codes for the fuel types, numbered from 1 to 4.
 */
package com.miletec.monstergauge;

public class FuelType {
	/* Fuel Type 종류 */
	public static final int GASOLINE = 1;
	public static final int DIESEL   = 2; 	
	public static final int LPG      = 3;
	public static final int EV		 = 4;	
	
}
