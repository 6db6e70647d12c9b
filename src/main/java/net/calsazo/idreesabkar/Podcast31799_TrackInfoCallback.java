/*
 * Takes the tag details of one track and shows them in DIALOG_TRACK_INFO of a Podcast31799. A null
 * result still opens the dialog, with only the title and description filled.
 */
package net.calsazo.idreesabkar;

final class Podcast31799_TrackInfoCallback implements InfoCallback
{
    final Podcast31799 podcast;
    final AudioItem track;

    Podcast31799_TrackInfoCallback(Podcast31799 podcast, AudioItem track)
    {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails)
    {
        // DIALOG_GETTING_TRACK_INFO is removed first, on both the null and the non-null path.
        podcast.removeDialog(Podcast31799.DIALOG_GETTING_TRACK_INFO);
        podcast.resetDisplay();
        podcast.trackInfoTitle = track.title;
        // Null comes, for example, from StreamInfoTask when connecting or reading throws an
        // IOException.
        if (trackDetails != null)
        {
            podcast.trackInfoArtist = trackDetails.artist;
            podcast.trackInfoAlbum = trackDetails.album;
            podcast.trackInfoYear = trackDetails.year;
        }
        else
        {
            // Cleared so values from a previously shown track do not remain.
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Always cleared, whether or not details arrived.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        // updateDisplay runs only after every field has its new value, so it never mixes two
        // tracks.
        podcast.updateDisplay();
        // Set before showDialog.
        podcast.showingTrackInfo = true;
        podcast.refreshView();
        podcast.showDialog(Podcast31799.DIALOG_TRACK_INFO);
    }
}
