/*
 * Wraps the FriendshipsApi module: following and unfollowing a user, and listing whom a user
 * follows and who follows them. Every request is scoped to AppConfig.OFFICIAL_ORG_ID. The paged
 * list calls decode Gson models and hand them back as BaseModel lists. The other list calls copy
 * fields from each FollowedUser or FollowerUser into an Employee, which some of them wrap in an
 * OrgStructNode.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.FollowedUser;
import com.talnetec.ixvaren.model.FollowerUser;
import com.talnetec.ixvaren.model.OrgStructNode;

import java.util.ArrayList;
import java.util.List;

public class FriendsBiz extends BaseBiz {

    private static final String MODULE_FRIENDSHIPS = "FriendshipsApi";

    public static String follow(int userId) throws BizFailure, ZYException {

        // The is_followed field of the response is returned as a string. If the field is absent,
        // get returns null and getAsString throws NullPointerException.
        return request(MODULE_FRIENDSHIPS, "create",
            "user_id", userId,
            "company_id", AppConfig.OFFICIAL_ORG_ID
        ).getAsJsonObject().get("is_followed").getAsString();
    }

    public static String unfollow(int userId) throws BizFailure, ZYException {
        // Same shape as follow, against destroy.
        return request(MODULE_FRIENDSHIPS, "destroy",
            "user_id", userId,
            "company_id", AppConfig.OFFICIAL_ORG_ID
        ).getAsJsonObject().get("is_followed").getAsString();
    }

    public static List<BaseModel> retrieveFollowings(int userId, int maxId)
        throws BizFailure, ZYException {
        // maxId is the paging anchor chosen by the caller, and each page holds DEFAULT_PAGE_COUNT
        // entries.
        JsonElement element = request(MODULE_FRIENDSHIPS, "following",
            "company_id", AppConfig.OFFICIAL_ORG_ID,
            "user_id", userId,
            "max_id", maxId,
            "count", DEFAULT_PAGE_COUNT
        );

        List<BaseModel> list = new ArrayList<BaseModel>();
        // The decoded users are copied into a List<BaseModel> because generic lists are invariant.
        List<FollowedUser> followedUsers = new GsonBuilder().serializeNulls().create()
            .fromJson(element, new TypeToken<List<FollowedUser>>() {
            }.getType());
        list.addAll(followedUsers);

        return list;
    }

    public static List<OrgStructNode> retrieveFollowedUsers(int userId, boolean isAll) throws
        BizFailure, ZYException {

        JsonElement element;

        // With isAll, Integer.MAX_VALUE (2147483647) entries are asked for in one request,
        // otherwise DEFAULT_PAGE_COUNT. Both requests start at max_id 0.
        if (isAll) {
            element = request(MODULE_FRIENDSHIPS, "following",
                "company_id", AppConfig.OFFICIAL_ORG_ID,
                "user_id", userId,
                "max_id", 0,
                "count", Integer.MAX_VALUE
            );
        } else {
            element = request(MODULE_FRIENDSHIPS, "following",
                "company_id", AppConfig.OFFICIAL_ORG_ID,
                "user_id", userId,
                "max_id", 0,
                "count", DEFAULT_PAGE_COUNT
            );
        }

        List<OrgStructNode> nodes = new ArrayList<OrgStructNode>();
        List<FollowedUser> followedUsers = new GsonBuilder().serializeNulls().create()
            .fromJson(element, new TypeToken<List<FollowedUser>>() {
            }.getType());

        // Each followed user becomes an Employee with id, code, name, face, pinyin and sex,
        // wrapped in an OrgStructNode whose first argument is false.
        for (FollowedUser oneFollowedUser : followedUsers) {
            Employee employee = new Employee();
            employee.setId(oneFollowedUser.getUserId());
            employee.setCode(oneFollowedUser.getCode());
            employee.setId(oneFollowedUser.getUserId());
            employee.setName(oneFollowedUser.getUserName());
            employee.setFace(oneFollowedUser.getUserFace());
            employee.setUnamePy(oneFollowedUser.getPy());
            employee.setSex(oneFollowedUser.getSex());
            nodes.add(new OrgStructNode(false, employee));
        }

        return nodes;
    }


    public static List<BaseModel> retrieveFollowers(int userId, int maxId)
        throws BizFailure, ZYException {
        // Same paging as retrieveFollowings, but against followers and decoded as FollowerUser.
        JsonElement element = request(MODULE_FRIENDSHIPS, "followers",
            "company_id", AppConfig.OFFICIAL_ORG_ID,
            "user_id", userId,
            "max_id", maxId,
            "count", DEFAULT_PAGE_COUNT
        );

        List<BaseModel> list = new ArrayList<BaseModel>();
        List<FollowerUser> followerUsers = new GsonBuilder().serializeNulls().create()
            .fromJson(element, new TypeToken<List<FollowerUser>>() {
            }.getType());
        list.addAll(followerUsers);

        return list;
    }

    public static List<Employee> retrieveFollowersOther(int userId)
        throws BizFailure, ZYException {
        // Asks for all followers in one request, with max_id 0 and count Integer.MAX_VALUE, and
        // returns bare Employee objects without OrgStructNode.
        JsonElement element = request(MODULE_FRIENDSHIPS, "followers",
            "company_id", AppConfig.OFFICIAL_ORG_ID,
            "user_id", userId,
            "max_id", 0,
            "count", Integer.MAX_VALUE
        );

        List<FollowerUser> followedUsersJson = new GsonBuilder().serializeNulls().create()
            .fromJson(element, new TypeToken<List<FollowerUser>>() {
            }.getType());

        List<Employee> employees = new ArrayList<Employee>();

        for (FollowerUser oneFollowerUser : followedUsersJson) {
            Employee employee = new Employee();
            employee.setId(oneFollowerUser.getUserId());
            employee.setCode(oneFollowerUser.getCode());
            employee.setName(oneFollowerUser.getUserName());
            employee.setFace(oneFollowerUser.getUserFace());
            employee.setUnamePy(oneFollowerUser.getPy());
            employee.setSex(oneFollowerUser.getSex());
            employees.add(employee);
        }
        return employees;
    }

    public static List<OrgStructNode> retrieveFollowers(int userId)
        throws BizFailure, ZYException {
        // No count parameter is sent here, unlike the other list calls in this class.
        JsonElement element = request(MODULE_FRIENDSHIPS, "followers",
            "company_id", AppConfig.OFFICIAL_ORG_ID,
            "user_id", userId,
            "max_id", 0
        );

        List<OrgStructNode> employees = new ArrayList<OrgStructNode>();
        // Followers are decoded as FollowedUser here, and their code is not copied into the
        // Employee.
        List<FollowedUser> followedUsersJson = new GsonBuilder().serializeNulls().create()
            .fromJson(element, new TypeToken<List<FollowedUser>>() {
            }.getType());
        for (FollowedUser oneFollowedUser : followedUsersJson) {
            Employee employee = new Employee();
            employee.setId(oneFollowedUser.getUserId());
            employee.setName(oneFollowedUser.getUserName());
            employee.setFace(oneFollowedUser.getUserFace());
            employee.setUnamePy(oneFollowedUser.getPy());
            employee.setSex(oneFollowedUser.getSex());
            employees.add(new OrgStructNode(false, employee));
        }
        return employees;
    }


}
