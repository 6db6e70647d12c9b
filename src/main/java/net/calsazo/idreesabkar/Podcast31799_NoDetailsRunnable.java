/*
 * Opens DIALOG_TRACK_INFO of a Podcast31799 for a track without looked-up details. Before that it
 * closes DIALOG_GETTING_TRACK_INFO and resets the display.
 */
package net.calsazo.idreesabkar;

final class Podcast31799_NoDetailsRunnable implements Runnable
{
    final Podcast31799 podcast;
    final AudioItem track;

    Podcast31799_NoDetailsRunnable(Podcast31799 podcast, AudioItem track)
    {
        this.podcast = podcast;
        this.track = track;
    }

    @Override
    public final void run()
    {
        // Same steps as the details callback with no details: title and description come from the
        // track, the other fields are empty.
        podcast.removeDialog(Podcast31799.DIALOG_GETTING_TRACK_INFO);
        podcast.resetDisplay();
        // refreshView runs here before the fields change, whereas the details callback refreshes
        // only after setting them.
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
        podcast.showDialog(Podcast31799.DIALOG_TRACK_INFO);
    }
}
