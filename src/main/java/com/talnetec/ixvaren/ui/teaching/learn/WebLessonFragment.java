/*
 * Loads a web lesson's browse URL into the inherited web view; a type 3 lesson with an xls or xlsx
 * extension gets the course id appended directly to the URL.
 */
package com.talnetec.ixvaren.ui.teaching.learn;

import com.talnetec.ixvaren.App;

public class WebLessonFragment extends BaseWebLessonFragment {

	private static final String TAG = "WEB_LESSON";

	@Override
	protected void onPostPrepareLessonData() {
		String browseUrl;
		if (lesson.getType() == 3	&& (lesson.getExtension().equals("xls")||lesson.getExtension().equals("xlsx"))) {
			browseUrl = lesson.getBrowseUrl() + course.getId();
		} else {
			browseUrl = lesson.getBrowseUrl();
		}
		 App.Logger.e(TAG, browseUrl);
		webView.loadUrl(browseUrl);
	}

}
