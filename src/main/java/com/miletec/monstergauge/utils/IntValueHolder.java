/*
 * Mutable int box, starting at 0 unless given a value, that set replaces and value reads.
 */
package com.miletec.monstergauge.utils;

public class IntValueHolder {

	private int _value;
	
	public IntValueHolder(int i){
		_value=i;
	}
	
	public IntValueHolder(){
		_value=0;
	}
	
	public void set(int v){
		_value = v;
	}
	
	public int value(){
		return _value;
	}
}
