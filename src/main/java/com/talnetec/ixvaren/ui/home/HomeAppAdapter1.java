/*
 * Fills a plain grid of apps, one cell per ZyApp, with each app's logo and name. It shares its
 * cell layout with HomeAppAdapter but permanently hides that layout's mark and badge views.
 * Recycled views carry a ViewHolder in a resource-id tag.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.ZyApp;

import java.util.List;

/**
 * Grid adapter of the apps of one category on the home tab: logo and name only.
 */
public class HomeAppAdapter1 extends BaseAdapter {
	private Context context;
	/**
	 * Kept as given, not copied; getItem and getView index straight into it.
	 */
	private List<ZyApp> apps;

	public HomeAppAdapter1(Context context, List<ZyApp> apps) {
		this.context = context;
		this.apps = apps;
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike HomeAppAdapter, there is no trailing tile, so every position maps to an app.
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_shortcut_add_app_app_item, null);
			holder.tvAppName = (TextView) convertView.findViewById(R.id.tv_app_name);
			holder.ivAppLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
			// The mark and badge are hidden only once, at inflation, because this adapter never
			// shows them again.
			convertView.findViewById(R.id.iv_mark).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_new_msg_count).setVisibility(View.GONE);
			// The holder type is private to this adapter, so reused views must come from this
			// adapter for the cast below to hold.
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}

		// Background alternates between even and odd positions.
		convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.compound_app_even_item_bg_selector
				: R.drawable.compound_app_odd_item_bg_selector);

		ZyApp app = apps.get(position);
		// The default logo is given both as the placeholder and as the fallback image.
		LoadImageUtil.loadImage(context, app.getLargeIconUrl(), R.drawable.default_app_logo,
				R.drawable.default_app_logo, holder.ivAppLogo);
		holder.tvAppName.setText(app.getAppName());

		return convertView;
	}

	/**
	 * Only the logo and the name are bound, so only those two views are held.
	 */
	private class ViewHolder {
		TextView tvAppName;
		ImageView ivAppLogo;
	}
}
