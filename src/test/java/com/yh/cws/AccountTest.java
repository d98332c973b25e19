/*
 * Drives the account screens under Robolectric against the server from AppTestBase. Tests type
 * into fields by id, click, and check toasts and labels, waiting with waitUntil or waitToast
 * wherever a server round trip is involved. Many tests first register and log in, then walk into
 * settings. Two tests start their own loopback HttpServer and point UrlHelp.WEB_SERVICE_URL or
 * WebServiceHelp at it, to check error reporting and request encoding.
 */
package com.yh.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.yh.util.UrlHelp;
import com.yh.util.WebServiceHelp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, reset the password, settings, password, phone. */
public class AccountTest extends AppTestBase {

	@Test
	public void registerWithTextedCode() {
		UserRegisterActivity reg = launch(UserRegisterActivity.class);
		type(reg, R.id.register_et_phone, "13800000002");
		click(reg, R.id.register_btn_getSecurityCode);
		// Continues only once the server has a code recorded for this number, which proves the
		// request reached it.
		waitUntil(() -> server.lastCode("13800000002") != null);
		// After a code request the button shows a countdown ending in this suffix.
		assertTrue(text(reg, R.id.register_btn_getSecurityCode).endsWith("秒后重新获取"));
		type(reg, R.id.register_et_userName, "newdriver");
		// Always types a wrong code: if the server sent "000000", "111111" goes in, otherwise
		// "000000". The first register attempt must therefore fail with the code error.
		type(reg, R.id.register_et_securityCode, "000000".equals(server.lastCode("13800000002")) ? "111111" : "000000");
		type(reg, R.id.register_et_userPassword, "secret1");
		type(reg, R.id.register_et_reUserPassword, "secret1");
		click(reg, R.id.userRegister_btn_register);
		waitToast("验证码错误");
		type(reg, R.id.register_et_securityCode, server.lastCode("13800000002"));
		click(reg, R.id.userRegister_btn_register);
		waitToast("注册成功!");
		// A successful registration closes the screen, and the new name and password must then log
		// in.
		assertTrue(reg.isFinishing());
		login("newdriver", "secret1");
	}

	@Test
	public void registerFieldChecks() {
		// Each row fills the five fields in the order of the id array, and its last column is the
		// expected toast. Every row breaks one field of an otherwise valid set: a 5-letter name
		// where 6 passes, a 10-digit phone, an empty code, a 5-character password, an empty or
		// differing repeat.
		String[][] cases = { // name, phone, code, password, repeat, expected toast
				{ "abcde", "13800000002", "1", "secret1", "secret1", "输入的用户名格式不正确!" },
				{ "abcdef", "1380000000", "1", "secret1", "secret1", "请输入正确的手机号码!" },
				{ "abcdef", "13800000002", "", "secret1", "secret1", "请输入验证码!" },
				{ "abcdef", "13800000002", "1", "12345", "12345", "输入的密码格式不正确!" },
				{ "abcdef", "13800000002", "1", "secret1", "", "请再次输入密码!" },
				{ "abcdef", "13800000002", "1", "secret1", "secret2", "两次输入的密码不一致!" } };
		UserRegisterActivity reg = launch(UserRegisterActivity.class);
		assertFieldChecks(reg, R.id.userRegister_btn_register, new int[] { R.id.register_et_userName, R.id.register_et_phone,
				R.id.register_et_securityCode, R.id.register_et_userPassword, R.id.register_et_reUserPassword }, cases);
		// A short number must be refused before any request, leaving the button label without a
		// countdown.
		type(reg, R.id.register_et_phone, "138");
		click(reg, R.id.register_btn_getSecurityCode);
		assertEquals("请输入正确的手机号码!", toast());
		assertEquals("获取校验码", text(reg, R.id.register_btn_getSecurityCode));
	}

	@Test
	public void loginOpensHomeAndFillsSavedUserNextTime() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		UserLoginActivity login = launch(UserLoginActivity.class);
		type(login, R.id.userLogin_et_userName, "driver01");
		type(login, R.id.userLogin_et_userPwd, "wrong1");
		click(login, R.id.userLogin_btn_login);
		// A wrong password is reported by the server, so the test waits for the toast.
		waitToast("用户名或密码错误");
		IndexActivity index = login("driver01", "secret1");
		// A new account lands on the home screen with no lock added.
		assertEquals("尚未添加车位锁", text(index, R.id.index_btn_showlockList));
		UserLoginActivity again = launch(UserLoginActivity.class);
		// A second login screen must come back prefilled with the name and password that last
		// logged in.
		assertEquals("driver01", text(again, R.id.userLogin_et_userName));
		assertEquals("secret1", text(again, R.id.userLogin_et_userPwd));
	}

	@Test
	public void loginFieldChecks() {
		UserLoginActivity login = launch(UserLoginActivity.class);
		// Empty name is checked before empty password, so each click shows one message in that
		// order.
		click(login, R.id.userLogin_btn_login);
		assertEquals("请输入用户名", toast());
		type(login, R.id.userLogin_et_userName, "driver01");
		click(login, R.id.userLogin_btn_login);
		assertEquals("请输入密码", toast());
	}

	@Test
	public void serviceFailuresAreReported() throws Exception {
		// Port 0 lets the system pick a free loopback port. Paths under /missing/ answer 404 and
		// all others answer 200 with a body that is not SOAP.
		HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		broken.createContext("/", ex -> {
			byte[] reply = "not a SOAP reply".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing/") ? 404 : 200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		broken.start();
		String base = "http://127.0.0.1:" + broken.getAddress().getPort() + "/";
		// Three failure kinds: no server at all, an HTTP error status, and an unreadable reply.
		// Each must end in the same network error toast.
		for (String url : new String[] { unreachableService(), base + "missing/", base + "text/" }) {
			UrlHelp.WEB_SERVICE_URL = url;
			// Clears earlier toasts so waitToast can only match this round's message.
			ShadowToast.reset();
			UserLoginActivity login = launch(UserLoginActivity.class);
			type(login, R.id.userLogin_et_userName, "driver01");
			type(login, R.id.userLogin_et_userPwd, "secret1");
			click(login, R.id.userLogin_btn_login);
			waitToast("您的网络或服务器异常");
			// The loading dialog must also be closed on every failure path.
			assertFalse(url, ShadowDialog.getLatestDialog().isShowing()); // the loading dialog is closed
		}
		broken.stop(0);
	}

	@Test
	public void integerParameterIsSentAsInt() throws Exception {
		HttpServer capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		StringBuilder request = new StringBuilder();
		// Records the raw request body, then replies with a minimal SOAP envelope whose return
		// element holds "ok".
		capture.createContext("/", ex -> {
			request.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] reply = ("<E:Envelope xmlns:E=\"http://schemas.xmlsoap.org/soap/envelope/\"><E:Body>"
					+ "<m:echoResponse xmlns:m=\"urn:t\"><return>ok</return></m:echoResponse></E:Body></E:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		capture.start();
		UrlHelp.WEB_SERVICE_URL = "http://127.0.0.1:" + capture.getAddress().getPort() + "/";
		Map<String, String> params = new HashMap<>();
		params.put("arg0", "key");
		// The ",int" suffix asks for an integer-typed parameter. The request must carry arg5 as
		// d:int with value 2, while the plain "key" goes as d:string.
		params.put("arg5", "2,int");
		String reply = new WebServiceHelp(app, "locked?wsdl", "urn:t").CallWebService("echo", params);
		// Stopped before the assertions so the server is shut down even when one fails.
		capture.stop(0);
		assertEquals("ok", reply);
		assertTrue(request.toString(), request.toString().contains("<arg5 i:type=\"d:int\">2</arg5>"));
		assertTrue(request.toString().contains("<arg0 i:type=\"d:string\">key</arg0>"));
	}

	@Test
	public void resetForgottenPassword() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		UserLoginActivity login = launch(UserLoginActivity.class);
		click(login, R.id.userLogin_btn_resetPassword);
		// The reset button on the login screen must open UserResetPasswordActivity.
		UserResetPasswordActivity reset = next(login, UserResetPasswordActivity.class);
		type(reset, R.id.resetPassword_et_phone, "13800000001");
		click(reset, R.id.resetPassword_btn_getSecurityCode);
		waitUntil(() -> server.lastCode("13800000001") != null);
		type(reset, R.id.resetPassword_et_securityCode, server.lastCode("13800000001"));
		type(reset, R.id.resetPassword_et_userPassword, "newpass1");
		type(reset, R.id.resetPassword_et_reUserPassword, "newpass1");
		click(reset, R.id.resetPassword_btn_reset);
		waitToast("密码修改成功!");
		// Logging in with the new password confirms the reset.
		login("driver01", "newpass1");
	}

	@Test
	public void resetFieldChecks() {
		// Same layout as the register rows, but without a name column: phone, code, password,
		// repeat, toast.
		String[][] cases = { { "1380000000", "1", "secret1", "secret1", "请输入正确的手机号码!" },
				{ "13800000001", "", "secret1", "secret1", "请输入验证码!" },
				{ "13800000001", "1", "12345", "12345", "输入的密码格式不正确!" },
				{ "13800000001", "1", "secret1", "secret2", "两次输入的密码不一致!" } };
		assertFieldChecks(launch(UserResetPasswordActivity.class), R.id.resetPassword_btn_reset,
				new int[] { R.id.resetPassword_et_phone, R.id.resetPassword_et_securityCode,
						R.id.resetPassword_et_userPassword, R.id.resetPassword_et_reUserPassword }, cases);
	}

	@Test
	public void passwordAndPhoneFieldChecks() {
		// Password rows are code, new password and repeat; phone rows are number and code.
		String[][] password = { { "", "secret1", "secret1", "请输入验证码!" }, { "1", "12345", "12345", "输入的密码格式不正确!" },
				{ "1", "secret1", "", "请再次输入密码!" } };
		assertFieldChecks(launch(UserModifyPasswordActivity.class), R.id.modifyPassword_btn_reset, new int[] {
				R.id.modifyPassword_et_securityCode, R.id.modifyPassword_et_newPassword, R.id.modifyPassword_et_newRePassword },
				password);
		String[][] phone = { { "1380000000", "1", "请输入正确的手机号码!" }, { "13800000001", "", "请输入验证码!" } };
		UserPhoneNumSettingsActivity settings = launch(UserPhoneNumSettingsActivity.class);
		// The login password is filled first, because an empty one is reported before the phone
		// and code checks, as changePhoneWithCode shows.
		type(settings, R.id.phoneNumSet_et_loginPassword, "secret1");
		assertFieldChecks(settings, R.id.phoneNumSet_btn_reset,
				new int[] { R.id.phoneNumSet_et_phone, R.id.phoneNumSet_et_securityCode }, phone);
		// As on registration, a short number gets the phone toast and the button keeps its label.
		type(settings, R.id.phoneNumSet_et_phone, "139");
		click(settings, R.id.phoneNumSet_btn_getSecurityCode);
		assertEquals("请输入正确的手机号码!", toast());
		assertEquals("获取校验码", text(settings, R.id.phoneNumSet_btn_getSecurityCode));
	}

	/**
	 * Opens settings from the home screen's side menu and returns the screen that opened next.
	 */
	private UserSettingsActivity openSettings(IndexActivity index) {
		click(index, R.id.leftSideMenu_ll_settings);
		return next(index, UserSettingsActivity.class);
	}

	@Test
	public void languageSwitchIsFollowedByHome() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		IndexActivity index = login("driver01", "secret1");
		assertEquals("退出", text(index, R.id.head_right_loginOut));
		UserSettingsActivity settings = openSettings(index);
		// The label offers the other language: English while the app is in Chinese. After the
		// click it offers Chinese, and the title is already in English.
		assertEquals("Language【English】", text(settings, R.id.userSettings_languageConfigContent));
		click(settings, R.id.userSettings_languageConfigBtn);
		assertEquals("语言设置【中文】", text(settings, R.id.userSettings_languageConfigContent));
		assertEquals("Setting", text(settings, R.id.head_title));
		click(settings, R.id.head_back);
		// The settings result is passed to the home screen by hand under request code 3. The home
		// screen must then relabel its header and text in English.
		Intent result = org.robolectric.Shadows.shadowOf(settings).getResultIntent();
		org.robolectric.Shadows.shadowOf(index).receiveResult(
				new Intent(index, UserSettingsActivity.class), 3, result);
		assertEquals("Exit", text(index, R.id.head_right_loginOut));
		assertEquals("Select", text(index, R.id.textView1));
	}

	@Test
	public void changePasswordWithCode() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		UserSettingsActivity settings = openSettings(login("driver01", "secret1"));
		click(settings, R.id.userSettings_loginPassword);
		UserModifyPasswordActivity modify = next(settings, UserModifyPasswordActivity.class);
		click(modify, R.id.modifyPassword_btn_getSecurityCode);
		waitUntil(() -> server.lastCode("13800000001") != null);
		type(modify, R.id.modifyPassword_et_securityCode, server.lastCode("13800000001"));
		type(modify, R.id.modifyPassword_et_newPassword, "newpass1");
		type(modify, R.id.modifyPassword_et_newRePassword, "newpass2");
		click(modify, R.id.modifyPassword_btn_reset);
		// The mismatch is read at once with toast(), unlike server replies, which are awaited with
		// waitToast.
		assertEquals("两次输入的密码不一致!", toast());
		type(modify, R.id.modifyPassword_et_newRePassword, "newpass1");
		click(modify, R.id.modifyPassword_btn_reset);
		waitToast("密码修改成功!");
		login("driver01", "newpass1");
	}

	@Test
	public void changePhoneWithCode() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		UserSettingsActivity settings = openSettings(login("driver01", "secret1"));
		click(settings, R.id.userSettings_phoneNum);
		UserPhoneNumSettingsActivity phone = next(settings, UserPhoneNumSettingsActivity.class);
		click(phone, R.id.phoneNumSet_btn_reset);
		// With every field empty, the missing login password is reported first.
		assertEquals("密码不能为空!", toast());
		type(phone, R.id.phoneNumSet_et_loginPassword, "wrong1");
		type(phone, R.id.phoneNumSet_et_phone, "13900000009");
		click(phone, R.id.phoneNumSet_btn_getSecurityCode);
		waitUntil(() -> server.lastCode("13900000009") != null);
		type(phone, R.id.phoneNumSet_et_securityCode, server.lastCode("13900000009"));
		// Code and number are valid here, so only the wrong login password can cause the
		// rejection.
		click(phone, R.id.phoneNumSet_btn_reset);
		waitToast("登录密码错误");
		type(phone, R.id.phoneNumSet_et_loginPassword, "secret1");
		click(phone, R.id.phoneNumSet_btn_reset);
		waitToast("手机修改成功!");
		UserResetPasswordActivity reset = launch(UserResetPasswordActivity.class);
		type(reset, R.id.resetPassword_et_phone, "13900000009");
		click(reset, R.id.resetPassword_btn_getSecurityCode);
		// Waits for a second logged text, the reset code sent to the changed number, which shows
		// the account now uses it.
		waitUntil(() -> server.smsLog.size() == 2);
	}
}
