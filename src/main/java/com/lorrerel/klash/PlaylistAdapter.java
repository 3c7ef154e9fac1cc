package com.lorrerel.klash;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of an audio screen: one row per track of the playlist, showing its title, the
 * current track in bold on a tinted background, and its offline copy's state as AudioCacheService
 * keeps it. A tap on a row goes to the ItemClickListener; a long press opens the row's context
 * menu, which the TrackMenuListener fills and to which the adapter adds the offline entries
 * (groups 11 to 19, which the screens' onContextItemSelected handle; the item id is the track
 * index).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /** A tap on the row of the track at index. */
    public interface ItemClickListener
    {
        void onItemClick(int index);
    }

    /** Fills the context menu of the track at index; the adapter's entries follow. */
    public interface TrackMenuListener
    {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    // Context menu groups for offline copies, as the screens' onContextItemSelected read them.
    public static final int MENU_DOWNLOAD_AND_PLAY = 11;
    public static final int MENU_DOWNLOAD = 12;
    public static final int MENU_CANCEL_DOWNLOAD = 13;
    public static final int MENU_PLAY_OFFLINE = 14;
    public static final int MENU_RESUME = 15;
    public static final int MENU_PAUSE = 16;
    public static final int MENU_STOP = 17;
    public static final int MENU_REWIND = 18;
    public static final int MENU_DELETE = 19;

    /** The cache file every screen makes current in AudioCacheService (setCurrentFile). */
    static final String CACHE_FILE = "audio_cache.dat";

    private static final int CURRENT_ROW_COLOR = 0xFFE8EAF6;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final TrackMenuListener trackMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, TrackMenuListener trackMenuListener,
                           Playlist playlist, int rowLayoutResId)
    {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.trackMenuListener = trackMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Shows another playlist (or the same one after a change) and redraws every row.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at index, or null when there is no playlist or no such track.
     */
    public AudioItem getItem(int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            return playlist.getItem(index);
        }
        return null;
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        String title = null;
        if (item != null)
        {
            title = isEmpty(item.title) ? item.description : item.title;
        }
        if (isEmpty(title))
        {
            title = context.getString(R.string.track_has_no_title);
        }
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
        if (holder.titleView != null)
        {
            holder.titleView.setText(title);
            holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.stateView != null)
        {
            String state = describeCacheItem(getCacheItem(item));
            holder.stateView.setText(state);
            holder.stateView.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The cache entry of a cacheable track in AudioCacheService's current map, or null when the
     * track is not cacheable, no map is registered yet or the map has no entry for it.
     */
    static CacheItem getCacheItem(AudioItem item)
    {
        if (item == null || !item.isCacheable())
        {
            return null;
        }
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        if (map == null || !map.hasEntry(item.uri))
        {
            return null;
        }
        return map.getItem(item.uri);
    }

    /**
     * The row's text for an offline state: "saved" when the copy is on the device, then the
     * download's or the player's state; empty when there is nothing to tell.
     */
    private String describeCacheItem(CacheItem citem)
    {
        if (citem == null)
        {
            return "";
        }
        int stateResId = 0;
        switch (citem.state)
        {
            case QUEUED:
                stateResId = R.string.cache_state_queued;
                break;
            case DOWNLOADING:
                stateResId = R.string.cache_state_downloading;
                break;
            case DOWNLOADED:
                // A saved copy says so already.
                stateResId = citem.saved ? 0 : R.string.cache_state_downloaded;
                break;
            case CANCELLED:
                stateResId = R.string.cache_state_cancelled;
                break;
            case ERROR:
                stateResId = R.string.cache_state_error;
                break;
            case PLAYING:
                stateResId = R.string.cache_state_playing;
                break;
            case PAUSED:
                stateResId = R.string.cache_state_paused;
                break;
            case STOPPED:
                stateResId = R.string.cache_state_stopped;
                break;
            case STREAMING:
                stateResId = R.string.cache_state_streaming;
                break;
            default:
                break;
        }
        String text = citem.saved ? context.getString(R.string.cache_state_saved) : "";
        if (stateResId != 0)
        {
            String state = context.getString(stateResId);
            text = text.length() > 0 ? text + " \u00b7 " + state : state;
        }
        return text;
    }

    /**
     * Adds the offline entries for a cacheable track: download (and play) when it has no copy,
     * cancel while it downloads, play, resume, pause and stop by the player's state, and rewind
     * and delete for a copy on the device.
     */
    private void addCacheMenu(ContextMenu menu, int index)
    {
        AudioItem item = getItem(index);
        if (item == null || !item.isCacheable() || item.type.isLive())
        {
            return;
        }
        CacheItem citem = getCacheItem(item);
        CacheItem.CacheState state = citem == null ? CacheItem.CacheState.NONE : citem.state;
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        boolean offline = citem != null && (citem.saved || state == CacheItem.CacheState.DOWNLOADED);
        // The playlist carries the player's state while the player holds it.
        boolean current = playlist.isCurrentIndex(index);
        boolean playing = current && playlist.playerState == AudioService.PlayerState.Playing;
        boolean paused = current && playlist.playerState == AudioService.PlayerState.Paused;

        if (downloading)
        {
            menu.add(MENU_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        else if (!offline)
        {
            menu.add(MENU_DOWNLOAD_AND_PLAY, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(MENU_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (paused)
        {
            menu.add(MENU_RESUME, index, Menu.NONE, R.string.audio_context_menu_resume);
        }
        else if (offline && !playing)
        {
            menu.add(MENU_PLAY_OFFLINE, index, Menu.NONE, R.string.audio_context_menu_play_offline);
        }
        if (playing)
        {
            menu.add(MENU_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (playing || paused)
        {
            menu.add(MENU_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (offline)
        {
            menu.add(MENU_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
            menu.add(MENU_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * One row: its title and offline-state views, and the row view's tap and context menu.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView stateView;

        RowHolder(View view)
        {
            super(view);
            titleView = (TextView)view.findViewById(R.id.row_title);
            stateView = (TextView)view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            int index = getAdapterPosition();
            if (index != RecyclerView.NO_POSITION && itemClickListener != null)
            {
                itemClickListener.onItemClick(index);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION || playlist == null || !playlist.isValidIndex(index))
            {
                return;
            }
            if (trackMenuListener != null)
            {
                trackMenuListener.onCreateTrackMenu(menu, index);
            }
            addCacheMenu(menu, index);
        }
    }
}
