/*
 * Binds a Playlist to a RecyclerView. Each row is built from the screen's layout, and the item and
 * the current index are read from the playlist at bind time, so the adapter keeps no copy of the
 * tracks. Each RowHolder wires its row's click and context-menu listeners to the adapter, which
 * forwards them to the screen's callbacks with the row's current adapter position. With no
 * playlist the list is empty.
 */
package com.Talvirex.duetrhomairamaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of a screen: one row (the screen's row layout) per playlist item, showing its title
 * and description and marking the current track. A tap calls onItemClick(position); a long press opens
 * the row's context menu, which gets the cache and player actions for a cacheable item that is not a
 * live stream (group ids 11 to 19, item id = position) and then the screen's own entries.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void populateContextMenuFor(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private final int layoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener,
                            Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because the new playlist may differ in every row.
        this.notifyDataSetChanged();
    }

    /** The item at the position, null for a bad position or no playlist. */
    public AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.getItem(position);
        // Only the row at the playlist's current index is bold and shows the now-playing marker.
        boolean current = this.playlist != null && this.playlist.isCurrentIndex(position);
        // Each view is optional: a row layout that lacks an id simply skips that part.
        if (holder.title != null) {
            holder.title.setText(item != null ? item.title : "");
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // An empty or missing description is GONE, so the row collapses to its title.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        if (holder.nowPlaying != null) {
            // INVISIBLE rather than GONE keeps the marker's space on rows that are not current.
            holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Adds the cache and player actions for a downloadable item. */
    void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = this.getItem(position);
        // Only REMOTE items are cacheable, and a REMOTE item is never a live stream, so only
        // remote files get these entries.
        if (item == null || !item.isCacheable() || item.source.isLiveStream()) {
            return;
        }
        // Each entry's group id names the action and its item id is the row position, so the
        // screen's selection handler can read both from the MenuItem; group 15 is not used here.
        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, position, 0, R.string.audio_context_menu_download);
        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_restart);
        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.row_title);
            this.description = (TextView) view.findViewById(R.id.row_description);
            this.nowPlaying = view.findViewById(R.id.row_now_playing);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (AudioListAdapter.this.clickListener != null) {
                // getAdapterPosition gives the row's position at click time, not at bind time, so
                // it stays right after items move.
                AudioListAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = this.getAdapterPosition();
            // A row being removed has no position, and then the menu gets no entries at all.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Cache actions are added first, so the screen's own entries always follow them.
            AudioListAdapter.this.addCacheActions(menu, position);
            if (AudioListAdapter.this.contextMenuListener != null) {
                AudioListAdapter.this.contextMenuListener.populateContextMenuFor(menu, position);
            }
        }
    }
}
