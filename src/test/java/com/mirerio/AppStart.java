package com.mirerio;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirerio.activity.TeachActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the stub server on the port the settings name, then the
 * launcher activity, whose screen it prints. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		HttpServer server = TestSupport.startServer(new File("stub-data"));
		TeachActivity activity = Robolectric.buildActivity(TeachActivity.class).setup().get();
		System.out.println("started " + activity.getClass().getName() + " with the stub server on port " + TestSupport.PORT);
		print(activity.getWindow().getDecorView(), "");
		server.stop(0);
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() == View.VISIBLE) {
			System.out.println(indent + view.getClass().getSimpleName() + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					print(((ViewGroup) view).getChildAt(i), indent + "  ");
				}
			}
		}
	}
}
