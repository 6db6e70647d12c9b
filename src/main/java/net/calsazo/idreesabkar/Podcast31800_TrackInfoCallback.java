package net.calsazo.idreesabkar;

final class Podcast31800_TrackInfoCallback implements InfoCallback
{
  final Podcast31800 this$0;
  final AudioItem val$item;

  Podcast31800_TrackInfoCallback(Podcast31800 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetDisplay();
    this.this$0.trackInfoTitle = this.val$item.title;
    // Without details, artist, album and year are blanked so nothing from an earlier track stays
    // shown. Shoutcast is always cleared.
    if (details != null)
    {
      this.this$0.trackInfoArtist = details.artist;
      this.this$0.trackInfoAlbum = details.album;
      this.this$0.trackInfoYear = details.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshView();
    this.this$0.showDialog(2);
  }
}
