/*
 * Adapts the wallet app list to a three-column GridView of square cells. The grid always shows at
 * least nine cells, and positions past the list are drawn as invisible placeholders so the layout
 * stays full. Each cell shows the app's title and a logo loaded by LoadImageUtil, with a default
 * drawable. Cell views are recycled through a ViewHolder stored under a resource-id tag.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Wallet;

import java.util.List;

public class WalletAppAdapter extends BaseAdapter {
	private Context context;
	private List<Wallet.WalletApp> appList;
	/**
	 * One shared square size for every cell, computed once in the constructor.
	 */
	private RelativeLayout.LayoutParams lp;

	public WalletAppAdapter(Context context, List<Wallet.WalletApp> appList) {
		this.context = context;
		this.appList = appList;
		// Width is the screen width minus 4 dp, split three ways. For example, a 1080 px screen
		// where 4 dp is 12 px gives (1080 - 12) / 3 = 356 px squares.
		int width = (App.getScreenWidth() - DensityUtil.dip2px(context, 4)) / 3;
		lp = new RelativeLayout.LayoutParams(width, width);
	}

	@Override
	public int getCount() {
		// Pads to nine cells. For example, 5 apps still report 9, leaving positions 5 to 8 as
		// placeholders.
		int count = appList.size();
		if (count < 9)
			return 9;
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for padding positions.
		if (position < appList.size())
			return appList.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_wallet_app, null);
			holder.tvAppName = (TextView) convertView
					.findViewById(R.id.tv_app_name);
			holder.ivAppLogo = (ImageView) convertView.findViewById(R.id.iv_logo);
			holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
			// The size is set only when a view is first inflated, since recycled views keep it.
			holder.llContent.setLayoutParams(lp);
			holder.newMsgPrompt = convertView.findViewById(R.id.iv_new_msg_prompt);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}
		if (position < appList.size()) {
			Wallet.WalletApp app = appList.get(position);
			// Recycled views may have been hidden as placeholders, so visibility is set back on
			// each real item.
			holder.llContent.setVisibility(View.VISIBLE);
			holder.tvAppName.setText(app.getTitle());
			LoadImageUtil.loadImage(context, app.getLogo(),
					R.drawable.default_app_logo, R.drawable.default_app_logo,
					holder.ivAppLogo);
		} else {
			// INVISIBLE rather than GONE keeps the empty cell's space, so the grid shape holds.
			holder.llContent.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView tvAppName;
		ImageView ivAppLogo;
		LinearLayout llContent;
		View newMsgPrompt;
	}

}
