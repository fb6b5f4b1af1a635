/*
 * Runs the home panel's app grid on a DragGridView: the constructor wires prompt, item click,
 * long-click and drag listeners, and setup starts loading. The load reads the apps added to home
 * from the local ZyAppDao and, when the store is empty, falls back to a network load of all apps.
 * After a local load, a silent network refresh merges server apps into a copy of the list, moves
 * locked apps to the front and saves the result. homeAppList is shared by the listeners and the
 * adapter and is changed in place, each change followed by notifyDataSetChanged. Dropping a
 * dragged app at a new position saves the new order.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.TextView;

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
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.widget.DragGridView;
import com.talnetec.ixvaren.widget.DragGridView.OnChanageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

//应用面板的帮助类
public class HomeAppHelper {

	/**
	 * The fragment's activity, used to start activities, to handle app clicks and to show
	 * messages.
	 */
	private Context context;
	private DragGridView gvApp;
	private TextView tvPromptApp;
	
	//本地应用数据访问对象
	private ZyAppDao zyAppDao = ZyAppDao.getInstance();
	
	private HomeAppAdapter adapter;
	/**
	 * Set when a long press shows the locked icons, so that the single item click arriving after
	 * that long press (its handler returns false) does not close the locked view at once.
	 */
	private boolean begingShowLocked;
	/**
	 * Stays null until a load assigns it, and the grid listeners read it directly.
	 */
	private ArrayList<ZyApp> homeAppList;
	
	public HomeAppHelper(BaseFragment fragment) {
		this.context = fragment.getActivity();
		this.gvApp = (DragGridView) fragment.findViewById(R.id.gv_app);
		tvPromptApp = (TextView) fragment.findViewById(R.id.tv_prompt_app);
		
		tvPromptApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				retrieveAllApps();
			}
		});
		
		gvApp.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				gvApp.startDrag();
			}
		});
		
		
		
		gvApp.setOnChangeListener(new OnChanageListener() {
			
			@Override
			public void onChange(int from, int to) {
				// Ignores positions past the last app. Example: with [A,B,C,D], from 1 to 3 swaps
				// (1,2) giving [A,C,B,D], then (2,3) giving [A,C,D,B], so B moves to index 3 while
				// the others keep their order.
				if (to >= homeAppList.size()) {
					return;
				}
				
				if (from >= homeAppList.size()) {
					return;
				}
				
				
				ZyApp temp = homeAppList.get(from);
				if (from < to ) {  
	                for (int i = from; i < to; i++) {  
	                    Collections.swap(homeAppList, i, i+1);  
	                }  
	            } else if (from > to ) {  
	                for (int i = from; i > to; i--) {  
	                	Collections.swap(homeAppList, i, i-1);  
	                }  
	            }
				
				// The swaps have already carried temp to index to, so this set leaves the list as
				// it is.
				homeAppList.set(to, temp);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void onDrop(int oldPosition, int newPosition) {
				// A real move leaves edit mode, clears the editable flags and saves the order. A
				// drop in place keeps edit mode so the item stays editable.
				if (oldPosition != newPosition) {
					clearAppDataEditableStatus();
					adapter.notifyDataSetChanged();
					gvApp.setOnEditMode(false);
			
					updateCompoundAppCache();
				} else {
					gvApp.setOnEditMode(true);
				}
			}
		});
		
		gvApp.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checked in order: stop an active drag, leave edit mode, leave show-locked mode,
				// and only then open the clicked app.
				if (gvApp.isDrag()) { //如果在拖拽，则结束拖拽
					gvApp.onStopDrag();
					return;
				}
				
				if (gvApp.isOnEditMode()) { //若处于编辑状态，则置为非编辑模式并刷新
					clearAppDataEditableStatus();
					adapter.notifyDataSetChanged();
					gvApp.setOnEditMode(false);
				} else if (gvApp.isOnShowLockedMode()) {
					// Consumes the click that follows the long press which turned show-locked mode
					// on.
					if (begingShowLocked) {
						begingShowLocked = false;
						return;
					}
					
					//若处于显示固定应用状态，则置为非显示模式
					clearAppDataShowLockedStatus();
					adapter.notifyDataSetChanged();
					gvApp.setOnShowLockedMode(false);
				} else {
					if (position < homeAppList.size()) {
						ZyApp app = homeAppList.get(position);
						
						app.onClickApp(context);
					} else if (position == homeAppList.size()) {
						Intent intent = new Intent(context, ShortcutAddAppActivity.class);
						context.startActivity(intent);
					}
				}
			}
		});
		
		gvApp.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Every branch returns false, and each guard below ends the gesture without
				// starting a drag.
				if (position >= homeAppList.size()) {
					return false;
				}
				
				 //如果是编辑模式但是应用不可编辑，则不响应
				if (gvApp.isOnEditMode() 
						&& homeAppList.get(position).isEditable() == false) {
					return false;
				}
				
				if (gvApp.isOnShowLockedMode()) {
					return false;
				}
				
				ZyApp app = homeAppList.get(position);
				// A locked app shows its locked icon and enters show-locked mode instead of
				// becoming draggable.
				if (app.isLocked()) {
					begingShowLocked = true; 
					app.setNeedShowLockedIcon(true);
					
					adapter.notifyDataSetChanged();
					gvApp.setOnShowLockedMode(true);
					return false;
				}
				
				if (!gvApp.isDragEnable()) {
					return false;
				}
				
				if (gvApp.getStartDragItemView() == null) {
					return false;
				}
				
					
				//设置当前应用状态为可编辑模式
				homeAppList.get(position).setEditable(true);
				
				adapter.notifyDataSetChanged();
				// The 100 ms delay lets the grid redraw the item as editable before the drag
				// starts.
				gvApp.postDelayed(new Runnable() {
					public void run() {
						gvApp.startDrag();
					}
				}, 100);
				
				return false;
			}
		});
	}
	
	public void setup() {
		retrieveHomeApps();
	}
	
	/**
	 * 快捷方式添加成功后，置应用列表为快捷方式列表
	 * @param list
	 */
	public void onAddAppShortcurOk(List<ZyApp> list) {
		// The list is refilled in place because the adapter holds this same list instance.
		// Nothing is done before a load has bound the list to the adapter.
		if (adapter == null) {
			return;
		}
		homeAppList.clear();
		homeAppList.addAll(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 新浪微博新消息条数更新
	 */
	public void onUpdateWeiboNativeAppNewMsgCount() {
		if (adapter != null) {
			//如果应用列表中有新浪微博的应用，则更新
			if (homeAppList.contains(ZyApp.getWeiboNativeAppInstance())) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * 清除拖拽标签
	 */
	private void clearAppDataEditableStatus() {
		for (ZyApp zyApp : homeAppList) {
			zyApp.setEditable(false);
		}
	}
	
	/**
	 * 清除显示固定应用标签
	 */
	private void clearAppDataShowLockedStatus() {
		for (ZyApp zyApp : homeAppList) {
			zyApp.setNeedShowLockedIcon(false);
		}
	}
	
	private void retrieveHomeApps() {
		new EasyLocalTask<Void, List<ZyApp>>() {

			@Override
			protected List<ZyApp> doInBackground(Void... params) {
				// A null result tells onPostExecute that the local store holds no apps, which
				// triggers a full network load.
				if (zyAppDao.getAppCount() > 0) {
					return zyAppDao.getAddedApps();
				}
				
				return null;
			}
			
			protected void onPostExecute(List<ZyApp> list) {
				super.onPostExecute(list);
				
				if (list == null) {
					retrieveAllApps();
					return;
				}
				
				tvPromptApp.setVisibility(View.GONE);
				
				// The cast requires the DAO to return an ArrayList.
				homeAppList = (ArrayList<ZyApp>) list;
				adapter = new HomeAppAdapter(context, homeAppList);
				
				OnClickListener l = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The delete button's tag holds the app's index. The background step marks
						// the app as not added to home and saves it, then the UI step removes the
						// same index from the list.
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
								
								gvApp.setOnEditMode(false);
								
								homeAppList.remove(index);
								adapter.notifyDataSetChanged();
								App.Logger.t(context, R.string.remove_compount_app_to_more);
							}
							
						}.execute();
					}
				};
				
				
				adapter.setOnDeleteAppListener(l);
				gvApp.setAdapter(adapter);
				
				// Refreshes from the network after the local list is already showing.
				retrieveAllAppsSilently();
			}
		}.execute();
	}
	
	/**
	 * 获取所有应用列表并显示，完成后发出OnPostUpdateAppListEvent事件
	 */
	private void retrieveAllApps() {
		new BizDataAsyncTask<List<ZyApp>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				tvPromptApp.setText(R.string.loading_app_list);
			}

			@Override
			protected List<ZyApp> doExecute() throws ZYException, BizFailure {
				// In the background, builds homeAppList from the apps flagged for adding to home
				// on first load and saves every app with those flags.
				List<ZyApp> allApps = AppBiz.retrieveAllAppsV1();
				
				homeAppList = new ArrayList<ZyApp>();
				
				for (ZyApp zyApp : allApps) {
					if (zyApp.isNeedAddToHomeOnFirstLoaded()) {
						zyApp.setAddedToHome(true);
						homeAppList.add(zyApp);
					}
				}

				zyAppDao.insertOrUpdateApps(allApps);
				
				return allApps;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				
				if (!success) {
					// On failure the prompt stays visible, and its click listener runs this load
					// again.
					tvPromptApp.setText(R.string.load_app_list_failuer_click_reload);
				}
			}

			@Override
			protected void onExecuteSucceeded(List<ZyApp> list) {
				tvPromptApp.setVisibility(View.GONE);
				
				adapter = new HomeAppAdapter(
						context, homeAppList);
				
				OnClickListener l = new OnClickListener() {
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
								
								gvApp.setOnEditMode(false);
								
								homeAppList.remove(index);
								adapter.notifyDataSetChanged();
								
								App.Logger.t(context, R.string.remove_compount_app_to_more);
							}
							
						}.execute();
					}
				};
				
				
				adapter.setOnDeleteAppListener(l);
				gvApp.setAdapter(adapter);
				
				gvApp.setDragEnable(true);
				
				EventBus.getDefault().post(new OnPostUpdateAppListEvent());
				
			}
		}.execute();
	}
	
	/**
	 * 静默加载所有应用列表并显示，更新应用是否可允许加入应用面板状态和锁定信息
	 */
	private void retrieveAllAppsSilently() {
		new BizDataAsyncTask<List<ZyApp>>(true) {
			private ArrayList<ZyApp> snapshot;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Copied on the UI thread before the background step runs, so the merge works on a
				// copy and the field is refilled only on success.
				snapshot = new ArrayList<ZyApp>(homeAppList);
			}

			@Override
			protected List<ZyApp> doExecute() throws ZYException, BizFailure {
				ArrayList<ZyApp> homeAppList = snapshot;
				List<ZyApp> allApps = AppBiz.retrieveAllAppsV1(); //网络读
				
				List<ZyApp> oldAllApps = zyAppDao.getAllApps(); //本地读
				
				// The store is emptied first. Non-home apps are written back in the loop, and home
				// apps after the merge.
				zyAppDao.clear();
				
				for (ZyApp zyApp : allApps) {
					// A server app already on home replaces its old copy at the same position, so
					// the user's order is kept.
					int existedAppIndex = homeAppList.indexOf(zyApp);
					if (existedAppIndex != -1) {
						zyApp.setAddedToHome(true);
						homeAppList.set(existedAppIndex, zyApp);
						continue;
					}
					
					
					
					//被锁定的应用直接添加到应用面板
					if (zyApp.isLocked()) {
						zyApp.setAddedToHome(true);
						homeAppList.add(zyApp);
					} else {
						// Only the -1 check matters: a new unlocked app flagged for home is
						// appended. Every other non-home app is saved as not on home.
						int oldIndex = oldAllApps.indexOf(zyApp);
						if (oldIndex == -1) {
							
							if (zyApp.isNeedAddToHomeOnFirstLoaded()) {
								zyApp.setAddedToHome(true);
								homeAppList.add(zyApp);
								continue;
							}
						}
						
						zyAppDao.insertOrUpdateOneApp(zyApp);
					}
				}
				
				// Drops home apps the server no longer returns, judged by ZyApp equality, and
				// pulls the locked ones out so they can be reordered.
				Iterator<ZyApp> itr = homeAppList.iterator();
				ArrayList<ZyApp> lockedItems = new ArrayList<ZyApp>();
				while (itr.hasNext()) {
					ZyApp zyApp = itr.next();
					if (!allApps.contains(zyApp)) {
						itr.remove();
					} else {
						if (zyApp.isLocked()) {
							lockedItems.add(zyApp);
							itr.remove();
						}
					}
				}
				
				// Puts the locked apps first in their natural order. Example: [X, L2, Y, L1] with
				// L1 before L2 becomes [L1, L2, X, Y].
				Collections.sort(lockedItems);
				homeAppList.addAll(0, lockedItems);
				
				zyAppDao.insertOrUpdateApps(homeAppList);
				
				return homeAppList;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				
				// Dragging is enabled again whether or not the refresh succeeded.
				gvApp.setDragEnable(true);
			}

			@Override
			protected void onExecuteSucceeded(List<ZyApp> list) {
				// Refilled in place rather than replaced, so the adapter shows the merged list.
				HomeAppHelper.this.homeAppList.clear();
				HomeAppHelper.this.homeAppList.addAll(list);
				adapter.notifyDataSetChanged();
				
				EventBus.getDefault().post(new OnPostUpdateAppListEvent());
			}
		}.execute();
	}
	
	/**
	 * 保存组合应用到本地数据库
	 */
	private void updateCompoundAppCache() {
		new EasyLocalTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Removes the home apps' stored rows, then inserts them again from the list in its
				// current order.
				zyAppDao.deleteApps(homeAppList);
				zyAppDao.insertOrUpdateApps(homeAppList);
				return null;
			}
		}.execute();
	}

}
