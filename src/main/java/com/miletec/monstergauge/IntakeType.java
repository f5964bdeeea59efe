package com.miletec.monstergauge;

/**
 *  흡기 유형 Type 정의
 *  map_kpa : MAP파라미터 값을 기반하는 게이지
 *  boost_bar : 터보 흡기방식,자연흡기에 대응가능한 게이지
 */
public class IntakeType {
    /**
     * These are plain string constants, and each one selects one of the gauge types described
     * above.
     */
    public static final String MAP_KPA = "map_kpa";
    public static final String BOOST_BAR = "boost_bar";
}
