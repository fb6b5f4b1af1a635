/*
 * Shows the news list for one channel taken from the "newsfeed_channel" argument. load first reads
 * the locally cached items for that channel. If there are any, they are shown at once, and
 * loadSilently then refetches the first page from the server, replaces the cache and refreshes the
 * shown list. Otherwise the first page is fetched, cached and shown directly. newsfeedList is the
 * one list the adapter displays, and both tasks and the event handler update it in place.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.os.Bundle;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.NewsfeedDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.newsfeed.View.NewsfeedEmptyView;
import com.talnetec.ixvaren.ui.newsfeed.biz.NewsfeedBiz1;
import com.talnetec.ixvaren.ui.newsfeed.event.ViewOrCommentNewsfeedEvent;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;
import com.talnetec.ixvaren.ui.newsfeed.model.NewsfeedChannel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewsfeedChannelFragment extends BaseFragment {
	
	private NewsfeedListView lv;
	/**
	 * Cleared and refilled rather than replaced, so calling notifyDataSetChanged on the existing
	 * adapter is enough to show new content.
	 */
	private List<BaseModel> newsfeedList = new ArrayList<BaseModel>();
	private NewsfeedChannel channel;
	private BizDataAsyncTask<List<BaseModel>> loadDataTask;
	private NewsfeedDao newsfeedDao;
	private BizDataAsyncTask<List<BaseModel>> loadDataSilentlyTask;
	private NewsfeedAdapter1 adapter;
    private LoadingView promptView;

    public NewsfeedChannelFragment() {
        newsfeedDao = NewsfeedDao.getInstance();
    }

    @Override
	protected int getContentViewID() {
		return R.layout.fragment_newsfeed_channel;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set under this key by NewsfeedChannelPagerAdapter.getItem; init and both tasks rely on
		// it being non-null.
		channel = 
				(NewsfeedChannel)getArguments().getSerializable("newsfeed_channel");
		init();
	}

	private void init() {
        promptView = (LoadingView) findViewById(R.id.prompt_view);
        // Reloading from the error state reruns the whole load, including the cache check.
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                load();
            }
        });
		lv = (NewsfeedListView)findViewById(R.id.lv);
		
		lv.setEmptyHeaderView(new NewsfeedEmptyView(getAct()));
		
		lv.setChannel(channel);
		
		load();
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}
	
	private void load() {
		loadDataTask = new BizDataAsyncTask<List<BaseModel>>() {
			
			// Written in doExecute and read in onExecuteSucceeded; it ends true only when the
			// shown data came from the cache and so still needs a server refresh.
			boolean needUpdateSilently = true;
			
			@Override
			protected void onPreExecute() {
                promptView.showForLoading();
			}

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				List<BaseModel> result = new ArrayList<BaseModel>();
				
				List<BaseModel> cachedNewsfeeds = newsfeedDao.getAllNewsfeeds(channel.getId());
				if (cachedNewsfeeds.size() != 0) {
					result.addAll(cachedNewsfeeds);
					needUpdateSilently = true;
				} else {
					// Fetches page 1 using the list's page size. The channel's cache is cleared
					// before the new items are stored, so no old items remain alongside them.
					List<BaseModel> serverNewsfeeds = NewsfeedBiz1.getNewsfeedListByChannel(channel.getId(), 1, lv.getPageCount());
					result.addAll(serverNewsfeeds);
					needUpdateSilently = false;
					newsfeedDao.deleteNewsfeeds(channel.getId());
					newsfeedDao.insertOrUpdateNewsfeeds(channel.getId(), serverNewsfeeds);
				}
				
				return result;
			}
			
			@Override
			protected void onExecuteSucceeded(List<BaseModel> data) {
				newsfeedList.clear();
				newsfeedList.addAll(data);
				
				// A new adapter is made on each successful load; loadSilently and the event
				// handler later notify this instance.
				adapter = new NewsfeedAdapter1(newsfeedList, getAct()) ;
				lv.setAdapter(adapter, false);
				
				if (needUpdateSilently)
					loadSilently();
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				// On failure the error prompt is shown, and its reload listener calls load again.
				if (success) {
					super.onPostExecute(success);
                    promptView.hide();
				} else {
                    promptView.showForError();
				}
			}
		};
		
		loadDataTask.execute(new Void[0]);
	}
	
	private void loadSilently() {
		loadDataSilentlyTask = new BizDataAsyncTask<List<BaseModel>>(true) {
			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				// This local list shadows the field; only onExecuteSucceeded copies it into the
				// field the adapter shows.
				List<BaseModel> newsfeedList = 
						NewsfeedBiz1.getNewsfeedListByChannel(channel.getId(), 1, lv.getPageCount());
				
				newsfeedDao.deleteNewsfeeds(channel.getId());
				newsfeedDao.insertOrUpdateNewsfeeds(channel.getId(), newsfeedList);
				
				return newsfeedList;
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> data) {
				newsfeedList.clear();
				newsfeedList.addAll(data);
				
				adapter.notifyDataSetChanged();
			}
		};
		
		loadDataSilentlyTask.execute(new Void[0]);
	}

	@Override
	public void onDestroy() {
		// Cancels any load still running when the fragment is destroyed.
		if (loadDataTask != null)
			loadDataTask.cancel(true);
		if (loadDataSilentlyTask != null)
			loadDataSilentlyTask.cancel(true);
		super.onDestroy();
	}

	//---------------------------------------------------- Event ...
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void changeNewsfeedEvent(ViewOrCommentNewsfeedEvent event) {
		Newsfeed newNewsfeed = event.getNewsfeed();
		// Matching uses equals, so the event's item replaces an equal item in the list; items not
		// in this channel's list are ignored.
		int index = newsfeedList.indexOf(newNewsfeed);
		if (index == -1)
			return;
		
		newsfeedList.set(index, newNewsfeed);
		adapter.notifyDataSetChanged();
	}
}
