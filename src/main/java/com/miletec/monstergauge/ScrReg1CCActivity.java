package com.miletec.monstergauge;

/**
 * The welcome screen's second start into registration: the same first step, reached without the
 * data network check.
 */
public class ScrReg1CCActivity extends ScrReg1Activity {
}
