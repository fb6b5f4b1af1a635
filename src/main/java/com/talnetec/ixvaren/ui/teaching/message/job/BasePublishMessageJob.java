/*
 * Base for message-publishing jobs; only passes a group id to BaseJob.
 */
package com.talnetec.ixvaren.ui.teaching.message.job;

import com.talnetec.ixvaren.global.BaseJob;

public class BasePublishMessageJob extends BaseJob {
	public BasePublishMessageJob(String groupId) {
		super(groupId);
	}
}
