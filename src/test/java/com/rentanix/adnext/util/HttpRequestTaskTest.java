/*
 * Checks HttpRequestTask's GET and POST against the test server and the messages it posts to the
 * handler. Each request yields two messages: what 0 first, then what 2 with the body as a String
 * on success, or what 1 with "responseCode:" and the status on failure. request clears messages
 * first, so indexes 0 and 1 always belong to the latest call.
 */
package com.rentanix.adnext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import com.rentanix.adnext.ServerTest;

public class HttpRequestTaskTest extends ServerTest {
	private void request(String url, Uri.Builder params, HttpRequestTask.HttpMethod method) {
		messages.clear();
		new HttpRequestTask(handler).execute(url, params, method);
		waitFor(() -> messages.size() == 2, 5000);
	}

	@Test
	public void getAndPostDeliverTheBodyAndAFailureItsCode() {
		request(base + "/imp", new Uri.Builder().appendQueryParameter("id", "7"), HttpRequestTask.HttpMethod.GET);
		assertEquals(0, messages.get(0).what);
		assertEquals(2, messages.get(1).what);
		assertTrue(messages.get(1).obj instanceof String);
		assertTrue(server.hits().contains("GET /imp?id=7"));

		request(base + "/imp", new Uri.Builder().appendQueryParameter("id", "8"), HttpRequestTask.HttpMethod.POST);
		assertEquals(2, messages.get(1).what);
		// The server log joins the URL query and the form body into one query, so this hit matches
		// whether id=8 went in the URL or in the body.
		assertTrue(server.hits().contains("POST /imp?id=8"));

		request(base + "/files/none.png", null, HttpRequestTask.HttpMethod.GET);
		assertEquals(1, messages.get(1).what);
		assertEquals("responseCode:404", messages.get(1).obj);
	}

	@Test
	public void aPostWithoutParamsIsSent() {
		request(base + "/imp", null, HttpRequestTask.HttpMethod.POST);
		assertEquals(2, messages.get(1).what);
		assertNotNull(HttpRequestTask.executeSync(base + "/imp", new Uri.Builder(), HttpRequestTask.HttpMethod.POST));
		// With no params there is neither a query nor a body, so both the asynchronous request and
		// executeSync are logged as plain "POST /imp", giving exactly two such hits.
		assertEquals(2, server.hits().stream().filter(h -> h.equals("POST /imp")).count());
	}
}
