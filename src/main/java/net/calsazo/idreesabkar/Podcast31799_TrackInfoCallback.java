package net.calsazo.idreesabkar;

final class Podcast31799_TrackInfoCallback implements InfoCallback
{
    final Podcast31799 podcast;
    final AudioItem track;

    Podcast31799_TrackInfoCallback(Podcast31799 podcast2, AudioItem audioItem)
    {
        podcast = podcast2;
        track = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        podcast.removeDialog(3);
        podcast.resetDisplay();
        podcast.trackInfoTitle = track.title;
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
        podcast.updateDisplay();
        // Set before showDialog(2).
        podcast.showingTrackInfo = true;
        podcast.refreshView();
        podcast.showDialog(2);
    }
}
