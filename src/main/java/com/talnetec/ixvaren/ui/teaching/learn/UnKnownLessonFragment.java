/*
 * Fallback lesson page for browse modes that have no viewer: it offers a single download button
 * that opens the lesson file through the cloud-disk download URL built from the lesson key.
 */
package com.talnetec.ixvaren.ui.teaching.learn;

import android.view.View;
import android.widget.ImageView;

import cn.ixvaren.android.view.loadingview.impl.LoadingView;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.util.LessonFileUtil;

/**
 * 未知播放类型
 * 
 */
public class UnKnownLessonFragment extends BaseLearnLessonFragment {

	private ImageView ivLessonFileDownload;

	@Override
	protected LoadingView getPromptView() {
		return (LoadingView) findViewById(R.id.nf_prompt_view);
	}

	@Override
	protected void initViewAndData() {
		ivLessonFileDownload = (ImageView) findViewById(R.id.iv_lesson_file_download);
		ivLessonFileDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same URL the activity's header menu builds, so both download paths open the same
				// file.
				String browseUrl = AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL
						+ "?sk=" + lesson.getKey();
				LessonFileUtil.openLessonFile(getActivity(), browseUrl, lesson);
			}
		});
	}

	@Override
	protected void onPostPrepareLessonData() {
	}

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_learning_unknown;
	}

}
