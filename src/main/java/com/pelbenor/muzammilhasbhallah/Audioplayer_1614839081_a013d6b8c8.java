package com.pelbenor.muzammilhasbhallah;

import android.widget.Toast;

/** The player's screen with its own track-info pieces, which also name the track. */
public class Audioplayer_1614839081_a013d6b8c8 extends AudioPlayerActivity {
	@Override
	TrackInfoLoader.Listener newLoaderListener(AudioItem item) {
		return new LoaderListener(this, item);
	}

	@Override
	TrackDetailsListener newDetailsListener(AudioItem item) {
		return new DetailsListener(this, item);
	}

	@Override
	Runnable newNoDetailsRunnable(AudioItem item) {
		return new NoDetailsRunnable(this, item);
	}

	@Override
	Runnable newNoPathRunnable() {
		return new NoPathRunnable(this);
	}

	/**
	 * Bound to one AudioItem, so each fetched track is passed on together with that item.
	 */
	static final class LoaderListener implements TrackInfoLoader.Listener {
		final Audioplayer_1614839081_a013d6b8c8 outer;
		final AudioItem item;

		LoaderListener(
				Audioplayer_1614839081_a013d6b8c8 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onLoaded(TrackInfo info) {
			onTrackInfoLoaded(outer, item, info);
		}

		@Override
		public final void onError(String message, int code) {
			// Only the codes -3 and -1 are remembered
			if (code == -3 || code == -1) {
				// Any other code leaves the last remembered message unchanged.
				outer.lastErrorMessage = message;
			}
		}
	}

	static final class DetailsListener implements TrackDetailsListener {
		final Audioplayer_1614839081_a013d6b8c8 outer;
		final AudioItem item;

		DetailsListener(
				Audioplayer_1614839081_a013d6b8c8 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onDetails(TrackInfo audioInfo) {
			outer.removeDialog(3);

			removeTrackInfoDialog(outer);
			outer.infoName = item.title;
			// A null result still shows the dialog, with blank title, artist and album rather than
			// null.
			if (audioInfo != null) {
				outer.infoTitle = audioInfo.title;
				outer.infoArtist = audioInfo.artist;
				outer.infoAlbum = audioInfo.album;
			} else {
				outer.infoTitle = "";
				outer.infoArtist = "";
				outer.infoAlbum = "";
			}
			outer.infoComment = "";
			outer.infoPath = item.path;

			updateInfoText(outer);

			outer.trackInfoShown = true;
			clearTrackInfoLoader(outer);
			// Shown last, once every info field and trackInfoShown are set.
			outer.showDialog(2);
		}
	}

	/**
	 * Used when no track info is available. It sets the same fields as the null case of DetailsListener, all blank
	 * except name and path.
	 */
	static final class NoDetailsRunnable implements Runnable {
		final Audioplayer_1614839081_a013d6b8c8 outer;
		final AudioItem item;

		NoDetailsRunnable(
				Audioplayer_1614839081_a013d6b8c8 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);

			removeTrackInfoDialog(outer);
			clearTrackInfoLoader(outer);
			outer.infoName = item.title;
			outer.infoTitle = "";
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoComment = "";
			outer.infoPath = item.path;

			updateInfoText(outer);

			outer.trackInfoShown = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and shows a toast; no info fields are touched.
	 */
	static final class NoPathRunnable implements Runnable {
		final Audioplayer_1614839081_a013d6b8c8 outer;

		NoPathRunnable(Audioplayer_1614839081_a013d6b8c8 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
