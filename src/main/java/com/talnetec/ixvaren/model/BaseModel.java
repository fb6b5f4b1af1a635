package com.talnetec.ixvaren.model;

import java.io.Serializable;

/**
 * 所有服务端实体数据的父类,实现了{@link Serializable} 及{@link Comparable}接口
 * 
 */
public class BaseModel implements Serializable, Comparable<BaseModel> {
	private static final long serialVersionUID = 1L;

	/**
	 * 默认的{@link #compareTo(BaseModel)} 方法内部调用的方法。
	 * 你可以不用覆盖{@link #compareTo(BaseModel)} 方法，
	 * 只需要覆盖该方法即可。
	 */
	protected int getCompareVal(BaseModel other) {
		return 0;
	}

	@Override
	public int compareTo(BaseModel another) {
		return getCompareVal(another);
	}

}
