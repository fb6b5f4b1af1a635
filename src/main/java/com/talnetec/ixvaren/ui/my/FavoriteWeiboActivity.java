/*
 * Shows the user's favourite weibo posts. The activity sets the header title and binds an adapter
 * over an empty list to FavoriteWeiboListView, whose refresh methods fetch the pages of
 * favourites.
 */
package com.talnetec.ixvaren.ui.my;

import android.os.Bundle;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

import java.util.ArrayList;
import java.util.List;

public class FavoriteWeiboActivity extends BaseHeaderActivity {

	private FavoriteWeiboListView lvFavoriteWeibo;
	private List<BaseModel> weiboList;
	private ZYAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_weibo);
		setHeaderCenterTextRes(R.string.my_favorite_weibo);
		init();
	}
	
	private void init() {
		lvFavoriteWeibo = (FavoriteWeiboListView) findViewById(R.id.lv_favorite_weibo);
		weiboList = new ArrayList<BaseModel>();
		// The adapter starts over an empty list; the list view's refresh overrides supply the
		// entries.
		adapter = new UserWeiboAdapter(weiboList, this);
		lvFavoriteWeibo.setAdapter(adapter);
	}
}
