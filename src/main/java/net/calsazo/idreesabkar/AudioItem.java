/*
 * Describes one track, its source and its display tags, and moves it between components as a
 * Parcelable. Identity is by uri: isSameAs and isSameTrack compare only that, so the same uri from
 * two sources counts as one track. writeToParcel and CREATOR must keep the same field order.
 */
package net.calsazo.idreesabkar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Put in Bundles and Intents as a Parcelable (and only that, so
 * putExtra(String, item) stays unambiguous).
 */
public class AudioItem implements Parcelable {
    /**
     * Its uri is null, so isSameAs never matches it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, TrackType.LOCAL);

    /** Asset name relative to Playlist.folder, file path or http(s) URL, depending on source. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** Publication date or year, as text; see DateParser. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    /** Never null. */
    public TrackType source;

    /**
     * Package-private, so code outside this package gets items from a parcel or from empty().
     */
    AudioItem(String uri, TrackType source) {
        this.uri = uri;
        this.source = source;
    }

    /** One shared placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return source == TrackType.REMOTE;
    }

    public boolean isLocal() {
        return source == TrackType.LOCAL;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** True when uri is an http(s) URL, which share and now-playing texts show after the title. */
    public boolean showsUrl() {
        return uri != null && uri.matches("(?i)https?://.*");
    }

    public boolean isSameAs(AudioItem other) {
        // Null uris never match, not even each other.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Tolerates null in both arguments: a null a gives false, and isSameAs handles a null b.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the order CREATOR reads them back, so both must change
        // together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        // The enum goes by name, so reordering TrackType keeps parcels readable but renaming a
        // constant does not.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source is filled in last, after the strings, to follow the write order.
            AudioItem item = new AudioItem(in.readString(), null);
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            // valueOf throws IllegalArgumentException for a name TrackType no longer has.
            item.source = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
