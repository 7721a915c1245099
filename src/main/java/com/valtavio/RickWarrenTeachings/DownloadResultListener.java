/*
 * Callback for a live stream status fetch; implementing onDownloadStatus is optional because its
 * default does nothing.
 */
package com.valtavio.RickWarrenTeachings;

/**
 * Receives a live stream's status. onDownloadStatus reports, on the worker thread, why there is
 * none: -1 for a reply that is not a status page, -3 for a connection error.
 */
public interface DownloadResultListener {

    void onDownloadFinished(DownloadResult result);

    default void onDownloadStatus(String message, int status) {
    }
}
