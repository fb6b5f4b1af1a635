/*
 * Shows one freshman node: it fetches the node by its id, renders the node's QR code string into a
 * small and a large JPEG in a cache folder, and shows the node status, a goods list and a
 * confirm-receipt button. loadStepInfo runs FreshmanBiz.genQrCode inside a BizDataAsyncTask, and
 * on success updateUI draws the stored nodeInfo. While the node status is 0, the handler calls
 * loadStepInfo again after the interval in nodeInfo. The header right button and the error view's
 * reload also call it again. Pushed status events change nodeInfo in place and redraw it, and
 * while the screen is in front, system brightness is set to maximum and put back on pause.
 */
package com.talnetec.ixvaren.ui.home.app.freshman;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.SystemBarTintManager;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.CommonLoadingView;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.event.OnUpdateFreshmanNodeStatusEvent;
import com.talnetec.ixvaren.im.processor.message.FreshmanProcessor;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.biz.FreshmanBiz;
import com.talnetec.ixvaren.ui.home.app.freshman.event.UpdateFreshmanWebPageEvent;
import com.talnetec.ixvaren.ui.home.app.freshman.model.NodeInfo;
import com.talnetec.ixvaren.ui.home.app.freshman.view.FreshmanGoodsAdapter1;
import com.talnetec.ixvaren.util.PayCodeImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FreshmanNodeInfoActivity extends BaseHeaderActivity {

    /**
     * Id of the node being shown, read once from the intent; it is sent with every genQrCode and
     * confirmReceiveGoods call.
     */
    private String nodeId;

    private ImageView ivFreshmanQr;                              //二维码

    private TextView tvQrCodeRefreshFrequency;                   //二维码刷新时间

    private File codeImageDir;                                   //二维码图片路径

    /**
     * Both QR paths share one millisecond timestamp prefix per load, for example
     * "<millis>qrcode_small.jpg". They stay null until the first load that gets a non-empty code
     * string.
     */
    private String qrCodeSmallPath;                              //较小的二维码图片的绝对路径

    private String qrCodeBigPath;                                //大的二维码图片绝对路径

    private TextView tvNodeStatusDesc;                           //节点状态描述

    /**
     * The same list instance is given to the adapter in init, so updateUI refills it in place
     * instead of replacing it.
     */
    private List<NodeInfo.FreshmanGoods> goodsList = new ArrayList<>();   //新生物品列表

    private LinearLayout llFreshmanGoodsList;                    //新生物品列表布局

    private ListView lvFreshmanGoodsList;                        //新生物品Listview

    private FreshmanGoodsAdapter1 freshmanGoodsAdapter;          //新生物品适配器

    private TextView tvConfirmFreshmanGoods;                     //确认收货按钮

    private LinearLayout llFreshmanQrBig;                        //展示大二维码的控件

    private ImageView ivFreshmanQrBig;                           //大二维码

    private BizDataAsyncTask<Void> loadStepInfoTask;             //查询页面数据的异步任务

    private static final int MSG_REFRESH_QR_CODE = 1;            //刷新二维码消息

    private int curBrightnessMode;                               //当前屏幕亮度模式

    private int curBrightness;                                   //当前屏幕亮度

    /**
     * Set inside doExecute and cleared at the end of onPostExecute; loadStepInfo returns at once
     * while it is true.
     */
    private boolean isLoadingStepInfo;                           //是否正在查询页面数据

    /**
     * Written on the background thread by doExecute and read on the main thread by updateUI and
     * OnUpdateFreshmanStatus; it stays null until the first fetch returns.
     */
    private NodeInfo nodeInfo;                                   //节点返回的对象

    private CommonLoadingView promptView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_node_info);

        // "key_string" carries the node id and "key_string2" carries the page title.
        nodeId = getIntent().getStringExtra("key_string");

        setHeaderCenterTextStr(getIntent().getStringExtra("key_string2"));

        init();
    }

    private void init() {

        ivFreshmanQr = (ImageView) findViewById(R.id.iv_freshman_qr);
        ivFreshmanQr.setOnClickListener(this);

        tvQrCodeRefreshFrequency = (TextView) findViewById(R.id.tv_qr_code_refresh_frequency);

        tvNodeStatusDesc = (TextView) findViewById(R.id.tv_node_status_desc);

        llFreshmanGoodsList = (LinearLayout) findViewById(R.id.ll_freshman_goods_list);

        lvFreshmanGoodsList = (ListView) findViewById(R.id.lv_freshman_goods_list);
        freshmanGoodsAdapter = new FreshmanGoodsAdapter1(this, goodsList);
        lvFreshmanGoodsList.setAdapter(freshmanGoodsAdapter);

        tvConfirmFreshmanGoods = (TextView) findViewById(R.id.tv_confirm_freshman_goods);
        tvConfirmFreshmanGoods.setOnClickListener(this);

        llFreshmanQrBig = (LinearLayout) findViewById(R.id.ll_freshman_qr_big);
        llFreshmanQrBig.setOnClickListener(this);

        ivFreshmanQrBig = (ImageView) findViewById(R.id.iv_freshman_qr_big);

        // The large QR is square and spans the screen width minus 70 on each side. For example, if
        // dip2px returns 210 for 70 on a 1080-pixel-wide screen, qrSize is 1080 - 2 * 210 = 660.
        // doExecute renders the big bitmap at the same size.
        int qrSize = App.getScreenWidth() - DensityUtil.dip2px(this, 70.0F) * 2;
        ivFreshmanQrBig.setLayoutParams( new LinearLayout.LayoutParams(qrSize, qrSize));

        // Every QR image this screen writes goes into this one hidden cache subfolder.
        codeImageDir = StorageUtil.getChildDirOfHiddenCache("freshman_code_qr");

        promptView = (CommonLoadingView) findViewById(SimpleLoadingView.ID);
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                loadStepInfo();
            }
        });

        loadStepInfo();
    }

    //------------------------- 加载页面数据 begin ----------------------------

    /**
     * 加载页面数据
     */
    public void loadStepInfo() {
        if (isLoadingStepInfo) {
            return;
        }

        // Before each fetch, onPreExecute stops any pending timed refresh and deletes the previous
        // pair of images, so old JPEGs do not pile up in codeImageDir. It then shows the loading
        // view.
        loadStepInfoTask = new BizDataAsyncTask<Void>(true) {
            @Override
            protected void onPreExecute() {
                handler.removeMessages(MSG_REFRESH_QR_CODE);
                deleteCodeImage(qrCodeSmallPath);
                deleteCodeImage(qrCodeBigPath);
                promptView.showForLoading();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                isLoadingStepInfo = true;
                nodeInfo = FreshmanBiz.genQrCode(App.getToken(), nodeId);

                //取得二维码内容
                String codeStr = nodeInfo.getQrCode();

                // When the code string is empty, no image is written and both path fields keep
                // their earlier values. Any failure while rendering or saving is rethrown as a
                // ZYException, so the task reports it as a failed load.
                if (!StringUtil.isEmpty(codeStr)) {
                    try {

                        long currentTime = System.currentTimeMillis();
                        // The small image is two fifths of the screen width, for example 1080 * 2
                        // / 5 = 432 pixels. Each bitmap is recycled right after it is written,
                        // because only the saved file is loaded later.
                        Bitmap b = PayCodeImageUtil.createQRImage(codeStr, App.getScreenWidth() * 2 / 5);
                        qrCodeSmallPath = codeImageDir.getAbsolutePath() + File.separator + currentTime + "qrcode_small.jpg";
                        saveBitmap(b, qrCodeSmallPath);
                        b.recycle();

                        b = PayCodeImageUtil.createQRImage(codeStr, App.getScreenWidth() - DensityUtil.dip2px(FreshmanNodeInfoActivity.this, 70.0F) * 2);
                        qrCodeBigPath = codeImageDir.getAbsolutePath() + File.separator + currentTime + "qrcode_big.jpg";
                        saveBitmap(b, qrCodeBigPath);
                        b.recycle();

                    } catch (Exception e) {
                        throw new ZYException(e);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The loading view is hidden or switched to its error state before
                // super.onPostExecute runs, and the busy flag is cleared only after that call.
                if (success) {
                    promptView.hide();
                } else {
                    promptView.showForError();
                }
                super.onPostExecute(success);
                isLoadingStepInfo = false;
            }

            @Override
            protected void onExecuteFailure(BizFailure failure) {
                super.onExecuteFailure(failure);
                promptView.showForError(failure.getMessage());
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                updateUI();
            }
        };

        loadStepInfoTask.execute();
    }

    //------------------------- 加载页面数据 end ----------------------------


    //------------------- 页面数据填充 begin ---------------------

    //刷新页面数据
    private void updateUI() {

        // Status 0 is the only case that shows the QR code and arms the timed refresh; any other
        // status swaps the QR for the node's status text and blanks the header right button.
        if (nodeInfo.getStatus() != 0) {
            ivFreshmanQr.setVisibility(View.GONE);
            tvQrCodeRefreshFrequency.setVisibility(View.GONE);
            tvNodeStatusDesc.setVisibility(View.VISIBLE);
            tvNodeStatusDesc.setText(nodeInfo.getNodeStatusDescription());
            tvHeaderRight.setText("");
        } else {
            ivFreshmanQr.setVisibility(View.VISIBLE);
            tvQrCodeRefreshFrequency.setVisibility(View.VISIBLE);
            tvNodeStatusDesc.setVisibility(View.GONE);
            tvHeaderRight.setText(R.string.refresh);
            // Both images are loaded from the files written in doExecute, through the file prefix
            // of LoadImageUtil, with a transparent image as both placeholder and error image.
            LoadImageUtil.loadImage(this, LoadImageUtil.PREFIX_FILE + qrCodeSmallPath, R.drawable.transparent_image, R.drawable.transparent_image,
                    ivFreshmanQr, false, false);
            LoadImageUtil.loadImage(this, LoadImageUtil.PREFIX_FILE + qrCodeBigPath, R.drawable.transparent_image, R.drawable.transparent_image,
                    ivFreshmanQrBig, false, false);

            handler.removeMessages(MSG_REFRESH_QR_CODE);
            // The interval is multiplied by 1000, so it is read as seconds: a value of 30
            // schedules loadStepInfo 30000 ms later. Any earlier pending message is removed first,
            // so only one refresh is ever queued.
            handler.sendEmptyMessageDelayed(MSG_REFRESH_QR_CODE, nodeInfo.getQrCodeRefreshFrequency() * 1000);

            tvQrCodeRefreshFrequency.setText(getString(R.string.freshman_qr_code_refresh_frequency, nodeInfo.getQrCodeRefreshFrequency()));
        }

        List<NodeInfo.FreshmanGoods> list = nodeInfo.getGoodsList();

        if (list == null || list.size() == 0) {
            //没有物品的情况下直接隐藏掉物品列表
            llFreshmanGoodsList.setVisibility(View.GONE);
            tvConfirmFreshmanGoods.setVisibility(View.GONE);
        } else {
            llFreshmanGoodsList.setVisibility(View.VISIBLE);

            // The adapter also gets the node status, and it shows per-item status only when the
            // node type is not 0.
            goodsList.clear();
            goodsList.addAll(list);

            freshmanGoodsAdapter.setNodeStatus(nodeInfo.getStatus());
            freshmanGoodsAdapter.setStatusVisiable(nodeInfo.getType() != 0);
            freshmanGoodsAdapter.notifyDataSetChanged();
        }

        //有物品、节点类型不为0且节点状态不为1时显示确认收货按钮
        if (list == null || list.size() == 0 || nodeInfo.getType() == 0
                || nodeInfo.getStatus() == 1) {
            tvConfirmFreshmanGoods.setVisibility(View.GONE);
        } else {
            tvConfirmFreshmanGoods.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null path, meaning no image has been written yet, or a file that is already gone is
     * skipped without error.
     */
    private void deleteCodeImage(String codeImagePath) {
        if (codeImagePath != null) {
            File file = new File(codeImagePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void saveBitmap(Bitmap bitmap, String path) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        try {
            // Writes a JPEG at quality 100. A failure to open or write the file is only logged, so
            // doExecute still returns and the path field points to a missing file.
            bitmap.compress(format, 100, new FileOutputStream(path));
        } catch (FileNotFoundException e) {
            App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION", "将图片存放到本地缓存中出现异常", e);
        } catch (IllegalStateException e) {
            App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION", "将图片存放到本地缓存中出现异常", e);
        }
    }

    //------------------- 页面数据填充 end ---------------------

    //------------------------- 点击事件 begin -------------------------

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_confirm_freshman_goods: {
                studentConfirm();
            }
            break;
            // Tapping the enlarged overlay closes it and sets the status bar back to the page's
            // pay-code background colour.
            case R.id.ll_freshman_qr_big: {
                llFreshmanQrBig.setVisibility(View.GONE);
                tint(getResources().getColor(R.color.paycode_bg_color));
            }
            break;
            case R.id.iv_freshman_qr: {

                // The overlay opens only after a large image path exists, and the status bar is
                // turned white to match it.
                if (qrCodeBigPath == null) {
                    return;
                }

                llFreshmanQrBig.setVisibility(View.VISIBLE);
                tint(Color.WHITE);
                break;
            }
        }
    }

    /**
     * 确认收货
     */
    private void studentConfirm() {
        // Sends the receipt confirmation for nodeId. On success it passes the success string to
        // App.Logger.t and closes the screen; failure handling is left to BizDataAsyncTask.
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                FreshmanBiz.confirmReceiveGoods(App.getToken(), nodeId);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                App.Logger.t(FreshmanNodeInfoActivity.this, getString(R.string.collect_goods_sucess));
                FreshmanNodeInfoActivity.this.finish();
            }
        }.execute();
    }
    //------------------------- 点击事件 end -------------------------

    //------------------------ 点击事件 begin -----------------------

    @Override
    protected void onClickHeaderRight() {
        super.onClickHeaderRight();
        loadStepInfo();
    }

    //------------------------ 点击事件 end -----------------------

    //--------------------- 各种生命周期 begin --------------------


    private void tint(int color) {
        // The status bar tint is applied only on KitKat (API 19) and later; on older systems the
        // call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setTintColor(color);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Saves the current system brightness mode and level, switches to manual mode at level
        // 255, and sets the window brightness to 255 * (1 / 255) = 1.0. An exception at any step
        // skips the steps after it.
        try {
            // 获得当前屏幕亮度的模式SCREEN_BRIGHTNESS_MODE_AUTOMATIC=1为自动调节屏幕亮度
            // SCREEN_BRIGHTNESS_MODE_MANUAL=0为手动调节屏幕亮度
            curBrightnessMode = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            curBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            // 将屏幕亮度设为最大
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0xff);

            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.screenBrightness = Float.valueOf(0xff) * (1f / 255f);
            this.getWindow().setAttributes(lp);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {

            // Puts back the mode and level saved in onResume. For example, a saved level of 128
            // gives a window brightness of 128 / 255, about 0.50.
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, curBrightnessMode);
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, curBrightness);
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.screenBrightness = Float.valueOf(curBrightness) * (1f / 255f);
            this.getWindow().setAttributes(lp);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the queued refresh and cancels the running load so neither calls back after the
        // activity is gone.
        handler.removeMessages(MSG_REFRESH_QR_CODE);
        if (loadStepInfoTask != null) {
            loadStepInfoTask.cancel(true);
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes the enlarged QR overlay when it is open, and leaves the screen only on
        // the next press.
        if (llFreshmanQrBig.getVisibility() == View.VISIBLE) {
            llFreshmanQrBig.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUpdateFreshmanStatus(OnUpdateFreshmanNodeStatusEvent event) {
        FreshmanProcessor.PushedFreshmanNodeInfo nodeInfoTemp
                = event.getNodeInfo();

        // A pushed status is ignored until the first load has filled nodeInfo, once the node
        // already has status 1, and when the pushed status equals the current one.
        if (nodeInfo == null) {
            return;
        }

        if (nodeInfo.getStatus() == 1) {
            return;
        }

        if (nodeInfo.getStatus() == nodeInfoTemp.getNodeStatus()) {
            return;
        }

        // Only status and description are updated, and updateUI redraws with the existing image
        // paths. The dialog closes the screen on OK only when the new status is 1.
        nodeInfo.setStatus(nodeInfoTemp.getNodeStatus());
        nodeInfo.setNodeStatusDescription(nodeInfoTemp.getMessage());
        updateUI();
        showPromptDialog(nodeInfoTemp.getNodeStatus(), nodeInfoTemp.getMessage());
    }

    private void showPromptDialog(final int nodeCurrentStatus, final String message) {

        new PromptOk(this) {
            @Override
            protected void onOk() {
                if (nodeCurrentStatus == 1) {
                    FreshmanNodeInfoActivity.this.finish();
                }
            }
        }.show(R.string.prompt, message);
    }

    @Override
    protected void onStop() {
        // Posts UpdateFreshmanWebPageEvent every time the activity stops, before super.onStop.
        EventBus.getDefault().post(new UpdateFreshmanWebPageEvent());
        super.onStop();
    }

    //----------------------- 各种生命周期  end--------------------

    //定时刷新二维码
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_QR_CODE) {
                loadStepInfo();
            }
        }
    };
}
