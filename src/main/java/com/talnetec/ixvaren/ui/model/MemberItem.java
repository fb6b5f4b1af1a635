/*
 * Holds one row of a member list, which is either a category header carrying a name or an employee
 * entry. A selection flag goes with each row. equals() compares by kind: category names for
 * headers, Employee equality for employees, and the employee id for a User.
 */
package com.talnetec.ixvaren.ui.model;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.User;

/**
 * 联系人VO
 */
public class MemberItem extends BaseModel {
    private static final long serialVersionUID = 1L;
    /**
     * 是否为选中
     */
    private boolean isSelected = false;

    /**
     * <p>
     * true: 代表此Item为一个category.
     * </p>
     */
    private boolean isCategory;

    /**
     * Only set by the category constructor or setter; null on employee rows.
     */
    private String categoryName;


    /**
     * Null on category rows, so employee-based comparisons must not run on them.
     */
    private Employee employee;

    public MemberItem() {

    }

    public MemberItem(Employee employee) {
        super();
        this.employee = employee;
    }

    /**
     * Marks the item as a category; its employee stays null.
     */
    public MemberItem(String categoryName) {
        this.categoryName = categoryName;
        this.isCategory = true;

    }


    public boolean isCategory() {
        return isCategory;
    }

    public void setCategory(boolean isCategory) {
        this.isCategory = isCategory;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }



    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    /**
     * A header never equals an employee row. Two headers need a non-null name on this item, and
     * two employee rows need a non-null employee.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof MemberItem) {

            MemberItem another = (MemberItem) obj;

            if (this.isCategory && another.isCategory) {// category

                return this.getCategoryName().equals(another.getCategoryName());

            } else if (!this.isCategory && !another.isCategory) {
                return this.getEmployee().equals(another.getEmployee());

            } else {
                return false;
            }
        } else if (obj instanceof User) {
            User another = (User) obj;
            // A header is never equal to a User. An employee row matches when the ids agree, so an
            // employee with id 42 equals a User with id 42.
            return this.isCategory ? false : another.getId() == getEmployee().getId();
        }
        return false;
    }


}
