package net.calsazo.idreesabkar;

final class Podcast31800_NoDetailsRunnable
  implements Runnable
{
  final Podcast31800 this$0;
  final AudioItem val$item;

  Podcast31800_NoDetailsRunnable(Podcast31800 podcast, AudioItem item)
  {
    this.this$0 = podcast;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetDisplay();
    this.this$0.refreshView();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
