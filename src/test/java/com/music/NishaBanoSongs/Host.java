package com.music.NishaBanoSongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executor;

/**
 * Does under Robolectric what the Android system does for the app: creates the two bound
 * services and registers their binders, runs each service the app starts, and idles the main
 * looper. Media files are known to the player as two-second tracks.
 */
final class Host {

	static final int TRACK_MILLIS = 2000;

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	ActivityController<Audio552489> controller;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
			}
		});
		// Background tasks run at once, so each step ends in a known state.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// The screen binds the player with its START and PLAY intents, the cache by class.
		ComponentName player = new ComponentName(app, AudioService.class);
		for (String action : new String[]{"START", "PLAY"}) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.music.NishaBanoSongs.audio.action." + action).setComponent(player),
					player, audioService.onBind(null));
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
	}

	/**
	 * Launches the screen and runs what it starts.
	 */
	Audio552489 start() {
		controller = Robolectric.buildActivity(Audio552489.class).setup();
		run();
		return controller.get();
	}

	/**
	 * Runs the started services one by one, in order, until the app starts no more.
	 */
	@SuppressWarnings("unchecked")
	void run() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			// Robolectric lists bind intents too; the app only binds with these two.
			if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
					|| "com.music.NishaBanoSongs.audio.action.START".equals(intent.getAction())) {
				continue;
			}
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				try {
					Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
					Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					throw new AssertionError(name, e);
				}
			}
			idle();
		}
	}

	/**
	 * A new process starts without the app's static state, which is otherwise kept across tests:
	 * the cache map registry, the network context, the manager's playlist and the broadcast manager.
	 */
	static void newProcess() {
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheInstances", null);
		ReflectionHelpers.setStaticField(NetworkUtils.class, "appContext", null);
		ReflectionHelpers.setStaticField(Audio552489_PlaylistManager.class, "loadedPlaylist", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The row view of a track in the screen's list.
	 */
	View row(int position) {
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * The context menu of a track's row, as a long press builds it.
	 */
	ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		return menu;
	}

	/**
	 * The entry of a group in a menu, or null when it has none.
	 */
	static MenuItem entry(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/**
	 * Picks the entry of a group in a track's context menu, as the user does.
	 */
	boolean choose(int position, int group) {
		MenuItem item = entry(contextMenu(position), group);
		if (item == null) {
			throw new AssertionError("no context entry " + group);
		}
		return controller.get().onContextItemSelected(item);
	}
}
