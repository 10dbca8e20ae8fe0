/*
 * Drives the app's account screens end to end under Robolectric: each test starts from
 * Screens.freshState, creates any accounts it needs by sending XmlData request strings straight to
 * the cloud, then opens real activities, types into their fields and clicks their buttons. Results
 * are read back from toasts, alert dialogs, the next started intent (followed with Screens.follow
 * into the activity it starts), shared preferences through StoreUtil, and app-wide state such as
 * Data and Config. Waits are bounded by Screens.waitFor timeouts, so a flow that never answers
 * fails the test rather than hanging. Account names all begin with 6 and differ between tests, and
 * verification codes are read back with CloudServer.code.
 */
package com.tellazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tellazo.R;
import com.tellazo.file.AccountManager;
import com.tellazo.util.Constant;
import com.tellazo.util.StoreUtil;
import com.tellazo.util.UpdateService;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** The account jobs, through the app's screens, against the cloud and camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * The application context; StoreUtil reads and writes the app's stored settings through it.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Screens.freshState();
	}

	/** Registers an account by mail (name@mail.cn) with the given cameras; returns its id. */
	static String account(String name, String pwd, String... cams) throws Exception {
		// The account's ID must be set from the cloud's reply before the cameras are added,
		// because getAddDeviceStr is built from this User.
		User u = new User();
		u.setNAME(name);
		u.setPASSWD(pwd);
		u.setID(new XmlData(Screens.cloud(XmlData.getAddUserStr(u, name + "@mail.cn", "", ""))).getUser().getID());
		// Each camera is registered with its id as its name and 123456 as its code.
		for (String c : cams) Screens.cloud(XmlData.getAddDeviceStr(u, c, c, "123456"));
		// Leaves Config.userid as "-1" for the screens the test opens after this setup.
		Config.userid = "-1";
		return u.getID();
	}

	static View view(Object screen, int id) {
		// Dialog, View and Activity share no type for findViewById, so the screen is checked in
		// that order; any other object is cast to Activity.
		return screen instanceof Dialog ? ((Dialog) screen).findViewById(id)
				: screen instanceof View ? ((View) screen).findViewById(id) : ((Activity) screen).findViewById(id);
	}

	static void type(Object screen, int id, String text) {
		((EditText) view(screen, id)).setText(text);
	}

	/** Opens registration by e-mail and fills its form, both passwords pw6. */
	static Register emailForm(String user, String mail) {
		Register r = Screens.start(Register.class, null);
		// Clicking the e-mail tab brings in the e-mail form, so the wait holds off typing until
		// its user field can be found; the wait's result is not asserted, so a timeout surfaces as
		// a failure in the typing that follows.
		view(r, R.id.register_email).performClick();
		Screens.waitFor(() -> view(r, R.id.register_email_user) != null, 1000);
		type(r, R.id.register_email_user, user);
		type(r, R.id.register_email_email_edit, mail);
		type(r, R.id.register_email_passwd_edit, "pw6");
		type(r, R.id.register_email_passwd2_edit, "pw6");
		return r;
	}

	static String text(Object screen, int id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	/** Clicks a view and returns the text of the toast (plain or TipsToast) the app shows for it. */
	static String toastOn(Object screen, int id) {
		// Clearing the shadow first means only a toast raised by this click can end the wait.
		ShadowToast.reset();
		view(screen, id).performClick();
		// The click's answer may take up to 6 seconds to appear, and an absent toast fails the
		// test here rather than returning stale text.
		assertTrue(Screens.waitFor(() -> ShadowToast.getLatestToast() != null, 6000));
		return Screens.toast();
	}

	/** Clicks a view and returns the message of the alert dialog the app opens for it. */
	static String alertOn(Object screen, int id) {
		// Reset for the same reason as in toastOn, so an older dialog cannot be mistaken for this
		// click's answer.
		ShadowAlertDialog.reset();
		view(screen, id).performClick();
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 6000));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String started() {
		// Null when no activity is started within 6 seconds; callers compare the class name or
		// expect null.
		Intent i = Screens.nextStarted(6000);
		return i == null ? null : i.getComponent().getClassName();
	}

	static SignInActivity signIn(String user, String pwd) {
		SignInActivity s = Screens.start(SignInActivity.class, null);
		type(s, R.id.login_edit_user, user);
		type(s, R.id.login_edit_password, pwd);
		return s;
	}

	/** Signs in through the sign-in screen and opens the account tab of the main screen. */
	static AccountManager accountManager(String user, String pwd) throws Exception {
		view(signIn(user, pwd), R.id.login_btn_login).performClick();
		// The first started intent is the main screen; clicking its fourth tab starts the account
		// screen, which is followed next.
		view(Screens.follow(Screens.nextStarted(6000)), R.id.main_tab_txllayout4).performClick();
		AccountManager m = (AccountManager) Screens.follow(Screens.nextStarted(6000));
		// Returns only after the latest dialog has stopped showing, so callers read the account
		// fields after it has closed.
		Screens.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 6000);
		return m;
	}

	static void back(Activity a) {
		// Only a key-down event is sent, and tests count each call as one press of Back.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void job1StartWithStoredAccountConnectsCamerasAndOpensMessages() throws Exception {
		account("6start", "pw6", "TLZ000001", "TLZ000009");
		// Saved credentials let Main_Activity sign in on its own, with no sign-in form shown.
		StoreUtil.saveString(app, Main_Activity.KEY_USER_NAME, "6start");
		StoreUtil.saveString(app, Main_Activity.KEY_USER_PSW, "pw6");
		Screens.start(Main_Activity.class, null);
		assertEquals(MessagesActivity.class.getName(), started());
		assertEquals(2, Data.deviceList.size());
		// Both cameras are registered the same way, yet the first session checks as 0 and the
		// second reports offline, so both outcomes are covered.
		assertEquals(0, JNI.P2PCheck(Data.deviceList.get(0).getSession()));
		assertEquals("offline", Data.deviceList.get(1).getSTATUS());
	}

	@Test
	public void job2SignInOpensMessagesWithCamerasAndFriends() throws Exception {
		String id = account("6sign", "pw6", "TLZ000002");
		account("6friend", "pw6");
		// The friend link is made on the cloud before signing in, so it must arrive through the
		// sign-in itself.
		Screens.cloud(XmlData.getAddFriendsStr(id, "6friend"));
		assertEquals("登录成功", toastOn(signIn("6sign", "pw6"), R.id.login_btn_login));
		Activity main = Screens.follow(Screens.nextStarted(6000));
		assertEquals("6friend", Data.friendsList.get(0).getAccount());
		// The condition is never true, so this is a fixed 300 ms pause that gives the list time to
		// fill before it is counted.
		Screens.waitFor(() -> false, 300);
		assertEquals(1, ((ListView) main.findViewById(R.id.roster_listView)).getCount());
		Screens.screenshot(main, "6-messages");
	}

	@Test
	public void job3RegisterByPhoneThenSignIn() throws Exception {
		Register r = Screens.start(Register.class, null);
		type(r, R.id.register_phone_edit_user, "6phone");
		type(r, R.id.register_phone_edit_phone, "13800000006");
		// Asking for a code sends it to the phone number, and CloudServer.code reads it back by
		// that number.
		assertEquals("服务器已将验证码发送到您的手机，请查看", toastOn(r, R.id.register_phone_btn_getcode));
		type(r, R.id.register_phone_edit_code, CloudServer.code("13800000006"));
		type(r, R.id.register_phone_edit_pwd, "pw6");
		type(r, R.id.register_phone_edit_pwd2, "pw6");
		assertEquals("注册成功！", toastOn(r, R.id.register_phone_btn_sure));
		// No log line under the phone form's tag may contain the password typed into the form.
		assertTrue(ShadowLog.getLogsForTag("Frag_Register_Phone").stream().noneMatch(l -> l.msg.contains("pw6")));
		// A successful registration opens sign-in with the new user name already filled in.
		SignInActivity s = (SignInActivity) Screens.follow(Screens.nextStarted(6000));
		assertEquals("6phone", text(s, R.id.login_edit_user));
		view(s, R.id.login_btn_login).performClick();
		assertEquals(MessagesActivity.class.getName(), started());
		// The phone number used to register is shown as the account's phone.
		assertEquals("13800000006", text(accountManager("6phone", "pw6"), R.id.account_phone));
	}

	@Test
	public void job4RegisterByEmail() throws Exception {
		assertEquals("注册成功！", toastOn(emailForm("6mail", "6mail@x.cn"), R.id.register_email_btn));
		assertEquals(SignInActivity.class.getName(), started());
		// Registering by e-mail also stores the new user name as the saved login name.
		assertEquals("6mail", StoreUtil.getString(app, Main_Activity.KEY_USER_NAME, ""));
	}

	@Test
	public void job5GetBackPasswordThenSignInWithTheNewOne() throws Exception {
		account("6lost", "old6");
		GetBackPassword g = Screens.start(GetBackPassword.class, null);
		type(g, R.id.getbackpassword_user, "6lost");
		assertEquals("验证码已发送", toastOn(g, R.id.getbackpassword_getcode));
		// For password recovery the code is looked up by user name rather than by phone number.
		type(g, R.id.getbackpassword_code, CloudServer.code("6lost"));
		type(g, R.id.getbackpassword_newpwd, "new6");
		type(g, R.id.getbackpassword_newpwd2, "new6");
		assertEquals("密码修改成功", toastOn(g, R.id.getbackpassword_sure));
		view(signIn("6lost", "new6"), R.id.login_btn_login).performClick();
		assertEquals(MessagesActivity.class.getName(), started());
	}

	@Test
	public void job6AccountManagerShowsAndSavesUserInfo() throws Exception {
		String id = account("6info", "pw6");
		// Setting the info on the cloud before sign-in shows that the account screen loads these
		// values from the server.
		Screens.cloud(XmlData.getSetUserInfoStr(id, "Road 1", "010-6", "Ann", "139"));
		AccountManager m = accountManager("6info", "pw6");
		// Fields are joined in screen order: account, id, address, phone, guardian name, guardian
		// phone.
		assertEquals("6info " + id + " Road 1 010-6 Ann 139", String.join(" ", text(m, R.id.account_account), text(m, R.id.account_id),
				text(m, R.id.account_address), text(m, R.id.account_phone), text(m, R.id.account_jianhu_name), text(m, R.id.account_jianhu_phone)));
		// Each row holds the screen row to click, the dialog's edit field, the dialog's save
		// button and the screen field that must then show the saved value.
		int[][] items = { { R.id.account_linear4, R.id.user_address_edit, R.id.user_address_sure, R.id.account_address },
				{ R.id.account_linear5, R.id.user_child_edit, R.id.user_child_sure, R.id.account_jianhu_name },
				{ R.id.account_linear6, R.id.user_child_phone_edit, R.id.user_child_phone_sure, R.id.account_jianhu_phone } };
		String[] values = { "Road 2", "Bob", "138" };
		for (int i = 0; i < 3; i++) {
			view(m, items[i][0]).performClick();
			// The edit dialog opened by the row click is taken as the latest dialog.
			Dialog d = ShadowDialog.getLatestDialog();
			type(d, items[i][1], values[i]);
			assertEquals("保存成功!", toastOn(d, items[i][2]));
			assertFalse(d.isShowing());
			assertEquals(values[i], text(m, items[i][3]));
		}
		Screens.screenshot(m, "6-account");
		// A fresh account screen proves the edits reached the cloud, not only the old screen; it
		// waits for 138, the last value saved, before reading the other fields.
		AccountManager again = Screens.start(AccountManager.class, null);
		assertTrue(Screens.waitFor(() -> text(again, R.id.account_jianhu_phone).equals("138"), 6000));
		assertEquals("Road 2 010-6 Bob", text(again, R.id.account_address) + " " + text(again, R.id.account_phone) + " " + text(again, R.id.account_jianhu_name));
		// This row signs the user out and returns to sign-in.
		view(again, R.id.account_linear8).performClick();
		assertEquals(SignInActivity.class.getName(), started());
	}

	@Test
	public void job7VersionCheckOffersUpdateAndUpdateServiceInstallsTheApk() throws Exception {
		account("6ver", "pw6");
		AccountManager m = accountManager("6ver", "pw6");
		// The cloud starts out reporting version 1.0, the same as the app, so no update is
		// offered.
		assertEquals("当前已是最新版本: 1.0", alertOn(m, R.id.account_linear9));
		// Raising the cloud's version code to 2 turns the same click into an update offer.
		CloudServer.setVersion(2, "2.0");
		assertEquals("当前版本: 1.0， 发现新版本,是否更新？", alertOn(m, R.id.account_linear9));
		// Services started earlier are dropped, so the next started service is the one the
		// positive button starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the button click posted to the main looper before the started service is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric records service intents without running them, so the UpdateService is built
		// and started by hand with that intent.
		Robolectric.buildService(UpdateService.class, svc).create().startCommand(0, 1);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertEquals(1, shadowOf(nm).size());
		Intent install = Screens.nextStarted(10000);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The downloaded file must have exactly the length of the APK the test server serves.
		assertEquals(new File("stubs/apk/ZView.apk").length(), new File(install.getData().getPath()).length());
		// The download's notification is gone once the install intent has been sent.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void versionCheckSaysItFailedWhenTheServerHasNoVersionFile() throws Exception {
		account("6nover", "pw6");
		AccountManager m = accountManager("6nover", "pw6");
		Path file = Paths.get("stubs/apk/version.xml"), away = Paths.get("stubs/apk/version.xml.away");
		// The finally block moves the file back even when the assertion fails, because other
		// version checks read it.
		Files.move(file, away);
		try {
			assertEquals("获取版本信息失败!", alertOn(m, R.id.account_linear9));
		} finally {
			Files.move(away, file);
		}
	}

	@Test
	public void job8BackTwiceClosesSessionsAndFinishesTheApp() throws Exception {
		account("6exit", "pw6", "TLZ000001");
		view(signIn("6exit", "pw6"), R.id.login_btn_login).performClick();
		Activity main = Screens.follow(Screens.nextStarted(6000));
		int session = Data.deviceList.get(0).getSession();
		// Zero means the camera session is connected before the app is left.
		assertEquals(0, JNI.P2PCheck(session));
		back(main);
		// The first Back only warns, and the activity stays open.
		assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
		// After the second Back the session no longer checks as connected.
		assertNotEquals(0, JNI.P2PCheck(session));
	}

	@Test
	public void signInRefusesEmptyFieldsAndWrongPassword() throws Exception {
		account("6bad", "pw6");
		// Empty fields are refused with a toast, while a wrong password draws an alert.
		assertEquals("用户名和密码不能为空", toastOn(signIn("6bad", ""), R.id.login_btn_login));
		assertEquals("非法的数据", alertOn(signIn("6bad", "nope"), R.id.login_btn_login));
		// A refused sign-in must start no activity within 500 ms.
		assertNull(Screens.nextStarted(500));
		StoreUtil.saveString(app, Main_Activity.KEY_USER_NAME, "6bad");
		StoreUtil.saveString(app, Main_Activity.KEY_USER_PSW, "nope");
		// Wrong saved credentials make Main_Activity send the user to the sign-in screen.
		Screens.start(Main_Activity.class, null);
		assertEquals(SignInActivity.class.getName(), started());
	}

	@Test
	public void signInCancelledWithItsDialogStaysSignedOut() throws Exception {
		account("6undo", "pw6");
		SignInActivity s = signIn("6undo", "pw6");
		String server = System.getProperty("tellazo.server");
		try (ServerSocket gate = new ServerSocket(8888, 1, InetAddress.getByName("127.0.0.3"))) {
			// accept fails with a timeout after 6 seconds if the app never connects.
			gate.setSoTimeout(6000);
			System.setProperty("tellazo.server", "127.0.0.3");
			view(s, R.id.login_btn_login).performClick();
			try (Socket login = gate.accept()) { // the reply waits until the login is cancelled
				// Pressing Back on the latest dialog cancels the login while its request is still
				// unanswered.
				ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				byte[] b = new byte[4096];
				// Takes a single read of up to 4096 bytes as the whole request.
				String request = new String(b, 0, login.getInputStream().read(b), StandardCharsets.UTF_8);
				// The real cloud reply is sent only after the cancel, so the test sees what a late
				// success does to a cancelled login.
				login.getOutputStream().write((Screens.cloud(request) + "\n").getBytes(StandardCharsets.UTF_8));
				// Even with a valid reply, no screen may be started once the login was cancelled.
				assertNull(Screens.nextStarted(1500));
			}
		} finally {
			// Restored in the finally block so later tests reach the usual server again.
			System.setProperty("tellazo.server", server);
		}
		// A cancelled login leaves no signed-in user behind.
		assertNull(Data.user);
	}

	@Test
	public void registerRecreatedKeepsOneFormPerTabAndTheMessagesPollOnceResumed() throws Exception {
		ActivityController<Register> rc = Robolectric.buildActivity(Register.class).setup();
		view(rc.get(), R.id.register_email).performClick();
		// Recreating after switching tabs checks that the recreated activity does not add a second
		// copy of a form.
		rc.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> forms = rc.get().getSupportFragmentManager().getFragments();
		// Two fragments means exactly one form per tab.
		assertEquals(2, forms.size());
		assertTrue(forms.stream().anyMatch(f -> f instanceof RegisterByEmail && f.isHidden()));
		ActivityController<MessagesActivity> mc = Robolectric.buildActivity(MessagesActivity.class).setup();
		// The timer is private, so reflection reads the one made on the first resume.
		Field f = MessagesActivity.class.getDeclaredField("timer");
		f.setAccessible(true);
		Timer first = (Timer) f.get(mc.get());
		mc.pause().resume();
		// java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
		// this proves the pause cancelled the first timer and the resume did not reuse it.
		assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
			public void run() {}
		}, 1000));
		// Tears the activity down so its timer stops before the next test.
		mc.pause().stop().destroy();
	}

	@Test
	public void signInOnOpeningOffersTheUpdateOnlyForANewerVersion() {
		ShadowAlertDialog.reset();
		Screens.start(SignInActivity.class, null);
		// Opening sign-in checks the version and stores the server's version name, 1.0 here, with
		// no dialog for an equal version.
		assertTrue(Screens.waitFor(() -> "1.0".equals(StoreUtil.getString(app, Main_Activity.KEY_VERSIONNAME, "")), 6000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		CloudServer.setVersion(2, "2.0");
		Screens.start(SignInActivity.class, null);
		assertTrue(Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 6000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A newer server version triggers the urgent update dialog as soon as the screen opens.
		assertEquals("发现新版本,为了您的正常使用，请立即更新.", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), svc.getComponent().getClassName());
		// The download URL is passed to UpdateService in the Key_Down_Url extra.
		assertEquals(Constant.downUrl, svc.getStringExtra("Key_Down_Url"));
		// The stored version name follows the server's version name.
		assertEquals("2.0", StoreUtil.getString(app, Main_Activity.KEY_VERSIONNAME, ""));
	}

	@Test
	public void registerByPhoneReportsBoundPhoneTakenNameAndWrongCode() throws Exception {
		account("6taken", "pw6");
		Register r = Screens.start(Register.class, null);
		type(r, R.id.register_phone_edit_user, "6new");
		type(r, R.id.register_phone_edit_phone, "13800000016");
		// The toast is not checked; the call only requests the code for this number.
		toastOn(r, R.id.register_phone_btn_getcode);
		String code = CloudServer.code("13800000016");
		// A code that is always wrong: one is added modulo 1000000 and padded to six digits, so
		// 999999 becomes 000000 and 004211 becomes 004212.
		type(r, R.id.register_phone_edit_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
		type(r, R.id.register_phone_edit_pwd, "pw6");
		type(r, R.id.register_phone_edit_pwd2, "pw6");
		assertEquals("注册失败", toastOn(r, R.id.register_phone_btn_sure));
		type(r, R.id.register_phone_edit_user, "6taken");
		type(r, R.id.register_phone_edit_code, code);
		// With the right code the taken name is the reason given for the failure.
		assertEquals("用户名已存在！", toastOn(r, R.id.register_phone_btn_sure));
		type(r, R.id.register_phone_edit_user, "6new");
		toastOn(r, R.id.register_phone_btn_sure); // registers 6new, binding the phone
		type(r, R.id.register_phone_edit_user, "6other");
		// The phone bound by the registration above is refused at the get-code step for any other
		// user.
		assertEquals("该手机号码已被绑定，请用该手机号直接登录！", toastOn(r, R.id.register_phone_btn_getcode));
	}

	@Test
	public void registerByEmailReportsBoundMailAndTakenName() throws Exception {
		account("6taken", "pw6");
		Register r = emailForm("6new", "6taken@mail.cn");
		// A bound address is reported even when the user name is free.
		assertEquals("该邮箱已被绑定！", toastOn(r, R.id.register_email_btn));
		type(r, R.id.register_email_user, "6taken");
		type(r, R.id.register_email_email_edit, "6new@mail.cn");
		// With a fresh address the taken name is reported instead.
		assertEquals("用户名已存在，请重新注册！", toastOn(r, R.id.register_email_btn));
	}

	@Test
	public void getBackPasswordRefusesAWrongCodeAndAnUnknownUser() throws Exception {
		account("6lost", "old6");
		GetBackPassword g = Screens.start(GetBackPassword.class, null);
		type(g, R.id.getbackpassword_user, "6nobody");
		// Requesting a code for an unknown user fails at once.
		assertEquals("验证码获取失败", toastOn(g, R.id.getbackpassword_getcode));
		type(g, R.id.getbackpassword_user, "6lost");
		toastOn(g, R.id.getbackpassword_getcode);
		String code = CloudServer.code("6lost");
		type(g, R.id.getbackpassword_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
		type(g, R.id.getbackpassword_newpwd, "new6");
		type(g, R.id.getbackpassword_newpwd2, "new6");
		assertEquals("密码修改失败", toastOn(g, R.id.getbackpassword_sure));
		// The wrong code left the old password in place, so the new one is refused at sign-in.
		assertEquals("非法的数据", alertOn(signIn("6lost", "new6"), R.id.login_btn_login));
	}

	@Test
	public void accountManagerDialogRefusesAnEmptyField() throws Exception {
		account("6empty", "pw6");
		AccountManager m = accountManager("6empty", "pw6");
		view(m, R.id.account_linear5).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// Saving an empty field only warns, and the dialog stays open for another try.
		assertEquals("请输入监护人姓名", toastOn(d, R.id.user_child_sure));
		assertTrue(d.isShowing());
		view(d, R.id.user_child_cancel).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void leavingFromSignInNeedsTwoBacksAndFinishesTheScreensBelow() throws Exception {
		Register r = Screens.start(Register.class, null);
		// The back button on the registration form opens the sign-in screen above it.
		view(r, R.id.register_phone_btn_back).performClick();
		Activity s = Screens.follow(Screens.nextStarted(1000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the app's clock starts near 0 here
		back(s);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		back(s);
		// The second Back within the time limit finishes the sign-in screen and the registration
		// screen under it.
		assertTrue(s.isFinishing() && r.isFinishing());
	}
}
