package com.pelvodor.atha;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the row layout it is given. The current track's
 * row has a bold title and a visible indicator. A tap reports the row to the TrackSelectListener;
 * a long press opens the activity's context menu, filled by the TrackContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
	public interface TrackSelectListener {
		void onTrackSelected(int index);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final View indicator;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.track_title);
			indicator = itemView.findViewById(R.id.track_indicator);
		}
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final TrackContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist and redraws the rows. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at the index, or null if there is none. */
	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, final int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		boolean current = playlist != null && playlist.isCurrentIndex(position);
		holder.title.setText(item != null ? item.title : null);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectListener.onTrackSelected(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
