/*
 * Describes one row of a contacts search menu and builds that menu. A row holds icon and name
 * resource ids, a literal name, a view id, a key string and a background drawable.
 * getCategoryListGroup reads the current user from App and returns one group. That group holds the
 * three fixed student and teacher searches, then a follow-and-group row with a null key. Unless
 * noExtra is set, it adds one more row chosen by user type. The last row of the group gets a
 * different background from the rest.
 */
package com.talnetec.ixvaren.ui.contacts.model;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsSearchCategory {
    /**
     * Key values for a category; getCategoryListGroup uses only FIND_STU_BY_CLASS,
     * FIND_TEA_BY_DEPT, FIND_TEA_BY_COLLEGE, MY_CLASSMATES and My_COLLEAGUE.
     */
    public static final String FIND_STU_BY_CLASS = "student_class";
    public static final String FIND_STU_BY_COURSE = "student_course";
    public static final String FIND_TEA_BY_COLLEGE = "G0200000";
    public static final String FIND_TEA_BY_DEPT = "G0100000";
    public static final String My_COLLEAGUE = "my_partners";
    public static final String MY_CLASSMATES = "my_classmates";
    public static final String MY_ROOMMATES = "my_roommates";
    public static final String MY_FELLOWS = "my_fellows";
    public static final String MY_TEACHERS = "my_teachers";
    private int iconId;
    private int nameId;
    private int itemViewId;
    private String key;
    private String name;
    /**
     * Default background for every row; getCategoryListGroup replaces it on the last row only.
     */
    private int itemBgId = R.drawable.user_item_bg_with_bottom_line_130_selector;

    public ContactsSearchCategory() {

    }

    /**
     * Resource-id form used by getCategoryListGroup; name stays null, so only nameId carries text.
     */
    public ContactsSearchCategory(int iconId, int nameId, int itemViewId, String key) {
        this.iconId = iconId;
        this.nameId = nameId;
        this.itemViewId = itemViewId;
        this.key = key;
    }

    /**
     * Literal-text form; iconId and nameId stay 0.
     */
    public ContactsSearchCategory(String name, int itemViewId, String key) {
        this.name = name;
        this.itemViewId = itemViewId;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNameId() {
        return nameId;
    }

    public void setNameId(int nameId) {
        this.nameId = nameId;
    }

    public int getItemViewId() {
        return itemViewId;
    }

    public void setItemViewId(int itemViewId) {
        this.itemViewId = itemViewId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public int getItemBgId() {
        return itemBgId;
    }

    public void setItemBgId(int itemBgId) {
        this.itemBgId = itemBgId;
    }

    public static List<List<ContactsSearchCategory>> getCategoryListGroup() {
        return getCategoryListGroup(false);
    }

    /**
     * With noExtra true the group has exactly four rows; otherwise user types 1, 2 and 7 get a
     * fifth row.
     */
    public static List<List<ContactsSearchCategory>> getCategoryListGroup(boolean noExtra) {
        List<List<ContactsSearchCategory>> categoryListMainInfo = new ArrayList<>();
        List<ContactsSearchCategory> categoryList = new ArrayList<>();
        categoryList.clear();
        categoryList.add(new ContactsSearchCategory(
                R.drawable.icon_search_category_class, R.string.find_stu_by_class, R.id.item_find_stu_by_class, FIND_STU_BY_CLASS));

        categoryList.add(new ContactsSearchCategory(
                R.drawable.icon_search_category_dept, R.string.find_tec_by_dept, R.id.item_find_tec_by_dept, FIND_TEA_BY_DEPT));

        categoryList.add(new ContactsSearchCategory(
                R.drawable.icon_search_category_colleague, R.string.find_tec_by_college, R.id.item_find_tec_by_college, FIND_TEA_BY_COLLEGE));

        if (App.getCurrentUser().hasMoreSearchCategory() && !noExtra) {
            categoryList.add(new ContactsSearchCategory(
                    R.drawable.icon_search_category_follow, R.string.find_from_follow_and_group, R.id.item_find_from_follow_and_group, null));
        } else {
            categoryList.add(new ContactsSearchCategory(
                    R.drawable.icon_search_category_follow, R.string.find_from_follow_and_group, R.id.item_find_from_follow_and_group, null));
        }

        if (!noExtra) {
            // Types 2 and 7 get the classmates search and type 1 the colleague search; any other
            // type gets no extra row.
            switch (App.getCurrentUser().getUserType()) {
                case 2:
                case 7:
                    categoryList.add(new ContactsSearchCategory(
                            R.drawable.icon_search_category_classmate, R.string.find_from_same_class, R.id.item_find_from_same_class, MY_CLASSMATES));
                    break;
                case 1:
                    categoryList.add(new ContactsSearchCategory(
                            R.drawable.icon_search_category_classmate, R.string.find_from_my_colleague, R.id.item_find_from_my_colleague, My_COLLEAGUE));
                    break;
            }
        }

        // At least four rows exist by now, so this index is always valid. For user type 1 with
        // noExtra false, the colleague row at index 4 gets common_item_selector while rows 0 to 3
        // keep the bottom-line background.
        categoryList.get(categoryList.size() - 1).setItemBgId(R.drawable.common_item_selector);
        categoryListMainInfo.add(categoryList);
        return categoryListMainInfo;
    }
}
