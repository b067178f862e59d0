/*
 * Shared constants for the game: an Android API level, language indexes 0 to 4, a screen
 * orientation value, and the Google in-app purchase product IDs for six numbered items and two
 * slots.
 */
package com.dorrara.swatvszombies;

// 매뉴얼 정의 변수 

public interface ManoDefinedVariables {	

	/**
	 * API level 9 is Android 2.3, for comparing against the device's SDK level.
	 */
	int ANDROID_BUILD_GINGERBREAD = 9;
	
	int LANG_KOREAN = 0;
	int LANG_ENGLISH = 1;
	int LANG_SPANISH = 2;
	int LANG_JAPAN = 3;
	int LANG_CHINA = 4;
	
	
	/**
	 * Same value Android uses for sensor-driven landscape orientation.
	 */
	int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = 6;	
	
	// IAP 아이템 이름 (GOOGLE 용)
	String IAP_ITEM_120_FORGOOGLE = "co.kr.medealog.swatzombie.120";
	String IAP_ITEM_270_FORGOOGLE = "co.kr.medealog.swatzombie.270";
	String IAP_ITEM_750_FORGOOGLE = "co.kr.medealog.swatzombie.750";
	String IAP_ITEM_1700_FORGOOGLE = "co.kr.medealog.swatzombie.1700";
	String IAP_ITEM_5800_FORGOOGLE = "co.kr.medealog.swatzombie.5800";
	String IAP_ITEM_12000_FORGOOGLE = "co.kr.medealog.swatzombie.12000";
	
	String IAP_ITEM_SLOT1_FORGOOGLE = "co.kr.medealog.swatzombie.slot01";
	String IAP_ITEM_SLOT2_FORGOOGLE = "co.kr.medealog.swatzombie.slot02";
}
