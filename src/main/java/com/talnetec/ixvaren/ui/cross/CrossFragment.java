/*
 * Empty BaseFragment subclass that reports 0 as its content layout id.
 */
package com.talnetec.ixvaren.ui.cross;

import com.talnetec.ixvaren.ui.fragment.BaseFragment;

public class CrossFragment extends BaseFragment {

    @Override
    protected int getContentViewID() {
        return 0;
    }

}
