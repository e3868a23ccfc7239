/*
 * Renders a torrent's files as list rows with a description, a download-or-open action button and
 * an optional stream button. The adapter shares the torrent's files list, so getView reads rows
 * straight from it, and each row caches its child views in a TorrentFileViewHolder stored as the
 * view tag. The host context must be a TorrentFiles activity, which receives started downloads and
 * launched players.
 */
package com.brinodex.android.remote.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.ConnectionManager;
import com.brinodex.android.remote.common.FileDownloader;
import com.brinodex.android.remote.common.FileStoreManager;
import com.brinodex.android.remote.common.HttpUtils;
import com.brinodex.android.remote.common.StoreManager;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;
import com.brinodex.android.remote.svg.SVG;
import com.brinodex.android.remote.web.TorrentFiles;

import java.util.ArrayList;
import java.util.Arrays;

public class TorrentFileListAdapter extends ArrayAdapter<TorrentFile> {
	// shared by all rows so only one icon is loaded
	// rather than one svg bitmap per row
	private static Drawable copyingDrawable = null;
	private static Drawable playDrawable = null;
	
    private Torrent tor;

    public TorrentFileListAdapter(Context context, int textViewResourceId, Torrent t) {
        // Passes t.files itself rather than a copy, so adapter and torrent see the same entries.
        super(context, textViewResourceId, t.files);
        tor = t;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Only fresh rows are inflated; recycled rows already carry their holder in the tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.torrent_file_item, null);
            TorrentFileViewHolder holder = new TorrentFileViewHolder();
            holder.name = (TextView)v.findViewById(R.id.torrent_file_item_name);
            holder.desc = (TextView)v.findViewById(R.id.torrent_file_item_desc);
            holder.action = (ImageView)v.findViewById(R.id.torrent_file_item_action);
            holder.play = (ImageView)v.findViewById(R.id.torrent_file_item_play);
            v.setTag(holder);
        }
       
        // Reads tor.files directly, the same list the adapter was built on.
        TorrentFile tf = tor.files.get(position);
        setupTextItem(tf, v);
        
        return v;
    }
    
    private void setupTextItem(final TorrentFile tf, View v) {
    	TorrentFileViewHolder holder = (TorrentFileViewHolder)v.getTag();
        holder.name.setText(tf.filename);
        holder.desc.setText(tf.getDescription());
        
        final FileStoreManager fileMgr = FileStoreManager.getInstance();
        // Reset on each bind because a recycled row may have been hidden for a different file.
        v.findViewById(R.id.torrent_file_item_action).setVisibility(View.VISIBLE); // only hidden if there's a download tied to this row
        if (fileMgr.hasBeenDownloaded(tf)) {
        	// The first bind tints the SVG into this row's ImageView and keeps that drawable;
        	// later rows in any adapter reuse it.
        	if (playDrawable == null) {
        		SVG.tintImage(getContext(), R.drawable.btinc_play, holder.action, R.color.tintColor, R.color.white);
        		playDrawable = holder.action.getDrawable();
        	}
        	holder.action.setImageDrawable(playDrawable);
        	holder.action.setBackgroundResource(R.drawable.main_button);
        	// A file stored locally while its download task is still set shows no action button.
        	if (tf.downloadTask != null) v.findViewById(R.id.torrent_file_item_action).setVisibility(View.GONE);
        }
        else {
        	if (copyingDrawable == null) {
        		SVG.tintImage(getContext(), R.drawable.btinc_copying, holder.action, R.color.tintColor, R.color.white);
        		copyingDrawable = holder.action.getDrawable();
        	}
        	holder.action.setImageDrawable(copyingDrawable);
        	// Complete remote files get the main style, incomplete ones the alternate style.
        	holder.action.setBackgroundResource(tf.downloaded >= tf.size ? R.drawable.main_button : R.drawable.main_alt_button);
        }
        
        // Throws ClassCastException unless the adapter was built with a TorrentFiles activity as
        // its context.
        final TorrentFiles act = (TorrentFiles)getContext();
        final TorrentFileListAdapter adapter = this;
        // A click handler is set only for complete files with no running download; any other row
        // drops the handler a recycled row or an earlier draw left on it.
        if (tf.downloaded >= tf.size && tf.downloadTask == null) {
	        holder.action.setOnClickListener(new View.OnClickListener() {
	        	@Override public void onClick(View view) {
	        		// Rechecked on click because the file may have finished downloading since the
	        		// bind; a new download then needs WiFi unless the stored
	        		// download_over_cellular string is anything other than "false".
	        		if (!fileMgr.hasBeenDownloaded(tf)) {
		        		// check network connectivity
		        		if (!StoreManager.getInstance().getString("download_over_cellular", "false").equals("false")
		        				|| Util.wifiEnabled(view.getContext())) {
		        			FileDownloader.DownloadViewHolder holder = FileDownloader.setupDownloadHolder(act, tf);
		        			try {
		        				FileDownloader fd = new FileDownloader(tf, holder, adapter);
		        				AsyncTaskManager.Task task = new AsyncTaskManager.Task(fd, holder.listener);
		        				// Stored before execute so the next bind sees a running task and
		        				// drops the click handler.
		        				tf.downloadTask = task;
		        				task.execute();
		        				LinearLayout layout = (LinearLayout)act.findViewById(R.id.torrent_file_downloads);
		        				// The progress view is shown in the activity's downloads area.
		        				FileDownloader.addDownload(layout, holder);
		        			} catch (UTException e) {
		        				// If the downloader or task cannot be created, an error dialog
		        				// appears and nothing starts.
		        				Util.showErrorDialog(adapter.getContext(), e.getMessage(), Util.DLG_MODE.AD_ERR);
		        			}
		        		} else Util.showErrorDialog(view.getContext(), "To download files you must either connect " +
								"via WiFi or allow cellular downloads in the settings.", Util.DLG_MODE.AD_WARN);
	        		} else Util.viewFile(view.getContext(), fileMgr.getDownloadedFilename(tf));
	        	}
	        });
        }
        else holder.action.setOnClickListener(null);
        
        // hide/show playback button
        if (Util.isLANMode() || StoreManager.getInstance().getBoolean("streaming", false)) {
        	// The play button is considered in LAN mode or with streaming enabled, and shown only
        	// for playable files.
        	setupStreaming(tf, holder, act);
        }
        else holder.play.setVisibility(View.GONE);
    }
    
    private void setupStreaming(final TorrentFile tf, TorrentFileViewHolder holder, final TorrentFiles act) {
        if (tf.isPlayable()) {
            final ConnectionManager connMgr = ConnectionManager.getInstance();
            final StoreManager storeMgr = StoreManager.getInstance();
            holder.play.setVisibility(View.VISIBLE);
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try {
                        // The query carries session id, file index, service, user name and the
                        // GUID cookie; LAN mode also appends the pairing key.
                        ArrayList<String[]> urlParams = new ArrayList<String[]>(Arrays.asList(new String[][] {
                                { "sid", tf.tor.sid },
                                { "file", "" + tf.index },
                                { "service", "STREAMING" },
                                { "qos", "0" },
                                { "username", storeMgr.getString("name", "") },
                                { "GUID", connMgr.getCookieValue("GUID" ) }
                        }));
                    	String baseURL = storeMgr.getString("stream_url_base", "");
                        if (Util.isLANMode()) urlParams.add(new String[] { "pairing", StoreManager.getInstance().getString("pairing_key", "") });
                        // The stream URL is the stored base followed by the encoded query.
                        Uri uri = Uri.parse(baseURL + "?" + HttpUtils.arrayToQueryString(urlParams.toArray(new String[][] {})));
                		Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type lets Android pick a player; if none handles it,
                        // ActivityNotFoundException leads to the popup below.
                        intent.setDataAndType(uri, FileStoreManager.getInstance().getMimeType(tf.filename));
                        // the query holds the pairing key and session cookie, so only the base is logged
                        Util.L.d("PLAYING: " + baseURL);
                        act.startActivity(intent);
                    } catch (UTException e) {
                    	Util.popUp(getContext(), e.getMessage());
                    } catch (ActivityNotFoundException e) {
                    	Util.popUp(getContext(), "Cannot stream this type of media. Please download it.");
                    }
                }
            });
        } else holder.play.setVisibility(View.GONE);
        
    }
    
    /**
     * Holds a row's child views so rebinding avoids repeated view lookups.
     */
    public static class TorrentFileViewHolder {
        public TextView name = null;
        public TextView desc = null;
        public ImageView play = null;
        public ImageView action = null;
    }
}
