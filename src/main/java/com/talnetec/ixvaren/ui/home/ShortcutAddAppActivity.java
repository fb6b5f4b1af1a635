/*
 * Lets the user choose which apps appear as home-screen shortcuts. loadData reads the added and
 * unadded apps on a background task, then groups them by category into a sorted categoryList and
 * appMap. Once that finishes, setAppView adds one category header and one grid per category to
 * llContainer. Tapping an app's mark flips its selected flag on the shared ZyApp object. The
 * header's right button turns those flags into addedToHome values, rewrites the DAO in the
 * background, posts an OnAddAppShortcutOkEvent with the selected apps and closes the screen.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.ZyAppDao;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.event.OnAddAppShortcutOkEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ShortcutAddAppActivity extends BaseHeaderActivity {
	private LinearLayout llContainer;
	private LinearLayout.LayoutParams appContianerLp;
	/**
	 * Holds every app, the added ones first and then the unadded ones; the grids show these same
	 * objects, so their selected flags are what onClickHeaderRight reads.
	 */
	private List<ZyApp> appList = new ArrayList<ZyApp>();
	private List<ZyApp.AppCategory> categoryList;
	/**
	 * Maps each category to its apps, kept in the same order as in appList; it is filled inside
	 * doInBackground.
	 */
	private Map<ZyApp.AppCategory, List<ZyApp>> appMap = new HashMap<ZyApp.AppCategory, List<ZyApp>>();
	private ZyAppDao zyAppDao = ZyAppDao.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcut_add_app);
		setHeaderCenterTextRes(R.string.shortcut_add);
		setHeaderRightTextRes(R.string.ok);
		init();
	}

	private void init() {
		this.llContainer = (LinearLayout) findViewById(R.id.ll_container);
		// Each category grid fills the width and wraps its height, so the grids stack in full
		// inside the container.
		this.appContianerLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		loadData();
		
	}
	
	/**
	 * This depends on loadData having finished, because categoryList stays null until
	 * doInBackground assigns it. Each category header is added directly before its own grid.
	 */
	private void setAppView() {
		for (ZyApp.AppCategory category : this.categoryList) {
			this.llContainer.addView(genCategoryItem(category));
			List<ZyApp> apps = this.appMap.get(category);
			this.llContainer.addView(genContentItem(apps), this.appContianerLp);
		}
	}
	
	private View genCategoryItem(ZyApp.AppCategory category) {
		View view = View.inflate(this, R.layout.item_shortcut_add_app_category, null);
		((TextView) view.findViewById(R.id.tv_category_name)).setText(category.getName());
		return view;
	}
	
	/**
	 * Every category gets its own GridView and adapter, each working on that category's sublist
	 * from appMap.
	 */
	private View genContentItem(List<ZyApp> apps) {
		View view = View.inflate(this, R.layout.item_shortcut_add_app_content, null);
		GridView gvApp = (GridView) view.findViewById(R.id.gv_app);
		gvApp.setAdapter(new AppAdapter(this, apps));
		return view;
	}
	
	
	private void loadData() {
		new EasyLocalTask<Void, Void>() {
			@Override
			protected void onPreExecute() {
				getSimpleLoadingView().show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Added apps are appended before unadded ones, and the grouping loop below keeps
				// appList order, so added apps come first within every category.
				appList.addAll(zyAppDao.getAddedApps());
				appList.addAll(zyAppDao.getUnAddedApps());
				
				// The set drops repeated categories, using AppCategory's equals and hashCode, so
				// each category gets one header.
				HashSet<ZyApp.AppCategory> categorySet = new HashSet<ZyApp.AppCategory>();
				
				for (ZyApp app : appList) {
					categorySet.add(app.getCategory());
				}
				
				List temp = Arrays.asList(categorySet.toArray());
				categoryList = new ArrayList<ZyApp.AppCategory>();
				
				for (ZyApp.AppCategory category : (List<ZyApp.AppCategory>) temp) {
					categoryList.add(category);
				}
				
				// Sorts by AppCategory's natural ordering, which sets the order of the sections on
				// screen.
				Collections.sort(categoryList);
				
				// Scans the whole of appList once per category. Example: A(X), B(Y), C(X) with X
				// sorted before Y gives X→[A, C] and Y→[B].
				for (ZyApp.AppCategory category : categoryList) {
					List<ZyApp> categoryApps = new ArrayList<ZyApp>();
					for (ZyApp app : appList) {
						if (app.getCategory().equals(category)) {
							categoryApps.add(app);
						}
					}
					
					appMap.put(category, categoryApps);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				getSimpleLoadingView().hide();
				
				// Runs on the UI thread after the data is ready, so the views can be built safely
				// here.
				setAppView();
			}
			
		}.execute();
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.ui.BaseHeaderActivity#onClickHeaderRight()
	 */
	@Override
	protected void onClickHeaderRight() {
		final ArrayList<ZyApp> selectedAppList = new ArrayList<ZyApp>();
		final ArrayList<ZyApp> unSelectedAppList = new ArrayList<ZyApp>();
		
		for (ZyApp app : this.appList) {
			if (app.isSelected()) {
				// Every app gets addedToHome set to match its mark, true or false, before being
				// sorted into one of the two lists.
				app.setAddedToHome(true);
				selectedAppList.add(app);
			} else {
				app.setAddedToHome(false);
				unSelectedAppList.add(app);
			}
		}
		
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// clear runs before both inserts, so the rewrite starts from an empty store;
				// selected apps are written first.
				zyAppDao.clear();
				zyAppDao.insertOrUpdateApps(selectedAppList);
				zyAppDao.insertOrUpdateApps(unSelectedAppList);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The event carries only the selected apps; it is posted and the screen is closed
				// only after the write has completed.
				EventBus.getDefault().post(new OnAddAppShortcutOkEvent(selectedAppList));
				finish();
			}
		}.execute();
		
	}


	/**
	 * 应用列表的适配器。
	 */
	private class AppAdapter extends BaseAdapter {
		private Context context;
		private List<ZyApp> apps;
		private AbsListView.LayoutParams lp;
		
		public AppAdapter(Context context, List<ZyApp> apps) {
			this.context = context;
			this.apps = apps;
			
			// Each cell is a square one third of the screen width; the position % 3 check below
			// also treats each row as three cells.
			int width = App.getScreenWidth() / 3;
			this.lp = new AbsListView.LayoutParams(width, width);
		}
		
		@Override
		public int getCount() {
			return this.apps.size();
		}

		@Override
		public Object getItem(int position) {
			return this.apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Newly inflated cells store their holder under a resource-id tag, and recycled cells
			// fetch it back from that tag instead of calling findViewById again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(this.context,
						R.layout.item_shortcut_add_app_app_item, null);
				holder.tvAppName = (TextView) convertView.findViewById(R.id.tv_app_name);
				holder.ivAppLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
				holder.ivMark = (ImageView) convertView.findViewById(R.id.iv_mark);
				
				convertView.setLayoutParams(this.lp);
				convertView.setTag(R.string.convertview_viewholder_tag, holder);
			} else {
				holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
			}
			
			// Positions 1, 4, 7, and so on get the centre background; for example, 4 % 3 = 1.
			if (position % 3 == 1) {
				convertView.setBackgroundResource(R.drawable.shortcut_add_app_center_item_bg);
			} else {
				convertView.setBackgroundResource(R.drawable.white_image);
			}
			
			ZyApp app = this.apps.get(position);
			
			// Locked apps have their mark hidden, so they cannot be toggled through it.
			holder.ivMark.setVisibility(app.isLocked() ? View.INVISIBLE : View.VISIBLE);
			holder.ivMark.setSelected(app.isSelected());
			
			LoadImageUtil.loadImage(context, app.getLargeIconUrl(),
					R.drawable.default_app_logo, 
					R.drawable.default_app_logo,
					holder.ivAppLogo);
			holder.tvAppName.setText(app.getAppName());
			
			// The app is re-tagged on every bind, because a recycled view may now be showing a
			// different app.
			holder.ivMark.setTag(R.string.convertview_clicklistener_tag, app);
			holder.ivMark.setOnClickListener(onItemMarkClick);
			
			convertView.setTag(R.string.convertview_clicklistener_tag, app);
			convertView.setOnClickListener(onItemClick);
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView tvAppName;
			ImageView ivAppLogo;
			ImageView ivMark;
		}
		
		/**
		 * Tapping the cell itself opens the app through onClickApp; only the mark changes the
		 * selection.
		 */
		private View.OnClickListener onItemClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZyApp app = (ZyApp) v.getTag(R.string.convertview_clicklistener_tag);
				app.onClickApp(ShortcutAddAppActivity.this);
			}
		};
		
		private View.OnClickListener onItemMarkClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZyApp app = (ZyApp) v.getTag(R.string.convertview_clicklistener_tag);
				// Flips the flag on the shared ZyApp and redraws the grid so the mark shows its
				// new state.
				app.setSelected(!app.isSelected());
				AppAdapter.this.notifyDataSetChanged();
			}
		};
	}
}
