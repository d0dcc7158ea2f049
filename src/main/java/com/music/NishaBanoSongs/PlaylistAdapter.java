package com.music.NishaBanoSongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the playlist's tracks one row each, with the current track in bold. A tap on a row goes
 * to the click listener, a long press opens a context menu that the action listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		/**
		 * The position is negative when the row is no longer bound to an item.
		 */
		void onPlaylistItemClick(int position);
	}

	public interface ItemActionListener {
		void populateContextMenu(ContextMenu menu, int currentItemIndex);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;

		ViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.list_item_title);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ItemActionListener itemActionListener;

	/**
	 * May be null, which shows an empty list.
	 */
	public Playlist playlist;


	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ItemActionListener itemActionListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.itemActionListener = itemActionListener;
		this.playlist = playlist;
	}


	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = inflater.inflate(R.layout.audio_list_item, parent, false);
		final ViewHolder holder = new ViewHolder(row);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onPlaylistItemClick(holder.getAdapterPosition());
				}
			}
		});

		// Setting this listener also makes the row long-clickable.
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (itemActionListener != null && position != RecyclerView.NO_POSITION) {
					itemActionListener.populateContextMenu(menu, position);
				}
			}
		});

		return holder;
	}


	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist != null ? playlist.getItem(position) : null;

		String title = "";
		if (item != null) {
			// A track without a title shows its file name.
			title = item.title != null && item.title.length() > 0 ? item.title : AudioItem.getFileName(item.uri);
		}
		holder.titleView.setText(title);

		boolean current = playlist != null && playlist.isCurrent(position);
		holder.titleView.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		holder.itemView.setActivated(current);
	}


	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}
