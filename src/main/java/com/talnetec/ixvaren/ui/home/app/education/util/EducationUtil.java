/*
 * Gates entry into the education screens on an education-system token being cached locally. With
 * no token it logs in on a background task, stores the token and its expiry, and only then starts
 * the requested activity; with a token it starts the activity at once. The check tests only
 * whether a token is stored, not the saved expiry time.
 */
package com.talnetec.ixvaren.ui.home.app.education.util;

import android.content.Context;
import android.content.Intent;

import cn.ixvaren.android.utils.aes.AesUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.education.biz.AuthBiz;
import com.talnetec.ixvaren.ui.home.app.education.biz.NoticeBiz;
import com.talnetec.ixvaren.ui.home.app.education.model.LoginInfo;

public class EducationUtil {
	public static void enterEducation(final Context context, final Intent intent) {
		// 如果教务系统的token尚未获取，则需要先登录
		if (AppLocalCache.getEducationToken() == null) {
			// A loading view is available only when the context is a BaseActivity; any other
			// context passes null and runs the login without one.
			SimpleLoadingView simpleLoadingView = null;
			if (context instanceof BaseActivity) {
				simpleLoadingView = ((BaseActivity) context)
						.getSimpleLoadingView();
			}
			new BizDataAsyncTask<LoginInfo>(simpleLoadingView) {

				@Override
				protected LoginInfo doExecute() throws ZYException, BizFailure {
					// Logs in with the current user's code and the locally cached password,
					// encrypted by AesUtil before it is passed on.
					return AuthBiz.login(App.getCurrentUser().getCode(), AesUtil.encrypt(AppLocalCache.getPassword()));
				}

				@Override
				protected void onExecuteSucceeded(LoginInfo data) {
					AppLocalCache.saveEducationToken(data.getToken());
					// Expiry is stored as epoch milliseconds: a 30-minute lifetime gives now +
					// 60000 × 30 = now + 1,800,000 ms.
					AppLocalCache.saveEducationExpireTime(System
							.currentTimeMillis()
							+ 60000 * data.getTokenExpireMinutes());
					context.startActivity(intent);
				}

			}.execute();
		} else {
			context.startActivity(intent);
		}
	}

	private static void test() {
		new BizDataAsyncTask<Void>() {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				NoticeBiz.getNoticeList();
				NoticeBiz.getNoticeDetail(62);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void data) {
			}

		}.execute();
	}
}
