/*
 * Drives the capture screen through whole sessions, using Robolectric's camera and surface
 * shadows. runSession fires the surface callbacks by hand and gets the private camera by
 * reflection. It then feeds blank preview frames and records each change of the tip text until the
 * screen finishes and has started its next activity. Without an engine shadow the session ends
 * with flag 0; ShadowLicensedFaceEngine replaces the face engine's methods so that the session
 * passes. Reply handling is also tested on its own by handing FaceVerifyAction replies straight to
 * the screen.
 */
package com.mirerio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.am.fras.FaceEngine;
import com.landavan.authenverifysimple.R;
import com.mirerio.TestSupport;
import com.mirerio.action.FaceVerifyAction;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MipcaActivityCaptureTest {
	private HttpServer server;
	private File folder;
	/**
	 * Holds the tip texts seen during runSession, in order, with consecutive repeats dropped; each
	 * test instance starts with an empty list.
	 */
	private final List<String> tips = new ArrayList<String>();

	@Before
	public void startServer() throws Exception {
		folder = TestSupport.tempFolder();
		server = TestSupport.startServer(folder);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Creates the surface as the host does, then hands camera frames in until the screen closes. */
	private Intent runSession(ActivityController<MipcaActivityCapture> controller) throws Exception {
		final MipcaActivityCapture activity = controller.get();
		SurfaceHolder holder = ((SurfaceView) activity.findViewById(R.id.camera_surfaceview)).getHolder();
		// The fake holder does not call its callbacks by itself, so each one is called here; the
		// camera field is read only after that, when the test expects it to be set.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		Field field = MipcaActivityCapture.class.getDeclaredField("camera");
		field.setAccessible(true);
		final Camera camera = (Camera) field.get(activity);
		// 640 × 480 × 3 / 2 = 460,800 bytes, the size of one 640×480 YUV 4:2:0 preview frame;
		// every byte is zero.
		final byte[] frame = new byte[640 * 480 * 3 / 2];
		final TextView tipView = (TextView) activity.findViewById(R.id.top_tips);
		// Each poll feeds one frame while the screen is open and adds the tip if it differs from
		// the last one kept. Polling stops once the screen is finishing and has queued an
		// activity, with a 40 s limit. peek leaves that intent in place for getNextStartedActivity
		// below.
		TestSupport.waitFor(() -> {
			if (!activity.isFinishing()) {
				shadowOf(camera).invokePreviewCallback(frame);
			}
			String tip = tipView.getText().toString();
			if (tips.isEmpty() || !tips.get(tips.size() - 1).equals(tip)) {
				tips.add(tip);
			}
			return activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() != null;
		}, 40000);
		// pause, stop and destroy run in that order, as the host would run them, before the
		// started intent is taken.
		controller.pause().stop().destroy();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void refusedLicenceEndsSessionOnFailedResult() throws Exception {
		// Starting from TeachActivity tests the intent that screen builds, not one made here.
		TeachActivity teach = Robolectric.buildActivity(TeachActivity.class).setup().get();
		teach.findViewById(R.id.btn_experience).performClick();
		Intent result = runSession(Robolectric.buildActivity(MipcaActivityCapture.class, shadowOf(teach).getNextStartedActivity()).setup());
		assertEquals(ActivityIndex.class.getName(), result.getComponent().getClassName());
		assertEquals(0, result.getIntExtra("flag", -1));
		// The list of tips is the failure message, so a failing run shows every tip the screen
		// gave.
		assertTrue(tips.toString(), tips.contains("图像质量偏低，请调整光线"));
	}

	@Test
	@Config(shadows = ShadowLicensedFaceEngine.class)
	public void passedCheckUploadsPhotoVerifiesAndShowsSuccess() throws Exception {
		// the camera stand-in shows a black picture: so is the reference photo of this id number
		new File(folder, "reference").mkdirs();
		// The file is named by the id_no extra given below, 110101, and placed under reference/ in
		// the stub's folder.
		ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "reference/110101.png"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class)
				.putExtra("user_id", "u1").putExtra("id_no", "110101").putExtra("jsessionid", "s1");
		Intent result = runSession(Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup());
		assertEquals(1, result.getIntExtra("flag", -1));
		assertEquals("1", result.getStringExtra("pass_flag"));
		// The stub stores the uploaded photo as photos/<user_id>.jpg.
		assertTrue(new File(folder, "photos/u1.jpg").exists());
		// The result intent is opened as the next screen, to check that it shows the success text.
		ActivityIndex index = Robolectric.buildActivity(ActivityIndex.class, result).setup().get();
		assertEquals(View.VISIBLE, index.findViewById(R.id.success_tv).getVisibility());
	}

	@Test
	public void busyVerificationIsRetriedTwiceThenGivesUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MipcaActivityCapture.class).putExtra("user_id", "u1");
		ActivityController<MipcaActivityCapture> controller = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup();
		MipcaActivityCapture activity = controller.get();
		// No frames are fed here. The same reply with responseCode -14 is handed in three times:
		// the first two leave the screen open and the third closes it with the toast.
		HashMap<String, Object> busy = new HashMap<String, Object>();
		busy.put("responseCode", -14);
		new FaceVerifyAction(busy).update(activity);
		new FaceVerifyAction(busy).update(activity);
		assertFalse(activity.isFinishing());
		new FaceVerifyAction(busy).update(activity);
		assertTrue(activity.isFinishing());
		assertEquals("系统繁忙，请重试！", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	/** Begins behind the licence check: a face in the frame doing every action asked of it. */
	@Implements(FaceEngine.class)
	public static class ShadowLicensedFaceEngine {
		/**
		 * Static, so it is shared by every instance and subclass and never reset; each check adds
		 * to the value left by the calls before it.
		 */
		private static float action;

		@Implementation
		protected int getLandMarks(byte[] frame, int width, int height, FaceEngine.LandMarkResult result) {
			result.left = 10;
			result.top = 10;
			result.right = 100;
			result.bottom = 100;
			return 1;
		}

		@Implementation
		protected float detectQuality(byte[] frame, int width, int height, float left, float top, float right, float bottom) {
			// A fixed score of 0.5 for every frame.
			return 0.5f;
		}

		@Implementation
		protected float checkMouthAction(byte[] frame, int width, int height, FaceEngine.LandMarkResult result) {
			// All five checks share this one counter, so the values returned rise by 0.05 per call
			// across all of them: 0.05, 0.10, 0.15 and so on.
			return action += 0.05f;
		}

		@Implementation
		protected float checkHeadShake(byte[] frame, int width, int height, FaceEngine.LandMarkResult result) {
			return action += 0.05f;
		}

		@Implementation
		protected float checkHeadLeft(byte[] frame, int width, int height, FaceEngine.LandMarkResult result) {
			return action += 0.05f;
		}

		@Implementation
		protected float checkHeadRight(byte[] frame, int width, int height, FaceEngine.LandMarkResult result) {
			// The right and front checks take the same rising counter but negate it, so they read
			// as growing negative values.
			return -(action += 0.05f);
		}

		@Implementation
		protected float checkHeadFront(byte[] frame, int width, int height, FaceEngine.LandMarkResult result) {
			return -(action += 0.05f);
		}
	}
}
