package com.pelbenor.muzammilhasbhallah;

/**
 * Used when no track info is available. It sets the same fields as the null case of $17, all blank
 * except name and path.
 */
final class Audioplayer_1614839081_a013d6b8c8$18 implements Runnable {
	final Audioplayer_1614839081_a013d6b8c8 outer;
	final AudioItem item;

	Audioplayer_1614839081_a013d6b8c8$18(
			Audioplayer_1614839081_a013d6b8c8 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audioplayer_1614839081_a013d6b8c8.access$5300(outer);
		Audioplayer_1614839081_a013d6b8c8.access$5500(outer);
		outer.infoName = item.title;
		outer.infoTitle = "";
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoPath = item.path;

		Audioplayer_1614839081_a013d6b8c8.access$5100(outer);

		outer.infoRequested = true;
		outer.showDialog(2);
	}
}
