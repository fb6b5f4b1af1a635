/*
 * Lets the user pick an item type from the er_shou_shang_pin string array, shown as one tappable
 * row per entry. A tap returns that row's position in the "index" extra with result code
 * CHOOSE_SUPPLY_DEMAND_TYPE_OK, then finishes the activity.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

/**
 * 选择二手商品类型
 */
public class ChooseErShouTypeActivity extends BaseHeaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_supply_demand_type);
		init();
	}
	
	private void init(){
		setHeaderCenterTextRes(R.string.type);
		
		LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 1));
		
		LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_container);
		String[] lostTypes = getResources().getStringArray(R.array.er_shou_shang_pin);
		// With no entries the container is hidden but, being INVISIBLE, still keeps its space.
		if (lostTypes.length == 0) {
			llContainer.setVisibility(View.INVISIBLE);
			return;
		} else {
			llContainer.setVisibility(View.VISIBLE);
		}
		
		llContainer.removeAllViews();
		View.OnClickListener clk = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The tag holds the array position set in the loop below, so the caller can index
				// the same array.
				data.putExtra("index", ((Integer) v.getTag()).intValue());
				setResult(AppConfig.ResultCode.CHOOSE_SUPPLY_DEMAND_TYPE_OK, data);
				finish();
			}
		};
		for (int i = 0; i < lostTypes.length; i++) {
			TextView tvLostItem = (TextView) View.inflate(this, R.layout.item_post_type, null);
			tvLostItem.setText(lostTypes[i]);
			tvLostItem.setOnClickListener(clk);
			tvLostItem.setTag(i);
			// Backgrounds depend on position: a single row gets the only-one style. Otherwise the
			// first row gets the top style, the last the bottom style and the rest the common one;
			// e.g. three rows give top, common, bottom.
			if (lostTypes.length == 1) {
				tvLostItem.setBackgroundResource(R.drawable.form_only_one_item_bg_selector);
			} else {
				if (i == 0) {
					tvLostItem.setBackgroundResource(R.drawable.form_top_item_bg_selector);
				} else if (i == lostTypes.length - 1) {
					tvLostItem.setBackgroundResource(R.drawable.form_bottom_item_bg_selector);
				} else {
					tvLostItem.setBackgroundResource(R.drawable.form_common_item_bg_selector);
				}
			}
			llContainer.addView(tvLostItem);
			
			// Dividers go only between rows, so n rows get n - 1 one-dp lines.
			if (i != lostTypes.length - 1) {
				llContainer.addView(View.inflate(this, R.layout.form_line, null), lineLp);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
