package weltatra.android.smartmaps.utils.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.util.Vector;

import weltatra.android.smartmaps.settings.Settings;
import weltatra.android.smartmaps.utils.Logger;

/**
 * Plays sound files one after another and stops itself when all are played. Extras:
 * EXTRA_FILEPATHS one path or a ';'-separated list, EXTRA_DELETE_FILE delete each file after
 * playing, EXTRA_PLAY_AS_NOTIFICATION play on the navigation voice stream
 * (KEY_S_NAVIGATION_VOICE_TYPE: "0" music, "1" notification, else ring) instead of music. Files of
 * a new request are queued behind those still playing.
 */
public class AudioPlayService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private static final String TAG = "AudioPlayService";

	/**
	 * Volume of the navigation voice stream as last set with the volume keys (CustomActivity).
	 */
	public static int originalVolumeMedia = -1;

	private Vector<Sound> queue = new Vector<Sound>();
	private MediaPlayer player;
	private Sound current;

	private static class Sound {
		String path;
		boolean delete;
		int stream;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("EXTRA_FILEPATHS") != null) {
			boolean delete = intent.getBooleanExtra("EXTRA_DELETE_FILE", false);
			int stream = AudioManager.STREAM_MUSIC;
			if (intent.getBooleanExtra("EXTRA_PLAY_AS_NOTIFICATION", false)) {
				String type = Settings.getPrefString("KEY_S_NAVIGATION_VOICE_TYPE", "0");
				if (type.equals("1"))
					stream = AudioManager.STREAM_NOTIFICATION;
				else if (!type.equals("0"))
					stream = AudioManager.STREAM_RING;
			}
			for (String path : intent.getStringExtra("EXTRA_FILEPATHS").split(";")) {
				if (path.length() == 0)
					continue;
				Sound sound = new Sound();
				sound.path = path;
				sound.delete = delete;
				sound.stream = stream;
				queue.add(sound);
			}
		}
		if (player == null)
			playNext();
		return START_NOT_STICKY;
	}

	private void playNext() {
		while (queue.size() > 0) {
			Sound sound = queue.remove(0);
			try {
				player = new MediaPlayer();
				player.setAudioStreamType(sound.stream);
				player.setDataSource(sound.path);
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.prepare();
				current = sound;
				player.start();
				return;
			} catch (Exception e) {
				Logger.e(TAG, "playNext(), " + sound.path, e);
				player.release();
				player = null;
			}
		}
		stopSelf();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		player = null;
		if (current.delete)
			new File(current.path).delete();
		playNext();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.w(TAG, "onError(" + what + ", " + extra + ")");
		onCompletion(mp);
		return true;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		queue.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
