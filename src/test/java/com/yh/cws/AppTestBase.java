package com.yh.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yh.standin.RobolectricHost;
import com.yh.standin.WebServiceStandIn;
import com.yh.util.UrlHelp;
import com.yh.util.UserInfoHelp;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the web-service stand-in, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	/**
	 * Started afresh for every test by startHost and stopped by stopHost.
	 */
	protected WebServiceStandIn server;

	@Before
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = WebServiceStandIn.startFor(app);
		RobolectricHost.install(app);
		// Static fields keep their values from one test to the next, so every public field of
		// UserInfoHelp is cleared: Boolean ones to FALSE and all others to the empty string. A
		// public field of any other type would make set throw, failing every test.
		for (Field f : UserInfoHelp.class.getFields()) {
			f.set(null, f.getType() == Boolean.class ? Boolean.FALSE : "");
		}
		UrlHelp.UPDATE_URL = "";
		// SelectLockedId is private, so it is reached by reflection and set back to 0 for the same
		// reason.
		Field selected = IndexActivity.class.getDeclaredField("SelectLockedId");
		selected.setAccessible(true);
		selected.set(null, 0);
	}

	@After
	public void stopHost() {
		// Dropping the controllers keeps one test's screens out of the next test's resume and
		// destroy calls.
		controllers.clear();
		server.stop();
	}

	protected static void idle() {
		// Runs the tasks due on the main looper, which is where the app's handlers and posted
		// results run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background requests finish until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// The deadline is 15000 ms of real time. With a 10 ms sleep per round, the condition is
		// checked at most about 1500 times, each time after the looper has run what background
		// work posted.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// keep waiting
			}
		}
		// Reached only when the condition never held before the deadline.
		fail("timed out");
	}

	/**
	 * Maps each screen opened by launch to its controller. resume and destroy look screens up
	 * here, so calling them on a screen not opened by launch throws a NullPointerException.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() takes the screen through create, start and resume, so it is visible before the
		// test touches it.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The screen comes to the front again, as after another screen over it closes. */
	protected static void resume(Activity a) {
		controllers.get(a).pause().resume();
	}

	/** A finished screen goes away, as Android ends it. */
	protected static void destroy(Activity a) {
		// The entry is removed rather than read, so a destroyed screen cannot be resumed again.
		controllers.remove(a).pause().stop().destroy();
	}

	protected <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app, cls));
	}

	/** The screen that activity started last, opened as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so a later call sees the screen
		// started after it. The same intent is then used to launch, which keeps its extras.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", started);
		if (!started.getComponent().getClassName().equals(cls.getName())) {
			fail("started " + started.getComponent().getClassName());
		}
		return launch(cls, started);
	}

	/** An address on this machine where nothing listens. */
	protected static String unreachableService() throws IOException {
		// Port 0 lets the system choose a free loopback port. Closing the socket at once leaves
		// that port with no listener, so requests to the returned address fail to connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		return "http://127.0.0.1:" + closed.getLocalPort() + "/";
	}

	/** Two taps before the location fix arrives send one request, and no location client is left polling. */
	protected static void assertOneRequestForTwoTaps(Activity a, int button) {
		// Counts the dialogs shown so far, so that the check below counts only the one the two
		// taps cause.
		int dialogs = ShadowDialog.getShownDialogs().size();
		a.findViewById(button).performClick();
		a.findViewById(button).performClick();
		// Both taps land before anything runs. Advancing the looper clock by 25 seconds runs every
		// delayed task in that span, after which exactly one new dialog must have appeared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Sets the text without running the looper; the value is read when a later click runs.
	 */
	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Running the looper lets the click's handlers and posted work finish before the test
		// reads the outcome.
		idle();
	}

	/** Each case fills the fields in order, taps the button and expects its last entry as the toast. */
	protected static void assertFieldChecks(Activity a, int button, int[] fields, String[][] cases) {
		// Each case holds one value per field followed by the expected toast. With five fields,
		// c[0] to c[4] are typed and c[5] is compared.
		for (String[] c : cases) {
			for (int i = 0; i < fields.length; i++) {
				type(a, fields[i], c[i]);
			}
			click(a, button);
			assertEquals(c[fields.length], toast());
		}
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		// Returns null when no toast has been shown, which waitToast treats as no match.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	protected static void waitToast(String text) {
		waitUntil(() -> text.equals(toast()));
	}

	protected static void clickItem(ListView list, int position) {
		// Populating the items lays out the rows. The clicked view is a fresh row from the
		// adapter, and the position also serves as the item id.
		shadowOf(list).populateItems();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	protected static AlertDialog dialog() {
		// Null when no alert dialog has been shown yet.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void clickDialog(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	protected static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Registers a user through the service, as the register screen does. */
	protected void registerUser(String name, String phone, String password) throws Exception {
		server.call("sendCode", Map.of("arg1", phone));
		server.call("Registered", Map.of("arg1", name, "arg2", phone, "arg3", password,
				"arg4", server.lastCode(phone), "arg5", "2"));
		server.smsLog.clear();
	}

	/** Adds a lock for its owner through the service, as the add-lock screen does; returns its park id. */
	protected String addLock(String owner, String num, String numCode, String placeId, String estate,
			double lat, double lng) throws Exception {
		Map<String, String> args = new HashMap<>(Map.of("arg1", owner, "arg2", num, "arg3", "123456",
				"arg4", "8888", "arg5", numCode, "arg6", placeId, "arg7", estate));
		args.put("arg9", String.valueOf(lat));
		args.put("arg10", String.valueOf(lng));
		server.call("addSelfLocked", args);
		// The new lock is found in the owner's list by its connect code num. When two entries
		// share that num, the first one's parkId is returned.
		JSONArray list = new JSONArray(server.call("lockedList", Map.of("arg1", owner)));
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("num").equals(num)) {
				return list.getJSONObject(i).getString("parkId");
			}
		}
		throw new AssertionError("lock not added");
	}

	/** The owner offers the lock for lease at this price. */
	protected void offer(String owner, String numCode, String price) throws Exception {
		server.call("leaseSelfLocked", Map.of("arg1", owner, "arg2", numCode, "arg3", "0", "arg4", price));
	}

	/** Logs in from the start screen; returns the home screen. */
	protected IndexActivity login(String name, String password) {
		UserLoginActivity login = launch(UserLoginActivity.class);
		type(login, R.id.userLogin_et_userName, name);
		type(login, R.id.userLogin_et_userPwd, password);
		click(login, R.id.userLogin_btn_login);
		// Login is answered in the background, so the test waits until the login screen has
		// started its next screen; next then requires that screen to be the home screen.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login, IndexActivity.class);
	}
}
