/*
 * RecyclerView adapter over a Playlist. Each bind reads the item, whether the row is the current
 * index and the playlist's playerState, and from these sets the row's background and state mark. A
 * row tap or context menu passes the holder's adapter position to the screen's listeners. Rows
 * repaint only after a notify call, so a change to playerState or the current index shows only
 * once the adapter is notified.
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, marks the current one with its play state, and hands taps and
 * context menus of a row to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onRowClick(int position);
    }

    public interface OnRowContextMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    /**
     * Background of the current row; every other row gets a transparent one.
     */
    private static final int CURRENT_ROW_COLOR = 0xFFC8E6C9;

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Replaced by setPlaylist, which redraws every row.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnRowClickListener clickListener, OnRowContextMenuListener menuListener,
            Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at a position, null out of range or without a playlist. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives an empty list, so onBindViewHolder is not called without one.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the RecyclerView adds the view itself; parent only provides the
        // layout parameters.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Every bind sets the background, so a recycled row that used to be current is reset.
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        String mark = "";
        // Only the current row gets a mark, one for Playing and another for Paused; Preparing and
        // Stopped show none.
        if (current && playlist.playerState == AudioService.PlaybackState.Playing) {
            mark = "\u25B6";
        } else if (current && playlist.playerState == AudioService.PlaybackState.Paused) {
            mark = "\u275A\u275A";
        }
        // Always set, so the empty string clears a mark left on a recycled row.
        holder.state.setText(mark);
    }

    /**
     * An inner class, so it can reach the adapter's listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the data is
            // changing; the value is passed on unchanged.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same position as taps, so the menu refers to the row's current place in the
            // list.
            menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
