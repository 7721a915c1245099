package com.valtavio.RickWarrenTeachings;

import android.widget.Toast;

final class Podcast38639$18 implements Runnable {
	final Podcast38639 podcast;

	Podcast38639$18(Podcast38639 paramPodcast38639) {
		this.podcast = paramPodcast38639;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
	}
}
