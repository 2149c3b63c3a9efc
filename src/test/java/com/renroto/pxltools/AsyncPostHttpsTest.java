/*
 * Runs asyncPostHttps against an HTTP server on a loopback port. Each test queues replies, posts
 * through post(), and checks what the listener got and which requests the server logged. The tests
 * expect a POST with content type application/json and at most three tries while the reply is not
 * a success. They expect code 0 and a null body when the reply lacks "success" or no server
 * answers.
 */
package com.renroto.pxltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A local server answers each POST with the next queued "code body", the last one once spent. */
@RunWith(RobolectricTestRunner.class)
public class AsyncPostHttpsTest {
	private HttpServer server;
	private String url;
	private final Deque<String> replies = new ArrayDeque<>();
	/**
	 * Each entry is "method content-type body", filled on the server's threads.
	 */
	private final List<String> requests = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url is built from it below.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/score", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
			}
			// Queued replies are used in order until one is left, and that one answers every later
			// request.
			String reply = replies.size() > 1 ? replies.poll() : replies.peek();
			// Each reply is a three-digit status, a space, then the body: "500 {}" sends status
			// 500 with body "{}".
			byte[] bytes = reply.substring(4).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		InetSocketAddress address = server.getAddress();
		url = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/score";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void postsTheJsonAndGivesTheResponse() throws Exception {
		replies.add("200 {\"success\":true,\"rank\":4}");

		// The non-ASCII name checks that the body arrives as UTF-8, because the handler decodes it
		// that way.
		assertEquals("200 {\"success\":true,\"rank\":4}", post(new JSONObject().put("score", 12).put("name", "Zoë")));
		assertEquals(Arrays.asList("POST application/json {\"score\":12,\"name\":\"Zoë\"}"), requests);
	}

	@Test
	public void retriesWhileSuccessIsFalseThreeTriesAtMost() throws Exception {
		replies.addAll(Arrays.asList("200 {\"success\":false}", "200 {\"success\":true}"));
		assertEquals("200 {\"success\":true}", post(new JSONObject()));
		// A false reply is retried, and the true one ends the tries after two requests.
		assertEquals(2, requests.size());

		requests.clear();
		replies.clear();
		replies.add("200 {\"success\":false}");
		// Three false replies end with the last reply passed on.
		assertEquals("200 {\"success\":false}", post(new JSONObject()));
		assertEquals(3, requests.size());

		requests.clear();
		replies.clear();
		replies.add("500 {}");
		// A 500 reply is retried too, and the listener gets its code with a null body.
		assertEquals("500 null", post(new JSONObject()));
		assertEquals(3, requests.size());
	}

	@Test
	public void bodyWithoutSuccessOrNoServerGivesZeroAndNull() throws Exception {
		replies.add("200 {\"rank\":4}");
		// A reply without "success" is not retried, and it reaches the listener as 0 and null.
		assertEquals("0 null", post(new JSONObject()));
		assertEquals(1, requests.size());

		// With the server stopped, the request cannot connect.
		server.stop(0);
		assertEquals("0 null", post(new JSONObject()));
	}

	/** Runs the task as the app does and returns what its listener got, as "code body". */
	private String post(JSONObject json) throws Exception {
		String[] result = new String[1];
		CountDownLatch done = new CountDownLatch(1);
		new asyncPostHttps(url, json, (code, body) -> {
			result[0] = code + " " + body;
			done.countDown();
		}).execute();
		// Fails with "no result" if the listener is not called within 20 seconds. The latch also
		// makes the write to result visible here.
		assertTrue("no result", done.await(20, TimeUnit.SECONDS));
		return result[0];
	}
}
