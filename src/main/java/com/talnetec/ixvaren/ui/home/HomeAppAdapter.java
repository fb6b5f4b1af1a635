/*
 * Builds the cells of the home tab's pinned-app grid from the list it is given, plus one extra
 * trailing tile. Each cell fills a recycled view through a ViewHolder kept in a view tag. It shows
 * the app logo and name, a lock or delete mark decided by the app's flags, and an unread badge
 * that only the native Weibo app gets. Delete taps go to the listener set from outside. That
 * listener finds the app through the position tag on the mark.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.List;

/**
 * Grid adapter of the apps pinned to the home tab. One cell more than the apps is shown: the last
 * one is the tile that opens the editor of the common apps. The mark of an editable app deletes it
 * from the home tab; its position is held under the tag R.string.convertview_clicklistener_tag.
 */
public class HomeAppAdapter extends BaseAdapter {
	private Context context;
	private List<ZyApp> apps;
	/**
	 * Receives the tapped mark view; null until setOnDeleteAppListener is called, in which case
	 * the delete marks ignore taps.
	 */
	private View.OnClickListener onDeleteAppListener;

	/**
	 * The list is kept as given, not copied, so later changes to it show once the adapter is
	 * notified.
	 */
	public HomeAppAdapter(Context context, List<ZyApp> apps) {
		this.context = context;
		this.apps = apps;
	}

	public void setOnDeleteAppListener(View.OnClickListener onDeleteAppListener) {
		this.onDeleteAppListener = onDeleteAppListener;
	}

	@Override
	public int getCount() {
		// With an empty list the count is 1, showing only the trailing tile.
		return apps.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The trailing tile has no ZyApp behind it, so callers get null for position apps.size().
		return position < apps.size() ? apps.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The holder is stored under a resource-id tag key, which leaves the view's plain tag
		// free.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_shortcut_add_app_app_item, null);
			holder.tvAppName = (TextView) convertView.findViewById(R.id.tv_app_name);
			holder.ivAppLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
			holder.ivMark = (ImageView) convertView.findViewById(R.id.iv_mark);
			holder.tvNewMsgCount = (TextView) convertView.findViewById(R.id.tv_new_msg_count);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}

		// Backgrounds alternate by position parity, and the trailing tile takes part in the
		// alternation.
		convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.compound_app_even_item_bg_selector
				: R.drawable.compound_app_odd_item_bg_selector);

		if (position == apps.size()) {
			// the tile that opens the editor of the common apps
			holder.ivAppLogo.setImageResource(R.drawable.icon_create_selector);
			holder.tvAppName.setText(R.string.shortcut_add);
			// Hidden explicitly, because the recycled view may have shown a mark or badge for an
			// app before.
			holder.ivMark.setVisibility(View.GONE);
			holder.tvNewMsgCount.setVisibility(View.GONE);
			return convertView;
		}

		// Any position below apps.size() is an app.
		ZyApp app = apps.get(position);
		LoadImageUtil.loadImage(context, app.getLargeIconUrl(), R.drawable.default_app_logo,
				R.drawable.default_app_logo, holder.ivAppLogo);
		holder.tvAppName.setText(app.getAppName());

		// a locked app shows the locked mark and cannot be deleted; an editable one shows the delete mark
		if (app.isNeedShowLockedIcon()) {
			holder.ivMark.setVisibility(View.VISIBLE);
			holder.ivMark.setSelected(true);
			// Clears any delete listener left on a recycled view, so a locked app's mark does
			// nothing when tapped.
			holder.ivMark.setOnClickListener(null);
		} else if (app.isEditable() && !app.isLocked()) {
			holder.ivMark.setVisibility(View.VISIBLE);
			holder.ivMark.setSelected(false);
			// The tag holds the adapter position, so the listener's index is only valid while the
			// list is unchanged since this bind.
			holder.ivMark.setTag(R.string.convertview_clicklistener_tag, position);
			holder.ivMark.setOnClickListener(onDeleteAppListener);
		} else {
			holder.ivMark.setVisibility(View.GONE);
			// A hidden mark also loses its listener, so a recycled view cannot carry a delete
			// action to a non-editable app.
			holder.ivMark.setOnClickListener(null);
		}

		int newMsgCount = 0;
		// Only a native app with the Weibo alias gets a count; every other app keeps 0 and so
		// shows no badge.
		if (app.getType() == ZyApp.TYPE_NATIVE && ZyApp.ALIAS_WEIBO.equals(app.getAppAlias())) {
			newMsgCount = PollHelper.getInstance().getNewMessageCount().getAllWeiboCount();
		}
		// Zero hides the badge; other counts are formatted by genNewMsgCountStringMax99.
		if (newMsgCount == 0) {
			holder.tvNewMsgCount.setVisibility(View.GONE);
		} else {
			holder.tvNewMsgCount.setVisibility(View.VISIBLE);
			holder.tvNewMsgCount.setText(StringUtil.genNewMsgCountStringMax99(newMsgCount));
		}

		return convertView;
	}

	/**
	 * Holds the four child views found once at inflation, so rebinding needs no findViewById
	 * calls.
	 */
	private class ViewHolder {
		TextView tvAppName;
		ImageView ivAppLogo;
		ImageView ivMark;
		TextView tvNewMsgCount;
	}
}
