package com.brinodex.android.remote.model;

import com.brinodex.android.btremote.R;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * The client's torrent status bits and what the app derives from them: the marker drawn for a
 * state, the quick status under which a torrent is filed, and the orders the list can be sorted in.
 */
public class TorrentStructs {

	public static enum STATUS {
		STARTED(1),
		CHECKING(2),
		ERROR(16),
		PAUSED(32),
		QUEUED(64);

		public final int mask;

		private STATUS(int mask) {
			this.mask = mask;
		}

		/**
		 * Names of the bits set in status, e.g. 65 gives {"STARTED", "QUEUED"}.
		 */
		public static String[] getStatus(int status) {
			ArrayList<String> names = new ArrayList<String>();
			for (STATUS s : values()) {
				if ((status & s.mask) > 0) names.add(s.name());
			}
			return names.toArray(new String[0]);
		}
	}

	public static enum DRAWABLE_STATUS {
		NONE(R.drawable.btinc_unknown),
		PAUSED(R.drawable.btinc_paused),
		UP(R.drawable.btinc_seeding),
		DOWN(R.drawable.btinc_downloading),
		CHECKING(R.drawable.btinc_loader),
		ERROR(R.drawable.btinc_error),
		QUEUED_UP(R.drawable.btinc_qup),
		QUEUED_DOWN(R.drawable.btinc_qdown),
		STOPPED(R.drawable.btinc_stopped),
		COMPLETE(R.drawable.btinc_completed),
		INCOMPLETE(R.drawable.btinc_incomplete),
		UNKNOWN(R.drawable.btinc_unknown);

		public final int res;

		private DRAWABLE_STATUS(int res) {
			this.res = res;
		}
	}

	public static enum QUICK_STATUS {
		DOWN("Downloading"),
		SEED("Seeding"),
		STOPPED("Stopped");

		/**
		 * The label under which ClientData files a torrent, and the filter Main hands to Torrents.
		 */
		public final String name;

		private QUICK_STATUS(String name) {
			this.name = name;
		}
	}

	public static enum SORTERS {
		NAME(0, "Name", new Comparator<Torrent>() {
			public int compare(Torrent a, Torrent b) { return a.name.compareToIgnoreCase(b.name); }
		}),
		ADDED(1, "Newest first", new Comparator<Torrent>() {
			public int compare(Torrent a, Torrent b) { return Integer.compare(b.addedOn, a.addedOn); }
		}),
		PROGRESS(2, "Progress", new Comparator<Torrent>() {
			public int compare(Torrent a, Torrent b) { return Integer.compare(a.progress, b.progress); }
		}),
		SIZE(3, "Largest first", new Comparator<Torrent>() {
			public int compare(Torrent a, Torrent b) { return Long.compare(b.size, a.size); }
		});

		public static final SORTERS DEFAULT = NAME;

		public final int index;
		public final String label;
		public final Comparator<Torrent> cmp;

		private SORTERS(int index, String label, Comparator<Torrent> cmp) {
			this.index = index;
			this.label = label;
			this.cmp = cmp;
		}

		/**
		 * The labels in index order, as the Sort-by dialog lists them.
		 */
		public static String[] getNames() {
			String[] names = new String[values().length];
			for (SORTERS s : values()) names[s.index] = s.label;
			return names;
		}

		/**
		 * An index that names no order, such as a stale stored one, gives DEFAULT.
		 */
		public static SORTERS getComparator(int index) {
			for (SORTERS s : values()) {
				if (s.index == index) return s;
			}
			return DEFAULT;
		}
	}
}
