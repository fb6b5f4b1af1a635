/*
 * Removes users whose code equals "administrator", either from the list itself or while joining
 * the remaining names into a comma-separated buffer.
 */
package com.talnetec.ixvaren.util;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.model.TUser;

import java.util.Iterator;
import java.util.List;

public class AdminFilter {

    /**
     * Matches are removed in place through the iterator, which avoids
     * ConcurrentModificationException; the caller's list is changed and the same instance is
     * returned, so the list must support remove.
     */
    public static List<TUser> getFilteredAdminTUsers(List<TUser> users){
        Iterator<TUser> it = users.iterator();
        while (it.hasNext()) {
            TUser teacher = it.next();
            if ("administrator".equals(teacher.getCode())) {
                it.remove();
            }
        }

        return users;
    }

    public static List<? extends BaseModel> getFilterAdminBaseModels(List<BaseModel> users){
        Iterator<BaseModel> it = users.iterator();
        while (it.hasNext()) {
            // Every element must be a TUser, otherwise this cast throws ClassCastException.
            TUser teacher = (TUser) it.next();
            if ("administrator".equals(teacher.getCode())) {
                it.remove();
            }
        }

        return users;
    }

    /**
     * The input list is left unchanged; for users A (administrator), B and C the result is "B,C",
     * and an empty buffer comes back when none remain.
     */
    public static StringBuffer getFilteredAdminTUserName(List<TUser> users){
        StringBuffer receivers = new StringBuffer();

        for (int i = 0; i < users.size(); i++) {
            TUser user = users.get(i);
            if (!"administrator".equals(user.getCode())) {
                if (receivers.length() > 0) {
                    receivers.append(",");
                }

                receivers.append(user.getName());
            }
        }

        return receivers;
    }


}
