/*
 * Opens dialog 2 of a Podcast31798 for an item that has no looked-up details. It removes dialog 3,
 * resets and refreshes the display, then takes the title and description from the item.
 */
package net.calsazo.idreesabkar;

final class Podcast31798_NoDetailsRunnable implements java.lang.Runnable {
    private final Podcast31798 owner;
    private final AudioItem item;
    
    Podcast31798_NoDetailsRunnable(Podcast31798 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetDisplay();
        owner.refreshView();
        owner.infoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that an earlier track's values do not
        // show.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.updateDisplay();
        // The fields must be assigned before showDialog(2).
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
