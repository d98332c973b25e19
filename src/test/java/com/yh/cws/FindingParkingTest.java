/*
 * Tests finding a spot to lease. It covers searching by a place picked level by level and by
 * estate, searching by keyword, the place picker's levels, and shaking the phone for the nearest
 * offered spot. offeredLocks seeds three locks of one owner, offers them at three prices and puts
 * the device near the first. Each test then logs in as the driver and drives the search, picker,
 * detail or shake screen. pick carries a picker's result back to the search screen by hand.
 */
package com.yh.cws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.yh.standin.RobolectricHost;
import com.yh.util.UrlHelp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;

/** Search for parking, and shake for the nearest. */
public class FindingParkingTest extends AppTestBase {

	/**
	 * The three locks have different place ids, and only the first two estates contain the keyword
	 * used by the keyword search. The device sits 0.01 degrees of longitude east of LOCK-A, about
	 * 1.03 km at that latitude, which the screens show as 1.0.
	 */
	private void offeredLocks() throws Exception {
		registerUser("owner002", "13800000002", "secret2");
		registerUser("driver01", "13800000001", "secret1");
		addLock("owner002", "LOCK-A", "A-01", "440305", "阳光花园", 22.5300, 113.9300);
		addLock("owner002", "LOCK-B", "B-02", "440304", "中心花园", 22.5400, 114.0500);
		addLock("owner002", "LOCK-C", "C-03", "110105", "望京小区", 39.9900, 116.4700);
		offer("owner002", "A-01", "5");
		offer("owner002", "B-02", "7");
		offer("owner002", "C-03", "9");
		RobolectricHost.setLocation(app, 22.5300, 113.9400);
	}

	/** Opens a picker from the search screen, picks the row and hands its result back. */
	private static <T extends android.app.Activity> T pick(SearchCarParkingActivity search, int button, Class<T> picker,
			int listId, int row) {
		click(search, button);
		// The request is peeked, not taken, so next can still take the same intent. It is kept to
		// be handed back as the request in receiveResult.
		Intent request = shadowOf(search).peekNextStartedActivity();
		T screen = next(search, picker);
		waitUntil(() -> ((ListView) screen.findViewById(listId)).getAdapter() != null);
		clickItem((ListView) screen.findViewById(listId), row);
		// The picker's own result code and intent are delivered to the search screen as the answer
		// to its request, as happens when the picker finishes.
		shadowOf(search).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	@Test
	public void searchByPlaceAndEstateThenCallOwner() throws Exception {
		offeredLocks();
		CarParkingManagementActivity list = launchList();
		click(list, R.id.head_add);
		AddCarParkingsActivity choose = next(list, AddCarParkingsActivity.class);
		click(choose, R.id.addCarParkings_leaseCarParking);
		SearchCarParkingActivity search = next(choose, SearchCarParkingActivity.class);
		// Row 0 at each of the three levels gives the province, city and area asserted below.
		pick(search, R.id.searchCarParking_province, SelectSingleCityActivity.class, R.id.selectCity_listView1, 0);
		pick(search, R.id.searchCarParking_city, SelectSingleCityActivity.class, R.id.selectCity_listView1, 0);
		pick(search, R.id.searchCarParking_area, SelectSingleCityActivity.class, R.id.selectCity_listView1, 0);
		assertEquals("广东省", text(search, R.id.searchCarParking_province));
		assertEquals("深圳市", text(search, R.id.searchCarParking_city));
		assertEquals("南山区", text(search, R.id.searchCarParking_area));
		pick(search, R.id.searchCarParking_findEstate, EstateListActivity.class, R.id.selectCity_listView1, 0);
		assertEquals("阳光花园", text(search, R.id.searchCarParking_findEstate));
		click(search, R.id.searchCarParking_search);
		waitUntil(() -> search.listView.getAdapter() != null);
		ListView results = search.listView;
		// Only LOCK-A carries the picked area's place id, so one row comes back.
		assertEquals(1, results.getAdapter().getCount());
		android.view.View row = results.getAdapter().getView(0, null, results);
		assertEquals("广东省 深圳市 南山区", ((android.widget.TextView) row.findViewById(R.id.item_searchParking_area)).getText().toString());
		assertEquals("1.0公里", ((android.widget.TextView) row.findViewById(R.id.item_searchParking_distance)).getText().toString());
		assertEquals("5元/小时", ((android.widget.TextView) row.findViewById(R.id.item_searchParking_price)).getText().toString());

		clickItem(results, 0);
		CarParkingDetailActivity detail = next(search, CarParkingDetailActivity.class);
		waitUntil(() -> text(detail, R.id.carParkingDetail_phoneNum).equals("13800000002"));
		assertEquals("区域：南山区", text(detail, R.id.carParkingDetail_area));
		assertEquals("租赁价格：5元/小时", text(detail, R.id.carParkingDetail_price));
		click(detail, R.id.carParkingDetail_call);
		// Confirming the dialog starts the call intent to the owner's phone.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());

		// Picking a province again resets the estate field to its placeholder. The search below
		// then matches two of the three offered locks.
		pick(search, R.id.searchCarParking_province, SelectSingleCityActivity.class, R.id.selectCity_listView1, 0);
		assertEquals("选择物业", text(search, R.id.searchCarParking_findEstate));
		click(search, R.id.searchCarParking_search); // the estate picked before is no longer a filter
		waitUntil(() -> search.listView.getAdapter().getCount() == 2);
	}

	private CarParkingManagementActivity launchList() {
		IndexActivity index = login("driver01", "secret1");
		click(index, R.id.leftSideMenu_ll_parkingSpaces);
		return next(index, CarParkingManagementActivity.class);
	}

	@Test
	public void searchWithKeywordsAcrossAllPlaces() throws Exception {
		offeredLocks();
		login("driver01", "secret1");
		SearchCarParkingActivity search = launch(SearchCarParkingActivity.class);
		type(search, R.id.searchCarParking_keyWords, "花园");
		// The two taps must send a single request, even before a location fix arrives.
		assertOneRequestForTwoTaps(search, R.id.searchCarParking_search);
		waitUntil(() -> search.listView.getAdapter() != null);
		assertEquals(2, search.listView.getAdapter().getCount()); // nearest first
		// Rows come sorted by distance. parkId 1 belongs to the first lock added, about 1 km from
		// the device, and parkId 2 to the second; the third estate lacks the keyword.
		assertEquals("1", search.arrayList.get(0).get("parkId"));
		assertEquals("2", search.arrayList.get(1).get("parkId"));

		// From here the service address refuses connections, so the second search fails and the
		// list keeps the rows of the first.
		UrlHelp.WEB_SERVICE_URL = unreachableService();
		click(search, R.id.searchCarParking_search);
		waitToast("您的网络或服务器异常");
		clickItem(search.listView, 1); // a row of the search before still opens
		assertEquals("2", next(search, CarParkingDetailActivity.class).getIntent().getStringExtra("parkId"));
	}

	@Test
	public void pickerLevels() {
		// Each case gives the cityId and cityLevel extras, the expected row count and the name of
		// row 0. The last case passes a different id at level 1 and still gets the first case's
		// list, so at level 1 the id does not narrow the rows.
		String[][] cases = { { "", "1", "3", "广东省" }, { "440000", "2", "2", "深圳市" }, { "440300", "3", "3", "南山区" },
				{ "110000", "1", "3", "广东省" } };
		for (String[] c : cases) {
			Intent intent = new Intent(app, SelectSingleCityActivity.class).putExtra("cityId", c[0]).putExtra("cityLevel", c[1]);
			SelectSingleCityActivity picker = launch(SelectSingleCityActivity.class, intent);
			ListView list = (ListView) picker.findViewById(R.id.selectCity_listView1);
			assertEquals(Integer.parseInt(c[2]), list.getAdapter().getCount());
			// Picking row 0 sets the picker's result, which is read back from its result intent.
			clickItem(list, 0);
			assertEquals(c[3], shadowOf(picker).getResultIntent().getStringExtra("cityName"));
		}
	}

	@Test
	public void shakeFindsNearestOfferedSpot() throws Exception {
		offeredLocks();
		login("driver01", "secret1");
		ShakeActivity shake = launch(ShakeActivity.class);
		// soundPoolMap is private and is reached by reflection. The test waits until it holds two
		// entries before any motion is sent.
		Field sounds = ShakeActivity.class.getDeclaredField("soundPoolMap");
		sounds.setAccessible(true);
		waitUntil(() -> {
			try {
				return ((Map<?, ?>) sounds.get(shake)).size() == 2;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		RobolectricHost.accelerate(app, 3f, 4f, 9.8f); // a tilt, not a shake
		// Three seconds of looper time pass after the tilt without the result view appearing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(visible(shake, R.id.shake_ll_content));
		// The same vector with x raised from 3 to 25 counts as a shake. The result shows the
		// nearest offered lock, LOCK-A at price 5.
		RobolectricHost.accelerate(app, 25f, 4f, 9.8f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(() -> visible(shake, R.id.shake_ll_content));
		assertEquals("广东省 深圳市 南山区", text(shake, R.id.shake_city));
		assertEquals("阳光花园 | 距离1.0公里 价格5元/小时", text(shake, R.id.shake_content));
		click(shake, R.id.shake_ll_content);
		CarParkingDetailActivity detail = next(shake, CarParkingDetailActivity.class);
		assertEquals("1", detail.getIntent().getStringExtra("parkId"));
	}
}
