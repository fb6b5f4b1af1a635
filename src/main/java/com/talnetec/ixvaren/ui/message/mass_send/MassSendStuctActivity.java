/*
 * Lets the user pick mass-send recipients: it builds a column of search-category items, and each
 * tap pushes a new MassSendStructFragment onto a stack kept in fragmentCache. Each fragment is
 * tagged with its depth in that stack. Back, from the header or the system, pops the top fragment,
 * or finishes the activity when the stack is empty, and the header's left button switches between
 * a back label with an icon and a plain background to match. "Next step" takes the selected
 * structs from the top fragment only and starts CreateMassSendActivity with them. After
 * recreation, the stack is rebuilt by looking up the tags from depth 0 upward.
 */
package com.talnetec.ixvaren.ui.message.mass_send;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.contacts.model.ContactsSearchCategory;
import com.talnetec.ixvaren.ui.message.fragment.MassSendStructFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 群发消息 选择接收人的activity
 */
public class MassSendStuctActivity extends BaseHeaderActivity {

    private LinearLayout llSearchcategoryContainer;
    /**
     * Ordered bottom to top. Each fragment's index here equals the number at the end of its tag.
     */
    private List<MassSendStructFragment> fragmentCache = new ArrayList<>();

    private static final int FRAGMENT_CONTAINER_ID = R.id.fl_fragemnt_container;

    /**
     * Tags read prefix plus depth, so the first pushed fragment is "mass_send_struct_0".
     */
    private static final String FRAGMENT_TAG_PREFIX = "mass_send_struct_";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_send_struct);
        setHeaderCenterTextRes(R.string.mass_send);
        setHeaderRightTextRes(R.string.next_step);
        init();
        if (savedInstanceState != null) {
            Fragment restored;
            // Looks up _0, _1 and so on until a tag is missing. With two restored fragments it
            // adds depths 0 and 1, then _2 finds nothing, instanceof is false, and the loop stops.
            while ((restored = getSupportFragmentManager().findFragmentByTag(
                    FRAGMENT_TAG_PREFIX + fragmentCache.size())) instanceof MassSendStructFragment) {
                fragmentCache.add((MassSendStructFragment) restored);
            }
            // The header's back label is not restored with the fragments, so it is set again
            // whenever the stack is not empty.
            if (fragmentCache.size() > 0) {
                showBackInHeader();
            }
        }
    }

    @Override
    protected void onClickHeaderRight() {
        // An empty stack means no category has been opened yet, so there is nothing to send to.
        if (fragmentCache.size() == 0) {
            App.Logger.t(this, R.string.never_choose_any_dept);
            return;
        }

        // Only the top fragment's selection is sent. Choices made in lower fragments are not
        // merged in.
        ArrayList<Struct> list = fragmentCache.get(fragmentCache.size() - 1).genSelectedStructList();
        if (list.size() == 0) {
            App.Logger.t(this, R.string.never_choose_any_dept);
            return;
        }

        Intent intent = new Intent(this, CreateMassSendActivity.class);
        intent.putExtra("struct_list", list);
        startActivity(intent);
    }

    private void init() {
        llSearchcategoryContainer = (LinearLayout) findViewById(R.id.ll_searchcategory_container);
        initSearchcategoryView();
    }

    /**
     * 动态创建条目（按条件筛选的）
     */
    private void initSearchcategoryView() {
        // 条目布局参数（带底部间距）
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every item is first added with a bottom margin. The last one then gets margin-free
        // params below.
        itemLayoutParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.common_margin));
        // 最后一个条目的布局参数（无间距）
        LinearLayout.LayoutParams lastItemLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 按条件查找的部分
        List<List<ContactsSearchCategory>> categoryListGroup = ContactsSearchCategory.getCategoryListGroup(true);
        for (int i = 0; i < categoryListGroup.size(); i++) {
            List<ContactsSearchCategory> categoryList = categoryListGroup.get(i);
            for (int j = 0; j < categoryList.size(); j++) {
                View item = genSearchcategoryViewItem(categoryList.get(j));
                llSearchcategoryContainer.addView(item, itemLayoutParams);
            }
        }

        // Relies on at least one category having been added. With no children, getChildAt(-1)
        // returns null.
        View childAt = llSearchcategoryContainer.getChildAt(llSearchcategoryContainer.getChildCount() - 1);
        childAt.setLayoutParams(lastItemLayoutParams);
    }





    /**
     * 生成一个“按条件查找”的条目View
     */
    private View genSearchcategoryViewItem(ContactsSearchCategory category) {
        View itemView = View.inflate(this, R.layout.contacts_fragment_list_view_header_item, null);
        // Giving the item the category's view id is what lets onClick's switch route the tap. The
        // tag carries the category itself.
        itemView.setId(category.getItemViewId());
        itemView.setTag(category);

        ImageView ivIcon = (ImageView) itemView.findViewById(R.id.iv_item_icon);
        TextView tvName = (TextView) itemView.findViewById(R.id.tv_item_name);
        ivIcon.setImageResource(category.getIconId());
        tvName.setText(category.getNameId());
        itemView.setOnClickListener(this);

        return itemView;
    }

    @Override
    public void onClick(View v) {
        // Header buttons and category items share this single handler, which tells them apart by
        // view id.
        switch (v.getId()) {
            case R.id.header_left:
                doBack();
                break;

            case R.id.header_right:
                onClickHeaderRight();
                break;

            // Each category case passes the category key as "find_type" and an empty "struct_list"
            // to a new fragment. The four by-field cases differ only in their id.
            case R.id.item_find_tec_by_dept: {
                ContactsSearchCategory category = (ContactsSearchCategory) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("find_type", category.getKey());
                bundle.putSerializable("struct_list", new ArrayList<Struct>());
                showNextFragment(bundle, new MassSendStructFragment());
                break;
            }

            case R.id.item_find_tec_by_college: {
                ContactsSearchCategory category = (ContactsSearchCategory) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("find_type", category.getKey());
                bundle.putSerializable("struct_list", new ArrayList<Struct>());
                showNextFragment(bundle, new MassSendStructFragment());
                break;
            }

            case R.id.item_find_stu_by_class: {
                ContactsSearchCategory category = (ContactsSearchCategory) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("find_type", category.getKey());
                bundle.putSerializable("struct_list", new ArrayList<Struct>());
                showNextFragment(bundle, new MassSendStructFragment());
                break;
            }

            case R.id.item_find_stu_by_course: {
                ContactsSearchCategory category = (ContactsSearchCategory) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("find_type", category.getKey());
                bundle.putSerializable("struct_list", new ArrayList<Struct>());
                showNextFragment(bundle, new MassSendStructFragment());
                break;
            }

            case R.id.item_find_from_follow_and_group: {
                ContactsSearchCategory category = (ContactsSearchCategory) v.getTag();
                Bundle bundle = new Bundle();
                // Unlike the other cases, this one passes a Struct under "struct" instead of a
                // "find_type" key.
                bundle.putSerializable("struct", new Struct(null, null, true));
                bundle.putSerializable("struct_list", new ArrayList<Struct>());
                showNextFragment(bundle, new MassSendStructFragment());
                break;
            }
        }
    }

    /**
     * The tag uses the stack size before the push, so the new fragment's tag number equals its
     * index in fragmentCache. The back label is set only on the first push.
     */
    public void showNextFragment(Bundle bundle, MassSendStructFragment fragment) {
        fragment.setArguments(bundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right,
                R.anim.right_to_left, R.anim.left_to_right);
        // Uses add rather than replace, so lower fragments stay in the container beneath the new
        // one.
        ft.add(R.id.fl_fragemnt_container, fragment, FRAGMENT_TAG_PREFIX + fragmentCache.size());

        if (fragmentCache.size() == 0) {
            showBackInHeader();
        }

        fragmentCache.add(fragment);
        ft.commit();
    }

    private void showBackInHeader() {
        // The drawable is given explicit bounds because setCompoundDrawables draws with the bounds
        // already set on it.
        tvHeaderLeft.setText(R.string.back);
        Drawable drawable = getResources().getDrawable(
                R.drawable.btn_return_white_selector);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        tvHeaderLeft.setCompoundDrawables(drawable, null, null, null);
        tvHeaderLeft.setBackgroundDrawable(null);
    }

    private void doBack() {
        if (fragmentCache.size() == 0) {
            finish();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right,
                R.anim.right_to_left, R.anim.left_to_right);
        // The fragment is removed from both the manager and the cache in the same step, keeping
        // each tag number equal to its stack index for the next push or restore.
        ft.remove(fragmentCache.get(fragmentCache.size() - 1));
        fragmentCache.remove(fragmentCache.size() - 1);
        // When the last fragment is popped, the header returns to its plain back-button look with
        // no text or icon.
        if (fragmentCache.size() == 0) {
            tvHeaderLeft.setText("");
            tvHeaderLeft.setCompoundDrawables(null, null, null, null);
            tvHeaderLeft
                    .setBackgroundResource(R.drawable.btn_return_white_1_selector);
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Routes system back through doBack, so it pops fragments before it finishes the activity.
        doBack();
    }
}
