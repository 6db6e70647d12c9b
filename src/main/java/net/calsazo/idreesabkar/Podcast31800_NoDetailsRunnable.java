/*
 * Opens dialog 2 of a Podcast31800 for an item lacking looked-up details. It removes dialog 3,
 * resets the display, and takes the title and description from the item.
 */
package net.calsazo.idreesabkar;

final class Podcast31800_NoDetailsRunnable
  implements Runnable
{
  final Podcast31800 podcast;
  final AudioItem item;

  Podcast31800_NoDetailsRunnable(Podcast31800 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.resetDisplay();
    podcast.refreshView();
    podcast.trackInfoTitle = item.title;
    // The other four fields are blanked so that an earlier track's values do not show.
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.updateDisplay();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
