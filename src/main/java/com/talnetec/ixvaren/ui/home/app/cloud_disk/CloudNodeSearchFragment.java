/*
 * Hosts a search screen inside the cloud-disk browser: init wires a search list view to the
 * inherited node id, token and selection, and a search tap hands the trimmed keyword to that list
 * and reloads it. The teacher id is copied only when the hosting activity is MyCloudFileActivity,
 * so under any other host the list keeps whatever teacher id it already had.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk;

import android.view.View;
import android.widget.EditText;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.util.ArrayList;

public class CloudNodeSearchFragment extends CloudNodeFragment implements View.OnClickListener {
    private CloudNodeSearchListView lv;
    private EditText edtSearch;

    @Override
    protected void init() {
        lv = (CloudNodeSearchListView) findViewById(R.id.lv);
        lv.setNodeId(nodeId);
        lv.setToken(token);

        if (getActivity() instanceof MyCloudFileActivity) {
            lv.setTeacherId(((MyCloudFileActivity) getActivity()).getTeacherId());
        }

        edtSearch = (EditText) findViewById(R.id.edt_search);

        findViewById(R.id.tv_search).setOnClickListener(this);
        adapter = new CloudNodeAdapter(new ArrayList<>(), getActivity());
        adapter.setSelectedCloudNodeList(curSelectedCloudNodeList);
        adapter.setToken(token);
        lv.setAdapter(adapter, false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_search) {
            SoftInputUtil.hideSoftKeyboard(edtSearch);

            String searchWord = edtSearch.getText().toString().trim();

            // An empty or whitespace-only entry, such as three spaces, trims to empty and stops
            // here with a prompt, leaving the previous results in the list.
            if (StringUtil.isEmpty(searchWord)) {
                App.Logger.t(getActivity(), R.string.please_input_content);
                edtSearch.requestFocus();
                return;
            }

            lv.setSearchWord(searchWord);
            lv.refreshNew();
        }
    }

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_cloud_node_search;
    }
}
