/*
 * Binds a Playlist to RecyclerView rows: each row shows the track's title and description and
 * marks the playlist's current index. A RowHolder passes taps and context-menu creation to the two
 * listeners along with its adapter position. setPlaylist swaps the data and redraws every row, so
 * a change of current index shows only after it or another notify call.
 */
package com.mivorio.dev735643.app841983;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screen's tracks in its row layout. A tap plays the row; a long press opens the row's context
 * menu, whose choice reaches the activity's onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
  interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  /**
   * RowHolder.onClick calls it on a plain tap; no long-click listener is set.
   */
  interface OnItemLongClickListener {
    void onItemClicked(int position);
  }

  private final LayoutInflater inflater;
  private final ContextMenuListener contextMenuListener;
  private final OnItemLongClickListener clickListener;
  private final int rowLayout;
  /**
   * May be null, in which case the list has no rows.
   */
  private Playlist playlist;

  public AudioListAdapter(final Context context, final ContextMenuListener contextMenuListener,
      final OnItemLongClickListener clickListener, final Playlist playlist, final int rowLayout) {
    this.inflater = LayoutInflater.from(context);
    this.contextMenuListener = contextMenuListener;
    this.clickListener = clickListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(final Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public AudioItem getItem(final int position) {
    // Null while no playlist is set.
    return playlist != null ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
    return new RowHolder(inflater.inflate(rowLayout, parent, false));
  }

  @Override
  public void onBindViewHolder(final RowHolder holder, final int position) {
    final AudioItem item = getItem(position);
    holder.title.setText(item != null ? item.title : null);
    holder.description.setText(item != null ? item.description : null);
    // INVISIBLE, not GONE, keeps the marker's space, so current and other rows lay out the same.
    holder.current.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
  }

  final class RowHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final TintableImageView current;

    RowHolder(final View row) {
      super(row);
      title = row.findViewById(R.id.row_title);
      description = row.findViewById(R.id.row_description);
      current = row.findViewById(R.id.row_current);
      // The listeners are set once per holder, and the position is looked up when the event comes,
      // so a row that moved still reports the right track.
      row.setOnClickListener(this);
      row.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(final View view) {
      // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while a row is being removed or
      // before the layout catches up with a change, and the listener gets that value as it is.
      clickListener.onItemClicked(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
        final ContextMenu.ContextMenuInfo menuInfo) {
      // Gets its position by the same rule as onClick.
      contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
    }
  }
}
