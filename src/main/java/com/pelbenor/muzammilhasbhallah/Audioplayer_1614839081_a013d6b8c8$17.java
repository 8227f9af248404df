package com.pelbenor.muzammilhasbhallah;

final class Audioplayer_1614839081_a013d6b8c8$17 implements TrackDetailsListener {
	final Audioplayer_1614839081_a013d6b8c8 outer;
	final AudioItem item;

	Audioplayer_1614839081_a013d6b8c8$17(
			Audioplayer_1614839081_a013d6b8c8 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDetails(TrackInfo audioInfo) {
		outer.removeDialog(3);

		Audioplayer_1614839081_a013d6b8c8.access$5300(outer);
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

		Audioplayer_1614839081_a013d6b8c8.access$5100(outer);

		outer.infoRequested = true;
		Audioplayer_1614839081_a013d6b8c8.access$5500(outer);
		// Shown last, once every info field and infoRequested are set.
		outer.showDialog(2);
	}
}
