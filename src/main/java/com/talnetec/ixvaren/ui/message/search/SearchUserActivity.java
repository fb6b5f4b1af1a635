/*
 * User version of SearchOneKindActivity. It supplies the user layout and list, asks for search
 * type 1, and shows each result's user list through ResultUserAdapter.
 */
package com.talnetec.ixvaren.ui.message.search;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.message.search.model.SearchResult;

import java.util.List;

/**
 * User-only search screen; it can be opened with a keyword in "key_string" that is searched at
 * once.
 */
public class SearchUserActivity extends SearchOneKindActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_user;
    }

    @Override
    protected int getListId() {
        return R.id.lv_user;
    }

    @Override
    protected int getSearchType() {
        // Type 1 is taken for the user search.
        return 1;
    }

    @Override
    protected List<? extends BaseModel> getResults(SearchResult result) {
        // The base class copies these elements into its own list, so this list is not kept.
        return result.getUserList();
    }

    @Override
    protected ZYAdapter createAdapter(List<BaseModel> list) {
        // The adapter receives the base class's list instance, which later searches refill in
        // place.
        return new ResultUserAdapter(list, this);
    }
}
