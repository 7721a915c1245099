/*
 * Runnable for a failed track-info fetch: it closes the progress dialog and shows a long toast
 * instead of the info dialog. Unlike the other handlers it leaves trackInfoTask and the track-info
 * fields untouched.
 */
package com.valtavio.RickWarrenTeachings;

import android.widget.Toast;

final class Podcast38639_TrackInfoUnavailable implements Runnable {
	final Podcast38639 podcast;

	Podcast38639_TrackInfoUnavailable(Podcast38639 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(Podcast38639.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
