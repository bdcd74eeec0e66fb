package com.am.fras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {

	@Test
	public void licenceRefusedEngineAnswersInitializedFailed() {
		FaceEngine engine = new FaceEngine();
		try {
			engine.initFaceEngine("", "model", "detect", 320, 240);
			fail("the key is refused");
		} catch (IllegalAccessException e) {
			assertEquals("error key", e.getMessage());
		}
		FaceEngine.LandMarkResult result = engine.new LandMarkResult();
		byte[] frame = new byte[640 * 480 * 3 / 2];
		assertEquals(-1, engine.getLandMarks(frame, 640, 480, result));
		assertEquals(-1, engine.detectFace(frame, 640, 480, result));
		assertEquals(-1f, engine.checkMouthAction(frame, 640, 480, result), 0f);
		assertEquals(-1f, engine.checkHeadShake(frame, 640, 480, result), 0f);
		assertEquals(-1f, engine.detectQuality(frame, 640, 480, 0, 0, 100, 100), 0f);
	}
}
