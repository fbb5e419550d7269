package com.pelvodor.atha;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService that makes a track the device's ringtone, notification sound or alarm sound. It copies
 * the track (a bundled asset, a local file or a remote file) into the public Ringtones, Notifications or
 * Alarms folder as a media-store entry of that kind of sound and makes it the default of its type. It
 * broadcasts {@link #ACTION_RINGTONE_SET} or {@link #ACTION_ERROR} and shows the result in a toast.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.pelvodor.atha.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.pelvodor.atha.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.pelvodor.atha.SetRingtoneService.RINGTONE_TYPE";
	static final String ACTION_RINGTONE_SET = "com.pelvodor.atha.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.pelvodor.atha.SetRingtoneService.ERROR";
	static final String EXTRA_ERROR_MESSAGE = "com.pelvodor.atha.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		final String typeName;
		final String directory;
		final String kindColumn;

		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				kindColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				directory = Environment.DIRECTORY_ALARMS;
				kindColumn = MediaStore.Audio.Media.IS_ALARM;
				break;
			default:
				typeName = getString(R.string.ringtone);
				directory = Environment.DIRECTORY_RINGTONES;
				kindColumn = MediaStore.Audio.Media.IS_RINGTONE;
				break;
		}

		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);

		try {
			if (item == null || item.uri == null || item.uri.length() == 0) {
				throw new IOException(getString(R.string.error_could_not_get_selected_item));
			}

			String name = Uri.parse(item.uri).getLastPathSegment();

			if (name == null || name.length() == 0) {
				name = "sound";
			}

			final String extension = MimeTypeMap.getFileExtensionFromUrl(name);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

			if (mimeType == null) {
				mimeType = "audio/mpeg";
			}

			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(kindColumn, true);

			final Uri soundUri = saveTrack(openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER)), name, directory, values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			sendResult(new Intent(ACTION_RINGTONE_SET));
			showToast(getString(R.string.sound_set, values.getAsString(MediaStore.MediaColumns.TITLE), typeName));
		} catch (IOException | RuntimeException e) {
			final String message = getString(R.string.unable_to_set_sound, typeName,
					e.getMessage() != null ? e.getMessage() : e.toString());
			final Intent errorIntent = new Intent(ACTION_ERROR);
			errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
			sendResult(errorIntent);
			showToast(message);
		}
	}

	/**
	 * Opens the track: a bundled asset from the playlist's asset folder, a remote file over HTTP, or
	 * else a local file.
	 */
	private InputStream openTrack(AudioItem item, String assetFolder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open((assetFolder != null && assetFolder.length() > 0) ? assetFolder + "/" + item.uri : item.uri);
		}

		if (item.isRemote()) {
			final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);

			final int responseCode = connection.getResponseCode();

			if (responseCode != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException(item.uri + ": HTTP " + responseCode);
			}

			return connection.getInputStream();
		}

		return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
	}

	/**
	 * Copies the track into the public folder of its sound type and adds it to the media store. From
	 * Android 10 on, apps write shared storage through the media store; before, they write the file
	 * and register its path. Nothing is left behind when this fails.
	 */
	private Uri saveTrack(InputStream in, String name, String directory, ContentValues values) throws IOException {
		final ContentResolver resolver = getContentResolver();
		OutputStream out = null;
		File file = null;
		Uri soundUri = null;
		boolean saved = false;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

				if (soundUri == null) {
					throw new IOException(directory + "/" + name);
				}

				out = resolver.openOutputStream(soundUri);
				copy(in, out);
				out.close();
				out = null;
			} else {
				final File folder = Environment.getExternalStoragePublicDirectory(directory);
				folder.mkdirs();
				file = new File(folder, name);
				out = new FileOutputStream(file);
				copy(in, out);
				out.close();
				out = null;
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

				if (soundUri == null) {
					throw new IOException(file.getAbsolutePath());
				}
			}

			saved = true;
			return soundUri;
		} finally {
			in.close();

			if (out != null) {
				out.close();
			}

			if (!saved) {
				if (file != null) {
					file.delete();
				} else if (soundUri != null) {
					resolver.delete(soundUri, null, null);
				}
			}
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int count;

		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private void sendResult(Intent intent) {
		intent.setPackage(getPackageName());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/** The service runs on a worker thread, so the toast is shown from the main thread. */
	private void showToast(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
