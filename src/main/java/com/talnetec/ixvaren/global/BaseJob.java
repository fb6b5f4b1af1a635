/*
 * Base for in-app jobs: the constructor sets priority 1 and the group from groupId. The hooks are
 * empty, so subclasses only need to override onRun, and a throwing onRun is never retried.
 */
package com.talnetec.ixvaren.global;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * 应用内后台任务的父类:同一group的任务按加入顺序依次执行。
 * 任务持有DAO等对象,不做持久化;失败后不重跑。
 */
public abstract class BaseJob extends Job {

	private static final long serialVersionUID = 1L;

	protected String group;

	public BaseJob(String groupId) {
		super(new Params(1).groupBy(groupId));
		this.group = groupId;
	}

	@Override
	public void onAdded() {
	}

	@Override
	public void onRun() throws Throwable {
	}

	@Override
	protected void onCancel() {
	}

	@Override
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		return false;
	}
}
