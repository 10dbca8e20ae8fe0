/*
 * Runs the friend and camera-sharing jobs from start to end through the real screens, signing in
 * as each of three accounts in turn to check both sides. The setup registers the accounts on the
 * cloud stub and stores their IDs. Each test then sets server state directly with XmlData
 * requests, signs in, and steps from screen to screen by following the intent each click starts.
 * The "open" list holds a stack of activity controllers, and only its last entry is resumed. Rows
 * are found by the text they show, and absence is checked after a fixed wait, since a missing row
 * cannot be waited for.
 */
package com.tellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tellazo.R;
import com.tellazo.file.DeviceSettings;
import com.tellazo.friends.FriendsManager;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.XmlData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Friends and sharing, each job through its screens, checked on both accounts. */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {
	/**
	 * Account names used both to sign in and as friend names, plus the first camera's ID.
	 */
	static final String A = "f10a", B = "f10b", C = "f10c", CAM = "TLZ000001";
	/**
	 * Maps each account name to the ID the server gave it, filled by the setup.
	 */
	final Map<String, String> id = new HashMap<>();
	/**
	 * Controllers in the order they were opened. Only the last is resumed, and the others are
	 * paused and stopped.
	 */
	final List<ActivityController<?>> open = new ArrayList<>();

	@Before
	public void accounts() throws Exception {
		Screens.freshState();
		for (String n : new String[] { A, B, C }) {
			User u = new User();
			u.setNAME(n);
			u.setPASSWD("pw");
			// Parses the add-user reply to get the server-assigned ID.
			id.put(n, new XmlData(Screens.cloud(XmlData.getAddUserStr(u, n + "@mail", "", ""))).getUser().getID());
		}
	}

	// ---- job 1: the friends list with each state, following the server every 5 s
	@Test
	public void friendsListShowsStatesAndFollowsServer() throws Exception {
		friends(A, B);
		Screens.cloud(XmlData.getAddFriendsStr(id.get(A), C));
		Activity fm = tab(signIn(A), R.id.main_tab_txllayout3);
		// Waits up to 5000 ms because the friends list picks up server changes on its poll.
		assertTrue(Screens.waitFor(() -> row(fm, C) != null, 5000));
		// The confirmed friend B is shown as its name followed by empty parentheses.
		assertEquals("f10b()", ((TextView) row(fm, B).findViewById(R.id.friends_name)).getText().toString());
		assertTrue(shown(row(fm, B), R.id.friends_delete));
		assertTrue(shown(row(fm, C), R.id.myRequest));
		// C confirms A's request on the server while A's screen is open. The next poll has to
		// switch C's row from the waiting mark to the delete button.
		Screens.cloud(XmlData.getFriendsFirmStr(id.get(C), A, "1"));
		// 7000 ms covers one 5 s poll period plus the time the request takes.
		assertTrue(Screens.waitFor(() -> shown(row(fm, C), R.id.friends_delete), 7000));
	}

	@Test
	public void friendsListKeepsItsAdapterAcrossRefreshes() throws Exception {
		friends(A, B);
		Activity fm = tab(signIn(A), R.id.main_tab_txllayout3);
		assertTrue(Screens.waitFor(() -> row(fm, B) != null, 5000));
		ListAdapter before = list(fm, R.id.friends_manager_listview).getAdapter();
		Screens.cloud(XmlData.getAddFriendsStr(id.get(A), C));
		assertTrue(Screens.waitFor(() -> row(fm, C) != null, 7000));
		// The refresh must update the same adapter instance, not replace it.
		assertSame(before, list(fm, R.id.friends_manager_listview).getAdapter());
	}

	@Test
	public void friendsListLeftAndReopenedWithinAPeriodKeepsOnePoll() throws Exception {
		tab(signIn(A), R.id.main_tab_txllayout3);
		// Exactly one refresh message is queued once the list is showing.
		assertTrue(Screens.waitFor(() -> polls() == 1, 5000));
		// Leaves the screen and comes back to it within one poll period.
		open.get(open.size() - 1).pause().stop().restart().resume();
		Screens.waitFor(() -> false, 3000);
		// Returning must not queue a second poll next to the one still pending.
		assertEquals(1, polls());
	}

	// ---- job 2: add a friend; waiting on my side, agree/reject and the new-friend mark on theirs
	@Test
	public void addFriend() throws Exception {
		Activity fm = tab(signIn(A), R.id.main_tab_txllayout3);
		Dialog add = addDialog(fm);
		type(add, B);
		// The toast comes after the server replies, so it is waited for.
		assertTrue(Screens.waitFor(() -> "已成功发送添加请求，请等待好友确认！".equals(Screens.toast()), 5000));
		// A's own row for B then shows the waiting mark.
		assertTrue(Screens.waitFor(() -> shown(row(fm, B), R.id.myRequest), 7000));
		MessagesActivity main = signIn(B);
		assertTrue(Screens.waitFor(() -> shown(main.findViewById(R.id.img_new_friend)), 5000));
		Activity fmB = tab(main, R.id.main_tab_txllayout3);
		assertTrue(Screens.waitFor(() -> shown(row(fmB, A), R.id.unnormal), 5000));
	}

	@Test
	public void addFriendRefusals() throws Exception {
		friends(A, B);
		Dialog add = addDialog(tab(signIn(A), R.id.main_tab_txllayout3));
		type(add, A);
		// The first three refusals are checked at once after the click, and only the unknown
		// account waits for a server reply.
		assertEquals("您不能添加自己为好友！", Screens.toast());
		type(add, B);
		assertEquals("该用户已经是您的好友！", Screens.toast());
		type(add, "abc");
		assertEquals("不合理的好友账户名！", Screens.toast());
		type(add, "f10nobody");
		assertTrue(Screens.waitFor(() -> "您输入的好友账户不存在".equals(Screens.toast()), 5000));
	}

	// ---- job 3: agree, refuse, delete; both sides see the result
	@Test
	public void agreeRefuseDelete() throws Exception {
		// A sends requests to B and C, and both will answer from their own side.
		Screens.cloud(XmlData.getAddFriendsStr(id.get(A), B));
		Screens.cloud(XmlData.getAddFriendsStr(id.get(A), C));
		Activity fm = tab(signIn(B), R.id.main_tab_txllayout3);
		assertTrue(Screens.waitFor(() -> row(fm, A) != null, 5000));
		row(fm, A).findViewById(R.id.friends_agree).performClick();
		assertTrue(Screens.waitFor(() -> shown(row(fm, A), R.id.friends_delete), 5000));
		Activity fmC = tab(signIn(C), R.id.main_tab_txllayout3);
		assertTrue(Screens.waitFor(() -> row(fmC, A) != null, 5000));
		row(fmC, A).findViewById(R.id.friends_reject).performClick();
		// After a reject, the requester's row leaves the rejecter's list.
		assertTrue(Screens.waitFor(() -> row(fmC, A) == null, 7000));
		Activity fmA = tab(signIn(A), R.id.main_tab_txllayout3);
		assertTrue(Screens.waitFor(() -> shown(row(fmA, B), R.id.friends_delete), 5000));
		assertNull(row(fmA, C));
		row(fmA, B).findViewById(R.id.img_delete).performClick();
		assertTrue(Screens.waitFor(() -> row(fmA, B) == null, 5000));
		Activity fmB = tab(signIn(B), R.id.main_tab_txllayout3);
		// A fixed 1.5 s pause, then check that the deleted friendship is also gone on B's side.
		Screens.waitFor(() -> false, 1500);
		assertNull(row(fmB, A));
	}

	// ---- job 4: share cameras with a friend; a pending friend is refused
	@Test
	public void shareCamerasWithFriend() throws Exception {
		camera(A, CAM, "cam1");
		camera(A, "TLZ000002", "cam2");
		friends(A, B);
		// C is only requested, never confirmed, so it stays pending.
		Screens.cloud(XmlData.getAddFriendsStr(id.get(A), C));
		Activity sv = tab(signIn(A), R.id.main_tab_txllayout2);
		assertTrue(Screens.waitFor(() -> row(sv, C) != null, 5000));
		// A pending friend only gets a toast. No share screen is opened for it.
		row(sv, C).performClick();
		assertEquals("请先进入“好友管理”同意该好友的添加请求", Screens.toast());
		row(sv, B).performClick();
		// nextStarted returns the intent the click started, and follow builds that activity.
		Activity set = follow(Screens.nextStarted(2000));
		assertEquals("请分配以下列表中的设备给好友(f10b)", text(set, R.id.share_settings_tips));
		shareCam1(set);
		assertTrue(Screens.waitFor(() -> "分享成功".equals(Screens.toast()), 5000));
		MessagesActivity main = signIn(B);
		assertTrue(Screens.waitFor(() -> device(main, CAM) != null, 5000));
		assertTrue(shown(device(main, CAM), R.id.main_share));
		// Only cam1 was shared, so B's device list holds exactly one row.
		assertEquals(1, list(main, R.id.roster_listView).getChildCount());
	}

	@Test
	public void shareSettingRowReusedForAnotherDeviceShowsThatDevice() throws Exception {
		camera(A, CAM, "cam1");
		camera(A, "TLZ000002", "cam2");
		friends(A, B);
		Activity sv = tab(signIn(A), R.id.main_tab_txllayout2);
		assertTrue(Screens.waitFor(() -> row(sv, B) != null, 5000));
		row(sv, B).performClick();
		ExpandableListView l = (ExpandableListView) list(follow(Screens.nextStarted(2000)), R.id.share_setting_listview);
		ExpandableListAdapter a = l.getExpandableListAdapter();
		// Gets child 1's name from a freshly inflated view.
		String second = name(a.getChildView(0, 1, false, null, l));
		// Passes child 0's view as convertView. The reused view must show child 1's device, not
		// keep child 0's.
		assertEquals(second, name(a.getChildView(0, 1, false, a.getChildView(0, 0, false, null, l), l)));
	}

	// ---- job 5: share requests for my camera; agree gives the camera, refuse does not
	@Test
	public void shareRequests() throws Exception {
		camera(A, CAM, "cam1");
		// B and C each ask for A's camera before A signs in.
		Screens.cloud(XmlData.getRequestShareStr(id.get(B), CAM));
		Screens.cloud(XmlData.getRequestShareStr(id.get(C), CAM));
		MessagesActivity main = signIn(A);
		assertTrue(Screens.waitFor(() -> shown(main.findViewById(R.id.img_new_share)), 5000));
		Activity sv = tab(main, R.id.main_tab_txllayout2);
		assertTrue(shown(sv.findViewById(R.id.new_share_request_point)));
		sv.findViewById(R.id.share_video_new).performClick();
		Activity req = follow(Screens.nextStarted(2000));
		assertTrue(Screens.waitFor(() -> requestRow(req, B) != null && requestRow(req, C) != null, 3000));
		assertEquals(CAM, ((TextView) requestRow(req, B).findViewById(R.id.request_device_id)).getText().toString());
		requestRow(req, B).performClick();
		// The positive button agrees to B's request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> requestRow(req, B) == null, 5000));
		assertEquals("设置成功", Screens.toast());
		requestRow(req, C).performClick();
		// The neutral button refuses C's request.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(Screens.waitFor(() -> requestRow(req, C) == null, 5000));
		MessagesActivity mainB = signIn(B);
		assertTrue(Screens.waitFor(() -> device(mainB, CAM) != null, 5000));
		MessagesActivity mainC = signIn(C);
		Screens.waitFor(() -> false, 1500);
		// After the refusal, C's device list must not hold the camera.
		assertNull(device(mainC, CAM));
	}

	// ---- job 6: a camera's shares; cancelling one takes the camera from that account and off the list
	@Test
	public void cameraSharesAndCancel() throws Exception {
		camera(A, CAM, "cam1");
		friends(A, B);
		friends(A, C);
		// The camera is shared with both friends on the server before A opens its share list.
		Screens.cloud(XmlData.getShareStr(id.get(A), B, CAM));
		Screens.cloud(XmlData.getShareStr(id.get(A), C, CAM));
		signIn(A);
		Activity sl = shareList();
		assertEquals("设备 cam1 的分享信息:", text(sl, R.id.share_list_tips));
		assertTrue(Screens.waitFor(() -> shareRow(sl, C) != null, 5000));
		assertEquals("f10b(f10b@mail)", ((TextView) shareRow(sl, B).findViewById(R.id.shared_friends_name)).getText().toString());
		// Cancels B's share and confirms it in the alert.
		shareRow(sl, B).findViewById(R.id.shared_friends_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Screens.waitFor(() -> "取消成功！".equals(Screens.toast()), 5000));
		assertTrue(Screens.waitFor(() -> shareRow(sl, B) == null, 1000));
		// C's share must stay after B's is cancelled.
		assertTrue(shareRow(sl, C) != null);
		MessagesActivity mainB = signIn(B);
		Screens.waitFor(() -> false, 1500);
		assertNull(device(mainB, CAM));
		MessagesActivity mainC = signIn(C);
		assertTrue(Screens.waitFor(() -> device(mainC, CAM) != null, 5000));
	}

	// ---- rules: the server's refusals and an unshared camera reach the screens
	@Test
	public void refusalsFromServer() throws Exception {
		camera(A, CAM, "cam1");
		friends(A, B);
		Screens.cloud(XmlData.getAddFriendsStr(id.get(C), A));
		MessagesActivity main = signIn(A);
		Activity fm = tab(main, R.id.main_tab_txllayout3);
		assertTrue(Screens.waitFor(() -> row(fm, C) != null, 5000));
		// C withdraws the request on the server after A's screen shows it, so A's agree must fail.
		Screens.cloud(XmlData.getFriendsDeleteStr(id.get(C), A));
		row(fm, C).findViewById(R.id.friends_agree).performClick();
		assertTrue(Screens.waitFor(() -> "同意失败".equals(Screens.toast()), 5000));
		Activity sv = tab(main, R.id.main_tab_txllayout2);
		row(sv, B).performClick();
		Activity set = follow(Screens.nextStarted(2000));
		// The friendship ends after the share screen is already open, so the share must fail.
		Screens.cloud(XmlData.getFriendsDeleteStr(id.get(B), A));
		shareCam1(set);
		assertTrue(Screens.waitFor(() -> "分享失败".equals(Screens.toast()), 5000));
		// Nothing was shared, so opening the share list only brings a toast.
		shareList();
		assertTrue(Screens.waitFor(() -> "未分享给其他用户".equals(Screens.toast()), 5000));
	}

	// ---- helpers
	void friends(String a, String b) throws Exception {
		// A sends the request and b confirms it, which makes them friends on the server.
		Screens.cloud(XmlData.getAddFriendsStr(id.get(a), b));
		Screens.cloud(XmlData.getFriendsFirmStr(id.get(b), a, "1"));
	}

	/**
	 * Only the owner's ID is needed to add a device, so the User holds nothing else.
	 */
	void camera(String owner, String cam, String name) throws Exception {
		User u = new User();
		u.setID(id.get(owner));
		Screens.cloud(XmlData.getAddDeviceStr(u, cam, name, "123456"));
	}

	/** A fresh app process signing in with stored credentials: the splash logs in and opens the main screen. */
	MessagesActivity signIn(String name) throws Exception {
		// The previous top screen is stopped and dropped from the stack, as the old process would
		// end.
		if (!open.isEmpty()) open.remove(open.size() - 1).pause().stop();
		// Resets the static state to signed out, so nothing from the last account carries over.
		Data.deviceList = new ArrayList<>();
		Data.friendsList = new ArrayList<>();
		Data.shareList = new ArrayList<>();
		Data.user = null;
		Config.userid = "-1";
		Config.userName = Config.passwd = "";
		// The splash reads these stored credentials and logs in with them. Every account uses the
		// password "pw".
		StoreUtil.saveString(RuntimeEnvironment.getApplication(), "key_user_name", name);
		StoreUtil.saveString(RuntimeEnvironment.getApplication(), "key_user_psw", "pw");
		// The splash opens the main screen itself, and that started intent is followed here.
		open(Main_Activity.class, null);
		return (MessagesActivity) follow(Screens.nextStarted(5000));
	}

	<T extends Activity> T open(Class<T> cls, Intent intent) {
		// Pauses and stops the current top screen but keeps it in the list, like moving to a new
		// screen.
		if (!open.isEmpty()) open.get(open.size() - 1).pause().stop();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		open.add(c);
		return c.get();
	}

	@SuppressWarnings("unchecked")
	Activity follow(Intent intent) throws Exception {
		// The intent must name a component, since the class is loaded from its class name.
		return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/**
	 * Clicks a tab on the main screen and returns the activity it starts.
	 */
	Activity tab(Activity main, int tab) throws Exception {
		main.findViewById(tab).performClick();
		return follow(Screens.nextStarted(2000));
	}

	static void shareCam1(Activity set) {
		// Waits for the cam1 row, ticks its checkbox, then confirms the share.
		assertTrue(Screens.waitFor(() -> row(set, R.id.share_setting_listview, R.id.device_name, "cam1") != null, 3000));
		row(set, R.id.share_setting_listview, R.id.device_name, "cam1").findViewById(R.id.device_check).performClick();
		set.findViewById(R.id.share_settings_sure).performClick();
	}

	/** The settings of my first camera, as PriorityDlg opens them, then its share item. */
	Activity shareList() throws Exception {
		// Opens the settings of the device at position 0, clicks the share item, and follows the
		// started screen.
		open(DeviceSettings.class, new Intent(RuntimeEnvironment.getApplication(), DeviceSettings.class).putExtra("position", 0))
				.findViewById(R.id.settings_layout12).performClick();
		return follow(Screens.nextStarted(2000));
	}

	static Dialog addDialog(Activity fm) {
		fm.findViewById(R.id.friends_manager_add).performClick();
		// The click opens the add dialog, found as the latest dialog.
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog d, String name) {
		((EditText) d.findViewById(R.id.add_friends_name)).setText(name);
		d.findViewById(R.id.add_friends_sure).performClick();
	}

	static ListView list(Activity a, int list) {
		return (ListView) a.findViewById(list);
	}

	/** The row of a list whose text view starts with the given text, as drawn on screen. */
	static View row(Activity a, int list, int text, String start) {
		ListView l = list(a, list);
		// Only laid-out children are searched, so a row scrolled off screen is not found.
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i).findViewById(text);
			// Matching is by prefix of the row's text.
			if (t != null && t.getText().toString().startsWith(start)) return l.getChildAt(i);
		}
		return null;
	}

	static View row(Activity a, String friend) {
		// Serves both the friends screen and the share screen, choosing whichever list the
		// activity has.
		return row(a, a.findViewById(R.id.friends_manager_listview) != null ? R.id.friends_manager_listview : R.id.share_video_listview,
				R.id.friends_name, friend);
	}

	static View requestRow(Activity a, String user) {
		// The trailing space keeps "f10b" from matching a longer name that begins with it.
		// shareRow does the same with "(".
		return row(a, R.id.share_request_listview, R.id.request_user, user + " ");
	}

	static View shareRow(Activity a, String user) {
		return row(a, R.id.share_list_listview, R.id.shared_friends_name, user + "(");
	}

	static View device(Activity main, String cam) {
		// The main list shows the device ID in parentheses.
		return row(main, R.id.roster_listView, R.id.main_device_id, "(" + cam + ")");
	}

	static String name(View deviceRow) {
		return ((TextView) deviceRow.findViewById(R.id.device_name)).getText().toString();
	}

	/** The friends list's polls queued on the main looper. */
	static int polls() {
		// Walks the main looper's pending messages through the private linked list that starts at
		// mMessages and follows each Message's next field.
		MessageQueue q = Looper.getMainLooper().getQueue();
		int n = 0;
		try {
			Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
			head.setAccessible(true);
			next.setAccessible(true);
			// Locks the queue, as MessageQueue locks itself when it changes the list.
			synchronized (q) {
				for (Message m = (Message) head.get(q); m != null; m = (Message) next.get(m))
					if (m.what == 10 && m.getTarget() != null && m.getTarget().getClass().getEnclosingClass() == FriendsManager.class) n++; // MSG_REFRESH
			}
		} catch (ReflectiveOperationException e) {
			// A changed private field turns into a test failure instead of a wrong count.
			throw new AssertionError(e);
		}
		return n;
	}

	static boolean shown(View v) {
		// A missing view counts as not shown.
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	/**
	 * Null-safe for both the row and the part inside it.
	 */
	static boolean shown(View row, int part) {
		return row != null && shown(row.findViewById(part));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The latest toast's text: a TipsToast's message or a plain toast's text. */
}
