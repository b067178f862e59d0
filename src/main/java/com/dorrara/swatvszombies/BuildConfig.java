package com.dorrara.swatvszombies;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
