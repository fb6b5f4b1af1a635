/*
 * Shows the result of scanning a new student's QR code and lets staff confirm handing out goods.
 * The code arrives as the "key_string" intent extra; init binds the views and starts a background
 * lookup through FreshmanBiz.scanQrCode, whose NodeInfo is stored in nodeInfo and rendered by
 * updateUI. Confirming sends the same code to FreshmanBiz.confirmGiveOutGoods. Status pushes
 * arriving over EventBus update nodeInfo and open a prompt. updateUI, the avatar click and the
 * property text all read nodeInfo, so they depend on a completed lookup. Stopping the screen posts
 * UpdateFreshmanWebPageEvent.
 */
package com.talnetec.ixvaren.ui.home.app.freshman;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.CommonLoadingView;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.event.OnUpdateFreshmanNodeStatusEvent;
import com.talnetec.ixvaren.im.processor.message.FreshmanProcessor;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.biz.FreshmanBiz;
import com.talnetec.ixvaren.ui.home.app.freshman.event.UpdateFreshmanWebPageEvent;
import com.talnetec.ixvaren.ui.home.app.freshman.model.NodeInfo;
import com.talnetec.ixvaren.ui.home.app.freshman.view.FreshmanGoodsAdapter1;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FreshmanNodeHandleActivity extends BaseHeaderActivity {
    /**
     * Font open tag template: the % is replaced by a six-digit hex colour such as 333333, giving
     * <font color='#333333'>.
     */
    private static final String HTML_TAG_LEFT = "<font color='#%'>";
    private static final String HTML_TAG_RIGHT = "</font>";
    private final static String DEFAULT_FORM_LABEL_COLOR = "333333";
    private final static String DEFAULT_FORM_VALUE_COLOR = "888888";
    private NodeInfo nodeInfo;
    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvProperty;
    private TextView tvConfirmGiveOutGoods;
    /**
     * Backing list handed to the adapter in init; updateUI refills this same object rather than
     * assigning a new one, so the adapter keeps seeing the current goods.
     */
    private List<NodeInfo.FreshmanGoods> goodsList = new ArrayList<>();
    private ListView lvFreshmanGoodsList;
    private FreshmanGoodsAdapter1 freshmanGoodsAdapter;
    private CommonLoadingView promptView;
    private LinearLayout llFreshmanGoodsList;
    /**
     * Scanned code taken from the launching intent, reused unchanged for both the lookup and the
     * confirmation request.
     */
    private String freshmanQrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_node_handle);
        setHeaderRightTextRes(R.string.continue_scan);
        ListView listView = new ListView(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        init();
    }

    private void init() {
        freshmanQrCode = getIntent().getStringExtra("key_string");
        Log.e("DevTrace", "freshmanQrCode = " + freshmanQrCode);

        tvHeaderCenter.setText(getString(R.string.freshman_provide_goods));

        llFreshmanGoodsList = (LinearLayout) findViewById(R.id.ll_freshman_goods_list);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvProperty = (TextView) findViewById(R.id.tv_property);
        lvFreshmanGoodsList = (ListView) findViewById(R.id.lv_freshman_goods_list);
        tvConfirmGiveOutGoods = (TextView) findViewById(R.id.tv_confirm_give_out_goods);
        // The activity itself is the click listener, and onClick routes this button's id to
        // confirmGiveOutGoods.
        tvConfirmGiveOutGoods.setOnClickListener(this);

        freshmanGoodsAdapter = new FreshmanGoodsAdapter1(this, goodsList);
        lvFreshmanGoodsList.setAdapter(freshmanGoodsAdapter);

        // The shared loading view, found by SimpleLoadingView.ID, shows progress or an error, and
        // its reload action repeats the same QR lookup.
        promptView = (CommonLoadingView) findViewById(SimpleLoadingView.ID);
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                loadAnakysisCodeResult();
            }
        });

        loadAnakysisCodeResult();
    }

    @Override
    protected void onClickHeaderRight() {
        // Opening the scanner and then finishing means this result screen does not stay underneath
        // the scanner.
        ZXingScanActivity.start(this);
        finish();
    }

    private void loadAnakysisCodeResult() {
        new BizDataAsyncTask<NodeInfo>() {

            @Override
            protected void onPreExecute() {
                promptView.showForLoading();
            }

            @Override
            protected NodeInfo doExecute() throws ZYException, BizFailure {
                return FreshmanBiz.scanQrCode(App.getToken(), freshmanQrCode);
            }

            // Switches the loading view to hidden or to its error state by the task's outcome,
            // then hands off to the base handling.
            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    promptView.hide();
                } else {
                    promptView.showForError();
                }
                super.onPostExecute(success);
            }

            // A business failure replaces the generic error view with the failure's own message.
            @Override
            protected void onExecuteFailure(BizFailure failure) {
                super.onExecuteFailure(failure);
                promptView.showForError(failure.getMessage());
            }

            @Override
            protected void onExecuteSucceeded(NodeInfo nodeInfo) {
                // Store the result before calling updateUI, which reads everything from the
                // nodeInfo field.
                FreshmanNodeHandleActivity.this.nodeInfo = nodeInfo;
                updateUI();
            }
        }.execute();

    }

    private void updateUI() {
        LoadImageUtil.loadImage(FreshmanNodeHandleActivity.this, nodeInfo.getNewStudent().getAvatar(),
                R.drawable.default_avatar_in_profile, R.drawable.default_avatar_in_profile, ivAvatar);

        // The avatar listener is attached only here, after a lookup, because it reads nodeInfo
        // when clicked.
        ivAvatar.setOnClickListener(avatarClick);

        tvName.setText(nodeInfo.getNewStudent().getName());
        List<NodeInfo.FreshmanGoods> goodsList = nodeInfo.getGoodsList();
        // A null or empty goods list hides the list section and the confirm button; the backing
        // list is left as it was.
        if (goodsList == null || goodsList.size() == 0) {
            llFreshmanGoodsList.setVisibility(View.GONE);
            tvConfirmGiveOutGoods.setVisibility(View.GONE);
        } else {
            llFreshmanGoodsList.setVisibility(View.VISIBLE);
            this.goodsList.clear();
            this.goodsList.addAll(goodsList);
            // Status and type drive the adapter's per-row display, and notifyDataSetChanged then
            // redraws with the refilled list.
            freshmanGoodsAdapter.setNodeStatus(nodeInfo.getStatus());// 挂载数据，statue = 1 已经配置过了，不显示确认按钮
            freshmanGoodsAdapter.setStatusVisiable(nodeInfo.getType() != 0);
            freshmanGoodsAdapter.notifyDataSetChanged();
            tvConfirmGiveOutGoods.setVisibility(View.VISIBLE);
        }
        tvProperty.setText(getTransactinDetailDisplayString());

        // Final say on the confirm button, overriding the settings above: visible only when there
        // are goods, type is not 0 and status is not 1. For example type 1 and status 2 with three
        // goods shows it; the same with status 1 hides it.
        if (goodsList != null && goodsList.size() != 0 && nodeInfo.getType() != 0 && nodeInfo.getStatus() != 1) {
            tvConfirmGiveOutGoods.setVisibility(View.VISIBLE);
        } else {
            tvConfirmGiveOutGoods.setVisibility(View.GONE);
        }
    }

    private void confirmGiveOutGoods() {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                FreshmanBiz.confirmGiveOutGoods(App.getToken(), freshmanQrCode);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void data) {
                // Mark the node as status 2 locally instead of reloading. updateUI on its own
                // would show the button again, since status 2 passes its check, so the button is
                // hidden explicitly afterwards.
                nodeInfo.setStatus(2);
                updateUI();
                tvConfirmGiveOutGoods.setVisibility(View.GONE);
            }
        }.execute();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_confirm_give_out_goods:
                confirmGiveOutGoods();
                break;
        }
    }

    /**
     * Builds one line per property: a dark-grey label with a full-width colon, then a lighter
     * value, each wrapped in a font tag, and every line prefixed with <br>. substring(4) then
     * drops the first four-character <br>, so two properties A=1 and B=2 render as two lines with
     * no blank line above them. With no properties the result is an empty string.
     */
    public Spanned getTransactinDetailDisplayString() {
        StringBuilder sb = new StringBuilder();
        List<NodeInfo.NewStudent.PropertyBean> property = nodeInfo.getNewStudent().getProperty();
        if (property != null && property.size() > 0) {
            int maxWidth = 0;
            for (NodeInfo.NewStudent.PropertyBean propertyBean : property) {
                int len = propertyBean.getKey().length();
                maxWidth = maxWidth < len ? len : maxWidth;
            }
            for (NodeInfo.NewStudent.PropertyBean propertyBean : property) {
                sb.append("<br>")
                        .append(HTML_TAG_LEFT.replace("%", DEFAULT_FORM_LABEL_COLOR))
                        .append(propertyBean.getKey().trim()).append("： ").append(HTML_TAG_RIGHT)
                        .append(HTML_TAG_LEFT.replace("%", DEFAULT_FORM_VALUE_COLOR))
                        .append(propertyBean.getValue().trim())
                        .append(HTML_TAG_RIGHT);
            }
        }
        String htmlString = sb.length() == 0 ? sb.toString() : sb.substring(4);
        return Html.fromHtml(htmlString);
    }

    /**
     * Delivered on the main thread, so it can touch views directly. Pushes are ignored before the
     * first lookup, once the node has reached status 1, and when they repeat the current status;
     * otherwise the new status is applied, redrawn and shown in a prompt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUpdateFreshmanStatus(OnUpdateFreshmanNodeStatusEvent event) {
        FreshmanProcessor.PushedFreshmanNodeInfo pushedFreshmanNodeInfo = event.getNodeInfo();
        if (nodeInfo == null) {
            return;
        }
        if (nodeInfo.getStatus() == 1) {// 已经领了东西，以后不允许再改任何东西
            return;
        }
        if (nodeInfo.getStatus() == pushedFreshmanNodeInfo.getNodeStatus()) {// 重复状态，不用理它
            return;
        }
        nodeInfo.setStatus(pushedFreshmanNodeInfo.getNodeStatus());
        updateUI();// 显示在主页面
        showPromptDialog(pushedFreshmanNodeInfo.getNodeStatus(), pushedFreshmanNodeInfo.getMessage());
    }

    /**
     * OK closes the screen only when the pushed status is 1; Continue scan always opens the
     * scanner and closes this screen.
     */
    private void showPromptDialog(final int nodeCurrentStatus, String message) {
        new PromptOkCancel(this) {
            @Override
            protected void onOk() {
                if (nodeCurrentStatus == 1) {
                    finish();// 当前状态是执行结束，点击确定之后界面消失
                }
            }

            @Override
            protected void onCancel() {
                ZXingScanActivity.start(FreshmanNodeHandleActivity.this);
                finish();// 不管状态是什么，都切换到扫码页面
            }
        }.show(getString(R.string.prompt), message, R.string.ok, R.string.continue_scan);
    }

    /**
     * Posted on every stop, including when the image browser covers this screen, so subscribers
     * are told each time this screen leaves the foreground.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().post(new UpdateFreshmanWebPageEvent());
        super.onStop();
    }

    private View.OnClickListener avatarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the image browser on the new student's avatar, passed as an AttachPic under
            // the "pic" extra.
            Intent intent = new Intent(FreshmanNodeHandleActivity.this, ImageBrowserActivity.class);
            intent.putExtra("pic", new AttachPic(nodeInfo.getNewStudent().getAvatar()));
            startActivity(intent);
        }
    };

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
}
