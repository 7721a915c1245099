/*
 * Binds a Playlist to RecyclerView rows: each row shows an item's title, its description as plain
 * text, a status icon taken from the CacheService, and an activated state for the current track.
 * Clicks and context-menu requests are passed to the supplied callbacks with the row's adapter
 * position. Swapping the playlist or the cache service redraws every row.
 */
package com.valtavio.RickWarrenTeachings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title, description and the track's cache or play status.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * May be null, and the list then shows no rows.
     */
    private Playlist playlist;
    /**
     * May be null, and rows then show no status icon.
     */
    private CacheService cacheService;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, CacheService cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.cacheService = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Redraws all rows, since the old and new lists are not compared.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        holder.title.setText(item.title);
        // Html.fromHtml turns markup and entities into text, and trim removes whitespace left at
        // either end.
        holder.description.setText(Html.fromHtml(item.description).toString().trim());
        // 0 means no icon, which hides the status view so a recycled row doesn't keep another
        // track's icon.
        int icon = 0;
        if (cacheService != null) {
            // Playback and download states win over the downloaded mark: a cached track that is
            // playing shows the play icon, and the done icon appears only when no other status
            // applies.
            switch (cacheService.getItemStatus(item.url)) {
                case PLAYING:
                case STREAMING:
                    icon = android.R.drawable.ic_media_play;
                    break;
                case PAUSED:
                    icon = android.R.drawable.ic_media_pause;
                    break;
                case QUEUED:
                case DOWNLOADING:
                    icon = android.R.drawable.stat_sys_download;
                    break;
                default:
                    if (cacheService.isDownloaded(item.url)) {
                        icon = android.R.drawable.stat_sys_download_done;
                    }
                    break;
            }
        }
        if (icon != 0) {
            holder.status.setImageResource(icon);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the row's layout closes up the space.
            holder.status.setVisibility(View.GONE);
        }
        // Set on every bind, since a recycled row may still carry the flag from another position.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView status;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.podcast_row_title);
            description = (TextView) itemView.findViewById(R.id.podcast_row_description);
            status = (ImageView) itemView.findViewById(R.id.podcast_row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the list is
                // changing, and the listener receives it as is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuCreator != null) {
                menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
