/*
 * Singleton that owns the download directory and tracks downloads in a database adapter. When
 * external storage is mounted at creation the directory is under `DIRNAME/files` there; otherwise
 * it is the app's internal files folder. A file ending in `PART_EXT` marks a download in progress,
 * and its record is keyed first by that partial name, then by the final name. `createInstance`
 * must run before `getInstance`.
 */
package com.brinodex.android.remote.common;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.brinodex.android.remote.model.TorrentFile;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class FileStoreManager {
	/**
	 * Both names are read once, at class load, from stored settings with these defaults.
	 */
	public final static String DIRNAME = StoreManager.getInstance().getString("download_dir_name", "Torrent Files");
	public final static String PART_EXT = StoreManager.getInstance().getString("partial_download_extention", ".part");
	
	private static FileStoreManager _instance = null;
	private Context ctx = null;
	private File rootDir = null;
	public boolean onSDCard = false;
	public final String rootPath;
	private DownloadRecordAdapter dba;

	/**
	 * Only the first call builds the instance; later contexts are ignored.
	 */
	public static FileStoreManager createInstance(Context ctx) throws UTException{
		if(_instance == null){
			_instance = new FileStoreManager(ctx);		
		}
		return _instance;		
	}
	
	/**
	 * Fails if `createInstance` never ran. It re-creates the directory if it was deleted since.
	 */
	public static FileStoreManager getInstance(){
		_instance.checkAndCreateFolder();		
		return _instance;
	}
	
	public static boolean isSDCardAvailable(){
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private FileStoreManager(Context ctx) throws UTException{
		try {
			this.ctx = ctx;
			
			// Storage is chosen once, so `onSDCard` stays fixed even if the card is later
			// unmounted. `FileDownloader` checks the mount state again for this reason.
			if(isSDCardAvailable()){
				File dir = new File(Environment.getExternalStorageDirectory().getCanonicalPath(), DIRNAME + File.separator + "files");
				this.rootDir = dir;
				this.onSDCard = true;
			}
			else{
				this.rootDir = this.ctx.getFilesDir();
			}
			
			checkAndCreateFolder();
			
			// Every path returned by this class starts from this canonical form.
			rootPath = rootDir.getCanonicalPath(); 			
				
		} catch (IOException e) {
			throw new UTException(e);
		};
		
		// `DBManager` must be ready before the first instance is created.
		dba = (DownloadRecordAdapter) DBManager.getInstance().getAdapter(DBManager.ADAPTERS.DL);
	}
	
	public void checkAndCreateFolder(){	
		if(!this.rootDir.exists()){
			this.rootDir.mkdirs();
		}
	}
	
	public void onFileDownloadStart(TorrentFile tf, String localname) throws UTException{
		// A negative result from the adapter counts as failure.
		if(dba.insertDownload(tf, localname + PART_EXT) < 0){
			throw new UTException("Failed to add download data.");
		}
		
	}
	
	public void onFileDownloadDone(TorrentFile tf, String localname) throws UTException{
		if(dba.updateDownload(tf, localname + PART_EXT, localname) < 0){
			throw new UTException("Failed to add download data.");
		}
		
	}
	
	public void deleteDownload(String filename){
		dba.deleteDownload(filename);
	}

	// Picks a local path for the file, adding a numeric suffix when a file with the same name already exists
	public String getDownloadFileName(final String fn){
		// Only the last path component is kept, so slashes in a torrent file name never create
		// subfolders.
		final String name = new File(fn).getName();
		final String parts[] = Util.getNameExt(name);
		
		// This prefix match is loose: "movie" also matches "movies.avi". The loop below compares
		// exact base names.
		File[] files = rootDir.listFiles(new FilenameFilter() {			
			@Override
			public boolean accept(File dir, String filename) {
				return filename != null ? filename.startsWith(parts[0]) : false;
			}
		});
		
		// `listFiles` gives null when the directory cannot be read, which is treated like an empty
		// one.
		if(files == null || files.length == 0){
			return rootPath + File.separator + name;
		}
		else{
			// The highest numeric suffix among the copies of this name, ".part" ones included, is
			// the reference: "movie.avi", "movie.3.avi" and "movie.10.avi" give "movie.11.avi".
			int ctr = 0;
			for(File f : files){
				String nf = f.getName();
				if(nf.endsWith(PART_EXT)) nf = nf.substring(0, nf.length() - PART_EXT.length());
				
				// Strips the extension, then splits off a numeric suffix: "movie.3.avi" gives
				// "movie" and ".3".
				String[] nameParts = Util.getNameExt(Util.getNameExt(nf)[0]);
				
				if(nameParts[0].equals(parts[0]) && !nameParts[1].equals("")){
					try{
						// The leading dot is dropped before parsing. A non-numeric suffix, as in
						// "movie.final.avi", is skipped.
						ctr = Math.max(ctr, Integer.parseInt(nameParts[1].substring(1, nameParts[1].length())));
					}
					catch(NumberFormatException e){
						
					}
				}
			}
			
			// With no numbered copy, ".1" is used, e.g. "movie.avi" becomes "movie.1.avi".
			return rootPath + File.separator + parts[0] + "." + (ctr + 1) + parts[1];
		}
	}
	
	public boolean hasBeenDownloaded(TorrentFile tf){
		// Matched by the torrent's hash together with the file name.
		return dba.hashRecordExists(tf.tor.hash, tf.filename);
	}
	
	public String getDownloadedFilename(TorrentFile tf){
		return  dba.getLocalFilename(tf.tor.hash, tf.filename);
	}
	
	public boolean isBeingDownloaded(String fn){
		// `fn` is relative to the root folder. A download counts as running only while its partial
		// file exists.
		File f = new File(rootPath, fn + FileStoreManager.PART_EXT);
		return f.exists();
	}
	
	public File[] getFiles(){
		
		File[] files = rootDir.listFiles(new FilenameFilter(){

			@Override
			public boolean accept(File dir, String filename) {
				// Partial files are hidden. An unreadable directory yields an empty array rather
				// than null.
				return !filename.endsWith(PART_EXT);
			}

		});
		
		return files != null ? files : new File[] {};
	}
	
	public ArrayList<TorrentFile> getDownloadingTorrentFiles(){		
		return dba.getPartialDownloads();
	}
	
	public String getMimeType(String fn) throws UTException{
		// The extension comes with its leading dot, which is stripped before the lookup. A name
		// without an extension throws.
		String ext = Util.getNameExt(fn)[1];
		if(ext.length() == 0){
			throw new UTException("Mimetype not found.");
		}
		ext = ext.substring(1, ext.length());
		
		// An extension the platform map does not know also throws, so callers never get a null
		// type.
		String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if(m == null){
			throw new UTException("Mimetype not found.");
		}
		return m;
	}
	
	public Uri getUri(String fn) throws UTException{
		// Throws rather than returning a URI for a file that is not in the root folder.
		File f = new File(rootPath, fn);
		if(!f.exists()){
			throw new UTException("File not found");
		}
		return Uri.fromFile(f);
	}
	
	
}
