/*
 * Wraps either an employee or a department in an organization-structure list, with a flag saying
 * which. Each constructor sets the flag and one of the two objects, leaving the other null.
 */
package com.talnetec.ixvaren.model;

public class OrgStructNode extends BaseModel {

	private boolean mIsDepartment;
	private Employee mEmployee;
	private Department mDepartment;

	public OrgStructNode(boolean isDepartment, Employee employee) {
		super();
		this.mIsDepartment = isDepartment;
		this.mEmployee = employee;
	}
	
	public OrgStructNode(boolean isDepartment, Department department) {
		super();
		this.mIsDepartment = isDepartment;
		this.mDepartment = department;
	}
	

	public Employee getEmployee() {
		return mEmployee;
	}

	public void setEmployee(Employee employee) {
		this.mEmployee = employee;
	}

	public Department getDepartment() {
		return mDepartment;
	}

	public boolean isDepartment() {
		return mIsDepartment;
	}

	/**
	 * Changes only the flag; the Department overload below sets the object but leaves the flag
	 * alone.
	 */
	public void setDepartment(boolean isDepartment) {
		this.mIsDepartment = isDepartment;
	}

	public void setDepartment(Department department) {
		this.mDepartment = department;
	}
}
