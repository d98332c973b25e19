/*
 * The start: runs the app under Robolectric (its host here) against the web-service stand-in.
 * It opens the manifest's launcher activity and prints what that screen shows, then carries out
 * the steps given in -Dsteps (separated by ';'), printing the screen after each one:
 *   type ID TEXT      enter text in a field or set a number wheel ({code:PHONE} is the code
 *                     last texted to PHONE)
 *   click ID          tap a view           item ID N    tap row N of a list
 *   dialog TEXT       tap the dialog's button or view showing TEXT
 *   lock NAME ADMIN USE BATTERY   a lock with that connect name and passwords comes in range
 *   location LAT LNG  the phone's position      shake    shake the phone
 *   scan TEXT         the open scanning screen's camera sees the QR code of TEXT
 *   link [URL]        open a web link (by default the last one the app handed to another app)
 * and, as the service's operator: publish VERSION NOTES (a new version of the app), and
 * advert PARK_ID URL (the launcher icon as the lock's advert picture, linking to URL).
 *   wait SECONDS      let time pass             back     press back
 */
package com.yh.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.yh.standin.LockStandIn;
import com.yh.standin.RobolectricHost;
import com.yh.standin.WebServiceStandIn;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private Application app;
	private WebServiceStandIn server;
	private final Deque<Activity> screens = new ArrayDeque<>();
	private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
	private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
	private String lastToast;
	private String lastLink = "";

	@Test
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = WebServiceStandIn.startFor(app);
		RobolectricHost.install(app);
		RobolectricHost.setLocation(app, 22.5300, 113.9400);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launcher, null);
		settle();
		print("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isBlank()) {
				run(step.trim());
				settle();
				print(step.trim());
			}
		}
		server.stop();
	}

	private void open(Intent intent, ShadowActivity.IntentForResult request) throws ClassNotFoundException {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if (!screens.isEmpty()) {
			controllers.get(top()).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		if (!screens.isEmpty()) {
			controllers.get(top()).stop();
		}
		Activity a = controller.get();
		controllers.put(a, controller);
		screens.push(a);
		if (request != null) {
			requests.put(a, request);
		}
	}

	private Activity top() {
		return screens.peek();
	}

	private View view(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		Dialog d = dialog();
		View v = d != null ? d.findViewById(id) : null;
		return v != null ? v : top().findViewById(id);
	}

	private void run(String step) throws Exception {
		String[] w = step.split("\\s+", 3);
		switch (w[0]) {
			case "type":
				String text = w.length > 2 ? w[2] : "";
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{code:(\\d+)}").matcher(text);
				text = m.find() ? m.replaceAll(String.valueOf(server.lastCode(m.group(1)))) : text;
				if (view(w[1]) instanceof NumberPicker) {
					((NumberPicker) view(w[1])).setValue(Integer.parseInt(text));
				} else {
					((EditText) view(w[1])).setText(text);
				}
				break;
			case "click":
				// performClick runs only the click listener. A real tap arrives through touch
				// events, so touch listeners and pressed states do not fire here.
				view(w[1]).performClick();
				break;
			case "item":
				ListView list = (ListView) view(w[1]);
				int n = Integer.parseInt(w[2]);
				// The tapped row is a fresh view built by the adapter, not the child on screen,
				// and the position is also passed as the row id. A real tap passes the visible
				// child and the adapter's getItemId(position).
				list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
				break;
			case "dialog":
				clickInDialog(step.substring(7).trim());
				break;
			case "lock":
				String[] l = step.split("\\s+");
				new LockStandIn(l[1], "00:11:22:33:44:55", l[2], l[3], Integer.parseInt(l[4])).comeInRange();
				break;
			case "location":
				RobolectricHost.setLocation(app, Double.parseDouble(w[1]), Double.parseDouble(w[2]));
				break;
			case "scan":
				RobolectricHost.showToCamera(top(), w[1]);
				break;
			case "link":
				Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(w.length > 1 ? w[1] : lastLink));
				ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
				view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
				open(view, null);
				break;
			case "publish":
				server.publishVersion(w[1], w.length > 2 ? w[2] : "", ("cws " + w[1]).getBytes("UTF-8"));
				break;
			case "advert":
				server.advertise(Integer.parseInt(w[1]),
						java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/ic_launcher.png")), w[2]);
				break;
			case "shake":
				RobolectricHost.accelerate(app, 25f, 4f, 9.8f);
				break;
			case "wait":
				Thread.sleep(Long.parseLong(w[1]) * 1000);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(w[1])));
				break;
			case "back":
				// onBackPressed is called on the top activity directly. A real back key is
				// dispatched as a key event, so a showing dialog or an onKeyDown override would
				// see it first; neither does here.
				top().onBackPressed();
				break;
			default:
				System.out.println("?? unknown step: " + step);
		}
	}

	/** The dialog shown on top, if any. */
	private static Dialog dialog() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private void clickInDialog(String text) {
		Dialog d = dialog();
		if (d instanceof AlertDialog) {
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && text.equals(b.getText().toString())) {
					b.performClick();
					return;
				}
			}
		}
		View v = find(d.getWindow().getDecorView(), text);
		if (v != null) {
			v.performClick();
		}
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** Lets requests finish and follows the screens the app opens and closes. */
	private void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			if (next != null) {
				if (next.intent.getComponent() != null
						&& next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
					open(next.intent, next);
				} else {
					System.out.println("-> handed to another app: " + next.intent + " " + next.intent.getExtras());
					java.util.regex.Matcher link = java.util.regex.Pattern.compile("http\\S*/cn/\\w+")
							.matcher(String.valueOf(next.intent.getExtras()));
					lastLink = link.find() ? link.group() : lastLink;
				}
				i = 0;
			}
			while (top().isFinishing() && screens.size() > 1) {
				Activity done = screens.pop();
				ActivityController<? extends Activity> closed = controllers.remove(done);
				closed.pause();
				ShadowActivity.IntentForResult request = requests.remove(done);
				if (request != null && request.requestCode >= 0) {
					shadowOf(top()).receiveResult(request.intent, shadowOf(done).getResultCode(),
							shadowOf(done).getResultIntent());
				}
				controllers.get(top()).restart().start().resume();
				closed.stop().destroy();
				i = 0;
			}
		}
	}

	private void print(String step) {
		Activity a = top();
		System.out.println();
		System.out.println("==== " + step + "  =>  " + a.getClass().getSimpleName() + (a.isFinishing() ? " (closed)" : ""));
		describe(a.getWindow().getDecorView(), "  ");
		Dialog d = dialog();
		if (d != null) {
			System.out.println("  -- dialog: " + (d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle()
					+ " / " + shadowOf((AlertDialog) d).getMessage() : ""));
			describe(d.getWindow().getDecorView(), "     ");
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("  -- toast: " + toast);
		}
		lastToast = toast;
	}

	private void describe(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			System.out.println(indent + "list " + id + ":");
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder();
				collect(list.getAdapter().getView(i, null, list), row);
				System.out.println(indent + "  [" + i + "]" + row);
			}
		} else if (v instanceof EditText) {
			System.out.println(indent + "field " + id + " (" + ((EditText) v).getHint() + "): " + ((EditText) v).getText());
		} else if (v instanceof CompoundButton) {
			System.out.println(indent + "check " + id + " [" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] "
					+ ((CompoundButton) v).getText());
		} else if (v instanceof Button) {
			System.out.println(indent + "button " + id + ": " + ((Button) v).getText() + (v.isEnabled() ? "" : " (off)"));
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + "text " + id + ": " + ((TextView) v).getText());
		} else if (v instanceof ImageView && !id.isEmpty()) {
			android.graphics.drawable.Drawable d = ((ImageView) v).getDrawable();
			int res = d != null ? shadowOf(d).getCreatedFromResId() : 0;
			System.out.println(indent + "image " + id + (res > 0 ? ": " + app.getResources().getResourceEntryName(res) : "")
					+ (v.isEnabled() ? "" : " (off)"));
		} else if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView) {
			out.append(" ").append(((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
