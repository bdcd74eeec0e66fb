/*
 * Runs the video-witness requests against a local HTTP server from TestSupport and checks what
 * reaches the user: QueueCallBack results, toast texts and the files the server stored. Each
 * request runs on its own thread, as the framework scheduler does. The main looper is then idled
 * so that callbacks and toasts posted there run before the assertions. Stopping the server partway
 * through a test covers the connection-failure paths.
 */
package com.jalvirex.mobile.video.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.jalvirex.adf.core.CallBack;
import com.jalvirex.adf.core.MessageAction;
import com.jalvirex.adf.core.Parameter;
import com.jalvirex.mobile.video.activities.OfflineVideoActivity;
import com.mirerio.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoRequestsTest {
	private HttpServer server;
	private File folder;
	private File video;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh folder and server, with a small video file in that folder to
		// upload.
		folder = TestSupport.tempFolder();
		server = TestSupport.startServer(folder);
		video = new File(folder, "witness.mp4");
		Files.write(video.toPath(), "witness video".getBytes());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the request as the framework's scheduler does: on a background thread, results on the main thread. */
	private static void schedule(CallBack.SchedulerCallBack request) throws Exception {
		// join waits for the request to finish, so everything it posted to the main looper is
		// queued before idle runs it.
		Thread thread = new Thread(() -> request.handler(new MessageAction(RuntimeEnvironment.getApplication())));
		thread.start();
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Parameter parameter(String... pairs) {
		Parameter parameter = new Parameter();
		// pairs needs an even length, with each key followed by its value.
		for (int i = 0; i < pairs.length; i += 2) {
			parameter.addParameter(pairs[i], pairs[i + 1]);
		}
		return parameter;
	}

	@Test
	public void queueGivesPositionOrReportsErrors() throws Exception {
		final List<Object> results = new ArrayList<Object>();
		OfflineVideoActivity.QueueCallBack callBack = new OfflineVideoActivity.QueueCallBack() {
			@Override
			public void handleResult(Bundle bundle) {
				results.add(bundle.getString("queue_index") + "/" + bundle.getString("upload_flag"));
			}

			@Override
			public void exception(String message) {
				results.add(message);
			}
		};
		// Two different users queue in turn and get positions 1 and 2, both with upload_flag 0.
		schedule(new QueueRequest(parameter("jsessionid", "s1", "user_id", "u1"), callBack));
		schedule(new QueueRequest(parameter("jsessionid", "s2", "user_id", "u2"), callBack));
		// Without user_id the server answers error -1, which both toasts the server message and
		// reports 接口异常 to the callback.
		schedule(new QueueRequest(parameter("jsessionid", "s1"), callBack));
		assertTrue(ShadowToast.showedToast("调用接口异常：错误代码（-1），异常信息（缺少参数：user_id）"));
		// With the server down, the same request reports 无网络 and shows the network toast.
		server.stop(0);
		schedule(new QueueRequest(parameter("jsessionid", "s1", "user_id", "u1"), callBack));
		assertEquals("[1/0, 2/0, 接口异常, 无网络]", results.toString());
		assertEquals("网络不给力，请重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherKeySpellingSucceedsAndAnEmptyQueueIsReported() throws Exception {
		server.stop(0);
		// A one-element array lets the handler lambda read reply[0] after the test changes it.
		final String[] reply = {"{\"errorNo\":0,\"errorInfo\":\"已收到\",\"results\":[{\"upload_flag\":\"0\",\"queue_index\":\"3\"}]}"};
		// A replacement server on the same port answers every path with the current reply.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", TestSupport.PORT), 0);
		server.createContext("/", exchange -> {
			byte[] body = reply[0].getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final List<Object> results = new ArrayList<Object>();
		OfflineVideoActivity.QueueCallBack callBack = new OfflineVideoActivity.QueueCallBack() {
			@Override
			public void handleResult(Bundle bundle) {
				results.add(bundle.getString("queue_index"));
			}

			@Override
			public void exception(String message) {
				results.add(message);
			}
		};
		// The errorNo/errorInfo spelling still yields queue_index 3, and the upload toast shows
		// errorInfo.
		schedule(new QueueRequest(parameter("jsessionid", "s1", "user_id", "u1"), callBack));
		Parameter upload = parameter("jsessionid", "s1", "user_id", "u1");
		upload.addParameter("media_stream", video);
		schedule(new UploadVideoRequest(upload));
		assertEquals("已收到", ShadowToast.getTextOfLatestToast());
		// The error_no spelling with an empty results array ends as 接口异常 for the queue callback
		// and as the server-error toast.
		reply[0] = "{\"error_no\":0,\"error_info\":\"成功\",\"results\":[]}";
		schedule(new QueueRequest(parameter("jsessionid", "s1", "user_id", "u1"), callBack));
		assertEquals("[3, 接口异常]", results.toString());
		assertEquals("服务器异常", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadVideoKeepsFileOrReportsErrors() throws Exception {
		Parameter upload = parameter("jsessionid", "s1", "user_id", "u1");
		upload.addParameter("media_stream", video);
		schedule(new UploadVideoRequest(upload));
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
		// The server stores the upload under video/ with the user id as file name, and the next
		// queue query reports upload_flag 1.
		assertEquals("witness video", new String(Files.readAllBytes(new File(folder, "video/u1.mp4").toPath())));
		schedule(new QueueRequest(parameter("jsessionid", "s1", "user_id", "u1"), new OfflineVideoActivity.QueueCallBack() {
			@Override
			public void handleResult(Bundle bundle) {
				assertEquals("1", bundle.getString("upload_flag"));
			}

			@Override
			public void exception(String message) {
				throw new AssertionError(message);
			}
		}));

		// Leaving out the file makes the server report the missing file_name as error -1.
		schedule(new UploadVideoRequest(parameter("jsessionid", "s1", "user_id", "u1")));
		assertEquals("调用接口异常：错误代码（-1），异常信息（缺少参数：file_name）", ShadowToast.getTextOfLatestToast());
		server.stop(0);
		// With the server stopped, uploads show 连接超时, UploadVideoAction's text for code 5.
		schedule(new UploadVideoRequest(upload));
		assertEquals("连接超时", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void slbUploadChecksSignOrReportsErrors() throws Exception {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("funcNo", "501932");
		form.put("user_id", "u1");
		form.put("file_type", "video");
		// Fetches SLB credentials from the test server first, so the signed upload is checked with
		// values the server issued.
		JSONObject service = new JSONObject(new String(new com.mirerio.http.HttpRequest().post("http://127.0.0.1:" + TestSupport.PORT + "/servlet/json", form), "UTF-8"))
				.getJSONArray("results").getJSONObject(0);
		Parameter slb = parameter("serverUrl", service.getString("serverUrl"), "authId", service.getString("authId"),
				"before", service.getString("before"), "urlSign", service.getString("urlSign"));
		slb.addParameter("file", video);
		schedule(new SLBAuthenRequest(slb));
		assertEquals("上传成功：" + service.getString("fileName"), ShadowToast.getTextOfLatestToast());
		// The file lands under slb/ with the name the server issued.
		assertEquals("witness video", new String(Files.readAllBytes(new File(folder, "slb/" + service.getString("fileName")).toPath())));

		// Replacing only the signature makes the server refuse the upload, and the reason reaches
		// the toast through SLBAuthenAction's code 1 text.
		slb.addParameter("urlSign", "forged");
		schedule(new SLBAuthenRequest(slb));
		assertEquals("上传失败：签名错误", ShadowToast.getTextOfLatestToast());
		server.stop(0);
		schedule(new SLBAuthenRequest(slb));
		assertEquals("连接超时", ShadowToast.getTextOfLatestToast());
	}
}
