/*
 * Shows one asset received under "asset_obj", with its photos in a read-only grid and its first
 * video as a tappable thumbnail. Edit and delete rights come from the static
 * AssetSearchActivity.authority and decide both how the header's right action looks and what it
 * does. Edit opens AssetCreateActivity with the same asset. Delete asks for confirmation, removes
 * the asset on the server in a background task, closes the screen and posts DeleteAssetEvent. An
 * UpdateAssetEvent closes the screen. initView must run before setOrUpdateAssetView, which writes
 * into the views initView assigns.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.AssetsManageBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.DeleteAssetEvent;
import com.talnetec.ixvaren.jobs.event.UpdateAssetEvent;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.Asset;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.AssetAuthority;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetDetailActivity extends BaseHeaderActivity {

    private TextView tvServiceStartTime;
    private TextView tvServiceEndTime;
    private TextView tvSn;
    private TextView tvModel;
    private TextView tvDept;
    private TextView tvIntegrator;
    private TextView tvAliasRemark;
    private TextView tvRemark;
    private TextView tvLocation;

    private LinearLayout llImageContainer;
    private GridView gvImage;

    private LinearLayout llVideoContainer;
    private ImageView ivVideo;

    private Asset asset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_detail);

        // The asset arrives as a Serializable extra; every later method reads this field.
        asset = (Asset) getIntent().getSerializableExtra("asset_obj");

        setHeaderCenterTextRes(R.string.asset_detail);

        AssetAuthority authority = AssetSearchActivity.authority;
        boolean canEdit = authority.canEdit();
        boolean canDelete = authority.canDelete();

        // With both rights the header shows an icon that opens a chooser, with one right it shows
        // that action's label, and with neither it is left unset.
        if(canEdit && canDelete) {
            setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);
        } else if(canEdit){
            setHeaderRightTextRes(R.string.edit);
        } else if(canDelete) {
            setHeaderRightTextRes(R.string.delete);
        }


        initView();
        setOrUpdateAssetView();
    }

    private void initView() {
        tvSn = (TextView) findViewById(R.id.tv_sn);
        tvModel = (TextView) findViewById(R.id.tv_model);
        tvDept = (TextView) findViewById(R.id.tv_ssbm);
        tvIntegrator = (TextView) findViewById(R.id.tv_integrator);
        tvRemark = (TextView) findViewById(R.id.tv_remark);
        tvAliasRemark = (TextView) findViewById(R.id.tv_alias_remark);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tvServiceStartTime = (TextView) findViewById(R.id.tv_service_start_time);
        tvServiceEndTime = (TextView) findViewById(R.id.tv_service_end_time);
        llImageContainer = (LinearLayout) findViewById(R.id.ll_image_container);
        gvImage = (GridView) findViewById(R.id.gv_image);
        llVideoContainer = (LinearLayout) findViewById(R.id.ll_video_container);
        ivVideo = (ImageView) findViewById(R.id.iv_video);

        // Uses the same square size as AssetAttachPicAdapter, so the video thumbnail lines up with
        // the photo tiles.
        int width = (App.getScreenWidth() - getResources()
                .getDimensionPixelSize(R.dimen.common_margin) * 4) / 3;
        lp = new RelativeLayout.LayoutParams(width, width);
        ivVideo.setLayoutParams(lp);
        // The activity itself is the listener, and onClick picks this view out by its id.
        ivVideo.setOnClickListener(this);
    }

    private AssetAttachPicAdapter adapter;

    private RelativeLayout.LayoutParams lp;

    private void setOrUpdateAssetView() {
        tvSn.setText(asset.getSn());
        tvModel.setText(asset.getModel());
        tvDept.setText(asset.getDept());
        tvIntegrator.setText(asset.getIntegrator());
        tvRemark.setText(asset.getRemark());
        tvAliasRemark.setText(asset.getAliasRemark());

        // Each location line keeps its bracketed label even when the value is empty; an empty
        // building yields just the label in brackets on its own line.
        String area = "(" + getString(R.string.asset_area) + ")" +
                (StringUtil.isEmpty(asset.getArea()) ? "" : asset.getArea());
        String buiding = "(" + getString(R.string.asset_building) + ")" +
                (StringUtil.isEmpty(asset.getBuilding()) ? "" : asset.getBuilding());
        String location = "(" + getString(R.string.asset_detail_location) + ")" +
                (StringUtil.isEmpty(asset.getLocation()) ? "" : asset.getLocation());

        tvLocation.setText(area + '\n' + buiding + '\n' + location);
        // Both service dates are shown as year-month-day only.
        tvServiceStartTime.setText(DatetimeUtil.toTimeString(
                asset.getServiceBeginTime(), "yyyy-MM-dd"));
        tvServiceEndTime.setText(DatetimeUtil.toTimeString(
                asset.getServiceEndTime(), "yyyy-MM-dd"));

        // The grid is attached only when pictures exist; editable=false makes getCount equal the
        // picture count, with no add tile and no delete buttons.
        if (asset.getAttachPicList().size() > 0) {
            llImageContainer.setVisibility(View.VISIBLE);
            adapter = new AssetAttachPicAdapter(asset.getAttachPicList(), this);
            adapter.setEditable(false);

            gvImage.setAdapter(adapter);
        } else {
            llImageContainer.setVisibility(View.GONE);
        }

        // Only the first attached video is previewed, and an empty list hides the whole video
        // section.
        if(asset.getAttachVideos().size() > 0) {
            AttachVideo attachVideo = asset.getAttachVideos().get(0);
            llVideoContainer.setVisibility(View.VISIBLE);
            LoadImageUtil.loadImage(this, attachVideo.getImageUrl(),
                    R.drawable.default_video_icon, R.drawable.default_video_icon, ivVideo);
        } else {
            llVideoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The click is passed to BaseHeaderActivity first, before this screen checks for its own
        // video view.
        super.onClick(v);
        if(v.getId() == R.id.iv_video) {
            // Plays the same first video whose thumbnail setOrUpdateAssetView loaded.
            AttachVideo video = asset.getAttachVideos().get(0);
            Intent intent = new Intent(this, PlayVideoActivity.class);
            intent.putExtra("url", video.getVideoPlayUrl());
            intent.putExtra("title", video.getName());
            startActivity(intent);
        }
    }

    @Override
    protected void onClickHeaderRight() {

        AssetAuthority authority = AssetSearchActivity.authority;

        boolean canDelete = authority.canDelete();
        boolean canEdit = authority.canEdit();

        // 如果同时拥有编辑和删除权限，则显示选择对话框
        if(canDelete && canEdit) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setItems(new String[] { getString(R.string.edit), getString(R.string.delete) },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Indices 0 and 1 follow the order of the item array: edit, then
                            // delete.
                            switch (which) {
                                case 0: {
                                    Intent intent = new Intent(AssetDetailActivity.this,
                                            AssetCreateActivity.class);
                                    intent.putExtra("asset_obj", asset);
                                    startActivity(intent);
                                    break;
                                }
                                case 1: {
                                    delete();
                                    break;
                                }
                            }
                        }
                    });

            builder.create().show();
        }
        // 只有编辑权限
        else if(canEdit){
            Intent intent = new Intent(AssetDetailActivity.this,
                    AssetCreateActivity.class);
            intent.putExtra("asset_obj", asset);
            startActivity(intent);
        }
        // 只有删除权限
        else if(canDelete) {
            delete();
        }
    }

    /**
     * doDelete runs only after the user presses OK in the confirmation prompt.
     */
    private void delete() {
        new PromptOkCancel(this) {
            @Override
            protected void onOk() {
                doDelete();
            }
        }.show(R.string.prompt, R.string.confirm_delete_asset);
    }

    private void doDelete() {
        // The server call runs in doExecute behind the simple loading view; the success handler
        // closes the screen and broadcasts the deleted asset so list screens can drop it.
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                AssetsManageBiz.delAssets(asset.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void res) {
                finish();
                EventBus.getDefault().post(new DeleteAssetEvent(asset));
            }
        }.execute();
    }

    /**
     * Runs on the main thread and closes the screen after storing the new asset, so the visible
     * fields are not refreshed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateAssetEvent(UpdateAssetEvent event) {
        asset = event.getAsset();
        finish();
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
}
