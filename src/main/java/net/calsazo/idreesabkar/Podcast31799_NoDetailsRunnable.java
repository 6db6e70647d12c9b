package net.calsazo.idreesabkar;

final class Podcast31799_NoDetailsRunnable implements Runnable
{
    final Podcast31799 podcast;
    final AudioItem track;

    Podcast31799_NoDetailsRunnable(Podcast31799 podcast2, AudioItem audioItem)
    {
        podcast = podcast2;
        track = audioItem;
    }

    @Override
    public final void run()
    {
        // Same steps as the details callback with no details: title and description come from the
        // track, the other fields are empty.
        podcast.removeDialog(3);
        podcast.resetDisplay();
        podcast.refreshView();
        podcast.trackInfoTitle = track.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        // Cleared so a previous track's values do not show.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = track.description;
        podcast.updateDisplay();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
