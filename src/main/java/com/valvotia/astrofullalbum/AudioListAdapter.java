/*
 * Binds a Playlist to a RecyclerView with one row per item, using the row layout the caller gives.
 * setPlaylist swaps the list and redraws every row, and with no playlist the list is empty. Rows
 * report taps and context-menu requests to the listeners by adapter position, and the screen looks
 * the item up with getItem.
 */
package com.valvotia.astrofullalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, from the album's row layout: its title and description, the
 * current track marked, and playing. A tap plays the track; a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.Row> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // onBindViewHolder runs only for positions below getItemCount, so the playlist is non-null
        // here.
        AudioItem item = playlist.getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // Activated marks the current track, and selected is added only while the player is
        // Playing. A paused current row is therefore activated but not selected.
        boolean current = position == playlist.currentIndex();
        row.itemView.setActivated(current);
        row.itemView.setSelected(current && playlist.playerState == AudioService.PlaybackState.Playing);
    }

    class Row extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            // Both ids must exist in the row layout. The views are found once and reused on every
            // bind.
            title = (TextView) view.findViewById(R.id.title_text);
            description = (TextView) view.findViewById(R.id.description_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at tap time. It can be NO_POSITION (-1)
            // while the row is being removed or just after the data has changed, and the listener
            // receives it as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
