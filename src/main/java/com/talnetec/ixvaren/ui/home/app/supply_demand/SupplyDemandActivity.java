/*
 * Lists supply or demand posts and keeps the shown list in step with posts created, deleted or
 * updated on other screens. onCreate picks the list type from the "from" extra (2 for supply, 3
 * for demand) and binds a SupplyDemandAdapter over supplyDemandList. The event handlers and
 * onActivityResult edit that list in place, then call notifyDataSetChanged. The header's more menu
 * either opens CreateSupplyDemandActivity with the matching publish action or shows a category
 * filter dialog, which sets the list view's category and calls refreshNew.
 */
package com.talnetec.ixvaren.ui.home.app.supply_demand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.event.OnPostCreateOneSupplyOrDemandEvent;
import com.talnetec.ixvaren.event.OnPostDeleteOneSupplyOrDemandEvent;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.MoreActionWindow;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 供求列表
 */
public class SupplyDemandActivity extends BaseHeaderActivity {


	/**
	 * The extra key under which a detail screen returns the updated SupplyDemand to
	 * onActivityResult.
	 */
	public static String KEY_SUPPLY_DEMAND_INSTANCE = "supply_demand_instance";

	private SupplyDemandListView lvSupplyDemand;
	private List<BaseModel> supplyDemandList;
	private SupplyDemandAdapter adapter;
	/**
	 * Holds the "from" extra: 2 means supply, and any other value takes the demand branches of the
	 * menu and filter.
	 */
	private int from = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supply_demand_list);

		setHeaderRightBgRes(R.drawable.btn_show_more_selector);

		lvSupplyDemand = (SupplyDemandListView) findViewById(R.id.lv_supply_demand_list);
		from = getIntent().getIntExtra("from", 0);
		// Any other value leaves the header text and the list type unset.
		switch (from) {
			// 供应
			case 2:
				tvHeaderCenter.setText(R.string.supply);
				lvSupplyDemand.setType(SupplyDemand.SupplyDemandType.SUPPLY);
				break;
			// 需求
			case 3:
				tvHeaderCenter.setText(R.string.demand);
				lvSupplyDemand.setType(SupplyDemand.SupplyDemandType.DEMAND);
				break;
		}

		String appId = getIntent().getStringExtra("app_id");
		lvSupplyDemand = (SupplyDemandListView) findViewById(R.id.lv_supply_demand_list);
		lvSupplyDemand.setAppId(appId);
		supplyDemandList = new ArrayList<BaseModel>();
		// The adapter and the event handlers share supplyDemandList, so an edit to the list
		// followed by notifyDataSetChanged updates the screen.
		adapter = new SupplyDemandAdapter(supplyDemandList, SupplyDemandActivity.this);
		lvSupplyDemand.setAdapter(adapter);
	}

	@Override
	protected void onClickHeaderRight() {
		showMoreActionWindow(tvHeaderRight);
	}

	@Override
	protected void onClickHeaderLeft() {
		super.onClickHeaderLeft();
		finish();
	}

	private void showMoreActionWindow(View view) {
		List<ActionItem> items = new ArrayList<>();
		items.add(new ActionItem(R.string.send));
		items.add(new ActionItem(R.string.choose));
		new MoreActionWindow(this, items) {
			@Override
			public void onActionItemClick(int position) {
				// Position 0 is send and 1 is choose, matching the order the items were added.
				switch (position) {
					case 0:
						//供应
						if(from==2){
							Intent intent = new Intent(SupplyDemandActivity.this, CreateSupplyDemandActivity.class);
							intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.PUBLISH_SUPPLY);
							startActivity(intent);
						}else{
							Intent intent = new Intent(SupplyDemandActivity.this, CreateSupplyDemandActivity.class);
							intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.PUBLISH_DEMAND);
							startActivity(intent);
						}
						break;
					case 1:
						//判断是什么供求
						if(from==2){
							showFilterDialog2();
						}else{
							showFilterDialog();
						}

						break;
					default:
						break;
				}
			}
		}.showAsDropDown(view);
	}

	/**
	 * This is the filter for the from == 2 list. Position 0 keeps DEFAULT, and positions 1 to 4
	 * select BOOK, CLOTHES, DIGITAL and OTHER. Any other position also stays DEFAULT.
	 */
	private void showFilterDialog2() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.er_shou_shang_pin_filter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SupplyDemand.SupplyDemandCategory type = SupplyDemand.SupplyDemandCategory.DEFAULT;
				switch (which) {
					case 0:
						break;
					case 1:
						type = SupplyDemand.SupplyDemandCategory.BOOK;
						break;
					case 2:
						type = SupplyDemand.SupplyDemandCategory.CLOTHES;
						break;
					case 3:
						type = SupplyDemand.SupplyDemandCategory.DIGITAL;
						break;
					case 4:
						type = SupplyDemand.SupplyDemandCategory.OTHER;
						break;
				}
				// The list view reloads with the chosen category.
				lvSupplyDemand.setCategory(type);
				lvSupplyDemand.refreshNew();
			}
		});
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * This is the filter for every other list. Position 0 keeps DEFAULT, and positions 1 to 3
	 * select PRODUCT, SERVICE and OTHER.
	 */
	private void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(R.array.supply_demand_filter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SupplyDemand.SupplyDemandCategory type = SupplyDemand.SupplyDemandCategory.DEFAULT;
				switch (which) {
					case 0:
						break;
					case 1:
						type = SupplyDemand.SupplyDemandCategory.PRODUCT;
						break;
					case 2:
						type = SupplyDemand.SupplyDemandCategory.SERVICE;
						break;
					case 3:
						type = SupplyDemand.SupplyDemandCategory.OTHER;
						break;
				}
				lvSupplyDemand.setCategory(type);
				lvSupplyDemand.refreshNew();
			}
		});
		builder.create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case AppConfig.RequestCode.COMMENT_SUPPLY_DEMAND:
				if (resultCode == AppConfig.ResultCode.COMMENT_SUPPLY_DEMAND_OK) {

					// A missing position defaults to 0, which targets the first row. The count is
					// raised by one; for example, 4 becomes 5.
					int position = data.getIntExtra(SupplyDemandAdapter.SUPPLY_DEMAND_POSITION,
							0);
					SupplyDemand demand = (SupplyDemand) supplyDemandList
							.get(position);
					demand.setCommentCount(demand.getCommentCount() + 1);
					supplyDemandList.set(position, demand);
					adapter.notifyDataSetChanged();
				}
				break;

			case AppConfig.RequestCode.BROWSE_CHANCE_DETAIL:
				if (data == null) {
					break;
				}
				if (resultCode != RESULT_OK) {
					break;
				}

				SupplyDemand commentedCount = (SupplyDemand) data
						.getSerializableExtra(KEY_SUPPLY_DEMAND_INSTANCE);
				// indexOf finds the row through SupplyDemand's equals. When no row matches it
				// returns -1, and the list stays unchanged.
				int position = supplyDemandList.indexOf(commentedCount);
				if (position != -1) {

					supplyDemandList.set(position, commentedCount);
					adapter.notifyDataSetChanged();
				}

				break;
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostCreateOneSupplyOrDemandEvent(OnPostCreateOneSupplyOrDemandEvent event) {
		// New posts go to position 0, so they appear at the top.
		supplyDemandList.add(0, event.getSd());
		adapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPostDeleteOneSupplyOrDemandEvent(OnPostDeleteOneSupplyOrDemandEvent event) {
		// remove(Object) drops the first equal entry and does nothing if the post is not in the
		// list.
		supplyDemandList.remove(event.getSd());
		adapter.notifyDataSetChanged();
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}
}
