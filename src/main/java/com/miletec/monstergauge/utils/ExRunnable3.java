/*
 * Stores three constructor arguments for a Runnable subclass; its run reads them through getParam,
 * getParam2 and getParam3, each returning the matching argument.
 */
package com.miletec.monstergauge.utils;

public abstract class ExRunnable3<T, T2, T3> implements Runnable {
	
	T _param;
	T2 _param2;
	T3 _param3;
	
	public ExRunnable3(T param, T2 param2, T3 param3){
		_param=param;
		_param2=param2;
		_param3=param3;
	}
	
	public T getParam(){
		return _param;
	}
	
	public T2 getParam2(){
		return _param2;
	}
	
	public T3 getParam3(){
		return _param3;
	}

	@Override
	public abstract void run();

}
