/*
 * Loads the rows for one level of a recipient picker: organization or structure entries to drill
 * into, or the people in one of them grouped under category headers. doRefreshNew picks a source
 * from isOrg and jid. With isOrg and no jid it lists organizations plus a followers entry; with
 * isOrg and a jid it loads employees for that organization id; without isOrg it asks OrgStructBiz
 * for a node and shows its child structures or its users. The first time people are shown, the
 * fragment's py action bar is initialized, and every later successful refresh after that asks the
 * fragment to update it.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.api.biz.OrgStructBiz;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.local.data.ContactDao;
import com.talnetec.ixvaren.local.data.FollowedUserDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.Node;
import com.talnetec.ixvaren.model.OrgStructNode;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.model.StructUser;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.message.fragment.NodeFragment;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OrgStructListView extends BaseListView {
    /**
     * Passed together with jid to OrgStructBiz.find, and used only when isOrg is false.
     */
    private String type;
    /**
     * With isOrg true, null means list all organizations; otherwise it must parse as an integer
     * organization id. With isOrg false, it is the node key for OrgStructBiz.find.
     */
    private String jid;
    /**
     * Chooses between the organization/employee branch and the structure-node branch of
     * doRefreshNew.
     */
    private boolean isOrg;

    /**
     * Set once initPyActionBar has run and never cleared here, so the py action bar is initialized
     * at most once per view.
     */
    private boolean pyHasInited;
    /**
     * May be null; then the py action bar is never initialized and pyHasInited stays false, so
     * onRefreshSucceed never touches the fragment.
     */
    private NodeFragment fragment;

    public OrgStructListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> list, int oldDataSize) {
        super.onRefreshSucceed(list, oldDataSize);

        // Guarded by pyHasInited, which is only set when fragment was non-null, so this call
        // cannot reach a null fragment.
        if (pyHasInited)
            fragment.updatePyActionModule();

        // 在CreateMessageActivity中， 默认显示全选
        if (list.size() > 0 && list.get(0) instanceof MemberItem && getContext() instanceof CreateMessageActivity) {
            ((CreateMessageActivity) getContext()).showAllSelectView();
        }
    }

    @Override
    protected boolean isSupplyLoadMoreEnable() {
        // The whole level is returned by a single refresh, so no paging is offered.
        return false;
    }

    @Override
    protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
        List<BaseModel> modelList = new ArrayList<>();

        if (isOrg) { // 只显示所有组织，或group下的所有人
            if (jid == null) { // 显示所有组织
                List<BaseModel> orgList = OrganizationBiz.retrieveOrganizations();
                List<Struct> structList = new ArrayList<>();
                for (BaseModel model : orgList) {
                    Organization organization = (Organization) model;
                    // The official organization is shown under the "my followed" label instead of
                    // its own short name.
                    if (organization.getId() == AppConfig.OFFICIAL_ORG_ID) {
                        organization.setShortName(getContext().getString(R.string.my_followed));
                    }
                    
                    // Each organization becomes a drillable Struct whose id is the organization id
                    // as text, the form that the member branch parses back with Integer.valueOf.
                    structList.add(new Struct(organization.getId() + "", organization.getShortName(), true));
                }

                // The followers entry is then inserted at index min(1, size): orgs [A, B] become
                // [A, followers, B], and an empty list becomes just [followers].
                modelList.addAll(structList);
                // 把与我相关添加到第二个位置
                modelList.add(Math.min(1, modelList.size()), new Struct(AppConfig.MY_FOLLOWERS_ORG_ID + "", getContext().getString(R.string.my_follower), true));
            } else {
                //显示group下的所有人
                if (fragment != null && !pyHasInited) {
                    // Done before the members load, so the bar is marked initialized even if a
                    // load below throws.
                    fragment.initPyActionBar();
                    pyHasInited = true;
                }

                List<Employee> employeeList;
                // A jid that is not numeric makes Integer.valueOf throw NumberFormatException.
                int orgId = Integer.valueOf(jid);
                int currentUserId = App.getCurrentUser().getId();
                // Three sources: the official id fetches followed users and refreshes the
                // FollowedUserDao cache; MY_FOLLOWERS_ORG_ID fetches followers with no caching;
                // any other id loads that organization's contacts through the ContactDao cache,
                // keyed by current user and org.
                if (orgId == AppConfig.OFFICIAL_ORG_ID) { // 我的关注
                    List<OrgStructNode> orgStructNodeList = FriendsBiz.retrieveFollowedUsers(currentUserId, true);
                    FollowedUserDao followedUserDao = FollowedUserDao.getInstance();
                    followedUserDao.updateFollowedUserCache(orgStructNodeList);
                    // The list shown is read back from the DAO after the cache update, not
                    // converted from the server result.
                    employeeList = followedUserDao.getEmployeeList();
                } else { // 与我相关
                    if (orgId == AppConfig.MY_FOLLOWERS_ORG_ID) {
                        employeeList = FriendsBiz.retrieveFollowersOther(App.getCurrentUser().getId());
                    } else {
                        List<OrgStructNode> myContactList = WeiboBiz.retrieveContacts(orgId);
                        ContactDao contactDao = ContactDao.getInstance();
                        contactDao.updateContactsCache(myContactList, currentUserId, orgId);
                        employeeList = contactDao.getEmployeeList(currentUserId, orgId);
                    }
                }

                // 移除当前登录用户， 以及群已有成员。
                if (getContext() instanceof CreateMessageActivity) {
                    List<User> plExistedUserList =
                            ((CreateMessageActivity) getContext()).getPlExistedUserList();
                    // Removal goes through the iterator because removing from the list inside a
                    // for-each loop would throw ConcurrentModificationException. Existing members
                    // are found by building a User from the employee id, so the match depends on
                    // User.equals.
                    Iterator<Employee> iterator = employeeList.iterator();
                    while (iterator.hasNext()) {
                        Employee employee = iterator.next();
                        if (employee.getId() == currentUserId) {
                            iterator.remove();
                        } else if (plExistedUserList.indexOf(new User(employee.getId())) != -1) {
                            iterator.remove();
                        }
                    }
                }

                modelList.addAll(genMemberItemList(employeeList));
            }

        } else { // 显示组织，部门与部门人员
            Node node = OrgStructBiz.find(jid, type, false);
            // Child structures win: a node with both substructures and users shows only the
            // structures, and a node with neither leaves the list empty.
            if (node.getStructList().size() > 0) { // 有子结构，那么显示这些子结构
                modelList.addAll(node.getStructList());
            } else if (node.getUserList().size() > 0) {// 显示子结构的人
                if (fragment != null && !pyHasInited) {
                    fragment.initPyActionBar();
                    pyHasInited = true;
                }

                List<StructUser> structUserList = node.getUserList();
                if (getContext() instanceof CreateMessageActivity) {
                    List<User> plExistedUserList = ((CreateMessageActivity) getContext()).getPlExistedUserList();
                    // Same filtering as the organization branch, but existing members are matched
                    // with the StructUser's own User object.
                    Iterator<StructUser> iterator = structUserList.iterator();
                    while (iterator.hasNext()) {
                        StructUser structUser = iterator.next();
                        if (structUser.getUser().getId() == App.getCurrentUser().getId()) {
                            iterator.remove();
                        } else if (plExistedUserList.indexOf(structUser.getUser()) != -1) {
                            iterator.remove();
                        }
                    }
                }

                List<Employee> employeeList = new ArrayList<>();
                for (StructUser structUser : structUserList) {
                    User user = structUser.getUser();
                    // Each Employee pairs the user with the StructUser's jid.
                    Employee employee = new Employee(user, structUser.getJid());
                    employeeList.add(employee);
                }
               modelList.addAll(genMemberItemList(employeeList));
            }
        }
        return modelList;
    }

    // 按分类分组，分类排序后每组前插入分类标题项
    private List<MemberItem> genMemberItemList(List<Employee> employeeList) {
        List<MemberItem> memberItemList = new ArrayList<>();
        // HashMap iteration order is undefined, so the sort below is what fixes the order of the
        // groups.
        Map<String, List<MemberItem>> categoryAndMemberItemsMap = new HashMap();

        for (Employee employee : employeeList) {
            String categoryString = employee.getCategoryString();
            if (categoryAndMemberItemsMap.containsKey(categoryString)) {
                categoryAndMemberItemsMap.get(categoryString).add(new MemberItem(employee));
            } else {
                categoryAndMemberItemsMap.put(categoryString, new ArrayList<>());
                categoryAndMemberItemsMap.get(categoryString).add(new MemberItem(employee));
            }
        }

        // Keys are copied into a typed list so Collections.sort can order them by natural String
        // order, which is case-sensitive.
        Object[] categories = categoryAndMemberItemsMap.keySet().toArray();
        ArrayList<String> alCategories = new ArrayList<>();
        for (Object o : categories) {
            alCategories.add((String) o);
        }

        Collections.sort(alCategories);

        for (String category : alCategories) {
            memberItemList.add(new MemberItem(category));
            memberItemList.addAll(categoryAndMemberItemsMap.get(category));
        }

        return memberItemList;
    }

    public boolean isOrg() {
        return isOrg;
    }

    public void setOrg(boolean isOrg) {
        this.isOrg = isOrg;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public NodeFragment getFragment() {
        return fragment;
    }

    /**
     * Must be set before the first refresh that shows people, or that refresh skips initializing
     * the py action bar.
     */
    public void setFragment(NodeFragment fragment) {
        this.fragment = fragment;
    }
}
