/*
 * Shows a playlist as rows in a RecyclerView, one per track, and hands row taps and long-presses
 * back to the owner through two listener interfaces. Each holder registers itself on its row view,
 * so a tap calls onTrackSelected and a long-press calls onTrackContextMenu with the menu to fill.
 * Both calls carry the row's current adapter position. The playlist can be swapped at any time
 * through setPlaylist, which redraws every row.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each track's title and description, the current track marked. A tap
 * selects the track; a long-press builds its context menu through the context menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Told which row was tapped; the position may be RecyclerView.NO_POSITION (-1) while the row
     * is being removed or moved.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills the given menu for the track at the position; it is called while Android builds the
     * context menu, so items added there appear in it.
     */
    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because there is no way here to tell which tracks changed.
        notifyDataSetChanged();
    }

    /** The track at the position, null where there is none. */
    public Object getItem(int position) {
        // The index is checked with isValidIndex first, so a stale or out-of-range position yields
        // null instead of reaching getItem.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // getItem can give null here, and both text views are then cleared instead of keeping the
        // text of the row this holder last showed.
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up on marked and
        // unmarked rows.
        holder.marker.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View marker;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            marker = view.findViewById(R.id.current_marker);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reflects pending changes to the data, unlike the position given
            // at bind time, so a tap after an insert still names the right track.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
