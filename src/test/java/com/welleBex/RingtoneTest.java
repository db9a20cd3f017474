/*
 * Drives Audio601197's context menu entries that set a sound, in Robolectric. A
 * LocalBroadcastManager receiver records the URI extra of each RINGTONE_SET broadcast, and the
 * tests compare it with the ALARM_ALERT system setting. setUp grants the storage permission,
 * mounts storage, registers the receiver before the activity is built and expects four list rows.
 * Each test then flips the write-settings app op, the storage state or the storage permission to
 * reach one branch.
 */
package com.welleBex;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The context menu's ringtone, notification and alarm entries, through the write-settings
 * and storage permission steps, to SetRingtoneService and its RINGTONE_SET broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * Its app serves as the context for permissions, settings, the resolver and broadcasts
	 * throughout.
	 */
	private final Host host = new Host();
	/**
	 * One entry per RINGTONE_SET broadcast received, in order; a broadcast without the URI extra
	 * would add null.
	 */
	private final List<String> setUris = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setUris.add(intent.getStringExtra("com.sampleapp.SetRingtoneService.RINGTONE_URI"));
		}
	};
	private ActivityController<Audio601197> controller;
	private Audio601197 screen;

	@Before
	public void setUp() {
		// Settings.System.canWrite starts true: Robolectric allows the write-settings app op.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without Robolectric's fake provider the resolver takes the MediaStore insert itself.
		ShadowContentResolver.registerProviderInternal("media", null);
		IntentFilter filter = new IntentFilter("com.sampleapp.SetRingtoneService.RINGTONE_SET");
		// An intent must carry only categories the filter lists, so adding DEFAULT lets a
		// broadcast that carries it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the activity starts so no broadcast from it is missed.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
		controller = Robolectric.buildActivity(Audio601197.class).setup();
		screen = controller.get();
		host.deliver();
		// The row indices passed to choose below refer to these four rows.
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		// The activity is taken through its lifecycle to destroy before host.destroy.
		controller.pause().stop().destroy();
		host.destroy();
	}

	/**
	 * Builds a menu item whose id is the row and whose group is the sound type, and hands it
	 * straight to onContextItemSelected without opening a menu. In these tests group 3 leads to
	 * the alarm sound and group 2 to the notification sound.
	 */
	private void choose(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		Host.idle();
	}

	/**
	 * MODE_ERRORED makes Settings.System.canWrite false for this uid and package; MODE_ALLOWED
	 * makes it true.
	 */
	private void writeSettings(boolean allowed) {
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private String alarm() {
		// Null until some sound has been stored as the alarm.
		return Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT);
	}

	@Test
	public void alarmEntrySetsTheAssetAsAlarmSound() {
		assertNull(alarm());
		// Row 0 with the alarm group; one broadcast must follow, carrying a MediaStore external
		// audio URI that equals the stored alarm.
		choose(3, 0);
		host.deliver();
		assertEquals(1, setUris.size());
		assertTrue(setUris.get(0).startsWith("content://media/external/audio/media/"));
		assertEquals(setUris.get(0), alarm());
	}

	@Test
	public void writeSettingsAskedThenSoundSet() {
		// With write settings refused, the entry shows a dialog whose message is
		// write_settings_permission_request. Its positive button starts
		// ACTION_MANAGE_WRITE_SETTINGS for this package for a result.
		writeSettings(false);
		choose(3, 1);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
		assertEquals("package:com.welleBex", asked.intent.getDataString());

		// Allowed again before the result arrives, so the sound being set after a RESULT_CANCELED
		// shows that the screen checks the permission again rather than the result code.
		writeSettings(true);
		// The settings screen answers RESULT_CANCELED whatever the user did.
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		host.deliver();
		assertEquals(1, setUris.size());
		assertEquals(setUris.get(0), alarm());
	}

	@Test
	public void refusalsSetNothing() {
		// A live stream, named by the entry's sound type
		choose(2, 3);
		// The toast names the sound type of the entry, here notification_sound.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());

		// No shared storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(3, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Storage permission asked and denied
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(3, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[]{ PackageManager.PERMISSION_DENIED });

		host.deliver();
		// None of the three refusals may broadcast or store an alarm.
		assertTrue(setUris.isEmpty());
		assertNull(alarm());
	}
}
