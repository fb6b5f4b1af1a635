/*
 * Lazily created singleton whose pollOnce fetches the terminal config with the current token and
 * passes it to TerminalConfigUtil.saveTerminalConfig, running on the config-polling queue.
 */
package com.talnetec.ixvaren.util.poll;

import com.path.android.jobqueue.JobManager;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.api.biz.TerminalBiz;
import com.talnetec.ixvaren.util.TerminalConfigUtil;

/**
 * 轮询配置信息：between startPoll and stopPoll, fetches the terminal config of the signed-in user
 * every AppLocalCache.getPollingInterval() ms on the config-polling job queue and saves it, so
 * feature switches made on the server reach a running app. A failed poll keeps the saved config.
 */
public class ConfigPollHelper extends BasePollHelper {

	private static ConfigPollHelper instance;

	private ConfigPollHelper() {
	}

	public static synchronized ConfigPollHelper getInstance() {
		if (instance == null) {
			instance = new ConfigPollHelper();
		}
		return instance;
	}

	@Override
	protected JobManager getJobManager() {
		return JobManagerHolder.getInstance().getConfigPollingJobManager();
	}

	@Override
	protected void pollOnce() throws Exception {
		// If getTerminalConfig throws, the method leaves before saving; BasePollHelper logs the
		// exception and still queues the next poll.
		TerminalConfigUtil.saveTerminalConfig(TerminalBiz.getTerminalConfig(App.getToken()));
	}
}
