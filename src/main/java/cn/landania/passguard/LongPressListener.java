/*
 * Starts repeated deletion on a long press by setting the keyboard's longPressing flag and
 * launching a poller thread that runs until the flag is cleared.
 */
package cn.landania.passguard;

import android.view.View;

/**
 * 实现键盘对退格键长按操作
 */
final class LongPressListener implements View.OnLongClickListener {
	Keyboard keyboard;

	LongPressListener(Keyboard keyboard) {
		this.keyboard = keyboard;
	}

	/**
	 * 启动后台线程，在长按期间重复删除
	 */
	@Override
	public final boolean onLongClick(final View v) {
		keyboard.longPressing = true;
		new LongPressPoller(this).start();
		return false;
	}

}
