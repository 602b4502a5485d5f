package med.chebawarda.mix2018;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the activity's list: one per playlist track, with its title and description. The row
 * of the current track also shows the playlist's player state.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final Audio30998 activity;

    private Playlist playlist;

    public PlaylistAdapter(Audio30998 activity, Playlist playlist) {
        this.activity = activity;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or the same one after a change, and redraws the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.audio_list_item, parent, false);
        }
        AudioItem item = getItem(position);

        TextView titleView = (TextView) view.findViewById(R.id.playlist_item_title);
        String title = item == null ? null : item.getTitle();
        titleView.setText(title != null && title.length() > 0 ? title : (item == null ? "" : item.getFile()));

        TextView descriptionView = (TextView) view.findViewById(R.id.playlist_item_description);
        String description = item == null ? null : item.getDescription();
        if (description != null && description.length() > 0) {
            descriptionView.setText(description);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        TextView stateView = (TextView) view.findViewById(R.id.playlist_item_state);
        if (playlist != null && playlist.isCurrent(position)) {
            stateView.setText(stateLabel(playlist.getPlayerState()));
            stateView.setVisibility(View.VISIBLE);
        } else {
            stateView.setVisibility(View.GONE);
        }
        return view;
    }

    private int stateLabel(PlayerState state) {
        switch (state) {
        case Preparing:
            return R.string.playlist_state_preparing;
        case Playing:
            return R.string.playlist_state_playing;
        case Paused:
            return R.string.playlist_state_paused;
        default:
            return R.string.playlist_state_stopped;
        }
    }
}
