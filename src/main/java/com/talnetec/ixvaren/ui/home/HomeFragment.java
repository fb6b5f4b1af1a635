/*
 * Home tab fragment. Once the activity exists it builds the headline banner helper and the app
 * grid helper, starts both loading, and wires the search bar and quick-action button. EventBus
 * events arrive on the main thread and are handed to the app helper, so they rely on init having
 * run.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.BaseBiz;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.ui.home.event.OnAddAppShortcutOkEvent;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.message.search.SearchAppActivity;
import com.talnetec.ixvaren.util.ShowQuickActionWindowUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseMainTabFragment implements View.OnClickListener{

    private HomeHeadlineHelper headelineHelper;
    private HomeAppHelper2 appHelper;

	@Override
	protected int getContentViewID() {
		return R.layout.fragment_home2;
	}

	@Override
	public void autoRefresh() {
		
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after super so the content view and the fragment's activity are available to the
        // helpers' view lookups.
        init();
    }

    private void init() {
        headelineHelper = new HomeHeadlineHelper(this);
        headelineHelper.setup();

        appHelper = new HomeAppHelper2(this);
        appHelper.setup();

        findViewById(R.id.ll_header_search).setOnClickListener(this);
        findViewById(R.id.tv_quick_action).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_header_search:
                // Opens app search from the header bar.
                Intent searchIntent = new Intent(mainAct, SearchAppActivity.class);
                mainAct.startActivity(searchIntent);
                break;
            case R.id.tv_quick_action:
                // Shows the quick-action window in grid style, anchored to the tapped view.
                ShowQuickActionWindowUtil.showQuickActionWindowGridStyle(mainAct, v);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the shared current app id each time the home tab resumes.
        BaseBiz.CURRENT_APP_ID = null;
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNewMessageCountEvent(UpdateNewMessageCountEvent event) {
        // The helper ignores this unless the Weibo app is on home.
        appHelper.onUpdateWeiboNativeAppNewMsgCount();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddAppShortcutOkEvent(OnAddAppShortcutOkEvent event){
        // Hands over the list carried by the event, which replaces the main grid's contents.
        appHelper.onAddAppShortcurOk(event.getAppList());
    }

}
