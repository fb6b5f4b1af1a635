/*
 * An abstract ListView that loads its rows in pages of 20 through two subclass hooks, doRefreshNew
 * for the newest page and doRefreshFooter for the next one. setAdapter takes the adapter's model
 * list as listData and starts a first load when that list is empty. refresh runs the chosen hook
 * on a BizDataAsyncTask; onRefreshSuccess then replaces or appends to listData and notifies the
 * adapter, and onPostExecute clears the busy flag and stops the header or footer loading image.
 * isRefreshing allows one load at a time, and refreshFooterEnabled blocks footer loads until a
 * full page has arrived. onMeasure makes the list take the full height of its content.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;

import java.util.List;

public abstract class RefreshableListView extends ListView {
    /**
     * Operation codes passed to refresh and on to onRefreshSuccess; REFRESH_NEW means header
     * indicator and replace, REFRESH_FOOTER means footer indicator and append.
     */
    public static final int REFRESH_NEW = 9292; //刷新最新
    public static final int REFRESH_FOOTER = 9393; //刷新更多
    /**
     * Set only by onRefreshSuccess from the size of the last page, so refreshFooter does nothing
     * until at least one load has returned 20 or more items.
     */
    protected boolean refreshFooterEnabled = false; //是否开启刷新更多
    protected final static int PAGE_COUONT = 20; //每页大小
    /**
     * List taken from the adapter in setAdapter; onRefreshSuccess clears or extends it in place
     * and then calls notifyDataSetChanged on the adapter.
     */
    protected List<BaseModel> listData;
    protected BaseAdapter adapter;
    private RelativeLayout footerView; //FooterView
    private RotatableImageView footerViewLoadingImage; //FooterView加载图片
    private TextView footerViewHintText; //FooterView提示文字
    private RelativeLayout headerView; //HeaderView
    private RotatableImageView headerViewLoadingImage; //HeaderView加载图片
    /**
     * Set when refresh starts and cleared in onPostExecute; while it is true, further refresh
     * calls return at once.
     */
    protected boolean isRefreshing;
    protected Context context;

    public RefreshableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must be stored before init runs, because init inflates the header and footer layouts
        // with this context.
        this.context = context;

        //设置分割线
        Drawable divider = context.getResources().getDrawable(
                R.drawable.xx_list_view_common_divider);
        setDivider(divider);
        //设置被选中ListItem的背景颜色
        setSelector(R.drawable.topic_item_selector);

        //设置背景为透明色
        setCacheColorHint(0);
        //隐藏滚动条
        setVerticalScrollBarEnabled(false);
        //关闭滚动缓存
        setScrollingCacheEnabled(false);
        //不绘制页脚分割线
        setFooterDividersEnabled(false);
        //不绘制页眉分割线
        setHeaderDividersEnabled(false);
        //不可获得焦点
        setFocusable(false);

        // init must come before the two add calls, since headerView and footerView stay null until
        // it inflates them; adding them here puts them in place before any setAdapter call.
        init(); //初始化视图
        addHeaderView(headerView); //添加HeaderView
        addFooterView(footerView);//添加FooterView
    }


    /**
     * 初始化一些视图
     */
    private void init() {
        //FooterView
        footerView = (RelativeLayout) View.inflate(context,
                R.layout.xx_listview_footer_view, null);
        //FooterView加载图片
        footerViewLoadingImage = (RotatableImageView) footerView.findViewById(R.id.iv_footer_loading_image);
        //FooterView提示文字
        footerViewHintText = (TextView) footerView.findViewById(R.id.tv_footer_hint_text);

        //HeaderView
        headerView = (RelativeLayout) View.inflate(context,
                R.layout.xx_listview_header, null);
        //HeaderView加载图片
        headerViewLoadingImage = (RotatableImageView) headerView.findViewById(R.id.iv_header_loading_image);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter must be both a BaseAdapter and a ZYAdapter; any other type fails with a
        // ClassCastException, and null fails when getBaseModelList is called.
        this.adapter = (BaseAdapter) adapter;
        ZYAdapter zyAdapter = (ZYAdapter) adapter;
        listData = zyAdapter.getBaseModelList();
        //是否满足刷新更多条件
        if (listData.size() == 20) {
            // A list that already holds exactly 20 items shows the footer hint, but
            // refreshFooterEnabled stays false, so refreshFooter still does nothing until a load
            // succeeds.
            footerViewHintText.setVisibility(VISIBLE);
        }
        //第一次刷新
        if (listData.size() == 0) {
            // An empty list starts the first load of the newest page right away.
            refreshNew();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec , int heightMeasureSpec) {
        //高度按内容全部展开
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2 ,MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 fits in a MeasureSpec's size bits; with AT_MOST the list measures
        // every row, so it reports its whole content height instead of a bounded, scrolling one.
        super.onMeasure(widthMeasureSpec , expandSpec);
    }

    /**
     * 生成空视图，默认返回null
     * 若需要显示空视图，请重写它并返回该视图
     *
     * @return View
     */
    protected View genEmptyView() {
        // Returning null means onRefreshSuccess never installs an empty view.
        return null;
    }

    @Override
    public void setEmptyView(View emptyView) {
        // The empty view is added to the list's own parent so it has a place on screen; an
        // unattached list throws here, and a parent that is not a ViewGroup fails the cast below.
        View parent = (View) getParent();
        if (parent == null) {
            throw new RuntimeException("a listView can setEmptyView,must be in one ViewGroup!!!");
        }
        ((ViewGroup) parent).addView(emptyView);
        super.setEmptyView(emptyView);
    }

    /**
     * 刷新
     *
     * @param operateType
     */
    protected void refresh(final int operateType) {
        // Drops the request rather than queueing it, so a tap during a load has no effect.
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        //刷新头
        if (operateType == REFRESH_NEW) {
            updateHeaderViewByState(State.REFRESHING);
            // AdapterView hides the list while its adapter is empty and an empty view is set;
            // making it visible again lets the header's loading image be seen.
            if (getEmptyView() != null && listData.size() == 0) {
                setVisibility(View.VISIBLE);
            }
        } else if (operateType == REFRESH_FOOTER) { //刷新尾
            updateFooterViewByState(State.REFRESHING);
        }

        // Kept in loadTask, which is replaced on each new refresh.
        loadTask = new BizDataAsyncTask<List<BaseModel>>() {

            @Override
            protected List<BaseModel> doExecute() throws ZYException,
                    BizFailure {
                if (operateType == REFRESH_NEW) {
                    return doRefreshNew();
                } else if (operateType == REFRESH_FOOTER) {
                    return doRefreshFooter();
                }
                // Only the two known codes produce data; a null result would fail in
                // onRefreshSuccess.
                return null;
            }

            @Override
            protected void onExecuteSucceeded(List<BaseModel> data) {
                onRefreshSuccess(operateType, data);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Clears the busy flag so the next refresh can start, then stops the indicator
                // belonging to this same operation.
                isRefreshing = false;
                //结束刷新头
                if (operateType == REFRESH_NEW) {
                    updateHeaderViewByState(State.IDLE);
                } else if (operateType == REFRESH_FOOTER) { //结束刷新尾
                    updateFooterViewByState(State.IDLE);
                }

                super.onPostExecute(result);
            }
        };
        loadTask.execute();
    }

    /**
     * 刷新成功的回调 需要刷新UI在此改变
     */
    protected void onRefreshSuccess(int operateType, List<BaseModel> data) {
        // The empty view is created only after the first successful load and only once, because
        // setEmptyView adds it to the parent each time it is called.
        if (getEmptyView() == null) {
            View emptyView = genEmptyView();
            if (emptyView != null) {
                setEmptyView(emptyView);
            }
        }
        if (operateType == REFRESH_NEW) {
            // A newest-page load replaces everything; a footer load appends after the rows already
            // shown.
            listData.clear();
            listData.addAll(data);
        } else if (operateType == REFRESH_FOOTER) {
            listData.addAll(data);
        }
        // A page shorter than 20 is taken as the last one: 12 items disables footer loading and
        // hides the hint, while 20 items enables it and shows the hint.
        if (data.size() < 20) {
            refreshFooterEnabled = false;
            footerViewHintText.setVisibility(GONE);
        } else {
            refreshFooterEnabled = true;
            footerViewHintText.setVisibility(VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    private BizDataAsyncTask<List<BaseModel>> loadTask;

    /**
     * Every call first shows the image and hides the hint; REFRESHING then starts the image's
     * animation, and IDLE ends it and shows the hint again.
     */
    public void updateFooterViewByState(State state) {
        footerViewLoadingImage.show();
        footerViewHintText.setVisibility(GONE);
        if (state == State.REFRESHING) {
            // The start animation is queued on the UI thread with post rather than started
            // directly.
            footerViewLoadingImage.post(new Runnable() {
                @Override
                public void run() {
                    footerViewLoadingImage.showStartAnim();
                }
            });
        } else if (state == State.IDLE) {
            footerViewLoadingImage.hideFinishAnim();
            footerViewHintText.setVisibility(VISIBLE);
        }
    }

    public void updateHeaderViewByState(State state) {
        if (state == State.REFRESHING) {
            headerViewLoadingImage.showStartAnim();
        } else if (state == State.IDLE) {
            headerViewLoadingImage.hideFinishAnim();
        }
    }

    public void refreshNew() {
        refresh(REFRESH_NEW);
    }

    /**
     * Does nothing while refreshFooterEnabled is false, that is, until a load has returned a full
     * page.
     */
    public void refreshFooter() {
        if (refreshFooterEnabled) {
            refresh(REFRESH_FOOTER);
        }
    }

    /**
     * 获取最新的数据
     * <p>注意：需要在子类中写出获取最新的数据的逻辑
     *
     * @return BaseModel List
     * @throws BizFailure
     * @throws ZYException
     */
    protected abstract List<BaseModel> doRefreshNew() throws BizFailure, ZYException;

    /**
     * 获取更多的数据
     * <p>注意：需要在子类中写出获取更多数据的逻辑
     *
     * @return BaseModel List
     * @throws BizFailure
     * @throws ZYException
     */
    protected abstract List<BaseModel> doRefreshFooter() throws BizFailure, ZYException;

    /**
     * The two indicator states used by updateHeaderViewByState and updateFooterViewByState.
     */
    public enum State {
        REFRESHING, IDLE
    }

}
