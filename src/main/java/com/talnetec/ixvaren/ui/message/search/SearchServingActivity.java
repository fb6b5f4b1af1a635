package com.talnetec.ixvaren.ui.message.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.SearchBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.message.search.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Serving-only search screen; it can be opened with a keyword in "key_string" that is searched at
 * once.
 */
public class SearchServingActivity extends BaseActivity {
    private EditText edtSearch;
    private TextView tvSearch;
    private ListView lvServing;
    private ResultServingAdapter servingAdapter;
    private List<BaseModel> servingList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_serving);
        init();

        String inputString = this.getIntent().getStringExtra("key_string");
        // init must have run first so edtSearch exists; setting the text also updates the button
        // label through the watcher.
        if (!StringUtil.isEmpty(inputString)) { // 如果输入的关键字不为空,则直接搜索
            edtSearch.setText(inputString);
            search();
        }
    }

    private void init() {
        tvSearch = (TextView) this.findViewById(R.id.tv_search);
        edtSearch = (EditText) findViewById(R.id.edt_search);
        lvServing = (ListView) this.findViewById(R.id.lv_serving);

        tvSearch.setOnClickListener(this);
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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

        // The keyboard search action runs the same search as the button.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
        switch (v.getId()) {
            case R.id.tv_search:
                // An empty, trimmed keyword closes the screen instead of searching.
                if (edtSearch.getText().toString().trim().length() == 0) {
                    this.finish();
                } else {
                    search();
                }
                break;
        }
    }

    private void search() {
        SoftInputUtil.hideSoftKeyboard(edtSearch);

        // The keyword is trimmed; whitespace-only input shows a prompt and sends no request.
        final String keyWord = edtSearch.getText().toString().trim();
        if (keyWord.length() > 0) {
            new BizDataAsyncTask<SearchResult>(getSimpleLoadingView()) {

                @Override
                protected SearchResult doExecute() throws ZYException, BizFailure {
                    // Type 3 is taken for the serving search (0 is the combined search, 2 the apps).
                    return SearchBiz.search(keyWord, 3);
                }

                @Override
                protected void onExecuteSucceeded(SearchResult result) {
                    // The first result creates the list and adapter; later results refill the same
                    // list, which the adapter keeps.
                    if (servingList == null) {
                        servingList = new ArrayList<BaseModel>();
                        servingList.addAll(result.getServingList());
                        servingAdapter = new ResultServingAdapter(servingList, SearchServingActivity.this);
                        lvServing.setAdapter(servingAdapter);
                    } else {
                        servingList.clear();
                        servingList.addAll(result.getServingList());
                        servingAdapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        } else {
            App.Logger.t(this, R.string.please_input_keyword);
        }
    }
}
