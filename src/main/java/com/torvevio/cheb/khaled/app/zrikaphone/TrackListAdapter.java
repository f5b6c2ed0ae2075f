/*
 * Binds each playlist position to a row view and colours a state marker for the position the
 * playlist reports as current, choosing the colour from the playlist's player state. The playlist
 * lives in one field that setPlaylist swaps and that may be null, in which case the list shows no
 * rows. Click and context-menu listeners are attached once per created holder, and they look up
 * the row's position only when the event fires.
 */
package com.torvevio.cheb.khaled.app.zrikaphone;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row per track of the playlist, showing its title, with the current track's
 * play state marked by colour. A tap goes to TrackClickListener; a long press opens the context
 * menu that TrackContextListener fills, whose choice reaches the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    /**
     * onBindViewHolder reads this without a null check. It is only reached while getItemCount is
     * above zero, and a null playlist keeps the count at zero.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
            TrackContextListener contextListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list may differ in size, titles and current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at tap time, so a recycled holder reports the row it
                // shows now. It can be RecyclerView.NO_POSITION (-1) while the adapter is being
                // updated, and that value is passed on unchanged.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Zero means no marker. A current row that is Playing or Preparing gets track_playing, and
        // a Paused one gets track_paused. Any other state, and any row that is not current, stays
        // at zero.
        int stateColor = 0;
        if (playlist.isCurrentIndex(position)) {
            AudioService.State state = playlist.playerState;
            if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                stateColor = R.color.track_playing;
            } else if (state == AudioService.State.Paused) {
                stateColor = R.color.track_paused;
            }
        }
        if (stateColor != 0) {
            holder.state.setBackgroundColor(ContextCompat.getColor(context, stateColor));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Holders are reused, so the marker must be hidden explicitly or a row could keep
            // another track's colour.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Finds the title and state views once per inflated row, so binding only sets them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            state = itemView.findViewById(R.id.row_state);
        }
    }
}
