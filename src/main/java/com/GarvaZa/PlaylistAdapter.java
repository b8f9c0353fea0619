/*
 * Binds a Playlist to a RecyclerView by holding the Playlist object itself, so each row shows
 * whatever that object holds at the moment it is bound. Each ViewHolder inflates the given row
 * layout, finds its title and description views by id, and reports taps and long presses through
 * the two listener interfaces with its adapter position. A null playlist counts as zero rows. When
 * attached, the adapter adds a divider decoration, and every row reports itself as selectable to
 * that decoration.
 */
package com.GarvaZa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items, one row each in the screen's row layout (a title and a description);
 * the current track's title is bold. A tap and a long press are handed to the screen with the
 * item's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    /**
     * Either listener may be null; the holder then ignores that gesture.
     */
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is redrawn, since no finer change events are sent for the swap.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.getCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The count check stops a repeated attach to the same list from stacking dividers. A list
        // that already has any decoration gets no divider from here.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only reached for positions below getItemCount, which is 0 for a null playlist, so
        // playlist is set here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both styles are set on every bind because a recycled row may still be bold from the
        // track it showed before.
        holder.title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // A null or empty description removes the view with GONE so the title fills the row. The
        // view is set back to VISIBLE on rebind for the same recycling reason.
        holder.description.setVisibility((item.description == null || item.description.isEmpty()) ? View.GONE : View.VISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.Selectable {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is
                // pending. It is passed on unchanged, so listeners check for negatives.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }
}
