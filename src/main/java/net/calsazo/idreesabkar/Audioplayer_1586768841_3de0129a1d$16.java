package net.calsazo.idreesabkar;

/**
 * Lookup callback tied to the item it was started for.
 */
final class Audioplayer_1586768841_3de0129a1d$16 implements HtmlFetchTask.LookupCallback {
    final Audioplayer_1586768841_3de0129a1d this$0;
    final AudioItem val$item;

    Audioplayer_1586768841_3de0129a1d$16(Audioplayer_1586768841_3de0129a1d this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onStatus(String html, int result)
    {
        // Only html reported with result -3 or -1 is stored. Any other result leaves lookupHtml
        // unchanged.
        if (result == -3 || result == -1)
        {
            this$0.lookupHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult result)
    {
        this$0.handleLoadResult(val$item, result);
    }
}
