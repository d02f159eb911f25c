/*
 * Shows a Playlist's tracks as RecyclerView rows, each inflated from one layout holding a title
 * and a description view. The row count and every row's content are read from the current playlist
 * when a row is bound, so after the playlist is replaced, setPlaylist must be called to redraw the
 * rows. Taps and context-menu requests go back, with the row's position, to the two listeners
 * given at construction.
 */
package com.selnoren.burungcenderawasih;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One row a track: a tap plays it, a long press opens its context menu; the current track's row is activated. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	interface OnItemClickListener {
		void onItemClick(int position);
	}

	interface OnContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener contextMenuListener;
	/**
	 * May be null, which makes getItemCount return 0 so that no row is bound; assigning this field
	 * directly skips the redraw that setPlaylist triggers.
	 */
	Playlist playlist;

	PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the track list and the current index may both have changed.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// Position is always below getItemCount, so itemAt finds a track here.
		AudioItem item = playlist.itemAt(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// A null or empty description is hidden with GONE, so it takes no space in the row.
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		// The activated state reflects currentIndex only at bind time; a row changes only when it
		// is bound again, for example after setPlaylist.
		holder.itemView.setActivated(position == playlist.currentIndex());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The position is the one captured when the row was bound.
				clickListener.onItemClick(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The ContextMenuInfo is not passed on; the listener gets only the menu and the
				// position.
				contextMenuListener.onCreateContextMenu(menu, position);
			}
		});
	}

	/**
	 * Finds the two text views once, when the holder is created, so that binding a row does not
	 * search the view tree again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.item_title);
			description = (TextView) itemView.findViewById(R.id.item_description);
		}
	}
}
