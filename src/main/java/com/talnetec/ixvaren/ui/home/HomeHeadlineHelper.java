/*
 * Shows a header banner of headlines. It is sized from the screen width, loads headlines from the
 * server in the background, replaces the local headline cache with them, and then fills the
 * banner. Tapping an item opens its link in a web page. newsList is shared by the load task and
 * the click handler, so banner positions match its indexes.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.widget.LinearLayout;

import cn.ixvaren.android.view.banner.FlyBanner;
import cn.ixvaren.android.view.banner.adapter.BaseFlyBannerAdaper;
import cn.ixvaren.android.view.banner.adapter.impl.FlyBannerAdapter;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.HeadlineDao;
import com.talnetec.ixvaren.model.Headline;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeHeadlineHelper {

	private Context context;
	private FlyBanner fbHeaderLine;
	private List<Headline> newsList = new ArrayList<Headline>();
	
	public HomeHeadlineHelper(BaseFragment fragment) {
		this.context = fragment.getActivity();

		this.fbHeaderLine = (FlyBanner) fragment.findViewById(R.id.fb_headerline);
		// Integer math on a third of the screen width: 1080 px wide gives a 360 px tall banner.
		int headerLineHight = App.getScreenWidth() * 1/3;
		fbHeaderLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerLineHight));
        fbHeaderLine.setFocusable(true);
        fbHeaderLine.setFocusableInTouchMode(true);
        fbHeaderLine.requestFocus();
	}

	public void setup() {
		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				HeadlineDao headlineDao = HeadlineDao.getInstance();
				
				// If getHeadlineInHome then throws, newsList keeps these cached headlines, and
				// onPostExecute still shows them.
				newsList = headlineDao.getHeadlineList();
				newsList = UserBiz.getHeadlineInHome(0);				
				// The cache is cleared only after the server returned, so a failed request leaves
				// it intact.
				headlineDao.clear();
				headlineDao.addHeadlineList(newsList);
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Built here rather than in onExecuteSucceeded, so the banner is filled on success
				// and on failure alike.
				setupHeaderlineView();
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
			}

		}.execute();
	}
	
	private void setupHeaderlineView() {
		
		List<BaseFlyBannerAdaper.ImageInfo> item = new ArrayList<BaseFlyBannerAdaper.ImageInfo>();
		for (int i = 0; i < newsList.size(); i++) {
			Headline headline = newsList.get(i);
			item.add(new BaseFlyBannerAdaper.ImageInfo(headline.getImageUrl(), headline.getTitle(), headline));
		}
		
		// With no headlines the banner is left without an adapter.
		if (item.size() == 0) {
			return;
		}
		
		fbHeaderLine.setup(new FlyBannerAdapter(context, item, R.drawable.default_attach_image) {

			@Override
			protected void onItemClick(int position) {
				// Items were built from newsList in the same order, so the position indexes it
				// directly.
				Headline headline = newsList.get(position);
				SCWebUtil.openWeb(context, headline.getUrl(), headline.getTitle());
			}

		});
	}

}
