/*
 * Binds each playlist position to a row holder. onCreateViewHolder inflates the caller's row
 * layout, and onBindViewHolder fills the title, description, bold state and status from the
 * playlist and the optional cache. Each holder forwards taps and context menus to the listeners
 * with its current position. setPlaylist swaps the data and redraws every row, while setCache only
 * swaps the reference, so rows show the new status when they are next bound.
 */
package net.calsazo.idreesabkar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The adapter of every track list: one row per item of the playlist, the current track in bold,
 * and, with a cache, the item's download status. Taps and long presses go to the screen.
 */
public class RowActionListener extends RecyclerView.Adapter<RowActionListener.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * Any layout works if it has row_title, row_description and row_status views, the three ids
     * the holder looks up.
     */
    private final int rowLayout;
    private Playlist playlist;
    private AudioCache cache;

    public RowActionListener(Context context, TrackClickListener clickListener,
                             TrackContextMenuListener contextMenuListener, Playlist playlist,
                             AudioCache cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public RowActionListener(Context context, TrackClickListener clickListener,
                             TrackContextMenuListener contextMenuListener, Playlist playlist,
                             int rowLayout) {
        // Without a cache, every row's status view is hidden.
        this(context, clickListener, contextMenuListener, playlist, null, rowLayout);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in size and order, so every row is rebound.
        notifyDataSetChanged();
    }

    /** null detaches the cache, and the rows show no status. */
    public void setCache(AudioCache cache) {
        this.cache = cache;
    }

    public AudioItem getItem(int position) {
        // Returns null while no playlist is set.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so onBindViewHolder is never called for it.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // parent supplies the row's layout params, and false leaves attaching the row to
        // RecyclerView.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Non-current rows are set to NORMAL explicitly, so a recycled row that was bold is reset.
        holder.title.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Stays empty unless both a cache and an item uri exist.
        String status = "";
        if (cache != null && item.uri != null) {
            status = cache.getStatus(item.uri).getDisplayText(context);
            int progress = cache.getProgress(item.uri);
            // A progress of 0 adds nothing. For example, a progress of 65000 appends a space and
            // formatMillis(65000).
            if (progress > 0) {
                status += " " + FormatUtils.formatMillis(progress);
            }
        }
        // Trimmed because an empty display text followed by progress starts with a space. A blank
        // result hides the view with GONE, so it takes no room.
        holder.status.setText(status.trim());
        holder.status.setVisibility(status.trim().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Inner, not static, so a holder reaches the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so a row moved since binding reports its present
            // index.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The screen adds the menu items; this only passes the menu and the row's current
            // position.
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
