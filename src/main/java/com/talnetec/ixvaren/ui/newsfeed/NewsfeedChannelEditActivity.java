/*
 * Declares an activity that takes all its behaviour from BaseHeaderActivity.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class NewsfeedChannelEditActivity extends BaseHeaderActivity {
	
}
