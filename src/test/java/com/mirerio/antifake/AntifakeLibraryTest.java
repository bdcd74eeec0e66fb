/*
 * Tests the parts of the face-check library on their own: the OrderHelper singleton's orders,
 * thresholds and stillness; FaceEngineHandler's model copy and rotations; FaceEngineObject's
 * listeners; FaceResult serialization; Base64Util; and both FaceProduction handlers driven by
 * frames. The handlers work off the test thread, so their results are awaited with
 * TestSupport.waitFor. Shadows named in @Config replace FaceEngine methods for single tests.
 * RecordingListener turns each callback into a string such as "order 13", so a whole sequence can
 * be asserted at once.
 */
package com.mirerio.antifake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.am.fras.FaceEngine;
import com.mirerio.TestSupport;
import com.mirerio.activity.MipcaActivityCaptureTest;
import com.mirerio.utils.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class AntifakeLibraryTest {
	/**
	 * A single shared instance, so state left by one test would reach the next; clear() below
	 * resets it before each test.
	 */
	private final OrderHelper helper = OrderHelper.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void clear() {
		helper.clearOrderHelper();
		// These thresholds and ranges are the same values the handler tests pass in
		// FaceEngineIntiParams, so both kinds of test judge with one setting.
		helper.setLivingController(2);
		helper.setThreshold(0.1f, 0.2f, 0.2f, 0.2f);
		helper.setRange(0.1f, 0.02f, 0.02f, 0.02f);
		helper.setQualityDetectThreshold(0.015f);
	}

	@Test
	public void ordersAreDistinctAndQualityThresholdIsInclusive() {
		// Asking for five orders returns 13 to 17 in some order, each once; asking for six gives
		// null.
		List<Integer> orders = helper.getRandomOrderList(5);
		assertEquals(new HashSet<Integer>(Arrays.asList(13, 14, 15, 16, 17)), new HashSet<Integer>(orders));
		assertNull(helper.getRandomOrderList(6));
		// The quality limit is inclusive: 0.015 passes and 0.0149 does not.
		assertTrue(helper.isHighQuality(0.015f));
		assertFalse(helper.isHighQuality(0.0149f));
	}

	@Test
	public void actionsPassOnASteadyMoveOnly() {
		// With threshold 0.1 and range 0.1, the rising samples 0.05, 0.1 and 0.2 pass on the
		// third.
		assertFalse(helper.isMouthOpen(0.05f));
		assertFalse(helper.isMouthOpen(0.1f));
		assertTrue(helper.isMouthOpen(0.2f));
		// clearParamList drops the samples already given, so the next sequence starts fresh.
		helper.clearParamList();
		// a mouth held open without moving does not pass
		assertFalse(helper.isMouthOpen(0.3f));
		assertFalse(helper.isMouthOpen(0.3f));
		helper.clearParamList();
		// turning left reads positive angles only
		assertFalse(helper.isHeadLeft(0.1f));
		// The negative sample is passed over, and 0.1 followed by 0.25 passes.
		assertFalse(helper.isHeadLeft(-0.5f));
		assertTrue(helper.isHeadLeft(0.25f));
	}

	@Test
	public void aFirstSampleOfTheOtherSignIsNotJudged() {
		// Each check gets one first sample of the sign its direction does not use, and each
		// returns false.
		assertFalse(helper.isHeadLeft(-0.1f));
		assertFalse(helper.isHeadRight(0.1f));
		assertFalse(helper.isHeadNod(-0.1f));
		assertFalse(helper.isHeadFront(0.1f));
	}

	/**
	 * Builds a one-entry map from x to y, the form addDetectResult takes.
	 */
	private static HashMap<Float, Float> point(float x, float y) {
		HashMap<Float, Float> point = new HashMap<Float, Float>();
		point.put(x, y);
		return point;
	}

	@Test
	public void stillnessCountsEachStepOnce() {
		// one still step among moves stays unstable however often it is asked
		for (float step : new float[] {5, 100, 200, 300, 400}) {
			// The gaps between the points are 95, 100, 100 and 100; asking three times gives false
			// each time.
			helper.addDetectResult(point(step, step));
		}
		assertFalse(helper.isStabilized());
		assertFalse(helper.isStabilized());
		assertFalse(helper.isStabilized());
		helper.clearOrderHelper();
		// Five equal points: the first ask returns false and the second returns true.
		for (int i = 0; i < 5; i++) {
			helper.addDetectResult(point(5, 5));
		}
		assertFalse(helper.isStabilized());
		assertTrue(helper.isStabilized());
	}

	@Test
	public void engineHandlerCopiesModelsAndTurnsFrames() throws Exception {
		// The last two arguments are 3 and 2; the rotation check below matches a frame 3 wide and
		// 2 high.
		FaceEngineHandler handler = FaceEngineHandler.getInstance(context, "", 3, 2);
		// a stream that cannot tell its size before it is read
		InputStream aam = new FilterInputStream(new ByteArrayInputStream("aam model".getBytes())) {
			@Override
			public int available() {
				return 0;
			}
		};
		InputStream detect = new ByteArrayInputStream("detect model".getBytes());
		// The copy runs on a daemon thread that is joined for at most 10 s, so a copy that never
		// ends fails the assertion instead of hanging the test run.
		Thread copy = new Thread(() -> handler.getFreeEngine(aam, detect));
		copy.setDaemon(true);
		copy.start();
		copy.join(10000);
		assertFalse("the model copy does not end", copy.isAlive());
		// Each model lands in its own app directory under a fixed file name.
		assertEquals("aam model", new String(Files.readAllBytes(new File(context.getDir("aam", 0), "faceaam.dll").toPath())));
		assertEquals("detect model", new String(Files.readAllBytes(new File(context.getDir("detect", 0), "authen_detect100.bmd").toPath())));
		// The six bytes form the rows abc and def. The expected output reads the columns from
		// right to left, each from top to bottom: cf, be, ad.
		assertArrayEquals("cfbead".getBytes(), handler.rotateYUV("abcdef".getBytes()));
		// Turning a 640 × 480 bitmap by 270° swaps its sides to 480 × 640.
		Bitmap turned = FaceEngineHandler.getRotateBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), 270f);
		assertEquals(480, turned.getWidth());
		assertEquals(640, turned.getHeight());
	}

	@Test
	public void listenersAreNotifiedOnceUntilRemoved() {
		FaceEngineObject engine = new FaceEngineObject();
		RecordingListener listener = new RecordingListener();
		engine.registFaceEngineListener(listener);
		// Registering the same listener twice still gives one call per event, and once it is
		// unregistered it hears nothing of order 14.
		engine.registFaceEngineListener(listener);
		engine.notifyListenersOnOrderPublish(13);
		engine.unregistBusListener(listener);
		engine.notifyListenersOnOrderPublish(14);
		assertEquals(Arrays.asList("order 13"), listener.events);
		// a listener that leaves in its callback does not keep the next one from hearing
		engine.registFaceEngineListener(new RecordingListener() {
			@Override
			public void onOrderPublish(int order) {
				engine.unregistBusListener(this);
			}
		});
		// The self-removing listener is registered first, so this one must still hear order 15
		// after the other leaves.
		engine.registFaceEngineListener(listener);
		engine.notifyListenersOnOrderPublish(15);
		assertEquals(Arrays.asList("order 13", "order 15"), listener.events);
		// Null must be refused with a NullPointerException; returning from the catch ends the test
		// as passed.
		try {
			engine.registFaceEngineListener(null);
		} catch (NullPointerException expected) {
			return;
		}
		throw new AssertionError("null listener accepted");
	}

	@Test
	public void actionResultKeepsItsImageThroughSerialization() throws Exception {
		// The bitmap is 4 × 3, so a swap of width and height during the Java serialization round
		// trip would show.
		FaceResult result = new FaceResult(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), 13, 0, 0, 0, 0.5f, 20);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(result);
		FaceResult back = (FaceResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(13, back.getAction());
		assertEquals(4, back.getActionBitmap().getWidth());
		assertEquals(3, back.getActionBitmap().getHeight());
	}

	@Test
	public void base64RoundTripAndBadInput() throws Exception {
		// The values cover zero, -1 and both byte extremes; decoding gives a stream, which is read
		// back into a five-byte array.
		byte[] data = {0, -1, 127, -128, 42};
		byte[] back = new byte[5];
		Base64Util.decodeBase64(Base64Util.encodeBase64(data)).read(back);
		assertArrayEquals(data, back);
		// Text that is not Base64 gives null, not a stream.
		assertNull(Base64Util.decodeBase64("!!"));
	}

	private static FaceProduction verifyHandler(Context context, RecordingListener listener) {
		// Builds the handler without antifake, with one order (13), a 4 × 2 frame, a face rect of
		// 0, 0, 640, 480 and two one-byte model streams. The listener is registered before
		// start().
		FaceProduction production = FaceProductionIndustory.createFaceProduction(FaceProductionIndustory.FACE_WITHOUT_ANTIFAKE);
		production.initFaceEngine(context, new FaceEngineIntiParams("", new ArrayList<Integer>(Arrays.asList(13)), 2,
				new float[] {0.1f, 0.2f, 0.2f, 0.2f, 0.015f}, new float[] {0.1f, 0.02f, 0.02f, 0.02f}, new int[] {10, 1},
				new float[] {0, 0, 640, 480}, 4, 2,
				new InputStream[] {new ByteArrayInputStream(new byte[1]), new ByteArrayInputStream(new byte[1])}));
		production.registListener(listener);
		production.start();
		return production;
	}

	@Test
	public void verifyHandlerEndsARefusedSessionAsNoFace() throws Exception {
		RecordingListener listener = new RecordingListener();
		FaceProduction production = verifyHandler(context, listener);
		// 12 bytes is 4 × 2 × 3 / 2, one 4 × 2 YUV 4:2:0 frame. With the engine unshadowed, the
		// session ends as fake with an error image that carries FACE_DETECT_FAIL.
		production.handle("abcdefghijkl".getBytes(), 4, 2, false);
		assertTrue(TestSupport.waitFor(() -> listener.events.contains("fake true"), 5000));
		assertTrue(listener.events.toString(), listener.events.contains("error " + VerifyHandler.FACE_DETECT_FAIL));
	}

	@Test
	@Config(shadows = ShadowFrameRecorder.class)
	public void verifyHandlerTurnsTheFrameBeforeDetection() throws Exception {
		FaceProduction production = verifyHandler(context, new RecordingListener());
		production.handle("abcdefghijkl".getBytes(), 4, 2, false);
		TestSupport.waitFor(() -> ShadowFrameRecorder.frame != null, 5000);
		// The luma bytes abcdefgh form the rows abcd and efgh. Read column by column from right to
		// left, each from top to bottom, they give dh, cg, bf, ae. The chroma bytes ijkl are not
		// in what detection receives.
		assertEquals("dhcgbfae", new String(ShadowFrameRecorder.frame));
	}

	private static FaceProduction complexHandler(Context context, RecordingListener listener, float[] faceRect) {
		// Builds the complex handler with one order (13), 1280 × 720 frames and the face rect the
		// caller gives.
		FaceProduction production = FaceProductionIndustory.createFaceProduction(FaceProductionIndustory.FACE_COMPLEX_ANTIFAKE);
		production.initFaceEngine(context, new FaceEngineIntiParams("", new ArrayList<Integer>(Arrays.asList(13)), 2,
				new float[] {0.1f, 0.2f, 0.2f, 0.2f, 0.015f}, new float[] {0.1f, 0.02f, 0.02f, 0.02f}, new int[] {3, 2},
				faceRect, 1280, 720, new InputStream[] {new ByteArrayInputStream(new byte[1]), new ByteArrayInputStream(new byte[1])}));
		production.registListener(listener);
		production.start();
		return production;
	}

	/** Hands in camera frames as the capture screen does, acting once an order is out, until the verdict. */
	private static void runSession(FaceProduction production, RecordingListener listener) throws Exception {
		// 1280 × 720 × 3 / 2 = 1,382,400 bytes, one blank YUV 4:2:0 frame reused for every call.
		// The last argument to handle turns true once any order has been published. The loop ends
		// at the first fake verdict, or after 20 s.
		byte[] frame = new byte[1280 * 720 * 3 / 2];
		TestSupport.waitFor(() -> {
			production.handle(frame, 1280, 720, listener.events.toString().contains("order"));
			return listener.events.toString().contains("fake");
		}, 20000);
	}

	@Test
	@Config(shadows = ShadowHeldMouth.class)
	public void complexHandlerCountsAnOrdersFramesFromItsStartAndRestartsItsOrders() throws Exception {
		RecordingListener listener = new RecordingListener();
		// ShadowHeldMouth keeps the mouth value fixed at 0.05, while the inherited head checks
		// keep rising.
		FaceProduction production = complexHandler(context, listener, new float[] {0, 0, 1280, 720});
		runSession(production, listener);
		// the image of the action is taken on its 20th frame, on the first try and on the retry
		assertEquals(Arrays.asList("order 100", "order 13", "action 13", "order 21", "action 13", "fake true"), listener.events);

		// started again without stop(), no order is left to do, so the session can't pass
		listener.events.clear();
		production.start();
		runSession(production, listener);
		assertEquals("fake true", listener.events.get(listener.events.size() - 1));
		production.stop();
	}

	@Test
	@Config(shadows = ShadowHeldMouth.class)
	public void complexHandlerKeepsTheFrameSizeAfterAnErrorImage() throws Exception {
		// The list is static, so entries left by earlier tests are removed first.
		ShadowHeldMouth.qualityWidths.clear();
		RecordingListener listener = new RecordingListener();
		// the face lies outside this rect, so the first checked frame takes an error image
		FaceProduction production = complexHandler(context, listener, new float[] {0, 0, 100, 100});
		byte[] frame = new byte[1280 * 720 * 3 / 2];
		// Frames are handed in without acting until detectQuality has been called twice; both of
		// those calls must have received width 1280.
		TestSupport.waitFor(() -> {
			production.handle(frame, 1280, 720, false);
			return ShadowHeldMouth.qualityWidths.size() >= 2;
		}, 10000);
		production.stop();
		assertEquals(Arrays.asList(1280, 1280), ShadowHeldMouth.qualityWidths.subList(0, 2));
	}

	/** Begins behind the licence check: a face in the frame holding its mouth still. */
	@Implements(FaceEngine.class)
	public static class ShadowHeldMouth extends MipcaActivityCaptureTest.ShadowLicensedFaceEngine {
		/**
		 * Synchronized because the test reads it while frames may still be handled off the test
		 * thread.
		 */
		static final List<Integer> qualityWidths = Collections.synchronizedList(new ArrayList<Integer>());

		@Implementation
		protected float detectQuality(byte[] frame, int width, int height, float left, float top, float right, float bottom) {
			// Records the width each quality check receives.
			qualityWidths.add(width);
			return 0.5f;
		}

		@Implementation
		protected float checkMouthAction(byte[] frame, int width, int height, FaceEngine.LandMarkResult result) {
			// Returns a value that never changes from frame to frame.
			return 0.05f;
		}
	}

	@Implements(FaceEngine.class)
	public static class ShadowFrameRecorder {
		/**
		 * Holds the last frame handed to getLandMarks, which here always returns 0.
		 */
		static byte[] frame;

		@Implementation
		protected int getLandMarks(byte[] data, int width, int height, FaceEngine.LandMarkResult result) {
			frame = data;
			return 0;
		}
	}

	/**
	 * Records order, action, fake and error callbacks as strings, in the order they arrive, and
	 * ignores the other callbacks. The list is synchronized because callbacks can arrive off the
	 * test thread.
	 */
	static class RecordingListener implements OnFaceEngineListener {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public void onOrderPublish(int order) {
			events.add("order " + order);
		}

		public void onNoOrderPublished(int ifFaceArea) {
		}

		public void onDoingAction(FaceResult faceResult) {
			events.add("action " + faceResult.getAction());
		}

		public void onFaceVerify(Bitmap faceBitmap) {
		}

		public void isFakeBody(boolean isFakeBody) {
			events.add("fake " + isFakeBody);
		}

		public void onTerminate(int errorCode) {
		}

		public void onErrorImage(Bitmap errorImage, int errorCode) {
			events.add("error " + errorCode);
		}

		public void onLowQuality(Bitmap lowQualityPic, float lowQualityValue) {
		}

		public void onPostureCorrect(boolean isRight) {
		}
	}
}
