/*
 * Saves and loads the game's settings (version, music, sound effect and rating flags) as a JSON
 * object, encrypted by SimpleCrypto with m_Key, in an app-private file. writeSaveData fills obj,
 * encrypts its text and writes it. getSaveData reads the file back, decrypts it and copies the
 * fields into a fresh SaveData. The constructor must run before either method, since both use the
 * context it stores. Errors are printed rather than thrown, and I/O failures leave their message
 * in m_MSG.
 */
package com.dorrara.swatvszombies;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class FileIOManager {

	private static SimpleCrypto simCrypto = new SimpleCrypto();
	/**
	 * Static, so every instance uses the context of the most recently constructed manager.
	 */
	private static Context myContext = null;
	
	JSONObject obj = new JSONObject();
	
	private String m_Filename = "swatandzombie.dat";
	public String m_MSG = "";		// 메시지
	private String m_Key = "YOUR_ENCRYPTION_KEY";	// 암호 키
	
	public FileIOManager(Context context) {
		myContext = context;
	}
		
	public void writeSaveData(SaveData data) {
		    
		try {
			obj.put("version", data.m_Version);
			obj.put("musicon", data.m_MusicOn);
			obj.put("soundeffecton", data.m_SoundEffectOn);
			obj.put("ratedone", data.m_RateDone);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		try {
			
			// MODE_PRIVATE without append replaces any earlier file, so each save holds only the
			// latest object.
			FileOutputStream fOut = myContext.openFileOutput(m_Filename, Context.MODE_PRIVATE);
			try {
	        	fOut.write(simCrypto.encrypt(m_Key, obj.toString()).getBytes());
	        	fOut.flush();
			} finally {
	        	fOut.close();
			}
			
		} catch (IOException e) {
			m_MSG = "Could not write file " + e.getMessage();			
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SaveData getSaveData() {
		
		String readData = "";
	    SaveData tmpSaveData = new SaveData();
		    
	    try {
	    	FileInputStream fIn = myContext.openFileInput(m_Filename);
	      
	    	int c;
	    	while((c = fIn.read()) >= 0){
	    		readData = readData + Character.toString((char)c);
	    	}
	    	fIn.close();
	    } catch (IOException e) {
	    	m_MSG = "Could not read file " + e.getMessage();
	    	e.printStackTrace();
	    }
	    	
	    try {  		
	    	JSONObject obj = new JSONObject(simCrypto.decrypt(m_Key, readData));
	    	
	    	// Keys are read in order, so if one is missing the rest keep SaveData's defaults: a
	    	// file lacking "musicon" still returns music on, sound on and rating not done.
	    	tmpSaveData.m_Version = obj.getString("version");			    	
	    	tmpSaveData.m_MusicOn = obj.getBoolean("musicon");
	    	tmpSaveData.m_SoundEffectOn = obj.getBoolean("soundeffecton");
	    	tmpSaveData.m_RateDone = obj.getBoolean("ratedone");	    				    		
	    	
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
			e.printStackTrace();
		}
	    
	    return tmpSaveData;
	}
}
