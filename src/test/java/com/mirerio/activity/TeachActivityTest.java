/*
 * Checks that the experience button on the first screen starts the capture screen and closes the
 * first screen.
 */
package com.mirerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.landavan.authenverifysimple.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeachActivityTest {

	@Test
	public void experienceButtonOpensCaptureScreen() {
		TeachActivity activity = Robolectric.buildActivity(TeachActivity.class).setup().get();
		activity.findViewById(R.id.btn_experience).performClick();
		// getNextStartedActivity takes the intent the click started; if nothing was started it
		// gives null and the test fails.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
