package com.mirerio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stub server on the configured port and runs the main looper while the app's threads work. */
public final class TestSupport {
	public static final int PORT = 8686;

	public static HttpServer startServer(File folder) throws Exception {
		return StubServer.start(PORT, folder);
	}

	public static File tempFolder() throws Exception {
		return Files.createTempDirectory("stub").toFile();
	}

	/** Idles the main looper until the condition holds or the time runs out; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
