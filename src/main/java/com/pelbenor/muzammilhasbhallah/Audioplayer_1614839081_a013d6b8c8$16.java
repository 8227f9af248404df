package com.pelbenor.muzammilhasbhallah;

/**
 * Bound to one AudioItem, so each fetched track is passed on together with that item.
 */
final class Audioplayer_1614839081_a013d6b8c8$16 implements TrackInfoLoader.Listener {
	final Audioplayer_1614839081_a013d6b8c8 outer;
	final AudioItem item;

	Audioplayer_1614839081_a013d6b8c8$16(
			Audioplayer_1614839081_a013d6b8c8 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo audio) {
		Audioplayer_1614839081_a013d6b8c8.access$3300(outer, item, audio);
	}

	@Override
	public final void onError(String playlistId, int count) {
		// Only the codes -3 and -1 are remembered
		if (count == -3 || count == -1) {
			// Any other count leaves the last remembered id unchanged.
			outer.lastPlaylistId = playlistId;
		}
	}
}
