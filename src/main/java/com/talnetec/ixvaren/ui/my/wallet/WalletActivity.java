/*
 * Shows the wallet home: shortcut buttons for paying, collecting and balance, plus a grid of
 * wallet apps loaded from WalletBiz. onResume reloads the list each time the screen returns to the
 * foreground. The grid's adapter and its click listener share the walletApps list, so taps map
 * directly onto the loaded apps. The header's right button opens WalletSettingActivity.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WalletBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.Wallet;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.util.ui.WebWalletActivity;

import java.util.ArrayList;
import java.util.List;

public class WalletActivity extends BaseHeaderActivity {

	private TextView tvLingqian;
	private GridView gvApp;
	/**
	 * The same list object is handed to each WalletAppAdapter, so it is the source for both the
	 * grid cells and the click positions.
	 */
	private List<Wallet.WalletApp> walletApps = new ArrayList<Wallet.WalletApp>();
	private WalletAppAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		
		setHeaderCenterTextRes(R.string.wallet);
		setHeaderRightBgRes(R.drawable.btn_show_more_selector);

		findViewById(R.id.ll_pay).setOnClickListener(this);
		findViewById(R.id.ll_collect).setOnClickListener(this);
		findViewById(R.id.ll_lingqian).setOnClickListener(this);
		
		gvApp = (GridView) findViewById(R.id.gv_app);
		gvApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter pads the grid to at least nine cells, so positions past the list are
				// blank placeholders and are ignored.
				if (position < walletApps.size()) {
					Wallet.WalletApp app = walletApps.get(position);
					Intent intent = new Intent(WalletActivity.this,
							WebWalletActivity.class);
					intent.putExtra("title", app.getTitle());
					// Each app opens in WebWalletActivity with its own title and URL, marked as
					// app type 2.
					intent.putExtra("app_type", 2);
					intent.putExtra("url", app.getUrl());
					intent.putExtra("show_serving_detail", true);
					startActivity(intent);
				}
			}
		});
		
		tvLingqian = (TextView) findViewById(R.id.tv_lingqian);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here refreshes the grid after returning from any screen started below, such as
		// settings.
		getWallet();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_pay:
			
			ZXingScanActivity.start(this);
			break;
		case R.id.ll_collect:
			Intent i = new Intent(this, PayCodeActivity.class);
			startActivity(i);
			break;
		case R.id.ll_lingqian:
			Intent intent = new Intent(this, WebWalletActivity.class);
			intent.putExtra("title", getString(R.string.lingqian));
			// The balance page is a server page built from AppConfig.SERVER_ROOT_URL rather than a
			// native screen.
			intent.putExtra("url", AppConfig.SERVER_ROOT_URL
					+ "index.php/wallet/Balance/balanceView");
			intent.putExtra("show_serving_detail", true);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	protected void onClickHeaderRight() {
		Intent intent = new Intent(this, WalletSettingActivity.class);
		startActivity(intent);
	}
	
	/**
	 * doExecute fetches the app list and onExecuteSucceeded swaps it in. The loading view from
	 * getSimpleLoadingView is passed to the task.
	 */
	private void getWallet() {
		new BizDataAsyncTask<List<Wallet.WalletApp>>(getSimpleLoadingView()) {

			@Override
			protected List<Wallet.WalletApp> doExecute() throws ZYException,
					BizFailure {
				return WalletBiz.getWalletAppList();
			}

			@Override
			protected void onExecuteSucceeded(List<Wallet.WalletApp> appList) {
				// The contents are replaced rather than appended, so repeated onResume calls do
				// not duplicate apps. A new adapter is then bound over the refilled list.
				walletApps.clear();
				walletApps.addAll(appList);
				adapter = new WalletAppAdapter(WalletActivity.this,
						walletApps);
				gvApp.setAdapter(adapter);
			}
		}.execute();
	}

}
