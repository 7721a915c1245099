/*
 * Describes one track with public string fields that default to "" plus a stream type. Its url is
 * classified by the scheme before the first ':' to choose where the track plays from: an asset, a
 * local file, a download or a stream. Identity is the url alone. Items travel between components
 * as a Parcelable, whose fields are read back in the order they were written.
 */
package com.valtavio.RickWarrenTeachings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track: where it is, what it is called and how it is streamed. Also the result of reading a
 * track's tags.
 */
public class AudioItem implements Parcelable {

    /**
     * Shared by every call to empty(); its fields are public and mutable, so changing them changes
     * what every caller gets.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String url = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String date = "";
    public String description = "";
    public StreamType streamType = StreamType.ON_DEMAND;

    public enum StreamType {
        ON_DEMAND,
        LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    public AudioItem() {
    }

    private String scheme() {
        int colon = url.indexOf(':');
        int slash = url.indexOf('/');
        // "C:" style or no colon before the first slash means no scheme
        if (colon <= 1 || (slash >= 0 && slash < colon)) return "";
        return url.substring(0, colon).toLowerCase();
    }

    /**
     * True for an asset name, a path, a file: or a content: url.
     */
    boolean isLocalFile() {
        String scheme = scheme();
        return scheme.length() == 0 || scheme.equals("file") || scheme.equals("content");
    }

    /**
     * True for a bare name: the file is in the APK's assets.
     */
    boolean isAsset() {
        // "talk.mp3" is an asset, while "/sdcard/talk.mp3" has no scheme but is a path, so it is
        // not.
        return url.length() > 0 && scheme().length() == 0 && !url.startsWith("/");
    }

    boolean isDownloadable() {
        String scheme = scheme();
        // A live stream is never downloadable, even over http or https.
        return (scheme.equals("http") || scheme.equals("https")) && !streamType.isLive();
    }

    boolean isSameAs(AudioItem other) {
        // Two items with empty urls are never the same, not even an item compared with itself.
        return other != null && url.length() > 0 && url.equals(other.url);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(description);
        // The stream type is written by name; createFromParcel must read the fields in exactly
        // this order.
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.description = in.readString();
            // An unknown name throws IllegalArgumentException.
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
