package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's Activity. The engine (its GL view and native game) is not
 * rebuilt here: this plain Activity only lets the game's Activity run.
 */
public class Cocos2dxActivity extends Activity {
}
