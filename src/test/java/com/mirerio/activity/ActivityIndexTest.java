/*
 * Tests the result screen that follows a capture session, against a stub server that runs in a new
 * temporary folder for each test. Each test opens ActivityIndex with one fixed set of extras,
 * changing only flag, pass_flag and user_id. It then drives the screen's buttons, its dialog and
 * its upload calls while TestSupport.waitFor idles the main looper. Uploads are checked by the
 * files the stub leaves in the folder. The outcome is checked by toasts, broadcasts, the next
 * started activity and whether the screen finishes.
 */
package com.mirerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.landavan.authenverifysimple.R;
import com.mirerio.TestSupport;
import com.mirerio.action.UploadVideoAction;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityIndexTest {
	private HttpServer server;
	private File folder;
	private File video;

	@Before
	public void startServer() throws Exception {
		folder = TestSupport.tempFolder();
		server = TestSupport.startServer(folder);
		video = new File(folder, "recorded.mp4");
		// The upload check compares folder/video/u1.mp4 with these exact bytes, so the text here
		// and the text there must match.
		Files.write(video.toPath(), "recorded video".getBytes());
		// The capture screen keeps the service address in a static field shared by every test in
		// this JVM, so each test points it again at the local stub on TestSupport.PORT.
		MipcaActivityCapture.url = "http://127.0.0.1:" + TestSupport.PORT + "/servlet/json?";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * setup() runs create, start and resume before the screen is returned, so its views can be
	 * checked at once.
	 */
	private ActivityIndex open(int flag, String passFlag, String userId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityIndex.class)
				.putExtra("flag", flag).putExtra("pass_flag", passFlag).putExtra("user_id", userId)
				.putExtra("id_no", "110101").putExtra("jsessionid", "s1").putExtra("failFlag", 1)
				.putExtra("videoPath", video.getPath()).putExtra("video_length", "6").putExtra("start_time", "2026-12-16 10:00:00");
		return Robolectric.buildActivity(ActivityIndex.class, intent).setup().get();
	}

	private static void confirmDialog() throws Exception {
		// Waits up to 10 s for any alert dialog, then presses its negative button, which is the
		// press these tests use to let the upload go on.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	private void assertUploadedAndBroadcast(ActivityIndex activity) throws Exception {
		// Only the first broadcast is checked, and only once the screen has finished; the stub
		// stores the upload under video/, named by the user id u1.
		assertTrue(TestSupport.waitFor(activity::isFinishing, 10000));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.jalvirex.mobile.verify", broadcasts.get(0).getAction());
		assertEquals("1", broadcasts.get(0).getStringExtra("pass_flag"));
		assertEquals("recorded video", new String(Files.readAllBytes(new File(folder, "video/u1.mp4").toPath())));
	}

	@Test
	public void successConfirmUploadsVideoAndBroadcasts() throws Exception {
		ActivityIndex activity = open(1, "1", "u1");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.success_tv).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_confirm).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_re).getVisibility());
		activity.findViewById(R.id.btn_confirm).performClick();
		confirmDialog();
		assertUploadedAndBroadcast(activity);
	}

	@Test
	public void refusedOrUnreachableUploadShowsFailure() throws Exception {
		// An empty user id gives the refused case: the failure toast appears and the screen stays
		// open. Stopping the server afterwards gives the unreachable case, which has its own
		// toast.
		ActivityIndex refused = open(1, "1", "");
		refused.UploadVideo();
		confirmDialog();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("调用接口异常"), 10000));
		assertFalse(refused.isFinishing());

		server.stop(0);
		ActivityIndex unreachable = open(1, "1", "u1");
		unreachable.UploadVideo();
		confirmDialog();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast("连接超时"), 10000));
		assertFalse(unreachable.isFinishing());
	}

	@Test
	public void uploadReplyInTheOtherKeySpellingStillSucceeds() throws Exception {
		ActivityIndex activity = open(1, "1", "u1");
		// The reply goes to the action directly, with no server, so update runs on this thread and
		// the screen must already be finishing when it returns.
		new UploadVideoAction("{\"errorNo\":0,\"errorInfo\":\"成功\"}".getBytes("UTF-8")).update(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void failedStatesShowTheirImageAndRetry() {
		// Each pair is {flag, expected background}. pass_flag is "0" in every case, so the success
		// text stays hidden each time.
		int[][] cases = {{1, R.drawable.face_fail}, {0, R.drawable.live_fail}, {2, R.drawable.check_none}};
		for (int[] c : cases) {
			ActivityIndex activity = open(c[0], "0", "u1");
			View notice = activity.findViewById(R.id.iv_notice);
			assertEquals(View.VISIBLE, notice.getVisibility());
			assertEquals(c[1], shadowOf(notice.getBackground()).getCreatedFromResId());
			assertEquals(View.GONE, activity.findViewById(R.id.success_tv).getVisibility());
		}
	}

	@Test
	public void retryAndBackReturnToCaptureWithTheUsersExtras() {
		// a failed face verification counts one more failure
		ActivityIndex faceFailed = open(1, "0", "u1");
		faceFailed.findViewById(R.id.btn_re).performClick();
		Intent retry = shadowOf(faceFailed).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), retry.getComponent().getClassName());
		assertEquals("u1", retry.getStringExtra("user_id"));
		assertEquals("s1", retry.getStringExtra("jsessionid"));
		// The extras came in with failFlag 1, so the retry carries 2.
		assertEquals(2, retry.getIntExtra("failFlag", 0));
		assertTrue(faceFailed.isFinishing());

		// With flag 0 the back key passes the count on unchanged (failFlag 1 in, 1 out), together
		// with id_no.
		ActivityIndex liveFailed = open(0, null, "u1");
		liveFailed.onBackPressed();
		Intent back = shadowOf(liveFailed).getNextStartedActivity();
		assertEquals(MipcaActivityCapture.class.getName(), back.getComponent().getClassName());
		assertEquals("110101", back.getStringExtra("id_no"));
		assertEquals(1, back.getIntExtra("failFlag", 0));
	}

	@Test
	public void serviceUploadGoesThroughSlbServletThenConfirms() throws Exception {
		ActivityIndex activity = open(1, "1", "u1");
		activity.getService();
		confirmDialog();
		assertUploadedAndBroadcast(activity);
		// The stub leaves one entry under slb/ for the call that went through that path.
		assertEquals(1, new File(folder, "slb").list().length);
	}
}
