/*
 * Stores two constructor arguments for a Runnable subclass, whose run reads them through getParam
 * and getParam2.
 */
package com.miletec.monstergauge.utils;

public abstract class ExRunnable2<T, T2> implements Runnable {
	
	T _param;
	T2 _param2;
	
	public ExRunnable2(T param, T2 param2){
		_param=param;
		_param2=param2;
	}
	
	public T getParam(){
		return _param;
	}
	
	public T2 getParam2(){
		return _param2;
	}

	@Override
	public abstract void run();

}
