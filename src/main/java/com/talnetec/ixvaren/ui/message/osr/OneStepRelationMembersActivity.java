/*
 * Shows a relation's detail screen: a grid previewing the first page of members, a switch for
 * new-message notifications and an action that clears the relation's stored messages. The relation
 * comes from the "one_step_relation" extra and is read in init before initViews and the member
 * fetch, which both use its id. Member loading and message clearing each run in a BizDataAsyncTask
 * kept in a field, so onDestroy can cancel it. Setting changes and clears are reported to other
 * components through EventBus events.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.view.SwitchButton;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.OneStepRelationBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.OneStepRelationMessageDao;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.ClearRelationMsgEvent;
import com.talnetec.ixvaren.ui.message.event.OnTurnOnOrTurnOffOneMessageGroupNotificationToggleEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class OneStepRelationMembersActivity extends BaseHeaderActivity {

    /**
     * This is both the preview page size and the adapter's cap: when 19 members come back, the
     * grid shows a twentieth "more" cell.
     */
    private static final int LOAD_MEMBER_COUNT = 19;

    private GridView gvOneStepMembers;

    private LoadingView promptView;

    private List<User> oneStepRelationMembers;
    private OneStepRelationMemberAdapter adapter;
    private OneStepRelation relation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_step_relation_members);

        init();
        initViews();
        getOneStepRelationMembers();
    }

    private void init() {
        relation = (OneStepRelation) getIntent().getSerializableExtra("one_step_relation");
        // A missing extra leaves relation null, which fails at this first getName call.
        setHeaderCenterTextStr(relation.getName());
    }

    private void initViews() {
        gvOneStepMembers = (GridView) findViewById(R.id.gv_one_step_members);

        promptView = (LoadingView) findViewById(R.id.prompt_view);
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                // The error prompt is hidden before a retry, and onPostExecute shows it again if
                // that attempt also fails.
                promptView.hide();
                getOneStepRelationMembers();
            }
        });

        findViewById(R.id.tv_clean_one_step_message).setOnClickListener(this);
        final SwitchButton sb = (SwitchButton) findViewById(R.id.switch_new_msg_notice);
        // The switch starts from the locally cached notification flag for this relation's id.
        boolean noticeSwitch = AppLocalCache.getOneStepRelationIfNotify(relation.getId());
        sb.setChecked(noticeSwitch);
        sb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Each toggle is saved at once, keyed by relation id, before the event goes out;
                // the event itself carries neither the relation nor the new state.
                AppLocalCache.saveOneStepRelationIfNotify(relation.getId(), isChecked);

                EventBus.getDefault().post(new OnTurnOnOrTurnOffOneMessageGroupNotificationToggleEvent());
            }
        });

    }

    //    加载某个关系的成员，只加载部分
    private BizDataAsyncTask<Void> getOneStepRelationMembersTask;

    private void getOneStepRelationMembers() {
        getOneStepRelationMembersTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The result is kept in a field because onExecuteSucceeded builds the adapter from
                // it rather than from the return value.
                oneStepRelationMembers = OneStepRelationBiz.getOneStepRelationMembers
                        (relation.getId(), relation.getName(), LOAD_MEMBER_COUNT, 1);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                super.onPostExecute(succeeded);
                if (!succeeded) {
                    // On failure the prompt view offers a reload, which runs this same fetch again
                    // through the listener set in initViews.
                    promptView.showForError();
                } else {
                    promptView.hide();
                }
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // Every successful load, including one after a reload, builds a fresh adapter
                // instead of updating the previous one.
                adapter = new OneStepRelationMemberAdapter
                        (OneStepRelationMembersActivity.this, oneStepRelationMembers, LOAD_MEMBER_COUNT, relation);
                gvOneStepMembers.setAdapter(adapter);
            }
        };
        getOneStepRelationMembersTask.execute();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Clearing first asks the user to confirm in an OK/Cancel prompt, and only onOk starts the
        // clearing task.
        if (v.getId() == R.id.tv_clean_one_step_message) {
            clearOneStepReltionMessage();
        }
    }

    /**
     * 清空消息记录
     */
    private void clearOneStepReltionMessage() {
        new PromptOkCancel(this) {
            @Override
            protected void onOk() {
                doClearOneStepReltionMessage();
            }
        }.show(R.string.prompt, R.string.confirm_clear_pls_in_plgroup);
    }

    private BizDataAsyncTask<Void> clearOneStepRelationMessageTask;

    private void doClearOneStepReltionMessage()
    {
        clearOneStepRelationMessageTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Deletes this relation's stored messages through the DAO, keyed by relation id.
                OneStepRelationMessageDao.getInstance().clearOneStepRelationMessages(relation.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // Posted only after the deletion succeeds, and it carries the relation so
                // subscribers know which one was cleared.
                EventBus.getDefault().post(new ClearRelationMsgEvent(relation));
            }
        };

        clearOneStepRelationMessageTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Each field stays null until its task is first started; any task that was started is
        // cancelled with interruption before the activity goes away.
        if (getOneStepRelationMembersTask != null)
            getOneStepRelationMembersTask.cancel(true);

        if(clearOneStepRelationMessageTask != null){
            clearOneStepRelationMessageTask.cancel(true);
        }

        super.onDestroy();
    }
}
