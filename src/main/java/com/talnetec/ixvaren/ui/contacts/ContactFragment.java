/*
 * Hosts the contacts tab: a list of recently contacted users, topped by a header of search
 * categories and a search box, with drill-down pages stacked over it as NodeFragments.
 * showNextFragment adds each page to one container and pushes it onto fragmentCache. doBack pops
 * and removes the top page, or hands the back press to the main activity when nothing is stacked.
 * The header's back label and right-hand button are toggled as the stack goes from empty to
 * non-empty and back. Recent contacts are loaded from the local DAO in a background task and
 * reloaded whenever an insert-or-update event arrives.
 */
package com.talnetec.ixvaren.ui.contacts;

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
import com.talnetec.ixvaren.ui.contacts.model.ContactsSearchCategory;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateRecentlyContactEvent;
import com.talnetec.ixvaren.ui.message.fragment.NodeFragment;
import com.talnetec.ixvaren.ui.message.fragment.SearchUserFragment;
import com.talnetec.ixvaren.util.ShowQuickActionWindowUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactFragment extends BaseMainTabFragment implements
		View.OnClickListener {
	private static final int FRAGMENT_CONTAINER_ID = R.id.fl_fragemnt_container;

	private TextView tvHeaderLeft;
	/**
	 * Pages added over the list, oldest first. Its size decides both whether back pops a page and
	 * which header controls are shown.
	 */
	private List<NodeFragment> fragmentCache = new ArrayList<NodeFragment>();
	private View headerRight;

	private ListView lvContact;
	private List<User> recentContactList;
	private ContactAdapterInTab adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// init has to run first, because the loader's result is handed to lvContact, which init
		// looks up.
		super.onActivityCreated(savedInstanceState);
		init();
		getRecentContact();
	}

	private void init() {
		tvHeaderLeft = (TextView) findViewById(R.id.header_left);
		lvContact = (ListView) findViewById(R.id.lv_contact);
		setHeaderView();
		tvHeaderLeft.setOnClickListener(this);
		headerRight = findViewById(R.id.tv_sign_or_ctr);
		headerRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowQuickActionWindowUtil.showQuickActionWindowGridStyle(
						mainAct, v);
			}
		});
	}

	/**
	 * Fills the header with category items, putting a spacer between groups but not before the
	 * first. For example, groups of 3 and 2 give item, item, item, spacer, item, item. The header
	 * is added here, before getRecentContact later sets the adapter.
	 */
	private void setHeaderView() {
		LinearLayout header = (LinearLayout) View.inflate(mainAct,
				R.layout.contacts_fragment_list_view_header, null);
		LinearLayout llCategoryContainer = (LinearLayout) header
				.findViewById(R.id.ll_category_container);
		List<List<ContactsSearchCategory>> categroyListGroup = ContactsSearchCategory
				.getCategoryListGroup();
		for (int i = 0; i < categroyListGroup.size(); i++) {
			List<ContactsSearchCategory> categroyList = categroyListGroup.get(i);
			if (i != 0) {
				llCategoryContainer.addView(View.inflate(mainAct, R.layout.contacts_fragment_list_view_header_item_space, null));
			}
			for (int j = 0; j < categroyList.size(); j++) {
				llCategoryContainer.addView(genHeaderViewItem(categroyList.get(j)));
			}	
		}
		
		TextView tvSearchUser = (TextView) header.findViewById(R.id.tv_search_user);
		tvSearchUser.setHint(R.string.search_user);
		header.findViewById(R.id.ll_search_user).setOnClickListener(this);
		
		lvContact.addHeaderView(header);
	}
	
	/**
	 * Each item takes its view id from its category, which is how onClick's switch recognises it,
	 * and keeps the category as its tag so the click can read the key back.
	 */
	private View genHeaderViewItem(ContactsSearchCategory category) {
		final View view = View.inflate(mainAct,
				R.layout.contacts_fragment_list_view_header_item, null);
		view.setBackgroundResource(category.getItemBgId());
		
		view.setId(category.getItemViewId());
		view.setTag(category);
		((ImageView) view.findViewById(R.id.iv_item_icon))
				.setImageResource(category.getIconId());
		((TextView) view.findViewById(R.id.tv_item_name))
				.setText(category.getNameId());
		view.setOnClickListener(this);
		// Padding is 15dp horizontally and 5dp vertically, converted to pixels for the current
		// screen density.
		int horizontalPadding = DensityUtil.dip2px(mainAct, 15);
		int verticalPadding = DensityUtil.dip2px(mainAct, 5);
		view.setPadding(horizontalPadding, verticalPadding,
				horizontalPadding, verticalPadding);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Header items are told apart by the ids set in genHeaderViewItem; any id not listed here
		// does nothing.
		switch (v.getId()) {
		case R.id.header_left:
			doBack();
			break;

		case R.id.ll_search_user:
			showNextFragment(new Bundle(), new SearchUserFragment());
			break;
			
		case R.id.item_find_stu_by_class:
		case R.id.item_find_stu_by_course:
		case R.id.item_find_tec_by_college:
		case R.id.item_find_tec_by_dept:
		case R.id.item_find_from_my_roommates:
		case R.id.item_find_from_my_colleague:
		case R.id.item_find_from_same_class:
		case R.id.item_find_from_my_fellows:
		case R.id.item_find_from_my_teacher: {
			// Each of these categories opens a NodeFragment carrying only its own key as
			// find_type.
			ContactsSearchCategory category = (ContactsSearchCategory) v.getTag();
			Bundle args = new Bundle();
			args.putString("find_type", category.getKey());
			
			showNextFragment(args, new NodeFragment());
			break;
		}
		case R.id.item_find_from_follow_and_group:
			// This item passes a Struct instead of a find type, so it opens its page through a
			// different argument than the category cases.
			Bundle args = new Bundle();
			args.putSerializable("struct", new Struct(null, null, true));
			showNextFragment(args, new NodeFragment());
			break;
		}
	}

	/**
	 * Pushes a page over the list. The listener attached to each new page calls this method again
	 * with the clicked struct and that page's find type, so drilling through nested nodes keeps
	 * stacking pages here. for_choose_user is set to false on every page opened from this tab,
	 * whatever the caller's bundle held.
	 */
	public void showNextFragment(final Bundle args, NodeFragment nextFragment) {
		args.putBoolean("for_choose_user", false);
		nextFragment.setArguments(args);
		nextFragment
				.setOnClickStructListener(new NodeFragment.onClickStructListener() {

					@Override
					public void onClickStruct(Struct struct,
							String currentFindType) {
						Bundle args = new Bundle();
						args.putString("find_type", currentFindType);
						args.putSerializable("struct", struct);
						showNextFragment(args, new NodeFragment());
					}
				});

		// 实现切换
		FragmentTransaction transaction = mainAct.getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.right_to_left,
				R.anim.left_to_right, R.anim.right_to_left,
				R.anim.left_to_right);
		transaction.add(
				// 这里一直用同一个容器，每次创建不同的fragment
				FRAGMENT_CONTAINER_ID, nextFragment);

		// The back label gets its text and icon only on the first push; later pushes find it
		// already set.
		if (fragmentCache.size() == 0) {
			// 已经可以回退了，更换部分UI元素状态
			tvHeaderLeft.setText(R.string.back);

			// Bounds must be set, because setCompoundDrawables draws the drawable with whatever
			// bounds it already has rather than its intrinsic size.
			Drawable drawable = getResources().getDrawable(
					R.drawable.btn_return_white_selector);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());// 设置边界
			tvHeaderLeft.setCompoundDrawables(drawable, null, null, null);
			tvHeaderLeft.setBackgroundDrawable(null);
		}

		headerRight.setVisibility(View.GONE);
		tvHeaderLeft.setVisibility(View.VISIBLE);

		
		// The cache is the only record of stack order, and doBack removes exactly the fragment
		// stored last here.
		fragmentCache.add(nextFragment);

		transaction.commit();
	}

	public void doBack() {
		// With no pages stacked, the back press belongs to the main activity.
		if(fragmentCache.size() == 0) {
			mainAct.doBack();
			return;
		}
		
		FragmentTransaction transaction = mainAct.getSupportFragmentManager()
				.beginTransaction();
		transaction.setCustomAnimations(R.anim.right_to_left,
				R.anim.left_to_right, R.anim.right_to_left,
				R.anim.left_to_right);
		// The fragment leaves the manager and the cache together, so the two stay in step. When
		// the last page goes, the header returns to its right-hand button and the back label
		// hides.
		transaction.remove(fragmentCache.get(fragmentCache.size() - 1));
		fragmentCache.remove(fragmentCache.size() - 1);
		if (fragmentCache.size() == 0) {
			tvHeaderLeft.setVisibility(View.GONE);
			headerRight.setVisibility(View.VISIBLE);
		}

		transaction.commit();

		// Hides any keyboard still open from the page just removed.
		SoftInputUtil.hideSoftKeyboard(lvContact);
	}

	@Override
	public void autoRefresh() {

	}

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_contacts;
	}

	/**
	 * Reads recent contacts in a background task. The result becomes the very list the adapter
	 * holds, so later refreshes can change it in place.
	 */
	private void getRecentContact() {
		new EasyLocalTask<Void, List<User>>() {

			@Override
			protected List<User> doInBackground(Void... params) {
				return RecentlyContactDao.getInstance().getContactList();
			}

			@Override
			protected void onPostExecute(List<User> result) {
				recentContactList = result;
				// The adapter is built without a selection list, so clicking a row opens that
				// user's info.
				adapter = new ContactAdapterInTab(mainAct, recentContactList);
				lvContact.setAdapter(adapter);
			}
		}.execute();
	}
	
	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}
	
	/**
	 * Runs on the main thread and reloads the whole list instead of applying the single change.
	 * The new rows are copied into the existing list, which the adapter also holds, so
	 * notifyDataSetChanged is enough to redraw.
	 */
	@Subscribe(threadMode=ThreadMode.MAIN)
	public void onInsertOrUpdateRecentlyContactEvent(InsertOrUpdateRecentlyContactEvent event) {
		new EasyLocalTask<Void, List<User>>() {

			@Override
			protected List<User> doInBackground(Void... params) {
				return RecentlyContactDao.getInstance().getContactList();
			}

			@Override
			protected void onPostExecute(List<User> result) {
				recentContactList.clear();
				recentContactList.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
