/*
 * Screen with a single list: onCreate sets the layout and header title, then binds the like list
 * view to a LikeAdapter over an empty list that the activity keeps in likeList.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.os.Bundle;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseSensorHeaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Likes other users gave to the current user's weibos (profile item "like"). The list view loads
 * the pages and clears the unread like count on the first one.
 */
public class LikeActivity extends BaseSensorHeaderActivity {

	private LikeListView lvLike;

	/**
	 * The same list object the adapter holds, so the activity can still reach the data after
	 * loading.
	 */
	private List<BaseModel> likeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_like);
		setHeaderCenterTextRes(R.string.like);

		lvLike = (LikeListView) findViewById(R.id.lv_like);

		// The adapter and the list view share this list, so data loaded by the list view reaches
		// the adapter.
		likeList = new ArrayList<BaseModel>();
		lvLike.setAdapter(new LikeAdapter(likeList, this));
	}
}
