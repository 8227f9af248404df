package com.pelbenor.muzammilhasbhallah;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; no info fields are touched.
 */
final class Audioplayer_1614839081_a013d6b8c8$19 implements Runnable {
	final Audioplayer_1614839081_a013d6b8c8 outer;

	Audioplayer_1614839081_a013d6b8c8$19(Audioplayer_1614839081_a013d6b8c8 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
