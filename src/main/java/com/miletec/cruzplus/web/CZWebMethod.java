package com.miletec.cruzplus.web;

import com.miletec.monstergauge.utils.InvokeUtils;

public class CZWebMethod {

	/**
	 * A web method call that failed: its code and message, as InvokeUtils reports them.
	 */
	public static class InvokeFailException extends InvokeUtils.InvokeFailException {

		private static final long serialVersionUID = 1L;

		public InvokeFailException(int errcode, String errmsg) {
			super(errcode, errmsg);
		}
	}
}
