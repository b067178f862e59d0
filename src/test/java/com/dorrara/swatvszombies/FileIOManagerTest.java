/*
 * Checks that FileIOManager writes SaveData encrypted to swatandzombie.dat in the app's files
 * directory and reads it back. A missing file, or one that fails to decrypt, must yield SaveData
 * defaults. SimpleCrypto must also refuse to decrypt with a different key.
 */
package com.dorrara.swatvszombies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.dorrara.android.SdkRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(SdkRunner.class)
public class FileIOManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void settingsAreWrittenEncryptedAndReadBack() throws Exception {
		SaveData data = new SaveData();
		data.m_Version = "1.2";
		data.m_MusicOn = false;
		data.m_RateDone = true;
		new FileIOManager(context).writeSaveData(data);

		// The raw file must not contain the plain field name, which shows the settings are not
		// stored as readable text.
		String file = new String(Files.readAllBytes(new File(context.getFilesDir(), "swatandzombie.dat").toPath()), "US-ASCII");
		assertFalse(file.contains("musicon"));

		SaveData read = new FileIOManager(context).getSaveData();
		assertEquals("1.2", read.m_Version);
		assertFalse(read.m_MusicOn);
		// m_SoundEffectOn was left at its default, so it comes back true.
		assertTrue(read.m_SoundEffectOn);
		assertTrue(read.m_RateDone);
	}

	@Test
	public void missingOrDamagedFileGivesDefaults() throws Exception {
		assertDefaults(new FileIOManager(context).getSaveData());

		SaveData data = new SaveData();
		data.m_MusicOn = false;
		new FileIOManager(context).writeSaveData(data);
		File file = new File(context.getFilesDir(), "swatandzombie.dat");
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Flips the third byte from the end: '0' becomes '1' and any other byte becomes '0'. The
		// damaged file must then fail to load and give defaults.
		bytes[bytes.length - 3] = (byte) (bytes[bytes.length - 3] == '0' ? '1' : '0');
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		assertDefaults(new FileIOManager(context).getSaveData());
	}

	@Test(expected = Exception.class)
	public void wrongKeyDoesNotDecrypt() throws Exception {
		SimpleCrypto crypto = new SimpleCrypto();
		// Decrypting with a key other than the one used to encrypt must throw.
		crypto.decrypt("other key", crypto.encrypt("key", "{\"version\":\"1\"}"));
	}

	/**
	 * Compares the four fields these tests set against a fresh SaveData.
	 */
	private static void assertDefaults(SaveData read) {
		SaveData defaults = new SaveData();
		assertEquals(defaults.m_Version, read.m_Version);
		assertEquals(defaults.m_MusicOn, read.m_MusicOn);
		assertEquals(defaults.m_SoundEffectOn, read.m_SoundEffectOn);
		assertEquals(defaults.m_RateDone, read.m_RateDone);
	}
}
