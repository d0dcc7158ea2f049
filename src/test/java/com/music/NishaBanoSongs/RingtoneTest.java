/*
 * Tests setting a track as a ringtone, notification or alarm sound from the screen's context menu,
 * group 1, 2 or 3. The path runs through the external storage, phone, storage permission and
 * write-settings checks in the screen, then through SetRingtoneService, which copies the track to
 * public external storage, adds it to the media store and sets the default sound. MediaProvider,
 * registered under the "media" authority, keeps inserted rows in a list whose position plus one is
 * the row id, so the default URI can be queried back. setUp gives every test a fresh process,
 * mounted storage, the storage permission and a started screen.
 */
package com.music.NishaBanoSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A track becomes the ringtone, notification or alarm sound from its context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * The asset folder whose track_1.wav to track_3.wav are compared byte for byte with the
	 * copies.
	 */
	private static final String FOLDER = "Audio552489/playlist_994859_762574_552489";
	/**
	 * Prefix of the service's extra keys and of its broadcast actions.
	 */
	private static final String SERVICE = "com.music.NishaBanoSongs.SetRingtoneService.";
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private Host host;
	private Audio552489 screen;

	@Before
	public void setUp() {
		Host.newProcess();
		// MediaStore URIs resolve to the in-memory provider under this authority.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// Mounted, since unmounted storage only shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		// With the permission held, a selection does not open a permission request.
		shadowOf(host.app).grantPermissions(STORAGE);
		screen = host.start();
	}

	@Test
	public void setsRingtoneNotificationAndAlarm() throws IOException {
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
		// Round i sets track i + 1 through group i + 1: ringtone, notification, alarm.
		for (int i = 0; i < 3; i++) {
			select(host.contextMenu(i), i + 1);
			// The copied file and the media-store row are checked only after host.run.
			host.run();
			String name = "track_" + (i + 1) + ".wav";
			File file = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), name);
			assertArrayEquals(name, read(host.app.getAssets().open(FOLDER + "/" + name)), read(new FileInputStream(file)));
			// The default URI ends in the inserted row's id, which MediaProvider.query turns back
			// into that row.
			Cursor row = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]), null, null, null, null);
			assertTrue(row.moveToFirst());
			assertEquals(file.getAbsolutePath(), row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
			// MatrixCursor gives a stored Boolean true as the string "true".
			assertEquals("true", row.getString(row.getColumnIndex(flags[i])));
		}
	}

	@Test
	public void writeSettingsScreenOpensAndTheRequestResumes() {
		// Coming back without the access drops the request; coming back with it resumes the request.
		for (boolean granted : new boolean[]{false, true}) {
			setCanWrite(false);
			select(host.contextMenu(1), 2);
			// The positive button of the explanation dialog opens the settings screen.
			click(AlertDialog.BUTTON_POSITIVE);
			ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			// The settings intent names this package through a "package:" URI.
			assertEquals("package:com.music.NishaBanoSongs", settings.intent.getDataString());
			assertFalse(ringtoneServiceStarted());
			setCanWrite(granted);
			// RESULT_CANCELED both times: the outcome depends on the access held on return, not on
			// the result code.
			shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			host.run();
			assertEquals(granted, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
		}
	}

	@Test
	public void storagePermissionIsAskedAndADenialSetsNothing() {
		// Denied, so the selection starts a permission request.
		shadowOf(host.app).denyPermissions(STORAGE);
		select(host.contextMenu(2), 3);
		answerPermission(3, PackageManager.PERMISSION_DENIED);
		assertFalse(ringtoneServiceStarted());

		// After a denial the confirm dialog explains first; granting then sets the alarm.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
		select(host.contextMenu(2), 3);
		// Nothing starts while the dialog waits for an answer.
		assertFalse(ringtoneServiceStarted());
		click(AlertDialog.BUTTON_POSITIVE);
		answerPermission(3, PackageManager.PERMISSION_GRANTED);
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void eachFailedCheckShowsItsToastAndStartsNothing() {
		// Group 3 is the alarm entry, so the toast names the alarm sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		select(host.contextMenu(0), 3);
		assertToast("Unable to set the alarm sound: no external storage");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Built while the device still has a phone, so its group-1 entry is still there after the
		// phone type changes.
		ContextMenuBuilder menu = host.contextMenu(0);
		TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(menu, 1);
		assertToast("Unable to set a ringtone on a device without a phone");
		// A menu built after the change has no ringtone entry.
		assertNull("no ringtone entry without a phone", Host.entry(host.contextMenu(0), 1));

		((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(0).trackType =
				AudioItem.TrackType.LIVE_STREAM;
		select(host.contextMenu(0), 2);
		assertToast("A live stream cannot be set as the notification sound");

		// A second screen whose list has not loaded yet.
		Audio552489 fresh = Robolectric.buildActivity(Audio552489.class).setup().get();
		fresh.onContextItemSelected(Host.entry(menu, 2));
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		assertFalse(ringtoneServiceStarted());
	}

	@Test
	public void serviceReportsAnErrorAndLeavesNoFile() throws IOException {
		final List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SERVICE + "ERROR");
		filter.addAction(SERVICE + "RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
		// Port 0 picks a free port; every request gets 404 with no body (-1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			// An asset name not in FOLDER and an address answering 404.
			String[] uris = {"missing.wav", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3"};
			AudioItem.TrackType[] kinds = {AudioItem.TrackType.ASSET, AudioItem.TrackType.URL};
			for (int i = 0; i < 2; i++) {
				Intent intent = new Intent(host.app, SetRingtoneService.class)
						.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uris[i], "T", "", kinds[i]))
						.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER)
						.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
				Host.idle();
			}
		} finally {
			server.stop(0);
		}
		// One ERROR per request and no RINGTONE_SET.
		assertEquals(Arrays.asList(SERVICE + "ERROR", SERVICE + "ERROR"), results);
		// No file is left in the Ringtones directory after either failure.
		assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list().length);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * The track's context menu as its row builds it.
	 */
	private void select(ContextMenuBuilder menu, int group) {
		// Host.entry finds the menu entry of the given group.
		screen.onContextItemSelected(Host.entry(menu, group));
	}

	/**
	 * Answers the screen's storage permission request the way the system does.
	 */
	private void answerPermission(int requestCode, int result) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		assertArrayEquals(STORAGE, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		// RESULT_OK with parallel arrays: results[0] answers names[0].
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	private static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Lets the click's work run before the caller checks the outcome.
		Host.idle();
	}

	private void assertToast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		assertFalse(ringtoneServiceStarted());
	}

	private boolean ringtoneServiceStarted() {
		Host.idle();
		Intent intent;
		// Drains the queue of started services, so a later call sees only services started after
		// this one.
		while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	private void setCanWrite(boolean allowed) {
		// WRITE_SETTINGS for this uid and package: MODE_ALLOWED grants the access, MODE_ERRORED
		// takes it away.
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads in 8192-byte chunks until read returns -1.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		// Closes the stream it was given.
		in.close();
		return out.toByteArray();
	}

	/**
	 * A stand-in for the media store: rows kept in memory, each one an audio file.
	 */
	private static class MediaProvider extends ContentProvider {
		/**
		 * Row id is list index plus one; deleted rows stay as null so later ids do not shift.
		 */
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			// The id is the list size after the add, so the first row is 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int count = 0;
			for (int i = 0; i < rows.size(); i++) {
				// The file path is matched against args[0]; the selection text is not read.
				if (rows.get(i) != null && args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
					rows.set(i, null);
					count++;
				}
			}
			return count;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The id from the URI, minus one, picks the list position.
			ContentValues row = rows.get((int) ContentUris.parseId(uri) - 1);
			// A one-row cursor whose columns are that row's keys.
			MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String key : row.keySet()) {
				builder.add(row.get(key));
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/*";
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing and report zero rows.
			return 0;
		}
	}
}
