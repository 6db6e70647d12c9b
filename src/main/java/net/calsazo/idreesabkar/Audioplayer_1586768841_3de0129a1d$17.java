package net.calsazo.idreesabkar;

/**
 * Fills the info fields from the fetched track details, removes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1586768841_3de0129a1d$17 implements InfoCallback {
    final Audioplayer_1586768841_3de0129a1d this$0;
    final AudioItem val$item;

    Audioplayer_1586768841_3de0129a1d$17(Audioplayer_1586768841_3de0129a1d this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackDetails info)
    {
        this$0.removeDialog(3);
        this$0.resetDisplay();
        this$0.infoTitle = val$item.title;
        // A null result still shows the dialog, with empty strings in place of the missing
        // details.
        if (info != null)
        {
            this$0.infoHeading = info.artist;
            this$0.infoSubheading = info.album;
            this$0.infoDetails = info.year;
        } else
        {
            this$0.infoHeading = "";
            this$0.infoSubheading = "";
            this$0.infoDetails = "";
        }
        this$0.infoNotes = "";
        this$0.infoPath = val$item.uri;
        this$0.updateDisplay();
        // infoReady is set only after every info field has been filled.
        this$0.infoReady = true;
        this$0.refreshView();
        this$0.showDialog(2);
    }
}
