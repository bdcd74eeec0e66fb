package cn.landania.passguard;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 用于显示退格键的按下、弹起状态，弹起或取消时结束长按删除
 */
final class BackspaceTouchListener implements View.OnTouchListener {
	private Keyboard keyboard;

	BackspaceTouchListener(Keyboard keyboard) {
		this.keyboard = keyboard;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (keyboard.pressEffects) {
				((ImageView) v).setImageDrawable(keyboard.imageLoader
						.loadDrawable("backspace_press.png"));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (keyboard.pressEffects) {
				((ImageView) v).setImageDrawable(keyboard.imageLoader
						.loadDrawable("backspace.png"));
			}
			// Clearing the flag on release, or when the system cancels the gesture, ends the poller
			// loop started by the long press.
			keyboard.longPressing = false;
			break;
		}
		// Returning false lets the long-click listener still receive these events.
		return false;
	}
}
