/*
 * Binds a Playlist to RecyclerView rows, one per track. Listeners are attached once per holder
 * when it is created, and the row's position is looked up only when the user taps or long-presses
 * it. Binding reads the playlist's current index and player state, so the marker and bold title of
 * the current row refresh only when setPlaylist triggers a full rebind.
 */
package com.galvotor.djbadliar;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist's tracks. The current track's row is bold and marked with the player's
 * state; a tap selects a track and a long press opens the track's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener {
        void addContextMenuItems(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayout;
    /**
     * The playlist may be null, in which case the adapter reports zero rows and onBindViewHolder
     * is never called.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextListener contextListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Shows another playlist, or the same one changed, in the rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because moving the current track or changing the player state
        // alters two rows at once, the old current row and the new one.
        notifyDataSetChanged();
    }

    /**
     * @return the track at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached to its parent; the RecyclerView adds it when
        // it lays the row out.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured when the holder is created, so
                // it follows rows that have been rebound or moved since.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The long press is reported through the view's context-menu callback, so the
                // listener adds its items to the menu the platform is building, using the current
                // adapter position.
                contextListener.addContextMenuItems(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty or null title falls back to the track's uri, so every row shows some text.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        boolean current = playlist.isCurrent(position);
        // The current row is prefixed with the state mark. For example, a playing track titled
        // "Intro" shows "▶ Intro", while a current track that is stopped shows just "Intro".
        holder.title.setText(current ? stateMark(playlist.playerState) + title : title);
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.description.setText(item.description);
    }

    /**
     * Only Playing, Paused and Preparing get a symbol followed by a space; every other state maps
     * to an empty prefix.
     */
    private static String stateMark(AudioService.State state) {
        switch (state) {
            case Playing:
                return "\u25B6 ";
            case Paused:
                return "\u2016 ";
            case Preparing:
                return "\u2026 ";
            default:
                return "";
        }
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The row layout passed to the constructor must contain views with the ids row_title
            // and row_description.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
