/*
 * RecyclerView adapter that shows a Playlist as one text row per track and passes taps and long
 * presses to listeners the activity supplies. setPlaylist swaps the list and redraws every row,
 * and a null playlist shows no rows. The highlight is read from the playlist's current index when
 * a row is bound, so rows only change when the adapter is told to bind them again.
 */
package com.bradator.garrysandhunewsongs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (TextView @id/row_title), with the current track in bold on a highlight.
 * A tap goes to the ItemClickListener; a long press builds the activity's context menu through the
 * ContextMenuListener, so the activity's onContextItemSelected receives the choice.
 */
class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.ViewHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private final int highlightColor;
    private Playlist playlist;

    AudioPlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                         Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        // Read from the theme once, when the adapter is built, rather than for each row.
        this.highlightColor = ThemeUtils.getColorFromAttr(context, R.attr.colorControlHighlight);
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String text = "";
        if (item != null) {
            // A track without a title shows its uri instead, so untitled rows are never blank.
            text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        holder.title.setText(text);
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Both branches set the typeface and the background, so a recycled row never keeps an
        // earlier highlight.
        holder.title.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() can be NO_POSITION (-1) while the layout is updating,
                    // and the listener receives that value unchanged.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
            // A long press shows the context menu built here; no registerForContextMenu is needed.
            itemView.setLongClickable(true);
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    // The position is read when the menu is built, so it matches the row that was
                    // held.
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
