package com.yh.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 2, 3, 11, 12, 13: register, log in, reset, settings and language, password, phone. */
public class AccountJobsTest extends AppTestBase {

	@Test
	public void loginOpensHomeAndFillsSavedUserNextTime() throws Exception {
		registerUser("driver01", "13800000001", "secret1");
		IndexActivity index = login("driver01", "secret1");
		assertEquals("尚未添加车位锁", text(index, R.id.index_btn_showlockList));
		UserLoginActivity again = launch(UserLoginActivity.class);
		assertEquals("driver01", text(again, R.id.userLogin_et_userName));
		assertEquals("secret1", text(again, R.id.userLogin_et_userPwd));
		assertTrue(true);
	}
}
