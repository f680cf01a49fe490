/*
 * Tests the download singleton against a real HTTP server that listens on a free loopback port
 * chosen for each test. Each result is read back from the engine log by handle. On the server,
 * /echo returns the request's method, Content-Type, Cookie, User-Agent and body. /slow waits on a
 * latch for up to 10 seconds, /fail answers 500, and any other path gets 2500 'x' characters.
 * Every server and activity set up in setUp is released in tearDown.
 */
package com.welletec.fatappframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.sun.net.httpserver.HttpServer;
import com.welletec.android.library.AppRun;
import com.welletec.android.template.TemplateActivity;
import com.welletec.fatapptrunk.Lifecycle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FatAppDownloadTest {

	private ActivityController<TemplateActivity> controller;
	private HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Holds /slow requests until a test or tearDown counts it down; without that, each request
	 * waits the full 10 seconds.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	private String base;

	@Before
	public void setUp() throws Exception {
		controller = AppRun.launch();
		// Port 0 lets the system pick a free port, which is read back when building the base URL;
		// a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each request its own thread, so a /slow request blocked on the latch
		// does not hold up other paths.
		server.setExecutor(pool);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The body is always read in full, even on paths that ignore it.
			String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String reply = "x".repeat(2500);
			if (path.equals("/echo")) {
				reply = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
						+ exchange.getRequestHeaders().getFirst("Cookie") + " "
						+ exchange.getRequestHeaders().getFirst("User-Agent") + " " + in;
			} else if (path.equals("/slow")) {
				try {
					slow.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// Passing out.length as the length sends a fixed-length reply, so the client sees
			// exactly 2500 bytes on the default path.
			exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets any handler still waiting on /slow return before the
		// server and pool are stopped.
		slow.countDown();
		server.stop(0);
		pool.shutdownNow();
		controller.pause().stop().destroy();
	}

	/**
	 * Both prefixes end past the handle, at ")" or ",", so handle 1 never matches the lines for
	 * handle 12.
	 */
	private static List<String> resultsFor(int handle) {
		return AppRun.engineLog().stream().filter(line -> line.startsWith("FatAppDownload.downloadFailed(" + handle + ")")
				|| line.startsWith("FatAppDownload.downloadCompleted(" + handle + ",")).toList();
	}

	private static String awaitResult(int handle) {
		// Polls until at least one result for the handle is logged, then returns the first one;
		// later duplicates are counted separately by resultsFor.
		AppRun.waitFor(() -> !resultsFor(handle).isEmpty());
		return resultsFor(handle).get(0);
	}

	@Test
	public void getAndPostHandTheBodyToTheEngine() {
		FatAppDownload downloads = FatAppDownload.getInstance();
		int get = downloads.startDownload(base + "/get", null, null, null, null);
		// The log line reports the full size, 2500, but carries only the first 2047 characters of
		// the body.
		assertEquals("FatAppDownload.downloadCompleted(" + get + ", 2500): " + "x".repeat(2047), awaitResult(get));

		int post = downloads.startDownload(base + "/echo", "c=1", "POST", "text/plain; charset=utf-8", "h\u00e9llo");
		// The expected User-Agent is the app's label, a slash, then the http.agent system
		// property.
		String agent = Lifecycle.gApplicationContext.getApplicationInfo()
				.loadLabel(Lifecycle.gApplicationContext.getPackageManager()) + "/" + System.getProperty("http.agent");
		String echo = "POST text/plain; charset=utf-8 c=1 " + agent + " h\u00e9llo";
		// The size is counted in UTF-8 bytes, so "é", which takes two bytes, makes it one more
		// than the string's length.
		assertEquals("FatAppDownload.downloadCompleted(" + post + ", " + echo.getBytes(StandardCharsets.UTF_8).length
				+ "): " + echo, awaitResult(post));
	}

	@Test
	public void failuresAreReportedOnceAndHandlesAreNotReused() throws Exception {
		FatAppDownload downloads = FatAppDownload.getInstance();
		// A URL with an unknown scheme gets handle 0 straight back instead of a download.
		assertEquals(0, downloads.startDownload("nowhere:/x", null, null, null, null));

		int fail = downloads.startDownload(base + "/fail", null, null, null, null);
		assertEquals("FatAppDownload.downloadFailed(" + fail + ")", awaitResult(fail));

		int port;
		// Binding and then closing a socket gives a port that is most likely unused, so connecting
		// to it is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		int refused = downloads.startDownload("http://127.0.0.1:" + port + "/", null, null, null, null);
		assertEquals("FatAppDownload.downloadFailed(" + refused + ")", awaitResult(refused));

		// Cancelling reports at once; the request finishing later adds nothing
		int cancelled = downloads.startDownload(base + "/slow", null, null, null, null);
		Thread worker;
		FatAppDownload.Download download;
		// The worker thread is taken before cancelling so that the test can join it once the slow
		// request is let through.
		synchronized (downloads.mDownloads) {
			download = downloads.mDownloads.get(cancelled);
		}
		synchronized (download) {
			worker = download.thread;
		}
		downloads.cancelDownload(cancelled);
		assertEquals("FatAppDownload.downloadFailed(" + cancelled + ")", awaitResult(cancelled));
		// Letting the request finish, joining its worker and running the main looper give any late
		// report the chance to be logged before the counts below.
		slow.countDown();
		worker.join(10000);
		ShadowLooper.idleMainLooper();

		// A released handle is not given again, and cancelling it does nothing
		downloads.cancelDownload(fail);
		int next = downloads.startDownload(base + "/get", null, null, null, null);
		awaitResult(next);
		// Each of the three earlier handles has exactly one result, and none of them was handed
		// out again.
		for (int handle : new int[] {fail, refused, cancelled}) {
			assertEquals(1, resultsFor(handle).size());
			assertNotEquals(handle, next);
		}
	}
}
