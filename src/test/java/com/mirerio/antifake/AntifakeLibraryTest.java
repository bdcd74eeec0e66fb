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
import com.mirerio.utils.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
	private final OrderHelper helper = OrderHelper.getInstance();
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void clear() {
		helper.clearOrderHelper();
		helper.setLivingController(2);
		helper.setThreshold(0.1f, 0.2f, 0.2f, 0.2f);
		helper.setRange(0.1f, 0.02f, 0.02f, 0.02f);
		helper.setQualityDetectThreshold(0.015f);
	}

	@Test
	public void ordersAreDistinctAndQualityThresholdIsInclusive() {
		List<Integer> orders = helper.getRandomOrderList(5);
		assertEquals(new HashSet<Integer>(Arrays.asList(13, 14, 15, 16, 17)), new HashSet<Integer>(orders));
		assertNull(helper.getRandomOrderList(6));
		assertTrue(helper.isHighQuality(0.015f));
		assertFalse(helper.isHighQuality(0.0149f));
	}

	@Test
	public void actionsPassOnASteadyMoveOnly() {
		assertFalse(helper.isMouthOpen(0.05f));
		assertFalse(helper.isMouthOpen(0.1f));
		assertTrue(helper.isMouthOpen(0.2f));
		helper.clearParamList();
		// a mouth held open without moving does not pass
		assertFalse(helper.isMouthOpen(0.3f));
		assertFalse(helper.isMouthOpen(0.3f));
		helper.clearParamList();
		// turning left reads positive angles only
		assertFalse(helper.isHeadLeft(0.1f));
		assertFalse(helper.isHeadLeft(-0.5f));
		assertTrue(helper.isHeadLeft(0.25f));
	}

	@Test
	public void engineHandlerCopiesModelsAndTurnsFrames() throws Exception {
		FaceEngineHandler handler = FaceEngineHandler.getInstance(context, "", 3, 2);
		InputStream aam = new ByteArrayInputStream("aam model".getBytes());
		InputStream detect = new ByteArrayInputStream("detect model".getBytes());
		handler.getFreeEngine(aam, detect);
		assertEquals("aam model", new String(Files.readAllBytes(new File(context.getDir("aam", 0), "faceaam.dll").toPath())));
		assertEquals("detect model", new String(Files.readAllBytes(new File(context.getDir("detect", 0), "authen_detect100.bmd").toPath())));
		assertArrayEquals("cfbead".getBytes(), handler.rotateYUV("abcdef".getBytes()));
		Bitmap turned = FaceEngineHandler.getRotateBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), 270f);
		assertEquals(480, turned.getWidth());
		assertEquals(640, turned.getHeight());
	}

	@Test
	public void listenersAreNotifiedOnceUntilRemoved() {
		FaceEngineObject engine = new FaceEngineObject();
		RecordingListener listener = new RecordingListener();
		engine.registFaceEngineListener(listener);
		engine.registFaceEngineListener(listener);
		engine.notifyListenersOnOrderPublish(13);
		engine.unregistBusListener(listener);
		engine.notifyListenersOnOrderPublish(14);
		assertEquals(Arrays.asList("order 13"), listener.events);
		try {
			engine.registFaceEngineListener(null);
		} catch (NullPointerException expected) {
			return;
		}
		throw new AssertionError("null listener accepted");
	}

	@Test
	public void base64RoundTripAndBadInput() throws Exception {
		byte[] data = {0, -1, 127, -128, 42};
		byte[] back = new byte[5];
		Base64Util.decodeBase64(Base64Util.encodeBase64(data)).read(back);
		assertArrayEquals(data, back);
		assertNull(Base64Util.decodeBase64("!!"));
	}

	private static FaceProduction verifyHandler(Context context, RecordingListener listener) {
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
		assertEquals("dhcgbfae", new String(ShadowFrameRecorder.frame));
	}

	@Implements(FaceEngine.class)
	public static class ShadowFrameRecorder {
		static byte[] frame;

		@Implementation
		protected int getLandMarks(byte[] data, int width, int height, FaceEngine.LandMarkResult result) {
			frame = data;
			return 0;
		}
	}

	static class RecordingListener implements OnFaceEngineListener {
		final List<String> events = new ArrayList<String>();

		public void onOrderPublish(int order) {
			events.add("order " + order);
		}

		public void onNoOrderPublished(int ifFaceArea) {
		}

		public void onDoingAction(FaceResult faceResult) {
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
