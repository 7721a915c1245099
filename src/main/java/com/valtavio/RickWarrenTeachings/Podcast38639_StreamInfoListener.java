/*
 * Binds a download callback to one Podcast38639 screen and one item. A finished download goes to
 * showTrackInfo for that item, and the error statuses leave their message in downloadErrorMessage
 * for the screen.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * Holds the podcast and the item so the download result can be passed back for that item.
 */
final class Podcast38639_StreamInfoListener implements DownloadResultListener {
	final Podcast38639 podcast;
	final AudioItem item;

	Podcast38639_StreamInfoListener(Podcast38639 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}
	@Override
	public final void onDownloadStatus(String message, int status) {
		// Only statuses -3 and -1 store the message; every other status is ignored.
		if (status == -3 || status == -1) {
			podcast.downloadErrorMessage = message;
		}
	}
}
