/*
 * Adapts a Playlist to a RecyclerView. The row count and every row come straight from the
 * playlist, and onBindViewHolder reads the current index and playback state only when a row is
 * bound, so the owner must call setPlaylist or a notify method after those change before the rows
 * refresh. Rows are inflated from a layout the caller chooses. Each ViewHolder passes taps and
 * context-menu requests, with its adapter position, to the two listeners given at construction.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a player screen's list: one per playlist item, in playlist order, showing its title
 * and description and marking the current track with the service's state. A tap and a long press
 * go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

  /** Told when a row is tapped. */
  public interface TrackClickListener {
    void onTrackClick(int position);
  }

  /** Fills the context menu of a long-pressed row. */
  public interface TrackContextMenuListener {
    void onCreateTrackContextMenu(ContextMenu menu, int position);
  }

  private final LayoutInflater inflater;
  private final TrackClickListener clickListener;
  private final TrackContextMenuListener menuListener;
  /**
   * Any layout works here; a row without the title, description or indicator ids simply skips
   * those views.
   */
  private final int rowLayoutRes;
  private Playlist playlist;

  public PlaylistAdapter(Context context, TrackClickListener clickListener,
      TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
    this.inflater = LayoutInflater.from(context);
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  /** The item at a position, or null. */
  public Object getItem(int position) {
    return playlist == null ? null : playlist.getItem(position);
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // Rebinds every row, since the new playlist may differ in size and in its current track;
    // passing null empties the list.
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // playlist is not null here: rows are only bound while getItemCount is above zero, and that
    // needs a playlist.
    AudioItem item = playlist.getItem(position);
    if (item == null) {
      return;
    }
    if (holder.title != null) {
      holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
    }
    if (holder.description != null) {
      holder.description.setText(item.description);
      // GONE rather than INVISIBLE, so a row with no description shrinks to the title's height.
      holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }
    boolean current = position == playlist.getCurrentIndex();
    // The activated state lets a state-list background, if the row layout has one, mark the
    // current track.
    holder.itemView.setActivated(current);
    if (holder.indicator != null) {
      int icon = 0;
      if (current) {
        // Preparing shows the same play arrow as Playing; every other state, and every row that is
        // not current, keeps icon 0, which clears the image.
        switch (playlist.playbackState) {
          case Preparing:
          case Playing:
            icon = R.drawable.ic_play_arrow_black_24dp;
            break;
          case Paused:
            icon = R.drawable.ic_pause_black_24dp;
            break;
          default:
            break;
        }
      }
      holder.indicator.setImageResource(icon);
      // INVISIBLE keeps the icon's space, so titles line up whether or not a row is current.
      holder.indicator.setVisibility(icon == 0 ? View.INVISIBLE : View.VISIBLE);
    }
  }

  /** One row; its views are optional. */
  class ViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {
    final TextView title;
    final TextView description;
    final ImageView indicator;

    ViewHolder(View itemView) {
      super(itemView);
      // findViewById gives null when the inflated layout lacks an id, which is why
      // onBindViewHolder checks each view first.
      title = itemView.findViewById(R.id.row_title);
      description = itemView.findViewById(R.id.row_description);
      indicator = itemView.findViewById(R.id.row_indicator);
      itemView.setOnClickListener(this);
      itemView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter's data is
      // changing; the value goes to the listener unchanged.
      clickListener.onTrackClick(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
      menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
    }
  }
}
