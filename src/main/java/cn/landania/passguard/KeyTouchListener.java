/*
 * Gives keyboard keys a pressed and released look and acts on the confirm and cancel keys when the
 * finger lifts. For image keys the view's tag picks the pictures: a tag of k swaps between
 * k_press.png on press and k.png on release.
 */
package cn.landania.passguard;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * 用于控制键盘按键视觉效果，并处理确认、取消键
 */
final class KeyTouchListener implements View.OnTouchListener {
	private Keyboard keyboard;

	KeyTouchListener(Keyboard keyboard) {
		this.keyboard = keyboard;
	}

	/**
	 * 通过tag不同，改变不同状态的图片
	 */
	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (keyboard.pressEffects) {
				if (v instanceof Button) {
					((Button) v).setTextColor(Color.parseColor("#FCFCFC"));
				}
				if (v instanceof ImageButton) {
					final String tag = (String) v.getTag();
					((ImageView) v).setImageDrawable(keyboard.imageLoader
							.loadDrawable(tag + "_press.png"));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (keyboard.pressEffects) {
				if (v instanceof Button) {
					((Button) v).setTextColor(Color.parseColor("#0C0C0C"));
				}
			}
			// Every view using this listener needs a non-null tag, or lifting the finger throws
			// here.
			if (v.getTag().equals("confirm")) {
				keyboard.hide();
			}
			if (v.getTag().equals("cancel")) {
				keyboard.editor.clearText();
				keyboard.hide();
			}
			// The normal image comes back on release even when press effects are off.
			if (v instanceof ImageButton) {
				final String tag = (String) v.getTag();
				((ImageView) v).setImageDrawable(keyboard.imageLoader.loadDrawable(tag
						+ ".png"));
			}
			break;
		}
		// Returning false lets the view's own click and long-click handling still see the event.
		return false;
	}
}
