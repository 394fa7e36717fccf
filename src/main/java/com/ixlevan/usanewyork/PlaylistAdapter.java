/*
 * Feeds a RecyclerView from a Playlist: getItemCount and getItem read the current playlist and
 * treat a missing one as empty, and onBindViewHolder fills each row from the item at its position.
 * Rows are inflated from the layout resource given to the constructor. Each holder gets its click
 * and context-menu listeners once, when it is created, so they report the position the row has
 * when the event happens. setPlaylist swaps the data and redraws every row.
 */
package com.ixlevan.usanewyork;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's items, one row each: the title, the description if there is one, and on the
 * current item a mark of the playlist's playback state. Clicks and context menus go to the listeners
 * with the row's adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnTrackClickListener
    {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;

    private final OnTrackClickListener clickListener;

    private final OnTrackContextMenuListener menuListener;

    /**
     * Layout inflated for every row; it must contain views with the ids title, description and
     * now_playing, which RowHolder looks up.
     */
    private final int rowLayoutResId;

    /**
     * May be null; getItem and getItemCount then report no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutResId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A whole-set change is signalled because the new playlist may differ from the old one in
        // both size and content.
        notifyDataSetChanged();
    }

    /**
     * Returns the item at position, or null if there is none.
     */
    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // getAdapterPosition is read at click time, so the listener gets the row's current
                // position; it can be RecyclerView.NO_POSITION while the row is being removed.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The position is read when the menu is built, for the same reason as in the click
                // listener.
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // Only called for positions below getItemCount, which is zero when playlist is null, so
        // playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.hasDescription() ? View.VISIBLE : View.GONE);

        // Only the current index gets a state; every other row gets null and falls through to the
        // branch that hides the icon.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : null;
        // Preparing shows the play icon too, so a track that is still starting is already marked
        // as playing.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
        {
            holder.nowPlaying.setImageResource(android.R.drawable.ic_media_play);
            holder.nowPlaying.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused)
        {
            holder.nowPlaying.setImageResource(android.R.drawable.ic_media_pause);
            holder.nowPlaying.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE, not GONE, keeps the icon's space in the row, so the layout does not shift
            // when the mark appears or goes.
            holder.nowPlaying.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holds the row's three views, looked up once, so that binding does not search the layout
     * every time.
     */
    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;

        final TextView description;

        final ImageView nowPlaying;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            nowPlaying = (ImageView) row.findViewById(R.id.now_playing);
        }
    }
}
