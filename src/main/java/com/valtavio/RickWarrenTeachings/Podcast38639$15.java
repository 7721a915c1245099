package com.valtavio.RickWarrenTeachings;

/**
 * Holds the podcast and the item so the download result can be passed back for that item.
 */
final class Podcast38639$15 implements DownloadResultListener {
	final Podcast38639 podcast;
	final AudioItem item;

	Podcast38639$15(Podcast38639 paramPodcast38639, AudioItem paramAudioItem) {
		this.podcast = paramPodcast38639;
		this.item = paramAudioItem;
	}

	@Override
	public final void onDownloadFinished(DownloadResult paramDownloadResult) {
		Podcast38639.access$2700(podcast, item, paramDownloadResult);
	}
	@Override
	public final void onDownloadStatus(String message, int status) {
		// Only statuses -3 and -1 store the message; every other status is ignored.
		if (status == -3 || status == -1) {
			podcast.downloadErrorMessage = message;
		}
	}
}
