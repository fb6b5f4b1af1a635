/*
 * Callback, with no arguments, for a search that has finished.
 */
package com.talnetec.ixvaren.util;

/**
 * Told by a search list when a search has returned its results.
 */
public interface OnSearchSuccessListener {
	void onSearchSuccess();
}
