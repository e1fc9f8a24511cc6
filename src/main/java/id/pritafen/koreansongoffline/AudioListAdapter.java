/*
 * Binds rows to a Playlist that setPlaylist can swap, which redraws every row; with no playlist
 * the list is empty. Each row holder wires its click and context-menu handlers once, at creation,
 * and reads the row's position when the event fires. The bold title follows
 * playlist.isCurrentIndex, so a change of current track shows only after the rows are bound again.
 */
package id.pritafen.koreansongoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track with its title and description; the current track's title is bold. A tap
 * reports the row to the ItemClickListener, a long press opens the context menu through the
 * ContextMenuListener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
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

    /**
     * Returns null when there is no playlist. The Object return type leaves the cast to AudioItem
     * to the caller.
     */
    public Object getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }

    @Override
    public int getItemCount() { return playlist != null ? playlist.size() : 0; }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The caller chooses the row layout, and it must hold the title and description views the
        // holder looks up.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Rows are bound only while getItemCount is above zero, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            // The position is read on each tap rather than at bind time, and it can be
            // RecyclerView.NO_POSITION while the row is being removed.
            row.setOnClickListener(v -> clickListener.onItemClick(getAdapterPosition()));
            row.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onCreateItemContextMenu(menu, getAdapterPosition()));
        }
    }
}
