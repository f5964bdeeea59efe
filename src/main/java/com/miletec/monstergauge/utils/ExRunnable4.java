/*
 * Stores four constructor arguments for a Runnable subclass, whose run reads them through getParam
 * to getParam4; the fields are package-private, so code in the same package can also reach them.
 */
package com.miletec.monstergauge.utils;

public abstract class ExRunnable4<T, T2, T3, T4> implements Runnable {
	
	T _param;
	T2 _param2;
	T3 _param3;
	T4 _param4;
	
	public ExRunnable4(T param, T2 param2, T3 param3, T4 param4){
		_param=param;
		_param2=param2;
		_param3=param3;
		_param4=param4;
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
	
	public T4 getParam4(){
		return _param4;
	}

	@Override
	public abstract void run();

}
