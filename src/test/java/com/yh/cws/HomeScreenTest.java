package com.yh.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.cws.bluetooth.BluetoothLeService;
import com.yh.standin.LockStandIn;
import com.yh.util.FilesHelp;
import com.yh.util.UserInfoHelp;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home screen and the lock over Bluetooth. */
public class HomeScreenTest extends AppTestBase {

	private static int image(IndexActivity index, int id) {
		// Returns the resource id the image's drawable was loaded from, so icons are compared by
		// resource.
		return shadowOf(((ImageView) index.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String inSeconds(int seconds) {
		// Gives the time that many seconds from now, in the pattern passed to the service and in
		// the default time zone. 1000L keeps the product in long, so inSeconds(6) is the current
		// time plus 6000 ms.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	@Test
	public void pickLockFromSavedList() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		addLock("driver01", "LOCK-A", "A-01", "440305", "阳光花园", 22.53, 113.93);
		addLock("driver01", "LOCK-B", "B-02", "110105", "望京小区", 39.99, 116.47);
		IndexActivity index = login("driver01", "secret1");
		// The lock button shows the selected lock as estate and code joined by a plus sign, here
		// the first lock added.
		assertEquals("阳光花园+A-01", text(index, R.id.index_btn_showlockList));
		click(index, R.id.index_btn_showlockList);
		Intent request = shadowOf(index).peekNextStartedActivity();
		IndexEstateListActivity list = next(index, IndexEstateListActivity.class);
		clickItem(list.listView, 1);
		assertTrue(list.isFinishing());
		// Result code 1 and the list's result intent are handed to the home screen as its answer;
		// after that the button names the second lock.
		shadowOf(index).receiveResult(request, 1, shadowOf(list).getResultIntent());
		assertEquals("望京小区+B-02", text(index, R.id.index_btn_showlockList));
	}

	@Test
	public void raiseAndLowerLockOverBluetooth() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		addLock("driver01", "LOCK-A", "A-01", "440305", "阳光花园", 22.53, 113.93);
		LockStandIn lock = new LockStandIn("LOCK-A", "00:11:22:33:44:55", "123456", "8888", 11);
		IndexActivity index = login("driver01", "secret1");
		// Until the lock is seen over Bluetooth, the raise button stays disabled.
		assertFalse(index.findViewById(R.id.btnUp).isEnabled());
		lock.comeInRange();
		assertTrue(index.findViewById(R.id.btnUp).isEnabled());
		assertEquals(R.drawable.ico_buletooth_connect, image(index, R.id.indicator_light));
		click(index, R.id.btnUp);
		assertEquals(LockStandIn.RAISED, lock.state());
		assertEquals(R.drawable.arrow_up_choose, image(index, R.id.btnUp));
		assertEquals(R.drawable.ico_power_10, image(index, R.id.index_power));
		// One second of looper time lets the raise timer refresh its text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(text(index, R.id.showTimeText).startsWith("距离上锁时间：\n0分钟"));
		click(index, R.id.btnDown);
		assertEquals(LockStandIn.LOWERED, lock.state());
		assertEquals(R.drawable.arrow_down_choose, image(index, R.id.btnDown));
		assertEquals(R.drawable.arrow_up, image(index, R.id.btnUp));
	}

	@Test
	public void bluetoothSwitchedOnAtThePromptFindsTheLock() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		addLock("driver01", "LOCK-A", "A-01", "440305", "阳光花园", 22.53, 113.93);
		// With the adapter off, logging in asks for Bluetooth through a request for a result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		IndexActivity index = login("driver01", "secret1");
		ShadowActivity.IntentForResult prompt = shadowOf(index).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // the user accepts
		// Returning RESULT_OK after the adapter is turned on lets the home screen go on to look
		// for the lock.
		shadowOf(index).receiveResult(prompt.intent, Activity.RESULT_OK, null);
		new LockStandIn("LOCK-A", "00:11:22:33:44:55", "123456", "8888", 11).comeInRange();
		assertTrue(index.findViewById(R.id.btnUp).isEnabled());
	}

	@Test
	public void stateByteDecoding() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		addLock("driver01", "LOCK-A", "A-01", "440305", "阳光花园", 22.53, 113.93);
		IndexActivity index = login("driver01", "secret1");
		new LockStandIn("LOCK-A", "00:11:22:33:44:55", "123456", "8888", 11).comeInRange();
		// The three notifications are sent in order. Only after the first does the test check that
		// nothing changed; the checks after the loop see the state left by all three.
		byte[][] states = { { 0x36 }, { 0x35 }, { (byte) 0xC4 } };
		for (byte[] state : states) {
			// Each notification is built with the service's notify action, the lock notify
			// characteristic's UUID and the raw bytes, so the screen handles it as a notification
			// from the lock. idle lets its receiver run before the checks.
			Intent notify = new Intent(BluetoothLeService.ACTION_DATA_NOTIFY);
			notify.putExtra(BluetoothLeService.EXTRA_UUID, BluetoothLeService.UUID_LOCK_NOTIFY.toString());
			notify.putExtra(BluetoothLeService.EXTRA_DATA, state);
			app.sendBroadcast(notify);
			idle();
			if (state[0] == 0x36) { // neither raised nor lowered: nothing changes
				assertFalse(index.findViewById(R.id.btnUp).isSelected());
				assertFalse(visible(index, R.id.index_power));
			}
		}
		assertTrue(index.findViewById(R.id.btnDown).isSelected());
		assertFalse(visible(index, R.id.index_power)); // battery 12 is out of range
		assertEquals(R.drawable.ico_power_2, image(index, R.id.index_power)); // as shown for battery 3
	}

	@Test
	public void endedLeaseNoLongerOpensTheLock() throws Exception {
		registerUser("owner001", "13800000001", "secret1");
		registerUser("tenant01", "13800000002", "secret2");
		String parkId = addLock("owner001", "LOCK-A", "A-01", "440305", "阳光花园", 22.53, 113.93);
		// The owner authorises the tenant's phone with an end time six seconds ahead.
		server.call("addAuthorization", Map.of("arg1", "owner001", "arg2", parkId, "arg3", "13800000002",
				"arg4", inSeconds(6)));
		LockStandIn lock = new LockStandIn("LOCK-A", "00:11:22:33:44:55", "123456", "8888", 11);
		IndexActivity index = login("tenant01", "secret2");
		lock.comeInRange();
		click(index, R.id.btnUp);
		assertEquals("8888UA0200000", lock.commands.get(0));
		assertEquals(LockStandIn.RAISED, lock.state());
		// Sleeping 6.5 seconds of real time puts the clock half a second past the lease end.
		Thread.sleep(6500);
		click(index, R.id.btnDown);
		// The lower tap is refused with a dialog: the lock stays raised and no second command
		// reaches it.
		assertEquals("租赁车位已经失效", shadowOf(dialog()).getMessage().toString());
		assertEquals(LockStandIn.RAISED, lock.state());
		assertEquals(1, lock.commands.size());
	}

	@Test
	public void readLockedDropsEndedLeases() throws Exception {
		// The first two entries have no end time; only the third has leaseType 2 with an end time
		// long past.
		String own = "{\"parkId\":\"1\",\"leaseType\":\"0\",\"endTime\":\"\"}";
		String open = "{\"parkId\":\"2\",\"leaseType\":\"1\",\"endTime\":\"\"}";
		String ended = "{\"parkId\":\"3\",\"leaseType\":\"2\",\"endTime\":\"2000-01-01 00:00:00\"}";
		// RefreshLocked receives own, ended and open in that order. readLocked returns two entries
		// with the open one at index 1, so the ended one is dropped and order is kept. The saved
		// file holds two entries as well.
		UserInfoHelp.RefreshLocked("[" + own + "," + ended + "," + open + "]", app);
		JSONArray kept = new JSONArray(UserInfoHelp.readLocked(app));
		assertEquals(2, kept.length());
		assertEquals("2", kept.getJSONObject(1).getString("parkId"));
		assertEquals(2, new JSONArray(new FilesHelp().getTxtFileStr("lockedList.txt", app)).length());
	}

	@Test
	public void logOut() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		addLock("driver01", "LOCK-A", "A-01", "440305", "阳光花园", 22.53, 113.93);
		IndexActivity index = login("driver01", "secret1");
		click(index, R.id.head_right_loginOut);
		// Logging out finishes the home screen without starting another, because the login screen
		// it came from is still below it.
		assertTrue(index.isFinishing());
		assertNull(shadowOf(index).getNextStartedActivity()); // back to the login screen below
		// The stored login flag reads False.
		assertEquals("False", new FilesHelp().getTxtFileStr("isLogin.txt", app));
		// Destroying the screen must also remove its two pending blink callbacks.
		destroy(index);
		assertFalse(index.handler.hasCallbacks(index.runnable)); // the blinking of the search stops
		assertFalse(index.handler2.hasCallbacks(index.runnable2));
		IndexActivity again = login("driver01", "secret1"); // the lock is looked for afresh
		new LockStandIn("LOCK-A", "00:11:22:33:44:55", "123456", "8888", 11).comeInRange();
		assertTrue(again.findViewById(R.id.btnUp).isEnabled());
		// A home screen opened directly has no login screen beneath it, so logging out from it
		// starts UserLoginActivity.
		IndexActivity reopened = launch(IndexActivity.class); // not opened by the login screen
		click(reopened, R.id.head_right_loginOut);
		next(reopened, UserLoginActivity.class);
	}

	@Test
	public void sideMenuHelpPages() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		IndexActivity index = login("driver01", "secret1");
		// The side menu is opened first so that its entries can be tapped.
		click(index, R.id.head_left_more);
		click(index, R.id.leftSideMenu_ll_help);
		HelpActivity help = next(index, HelpActivity.class);
		assertEquals("帮助", text(help, R.id.head_title));
		assertEquals(UserInfoHelp.InstructionsUrl, shadowOf((WebView) help.findViewById(R.id.help_webView)).getLastLoadedUrl());
		assertTrue(UserInfoHelp.InstructionsUrl.endsWith("/help.html"));
		// With no latest-activity address set, that entry shows a toast instead of opening a page.
		UserInfoHelp.LatestActivityUrl = "";
		click(index, R.id.leftSideMenu_ll_newestActivity);
		assertEquals("暂无相关信息", toast());
	}

	@Test
	public void advertOfSelectedLock() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		String parkId = addLock("driver01", "LOCK-A", "A-01", "440305", "阳光花园", 22.53, 113.93);
		// The launcher icon's bytes serve as a real image for the advert, which is tied to
		// LOCK-A's park id.
		byte[] picture = Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath());
		server.advertise(Integer.parseInt(parkId), picture, "http://127.0.0.1/activity.html");
		IndexActivity index = login("driver01", "secret1");
		// The advert loads in the background. Once imageView2 shows, imageView1 must be hidden.
		waitUntil(() -> visible(index, R.id.imageView2));
		assertFalse(visible(index, R.id.imageView1));
		assertNotNull(((ImageView) index.findViewById(R.id.imageView2)).getDrawable());
		// Tapping the advert opens its link with ACTION_VIEW.
		click(index, R.id.imageView2);
		Intent view = shadowOf(index).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/activity.html", view.getDataString());
	}

	@Test
	public void newerVersionIsOfferedAndDownloaded() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		byte[] apk = "new package".getBytes("UTF-8");
		server.publishVersion("1.1", "修复若干问题", apk);
		IndexActivity index = login("driver01", "secret1");
		// The offer dialog is recognised by its message matching that note.
		waitUntil(() -> dialog() != null && "修复若干问题".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming starts the download, which runs in the background. The install intent's file
		// must hold exactly the published bytes.
		waitUntil(() -> shadowOf(index).peekNextStartedActivity() != null);
		Intent install = shadowOf(index).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("new package", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8"));
	}

	@Test
	public void sameOrOlderVersionIsNotOffered() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		for (String version : new String[] { "1.0", "0.9" }) {
			server.publishVersion(version, "旧版本", new byte[1]);
			// Dialogs and UPDATE_URL are reset before each login. This way the wait below sees
			// this login's version check, and the assertion sees this login's dialog.
			ShadowAlertDialog.reset();
			com.yh.util.UrlHelp.UPDATE_URL = "";
			login("driver01", "secret1");
			// A non-empty UPDATE_URL marks the version check as done; no dialog may then carry the
			// older note.
			waitUntil(() -> !com.yh.util.UrlHelp.UPDATE_URL.isEmpty());
			assertTrue(dialog() == null || !"旧版本".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		}
	}
}
