/*
 * Lists assets for a search option taken from the intent and lets the user scan a code to look up
 * or create an asset. assetList is the list the adapter renders, and EventBus handlers keep it in
 * step: updates replace the matching entry, deletions remove it, and count events refresh the
 * total line. The header's right action starts a scan tagged "create_asset". Its result triggers a
 * lookup by serial number in a background task that opens the detail screen or offers creation.
 * Every outcome of that lookup shown here closes this screen.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.AssetsManageBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.DeleteAssetEvent;
import com.talnetec.ixvaren.jobs.event.UpdateAssetEvent;
import com.talnetec.ixvaren.jobs.event.UpdateAssetTotalCount;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.Asset;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.AssetSearchOption;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.ui.scan.event.HandleScanResultEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetListActivity extends BaseHeaderActivity {

    private AssetListView lv;

    private TextView tvTotalCount;

    private List<BaseModel> assetList;

    private AssetAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_list);

        setHeaderCenterTextRes(R.string.asset_list);

        init();
    }

    private void init() {
        AssetSearchOption searchOption = (AssetSearchOption) getIntent()
                .getSerializableExtra("asset_search_option");

        tvTotalCount = (TextView) findViewById(R.id.tv_total_count);

        lv = (AssetListView) findViewById(R.id.lv);
        // The search option goes to AssetListView, which receives the adapter below.
        lv.setSearchOption(searchOption);

        // The adapter keeps this same list, so the event handlers change it in place and then
        // notify.
        assetList = new ArrayList<>();
        adapter = new AssetAdapter(assetList, this);
        lv.setAdapter(adapter);
    }

    @Override
    protected void onClickHeaderRight() {
        // The "create_asset" action id is what onScanResult filters on when the scan result comes
        // back.
        ZXingScanActivity.start(AssetListActivity.this, "create_asset");
    }

    /**
     * Kept in a field so onDestroy can cancel a lookup that is still running.
     */
    private BizDataAsyncTask<Asset> checkAssetCodeTask;

    private void checkAssetCode(final String code) {
        checkAssetCodeTask = new BizDataAsyncTask<Asset>(getSimpleLoadingView()) {

            @Override
            protected void onExecuteSucceeded(Asset asset) {
                Intent intent = new Intent(AssetListActivity.this,
                        AssetDetailActivity.class);
                intent.putExtra("asset_obj", asset);
                startActivity(intent);
                AssetListActivity.this.finish();
            }

            @Override
            protected void onExecuteFailure(BizFailure bizFailure) {
                // Unlike AssetDetailActivity, this path checks for a null authority; without edit
                // rights it falls back to the base failure handling and closes.
                boolean canEdit = AssetSearchActivity.authority != null && AssetSearchActivity.authority.canEdit();
                if(!canEdit) {
                    super.onExecuteFailure(bizFailure);
                    AssetListActivity.this.finish();
                } else {
                    // With edit rights the user may create an asset for the scanned code, passed
                    // as "key_string"; both OK and Cancel close this list.
                    new PromptOkCancel(AssetListActivity.this) {
                        @Override
                        protected void onOk() {
                            Intent intent = new Intent(AssetListActivity.this,
                                    AssetCreateActivity.class);
                            intent.putExtra("key_string", code);
                            startActivity(intent);
                            AssetListActivity.this.finish();
                        }

                        @Override
                        protected void onCancel() {
                            AssetListActivity.this.finish();
                        }
                    }.show(R.string.prompt, getString(
                            R.string.record_not_exist_prompt_record, code));
                }

            }

            @Override
            protected Asset doExecute() throws ZYException, BizFailure {
                return AssetsManageBiz.findAssetsBySn(code);
            }
        };

        checkAssetCodeTask.execute();
    }

    @Override
    protected void onDestroy() {
        if(checkAssetCodeTask != null) {
            // Passing true asks the task to interrupt a running lookup so its callbacks do not
            // start screens after the activity is gone.
            checkAssetCodeTask.cancel(true);
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanResult(HandleScanResultEvent event) {
        // Scan results tagged with other action ids are ignored.
        if("create_asset".equals(event.getActionId())) {
            checkAssetCode(event.getScanResult());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateAssetTotalCountEvent(UpdateAssetTotalCount event) {
        tvTotalCount.setText(getString(R.string.how_many_record_format, event.getTotalCount()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateAssetEvent(UpdateAssetEvent event) {
        // The match relies on Asset.equals; an updated asset that is not in the list is ignored.
        int index = assetList.indexOf(event.getAsset());
        if(index != -1) {
            assetList.set(index, event.getAsset());
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteAssetEvent(DeleteAssetEvent event) {
        // Removing an asset that is not present changes nothing, but the adapter is still
        // notified.
        assetList.remove(event.getAsset());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
}
