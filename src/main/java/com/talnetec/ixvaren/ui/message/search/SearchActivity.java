/*
 * Combined search screen for users, servings and apps. The keyword is submitted from the
 * keyboard's search action or from tv_search. search runs SearchBiz.search with type 0 in a
 * BizDataAsyncTask that shows the simple loading view. On success it either reveals the empty view
 * or fills three sections, each hidden when its list is empty. Section headers and "more" links
 * open the single-type search screens with the current trimmed text under "key_string". tv_search
 * doubles as cancel and finishes the screen when the field is blank.
 */
package com.talnetec.ixvaren.ui.message.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.SearchBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.message.search.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private TextView tvSearch;
    private EditText edtSearch;
    /**
     * The three containers wrap the user, serving and app sections, and
     * initOrUpdateSearchResultView toggles each one on its own.
     */
    private LinearLayout llEmptyView, llUserContainer, llServingContainer, llAppContainer; // llEmptyView 在无搜索结果时显示
    private ResultUserAdapter userAdapter;
    private ResultServingAdapter servingAdapter;
    private ResultAppAdapter appAdapter;
    private ListView lvUser, lvServing;
    private GridView gvApp;
    /**
     * Created on the first result and then reused, because the adapters keep references to these
     * exact lists. They must be cleared and refilled, not replaced, or the adapters would keep
     * showing stale data.
     */
    private List<BaseModel> userList, servingList, appList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        init();
    }

    private void init() {
        tvSearch = (TextView) this.findViewById(R.id.tv_search);
        edtSearch = (EditText) findViewById(R.id.edt_search);
        llEmptyView = (LinearLayout) this.findViewById(R.id.ll_empty_view);
        llUserContainer = (LinearLayout) this.findViewById(R.id.ll_user_container);
        llServingContainer = (LinearLayout) this.findViewById(R.id.ll_serving_container);
        llAppContainer = (LinearLayout) this.findViewById(R.id.ll_app_container);
        lvUser = (ListView) this.findViewById(R.id.lv_user);
        lvServing = (ListView) this.findViewById(R.id.lv_serving);
        gvApp = (GridView) this.findViewById(R.id.gv_app);

        tvSearch.setOnClickListener(this);
        this.findViewById(R.id.ll_user).setOnClickListener(this);
        this.findViewById(R.id.ll_serving).setOnClickListener(this);
        this.findViewById(R.id.ll_app).setOnClickListener(this);
        this.findViewById(R.id.tv_search_more_user).setOnClickListener(this);
        this.findViewById(R.id.tv_search_more_serving).setOnClickListener(this);
        this.findViewById(R.id.tv_search_more_app).setOnClickListener(this);

        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The label tracks what a tap will do in onClick: "search" when there is text,
                // "cancel" when the text is blank or whitespace only.
                if (s.toString().trim().length() > 0) {
                    tvSearch.setText(R.string.search);
                } else {
                    tvSearch.setText(R.string.cancel);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action; other IME actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) { // 搜索按钮
                    search();

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Read before the switch so every section branch passes the same trimmed keyword. An empty
        // keyword is still passed, and SearchAppActivity then skips its automatic search.
        String searchString = edtSearch.getText().toString().trim();
        Intent inte = null;
        switch (v.getId()) {
            case R.id.tv_search:
                // A blank field makes the button act as cancel, matching the label set by the text
                // watcher.
                if (edtSearch.getText().toString().trim().length() == 0) {
                    SearchActivity.this.finish();
                } else {
                    search();
                }
                break;
            case R.id.tv_search_more_user:
            case R.id.ll_user: // 更多用户
                inte = new Intent(this, SearchUserActivity.class);
                break;
            case R.id.tv_search_more_serving:
            case R.id.ll_serving:
                inte = new Intent(this, SearchServingActivity.class);
                break;
            case R.id.tv_search_more_app:
            case R.id.ll_app:
                inte = new Intent(this, SearchAppActivity.class);
                break;
        }
        // Only the section branches set an intent; tv_search and any other id leave it null.
        if (inte != null) {
            inte.putExtra("key_string", searchString);
            this.startActivity(inte);
        }
    }

    /**
     * The first call builds each list and adapter and attaches them. Later calls refresh the same
     * objects in place. For example, a result with two users and no apps shows the user section
     * and hides the app section.
     */
    private void initOrUpdateSearchResultView(SearchResult result) {
        // 初始化user列表
        if (userList == null) {
            userList = new ArrayList<BaseModel>();
            userList.addAll(result.getUserList());
            userAdapter = new ResultUserAdapter(userList, SearchActivity.this);
            lvUser.setAdapter(userAdapter);
        } else {
            userList.clear();
            userList.addAll(result.getUserList());
            userAdapter.notifyDataSetChanged();
        }
        // The visibility decision is made after refilling, so it reflects the new result rather
        // than the old one.
        llUserContainer.setVisibility(userList.size() == 0 ? View.GONE : View.VISIBLE);

        // 初始化servingAccount列表
        if (servingList == null) {
            servingList = new ArrayList<BaseModel>();
            servingList.addAll(result.getServingList());
            servingAdapter = new ResultServingAdapter(servingList, SearchActivity.this);
            lvServing.setAdapter(servingAdapter);
        } else {
            servingList.clear();
            servingList.addAll(result.getServingList());
            servingAdapter.notifyDataSetChanged();
        }
        llServingContainer.setVisibility(servingList.size() == 0 ? View.GONE : View.VISIBLE);

        // 初始化app列表
        if (appList == null) {
            appList = new ArrayList<BaseModel>();
            appList.addAll(result.getAppList());
            appAdapter = new ResultAppAdapter(appList, SearchActivity.this);
            gvApp.setAdapter(appAdapter);
        } else {
            appList.clear();
            appList.addAll(result.getAppList());
            appAdapter.notifyDataSetChanged();
        }
        llAppContainer.setVisibility(appList.size() == 0 ? View.GONE : View.VISIBLE);
    }

    private void search() {
        // The keyboard is hidden before the blank check, so it closes even when no search runs.
        SoftInputUtil.hideSoftKeyboard(edtSearch);
        // Declared final so the anonymous task can capture it. Trimming means input such as "  "
        // counts as empty.
        final String keyWord = edtSearch.getText().toString().trim();
        if (keyWord.length() > 0) {
            new BizDataAsyncTask<SearchResult>(getSimpleLoadingView()) {

                @Override
                protected SearchResult doExecute() throws ZYException, BizFailure {
                    // This screen passes type 0, while SearchAppActivity passes 2 for the same
                    // keyword.
                    return SearchBiz.search(keyWord, 0);
                }

                @Override
                protected void onExecuteSucceeded(SearchResult result) {
                    // When the result is empty, the section lists are left as they were and only
                    // the empty view is shown.
                    if (result.isEmptey()) { // 搜索结果为空
                        llEmptyView.setVisibility(View.VISIBLE);
                    } else {
                        llEmptyView.setVisibility(View.GONE);
                        initOrUpdateSearchResultView(result);
                    }

                }
            }.execute();
        } else {
            // Blank input never starts a task; the please_input_keyword message goes to
            // App.Logger.t instead.
            App.Logger.t(this, R.string.please_input_keyword);
        }
    }
}
