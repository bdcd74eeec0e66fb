/*
 * Drives the keyboard through its own views under Robolectric. Keys are found by tag in the panel
 * and operated with clicks and raw touch events. The tests then check the field's text, the key
 * images and colours, and whether the popup is showing.
 */
package cn.landania.passguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
	private EditText password;
	private Keyboard keyboard;

	@Before
	public void attach() {
		// The field sits in a started activity so the popup has a root view to show on, and the
		// click must then open it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		password = new EditText(activity);
		activity.setContentView(password);
		keyboard = new Keyboard(password);
		password.performClick();
		assertTrue(keyboard.isShowing());
	}

	private View key(String tag) {
		return keyboard.panel.findViewWithTag(tag);
	}

	private static void touch(View key, int action) {
		// Times and coordinates are all zero; the tests vary only the action.
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	private void type(String text) {
		for (int i = 0; i < text.length(); i++) {
			// Character keys are tagged with their own character, so each letter of the text finds
			// its key.
			key(text.substring(i, i + 1)).performClick();
		}
	}

	@Test
	public void typeDeleteMaskAndConfirm() {
		type("ab1");
		assertEquals("ab1", password.getText().toString());
		// "ab1" minus one backspace leaves "ab"; typing 9 makes three characters, which masking
		// turns into three asterisks.
		key("backspace").performClick();
		assertEquals("ab", password.getText().toString());
		type("9");
		keyboard.editor.maskText();
		assertEquals("***", password.getText().toString());
		// Confirm has no click listener, so the test sends down and up; after release the popup is
		// closed and the masked text is kept.
		touch(key("confirm"), MotionEvent.ACTION_DOWN);
		touch(key("confirm"), MotionEvent.ACTION_UP);
		assertFalse(keyboard.isShowing());
		assertEquals("***", password.getText().toString());
	}

	@Test
	public void holdingBackspaceDeletesUntilRelease() throws Exception {
		type("abcdefgh");
		View backspace = key("backspace");
		touch(backspace, MotionEvent.ACTION_DOWN);
		// assertSame works only because ImageLoader caches each image, so the pressed image is the
		// very instance it hands out.
		assertSame(keyboard.imageLoader.loadDrawable("backspace_press.png"), ((ImageView) backspace).getDrawable());
		backspace.performLongClick();
		// Sleeping in real time and then idling the main looper runs the delayed repeat deletions
		// that have fallen due; at one per 100 ms, 450 ms allows about four.
		Thread.sleep(450);
		shadowOf(Looper.getMainLooper()).idle();
		touch(backspace, MotionEvent.ACTION_UP);
		assertSame(keyboard.imageLoader.loadDrawable("backspace.png"), ((ImageView) backspace).getDrawable());
		Thread.sleep(150);
		shadowOf(Looper.getMainLooper()).idle();
		int left = password.length();
		// Eight characters with at least three deleted leaves five or fewer.
		assertTrue(left + " left", left <= 5);
		// Another 300 ms without change shows that the repeat stopped at release.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(left, password.length());

		// a press the system cancels ends the repeat as a release does
		type("abcdefgh");
		touch(backspace, MotionEvent.ACTION_DOWN);
		backspace.performLongClick();
		Thread.sleep(250);
		shadowOf(Looper.getMainLooper()).idle();
		// A cancel event has to restore the normal image and stop the repeat, just like a release.
		touch(backspace, MotionEvent.ACTION_CANCEL);
		assertSame(keyboard.imageLoader.loadDrawable("backspace.png"), ((ImageView) backspace).getDrawable());
		Thread.sleep(150);
		shadowOf(Looper.getMainLooper()).idle();
		left = password.length();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(left, password.length());
	}

	@Test
	public void pressEffectsAndCancel() {
		Button a = (Button) key("a");
		touch(a, MotionEvent.ACTION_DOWN);
		// With pressEffects on, a press switches the text to the pressed colour and the release
		// restores the normal one.
		assertEquals(Color.parseColor("#FCFCFC"), a.getCurrentTextColor());
		touch(a, MotionEvent.ACTION_UP);
		assertEquals(Color.parseColor("#0C0C0C"), a.getCurrentTextColor());
		type("secret");
		ImageView cancel = (ImageView) key("cancel");
		touch(cancel, MotionEvent.ACTION_DOWN);
		assertSame(keyboard.imageLoader.loadDrawable("cancel_press.png"), cancel.getDrawable());
		// Releasing cancel both clears the field and closes the popup.
		touch(cancel, MotionEvent.ACTION_UP);
		assertSame(keyboard.imageLoader.loadDrawable("cancel.png"), cancel.getDrawable());
		assertEquals("", password.getText().toString());
		assertFalse(keyboard.isShowing());
	}
}
