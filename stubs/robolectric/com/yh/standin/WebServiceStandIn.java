/*
 * Stand-in for the app's web service (a server that cannot be had here): a SOAP 1.1 server on
 * loopback that answers every method the app calls from what it holds (users, text-message codes,
 * locks, leases and share codes), as shared/SERVICE.md describes. Its text-message gateway is
 * its own log. It also serves the help pages, advert pictures and the update package.
 */
package com.yh.standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yh.cws.R;
import com.yh.util.UrlHelp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Requests reach handle, which sends POST bodies to answerSoap and anything else to answerGet.
 * answerSoap parses the envelope, takes the first element in Body as the method, collects its
 * child elements by local name, and runs call while holding the instance lock, so operator methods
 * such as publishVersion and advertise never interleave with a request. call reads arguments arg0
 * to arg15 as trimmed strings, with missing ones read as empty, and returns JSON text, or null for
 * an unknown method, which becomes a 500 fault. Users, codes, locks, leases and shares live only
 * in this object's maps, and each texted code works once.
 */
public class WebServiceStandIn {

	static class User {
		String name, password, phone, creatTime, lastLoginTime = "";
		int isLanguage = 0;
	}

	static class Lock {
		int id;
		String owner, num, adminpsd, makepsd, numCode, cityId, address, remarks, tel, price = "";
		String isLease = "0", isLeaseDel = "0", creatTime, adPath = "NODATA", adUrl = "NODATA";
		double lat, lng;
	}

	static class Lease {
		int parkId;
		String username, leaseType, endTime, creatTime;
		boolean ended;
	}

	static class Share {
		int parkId;
		String leaseType, endTime, creatTime;
	}

	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final Map<Integer, Lock> locks = new LinkedHashMap<>();
	private final List<Lease> leases = new ArrayList<>();
	private final Map<String, Share> shares = new HashMap<>();
	private final Map<Integer, byte[]> adImages = new HashMap<>();
	/** Place id to its names from the top level down, e.g. 440305 to [广东省, 深圳市, 南山区]. */
	private final Map<String, List<String>> placeNames = new HashMap<>();
	/** Place id to its own id and those of the places above it. */
	private final Map<String, List<String>> placeIds = new HashMap<>();
	/** The text-message gateway: every message sent, as "phone: text". */
	public final List<String> smsLog = Collections.synchronizedList(new ArrayList<String>());
	private int nextLockId = 1;
	private String version = "1.0", versionNotes = "";
	private byte[] updatePackage = new byte[0];
	private HttpServer server;
	private String host;

	/** @param areaJson the app's raw/area list of provinces, cities and areas */
	public WebServiceStandIn(String areaJson) throws JSONException {
		JSONArray states = new JSONObject(areaJson).getJSONArray("list");
		for (int i = 0; i < states.length(); i++) {
			JSONObject state = states.getJSONObject(i);
			String[] s = state.getString("state").split("\\|");
			addPlace(s[1], List.of(s[0]), List.of(s[1]));
			JSONArray cities = state.getJSONArray("cities");
			for (int j = 0; j < cities.length(); j++) {
				JSONObject city = cities.getJSONObject(j);
				String[] c = city.getString("city").split("\\|");
				addPlace(c[1], List.of(s[0], c[0]), List.of(s[1], c[1]));
				JSONArray areas = city.optJSONArray("areas");
				for (int k = 0; areas != null && k < areas.length(); k++) {
					String[] a = areas.getString(k).split("\\|");
					addPlace(a[1], List.of(s[0], c[0], a[0]), List.of(s[1], c[1], a[1]));
				}
			}
		}
	}

	private void addPlace(String id, List<String> names, List<String> ids) {
		placeNames.put(id, names);
		placeIds.put(id, ids);
	}

	/** Starts a stand-in with the places of the app's raw/area and points the app at it. */
	public static WebServiceStandIn startFor(Context app) throws IOException, JSONException {
		InputStream area = app.getResources().openRawResource(R.raw.area);
		WebServiceStandIn service = new WebServiceStandIn(new String(area.readAllBytes(), Charset.forName("GBK")));
		UrlHelp.WEB_SERVICE_URL = service.start();
		return service;
	}

	/** Starts listening on a free loopback port; returns the address to set as UrlHelp.WEB_SERVICE_URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return host + "newHD/services/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The code last texted to this phone, read off the gateway's log; null if none. */
	public String lastCode(String phone) {
		synchronized (smsLog) {
			for (int i = smsLog.size() - 1; i >= 0; i--) {
				if (smsLog.get(i).startsWith(phone + ": ")) {
					return smsLog.get(i).replaceAll("\\D+$", "").replaceAll("^.*\\D", "");
				}
			}
		}
		return null;
	}

	/** The operator publishes a version of the app with its notes and package. */
	public synchronized void publishVersion(String version, String notes, byte[] apk) {
		this.version = version;
		this.versionNotes = notes;
		this.updatePackage = apk;
	}

	/** The operator puts an advert picture, linking to url, on a lock. */
	public synchronized void advertise(int parkId, byte[] picture, String url) {
		adImages.put(parkId, picture);
		Lock lock = locks.get(parkId);
		lock.adPath = host + "ad/" + parkId;
		lock.adUrl = url;
	}

	// ------------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			if ("POST".equals(ex.getRequestMethod())) {
				answerSoap(ex, body);
			} else {
				answerGet(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void answerGet(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] picture;
		synchronized (this) {
			picture = path.startsWith("/ad/") ? adImages.get(Integer.valueOf(path.substring(4))) : null;
		}
		if (picture != null) {
			send(ex, 200, "image/png", picture);
		} else if (path.equals("/download/cws.apk")) {
			send(ex, 200, "application/vnd.android.package-archive", updatePackage);
		} else if (path.equals("/help.html") || path.equals("/activity.html")) {
			String title = path.equals("/help.html") ? "帮助" : "最新活动";
			send(ex, 200, "text/html;charset=utf-8", ("<html><body><h1>" + title + "</h1></body></html>")
					.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private void answerSoap(HttpExchange ex, byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element request = firstElement(envelope.getElementsByTagNameNS("*", "Body").item(0));
		String method = request.getLocalName();
		Map<String, String> args = new HashMap<>();
		for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				args.put(n.getLocalName(), n.getTextContent());
			}
		}
		String reply;
		synchronized (this) {
			reply = call(method, args);
		}
		String ns = request.getNamespaceURI() == null ? "" : request.getNamespaceURI();
		String xml;
		int status = 200;
		if (reply == null) {
			status = 500;
			xml = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Cannot find dispatch method for "
					+ escape(method) + "</faultstring></soap:Fault>";
		} else {
			xml = "<ns2:" + method + "Response xmlns:ns2=\"" + escape(ns) + "\"><return>" + escape(reply)
					+ "</return></ns2:" + method + "Response>";
		}
		xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + xml + "</soap:Body></soap:Envelope>";
		send(ex, status, "text/xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("empty SOAP body");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ------------------------------------------------------------------ methods

	/** The reply's JSON text, or null for a method the service does not have. */
	public String call(String method, Map<String, String> args) throws JSONException {
		String[] a = new String[16];
		for (int i = 0; i < a.length; i++) {
			a[i] = args.getOrDefault("arg" + i, "").trim();
		}
		switch (method) {
			case "sendCode": return sendCode(a[1]);
			case "Registered": return registered(a[1], a[2], a[3], a[4]);
			case "loginNew": return login(a[1], a[2]);
			case "findPsd":
			case "psdSeting": return setPassword(a[1], a[2], a[3]);
			case "telSeting": return setPhone(a[1], a[2], a[3], a[4]);
			case "getVersion":
				return ok().put("VERSION", version).put("CONTENT", versionNotes)
						.put("URL", host + "download/cws.apk").toString();
			case "addSelfLocked": return addLock(a);
			case "leaseSelfLocked": return offerLock(a[1], a[2], a[3], a[4]);
			case "lockedList": return lockedList(a[1]).toString();
			case "findLocked": return findLocked(a[1]);
			case "findLokdedView": return findLockView(a[1]);
			case "editLockedView": return editLock(a);
			case "overLockedView": return endLease(a[1]);
			case "delLockedView": return deleteLock(a[1], a[2]);
			case "leaseSelfLockedDontDate": return shareLease(a[1], a[2], a[3], a[4]);
			case "iphoneFindLocked": return findShare(a[1]);
			case "addLeaseLocked": return addLease(a[1], a[2], a[3], a[4]);
			case "addAuthorization": return authorize(a[1], a[2], a[3], a[4]);
			case "showHistroy": return history(a[1]);
			case "seachLocked": return search(a[2], a[3], a[4], a[5], a[6]).toString();
			case "findWYList": return estates(a[1]);
			case "yiyLocked": return search("", "", "", a[2], a[3]).toString();
			default: return null;
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("STATUS", "SUCCESS");
	}

	private static String error(String text) throws JSONException {
		return new JSONObject().put("STATUS", "ERROR").put("ERRORCONTENT", text).toString();
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private User userByPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	/** A code is good once, for the phone it was texted to. */
	private boolean takeCode(String phone, String code) {
		if (code.isEmpty() || !code.equals(codes.get(phone))) {
			return false;
		}
		codes.remove(phone);
		return true;
	}

	private String sendCode(String phone) throws JSONException {
		if (!phone.matches("\\d{11}")) {
			return error("手机号码格式不正确");
		}
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		String text = "您的验证码是" + code;
		smsLog.add(phone + ": " + text);
		System.out.println("[text message to " + phone + "] " + text);
		return ok().toString();
	}

	private String registered(String name, String phone, String password, String code) throws JSONException {
		if (users.containsKey(name)) {
			return error("用户名已存在");
		}
		if (userByPhone(phone) != null) {
			return error("该手机号码已注册");
		}
		if (!takeCode(phone, code)) {
			return error("验证码错误");
		}
		User u = new User();
		u.name = name;
		u.phone = phone;
		u.password = password;
		u.creatTime = now();
		users.put(name, u);
		return ok().toString();
	}

	private String login(String name, String password) throws JSONException {
		User u = users.get(name);
		if (u == null || !u.password.equals(password)) {
			return error("用户名或密码错误");
		}
		JSONObject info = new JSONObject().put("userName", u.name).put("mobPhone", u.phone).put("email", "")
				.put("cnname", u.name).put("creatTimeStr", u.creatTime).put("lastLoginTimeStr", u.lastLoginTime)
				.put("isLanguage", u.isLanguage);
		u.lastLoginTime = now();
		return ok().put("USERINFO", info.toString()).put("GGSTATUS", "NODATA").put("GGCONTENT", "")
				.put("InstructionsUrl", host + "help.html").put("LatestActivityUrl", host + "activity.html")
				.put("LOCKEDLIST", lockedList(name)).toString();
	}

	private String setPassword(String phone, String code, String password) throws JSONException {
		User u = userByPhone(phone);
		if (u == null) {
			return error("该手机号码未注册");
		}
		if (!takeCode(phone, code)) {
			return error("验证码错误");
		}
		u.password = password;
		return ok().toString();
	}

	private String setPhone(String name, String password, String phone, String code) throws JSONException {
		User u = users.get(name);
		if (u == null || !u.password.equals(password)) {
			return error("登录密码错误");
		}
		if (userByPhone(phone) != null) {
			return error("该手机号码已注册");
		}
		if (!takeCode(phone, code)) {
			return error("验证码错误");
		}
		u.phone = phone;
		for (Lock l : locks.values()) {
			if (l.owner.equals(name)) {
				l.tel = phone;
			}
		}
		return ok().toString();
	}

	private Lock lockByNum(String num) {
		for (Lock l : locks.values()) {
			if (l.num.equals(num)) {
				return l;
			}
		}
		return null;
	}

	private Lock lock(String parkId) {
		try {
			return locks.get(Integer.valueOf(parkId));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** user, connect code, admin password, use password, parking code, place id, estate, remarks, lat, lng */
	private String addLock(String[] a) throws JSONException {
		User u = users.get(a[1]);
		if (u == null) {
			return error("用户不存在");
		}
		if (lockByNum(a[2]) != null) {
			return error("该车位锁已被添加");
		}
		if (!placeNames.containsKey(a[6])) {
			return error("城市不存在");
		}
		Lock l = new Lock();
		l.id = nextLockId++;
		l.owner = u.name;
		setLockFields(l, a);
		l.lat = number(a[9]);
		l.lng = number(a[10]);
		l.tel = u.phone;
		l.creatTime = now();
		locks.put(l.id, l);
		return ok().put("CONTENT", "车位锁添加成功").toString();
	}

	/** Arguments 2 to 8 of addSelfLocked and editLockedView: connect code to remarks. */
	private static void setLockFields(Lock l, String[] a) {
		l.num = a[2];
		l.adminpsd = a[3];
		l.makepsd = a[4];
		l.numCode = a[5];
		l.cityId = a[6];
		l.address = a[7];
		l.remarks = a[8];
	}

	private String offerLock(String user, String numCode, String leaseDel, String price) throws JSONException {
		for (Lock l : locks.values()) {
			if (l.owner.equals(user) && l.numCode.equals(numCode)) {
				l.isLease = "1";
				l.isLeaseDel = leaseDel;
				l.price = price;
				return ok().toString();
			}
		}
		return error("车位不存在");
	}

	private JSONObject lockRow(Lock l, String leaseUser, String leaseType, String endTime) throws JSONException {
		return new JSONObject().put("parkId", String.valueOf(l.id)).put("num", l.num).put("numCode", l.numCode)
				.put("address", l.address).put("adminpsd", l.adminpsd).put("makepsd", l.makepsd)
				.put("username", l.owner).put("lease_username", leaseUser).put("leaseType", leaseType)
				.put("endTime", endTime).put("creatTime", l.creatTime).put("isGG_path", l.adPath)
				.put("isGG_url", l.adUrl);
	}

	/** The user's own locks, then those leased to the user; a bare array. */
	private JSONArray lockedList(String user) throws JSONException {
		JSONArray list = new JSONArray();
		for (Lock l : locks.values()) {
			if (l.owner.equals(user)) {
				list.put(lockRow(l, user, "0", ""));
			}
		}
		for (Lease lease : leases) {
			if (!lease.ended && lease.username.equals(user)) {
				list.put(lockRow(locks.get(lease.parkId), user, lease.leaseType, lease.endTime));
			}
		}
		return list;
	}

	private String placeName(String id) {
		List<String> names = placeNames.get(id);
		return names == null ? "" : String.join(" ", names);
	}

	private String findLocked(String parkId) throws JSONException {
		Lock l = lock(parkId);
		if (l == null) {
			return error("车位不存在");
		}
		JSONObject c = new JSONObject().put("countryName", placeName(l.cityId)).put("tel", l.tel)
				.put("address", l.address).put("lease_price", l.price).put("remarks", l.remarks);
		return ok().put("CONTENT", c.toString()).toString();
	}

	private Lease currentLease(int parkId) {
		for (int i = leases.size() - 1; i >= 0; i--) {
			if (leases.get(i).parkId == parkId && !leases.get(i).ended) {
				return leases.get(i);
			}
		}
		return null;
	}

	/** How long from start to now, as "1天2小时3分钟". */
	private static String duration(String start) {
		try {
			long minutes = (new Date().getTime()
					- new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start).getTime()) / 60000;
			return minutes / 1440 + "天" + minutes / 60 % 24 + "小时" + minutes % 60 + "分钟";
		} catch (ParseException e) {
			return "";
		}
	}

	private String findLockView(String parkId) throws JSONException {
		Lock l = lock(parkId);
		if (l == null) {
			return error("车位不存在");
		}
		Lease lease = currentLease(l.id);
		JSONObject time = new JSONObject().put("creatTime", lease == null ? "" : lease.creatTime)
				.put("time_c", lease == null ? "" : duration(lease.creatTime));
		JSONObject c = new JSONObject().put("id", String.valueOf(l.id)).put("num", l.num)
				.put("adminpsd", l.adminpsd).put("makePsd", l.makepsd).put("numCode", l.numCode)
				.put("countryId", l.cityId).put("countryName", placeName(l.cityId)).put("tel", l.tel)
				.put("address", l.address).put("remarks", l.remarks).put("lease_price", l.price)
				.put("is_Lease", l.isLease).put("is_Lease_del", l.isLeaseDel).put("creatTimeStr", l.creatTime)
				.put("time_c", time.toString());
		return ok().put("CONTENT", c.toString()).toString();
	}

	/** parkId, connect code, admin password, use password, parking code, place id, estate, remarks,
	 * tel, offered, lat, lng, tenant may delete, price */
	private String editLock(String[] a) throws JSONException {
		Lock l = lock(a[1]);
		if (l == null) {
			return error("车位不存在");
		}
		Lock same = lockByNum(a[2]);
		if (same != null && same != l) {
			return error("该车位锁已被添加");
		}
		if (!placeNames.containsKey(a[6])) {
			return error("城市不存在");
		}
		setLockFields(l, a);
		l.tel = a[9];
		l.isLease = a[10];
		l.lat = number(a[11]);
		l.lng = number(a[12]);
		l.isLeaseDel = a[13];
		l.price = a[14];
		return ok().toString();
	}

	private String endLease(String parkId) throws JSONException {
		Lock l = lock(parkId);
		if (l == null) {
			return error("车位不存在");
		}
		boolean any = false;
		for (Lease lease : leases) {
			if (lease.parkId == l.id && !lease.ended) {
				lease.ended = true;
				lease.endTime = now();
				any = true;
			}
		}
		return any ? ok().toString() : error("该车位未出租");
	}

	private String deleteLock(String user, String parkId) throws JSONException {
		Lock l = lock(parkId);
		if (l == null || !l.owner.equals(user)) {
			return error("无权删除该车位");
		}
		locks.remove(l.id);
		leases.removeIf(lease -> lease.parkId == l.id);
		shares.values().removeIf(s -> s.parkId == l.id);
		return ok().toString();
	}

	private String shareLease(String user, String parkId, String leaseType, String endTime) throws JSONException {
		Lock l = lock(parkId);
		if (l == null || !l.owner.equals(user)) {
			return error("无权出租该车位");
		}
		String code = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
		Share s = new Share();
		s.parkId = l.id;
		s.leaseType = leaseType;
		s.endTime = endTime;
		s.creatTime = now();
		shares.put(code, s);
		String text = user + "将车位" + l.address + " " + l.numCode + (leaseType.equals("1") ? "分享给您" : "出租给您")
				+ (endTime.isEmpty() ? "，长期有效" : "，有效期至" + endTime) + "。点击链接租用：" + host + "cn/" + code;
		return ok().put("CONTENT", text).toString();
	}

	private String findShare(String code) throws JSONException {
		Share s = shares.get(code);
		Lock l = s == null ? null : locks.get(s.parkId);
		if (l == null) {
			return error("链接已失效");
		}
		JSONObject c = new JSONObject().put("id", String.valueOf(l.id)).put("numCode", l.numCode)
				.put("countryName", placeName(l.cityId)).put("tel", l.tel).put("address", l.address)
				.put("remarks", l.remarks).put("lease_price", l.price).put("creatTimeStr", s.creatTime)
				.put("time_c", s.endTime.isEmpty() ? "长期有效" : "至" + s.endTime);
		return ok().put("LEASETYPES", s.leaseType).put("ENDTIME", s.endTime).put("CONTENT", c.toString()).toString();
	}

	private String lease(Lock l, User tenant, String leaseType, String endTime) throws JSONException {
		if (l.owner.equals(tenant.name)) {
			return error("不能租用自己的车位");
		}
		for (Lease old : leases) {
			if (old.parkId == l.id && old.username.equals(tenant.name) && !old.ended) {
				old.ended = true;
			}
		}
		Lease lease = new Lease();
		lease.parkId = l.id;
		lease.username = tenant.name;
		lease.leaseType = leaseType;
		lease.endTime = endTime;
		lease.creatTime = now();
		leases.add(lease);
		return ok().toString();
	}

	private String addLease(String parkId, String user, String leaseType, String endTime) throws JSONException {
		Lock l = lock(parkId);
		if (l == null) {
			return error("车位不存在");
		}
		User u = users.get(user);
		if (u == null) {
			return error("请先登录");
		}
		return lease(l, u, leaseType.isEmpty() ? "1" : leaseType, endTime);
	}

	private String authorize(String user, String parkId, String phone, String endTime) throws JSONException {
		Lock l = lock(parkId);
		if (l == null || !l.owner.equals(user)) {
			return error("无权授权该车位");
		}
		User tenant = userByPhone(phone);
		if (tenant == null) {
			return error("该手机号码未注册");
		}
		return lease(l, tenant, "2", endTime);
	}

	private String history(String parkId) throws JSONException {
		Lock l = lock(parkId);
		Lease last = null;
		for (Lease lease : leases) {
			if (l != null && lease.parkId == l.id) {
				last = lease;
			}
		}
		if (last == null) {
			return new JSONObject().put("STATUS", "NOTDATA").toString();
		}
		String status = last.ended ? "已结束" : last.endTime.isEmpty() ? "租赁中，长期有效" : "租赁中，至" + last.endTime;
		return ok().put("creatTime", last.creatTime).put("time_c", duration(last.creatTime))
				.put("is_status", status).toString();
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private boolean inPlace(Lock l, String placeId) {
		return placeId.isEmpty() || placeIds.getOrDefault(l.cityId, List.of()).contains(placeId);
	}

	/** Offered locks in the place, of the estate, matching the keywords; nearest first. */
	private JSONArray search(String placeId, String estate, String keywords, String lat, String lng)
			throws JSONException {
		double la = number(lat), ln = number(lng);
		List<Lock> found = new ArrayList<>();
		for (Lock l : locks.values()) {
			String text = placeName(l.cityId) + " " + l.address + " " + l.numCode + " " + l.remarks;
			if ("1".equals(l.isLease) && inPlace(l, placeId) && (estate.isEmpty() || estate.equals(l.address))
					&& (keywords.isEmpty() || text.contains(keywords))) {
				found.add(l);
			}
		}
		found.sort((x, y) -> Double.compare(distance(la, ln, x.lat, x.lng), distance(la, ln, y.lat, y.lng)));
		JSONArray list = new JSONArray();
		for (Lock l : found) {
			double d = distance(la, ln, l.lat, l.lng);
			String dn = d < 1000 ? Math.round(d) + "米" : String.format("%.1f公里", d / 1000);
			list.put(new JSONObject().put("id", String.valueOf(l.id)).put("countryName", placeName(l.cityId))
					.put("address", l.address).put("distanceName", dn).put("lease_price", l.price));
		}
		return list;
	}

	private String estates(String placeId) {
		Set<String> names = new LinkedHashSet<>();
		for (Lock l : locks.values()) {
			if ("1".equals(l.isLease) && inPlace(l, placeId)) {
				names.add(l.address);
			}
		}
		return new JSONArray(names).toString();
	}
}
