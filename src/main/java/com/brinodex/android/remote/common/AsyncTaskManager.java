/*
 * Keeps one shared registry of background tasks keyed by name, and defines the Task that runs a
 * Taskable's work off the UI thread. Building a Task registers it under the Taskable's name. The
 * Task then calls onTaskStart, runTask in the background, and onTaskDone or onTaskError. It
 * removes its entry when it finishes, is cancelled or fails to start, and passes progress from
 * setProgress to the optional listener only when it rises.
 */
package com.brinodex.android.remote.common;

import android.os.AsyncTask;

import java.util.HashMap;

public class AsyncTaskManager {

	/**
	 * Created lazily by getInstance on its first call.
	 */
	private static AsyncTaskManager _instance = null;

	private HashMap<String, Task> tasks = new HashMap<String, Task>();

	private AsyncTaskManager() {
	}

	public static AsyncTaskManager getInstance() {
		if (_instance == null) {
			_instance = new AsyncTaskManager();
		}
		return _instance;
	}

	public void clear() {
		tasks.clear();
	}

	public void registerTask(String name, Task task) {
		// A second task registered under the same name replaces the first entry.
		tasks.put(name, task);
	}

	public void unregisterTask(String name) {
		if (tasks.get(name) != null) {
			tasks.remove(name);
		}
	}

	/**
	 * Also a Runnable, so it can be handed to code that runs Runnables; run starts it only if it
	 * was not cancelled first.
	 */
	public static class Task extends AsyncTask<Void, Integer, Util.Result> implements
			Runnable {
		private Taskable taskable;

		private UTException error = null;

		private AsyncTaskProgressListener progressListener = null;

		/**
		 * Starts below zero so that a first update of 0 is still passed on.
		 */
		private int lastProgress = -1;

		public Task(Taskable tk) {
			this.taskable = tk;
			AsyncTaskManager.getInstance().registerTask(taskable.getName(),
					this);
		}

		public Task(Taskable tk, AsyncTaskProgressListener listener) {
			this.taskable = tk;
			this.setListener(listener);
			AsyncTaskManager.getInstance().registerTask(taskable.getName(),
					this);
		}

		public Taskable getTaskable() {
			return this.taskable;
		}

		@Override
		public void run() {
			if (!this.isCancelled()) {
				execute();
			}
		}

		public void setListener(AsyncTaskProgressListener listener) {
			this.progressListener = listener;
		}

		public void removeListener() {
			this.progressListener = null;
		}

		@Override
		protected Util.Result doInBackground(Void... params) {
			try {
				if (this.taskable != null && !this.isCancelled()) {
					// The Task itself is passed so the work can report progress through
					// setProgress.
					return this.taskable.runTask(this);
				}
			} catch (UTException e) {
				// if a bg task has an error, keep it so it can be handled
				// on the UI thread in onPostExecute
				this.error = e;
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			this.taskable.onTaskCancelled();
			Util.L.d("Async Task Cancelled.");
			AsyncTaskManager.getInstance().unregisterTask(this.taskable.getName());
		}

		@Override
		protected void onPostExecute(Util.Result result) {
			try {
				if (this.error != null) {
					try {
						// Rethrowing sends the stored background failure to the catch below, so
						// onTaskError runs on the UI thread in place of onTaskDone.
						throw this.error;
					} finally {
						this.error = null;
					}
				}

				if (!this.isCancelled()) {
					this.taskable.onTaskDone(result);
				}
			} catch (UTException e) {
				this.taskable.onTaskError(e);
			} finally {
				AsyncTaskManager.getInstance().unregisterTask(this.taskable.getName());
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				if (!this.isCancelled()) {
					this.taskable.onTaskStart();
				}
			} catch (UTException e) {
				// a task that failed to start does not run
				this.cancel(false);
				this.taskable.onTaskError(e);
				AsyncTaskManager.getInstance().unregisterTask(this.taskable.getName());
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// compare the last value with this one, and only use it if it
			// has incremented by more than 0, and is not the same as the last
			// one.
			if (this.progressListener != null) {
				// Only the first value is read, which is the one setProgress sends.
				int val = values[0];

				// The first test alone already means strictly rising values; e.g. after 10,
				// updates of 5 and 10 are dropped and 20 is forwarded.
				if (((val - this.lastProgress) > 0) && (val != this.lastProgress)) {
					this.progressListener.onTaskUpdate(val);

					// set this for the next update.
					this.lastProgress = val;
				}
			}
		}

		public void setProgress(Integer value) {
			this.publishProgress(value);
		}

	}

	public interface AsyncTaskProgressListener {
		public void onTaskUpdate(Integer value);
	}

	public interface Taskable {
		public Util.Result runTask(Task task) throws UTException;

		public void onTaskStart() throws UTException;

		public void onTaskDone(Util.Result result) throws UTException;

		public void onTaskError(UTException e);

		public void onTaskCancelled();

		public String getName();
	}
}
