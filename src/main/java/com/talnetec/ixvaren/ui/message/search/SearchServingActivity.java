/*
 * Serving version of SearchOneKindActivity. It supplies the serving layout and list, asks for
 * search type 3, and shows each result's serving list through ResultServingAdapter.
 */
package com.talnetec.ixvaren.ui.message.search;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.message.search.model.SearchResult;

import java.util.List;

/**
 * Serving-only search screen; it can be opened with a keyword in "key_string" that is searched at
 * once.
 */
public class SearchServingActivity extends SearchOneKindActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_serving;
    }

    @Override
    protected int getListId() {
        return R.id.lv_serving;
    }

    @Override
    protected int getSearchType() {
        // Type 3 is taken for the serving search.
        return 3;
    }

    @Override
    protected List<? extends BaseModel> getResults(SearchResult result) {
        // The base class copies these elements into its own list, so this list is not kept.
        return result.getServingList();
    }

    @Override
    protected ZYAdapter createAdapter(List<BaseModel> list) {
        // The adapter receives the base class's list instance, which later searches refill in
        // place.
        return new ResultServingAdapter(list, this);
    }
}
