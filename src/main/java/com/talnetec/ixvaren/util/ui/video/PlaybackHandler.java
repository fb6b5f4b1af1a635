/*
 * Single-method callback interface; implementers supply onPreparePlayback, which takes nothing and
 * returns nothing.
 */
package com.talnetec.ixvaren.util.ui.video;

public interface PlaybackHandler {

	void onPreparePlayback();
	
}
