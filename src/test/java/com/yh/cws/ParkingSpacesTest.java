/*
 * Tests the lock list and what a driver does with locks. It covers adding a lock and offering it
 * for lease, editing a lock and its field checks, leasing to a friend by message, authorising a
 * registered phone, ending a lease, deleting a lock, and leasing through a shared link.
 * ownAndLeased seeds driver01 with one own lock and one lock leased from owner002. openList and
 * openEditor log in and walk from the side menu to the list, or to the editor of row 0. Screens
 * started for a result, such as the city picker and the scanner, are launched on their own, and
 * their result intents are delivered back with receiveResult.
 */
package com.yh.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.yh.standin.RobolectricHost;
import com.yh.util.Constant;
import com.yh.util.UrlHelp;
import com.yh.util.UserInfoHelp;
import com.zbar.lib.CaptureActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** My parking locks, adding, offering, editing, leasing and sharing them. */
public class ParkingSpacesTest extends AppTestBase {

	private CarParkingManagementActivity openList(IndexActivity index) {
		// The list loads in the background, so the method returns only once the adapter is set.
		click(index, R.id.leftSideMenu_ll_parkingSpaces);
		CarParkingManagementActivity list = next(index, CarParkingManagementActivity.class);
		waitUntil(() -> list.listView.getAdapter() != null);
		return list;
	}

	private static int rowBackground(ListView list, int position) {
		// Builds the row at that position afresh from the adapter and returns the resource id its
		// background was created from.
		Drawable bg = list.getAdapter().getView(position, null, list).findViewById(R.id.itemCarParkingManagement_ll_bg)
				.getBackground();
		return shadowOf(bg).getCreatedFromResId();
	}

	private void ownAndLeased() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		registerUser("owner002", "13800000002", "secret2");
		addLock("driver01", "LOCK-A", "A-01", "440305", "阳光花园", 22.53, 113.93);
		// LOCK-B's park id is kept so that owner002 can authorise driver01's phone on it, with an
		// empty end time.
		String b = addLock("owner002", "LOCK-B", "B-02", "110105", "望京小区", 39.99, 116.47);
		server.call("addAuthorization", Map.of("arg1", "owner002", "arg2", b, "arg3", "13800000001", "arg4", ""));
	}

	@Test
	public void listOwnAndLeasedLocksAndSeeLeasedOne() throws Exception {
		ownAndLeased();
		CarParkingManagementActivity list = openList(login("driver01", "secret1"));
		// Row 0 is driver01's own lock and row 1 the leased one; they are told apart by their
		// background resources.
		assertEquals(2, list.listView.getAdapter().getCount());
		assertEquals(R.drawable.bg_btn_blue, rowBackground(list.listView, 0));
		assertEquals(R.drawable.bg_btn_green, rowBackground(list.listView, 1));
		clickItem(list.listView, 0);
		next(list, EditCarParkingActivity.class);
		// The service address is saved and swapped for one that refuses connections, then restored
		// after the failed reload.
		String service = UrlHelp.WEB_SERVICE_URL;
		UrlHelp.WEB_SERVICE_URL = unreachableService();
		resume(list); // back on the list, its reload fails
		waitToast("您的网络或服务器异常");
		UrlHelp.WEB_SERVICE_URL = service;
		// The leased row still opens after the failed reload.
		clickItem(list.listView, 1);
		CarParkingLeasedDetailActivity leased = next(list, CarParkingLeasedDetailActivity.class);
		// The detail loads in the background. The contact shown is the owner's phone, and the
		// lease button is hidden on a lock already leased.
		waitUntil(() -> text(leased, R.id.checkElse_parkingCode).equals("B-02"));
		assertEquals("北京市 北京市 朝阳区", text(leased, R.id.checkElse_city));
		assertEquals("13800000002", text(leased, R.id.checkElse_contact));
		assertTrue(text(leased, R.id.checkElse_time).endsWith("分钟"));
		assertFalse(visible(leased, R.id.checkElse_leaseParking));
	}

	private static String scan(String code) throws Exception {
		// The scanner is opened directly with an empty intent, so scan works apart from the screen
		// that asked for it.
		CaptureActivity capture = launch(CaptureActivity.class, new Intent());
		RobolectricHost.showToCamera(capture, null); // nothing to read yet
		assertFalse(capture.isFinishing());
		// A readable code finishes the scanner, with the code in the UNIQUE_KEY extra.
		RobolectricHost.showToCamera(capture, code);
		assertTrue(capture.isFinishing());
		return shadowOf(capture).getResultIntent().getStringExtra(Constant.UNIQUE_KEY);
	}

	@Test
	public void addOwnLockThenOfferItForLease() throws Exception {
		ownAndLeased();
		// The device location is set so that the add request has a position to send.
		RobolectricHost.setLocation(app, 22.54, 113.94);
		CarParkingManagementActivity list = openList(login("driver01", "secret1"));
		click(list, R.id.head_add);
		AddCarParkingsActivity choose = next(list, AddCarParkingsActivity.class);
		click(choose, R.id.addCarParkings_haveCarParkings);
		AddMyCarParkingActivity add = next(choose, AddMyCarParkingActivity.class);

		click(add, R.id.addMyCarParking_chooseCity);
		Intent pick = shadowOf(add).peekNextStartedActivity();
		SelectCityActivity city = next(add, SelectCityActivity.class);
		// Row 0 in each of the three lists picks province, city and area; result code 1 returns
		// them to the add screen.
		clickItem((ListView) city.findViewById(R.id.selectCity_listView1), 0);
		clickItem((ListView) city.findViewById(R.id.selectCity_listView2), 0);
		clickItem((ListView) city.findViewById(R.id.selectCity_listView3), 0);
		shadowOf(add).receiveResult(pick, 1, shadowOf(city).getResultIntent());
		assertEquals("广东省 深圳市 南山区", text(add, R.id.addMyCarParking_chooseCity));

		click(add, R.id.addMyCarParking_scan);
		Intent scanRequest = shadowOf(add).getNextStartedActivity();
		// The scanner's result is wrapped in a fresh intent and returned with RESULT_OK, so the
		// connect code field shows the scanned code.
		Intent scanned = new Intent().putExtra(Constant.UNIQUE_KEY, scan("LOCK-A"));
		shadowOf(add).receiveResult(scanRequest, Activity.RESULT_OK, scanned);
		assertEquals("LOCK-A", text(add, R.id.addMyCarParking_connectCode));
		type(add, R.id.addMyCarParking_managementPwd, "654321");
		type(add, R.id.addMyCarParking_usingPwd, "7777");
		type(add, R.id.addMyCarParking_CarParkingCode, "X-09");
		type(add, R.id.addMyCarParking_Estate, "阳光花园");
		click(add, R.id.addMyCarParking_settings);
		waitToast("该车位锁已被添加"); // LOCK-A is taken: rejected

		// Only the connect code, the parking code and a remark change; the passwords, estate and
		// city stay from the rejected attempt.
		type(add, R.id.addMyCarParking_connectCode, "LOCK-C");
		type(add, R.id.addMyCarParking_CarParkingCode, "C-03");
		type(add, R.id.addMyCarParking_content, "近电梯");
		assertOneRequestForTwoTaps(add, R.id.addMyCarParking_settings);
		waitToast("车位锁添加成功");
		CarParkingInfoActivity info = next(add, CarParkingInfoActivity.class);
		assertEquals("区域：南山区", text(info, R.id.carParkingInfo_area));
		assertEquals("物业：阳光花园", text(info, R.id.carParkingInfo_property));
		assertEquals("13800000001", text(info, R.id.carParkingInfo_contact));
		type(info, R.id.carParkingInfo_price, "6");
		// Confirming the offer dialog sends the price and finishes the info screen.
		click(info, R.id.carParkingInfo_upLoadLeaseInfo);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitUntil(info::isFinishing);
		JSONObject offered = new JSONArray(server.call("seachLocked", Map.of("arg2", "440305"))).getJSONObject(0);
		assertEquals("6", offered.getString("lease_price"));
		assertEquals("广东省 深圳市 南山区", offered.getString("countryName"));
		JSONObject added = new JSONArray(server.call("lockedList", Map.of("arg1", "driver01"))).getJSONObject(1);
		assertEquals("LOCK-C", added.getString("num"));
		assertEquals("C-03", added.getString("numCode"));
	}

	@Test
	public void cityWithoutAreasIsPickedAsIs() {
		SelectCityActivity city = launch(SelectCityActivity.class);
		// Replacing json before any tap gives a province whose only city has no areas, so the
		// second tap already finishes the picker.
		city.json = "{\"list\":[{\"state\":\"广东省|440000\",\"cities\":[{\"city\":\"东莞市|441900\"}]}]}";
		clickItem((ListView) city.findViewById(R.id.selectCity_listView1), 0);
		clickItem((ListView) city.findViewById(R.id.selectCity_listView2), 0);
		assertTrue(city.isFinishing());
		// The name joins province and city with a space, and the id is the city's own.
		assertEquals("广东省 东莞市", shadowOf(city).getResultIntent().getStringExtra("cityName"));
		assertEquals("441900", shadowOf(city).getResultIntent().getStringExtra("cityId"));
	}

	@Test
	public void addFieldChecks() {
		String[][] cases = { // connect code, admin password, use password, parking code, estate, toast
				{ "", "123456", "8888", "C-03", "阳光花园", "请输入车位锁连接码" },
				{ "LOCK-C", "12345", "8888", "C-03", "阳光花园", "管理密码必须为6位数字" },
				{ "LOCK-C", "123456", "", "C-03", "阳光花园", "请输入使用密码 " },
				{ "LOCK-C", "123456", "8888", "", "阳光花园", "请输入车位编码" },
				{ "LOCK-C", "123456", "8888", "C-03", "阳光花园", "请选择城市" } };
		AddMyCarParkingActivity add = launch(AddMyCarParkingActivity.class);
		int[] fields = { R.id.addMyCarParking_connectCode, R.id.addMyCarParking_managementPwd,
				R.id.addMyCarParking_usingPwd, R.id.addMyCarParking_CarParkingCode, R.id.addMyCarParking_Estate };
		// Each case leaves one field empty or short, in list order, and expects that field's
		// toast. The last case has every field valid but no city, since none was picked.
		assertFieldChecks(add, R.id.addMyCarParking_settings, fields, cases);
		// Setting cityId directly passes the city check. This exposes first the estate check and
		// then, with all fields valid, the location check.
		add.cityId = "440305";
		assertFieldChecks(add, R.id.addMyCarParking_settings, fields,
				new String[][] { { "LOCK-C", "123456", "8888", "C-03", "", "请输入物业" } });
		assertFieldChecks(add, R.id.addMyCarParking_settings, fields, new String[][] { { "LOCK-C", "123456", "8888",
				"C-03", "阳光花园", "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机" } });
		assertTrue(ShadowDialog.getShownDialogs().isEmpty()); // with no location fix nothing is sent
	}

	private EditCarParkingActivity openEditor(String user, String password) {
		CarParkingManagementActivity list = openList(login(user, password));
		clickItem(list.listView, 0);
		EditCarParkingActivity edit = next(list, EditCarParkingActivity.class);
		// The editor loads the lock in the background; a non-empty connect code shows it has
		// arrived.
		waitUntil(() -> text(edit, R.id.editCarParking_connectCode).length() > 0);
		return edit;
	}

	@Test
	public void editLockAndSave() throws Exception {
		ownAndLeased();
		RobolectricHost.setLocation(app, 22.54, 113.94);
		EditCarParkingActivity edit = openEditor("driver01", "secret1");
		assertEquals("广东省 深圳市 南山区", text(edit, R.id.editCarParking_chooseCity));
		assertEquals("123456", text(edit, R.id.editCarParking_managementPwd));
		type(edit, R.id.editCarParking_remark, "地下二层");
		type(edit, R.id.editCarParking_price, "8");
		assertOneRequestForTwoTaps(edit, R.id.editCarParking_settings);
		waitToast("车位锁信息更新成功！");
		assertTrue(edit.isFinishing());
		// findLokdedView returns its record as a JSON string inside CONTENT, so the response is
		// parsed twice. Park id 1 is driver01's LOCK-A.
		JSONObject view = new JSONObject(new JSONObject(server.call("findLokdedView", Map.of("arg1", "1"))).getString("CONTENT"));
		assertEquals("地下二层", view.getString("remarks"));
		assertEquals("8", view.getString("lease_price"));
	}

	@Test
	public void editFieldChecks() throws Exception {
		ownAndLeased();
		RobolectricHost.setLocation(app, 22.54, 113.94);
		EditCarParkingActivity edit = openEditor("driver01", "secret1");
		Object[][] cases = { { R.id.editCarParking_connectCode, "车位锁连接码不能为空!" },
				{ R.id.editCarParking_managementPwd, "管理密码必须为6位数字!" },
				{ R.id.editCarParking_usingPwd, "使用密码不能为空!" },
				{ R.id.editCarParking_CarParkingCode, "车位编码不能为空!" },
				{ R.id.editCarParking_Estate, "物业不能为空!" }, { R.id.editCarParking_price, "价格不能为空!" } };
		// The price is filled first so that every field holds a value while another one is
		// cleared.
		type(edit, R.id.editCarParking_price, "5");
		for (Object[] c : cases) {
			// Each field's text is kept, cleared for one save and then put back, so the fields are
			// checked one at a time in the order listed.
			EditText field = (EditText) edit.findViewById((Integer) c[0]);
			String kept = field.getText().toString();
			field.setText("");
			click(edit, R.id.editCarParking_settings);
			assertEquals(c[1], toast());
			field.setText(kept);
		}
	}

	private void openLeaseChoice(EditCarParkingActivity edit, int option) {
		// The add button opens the lease-type dialog, and option is the view clicked inside it.
		click(edit, R.id.head_add);
		dialog().findViewById(option).performClick();
		idle();
	}

	@Test
	public void leaseToFriendByMessage() throws Exception {
		ownAndLeased();
		EditCarParkingActivity edit = openEditor("driver01", "secret1");
		openLeaseChoice(edit, R.id.noticeType_friends);
		NumberPicker year = (NumberPicker) dialog().findViewById(R.id.year);
		// Moving the year on by one keeps the chosen end in the future. Hour 9 and minute 30 give
		// the time part the message must carry.
		year.setValue(year.getValue() + 1);
		((NumberPicker) dialog().findViewById(R.id.hour)).setValue(9);
		((NumberPicker) dialog().findViewById(R.id.min)).setValue(30);
		// The neutral button sends the lease. The SMS intent is started in the background, so the
		// test waits for it.
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		waitUntil(() -> shadowOf(edit).peekNextStartedActivity() != null);
		Intent sms = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.contains("有效期至" + year.getValue() + "-") && body.contains(" 09:30:00"));
		assertTrue(body.matches(".*http://127\\.0\\.0\\.1:\\d+/cn/\\w+$"));
	}

	@Test
	public void authoriseRegisteredUserByPhoneThenEndLeaseAndDelete() throws Exception {
		ownAndLeased();
		registerUser("tenant03", "13800000003", "secret3");
		EditCarParkingActivity edit = openEditor("driver01", "secret1");
		openLeaseChoice(edit, R.id.noticeType_Authorization);
		clickDialog(DialogInterface.BUTTON_POSITIVE); // long-term
		AlertDialog auth = dialog();
		type(auth, "13999999999");
		// A number not registered with the service leaves the dialog open and shows the refusal in
		// its content line.
		auth.findViewById(R.id.noticeTypeAuto_save).performClick();
		waitUntil(() -> "授权[该手机号码未注册]".equals(((TextView) auth.findViewById(R.id.noticeAuth_Content)).getText().toString()));
		type(auth, "13800000003");
		auth.findViewById(R.id.noticeTypeAuto_save).performClick();
		waitToast("授权成功，稍后将通知授权用户");
		// The authorised tenant now lists one lock.
		assertEquals(1, new JSONArray(server.call("lockedList", Map.of("arg1", "tenant03"))).length());

		// A fresh editor is opened with the first one's intent, so it edits the same lock.
		EditCarParkingActivity again = launch(EditCarParkingActivity.class, edit.getIntent());
		click(again, R.id.editCarParking_seeLeaseStatus);
		LeaseStatusActivity status = next(again, LeaseStatusActivity.class);
		waitUntil(() -> text(status, R.id.leaseStatus_endTime).equals("租赁中，长期有效"));
		// Just after authorising, the elapsed time starts at zero days and zero hours.
		assertTrue(text(status, R.id.leaseStatus_processTime).startsWith("0天0小时"));

		click(again, R.id.editCarParking_finish);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitToast("该车位结束租赁成功!");
		// After the lease ends, the tenant's list is empty and a newly opened status screen shows
		// it as ended.
		assertEquals(0, new JSONArray(server.call("lockedList", Map.of("arg1", "tenant03"))).length());
		LeaseStatusActivity ended = launch(LeaseStatusActivity.class, status.getIntent());
		waitUntil(() -> text(ended, R.id.leaseStatus_endTime).equals("已结束"));

		EditCarParkingActivity last = launch(EditCarParkingActivity.class, edit.getIntent());
		click(last, R.id.editCarParking_delete);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitToast("该车位成功删除!");
		// Deleting LOCK-A leaves driver01 only the lock leased from owner002.
		assertEquals(1, new JSONArray(server.call("lockedList", Map.of("arg1", "driver01"))).length());
	}

	/**
	 * Fills the phone field of the authorisation dialog, which the Activity overload of type
	 * cannot reach.
	 */
	private static void type(android.app.Dialog d, String phone) {
		((EditText) d.findViewById(R.id.noticeAuth_leasePhone)).setText(phone);
	}

	@Test
	public void openSharedLinkAndLease() throws Exception {
		ownAndLeased();
		registerUser("tenant03", "13800000003", "secret3");
		// The share call returns text in CONTENT with the link at its end. Everything from the
		// scheme onwards is taken as the link.
		String share = new JSONObject(server.call("leaseSelfLockedDontDate",
				Map.of("arg1", "driver01", "arg2", "1", "arg3", "2", "arg4", ""))).getString("CONTENT");
		String link = share.substring(share.indexOf("http://"));
		login("tenant03", "secret3");
		UserInfoHelp.userNameS = "";
		CheckElsePersonLockActivity check = launch(CheckElsePersonLockActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// The check screen opened from the link loads the shared lock in the background: LOCK-A,
		// shared as long-term.
		waitUntil(() -> text(check, R.id.checkElse_parkingCode).equals("A-01"));
		assertEquals("广东省 深圳市 南山区", text(check, R.id.checkElse_city));
		assertEquals("长期有效", text(check, R.id.checkElse_time));
		click(check, R.id.checkElse_leaseParking);
		waitToast("租赁成功!");
		// The tenant's first lock is LOCK-A, with lease type 2.
		JSONObject leased = new JSONArray(server.call("lockedList", Map.of("arg1", "tenant03"))).getJSONObject(0);
		assertEquals("LOCK-A", leased.getString("num"));
		assertEquals("2", leased.getString("leaseType"));
		// A link to a page that is not a share is refused with a toast.
		launch(CheckElsePersonLockActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/help.html")));
		waitToast("链接已失效");
	}
}
