package com.mirerio.base;

import android.app.Activity;

/**
 * 应用界面的基类
 */
public class BasicActivity extends Activity {
}
