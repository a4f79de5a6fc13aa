/*
 * Binds each row of a RecyclerView to the track at the same index of a Playlist, hides empty
 * descriptions and marks the current track as activated. The click and context-menu listeners are
 * attached once for each created holder. When an event happens they ask the holder for its
 * position and pass that position to the screen's callbacks.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, made from the screen's row layout: each shows its track's title
 * and description, and the track being played stands out (the row is activated). A tap on a row
 * goes to the ItemClickListener; a long press opens a context menu that the ContextMenuBuilder
 * fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuBuilder {
        void buildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    private final int rowLayout;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuBuilder menuBuilder,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row, since both the track count and the current track may differ.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track of a row, or null when there is none. */
    @Override
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the event happens so it follows moved rows. While a
                // layout is pending it may be RecyclerView.NO_POSITION (-1), and the listener
                // receives that value as it is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuBuilder.buildContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Hidden when null or empty so the row does not keep blank space.
        holder.description.setVisibility((item.description != null) && !item.description.isEmpty() ? View.VISIBLE : View.GONE);
        // Activated marks the current track for the row layout's styling; after the current track
        // changes, the row updates only once it is bound again.
        holder.itemView.setActivated(playlist.isCurrentTrack(position));
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        /**
         * The row layout must contain the row_title and row_description views.
         */
        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }
}
