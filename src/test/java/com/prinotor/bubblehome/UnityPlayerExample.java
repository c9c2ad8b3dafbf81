/*
 * Runs the app as scripted by system properties and prints each call's return value, latest toast
 * and latest dialog instead of asserting. play builds the manifest's launcher activity, fakes the
 * running services through registerRunningServices and invokes the requested methods by
 * reflection. It then waits so that background work can log. MainActivityTest reuses the service
 * helper.
 */
package com.prinotor.bubblehome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the Unity player's part. Launches the launcher activity, registers -Drunning's packages as
 * running services, then calls each -Dcalls entry ("Name:arg,arg;Name") on it by name, as the game's scripts do.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample {
	@Test
	public void play() throws Exception {
		// Robolectric log output goes to standard output, so CPS and other tags appear alongside
		// the printed results.
		ShadowLog.stream = System.out;
		Context app = RuntimeEnvironment.getApplication();
		// The activity class comes from the manifest's launch intent, so the activity declared as
		// launcher is the one driven.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		// With running unset, the empty string splits into one empty entry, so a single service
		// with an empty package name is registered.
		registerRunningServices(app, System.getProperty("running", ""));
		// An unset calls property splits into one empty entry, which matches no method name, so
		// nothing is invoked.
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] parts = call.split(":", 2);
			// The -1 limit keeps trailing empty arguments, so "CopyText:" passes one empty string.
			// Every argument is a String.
			Object[] args = parts.length > 1 ? parts[1].split(",", -1) : new Object[0];
			for (Method method : activity.getClass().getMethods()) {
				// Every public method whose name and argument count match is called, so overloads
				// of equal arity are each invoked. A method whose parameters cannot take Strings
				// makes invoke throw.
				if (method.getName().equals(parts[0]) && method.getParameterCount() == args.length) {
					Object result = method.invoke(activity, args);
					// Idling runs posted work, so the toast and dialog printed below reflect this
					// call.
					shadowOf(Looper.getMainLooper()).idle();
					System.out.println(call + " -> " + result + "; toast: " + ShadowToast.getTextOfLatestToast());
					// The latest dialog may stem from an earlier call, since nothing clears it
					// between calls.
					AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
					if (dialog != null) {
						System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
					}
				}
			}
		}
		// Gives asynchronous work, such as the protection scan, a second to log before the test
		// ends.
		Thread.sleep(1000);
	}

	/** Registers each of the comma-separated packages as a running service of the device. */
	static void registerRunningServices(Context context, String packages) {
		// setServices replaces the whole list, so each call overrides the previous registration.
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		for (String pkg : packages.split(",")) {
			ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
			service.service = new ComponentName(pkg, pkg + ".Service");
			services.add(service);
		}
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}
}
