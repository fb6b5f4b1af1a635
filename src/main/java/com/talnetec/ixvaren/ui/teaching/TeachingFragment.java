/*
 * Shows the user's course spaces as scrollable tabs over a ViewPager, with an editor for choosing
 * which spaces appear and a badge for unread course messages. After the Activity is created,
 * loadSpaceCache logs in once and merges the server's spaces with those saved locally as added. It
 * stores the result through TSpaceDao and reads the unread count, and its callbacks then build the
 * pager and set up the editor. spaceList holds the tabs and allSpaceList holds every known space;
 * the editor, its dismissal and add-space events all work on these two lists.
 */
package com.talnetec.ixvaren.ui.teaching;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.path.android.jobqueue.Params;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.im.event.OnStartManageTeachingMqttEvent;
import com.talnetec.ixvaren.local.data.TCourseMessageGroupDao;
import com.talnetec.ixvaren.local.data.TSpaceDao;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.main.UpdateOneMainTabViewEvent;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.event.AddSpaceEvent1;
import com.talnetec.ixvaren.ui.teaching.event.UpdateNewTechingMessageCount;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;
import com.talnetec.ixvaren.ui.teaching.view.TeachingSpaceEditView;
import com.talnetec.ixvaren.ui.teaching.view.TeachingSpacePagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeachingFragment extends BaseMainTabFragment implements View.OnClickListener {


	private TSpaceDao tSpaceDao;
	private TextView tvNewMsgCount;
	private LoadingView promptView;
	private TabLayout tablayout;
	private ViewPager viewPager;
	private TeachingSpaceEditView editSpaceView;
	private TeachingSpacePagerAdapter adapter;
	private List<TSpace1> spaceList;
	private List<TSpace1> allSpaceList;
	/**
	 * Set only after login succeeds inside doExecute. Until then both header clicks do nothing,
	 * and a failed login is tried again on the next load.
	 */
	private boolean hasLogin;
	private BizDataAsyncTask<Void> loadSpaceCacheTask;
	private int newMsgCount;

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_teaching;
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	@Override
	public void autoRefresh() {

	}

	public TeachingFragment() {
		tSpaceDao = TSpaceDao.getInstance();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.ll_header_search).setOnClickListener(new
				View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!hasLogin) return;
						// No key_string extra is passed, so SearchTeachingActivity opens with an
						// empty field.
						Intent intent = new Intent(mainAct, SearchTeachingActivity.class);
						mainAct.startActivity(intent);
					}
				});

		findViewById(R.id.header_right).setOnClickListener(new
				View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!hasLogin) return;
						Intent intent = new Intent(getActivity(),
								TeachingMessageGroupActivity.class);
						startActivity(intent);
					}
				});
		init();
		loadSpaceCache();
	}

	private void init() {
		tvNewMsgCount = (TextView) findViewById(R.id.tv_new_msg_count);
		promptView = (LoadingView) findViewById(R.id.prompt_view);
		tablayout = (TabLayout) findViewById(R.id.tablayout_space);
		viewPager = (ViewPager) findViewById(R.id.viewpager_space);
		editSpaceView = (TeachingSpaceEditView) findViewById(R.id.edit_space);
		findViewById(R.id.iv_edit_space).setOnClickListener(this);
		editSpaceView.setOnDismissListener(new TeachingSpaceEditView.OnDismissListener() {

			@Override
			public void onDismiss(boolean isChanged, TSpace1 tSpace) {
				if (isChanged) {
					adapter = new TeachingSpacePagerAdapter(getChildFragmentManager(),
							spaceList);
					viewPager.setAdapter(adapter);
					tablayout.setupWithViewPager(viewPager);
				}

				// The tab is found with indexOf, which relies on TSpace1 equality, so the returned
				// space has to be in spaceList.
				if (tSpace != null) {
					viewPager.setCurrentItem(spaceList.indexOf(tSpace));
				} else if (isChanged) {
					viewPager.setCurrentItem(0);
				}
			}
		});

		promptView.setOnReloadListener(new OnReloadListener() {

			@Override
			public void onReload() {
				loadSpaceCache();
			}
		});
	}

	public void loadSpaceCache() {
		loadSpaceCacheTask = new BizDataAsyncTask<Void>() {

			@Override
			protected void onPreExecute() {
				promptView.showForLoading();
			}

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// Login runs at most once for each fragment, so a reload after a later failure
				// goes straight to the space lists.
				if (!hasLogin) {
					TeachingPreference.saveToken(TeachingBiz1.login().getToken());
					hasLogin = true;
				}

				List<TSpace1> tSpaceList = tSpaceDao.getAddedTspaces();
				// When no space is saved as added, the sorted server list is used. Only locked
				// spaces, or spaces that ask to be shown on the first fetch, become tabs, but
				// every server space, added or not, is stored.
				if (tSpaceList.size() == 0) {
					List<TSpace1> dbSpaces = TeachingBiz1.studydCourse();
					Collections.sort(dbSpaces);
					spaceList = new ArrayList<>();
					for (TSpace1 space : dbSpaces) {
						if (space.isLocked() || space.needDisplayOnFirstGet()) {
							space.setHasAdded(true);
							spaceList.add(space);
						}
					}
					allSpaceList = dbSpaces;
					tSpaceDao.insertOrUpdatetspaces(dbSpaces);
				} else {
					spaceList = tSpaceList;
					allSpaceList = tSpaceDao.getAllTSpace();
					List<TSpace1> dbSpaces = TeachingBiz1.studydCourse();
					allSpaceList = dbSpaces;
					// The table is cleared so that it ends up holding only spaces from this server
					// list: the not-added ones inserted in the loop and the tabs saved after
					// sorting.
					tSpaceDao.clear();
					// Merge example: saved tabs are [A, B] and the server returns [A, C locked, D
					// plain]. A is swapped for the server's A, keeping its position; C is
					// appended; D is stored as not added; B is removed below because the server
					// lacks it. spaceList ends as the sorted [A, C].
					for (TSpace1 space : dbSpaces) {
						int index = spaceList.indexOf(space);
						if (index != -1) {
							space.setHasAdded(true);
							spaceList.set(index, space);
						} else if (space.isLocked() || space.needDisplayOnFirstGet()) {
							space.setHasAdded(true);
							spaceList.add(space);
						} else {	// 数据库中有，但用户没加
							tSpaceDao.insertOrUpdateOneTspace(space);
						}
					}
					
					for (Iterator<TSpace1> it = spaceList.iterator(); it.hasNext(); ) {
						TSpace1 space = it.next();
						if (!dbSpaces.contains(space)) {
							it.remove();
						}
					}

					Collections.sort(spaceList);
					tSpaceDao.insertOrUpdatetspaces(spaceList);
				}
				newMsgCount = TCourseMessageGroupDao.getInstance().getAllUnreadMsgCount();
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On a false result, the error view (whose reload calls loadSpaceCache) appears
				// only if a list was never assigned. If doExecute assigned both lists, the editor
				// still receives them.
				if (!result) {
					if (spaceList == null || allSpaceList == null) {
						promptView.showForError();
					} else {
						editSpaceView.setup(spaceList, allSpaceList);
						promptView.hide();
					}
				} else {
					// On a true result the base onPostExecute runs first, and then the editor is
					// set up; iv_edit_space opens the editor only after this setup.
					super.onPostExecute(result);
					promptView.hide();
					editSpaceView.setup(spaceList, allSpaceList);
				}
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				adapter = new TeachingSpacePagerAdapter(getChildFragmentManager(),
						spaceList);
				viewPager.setAdapter(adapter);
				tablayout.setupWithViewPager(viewPager);
				tablayout.setTabMode(TabLayout.MODE_SCROLLABLE);
				viewPager.setCurrentItem(0);
				
				initOrUpdateNewMsgCountUI();
				// 登录成功，启动MQTT管理
				EventBus.getDefault().post(new OnStartManageTeachingMqttEvent());
			}
		};
		loadSpaceCacheTask.execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_edit_space) {
			if (editSpaceView.hasSetuped()) {
				editSpaceView.show();
			}
		}
	}

	private void initOrUpdateNewMsgCountUI() {
		// Negative totals are clamped. For example, a count of 3 with an update of -5 gives -2,
		// which hides the badge.
		if (newMsgCount < 0)
			newMsgCount = 0;

		if (newMsgCount == 0) {
			tvNewMsgCount.setVisibility(View.INVISIBLE);
		} else {
			tvNewMsgCount.setVisibility(View.VISIBLE);
			tvNewMsgCount.setText(StringUtil.genNewMsgCountStringMax99(newMsgCount));
		}

		EventBus.getDefault().post(new UpdateOneMainTabViewEvent(MainTabItemTag.TEACHING));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAddSpaceEvent(AddSpaceEvent1 event) {
		// Runs on the main thread. allSpaceList must already be loaded, or indexOf throws
		// NullPointerException. A space that is already known by equality is ignored.
		final TSpace1 tSpace = event.gettSpace();
		if (allSpaceList.indexOf(tSpace) != -1) {
			// 已经存在啦
			return;
		}
		// The new space becomes a tab at once, and the editor and pager are rebuilt from the
		// enlarged lists.
		allSpaceList.add(tSpace);
		spaceList.add(tSpace);

		editSpaceView.reset(spaceList, allSpaceList);
		adapter = new TeachingSpacePagerAdapter(getChildFragmentManager(),
				spaceList);
		viewPager.setAdapter(adapter);
		tablayout.setupWithViewPager(viewPager);

		// Only the new space is written, from EasyLocalTask's doInBackground rather than in this
		// handler.
		new EasyLocalTask<Params, Void>() {

			@Override
			protected Void doInBackground(Params... params) {
				tSpaceDao.insertOrUpdateOneTspace(tSpace);
				return null;
			}
		}.execute();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateNewTechingMessageCount(UpdateNewTechingMessageCount event) {
		this.newMsgCount += event.getUpdateCount();
		initOrUpdateNewMsgCountUI();
	}

	@Override
	public void onDestroy() {
		// Each reload replaces this field, so only the last started load is cancelled, with
		// interruption allowed.
		if (loadSpaceCacheTask != null)
			loadSpaceCacheTask.cancel(true);

		super.onDestroy();
	}
}
