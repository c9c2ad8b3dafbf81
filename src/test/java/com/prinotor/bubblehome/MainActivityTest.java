/*
 * Drives the launcher activity under Robolectric and checks its effects from outside: log lines by
 * tag, toasts, alert dialogs, clipboard, started intents, process kill and the telephony device
 * id. Each test gets a fresh activity from launch. The helpers read the latest dialog, press its
 * buttons and flush the main looper, so click handlers have already run when a test asserts.
 */
package com.prinotor.bubblehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torlevel.cps.CPSHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume, so tests can read its
		// fields, such as the web view, right away.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		// Only the message text is kept, in log order, so tests can check membership or count
		// distinct messages.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static void click(int button) {
		// Acts on whichever dialog was shown last. Idling the main looper runs the queued click
		// handling, so its effects are visible to the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialog() {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Joins title and message with a colon and a space, which is the form every dialog
		// assertion compares against.
		return dialog.getTitle() + ": " + dialog.getMessage();
	}

	@Test
	public void startsAsTheAppAndLogsOnDestroy() {
		assertEquals("com.prinotor.bubblehome", activity.getPackageName());
		controller.destroy();
		// Destroying the activity must write the onDestroy message under the tag eeeee.
		assertTrue(logs("eeeee").contains("onDestroy"));
	}

	@Test
	public void sslErrorAsksWhetherToContinue() {
		// The web view is private, so it is read by reflection to reach the client installed on
		// it.
		WebView webView = ReflectionHelpers.getField(activity, "webView");
		final List<String> answers = new ArrayList<>();
		// Records each decision so the test can check which button maps to proceed and which to
		// cancel.
		SslErrorHandler handler = new SslErrorHandler() {
			@Override public void proceed() { answers.add("proceed"); }
			@Override public void cancel() { answers.add("cancel"); }
		};
		// Indexed by error code: the constants run from SSL_NOTYETVALID (0) to SSL_DATE_INVALID
		// (4), so code 1, SSL_EXPIRED, expects the expired message.
		String[] messages = {"The certificate is not yet valid.", "The certificate has expired.",
				"The certificate Hostname mismatch.", "The certificate authority is not trusted.", "SSL Certificate error."};
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Each error opens a new dialog, and none is answered inside the loop, so the handler
		// records nothing yet.
		for (int error = SslError.SSL_NOTYETVALID; error <= SslError.SSL_DATE_INVALID; error++) {
			client.onReceivedSslError(webView, handler, new SslError(error, (SslCertificate) null, "https://example.org"));
			assertEquals("SSL Certificate Error: " + messages[error] + " Do you want to continue anyway?", latestDialog());
		}
		// The positive button of the last dialog, the one for SSL_DATE_INVALID, must call proceed.
		click(AlertDialog.BUTTON_POSITIVE);
		client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://example.org"));
		// The negative button must call cancel, so the recorded answers follow click order.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("proceed", "cancel"), answers);
	}

	@Test
	public void copyTextFillsTheClipboard() {
		activity.CopyText("invite-42");
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text must be the first clip item, and a toast must confirm the copy.
		assertEquals("invite-42", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copy success", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gameExitAsksThenStopsCpsAndKillsTheProcess() {
		activity.GameExit();
		assertEquals("Quit: Do you really want to quit the game?", latestDialog());
		// Declining only dismisses the dialog and leaves the process alive.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		activity.GameExit();
		// Confirming must first log that protection stopped under CPS, and then kill the app's own
		// process.
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(logs("CPS").contains("protection stopped"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void updateOpensTheMarketOrTellsThereIsNone() {
		// With nothing registered to handle the intent, the activity must fall back to this toast.
		activity.GPGengxing();
		assertEquals("You don't have an app marketplace installed, not even a browser", ShadowToast.getTextOfLatestToast());

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		Uri page = Uri.parse("https://play.google.com/store/apps/details?id=com.prinotor.bubblehome");
		// With only the web page resolvable, the test checks no started activity; it expects the
		// content view to remain the web view.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), store);
		activity.GPGengxing();
		assertEquals(ReflectionHelpers.getField(activity, "webView"), shadowOf(activity).getContentView());

		Uri market = Uri.parse("market://details?id=com.prinotor.bubblehome");
		// Once the market scheme also resolves, the market link is the one started, ahead of the
		// web page.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
		activity.GPGengxing();
		assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void imeiIsTheDeviceIdOrEmptyWhenRefused() {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		assertEquals("356938035643809", activity.getimeiid());
		shadowOf(tm).setReadPhoneStatePermission(false);
		// Revoking the phone-state permission must yield an empty string rather than an exception.
		assertEquals("", activity.getimeiid());
	}

	@Test
	public void cpsStartReportsRunningListedToolsOnly() throws InterruptedException {
		// Two packages run and two tools are listed in cps.hdb. Only org.cheat.speed is in both
		// lists, so exactly one finding is expected.
		UnityPlayerExample.registerRunningServices(activity, "com.example.notes,org.cheat.speed");
		System.setProperty("cps.hdb", "org.cheat.speed,org.cheat.memory");
		activity.CPSHelperLogin("u-9", "alice", "token-secret");
		activity.CPSHelperStart("SN-1", "game-7", "key");
		String finding = "hack tool org.cheat.speed found: app SN-1, game game-7, user u-9";
		// The finding arrives asynchronously, so the test polls up to 50 times at 100 ms, about
		// five seconds, before asserting.
		for (int wait = 0; wait < 50 && !logs("CPS").contains(finding); wait++) {
			Thread.sleep(100);
		}
		// Protection is stopped and the property cleared before any assertion, so they do not
		// carry over into later tests.
		CPSHelper.getInstance().Stop();
		System.clearProperty("cps.hdb");
		List<String> cps = logs("CPS");
		assertTrue(cps.contains("protection started for app SN-1, game game-7"));
		// Repeated reports of the same tool count once. A second distinct hack tool line, such as
		// one for org.cheat.memory, fails the test.
		assertEquals(1, cps.stream().filter(message -> message.startsWith("hack tool")).distinct().count());
		assertTrue(cps.contains(finding));
	}

	@Test
	public void cpsLoginHandsTheUserOn() {
		activity.CPSHelperLogin("u-9", "alice", "token-secret");
		// Login must log exactly one CPS line, naming the user id and the user name.
		assertEquals(Arrays.asList("user u-9 (alice)"), logs("CPS"));
	}
}
