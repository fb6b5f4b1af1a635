/*
 * Shows the strings of R.array.supply_demand_type as a tappable list and returns the tapped
 * position to the caller. onCreate sets the layout and header, then init builds one row per string
 * inside ll_container, with 1dp dividers between rows. Tapping a row puts its position in the
 * "index" extra, sets CHOOSE_SUPPLY_DEMAND_TYPE_OK as the result code and finishes.
 * CreateSupplyDemandActivity reads that result in onActivityResult.
 */
package com.talnetec.ixvaren.ui.home.app.supply_demand;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

/**
 * 选择供求类型
 */
public class ChooseSupplyDemandTypeActivity extends BaseHeaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_supply_demand_type);
		setHeaderCenterTextRes(R.string.category);
		init();
	}

	private void init() {
		// The divider height is 1dp converted to pixels for the screen density, and this one
		// params object is reused for every divider.
		final LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(
						this, 1));
		LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_container);
		String[] types = getResources().getStringArray(R.array.supply_demand_type);

		// An empty array hides the container and adds no rows.
		if (types.length == 0) {
			llContainer.setVisibility(View.INVISIBLE);
			return;
		} else {
			llContainer.setVisibility(View.VISIBLE);
		}

		// 创建item项
		llContainer.removeAllViews();

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The tag holds the row's position, boxed as an Integer by setTag(i) below, and
				// becomes the caller's "index".
				intent.putExtra("index", ((Integer) v.getTag()).intValue());
				setResult(AppConfig.ResultCode.CHOOSE_SUPPLY_DEMAND_TYPE_OK, intent);
				finish();
			}
		};
		for (int i = 0; i < types.length; i++) {

			TextView tvItem = (TextView) View.inflate(this,
					R.layout.item_post_type, null);
			// The background depends on the row's position. A single row gets the only-one shape,
			// and with three rows they get top, common and bottom in that order.
			if (types.length == 1) {
				tvItem.setBackgroundResource(R.drawable.form_only_one_item_bg_selector);
			} else if (i == 0) {
				tvItem.setBackgroundResource(R.drawable.form_top_item_bg_selector);
			} else if (i == types.length - 1) {
				tvItem.setBackgroundResource(R.drawable.form_bottom_item_bg_selector);
			} else {
				tvItem.setBackgroundResource(R.drawable.form_common_item_bg_selector);
			}
			tvItem.setText(types[i]);
			tvItem.setOnClickListener(listener);
			tvItem.setTag(i);

			llContainer.addView(tvItem);
			// 还有下一个，添加线条
			if (i != types.length - 1) {
				// Dividers go only between rows, so n rows get n-1 lines.
				llContainer.addView(
						View.inflate(this, R.layout.form_line, null),
						lineParams);
			}
		}
	}

}
