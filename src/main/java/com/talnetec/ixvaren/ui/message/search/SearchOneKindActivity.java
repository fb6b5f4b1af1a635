/*
 * Base for search screens that show one kind of result. Subclasses supply the layout, the list id,
 * the search type, the slice of the SearchResult to show and the adapter. This class wires the
 * button, the keyboard action and the starting keyword to a single search() routine. search()
 * hides the keyboard, trims the keyword, runs SearchBiz.search in a background task and puts the
 * subclass's slice into resultList. The list and adapter are created on the first successful
 * search and refilled in place afterwards.
 */
package com.talnetec.ixvaren.ui.message.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.SearchBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.message.search.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Search screen for one kind of result (users, servings); it can be opened with a keyword in
 * "key_string" that is searched at once. A subclass names its layout, list, search type and the
 * part of the result it shows.
 */
public abstract class SearchOneKindActivity extends BaseActivity {
    private EditText edtSearch;
    private TextView tvSearch;
    private AbsListView lvResult;
    /**
     * Stays null until the first successful search, when it is set together with resultList.
     */
    private ZYAdapter resultAdapter;
    /**
     * The same instance is handed to the adapter, so later searches must only clear and refill it.
     */
    private List<BaseModel> resultList;

    /**
     * Passed to setContentView. The layout must contain tv_search and edt_search, because init
     * looks both up.
     */
    protected abstract int getLayoutId();

    /**
     * Must name an AbsListView inside the layout from getLayoutId, since init casts the view to
     * that type.
     */
    protected abstract int getListId();

    /** The type SearchBiz.search takes (0 is the combined search, 2 the apps). */
    protected abstract int getSearchType();

    /**
     * Returns the part of the result this screen lists; its elements are copied into resultList
     * rather than the list itself being kept.
     */
    protected abstract List<? extends BaseModel> getResults(SearchResult result);

    /**
     * Called once, on the first successful search. The adapter must keep the list it is given,
     * because later results refill that same list.
     */
    protected abstract ZYAdapter createAdapter(List<BaseModel> list);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before init so that the findViewById calls in init can succeed.
        setContentView(getLayoutId());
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
        lvResult = (AbsListView) this.findViewById(getListId());

        // Clicks on the button go to onClick below.
        tvSearch.setOnClickListener(this);
        edtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the trimmed text, so input of only spaces turns the label back to cancel.
                // For example, "  " has a trimmed length of 0, which gives cancel.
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
                    // Returning false for any other action leaves it to the editor's default
                    // handling.
                    return false;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // There is no default case, so clicks on other views do nothing beyond the base class's
        // handling.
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
        // The keyboard is hidden before the keyword is checked, so it closes even when there is
        // nothing to search.
        SoftInputUtil.hideSoftKeyboard(edtSearch);

        // The keyword is trimmed; whitespace-only input shows a prompt and sends no request.
        final String keyWord = edtSearch.getText().toString().trim();
        if (keyWord.length() > 0) {
            new BizDataAsyncTask<SearchResult>(getSimpleLoadingView()) {

                @Override
                protected SearchResult doExecute() throws ZYException, BizFailure {
                    // keyWord is captured as a final local, so text typed while the request is
                    // running does not change this search.
                    return SearchBiz.search(keyWord, getSearchType());
                }

                @Override
                protected void onExecuteSucceeded(SearchResult result) {
                    // The first result creates the list and adapter; later results refill the same
                    // list, which the adapter keeps.
                    if (resultList == null) {
                        resultList = new ArrayList<BaseModel>();
                        resultList.addAll(getResults(result));
                        resultAdapter = createAdapter(resultList);
                        lvResult.setAdapter(resultAdapter);
                    } else {
                        resultList.clear();
                        resultList.addAll(getResults(result));
                        resultAdapter.notifyDataSetChanged();
                    }
                }
            }.execute();
        } else {
            // No request is sent in this branch; the prompt string goes to App.Logger.t.
            App.Logger.t(this, R.string.please_input_keyword);
        }
    }
}
