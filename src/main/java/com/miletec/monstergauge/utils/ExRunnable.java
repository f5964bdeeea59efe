/*
 * Stores one constructor argument for a Runnable subclass, whose run reads it through getParam.
 */
package com.miletec.monstergauge.utils;

public abstract class ExRunnable<T> implements Runnable {
	
	T _param;
	
	public ExRunnable(T param){
		_param=param;
	}
	
	public T getParam(){
		return _param;
	}

	@Override
	public abstract void run();

}
