package com.dorrara.swatvszombies;

/**
 * Defaults here are what getSaveData returns when no saved value is read.
 */
public class SaveData {
	public String m_Version = "";
	public boolean m_MusicOn = true;
	public boolean m_SoundEffectOn = true;
	public boolean m_RateDone = false;	// 앱 평점기능 사용 했는지 않했는지
}
