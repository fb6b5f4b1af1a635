/*
 * Shows the flow node that a student reaches by scanning a self-help QR code. onCreate reads the
 * scanned code from the "key_string" intent extra, and init binds the views and the goods adapter
 * and then starts loadStepInfo. loadStepInfo fetches a NodeInfo through
 * FreshmanBiz.studentSelfHelp on a background task and stores it in the shared nodeInfo field. On
 * success, updateUI fills the header, avatar, name, property lines, status note and goods list
 * from that field. On failure, the loading view switches to its error state, and its reload button
 * calls loadStepInfo again.
 */
package com.talnetec.ixvaren.ui.home.app.freshman;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.biz.FreshmanBiz;
import com.talnetec.ixvaren.ui.home.app.freshman.model.NodeInfo;
import com.talnetec.ixvaren.ui.home.app.freshman.view.FreshmanGoodsAdapter1;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;

import java.util.ArrayList;
import java.util.List;

public class FreshmanSelfHelpNodeInfoActivity extends BaseHeaderActivity {

    /**
     * The "%" is replaced with a six-digit hex colour, so "333333" gives <font color='#333333'>.
     */
    private static final String HTML_TAG_LEFT = "<font color='#%'>";
    private static final String HTML_TAG_RIGHT = "</font>";
    /**
     * Labels use the darker colour and values the lighter one (DEFAULT_FORM_VALUE_COLOR).
     */
    private static final String DEFAULT_FORM_LABEL_COLOR = "333333";
    private static final String DEFAULT_FORM_VALUE_COLOR = "888888";

    private String qrCode;
    private NodeInfo nodeInfo;

    private ImageView ivAvatar;
    private TextView tvName;
    private TextView tvProperty;
    private TextView tvNodeStatusDesc;
    private LinearLayout llFreshmanGoodsList;
    private ListView lvFreshmanGoodsList;
    private CommonLoadingView promptView;

    /**
     * The adapter holds this same list instance, so updateUI refills it in place with clear and
     * addAll instead of assigning a new list; a replaced list would not be seen by the adapter.
     */
    private List<NodeInfo.FreshmanGoods> goodsList = new ArrayList<>();
    private FreshmanGoodsAdapter1 freshmanGoodsAdapter;

    private BizDataAsyncTask<Void> loadStepInfoTask;
    private boolean isLoadingStepInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freshman_self_help_node_info);

        // If the extra is missing, qrCode is null and is sent to the server unchanged.
        qrCode = getIntent().getStringExtra("key_string");
        setHeaderCenterTextRes(R.string.freshman_1);
        init();
    }

    private void init() {
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvProperty = (TextView) findViewById(R.id.tv_property);
        tvNodeStatusDesc = (TextView) findViewById(R.id.tv_node_status_desc);
        llFreshmanGoodsList = (LinearLayout) findViewById(R.id.ll_freshman_goods_list);
        lvFreshmanGoodsList = (ListView) findViewById(R.id.lv_freshman_goods_list);
        freshmanGoodsAdapter = new FreshmanGoodsAdapter1(this, goodsList);
        freshmanGoodsAdapter.setStatusVisiable(false);
        lvFreshmanGoodsList.setAdapter(freshmanGoodsAdapter);

        // The loading view is looked up by SimpleLoadingView.ID, and its reload button repeats the
        // same request with the same qrCode.
        promptView = (CommonLoadingView) findViewById(SimpleLoadingView.ID);
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                loadStepInfo();
            }
        });

        loadStepInfo();
    }

    public void loadStepInfo() {
        // Returns at once while the flag is set; the flag is set in doExecute and cleared at the
        // end of onPostExecute.
        if (isLoadingStepInfo) return;
        loadStepInfoTask = new BizDataAsyncTask<Void>(true) {
            @Override
            protected void onPreExecute() {
                promptView.showForLoading();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                isLoadingStepInfo = true;
                // nodeInfo is written on the worker thread, and updateUI and the avatar click read
                // it only after a successful load.
                nodeInfo = FreshmanBiz.studentSelfHelp(App.getToken(), qrCode);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The prompt view state is set here before super.onPostExecute runs, so a failure
                // first shows the generic error view.
                if (result) {
                    promptView.hide();
                } else {
                    promptView.showForError();
                }

                super.onPostExecute(result);
                // Cleared only after super.onPostExecute returns, so a loadStepInfo call made
                // before then is ignored.
                isLoadingStepInfo = false;
            }

            @Override
            protected void onExecuteFailure(BizFailure bizFailure) {
                super.onExecuteFailure(bizFailure);
                // Replaces the generic error with the BizFailure text, for example a server
                // message or a localized auth message from BaseFreshmanBiz.parseResponse.
                promptView.showForError(bizFailure.getMessage());
            }

            @Override
            protected void onExecuteSucceeded(Void v) {
                updateUI();
            }
        };

        loadStepInfoTask.execute();
    }

    private void updateUI() {

        /** title */
        setHeaderCenterTextStr(nodeInfo.getName());

        /**
         * 头像
         */
        LoadImageUtil.loadImage(this,
                nodeInfo.getNewStudent().getAvatar(),
                R.drawable.default_avatar_in_profile,
                R.drawable.default_avatar_in_profile,
                ivAvatar);
        // The listener is attached only after data has loaded, so a tap always finds nodeInfo set.
        ivAvatar.setOnClickListener(avatarClick);

        /**
         * 姓名
         */
        tvName.setText(nodeInfo.getNewStudent().getName());

        /**
         *  学生信息
         */
        tvProperty.setText(getTransactinDetailDisplayString());

        /**
         * 温馨提示
         */

        if (StringUtil.isEmpty(nodeInfo.getNodeStatusDescription())) {
            // An empty or null status description hides the note entirely, not just its text.
            tvNodeStatusDesc.setVisibility(View.GONE);
        } else {
            tvNodeStatusDesc.setVisibility(View.VISIBLE);
            tvNodeStatusDesc.setText(nodeInfo.getNodeStatusDescription());
        }

        /**
         * Notice: 如果商品列表为空或无商品，则隐藏商品标题及列表
         */
        List<NodeInfo.FreshmanGoods> goodList = nodeInfo.getGoodsList();
        // A null or empty goods list hides the whole section, heading included, and leaves the
        // previous adapter contents untouched.
        if (goodList != null && goodList.size() != 0) {
            llFreshmanGoodsList.setVisibility(View.VISIBLE);
            goodsList.clear();
            goodsList.addAll(goodList);
            // The node status is given to the adapter before notifyDataSetChanged, so the redrawn
            // rows use the current status.
            freshmanGoodsAdapter.setNodeStatus(nodeInfo.getStatus());
            freshmanGoodsAdapter.notifyDataSetChanged();
        } else {
            llFreshmanGoodsList.setVisibility(View.GONE);
        }

    }

    private View.OnClickListener avatarClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FreshmanSelfHelpNodeInfoActivity.this, ImageBrowserActivity.class);
            // The avatar URL is wrapped in an AttachPic and passed as the "pic" extra to the image
            // browser.
            intent.putExtra("pic", new AttachPic(nodeInfo.getNewStudent().getAvatar()));
            startActivity(intent);
        }
    };

    /**
     * Each property becomes "<br>" followed by the trimmed key, a full-width colon and a space in
     * the label colour, then the trimmed value in the value colour. For example, two properties
     * yield "<br>…A… <br>…B…", and the leading "<br>" is removed afterwards. A null or empty
     * property list returns an empty Spanned. Keys and values are dereferenced directly, so each
     * must be non-null.
     */
    public Spanned getTransactinDetailDisplayString() {

        String htmlString = "";
        List<NodeInfo.NewStudent.PropertyBean> propertyList = nodeInfo.getNewStudent().getProperty();
        if (propertyList == null || propertyList.size() <= 0)
            return Html.fromHtml(htmlString);

        int maxLength_formLabel = 0;
        for (int i = 0; i < propertyList.size(); i++) {
            NodeInfo.NewStudent.PropertyBean formEntity = propertyList.get(i);
            if (maxLength_formLabel < formEntity.getKey().length()) {
                maxLength_formLabel = formEntity.getKey().length();
            }
        }

        for (int i = 0; i < propertyList.size(); i++) {
            NodeInfo.NewStudent.PropertyBean formEntity = propertyList.get(i);

            String itemHTML = "";
            String formLeftTag = HTML_TAG_LEFT.replace("%", DEFAULT_FORM_LABEL_COLOR);
            String formTabString = " ";
            itemHTML = "<br>" + formLeftTag + formEntity.getKey().trim() + "：" + formTabString + HTML_TAG_RIGHT;
            String valueLeftTag = HTML_TAG_LEFT.replace("%", DEFAULT_FORM_VALUE_COLOR);
            itemHTML += valueLeftTag + formEntity.getValue().trim() + HTML_TAG_RIGHT;

            htmlString += itemHTML;
        }

        // drop the leading "<br>"
        htmlString = htmlString.length() == 0 ? htmlString : htmlString.substring(4);
        // Html.fromHtml turns the font tags into coloured spans for the TextView.
        return Html.fromHtml(htmlString);
    }

}
