/*
 * Extends ArrayList with append, which adds an element and returns the list so adds can chain.
 */
package com.miletec.monstergauge.utils;

import java.util.ArrayList;

public class ExArrayList<E> extends ArrayList<E> {

	public ExArrayList(int capacity) {
		super(capacity);
	}
	
	public ExArrayList() {
		super();
	}
	
	public ExArrayList<E> append(E e)
	{
		super.add(e);
		return this;
	}

}
