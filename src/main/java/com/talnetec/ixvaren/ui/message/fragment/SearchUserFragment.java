/*
 * Lets the user type a keyword, runs a background user search, and shows the hits as member items
 * in a list. Arguments set contact_mode and whether the screen is used for choosing users; in
 * choosing mode the current selection comes from the hosting CreateMessageActivity. The search
 * button and the keyboard's search action both call searchUser. Its task filters the results, then
 * either creates the adapter on the first search or refills the same list on later ones. Leaving
 * the view hides the loading view and keyboard, and destroying the fragment cancels a started
 * search.
 */
package com.talnetec.ixvaren.ui.message.fragment;

import android.os.Bundle;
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
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索用户
 */
public class SearchUserFragment extends NodeFragment {

    private ListView lv;
    private EditText edtSearchUserKey;

    private BizDataAsyncTask<List<BaseModel>> searchUserTask;

    /**
     * Read from the contact_mode argument, 0 when absent, and handed to the adapter when it is
     * created.
     */
    protected int contactMode;


    public SearchUserFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onActivityCreated() {
        // Without arguments the defaults are the same as for missing keys: choosing mode on and
        // contact mode 0.
        Bundle args = getArguments();

        if (args != null) {
            contactMode = args.getInt("contact_mode", 0);
            forChooseUser = args.getBoolean("for_choose_user", true);
        } else {
            forChooseUser = true;
            contactMode = 0;
        }

        // Because of this cast, choosing mode only works when the host activity is a
        // CreateMessageActivity.
        if (forChooseUser)
            curSelMemberList = ((CreateMessageActivity) getActivity()).getCurSelectedMemberItemList();

        lv = (ListView) findViewById(R.id.lv_member_list);


        edtSearchUserKey = (EditText) findViewById(R.id.edt_search);
        findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftInputUtil.hideSoftKeyboard(edtSearchUserKey);
                searchUser();
            }
        });
        edtSearchUserKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    SoftInputUtil.hideSoftKeyboard(edtSearchUserKey);
                    searchUser();
                    return true;
                }
                return false;
            }
        });

        edtSearchUserKey.requestFocus();
        SoftInputUtil.showSoftKeyboard(edtSearchUserKey);
    }


    private void searchUser() {
        // Trimmed, so a key of only spaces counts as empty and shows the prompt instead of
        // starting a search.
        final String key = edtSearchUserKey.getText().toString().trim();
        if (StringUtil.isEmpty(key)) {
            App.Logger.t(getActivity(), R.string.please_input_content);
            edtSearchUserKey.requestFocus();
            return;
        }

        searchUserTask = new BizDataAsyncTask<List<BaseModel>>(
                ((BaseActivity) getActivity()).getSimpleLoadingView()) {
            @Override
            protected List<BaseModel> doExecute() throws ZYException,
                    BizFailure {
                List<BaseModel> searchResultList = UserBiz.searchUser(key);
                List<BaseModel> resultList = new ArrayList<>();

                // The current user is always dropped from the results; the MY_COMPUTER_UID entry
                // is dropped too, but only in choosing mode.
                int myId = App.getCurrentUser().getId();

                for (BaseModel result : searchResultList) {
                    // Each result is cast to User, so the search is expected to return only User
                    // instances.
                    User resultUser = (User) result;

                    if (resultUser.getId() == myId ||
                            (forChooseUser && resultUser.getId() == User.MY_COMPUTER_UID))
                        continue;

                    // Each kept user is wrapped as an Employee, with a null second argument, and
                    // then as a MemberItem for the NodeAdapter.
                    Employee employee = new Employee(resultUser, null);
                    resultList.add(new MemberItem(employee));
                }

                return resultList;
            }

            @Override
            protected void onExecuteSucceeded(List<BaseModel> baseModeList) {
                // An empty result still goes through the code below, so the list is emptied of
                // earlier hits.
                if (baseModeList.size() == 0) {
                    App.Logger.t(getActivity(), R.string.search_none_data);
                }
                // The first successful search adopts the returned list and builds the adapter on
                // it. Later searches clear that same list and copy the new hits in, so the adapter
                // keeps its reference and only needs notifyDataSetChanged. For example, a first
                // search giving 3 items sets up the adapter; a second giving 1 leaves the list
                // holding just that item.
                if (SearchUserFragment.this.baseModeList == null) {
                    SearchUserFragment.this.baseModeList = baseModeList;
                    adapter = new NodeAdapter(baseModeList, getActivity());
                    adapter.setContactMode(contactMode);
                    adapter.setNeedShowCode(true);
                    lv.setAdapter(adapter);
                } else {
                    SearchUserFragment.this.baseModeList.clear();
                    SearchUserFragment.this.baseModeList.addAll(baseModeList);
                    adapter.notifyDataSetChanged();
                }
            }
        };

        searchUserTask.execute();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((BaseActivity) getActivity()).getSimpleLoadingView().hide();
        SoftInputUtil.hideSoftKeyboard(edtSearchUserKey);
    }

    @Override
    public void onDestroy() {
        // Null until the first search has been started.
        if (searchUserTask != null)
            searchUserTask.cancel(true);

        super.onDestroy();
    }

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_search_user;
    }

}
