/*
 * Watches system volume-change broadcasts and passes the current media-stream volume to a
 * VolumeListener. register creates a VolumeReceiver and registers it on the given context;
 * unregister removes it and clears the listener, so it has an effect only after register. The
 * receiver holds the monitor only weakly, so a registered receiver does not on its own keep the
 * monitor alive.
 */
package com.qh.tesla.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public class VolumeMonitor {
	private Context context;
	private VolumeReceiver receiver;
	private VolumeListener listener;
	private AudioManager audioManager;
	private boolean registered = false;

	public VolumeMonitor(Context context) {
		this.context = context;
		audioManager = (AudioManager) context.getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Returns -1 when the audio service was unavailable; the receiver skips negative values.
	 */
	public int getVolume() {
		return (audioManager != null) ? audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
	}

	public VolumeListener getListener() {
		return listener;
	}

	public void setListener(VolumeListener listener) {
		this.listener = listener;
	}

	public void register() {
		receiver = new VolumeReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		context.registerReceiver(receiver, filter);
		registered = true;
	}

	public void unregister() {
		if (registered) {
			try {
				context.unregisterReceiver(receiver);
				listener = null;
				registered = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static class VolumeReceiver extends BroadcastReceiver {
		private WeakReference<VolumeMonitor> volumeRef;

		public VolumeReceiver(VolumeMonitor monitor) {
			volumeRef = new WeakReference<VolumeMonitor>(monitor);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only changes whose stream-type extra equals 3 are forwarded; a missing extra reads
			// as -1 and is ignored. The volume passed on is read fresh from AudioManager, not from
			// the intent.
			if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
				boolean isMedia = 3 == intent.getIntExtra(
						"android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
				if (isMedia) {
					VolumeMonitor monitor = volumeRef.get();
					if (monitor != null) {
						VolumeListener volumeListener = monitor.getListener();
						if (volumeListener != null) {
							int volume = monitor.getVolume();
							if (volume >= 0) {
								volumeListener.onVolumeChanged(volume);
							}
						}
					}
				}
			}
		}
	}

	public interface VolumeListener {
		public void onVolumeChanged(int volume);
	}
}
