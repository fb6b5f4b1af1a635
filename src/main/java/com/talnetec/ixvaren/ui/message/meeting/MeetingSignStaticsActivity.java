/*
 * Shows who has and has not signed in to a meeting, and lets the user change a member's sign-in
 * status or call them. The members come from MeetingBiz in one background load and are kept in
 * allEmps. They are filtered by the chosen type into curEmployees, then expanded by
 * genMemberItemList into headed groups in curMemberItemList. That list feeds both the adapter and
 * the side index bar. Changing the type, reloading, or signing a member in or out updates these
 * lists in that order, and then the adapter, counts and index bar are refreshed.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity holds all of its state in fields shared by the callbacks below. Each list is
 * rebuilt from the one before it: allEmps, then curEmployees, then curMemberItemList, then
 * curExistYpList.
 */
public class MeetingSignStaticsActivity extends BaseHeaderActivity {
    /**
     * 未签到
     */
    public static final int TYPE_UNATTENDED = 0;

    /**
     * 已签到
     */
    public static final int TYPE_ATTENDED = 1;

    /**
     * Read from the "meeting" intent extra; its id is sent with every MeetingBiz call, so the
     * activity relies on that extra being present.
     */
    private Meeting meeting;

    private ListView lvMemberList;

    private LinearLayout llPyActionBar;
    private TextView tvPyName;
    private LinearLayout.LayoutParams pyItemLp;

    private TextView tvSignInfo;

    /**
     * Selects which sign status is listed, and is compared against Employee.getSignStatus(); it
     * starts on the unsigned view to match the initial header text.
     */
    private int curType = TYPE_UNATTENDED;

    /**
     * Every member of both statuses from the last load, so total counts stay right whichever view
     * is shown.
     */
    private List<Employee> allEmps = new ArrayList<Employee>();

    private List<Employee> curEmployees = new ArrayList<Employee>();

    /**
     * Category header rows followed by their members; adapter positions and click positions index
     * straight into this list.
     */
    private List<MemberItem> curMemberItemList = new ArrayList<MemberItem>();

    private SignStaticsMemberItemAdapter adapter;

    private float pyActionBarHeight;
    private float pyItemHeight;
    /**
     * Header names in list order, one per slot of the index bar; the slot touched is found by its
     * position in this list.
     */
    private List<String> curExistYpList = new ArrayList<String>();
    private boolean isLoadingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_sign_statics);

        meeting = (Meeting) getIntent().getSerializableExtra("meeting");
        setHeaderRightTextRes(R.string.refresh);

        // 给顶部标题添加一个可点击的箭头
        Drawable arrow = getResources().getDrawable(R.drawable.show_category_arrow_selector);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its natural size first.
        arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
        tvHeaderCenter.setCompoundDrawables(null, null, arrow, null);
        tvHeaderCenter.setOnClickListener(this);

        // The index bar must be set up before the first load returns, because that callback calls
        // updatePyActionModule, which uses the bar's views and layout params.
        initPyActionBar();
        init();
    }

    private void init() {
        lvMemberList = (ListView) findViewById(R.id.lv_member_list);
        tvSignInfo = (TextView) findViewById(R.id.tv_sign_info);

        tvHeaderCenter.setText(R.string.type_unattended);
        lvMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows share positions with members, so a click on one is ignored rather
                // than treated as an employee.
                final MemberItem item = curMemberItemList.get(position);

                if (item.isCategory()) {
                    return;
                }

                final Employee emp = item.getEmployee();
                // The member's current status picks the dialog: signed members can be un-signed,
                // the rest can be signed in.
                if (emp.getSignStatus() == TYPE_ATTENDED) {
                    processAttendedServingMember(emp);
                } else {
                    processUnAttenedMember(emp);
                }
            }
        });

        getServingMembers();

    }

    /**
     * 处理未签到的参会成员
     */
    private void processUnAttenedMember(final Employee emp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.process_serving_unattened_member, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The which index follows the order of entries in the array resource, so that
                // array's order must match these cases.
                switch (which) {
                    case 0:  // 签到
                        sign(emp);
                        break;
                    case 1:  // 打电话
                        // ACTION_CALL dials at once without the dialer screen, which Android only
                        // allows with the phone call permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + emp.getMobile()));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.create().show();
    }

    private void sign(final Employee emp) {
        // The change is only made after the user confirms in the prompt.
        new PromptOkCancel(this) {
            @Override
            protected void onOk() {
                doSign(emp);
            }
        }.show(R.string.prompt, R.string.serving_sign_prompt);
    }

    private void doSign(final Employee emp) {
        new BizDataAsyncTask<Boolean>(this.getSimpleLoadingView()) {
            @Override
            protected Boolean doExecute() throws ZYException, BizFailure {
                MeetingBiz.modifySignStatus(meeting.getId(), emp.getId(), TYPE_ATTENDED);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Boolean result) {
                // After a successful change the member no longer matches curType. It is taken out
                // of the visible lists but stays in allEmps, so updateSignInfo moves it from one
                // count to the other.
                emp.setSignStatus(TYPE_ATTENDED);
                curEmployees.remove(emp);
                // List.remove drops the row only if MemberItem equality treats a fresh item for
                // the same employee as equal to the one already in the list.
                curMemberItemList.remove(new MemberItem(emp));
                adapter.notifyDataSetChanged();
                updateSignInfo();

            }
        }.execute();
    }

    /**
     * 处理已签到的参会成员
     */
    private void processAttendedServingMember(final Employee emp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.process_serving_attened_member, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:   // 取消签到
                        cancelSign(emp);
                        break;
                    case 1:  // 打电话
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + emp.getMobile()));
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
            }
        });
        builder.create().show();
    }

    private void cancelSign(final Employee emp) {
        new PromptOkCancel(this) {
            @Override
            protected void onOk() {
                doCancelSign(emp);
            }
        }.show(R.string.prompt, R.string.serving_cancel_sign_prompt);
    }

    private void doCancelSign(final Employee emp) {
        new BizDataAsyncTask<Boolean>(this.getSimpleLoadingView()) {
            @Override
            protected Boolean doExecute() throws ZYException, BizFailure {
                // Sets the status back to unsigned on the server; the local lists are changed only
                // once the call succeeds.
                return MeetingBiz.modifySignStatus(meeting.getId(), emp.getId(), TYPE_UNATTENDED);
            }

            @Override
            protected void onExecuteSucceeded(Boolean result) {
                emp.setSignStatus(TYPE_UNATTENDED);
                curEmployees.remove(emp);
                curMemberItemList.remove(new MemberItem(emp));
                adapter.notifyDataSetChanged();
                updateSignInfo();
            }
        }.execute();
    }

    @Override
    protected void onClickHeaderRight() {
        // Clicking the right header text reloads the member list; getServingMembers ignores the
        // click while a load is still running.
        getServingMembers();
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own header clicks first; a click on the title then opens the
        // type picker anchored to it.
        super.onClick(v);
        if (v.getId() == R.id.header_center) {
            showCategoryWindow(v);
        }
    }

    private void showCategoryWindow(View anchor) {
        final List<ActionItem> actions = new ArrayList<ActionItem>();
        ActionItem ai1 = new ActionItem(R.string.type_unattended);
        ai1.setIntValue(TYPE_UNATTENDED);
        // Whichever type is active is marked as selected in the popup.
        if (curType == TYPE_UNATTENDED) {
            ai1.setSelected(true);
        }
        actions.add(ai1);

        ActionItem ai2 = new ActionItem(R.string.type_attended);
        ai2.setIntValue(TYPE_ATTENDED);
        if (curType == TYPE_ATTENDED) {
            ai2.setSelected(true);
        }
        actions.add(ai2);

        new CommonCategoryWindow(this, actions) {
            @Override
            public void onActionItemClick(int position) {
                int newType = actions.get(position).getIntValue();

                // Choosing the type already shown does nothing, so the lists are not rebuilt for
                // no change.
                if (curType == newType) {
                    return;
                }

                curType = newType;
                tvHeaderCenter.setText(actions.get(position).getNameId());

                onTypeChanged();
            }
        }.show(anchor);
    }

    /**
     * This runs entirely on the local allEmps, with no new request. The adapter may still be null
     * if the type is switched before the first load finishes, hence the check.
     */
    private void onTypeChanged() {
        updateCurTypeEmployeeList();
        curMemberItemList.clear();
        curMemberItemList.addAll(genMemberItemList(curEmployees));
        updatePyActionModule();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 获得参会成员
     */
    private void getServingMembers() {
        // Stops overlapping loads. The flag is set in the background step and cleared in
        // onPostExecute so a later refresh can run.
        if (isLoadingData) {
            return;
        }

        new BizDataAsyncTask<List<Employee>>(this.getSimpleLoadingView()) {
            @Override
            protected List<Employee> doExecute() throws ZYException, BizFailure {
                isLoadingData = true;
                return MeetingBiz.getServingMembersWithStatus(meeting.getId());
            }

            @Override
            protected void onExecuteSucceeded(List<Employee> result) {
                // The list is replaced as a whole, so any local status edits made before the
                // refresh give way to the server's values.
                allEmps = result;
                // 更新当前类型的数据
                updateCurTypeEmployeeList();
                // 更新签到信息
                updateSignInfo();

                curMemberItemList.clear();
                curMemberItemList.addAll(genMemberItemList(curEmployees));

                // The adapter is made lazily on the first result; later loads only notify it,
                // because it reads curMemberItemList directly.
                if (adapter == null) {
                    adapter = new SignStaticsMemberItemAdapter();
                    lvMemberList.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                updatePyActionModule();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                isLoadingData = false;
            }
        }.execute();
    }

    /**
     * 根据type更新成员列表数据
     */
    private void updateCurTypeEmployeeList() {
        curEmployees.clear();
        for (Employee emp : allEmps) {
            if (emp.getSignStatus() == curType) {
                curEmployees.add(emp);
            }
        }
    }

    /**
     * 更新顶部的签到信息
     */
    private void updateSignInfo() {
        // Only the current type's count is measured; the other is the rest of the total. For
        // example, with 10 members and 3 listed as unsigned, it shows 10 total, 7 signed and 3
        // unsigned.
        int total = allEmps.size();
        int unattended = 0;
        int attended = 0;
        if (curType == TYPE_UNATTENDED) {
            unattended = curEmployees.size();
            attended = total - unattended;
        } else {
            attended = curEmployees.size();
            unattended = total - attended;
        }

        tvSignInfo.setText(getString(R.string.sign_info,
                total,
                attended,
                unattended));
    }

    /**
     * 对数据进行分类
     */
    private List<MemberItem> genMemberItemList(List<Employee> empList) {
        // Members are grouped by getCategoryString, and the groups are sorted by natural String
        // order. Each group becomes one header item followed by its members in input order. For
        // example, categories W, L, W give L, its member, W, then both W members. An empty input
        // gives an empty list.
        List<MemberItem> memberItemList = new ArrayList<MemberItem>();

        Map<String, List<MemberItem>> hashMap = new HashMap<String, List<MemberItem>>();
        // 分类
        for (Employee emp : empList) {
            String ch = emp.getCategoryString();
            if (hashMap.containsKey(ch)) {
                hashMap.get(ch).add(new MemberItem(emp));
            } else {
                hashMap.put(ch, new ArrayList<MemberItem>());
                hashMap.get(ch).add(new MemberItem(emp));
            }
        }

        // 排序
        Object[] objects = hashMap.keySet().toArray();
        ArrayList<String> tmpList = new ArrayList<String>();
        for (Object obj : objects) {
            tmpList.add((String) obj);
        }
        Collections.sort(tmpList);

        // 添加结果
        for (String ch : tmpList) {
            memberItemList.add(new MemberItem(ch));
            memberItemList.addAll(hashMap.get(ch));
        }

        return memberItemList;

    }

    /*********
     * 以下PY Action Bar Code
     ******************/

    /**
     * 根据touch event更新view
     */
    private void updateView(float eventY) {
        // 首先确定手指位于哪个分类
        String currentPy = "";

        // Maps a touch y to the category slot that contains it. With a bar height of
        // 1000 px and 10 categories, pyItemHeight is 100, so y = 199 gives index 1 and y = 201
        // gives index 2. A touch above the bar gives a negative y, which is clamped to 0 below.
        int index = (int) (eventY / pyItemHeight);
        if (index < 0) {
            index = 0;
        }

        // 小于下标的数量
        if (index < curExistYpList.size()) {
            currentPy = curExistYpList.get(index);
        }

        // 更新pyActionBar
        if (!currentPy.equals("")) {
            tvPyName.setText(currentPy);
        }

        //滚动到某一分类
        int listSelection = -1;
        // There is no break in this loop, but keys from genMemberItemList are unique, so at most
        // one header matches.
        for (int i = 0; i < curMemberItemList.size(); ++i) {
            MemberItem item = curMemberItemList.get(i);
            if (item.isCategory()) {
                if (item.getCategoryName().equals(currentPy)) {
                    listSelection = i;
                }
            }
        }

        // If no header matches, for example when nothing is under the finger, the list position is
        // left as it is.
        if (listSelection == -1) {
            return;
        }

        lvMemberList.setSelection(listSelection);
    }

    /**
     * 初始化
     */
    private void initPyActionBar() {
        llPyActionBar = (LinearLayout) findViewById(R.id.ll_py_action_bar);
        tvPyName = (TextView) findViewById(R.id.tv_py_name);

        // With height 0 and weight 1, every letter view takes an equal share of the bar's height.
        // This matches the equal slot size that updateView assumes when it divides.
        pyItemLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        pyItemLp.gravity = Gravity.CENTER;
        pyItemLp.weight = 1.0f;

        // The bar height is guessed from the screen height less a fixed 98 dp, not measured from
        // the view, so slot hit tests are only as good as that guess.
        pyActionBarHeight = (float) (getWindowManager().getDefaultDisplay().getHeight() - DensityUtil.dip2px(this, 98));

        llPyActionBar.setVisibility(View.VISIBLE);
        llPyActionBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press shows the big letter and a background, a drag keeps tracking it, and a
                // release or any other action hides both again.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 更新view
                        updateView(event.getY());
                        // 显示tvPyName
                        tvPyName.setVisibility(View.VISIBLE);
                        // 更改背景
                        llPyActionBar.setBackgroundResource(R.drawable.py_action_bar_bg);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updateView(event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                        tvPyName.setVisibility(View.GONE);
                        llPyActionBar.setBackgroundResource(R.drawable.transparent_image);
                        break;
                    default:
                        tvPyName.setVisibility(View.GONE);
                        llPyActionBar.setBackgroundResource(R.drawable.transparent_image);
                        break;
                }

                // Returning true claims the whole gesture, so the bar keeps getting MOVE and UP
                // events after the DOWN.
                return true;
            }
        });
    }

    /**
     * 更新PY ACTION MODULE
     */
    private void updatePyActionModule() {
        // The name list must be rebuilt first, because both the bar's views and the slot height
        // are worked out from it.
        updateCurExistPyList();
        updatePyActionBarView();
        updatepyItemHeight();
    }


    private void updateCurExistPyList() {
        curExistYpList.clear();
        for (MemberItem item : curMemberItemList) {
            if (item.isCategory()) {
                curExistYpList.add(item.getCategoryName());
            }
        }
    }

    /**
     * 更新每个PY的高度
     */
    private void updatepyItemHeight() {
        // This is float division, so with no categories the height becomes infinity. Any touch
        // then maps to index 0, which is outside the empty list, so nothing happens.
        pyItemHeight = pyActionBarHeight / curExistYpList.size();
    }

    /**
     * 更新PYActionBar
     */
    private void updatePyActionBarView() {
        llPyActionBar.removeAllViews();
        // One TextView is made per header name, all sharing pyItemLp so they split the bar evenly.
        for (String py : curExistYpList) {
            TextView tvPy = new TextView(this);
            tvPy.setText(py);
            tvPy.setTextSize(12);
            tvPy.setTextColor(0xff88919d);
            tvPy.setPadding(7, 0, 7, 0);
            tvPy.setGravity(Gravity.CENTER);
            llPyActionBar.addView(tvPy, pyItemLp);
        }
    }

    /**
     * The adapter reads curMemberItemList directly, so callers must change that list and then call
     * notifyDataSetChanged.
     */
    private class SignStaticsMemberItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return curMemberItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return curMemberItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MemberItemViewHolder holder;

            // Each inflated row keeps its child views in a holder stored as the tag, so recycled
            // rows skip the findViewById calls.
            if (convertView == null) {
                convertView = View.inflate(MeetingSignStaticsActivity.this, R.layout.item_meeting_contact, null);
                holder = new MemberItemViewHolder();
                holder.tvCategoryModule = (TextView) convertView.findViewById(R.id.tv_member_category);
                holder.llMemberModule = (LinearLayout) convertView.findViewById(R.id.ll_member_module);
                holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.ivSex = (ImageView) convertView.findViewById(R.id.iv_sex);
                holder.ivSelectedMark = (ImageView) convertView.findViewById(R.id.iv_selected_mark);
                holder.tvMobile = (TextView) convertView.findViewById(R.id.tv_mobile);
                convertView.setTag(holder);
            } else {
                holder = (MemberItemViewHolder) convertView.getTag();
            }

            final MemberItem item = curMemberItemList.get(position);
            // A recycled row may have been either kind of row before, so both branches reset the
            // visibility of both sections and the background.
            if (item.isCategory()) { // 如果是category
                holder.tvCategoryModule.setVisibility(View.VISIBLE);
                holder.llMemberModule.setVisibility(View.GONE);
                holder.tvCategoryModule.setText(item.getCategoryName());
                convertView.setBackgroundResource(0);
            } else {  // 如果是成员
                holder.tvCategoryModule.setVisibility(View.GONE);
                holder.llMemberModule.setVisibility(View.VISIBLE);

                LoadImageUtil.loadImage(MeetingSignStaticsActivity.this,
                        item.getEmployee().getUserface(),
                        R.drawable.default_avatar,
                        R.drawable.default_avatar,
                        holder.ivAvatar);

                holder.tvName.setText(item.getEmployee().getName());
                holder.tvMobile.setText(getString(R.string.contact_mobile, item.getEmployee().getMobile()));
                holder.ivSex.setVisibility(View.GONE);

                // The check mark follows the item's selected flag; nothing in this activity sets
                // that flag.
                if (item.isSelected()) {
                    holder.ivSelectedMark.setVisibility(View.VISIBLE);
                } else {
                    holder.ivSelectedMark.setVisibility(View.GONE);
                }

                convertView.setBackgroundResource(R.drawable.topic_item_selector);
            }

            return convertView;
        }

        private class MemberItemViewHolder {
            TextView tvCategoryModule;
            LinearLayout llMemberModule;
            ImageView ivAvatar;
            TextView tvName;
            ImageView ivSex;
            ImageView ivSelectedMark;
            TextView tvMobile;
        }
    }
}
