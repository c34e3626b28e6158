package com.org.qustodian.run;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

import java.io.IOException;

/**
 * Host part: a device's VideoView opens the stream, prepares it, calls the prepared listener and,
 * when the clip ends, the completion listener. Robolectric's VideoView only records the URI; this
 * one plays it through a MediaPlayer (media info for every source: see AppRun.launch).
 */
@Implements(VideoView.class)
public class ShadowVideoPlayback extends ShadowVideoView {

	@RealObject
	private VideoView view;
	private MediaPlayer player;

	@Implementation
	protected void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		stopPlayback();
		player = new MediaPlayer();
		player.setOnPreparedListener(mp -> {
			if (getOnPreparedListener() != null)
				getOnPreparedListener().onPrepared(mp);
		});
		player.setOnCompletionListener(mp -> {
			if (getOnCompletionListener() != null)
				getOnCompletionListener().onCompletion(mp);
		});
		try {
			player.setDataSource(view.getContext(), uri);
			player.prepareAsync();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Implementation
	protected void start() {
		super.start();
		if (player != null)
			player.start();
	}

	@Implementation
	protected void stopPlayback() {
		super.stopPlayback();
		if (player != null)
			player.release();
		player = null;
	}
}
