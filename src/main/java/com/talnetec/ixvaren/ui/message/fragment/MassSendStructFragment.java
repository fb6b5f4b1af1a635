/*
 * Shows one level of an organisation tree as a list of units the user can tick for a mass send,
 * and collects the ticked units. The arguments bundle supplies the find type, the parent unit and
 * the list to show. The adapter draws that list, and its click listener selects a unit, deselects
 * it, or first loads the unit's users. Units flagged as organisations load their members through
 * getOrgMembers; other units load their children through getStructs, which either opens a deeper
 * copy of this fragment or stores the unit's users. genSelectedStructList later reads the same
 * list, so onActivityCreated must have run first.
 */
package com.talnetec.ixvaren.ui.message.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.api.biz.OrgStructBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.Node;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.model.StructUser;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.fragment.BaseFilterFragment;
import com.talnetec.ixvaren.ui.message.mass_send.MassSendStuctActivity;
import com.talnetec.ixvaren.ui.message.osr.OrgStructListView;

import java.util.ArrayList;
import java.util.List;

public class MassSendStructFragment extends BaseFilterFragment {

	private OrgStructListView lv;
	private SimpleLoadingView waitingView;

	/**
	 * The adapter shows this same list and genSelectedStructList reads it; the click handlers
	 * change the Struct objects inside it in place.
	 */
	private ArrayList<BaseModel> baseModeList;
	private NodeAdapter adapter;

	private BizDataAsyncTask<List<OrgStructNode>> getOrgMembersTask;
	private BizDataAsyncTask<Node> getStructTask;

	private String type;
	private Struct struct;

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_mass_send_struct;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The bundle must hold the three keys written in getStructs; struct may be absent at the
		// top level, which the null checks below allow.
		Bundle bundle = getArguments();
		type = bundle.getString("find_type");
		struct = (Struct) bundle.getSerializable("struct");
		baseModeList = (ArrayList<BaseModel>) bundle
				.getSerializable("struct_list");
		waitingView = (SimpleLoadingView) findViewById(SimpleLoadingView.ID);
		lv = (OrgStructListView) findViewById(R.id.lv);
		lv.setType(type);
		lv.setOrg(struct == null ? false : struct.isOrg());
		lv.setJid(struct == null ? null : struct.getJid());
		adapter = new NodeAdapter(baseModeList, getActivity());
		lv.setAdapter(adapter);
	}

	/**
	 * 获取机构下的人员
	 * 
	 * @param struct
	 */
	private void getOrgMembers(final Struct struct) {
		getOrgMembersTask = new BizDataAsyncTask<List<OrgStructNode>>(
				waitingView) {

			@Override
			protected List<OrgStructNode> doExecute() throws ZYException,
					BizFailure {
				// The unit's jid is parsed as an int and compared with two reserved ids from
				// AppConfig; each branch yields a list of OrgStructNode.
				int id = Integer.valueOf(struct.getJid());
				int uid = App.getCurrentUser().getId();
				if (id == AppConfig.OFFICIAL_ORG_ID) {

					return FriendsBiz.retrieveFollowedUsers(uid, true);

				} else if (id == AppConfig.MY_FOLLOWERS_ORG_ID) {
					// Followers come back as Employee records, so each one is wrapped as a
					// non-department node to match the other branches.
					List<OrgStructNode> nodeList = new ArrayList<>();
					List<Employee> employeeList = FriendsBiz
							.retrieveFollowersOther(App.getCurrentUser()
									.getId());
					for (Employee employee : employeeList) {
						nodeList.add(new OrgStructNode(false, employee));
					}
					return nodeList;

				} else {

					return WeiboBiz.retrieveContacts(id);
				}
			}

			@Override
			protected void onExecuteSucceeded(List<OrgStructNode> result) {
				// Only people are kept: department nodes and the current user are skipped, and
				// each StructUser holds just a User built from the id. Setting a non-null list
				// marks the unit as loaded, so the next click toggles it without another request.
				List<StructUser> structUserList = new ArrayList<>();

				for (OrgStructNode node : result) {
					if (!node.isDepartment() && node.getEmployee().getId() != App.getCurrentUser().getId()) {
						StructUser user = new StructUser();
						user.setUser(new User(node.getEmployee().getId()));
						structUserList.add(user);
					}
				}

				struct.setUserList(structUserList);
				struct.setSelected(true);
				adapter.notifyDataSetChanged();
			}

		};
		getOrgMembersTask.execute();
	}

	/**
	 * 获取机构
	 * 
	 * @param struct
	 */
	private void getStructs(final Struct struct) {
		getStructTask = new BizDataAsyncTask<Node>(waitingView) {

			@Override
			protected Node doExecute() throws ZYException, BizFailure {
				return OrgStructBiz.find(struct == null ? null : struct
						.getJid(), type, true);
			}

			@Override
			protected void onExecuteSucceeded(Node result) {

				// A unit with child units opens a new instance of this fragment listing those
				// children, and the unit itself is not ticked here.
				if (result.getStructList().size() > 0) {
					ArrayList<BaseModel> baseModelList = new ArrayList<>();
					baseModelList.addAll(result.getStructList());
					Bundle bundle = new Bundle();
					bundle.putString("find_type", type);
					bundle.putSerializable("struct", struct);
					bundle.putSerializable("struct_list", baseModelList);
					if (getActivity() == null) {
						return;
					}
					((MassSendStuctActivity) getActivity())
							.showNextFragment(bundle,
									new MassSendStructFragment());
				} else {
					// A unit without child units takes its users straight from the result and is
					// ticked.
					struct.setUserList(result.getUserList());
					struct.setSelected(true);
					adapter.notifyDataSetChanged();
				}
			}

		};
		getStructTask.execute();
	}

	/**
	 * Builds the list to send. Every unit in the shown list gets the current type, and each
	 * selected unit has its user list cleared before it is returned. These are the same objects
	 * the adapter shows, so afterwards their counts are hidden and a later tick reloads their
	 * users.
	 */
	public ArrayList<Struct> genSelectedStructList() {
		ArrayList<Struct> structList = new ArrayList<>();
		for (BaseModel baseModel : baseModeList) {
			Struct struct = (Struct) baseModel;
			struct.setType(type);
			if (struct.isSelected()) {
				struct.setUserList(null);
				structList.add(struct);
			}
		}
		return structList;
	}

	public class NodeAdapter extends ZYAdapter {

		public NodeAdapter(List<BaseModel> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 vh = null;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.item_mass_send_struct, null);
				vh = new ViewHolder1();
				vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				vh.ivMark = (ImageView) convertView
						.findViewById(R.id.iv_selected_mark);
				vh.tvInitedCount = (TextView) convertView.findViewById(R.id.tv_inited_count);
				convertView.setTag(R.id.vh1, vh);
			} else {
				vh = (ViewHolder1) convertView.getTag(R.id.vh1);
			}
			Struct struct = (Struct) baseModeList.get(position);
			vh.tvName.setText(struct.getName());
			if (struct.isSelected()) {
				vh.ivMark.setVisibility(View.VISIBLE);
			} else {
				vh.ivMark.setVisibility(View.GONE);
			}
			
			// init 信息     如果UserList为null，代表暂未加载，不显示count
			List<StructUser> userList = struct.getUserList();
			if(userList == null) {
				vh.tvInitedCount.setVisibility(View.GONE);
			}else {
				vh.tvInitedCount.setVisibility(View.VISIBLE);
				vh.tvInitedCount.setText(context.getString(R.string.login_count, userList.size()));
			}
			
			convertView.setTag(R.id.cli1, struct);
			convertView.setOnClickListener(structSelectListener);
			return convertView;
		}

		/**
		 * There are three cases: a ticked unit is unticked; an unticked unit whose users are
		 * already loaded is ticked; otherwise the users are fetched first, and the task's success
		 * callback ticks the unit.
		 */
		private OnClickListener structSelectListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Struct struct = (Struct) v.getTag(R.id.cli1);
				if (struct.isSelected()) {
					struct.setSelected(false);
					adapter.notifyDataSetChanged();
				} else {
					if (struct.getUserList() != null) {
						struct.setSelected(true);
						adapter.notifyDataSetChanged();
					} else {
						if (struct.isOrg()) {

							// 查找某机构下的用户信息
							getOrgMembers(struct);
						} else {

							// 查找下级机构信息
							getStructs(struct);
						}
					}
				}
			}
		};

		private class ViewHolder1 {
			private TextView tvName;
			private TextView tvInitedCount;
			private ImageView ivMark;
		}
	}

}
