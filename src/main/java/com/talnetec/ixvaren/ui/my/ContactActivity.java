/*
 * Runs a contact browser. A list carries a header of search categories, and the recent contacts
 * are loaded in a task. Tapping a category or the search bar pushes a fragment into a container,
 * and fragmentCache tracks those fragments as a stack. Back pops the top fragment, or finishes the
 * activity once the stack is empty. The mode read from the intent decides the search hint and
 * whether recent contacts appear, and it is passed on to every pushed fragment.
 */
package com.talnetec.ixvaren.ui.my;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.SoftInputUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.RecentlyContactDao;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.contacts.ContactAdapterInTab;
import com.talnetec.ixvaren.ui.contacts.model.ContactsSearchCategory;
import com.talnetec.ixvaren.ui.message.fragment.NodeFragment;
import com.talnetec.ixvaren.ui.message.fragment.SearchUserFragment;
import com.talnetec.ixvaren.util.ShowQuickActionWindowUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity {
    private static final int FRAGMENT_CONTAINER_ID = R.id.fl_fragemnt_container;
    private ContactAdapterInTab adapter;
    private TextView tvHeaderLeft;//标题栏的“返回”
    private View headerRight;
    /**
     * Values of the "contact_mode" extra, forwarded to every fragment this screen opens.
     */
    public static final int SHOW_USER_DETAIL_MODE = 0;// 显示点击的Item用户的Detail
    public static final int SINGLE_SELECTED_FOR_INSTRUCTOR_MODE = 1; //单选辅导员
    public static final int SINGLE_SELECTED_FOR_HEAD_TEACHER_MODE = 2;//单选班主任

    /**
     * Read once in init(). setHeaderView() and the adapter binding both depend on it.
     */
    private int currentMode;

    private ListView lvContact;
    /**
     * The last element is the fragment on top. It must stay in step with the fragments added to
     * the container, because doBack() removes whatever sits at the end.
     */
    private List<NodeFragment> fragmentCache = new ArrayList<NodeFragment>();//fragment缓存，栈式存储
    private List<User> recentContactList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_contacts);
        init();
        // Runs after init() because onPostExecute uses lvContact and currentMode.
        getRecentContact();
    }

    private void init() {
        // Falls back to the detail mode when the intent has no mode.
        currentMode = getIntent().getIntExtra("contact_mode", SHOW_USER_DETAIL_MODE);

        tvHeaderLeft = (TextView) findViewById(R.id.header_left);
        tvHeaderLeft.setVisibility(View.VISIBLE);
        lvContact = (ListView) findViewById(R.id.lv_contact);

        // Adds the list header before any adapter is set; the adapter is only attached later in
        // onPostExecute.
        setHeaderView();
        // The activity's own onClick dispatches clicks by view id.
        tvHeaderLeft.setOnClickListener(this);

        headerRight = findViewById(R.id.tv_sign_or_ctr);
        headerRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ShowQuickActionWindowUtil.showQuickActionWindowGridStyle(ContactActivity.this, view);

            }
        });
    }


    private void setHeaderView() {
        LinearLayout headerView = (LinearLayout) View.inflate(this, R.layout.contacts_fragment_list_view_header, null);
        LinearLayout category = (LinearLayout) headerView.findViewById(R.id.ll_category_container);
        List<List<ContactsSearchCategory>> categories = ContactsSearchCategory.getCategoryListGroup();
        for (int i = 0; i < categories.size(); i++) {
            List<ContactsSearchCategory> list = categories.get(i);

            // A spacer goes between groups but not before the first, so three groups get two
            // spacers.
            if (i != 0) {
                category.addView(View.inflate(this,
                        R.layout.contacts_fragment_list_view_header_item_space, null));
            }
            for (int j = 0; j < list.size(); j++) {
                category.addView(genHeaderViewItem(list.get(j)));
            }
        }

        headerView.findViewById(R.id.ll_search_user).setOnClickListener(this);
        TextView tvSearchUser = (TextView) headerView.findViewById(R.id.tv_search_user);
        LinearLayout llRecentlyContact = (LinearLayout) headerView.findViewById(R.id.ll_recently_contact);

        // 选择模式下显示选择提示并隐藏最近联系人
        if (currentMode == SINGLE_SELECTED_FOR_INSTRUCTOR_MODE || currentMode == SINGLE_SELECTED_FOR_HEAD_TEACHER_MODE) {
            tvSearchUser.setHint(R.string.personal_profile_select_header_hint);
            llRecentlyContact.setVisibility(View.GONE);
        } else {
            tvSearchUser.setHint(R.string.search_user);
            llRecentlyContact.setVisibility(View.VISIBLE);
        }
        //添加到listview中
        lvContact.addHeaderView(headerView);

    }

    /**
     * Gives each entry the category's view id and keeps the category as its tag. onClick switches
     * on that id and reads the tag to get the find type.
     */
    private View genHeaderViewItem(ContactsSearchCategory campusSysContact) {
        View view = View.inflate(this, R.layout.contacts_fragment_list_view_header_item, null);
        view.setBackgroundResource(campusSysContact.getItemBgId());
        view.setId(campusSysContact.getItemViewId());
        view.setTag(campusSysContact);

        ((ImageView) view.findViewById(R.id.iv_item_icon)).setImageResource(campusSysContact.getIconId());
        ((TextView) view.findViewById(R.id.tv_item_name)).setText(campusSysContact.getNameId());
        view.setOnClickListener(this);
        int paddingHorizontal = DensityUtil.dip2px(this, 15f);
        int paddingVertical = DensityUtil.dip2px(this, 5f);
        view.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left:
                doBack();//执行backPress()同样的事
                break;
            case R.id.ll_search_user:
                Bundle bundle = new Bundle();
                bundle.putInt("contact_mode", currentMode);
                showNextFragment(bundle, new SearchUserFragment());
                break;
            case R.id.item_find_stu_by_course:
            case R.id.item_find_stu_by_class:
            case R.id.item_find_tec_by_dept:
            case R.id.item_find_tec_by_college:
            case R.id.item_find_from_same_class:
            case R.id.item_find_from_my_fellows:
            case R.id.item_find_from_my_roommates:
            case R.id.item_find_from_my_colleague:
            case R.id.item_find_from_my_teacher:
                // The tag holds the ContactsSearchCategory set in genHeaderViewItem; its key
                // becomes the fragment's "find_type".
                ContactsSearchCategory csc = (ContactsSearchCategory) v.getTag();
                Bundle find = new Bundle();
                find.putInt("contact_mode", currentMode);
                find.putString("find_type", csc.getKey());
                showNextFragment(find, new NodeFragment());
                break;

            case R.id.item_find_from_follow_and_group:

                Bundle extra = new Bundle();
                // This entry passes a Struct instead of a find type.
                Struct struct = new Struct(null, null, true);
                extra.putInt("contact_mode", currentMode);
                extra.putSerializable("struct", struct);

                showNextFragment(extra, new NodeFragment());
                break;
            default:
                break;
        }
    }

    /**
     * Pops one fragment per call. With an empty stack it finishes the activity. When the last
     * fragment is popped, the header text is cleared.
     */
    public void doBack() {
        if (fragmentCache.size() == 0)//已经处在主页面，就正常返回，finish掉Activity
            finish();
        else {
            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right, R.anim.right_to_left, R.anim.left_to_right);
            ft.remove(fragmentCache.get(fragmentCache.size() - 1));//移除栈顶的fragment
            // Must come after the get above, which needs the index of the current top.
            fragmentCache.remove(fragmentCache.size() - 1);
            if (fragmentCache.size() == 0) {
                tvHeaderLeft.setText("");
            } else
                tvHeaderLeft.setText(R.string.back);
            ft.commit();
            // Hides any keyboard a pushed fragment such as the search screen may have opened.
            SoftInputUtil.hideSoftKeyboard(lvContact);
        }
    }

    /**
     * Marks the fragment as not choosing a user, then pushes it. Its struct-click listener calls
     * this method again, so each tapped node opens a deeper NodeFragment carrying the same mode.
     * The parameter type means SearchUserFragment must be a NodeFragment.
     */
    public void showNextFragment(Bundle extra, NodeFragment nextFragment) {
        extra.putBoolean("for_choose_user", false);
        nextFragment.setArguments(extra);
        nextFragment.setOnClickStructListener(new NodeFragment.onClickStructListener() {
            @Override
            public void onClickStruct(final Struct struct, final String findType) {
                Bundle bundle = new Bundle();
                bundle.putString("find_type", findType);
                bundle.putInt("contact_mode", currentMode);
                bundle.putSerializable("struct", struct);
                showNextFragment(bundle, new NodeFragment());
            }
        });
        android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right, R.anim.right_to_left, R.anim.left_to_right);
        ft.add(FRAGMENT_CONTAINER_ID, nextFragment);
        // Only the first push sets the "back" text and arrow; deeper pushes leave the header as it
        // is.
        if (fragmentCache.size() == 0) {//从主页面打开第一个fragment时，标题栏左侧显示“返回”
            tvHeaderLeft.setText(R.string.back);
            Drawable headerLeft = getResources().getDrawable(R.drawable.btn_return_white_selector);
            headerLeft.setBounds(0, 0, headerLeft.getMinimumWidth(), headerLeft.getMinimumHeight());
            tvHeaderLeft.setCompoundDrawables(headerLeft, null, null, null);
            tvHeaderLeft.setBackgroundDrawable(null);
        }
        // Added to the stack before commit, in step with the add into the container.
        fragmentCache.add(nextFragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Routes the system Back key through doBack() so it pops fragments before leaving.
        doBack();
    }

    //异步加载最近联系人
    private void getRecentContact() {

        // Reads recent contacts from RecentlyContactDao in doInBackground and binds the list
        // adapter in onPostExecute.
        new EasyLocalTask<Void, List<User>>() {
            @Override
            protected List<User> doInBackground(Void... voids) {

                return RecentlyContactDao.getInstance().getContactList();
            }

            @Override
            protected void onPostExecute(List<User> userList) {
                // Selection modes get an empty list, matching the recent-contacts section hidden
                // in the header.
                if (currentMode == SHOW_USER_DETAIL_MODE) {
                    recentContactList = userList;
                } else {
                    recentContactList = new ArrayList<>();
                }
                adapter = new ContactAdapterInTab(ContactActivity.this, recentContactList);
                lvContact.setAdapter(adapter);
            }
        }.execute();
    }
}
