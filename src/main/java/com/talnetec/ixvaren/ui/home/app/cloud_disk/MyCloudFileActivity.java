/*
 * Shows the user's own or another teacher's cloud files: onCreate reads the teacher id, sets the
 * title, wires the views and starts login, whose result, a cloud-disk session token, is handed to
 * the root list and a fresh adapter. Search and deeper screens are pushed as fragments over the
 * list by showNextFragment and popped by doBack, with fragmentCache acting as the stack that both
 * keep in step with the fragment manager. The header's left button switches between a back label
 * and its default look as that stack leaves or returns to empty.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.UserBiz;

import java.util.ArrayList;
import java.util.List;

public class MyCloudFileActivity extends BaseHeaderActivity {
    private static final int FRAGMENT_CONTAINER_ID = R.id.fl_fragemnt_container;

    private CloudNodeListView lv;
    private LoadingView loadingView;

    private BizDataAsyncTask<String> loginTask;

    /**
     * Stack of pushed fragments, newest last; its size decides whether back pops a fragment or
     * closes the screen.
     */
    private List<CloudNodeFragment> fragmentCache = new ArrayList<CloudNodeFragment>();

    private int teacherId;
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cloud_file);
        setHeaderRightTextRes(R.string.close);

        // 0 is the default when no extra is sent and means the user's own files; any other value
        // shows another teacher's files.
        teacherId = getIntent().getIntExtra("key_int", 0);
        if (teacherId != 0) {
            setHeaderCenterTextRes(R.string.ta_file);
        } else {
            setHeaderCenterTextRes(R.string.my_file);
        }
        init();

        login();
    }

    private void init() {
        findViewById(R.id.ll_search).setOnClickListener(this);

        lv = (CloudNodeListView) findViewById(R.id.lv);
        loadingView = (LoadingView) findViewById(R.id.prompt_view);

        loadingView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                // Reload repeats the whole login, since the list gets its token only from a
                // successful login.
                login();
            }
        });
    }

    private void login() {
        loginTask = new BizDataAsyncTask<String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingView.showForLoading();
            }

            @Override
            protected void onPostExecute(Boolean flag) {
                super.onPostExecute(flag);
                // flag reports whether the task succeeded; on failure the loading view shows its
                // error state, whose reload runs login again.
                if (flag)
                    loadingView.hide();
                else
                    loadingView.showForError();
            }

            @Override
            protected String doExecute() throws ZYException, BizFailure {
                return UserBiz.login(App.getToken());
            }

            @Override
            protected void onExecuteSucceeded(String result) {
                token = result;
                lv.setToken(token);
                if (teacherId != 0) {
                    lv.setTeacherId(teacherId);
                }
                ArrayList<BaseModel> list = new ArrayList<BaseModel>();
                CloudNodeAdapter adapter = new CloudNodeAdapter(list, MyCloudFileActivity.this);
                adapter.setToken(token);
                lv.setAdapter(adapter);
            }
        };

        loginTask.execute();
    }

    public void showNextFragment(CloudNodeFragment fragment) {
        // Any fragment shown this way gets the token from the last successful login; before one
        // completes the field is still null.
        fragment.setToken(token);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right,
                R.anim.right_to_left, R.anim.left_to_right);

        t.add(FRAGMENT_CONTAINER_ID, fragment);
        // Only the first push restyles the header's left button, as deeper pushes find it already
        // in back mode.
        if (fragmentCache.size() == 0) {
            tvHeaderLeft.setText(R.string.back);
            Drawable d = getResources().getDrawable(R.drawable.btn_return_white_selector);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            tvHeaderLeft.setCompoundDrawables(d, null, null, null);
            tvHeaderLeft.setBackgroundDrawable(null);
        }

        fragmentCache.add(fragment);
        t.commit();
    }

    @Override
    protected void onClickHeaderLeft() {
        doBack();
    }

    @Override
    protected void onClickHeaderRight() {
        finish();
    }

    @Override
    protected int getHeaderViewRes() {
        return R.layout.create_message_header;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.ll_search) {
            CloudNodeSearchFragment searchFragment = new CloudNodeSearchFragment();
            searchFragment.setToken(token);
            showNextFragment(searchFragment);
        }
    }

    private void doBack() {
        if (fragmentCache.size() == 0) {
            finish();
            return;
        }

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.right_to_left, R.anim.left_to_right,
                R.anim.right_to_left, R.anim.left_to_right);

        // The top fragment is removed from the manager before it is dropped from the stack, so
        // both refer to the same entry.
        t.remove(fragmentCache.get(fragmentCache.size() - 1));
        fragmentCache.remove(fragmentCache.size() - 1);

        // Back at the root list, the left button is restored to its default icon-only style.
        if (fragmentCache.size() == 0) {
            tvHeaderLeft.setText("");
            tvHeaderLeft.setCompoundDrawables(null, null, null, null);
            tvHeaderLeft.setBackgroundResource(R.drawable.btn_return_white_1_selector);
        }

        t.commit();
    }

    public int getTeacherId() {
        return teacherId;
    }

    @Override
    public void onBackPressed() {
        doBack();
    }
}
