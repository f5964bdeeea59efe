package com.miletec.cruzplus.serv;

/**
 * The vehicle data translator, backed by the native library
 * com_miletec_cruzplus_serv_CruzplusTranslator that ScrMainActivity loads. The scanner's replies
 * reach CommHandler already as JSON notes, so no translator call is made.
 */
public class CruzplusTranslator {

	public CruzplusTranslator() {
	}
}
