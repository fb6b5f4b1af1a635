/*
 * Abstract BaseFragment whose onCreate only defers to the superclass and adds no behaviour of its
 * own.
 */
package com.talnetec.ixvaren.ui.teaching;

import android.os.Bundle;

import com.talnetec.ixvaren.ui.fragment.BaseFragment;

public abstract class BaseTeachingChannelFragment extends BaseFragment {
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
