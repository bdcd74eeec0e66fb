/*
 * Checks two guard paths of FaceEngine. An engine whose key is refused throws on init and answers
 * -1 to every detection call. A licensed engine given a frame with no face returns 0 from every
 * head-angle check, whatever angles the result object held before.
 */
package com.am.fras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {

	@Test
	public void licenceRefusedEngineAnswersInitializedFailed() {
		FaceEngine engine = new FaceEngine();
		try {
			// Init with this key has to throw IllegalAccessException with the message error key.
			engine.initFaceEngine("", "model", "detect", 320, 240);
			fail("the key is refused");
		} catch (IllegalAccessException e) {
			assertEquals("error key", e.getMessage());
		}
		FaceEngine.LandMarkResult result = engine.new LandMarkResult();
		// 640 × 480 × 3 / 2 = 460,800 bytes, the size of one YUV 4:2:0 frame at that resolution.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		assertEquals(-1, engine.getLandMarks(frame, 640, 480, result));
		assertEquals(-1, engine.detectFace(frame, 640, 480, result));
		assertEquals(-1f, engine.checkMouthAction(frame, 640, 480, result), 0f);
		assertEquals(-1f, engine.checkHeadShake(frame, 640, 480, result), 0f);
		assertEquals(-1f, engine.detectQuality(frame, 640, 480, 0, 0, 100, 100), 0f);
	}

	@Test
	public void frameWithoutAFaceGivesNoAngle() throws Exception {
		// begins behind the licence check: a licensed engine whose landmark call finds no face
		Field initialized = FaceEngine.class.getDeclaredField("sInitialized");
		initialized.setAccessible(true);
		// sInitialized is static, so setting it affects every engine in this JVM; the finally
		// block resets it so other tests still see an unlicensed engine.
		initialized.set(null, true);
		try {
			FaceEngine engine = new FaceEngine();
			FaceEngine.LandMarkResult earlier = engine.new LandMarkResult();
			// Non-zero earlier angles show that the checks do not fall back on old values when no
			// face is found.
			earlier.XAngle = 0.25f;
			earlier.YAngle = 0.25f;
			earlier.ZAngle = 0.25f;
			byte[] frame = new byte[640 * 480 * 3 / 2];
			assertEquals(0f, engine.checkHeadShake(frame, 640, 480, earlier), 0f);
			assertEquals(0f, engine.checkHeadLeft(frame, 640, 480, earlier), 0f);
			assertEquals(0f, engine.checkHeadRight(frame, 640, 480, earlier), 0f);
			assertEquals(0f, engine.checkHeadNod(frame, 640, 480, earlier), 0f);
			assertEquals(0f, engine.checkHeadFront(frame, 640, 480, earlier), 0f);
			assertEquals(0f, engine.checkHeadUpDown(frame, 640, 480, earlier), 0f);
			assertEquals(0f, engine.checkHeadYaw(frame, 640, 480, earlier), 0f);
		} finally {
			initialized.set(null, false);
		}
	}
}
