/*
 * Takes the looked-up details of one item and shows them in dialog 2 of a Podcast31800, after
 * removing dialog 3 and resetting the display.
 */
package net.calsazo.idreesabkar;

final class Podcast31800_TrackInfoCallback implements InfoCallback
{
  final Podcast31800 podcast;
  final AudioItem item;

  Podcast31800_TrackInfoCallback(Podcast31800 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    podcast.removeDialog(3);
    podcast.resetDisplay();
    podcast.trackInfoTitle = item.title;
    // Without details, artist, album and year are blanked so nothing from an earlier track stays
    // shown. Shoutcast is always cleared.
    if (details != null)
    {
      podcast.trackInfoArtist = details.artist;
      podcast.trackInfoAlbum = details.album;
      podcast.trackInfoYear = details.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    // The description always comes from the item, never from the details.
    podcast.trackInfoDescription = item.description;
    podcast.updateDisplay();
    // Set before refreshView and showDialog(2), which run last.
    podcast.showingTrackInfo = true;
    podcast.refreshView();
    podcast.showDialog(2);
  }
}
