package com.brinodex.android.remote.web;

import android.content.Intent;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.brinodex.android.btremote.R;
import com.brinodex.android.remote.common.AsyncTaskManager;
import com.brinodex.android.remote.common.ClientStateManager;
import com.brinodex.android.remote.common.ConnectionException;
import com.brinodex.android.remote.common.HttpUtils;
import com.brinodex.android.remote.common.UTException;
import com.brinodex.android.remote.common.Util;

/**
 * Base of the screens that show the client's data: while in front it loads the client's list,
 * then every update_interval seconds, and tells the subclass after each load.
 */
public abstract class ClientDataView extends AuthActivity {

	private Handler handler = new Handler();
	private boolean active = false;

	protected abstract View getContentView();

	protected abstract void onMenuDisplay(Menu menu);

	/**
	 * Runs after onUpdateModel, once the new data is in ClientData.
	 */
	protected abstract void onPostTaskDone();

	protected abstract void onUpdateModel();

	private Runnable loader = new Runnable() {
		public void run() {
			new AsyncTaskManager.Task(listTask).execute();
		}
	};

	private AsyncTaskManager.Taskable listTask = new AsyncTaskManager.Taskable() {

		public String getName() {
			return ClientDataView.this.getClass().getName();
		}

		public void onTaskStart() throws UTException {
		}

		public Util.Result runTask(AsyncTaskManager.Task task) throws UTException {
			return ClientStateManager.getInstance().list();
		}

		public void onTaskDone(Util.Result result) throws UTException {
			ClientStateManager stateMgr = ClientStateManager.getInstance();
			stateMgr.update((HttpUtils.Response) result);
			onUpdateModel();
			onPostTaskDone();

			TextView speed = (TextView) findViewById(R.id.speed);
			if (speed != null) {
				speed.setText(stateMgr.getData().getSpeedText());
			}
			if (active) {
				handler.postDelayed(loader, storeMgr.getStringAsInt("update_interval", 5) * 1000L);
			}
		}

		public void onTaskCancelled() {
		}

		/**
		 * A refused login (the token fetch's 401, or 403 for expired credentials) sends the user
		 * back to Login; any other failure is shown.
		 */
		public void onTaskError(UTException e) {
			if (e instanceof ConnectionException && (((ConnectionException) e).status == 401
					|| String.valueOf(e.getMessage()).startsWith("Your credentials expired"))) {
				clearAuthData();
				startActivity(new Intent(ClientDataView.this, Login.class));
				finish();
			} else {
				Util.showErrorDialog(ClientDataView.this, e.getMessage(), Util.DLG_MODE.AD_ERR);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (Util.checkIfLoggedIn(storeMgr)) {
			active = true;
			handler.removeCallbacks(loader);
			handler.post(loader);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
		handler.removeCallbacks(loader);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.setGroupVisible(R.id.client_data_menus, true);
		onMenuDisplay(menu);
		return true;
	}
}
