/*
 * Drives the home screen's app area: a main grid of the apps the user has added to home, and below
 * it one titled grid per app category built from the full app list. setup first reads the local
 * app cache on a worker thread. With cached apps it shows them at once and then refreshes from the
 * server quietly; with an empty cache it does a full visible load that picks the default home apps
 * and writes them to the cache. Both paths share homeAppList and homeAllAppList, rebuild the
 * category grids through buildAppData, and post OnPostUpdateAppListEvent once the server data is
 * applied.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.model.OPApp;
import cn.ixvaren.centerplatform.services.OPAppService;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.AppBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.event.OnPostUpdateAppListEvent;
import com.talnetec.ixvaren.local.data.ZyAppDao;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.model.ZyApp.AppCategory;
import com.talnetec.ixvaren.ui.app.edit.EditCommonAppActivity;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class HomeAppHelper2 {

	private LinearLayout llAppContainer;
	private TextView tvPromptApp;
	private Context context;
	
	private GridView gvApp;
	private HomeAppAdapter adapter;
	private boolean begingShowLocked;
	/**
	 * Apps in the main grid. The adapter is built on this same list object, so code that updates
	 * it in place keeps the grid and list in step.
	 */
	private ArrayList<ZyApp> homeAppList;
    /**
     * Every known app, added to home or not; buildAppData reads only this list, so it must be set
     * before that call.
     */
    private ArrayList<ZyApp> homeAllAppList;
	/**
	 * Category to apps, rebuilt from scratch by buildAppData. An app with several categories is
	 * listed under each of them.
	 */
	private Map<AppCategory, List<ZyApp>> appMap = new HashMap<AppCategory, List<ZyApp>>();
	
	private ZyAppDao zyAppDao;
	
	/**
	 * The fragment's views must already exist, because initView looks them up straight away.
	 */
	public HomeAppHelper2(BaseFragment fragment) {
		zyAppDao = ZyAppDao.getInstance();
		initView(fragment);
	}

	private void initView(BaseFragment fragment) {
		context = fragment.getActivity();
		gvApp = (GridView) fragment.findViewById(R.id.gv_app);
		llAppContainer = (LinearLayout) fragment
				.findViewById(R.id.ll_app_container);
		tvPromptApp = (TextView) fragment.findViewById(R.id.tv_prompt_app);

		// After a failed full load the prompt shows a tap-to-reload text, and this tap runs the
		// full load again.
		tvPromptApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retrieveAllApps();
			}
		});

		// Positions below the list size open that app. The cell right after the last app opens the
		// editor: with 5 apps, position 5 starts EditCommonAppActivity and any higher position
		// does nothing.
		gvApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < homeAppList.size()) {
					final ZyApp zyApp = homeAppList.get(position);
					zyApp.onClickApp(context);
				}
				else if(position == homeAppList.size()){
					Intent intent = new Intent(context, EditCommonAppActivity.class);
					context.startActivity(intent);
				}
			}
		});

		// A long press on an app opens it the same as a tap and consumes the event; on any other
		// cell it returns false, so the press is not consumed.
		gvApp.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < homeAppList.size()) {
					final ZyApp zyApp = homeAppList.get(position);
					zyApp.onClickApp(HomeAppHelper2.this.context);
					return true;
				}
				else{
					return false;
				}
			}
		});
		
	}

	/**
	 * Call once after construction; every later refresh is started from the load callbacks or the
	 * prompt.
	 */
	public void setup() {
		retrieveHomeApps();
	}
	

	/**
	 * Does nothing until the first load has built the home list and adapter.
	 */
	public void onAddAppShortcurOk(List<ZyApp> appList) {
		if (adapter == null) {
			return;
		}
		homeAppList.clear();
		homeAppList.addAll(appList);
		adapter.notifyDataSetChanged();
	}


	/**
	 * Redraws only when the built-in Weibo app is on home, found through ZyApp equality, so the
	 * new count it shows is updated.
	 */
	public void onUpdateWeiboNativeAppNewMsgCount() {
		if (adapter != null && homeAppList.contains(ZyApp.getWeiboNativeAppInstance())) {
			adapter.notifyDataSetChanged();
		}
	}

	private void clearAppDataEditableStatus() {
		for (ZyApp zyApp : homeAppList) {
			zyApp.setEditable(false);
		}
	}

	private void clearAppDataShowLockedStatus() {
		for (ZyApp zyApp : homeAppList) {
			zyApp.setNeedShowLockedIcon(false);
		}
	}
	
	/**
	 * Off the main thread, a non-empty cache yields the added apps and also fills homeAllAppList.
	 * An empty cache yields null, which asks for a full server load.
	 */
	private void retrieveHomeApps() {
		new EasyLocalTask<Void, List<ZyApp>>() {
            @Override
            protected List<ZyApp> doInBackground(Void... params) {
                if (zyAppDao.getAppCount() > 0) {
                    homeAllAppList = (ArrayList<ZyApp>) zyAppDao.getAllApps();
					return zyAppDao.getAddedApps();
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<ZyApp> result) {
                super.onPostExecute(result);
                
                // buildAppData can run before homeAppList is set here because it reads only
                // homeAllAppList.
                if (result != null) {
                    buildAppData();
                	tvPromptApp.setVisibility(View.GONE);
                	homeAppList = (ArrayList<ZyApp>) result;
                	adapter = new HomeAppAdapter(context, homeAppList);
                	
                	// The view tag holds the item's position. The added flag is cleared and saved
                	// on a worker thread, and the item leaves the list only afterwards on the main
                	// thread, so the grid never shows a half-done removal.
                	View.OnClickListener deleteListener = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final int index = (Integer) v.getTag(R.string.convertview_clicklistener_tag);
							new EasyLocalTask<Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									ZyApp app = homeAppList.get(index);
									app.setAddedToHome(false);
									zyAppDao.insertOrUpdateOneApp(app);
									return null;
								}
								
								@Override
								protected void onPostExecute(Void result) {
									homeAppList.remove(index);
									adapter.notifyDataSetChanged();
									App.Logger.t(context, R.string.remove_compount_app_to_more);
								}
							}.execute();
						}
					};
					
					adapter.setOnDeleteAppListener(deleteListener);
					gvApp.setAdapter(adapter);
                    // The cached apps stay on screen while the server list loads; nothing is
                    // swapped until it succeeds.
                    retrieveAllAppsSilently();
                    
                } else {
                    // An empty cache means there is nothing to show yet, so the load runs with
                    // progress shown in the prompt.
                    retrieveAllApps();
                }
            }
        }.execute();
	}
	
	/**
	 * Puts the OP apps first (an OP failure only leaves them out), then the sorted AppBiz apps. It
	 * marks those flagged for the first load as added to home and writes the whole list to the
	 * cache. homeAppList is replaced on the worker thread and read in onExecuteSucceeded.
	 */
	private void retrieveAllApps() {
		new BizDataAsyncTask<List<ZyApp>>() {

			@Override
			protected List<ZyApp> doExecute() throws ZYException, BizFailure {
                List<ZyApp> allOpApps = new ArrayList<ZyApp>();
                try {
                    for (OPApp opApp : OPAppService.getOPAppList()) {
                        allOpApps.add(new ZyApp(opApp));
                    }
                } catch (OPException e) {
                    e.printStackTrace();
                }

                List<ZyApp> allZyApps = AppBiz.retrieveAllAppsV1();
                Collections.sort(allZyApps);
                
                homeAllAppList = new ArrayList<ZyApp>();
                homeAllAppList.addAll(allOpApps);
                homeAllAppList.addAll(allZyApps);
                
				homeAppList = new ArrayList<ZyApp>();
				for (ZyApp zyApp : homeAllAppList) {
					if (zyApp.isNeedAddToHomeOnFirstLoaded()) {
						zyApp.setAddedToHome(true);
						homeAppList.add(zyApp);
					}
				}
				
				zyAppDao.insertOrUpdateApps(homeAllAppList);
				
				return allZyApps;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();				
				tvPromptApp.setText(R.string.loading_app_list);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				// A false result keeps the prompt visible with the reload text, which its click
				// listener acts on.
				if (!result) {
					tvPromptApp.setText(R.string.load_app_list_failuer_click_reload);
				}
			}

			@Override
			protected void onExecuteSucceeded(List<ZyApp> result) {
				// The prompt hides only on success; the category grids and a fresh home adapter
				// are built from the lists set in doExecute.
				tvPromptApp.setVisibility(View.GONE);
				
				buildAppData();
				adapter = new HomeAppAdapter(context, homeAppList);
				
				View.OnClickListener deleteListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						final int index = (Integer) v.getTag(R.string.convertview_clicklistener_tag);
						new EasyLocalTask<Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								ZyApp app = homeAppList.get(index);
								app.setAddedToHome(false);
								zyAppDao.insertOrUpdateOneApp(app);
								return null;
							}
							
							@Override
							protected void onPostExecute(Void result) {
								homeAppList.remove(index);
								adapter.notifyDataSetChanged();
								App.Logger.t(context, R.string.remove_compount_app_to_more);
							}
						}.execute();
					}
				};
				
				adapter.setOnDeleteAppListener(deleteListener);
				gvApp.setAdapter(adapter);
				EventBus.getDefault().post(new OnPostUpdateAppListEvent());
			}

		}.execute();
	}

	/**
	 * Merges the server list into the current home apps without touching the shown lists until it
	 * succeeds.
	 */
	private void retrieveAllAppsSilently() {
		new BizDataAsyncTask<List<ZyApp>>(true) {

			private ArrayList<ZyApp> homeApps;
			private ArrayList<ZyApp> allApps;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A copy is taken on the main thread, so the worker edits only this snapshot and
				// not the list the adapter shows.
				homeApps = new ArrayList<ZyApp>(homeAppList);
			}

			@Override
			protected List<ZyApp> doExecute() throws ZYException, BizFailure {
                List<ZyApp> allOpApps = new ArrayList<ZyApp>();
				try {
					for (OPApp opApp : OPAppService.getOPAppList()) {
						allOpApps.add(new ZyApp(opApp));
					}
				} catch (OPException e) {
					e.printStackTrace();
					// The shown lists and the cache are kept as they are.
					return null;
				}

				List<ZyApp> allZyApps = AppBiz.retrieveAllAppsV1();

                // Builds new lists on the worker thread. The shown lists are replaced and the UI
                // refreshed afterwards in onExecuteSucceeded.
                allApps = new ArrayList<ZyApp>();
                allApps.addAll(allOpApps);
                allApps.addAll(allZyApps);
                
                // The old cache is read before it is cleared, so apps seen before are not put back
                // on home just for being first-load defaults.
                List<ZyApp> localAppExist = zyAppDao.getAllApps();
                zyAppDao.clear();
                
                // A server app already on home replaces the snapshot's entry at the same position.
                // A locked app is appended to home, and so is an app new to this device that is
                // flagged for the first load. Any other app is written to the cache at once; home
                // apps are written at the end.
                for (ZyApp serverApp : allApps) {
                	int appIndex = homeApps.indexOf(serverApp);
                	if (appIndex != -1) {
						serverApp.setAddedToHome(true);
						homeApps.set(appIndex, serverApp);
					}
                	else if(serverApp.isLocked()){
						serverApp.setAddedToHome(true);
						homeApps.add(serverApp);
					}
                	else if(localAppExist.indexOf(serverApp) == -1 && serverApp.isNeedAddToHomeOnFirstLoaded()){
                		serverApp.setAddedToHome(true);
                		homeApps.add(serverApp);
                	}
                	else {
                		zyAppDao.insertOrUpdateOneApp(serverApp);
					}
				}
                
                // Home apps the server no longer lists are dropped. Example: home [A, L2, B, L1]
                // with L1 and L2 locked and B gone becomes [L1, L2, A] if L1 sorts before L2.
                Iterator<ZyApp> iterator = homeApps.iterator();
                ArrayList<ZyApp> lockedApps = new ArrayList<ZyApp>();
                while (iterator.hasNext()) {
					ZyApp appHome = iterator.next();
					if (!allApps.contains(appHome)) {
						iterator.remove();
					}
					else if(appHome.isLocked()){
						// 锁定的应用放在前面
						lockedApps.add(appHome);
						iterator.remove();
					}
				}
                Collections.sort(lockedApps);
                homeApps.addAll(0, lockedApps);
                zyAppDao.insertOrUpdateApps(homeApps);
                
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
			}

			@Override
			protected void onExecuteSucceeded(List<ZyApp> result) {
				// allApps is set only when doExecute got past the OP list, so this guard tells an
				// early return apart from a full merge.
				if (allApps == null) {
					return;
				}
				homeAllAppList = allApps;
				// Cleared and refilled rather than replaced, because the adapter holds this list
				// object.
				homeAppList.clear();
				homeAppList.addAll(homeApps);
				buildAppData();
				adapter.notifyDataSetChanged();
				EventBus.getDefault().post(new OnPostUpdateAppListEvent());
			}

		}.execute();
	}
	
	private void updateCompoundAppCache() {
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				zyAppDao.deleteApps(homeAppList);
				zyAppDao.insertOrUpdateApps(homeAppList);
				return null;
			}
		}.execute();
	}
	
	/**
	 * Groups homeAllAppList by each app's category list, or by its single category when the list
	 * is null or empty. It then replaces every section in llAppContainer with one section per
	 * category, in AppCategory's sort order.
	 */
	private void buildAppData() {
		appMap.clear();
        for (ZyApp app : homeAllAppList) {
			if (app.getCategoryList() != null && app.getCategoryList().size() > 0) {
				for (AppCategory category : app.getCategoryList()) {					
					dispatchAppAndAppCategory(app, category);
				}
			}
			else{
				dispatchAppAndAppCategory(app, app.getCategory());
			}
		}
        
		// The keys go through an untyped array and are cast into a typed list, so they can be
		// sorted.
		List<?> categoryArray = Arrays.asList(appMap.keySet().toArray());
		List<AppCategory> categoryList = new ArrayList<ZyApp.AppCategory>();
		
		for(Object category : categoryArray){
			categoryList.add((AppCategory) category);
		}

		Collections.sort(categoryList);

		llAppContainer.removeAllViews();
		setAllAppView(categoryList);
	}

	private void dispatchAppAndAppCategory(ZyApp app, AppCategory category) {
		if (appMap.containsKey(category)) {
			appMap.get(category).add(app);
		} else {
			List<ZyApp> appList = new ArrayList<ZyApp>();
			appList.add(app);
			appMap.put(category, appList);
		}
	}

	private void setAllAppView(List<AppCategory> categoryList) {
		for (AppCategory category : categoryList) {			
			View view = genItem(category);
			llAppContainer.addView(view);
		}
	}

	/**
	 * Inflates one category section; its local GridView hides the field of the same name. Taps
	 * open the app, and this grid has no long press or trailing editor cell.
	 */
	private View genItem(AppCategory category) {
		View view = View.inflate(context, R.layout.item_home_app, null);
		TextView tvCategoryName = (TextView) view.findViewById(R.id.tv_category_name);
		tvCategoryName.setText(category.getName());
		
		GridView gvApp = (GridView) view.findViewById(R.id.gv_app);
		final List<ZyApp> appList = appMap.get(category);
		
		final HomeAppAdapter1 adapter = new HomeAppAdapter1(context, appList);
		gvApp.setAdapter(adapter);
		
		gvApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < appList.size()) {
					final ZyApp zyApp = appList.get(position);
					zyApp.onClickApp(context);
				}
			}
		});
		
		return view;
	}
}
