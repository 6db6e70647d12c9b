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
    public final void onTrackDetails(TrackDetails info)
    {
        this$0.removeDialog(3);
        Audioplayer_1586768841_3de0129a1d.access$5400(this$0);
        this$0.infoTitle = val$item.title;
        // A null result still shows the dialog, with empty strings in place of the missing
        // details.
        if (info != null)
        {
            this$0.infoHeading = info.heading;
            this$0.infoSubheading = info.subheading;
            this$0.infoDetails = info.details;
        } else
        {
            this$0.infoHeading = "";
            this$0.infoSubheading = "";
            this$0.infoDetails = "";
        }
        this$0.infoNotes = "";
        this$0.infoPath = val$item.path;
        Audioplayer_1586768841_3de0129a1d.access$5100(this$0);
        // infoReady is set only after every info field has been filled.
        this$0.infoReady = true;
        Audioplayer_1586768841_3de0129a1d.access$5600(this$0);
        this$0.showDialog(2);
    }
}
