/*
 * Exercises the com.yh.util helpers against real local resources. GetHttpJson is driven against a
 * loopback HTTP server that echoes each request back as JSON, FilesHelp works in the app's files
 * directory, and CustomBaseAdapter builds rows in a Robolectric activity. Each test builds its own
 * fixtures and checks only what the helpers return or the views they fill. The tests share nothing
 * beyond the app context and waitUntil from AppTestBase. The HTTP test must wait for both
 * callbacks before stopping the server, and the file test sets a modification time by hand so
 * every expiry case has a fixed age.
 */
package com.yh.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.yh.util.CustomBaseAdapter;
import com.yh.util.FilesHelp;
import com.yh.util.GetHttpJson;
import com.yh.util.Utils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The library calls of com.yh.util. */
public class UtilLibraryTest extends AppTestBase {

	/**
	 * One object serves as both the context and the callback handed to httpJson and httpPostJson,
	 * and it records each callback as a single "name json success" string.
	 */
	static class Receiver extends ContextWrapper implements GetHttpJson.HttpCallback {
		/**
		 * Entries are kept in arrival order, which is why the test sorts them before comparing.
		 */
		final List<String> got = new ArrayList<>();

		Receiver(android.content.Context base) {
			super(base);
		}

		@Override
		public void doHttpCallback(String name, String json, boolean isSuccess) {
			got.add(name + " " + json + " " + isSuccess);
		}
	}

	@Test
	public void jsonOverHttpGetAndPost() throws Exception {
		// Port 0 lets the system pick a free loopback port, read back through getAddress below,
		// and a backlog of 0 asks for the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> {
			// The reply splices in the method and the raw body unchanged, so a POST of a=1&b=2
			// yields {"method":"POST","body":"a=1&b=2"} and a GET yields an empty body.
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] reply = ("{\"method\":\"" + ex.getRequestMethod() + "\",\"body\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8);
			// The length is the byte count of the UTF-8 reply, so the client gets a fixed-length
			// response.
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		http.start();
		// The context is registered on "/", so it also serves the /json path used here.
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/json";
		Receiver receiver = new Receiver(app);
		GetHttpJson http1 = new GetHttpJson();
		http1.httpJson(receiver, "get", url); // both before either reply is handled
		http1.httpPostJson(receiver, "post", url, "a=1&b=2");
		// Stopping the server before both callbacks have arrived could cut off a reply, so the
		// test blocks here first.
		waitUntil(() -> receiver.got.size() == 2);
		http.stop(0);
		// Either reply may come first, and sorting puts the "get" entry ahead of the "post" entry.
		Collections.sort(receiver.got);
		assertEquals("get {\"method\":\"GET\",\"body\":\"\"} true", receiver.got.get(0));
		assertEquals("post {\"method\":\"POST\",\"body\":\"a=1&b=2\"} true", receiver.got.get(1));
	}

	@Test
	public void utils() throws Exception {
		// The sign and the fraction survive and only the integer part is grouped: -1234567.891
		// becomes -1,234,567.891.
		assertEquals("-1,234,567.891", Utils.addComma("-1234567.891"));
		assertEquals("123,456", Utils.addComma("123456"));
		// True for an end time still ahead and false for one already past.
		assertTrue(Utils.compare_date("2999-01-01 00:00:00"));
		assertFalse(Utils.compare_date("2000-01-01 00:00:00"));
		assertTrue(Utils.compare_date("")); // no end time: no expiry
		JSONObject json = new JSONObject("{\"a\":\"null\",\"b\":\"x\"}");
		// The text "null" reads as empty, and so does the missing key c.
		assertEquals("", Utils.getJsonString(json, "a"));
		assertEquals("x", Utils.getJsonString(json, "b"));
		assertEquals("", Utils.getJsonString(json, "c"));
		assertEquals("", Utils.getJsonString("null"));
		assertEquals("1.0", Utils.getVersionName(app));
		assertEquals("YOUR_PUSH_API_KEY", Utils.getMetaValue(app, "api_key"));
	}

	@Test
	public void filesRoundTripAndExpiry() throws Exception {
		FilesHelp fh = new FilesHelp();
		// Only the first line is read back, so "first,line" keeps its comma and "second" is lost.
		assertTrue(fh.saveTextStr("note.txt", "first,line\nsecond", app));
		assertEquals("first,line", fh.getTxtFileStr("note.txt", app));
		assertTrue(fh.fileIsExists("note.txt", app));
		fh.deleteFile("note.txt", app);
		assertFalse(fh.fileIsExists("note.txt", app));
		// A missing file reads as an empty string instead of failing.
		assertEquals("", fh.getTxtFileStr("note.txt", app));

		File img = new File(app.getFilesDir(), "img.png");
		assertTrue(img.createNewFile());
		// (3 × 24 × 60 + 1) minutes is 4321 minutes, one minute past three days.
		assertTrue(img.setLastModified(System.currentTimeMillis() - (3 * 24 * 60 + 1) * 60 * 1000L)); // 3 days old
		// Each row holds a unit, an amount and the expected result for the 4321-minute-old file:
		// day 2, hour 71 (72 hours have passed) and seconds 1 count as expired, minutes 4400 does
		// not, and day 3 requires that one minute over three days still counts as unexpired.
		Object[][] cases = { { "week", 0, false }, { "day", 2, true }, { "day", 3, false }, { "hour", 71, true },
				{ "minutes", 4400, false }, { "seconds", 1, true }, { "month", 9, true } };
		for (Object[] c : cases) {
			// The message names the unit and the amount, so a failure points at its row.
			assertEquals(c[0] + " " + c[1], c[2], fh.ifFileExpiredForImg("/img.png", (String) c[0], (Integer) c[1], app));
		}
		// A file that does not exist counts as expired whatever the limit.
		assertTrue(fh.ifFileExpiredForImg("/missing.png", "day", 9, app));
	}

	@Test
	public void adapterMarkersAndRowCache() {
		// setup() drives the activity through create, start and resume, so views inflated in it
		// get a fully set-up context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Map<String, Object> row = new HashMap<>();
		// A value may carry a marker after '#': txtcolor takes r,g,b, bgResource takes a drawable
		// id, and visible takes a View constant's name; the asserts below require the marker to be
		// stripped from the shown text and applied to the view.
		row.put("area", "Paid#txtcolor:255,0,0");
		row.put("estate", "Green#bgResource:" + R.drawable.bg_btn_green);
		row.put("distance", "Far#visible:GONE");
		// A value with no marker, non-ASCII text included, is shown unchanged.
		row.put("price", "5元");
		List<Map<String, Object>> rows = new ArrayList<>();
		rows.add(row);
		String[] titles = { "area", "estate", "distance", "price" };
		int[] ids = { R.id.item_searchParking_area, R.id.item_searchParking_estate, R.id.item_searchParking_distance,
				R.id.item_searchParking_price };
		// titles and ids are parallel arrays: the value under titles[i] goes to the view with
		// ids[i].
		CustomBaseAdapter adapter = new CustomBaseAdapter(R.layout.item_search_parking, ids, titles, rows, activity);
		FrameLayout parent = new FrameLayout(activity);
		View v = adapter.getView(0, null, parent);
		TextView area = v.findViewById(R.id.item_searchParking_area);
		assertEquals("Paid", area.getText().toString());
		assertEquals(Color.rgb(255, 0, 0), area.getCurrentTextColor());
		TextView estate = v.findViewById(R.id.item_searchParking_estate);
		assertEquals("Green", estate.getText().toString());
		// The drawable's shadow reports the resource it was built from, which proves the
		// background came from that id.
		assertEquals(R.drawable.bg_btn_green, shadowOf(estate.getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, v.findViewById(R.id.item_searchParking_distance).getVisibility());
		assertEquals("5元", ((TextView) v.findViewById(R.id.item_searchParking_price)).getText().toString());
		// The data is changed after the first getView, and a second call with no convertView must
		// still return the same View showing the old price, so built rows are cached by position
		// and not rebound.
		row.put("price", "6元");
		assertSame(v, adapter.getView(0, null, parent));
		assertEquals("5元", ((TextView) v.findViewById(R.id.item_searchParking_price)).getText().toString());
	}
}
