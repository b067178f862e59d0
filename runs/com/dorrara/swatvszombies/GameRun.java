/*
 * Starts the game Activity under Robolectric and prints what its startup shows, including any
 * progress dialog's text. It then presses the positive button of the latest alert dialog and
 * reports whether that made the Activity finish. Last, it drives the remaining lifecycle steps so
 * that onPause writes the save data and onDestroy stops billing.
 */
package com.dorrara.swatvszombies;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.dorrara.android.SdkRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game's host under Robolectric: starts SWATandZombie through its lifecycle, prints what the
 * screen shows, presses Exit on the licence dialog and ends the Activity.
 * Run: mvn -B -q test -Dtest=GameRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(SdkRunner.class)
public class GameRun {
	@Test
	public void run() {
		// setup() runs create, start and resume, so onCreate's billing, certification and licence
		// calls have all been made here.
		ActivityController<SWATandZombie> controller = Robolectric.buildActivity(SWATandZombie.class).setup();
		SWATandZombie game = controller.get();
		System.out.println("Started " + game.getClass().getSimpleName());
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) {
				System.out.println("Progress: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
			}
		}
		// This runs the tasks already posted to the main looper, so the latest alert dialog is
		// read only after they have run.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Dialog: " + shadowOf(licence).getTitle() + " / " + shadowOf(licence).getMessage());
		System.out.println("Pressing " + licence.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect can be posted to the looper, so it is idled again before isFinishing
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Finishing: " + game.isFinishing());
		controller.pause().stop().destroy();
		System.out.println("Stopped");
	}
}
