package com.brinodex.android.remote.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.FileStoreManager;
import com.brinodex.android.remote.common.HttpUtils;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;

/**
 * Base of the screens that need a login: without one it sends the user through Login and comes
 * back, or closes when the login is left.
 */
public class AuthActivity extends UTActivity {

	private static final int LOGIN_REQUEST = 1;

	protected FileStoreManager fileMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fileMgr = FileStoreManager.getInstance();

		if (!Util.checkIfLoggedIn(storeMgr)) {
			Intent intent = new Intent(this, Login.class);
			intent.putExtra("doReturn", LOGIN_REQUEST);
			startActivityForResult(intent, LOGIN_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == LOGIN_REQUEST && resultCode != RESULT_OK) {
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.setGroupVisible(R.id.authenticated_menus, true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.downloads) {
			startActivity(new Intent(this, FileBrowser.class));
		} else if (item.getItemId() == R.id.add_torrent_url) {
			Util.showEditDialog(this, "Add torrent", "Torrent or magnet URL",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EditText input = (EditText) ((AlertDialog) dialog).findViewById(android.R.id.edit);
							new AsyncTaskManager.Task(new AddURLTask(Uri.parse(input.getText().toString()))).execute();
						}
					});
		} else if (item.getItemId() == R.id.logout) {
			clearAuthData();
			Intent intent = new Intent(this, Login.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Sends a torrent URL to the client and takes in the list the client answers with.
	 */
	private class AddURLTask implements AsyncTaskManager.Taskable {
		private final Uri uri;

		AddURLTask(Uri uri) {
			this.uri = uri;
		}

		public String getName() {
			return AddURLTask.class.getName();
		}

		public void onTaskStart() throws UTException {
		}

		public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {
			return ClientStateManager.getInstance().addURL(uri, false);
		}

		public void onTaskDone(Util.Result result) throws UTException {
			ClientStateManager.getInstance().update((HttpUtils.Response) result);
		}

		public void onTaskCancelled() {
		}

		public void onTaskError(UTException e) {
			Util.showErrorDialog(AuthActivity.this, "Failed to add torrent", Util.DLG_MODE.AD_WARN);
		}
	}
}
