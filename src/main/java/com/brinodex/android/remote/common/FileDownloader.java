/*
 * Downloads one file of a torrent through a proxy request into a partial file, then renames it
 * into place when the task finishes. The task manager drives it through `onTaskStart`, `runTask`
 * and exactly one of the done, cancelled or error callbacks. Each of those ends with `stop`,
 * clears `tf.downloadTask` and removes the progress row. The static helpers build those rows, each
 * holding a progress bar and a cancel-on-click handler. They attach the rows to a layout and
 * re-point a running downloader's `holder` at a fresh row when the screen is rebuilt.
 */
package com.brinodex.android.remote.common;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.AsyncTaskManager.AsyncTaskProgressListener;
import com.brinodex.android.remote.common.AsyncTaskManager.Task;
import com.brinodex.android.remote.common.AsyncTaskManager.Taskable;
import com.brinodex.android.remote.common.Util.Result;
import com.brinodex.android.remote.model.TorrentFile;
import com.brinodex.android.remote.web.UTApp;

import java.io.File;
import java.util.ArrayList;

public class FileDownloader implements Taskable {
	/**
	 * Groups one inflated progress row with its file and the listener that drives its bar and
	 * percentage label.
	 */
	public static class DownloadViewHolder {
		public View view;
		public TorrentFile tf;
		public AsyncTaskProgressListener listener;
	}
	
	private TorrentFile tf;
	/**
	 * Public because `setupDownloadListeners` swaps in a new row on rebuild, so the end callbacks
	 * pop up on and remove whichever row is current.
	 */
	public DownloadViewHolder holder;
	/**
	 * Kept so `stop` can cancel the request while it is still open.
	 */
	private HttpUtils.Request req = null;
	private FileStoreManager fileMgr = FileStoreManager.getInstance();
	private ArrayAdapter<TorrentFile> adapter;
	private String downloadFileName;
	
	/**
	 * The unique local path is picked once here and fixes `getName` and the partial path used by
	 * every later callback. Throws when storage is on the SD card but it is not mounted now.
	 */
	public FileDownloader(TorrentFile f, DownloadViewHolder h, ArrayAdapter<TorrentFile> a) throws UTException {
		this.tf = f;
		this.holder = h;
		this.adapter = a;
		this.downloadFileName = fileMgr.getDownloadFileName(this.tf.filename);
		
		if(fileMgr.onSDCard && !FileStoreManager.isSDCardAvailable()){
			throw new UTException("SD Card is not available. Please mount it and retry");
		}
	}

	@Override
	public String getName() {
		// Built from the unique local path, so two downloads of same-named files still get
		// different names.
		return FileDownloader.class.getName() + "." + this.downloadFileName;
	}

	@Override
	public void onTaskStart() throws UTException {
		
		Util.popUp(this.holder.view.getContext(), "Downloading " + this.tf.filename);
		// Records a database row under the partial name before `runTask` connects. It throws if
		// the insert fails.
		fileMgr.onFileDownloadStart(tf, Util.basename(this.downloadFileName));
	
	}

	@Override
	public Result runTask(Task task) throws UTException {
		// Asks the proxy for file number `tf.index` of the torrent with session id `tf.tor.sid`.
		String[][] urlParams = {{"sid", tf.tor.sid}, {"file", "" + tf.index}, {"service", "DOWNLOAD"}, {"qos", "0"}};
		req = new HttpUtils.Request(UTApp.PROXY_INFO_BASE);
	    req.urlParams = urlParams;
	    req.encrypted = false;
	    // With `saveFile` set, the body goes to the path in `data` "filename", which is the local
	    // path plus the partial extension.
	    req.saveFile = true;
	    req.asyncTask = task;
	    req.readTimeout = 16;
	    req.data.put("filename", downloadFileName + FileStoreManager.PART_EXT);
		
		return req.connect();

	}
	
	/**
	 * Clearing `tf.downloadTask` makes the listener helpers skip this file and leaves the cancel
	 * dialog with no task to cancel.
	 */
	private void stop(){
		if(req != null){
			req.cancel();
			req = null;
		}
		this.tf.downloadTask = null;
	}

	@Override
	public void onTaskDone(Result result) throws UTException {
		stop();
		
		// The rename comes before the record update, which moves the row from the partial name to
		// the final name.
		File f = new File(downloadFileName + FileStoreManager.PART_EXT);
		f.renameTo(new File(downloadFileName));

		removeDownloadView();
		fileMgr.onFileDownloadDone(tf, Util.basename(downloadFileName));
		Util.popUp(this.holder.view.getContext(), "Saved " + this.tf.filename);				
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onTaskCancelled() {
		stop();
		
		Util.popUp(this.holder.view.getContext(), "Download cancelled.");
		removeDownloadView();
		File f = new File(downloadFileName + FileStoreManager.PART_EXT);
		// Deletes the record by the same partial base name that `onTaskStart` inserted.
		fileMgr.deleteDownload(Util.basename(downloadFileName) + FileStoreManager.PART_EXT);
		if(f.exists()){
			f.delete();
		}
	}

	@Override
	public void onTaskError(UTException err) {
		stop();
		File f = new File(downloadFileName + FileStoreManager.PART_EXT);
		if(f.exists()){
			f.delete();
		}
		fileMgr.deleteDownload(Util.basename(downloadFileName) + FileStoreManager.PART_EXT);
		// The dialog shows the full local path, not the torrent's own file name.
		Util.showErrorDialog(this.holder.view.getContext(), "Failed to download " + downloadFileName, Util.DLG_MODE.AD_ERR);
		removeDownloadView();
	}
	
	private void removeDownloadView(){
		// The parent can already be null, for instance after the cancel dialog removed the row
		// itself.
		ViewGroup vg = (ViewGroup)this.holder.view.getParent();
		if(vg != null){
			vg.removeView(this.holder.view);
		}
	}
	
	/**
	 * Clears the layout and adds one row for each file that still has a task.
	 */
	public static void showDownloads(ViewGroup layout, ArrayList<TorrentFile> downloads){
		layout.removeAllViews();	
		setupDownloadListeners(downloads, layout);
	}
	
	/**
	 * Detaches the progress listener of every file that still has a task.
	 */
	public static void cleanupDownloadListeners(ArrayList<TorrentFile> downloads){
		for(TorrentFile tf : downloads){
			if(tf.downloadTask != null){
				tf.downloadTask.removeListener();
			}
		}		
	}
	
	/**
	 * Each live task gets a new row. Its downloader's `holder` is pointed at the row so end
	 * callbacks use it, and its listener is hooked up. The cast assumes each task's taskable is a
	 * `FileDownloader`.
	 */
	public static void setupDownloadListeners(ArrayList<TorrentFile> downloads, ViewGroup layout){
		for(TorrentFile tf : downloads){
			if(tf != null && tf.downloadTask != null){
				DownloadViewHolder holder = setupDownloadHolder(layout.getContext(), tf);
				if(tf.downloadTask != null){
					((FileDownloader)tf.downloadTask.getTaskable()).holder = holder;
					addDownload(layout, holder);
					tf.downloadTask.setListener(holder.listener);
				}			
			}		
		}
	}
	
	
	/**
	 * A value of 42 shows "42%" and switches the bar from indeterminate to a determinate position
	 * of 42.
	 */
	public static AsyncTaskProgressListener getDownloadListener(final ProgressBar pb, final TextView tv){
		return new AsyncTaskProgressListener(){
			@Override
			public void onTaskUpdate(Integer val) {
				tv.setText(val + "%");
				pb.setIndeterminate(false);
				pb.setProgress(val.intValue());
			}};
	}
	
	public static void addDownload(ViewGroup layout, DownloadViewHolder holder){
		// Inserts before the layout's last child, so that child stays at the end. On an empty
		// layout the index is -1, which `addView` treats as append.
		layout.addView(holder.view, layout.getChildCount() - 1);
		if(layout.getVisibility() == View.GONE){
			layout.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * Inflates a row labelled with the file name whose click asks for confirmation and then
	 * cancels the task.
	 */
	public static DownloadViewHolder setupDownloadHolder(final Context ctx, final TorrentFile tf){
		LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	    final View view = li.inflate(R.layout.torrent_file_download_item, null);
	    ((TextView)view.findViewById(R.id.torrent_file_download_name)).setText(tf.filename);

		
		view.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(final View v) {
				Util.showConfirmDialog(ctx, "", "Cancel Download?", "Yes", "No", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling ends in onTaskCancelled, which deletes the partial file and
						// its record; a download that ended while the dialog was open has no task.
						if(tf.downloadTask != null) tf.downloadTask.cancel(true);
						// The row is removed at once. `onTaskCancelled` later tries the same
						// removal and finds no parent if the holder still points here.
						ViewGroup vg = (ViewGroup)v.getParent();
						if(vg != null){
							vg.removeView(v);
						}						
					}});
			}});
		
		
 		final DownloadViewHolder holder = new DownloadViewHolder();
		holder.tf = tf;
		holder.view = view;
		
		holder.listener = getDownloadListener((ProgressBar)view.findViewById(R.id.torrent_file_download_progress), (TextView)view.findViewById(R.id.torrent_file_download_progress_name));
		return holder;
		
	}

	
}
