/*
 * Shows a relation's members in a paged list: the relation comes in as a serializable intent extra
 * under "one_step_relation" and is handed to the list view, which uses it for its fetches and
 * feeds an adapter that starts with an empty member list.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

import java.util.ArrayList;
import java.util.List;

public class OneStepRelationAllMemberActivity extends BaseHeaderActivity {

    private OneStepRelation relation;
    //列表
    private OneStepRelationAllMemberListView lvOneStepRelationMember;
    //适配器
    private OneStepRelationAllMemberAdapter adapter;
    //人员
    private List<BaseModel> members;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_step_relation_all_member);

        // Data must be set up first, because the view step passes relation and adapter to the list
        // view and both would still be null otherwise.
        initOneStepRelationAllMemberData();
        initOneStepRelationAllMemberViews();
    }

    // 初始化数据
    private void initOneStepRelationAllMemberData() {
        setHeaderCenterTextRes(R.string.course_all_member);
        // The cast expects the extra to hold a OneStepRelation, and the list view reads its id and
        // name on every fetch.
        relation = (OneStepRelation) getIntent().getSerializableExtra("one_step_relation");
        members = new ArrayList<>();
        // The list starts empty, and nothing in this activity adds members to it.
        adapter = new OneStepRelationAllMemberAdapter(members, this);
    }

    // 初始化控件
    private void initOneStepRelationAllMemberViews() {
        lvOneStepRelationMember = (OneStepRelationAllMemberListView) findViewById(R.id.lv_one_step_relation_member);
        lvOneStepRelationMember.setRelation(relation);
        lvOneStepRelationMember.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
