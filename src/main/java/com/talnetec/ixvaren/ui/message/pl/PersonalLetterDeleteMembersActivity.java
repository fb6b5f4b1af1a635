/*
 * Lets the user pick members of a personal-letter group and remove them from it. initData takes
 * the group from the "pl_group" extra and copies its members, minus the current user, into
 * allMembers; the adapter holds allMembers and selectedMembers by reference, so a tap toggles a
 * user in selectedMembers and notifyDataSetChanged redraws the marks. The header's right button
 * joins the selected ids and kickMember sends them in a BizDataAsyncTask that saves the returned
 * group and letter locally, then posts an event and closes the screen.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

public class PersonalLetterDeleteMembersActivity extends BaseHeaderActivity {
	private ArrayList<User> allMembers = new ArrayList<>();
	private ArrayList<User> selectedMembers = new ArrayList<>();

	private ListView lvPlDeleteMembers;
	private PersonalLetterDeleteMembersAdapter plDeleteMemberAdapter;

	private PLMsgDao plMsgDao = PLMsgDao.getInstance();
	private PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();

	private PLMessage plGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pl_delete_members);

		setHeaderCenterTextRes(R.string.group_delete_members);
		setHeaderRightTextRes(R.string.delete);

		// Order matters: initData builds the adapter and fills the list, initViews attaches it,
		// and initListeners needs the ListView found in initViews.
		initData();
		initViews();
		initListeners();
	}

	private void initData() {
		Intent intent = getIntent();

		// The adapter is built before allMembers is filled; this works because it keeps the same
		// list object and the list is filled before setAdapter.
		plDeleteMemberAdapter = new PersonalLetterDeleteMembersAdapter(allMembers, this);
		plDeleteMemberAdapter.setSelectedMembers(selectedMembers);

		plGroup = (PLMessage) intent.getSerializableExtra("pl_group");
		allMembers.clear();
		allMembers.addAll(plGroup.getMemberList());
		// Relies on User.equals and removes only the first matching entry.
		allMembers.remove(App.getCurrentUser());
	}

	private void initViews() {
		lvPlDeleteMembers = (ListView) findViewById(R.id.lv_pl_delete_members);
		lvPlDeleteMembers.setAdapter(plDeleteMemberAdapter);
	}

	private void initListeners() {
		lvPlDeleteMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes allMembers directly because the adapter's rows are that list in
				// the same order.
				User user = allMembers.get(position);
				if (selectedMembers.indexOf(user) != -1) {
					selectedMembers.remove(user);
				} else {
					selectedMembers.add(user);
				}

				plDeleteMemberAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	protected void onClickHeaderRight() {
		// With no selection nothing is sent; otherwise the joined string always ends in a comma
		// for the substring below to cut.
		if (selectedMembers.isEmpty()) {
			return;
		}
		StringBuffer uids = new StringBuffer();
		for (User user : selectedMembers) {
			uids.append(user.getId() + ",");
		}
		String str = uids.toString();
		// Example: ids 3 and 7 build "3,7," and are trimmed to "3,7".
		str = str.substring(0, str.length() -1);

		kickMember(str);
	}

	BizDataAsyncTask<PersonalLetterStruct> kickTask = null;
	private void kickMember(String uids) {
		kickTask = new BizDataAsyncTask<PersonalLetterStruct>(getSimpleLoadingView()) {
			@Override
			protected PersonalLetterStruct doExecute() throws ZYException, BizFailure {
				PersonalLetterStruct plStruct =
						PersonalLetterBiz.kickMemberForPush(plGroup.getGroupId(), uids);

				// plGroup is replaced by the server's updated group, and the returned letter is
				// attached as its last message before both are stored.
				plGroup = plStruct.getPLMessage();
				plGroup.setLastMessage(plStruct.getPersonalLetter());

				plMsgDao.insertOrUpdatePersonlLetter(plStruct.getPersonalLetter());
				plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);

				return plStruct;
			}

			@Override
			protected void onPostExecute(Boolean isSuccess) {
				super.onPostExecute(isSuccess);
			}

			@Override
			protected void onExecuteSucceeded(PersonalLetterStruct result) {
				// Posted before finish so that receivers get the updated group and letter tagged
				// PL_GROUP_CHANGE_MEMBER.
				EventBus.getDefault()
						.post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(result.getPLMessage(),
								result.getPersonalLetter())
								.setExtraAction(ExtraAction.PL_GROUP_CHANGE_MEMBER));

				finish();
			}
		};

		kickTask.execute();
	}
}
