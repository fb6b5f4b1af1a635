/*
 * Gson fills the three lists from the user_list, serving_list and app_list keys of the reply. The
 * getters return the lists themselves, so callers share them with this object.
 */
package com.talnetec.ixvaren.ui.message.search.model;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.ZyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the global search: the users, servings and apps that match the keyword. A kind the
 * reply leaves out stays an empty list.
 */
public class SearchResult {
    @SerializedName("user_list")
    private List<User> userList = new ArrayList<User>();

    @SerializedName("serving_list")
    private List<Serving> servingList = new ArrayList<Serving>();

    @SerializedName("app_list")
    private List<ZyApp> appList = new ArrayList<ZyApp>();

    public List<User> getUserList() {
        return userList;
    }

    public List<Serving> getServingList() {
        return servingList;
    }

    public List<ZyApp> getAppList() {
        return appList;
    }

    /**
     * True when none of the three kinds has a match.
     */
    public boolean isEmptey() {
        // Needs all three lists to be empty. For example, one matching user with no servings or
        // apps gives false.
        return userList.isEmpty() && servingList.isEmpty() && appList.isEmpty();
    }
}
