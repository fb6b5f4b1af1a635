/*
 * Declares an activity with the shared header and no behaviour of its own.
 */
package com.talnetec.ixvaren.ui.home.app;

import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class TopicListActivity extends BaseHeaderActivity{

}
