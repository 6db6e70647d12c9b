package net.calsazo.idreesabkar;

/**
 * Shows the info dialog with only the item's title and path. The other text fields are empty, and
 * refreshView runs before the fields are filled.
 */
final class Audioplayer_1586768841_3de0129a1d$18 implements Runnable {
    final Audioplayer_1586768841_3de0129a1d this$0;
    final AudioItem val$item;

    Audioplayer_1586768841_3de0129a1d$18(Audioplayer_1586768841_3de0129a1d this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetDisplay();
        this$0.refreshView();
        this$0.infoTitle = val$item.title;
        this$0.infoHeading = "";
        this$0.infoSubheading = "";
        this$0.infoDetails = "";
        this$0.infoNotes = "";
        this$0.infoPath = val$item.uri;
        this$0.updateDisplay();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
