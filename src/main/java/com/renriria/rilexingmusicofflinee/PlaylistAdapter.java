/*
 * Binds a Playlist to rows inflated from a layout the caller passes in, and hands taps and context
 * menus back to listeners by adapter position. Binding goes through getItem's bounds check, so a
 * null or shrunken playlist yields blank rows instead of out-of-range lookups. setPlaylist swaps
 * the data and redraws every row.
 */
package com.renriria.rilexingmusicofflinee;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row (title and description) a track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the tapped row's adapter position, which getItem turns into the track.
     */
    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout may omit the title or description view, since binding skips whichever lookup
     * returned null.
     */
    private final int rowLayout;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because no per-item change is worked out.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // A null playlist and an index the playlist rejects both give null, so callers handle them
        // the same way.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.title != null) {
            // A missing item blanks the row rather than leaving text from the holder's previous
            // binding.
            holder.title.setText(item != null ? item.title : "");
        }
        if (holder.description != null) {
            holder.description.setText(item != null ? item.description : "");
        }
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            // A long press builds its context menu through this holder, which passes it to the
            // menu listener.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // Both the listener and the position may be absent, e.g. while the row animates out;
            // the tap is then ignored.
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClicked(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener adds the items itself; with no listener or position nothing is added.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.populateContextMenu(menu, position);
            }
        }
    }
}
