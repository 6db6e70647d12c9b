package net.calsazo.idreesabkar;

final class Audioplayer_1586768809_1af5387f0b$17 implements InfoCallback
{
  final Audioplayer_1586768809_1af5387f0b owner;
  final AudioItem audioItem;

  Audioplayer_1586768809_1af5387f0b$17(Audioplayer_1586768809_1af5387f0b activity, AudioItem item)
  {
    owner = activity; audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    // Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and genre
    // empty rather than stale.
    owner.removeDialog(3);
    owner.resetDisplay();
    owner.itemName = audioItem.title;
    if (details != null)
    {
      owner.artist = details.artist;
      owner.album = details.album;
      owner.genre = details.year;
    }
    else
    {
      owner.artist = "";
      owner.album = "";
      owner.genre = "";
    }
    owner.comment = "";
    owner.itemUrl = audioItem.uri;
    owner.updateDisplay();
    // infoShown is set before refreshView, so the refresh already sees it.
    owner.infoShown = true;
    owner.refreshView();
    owner.showDialog(2);
  }
}
