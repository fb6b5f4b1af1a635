/*
 * A full-screen panel for editing which news channels are added: a draggable flow layout of added
 * channels sits above one flow layout per category of channels not yet added. setup fills both
 * areas from two lists and groups the not-added channels by category. Tapping a not-added item
 * moves it into the added layout, and deleting an added item in edit mode moves it back to its
 * category's layout. Closing the panel or tapping an added channel calls dismiss. dismiss reads
 * the added layout's order back into the list given to setup, reports to the OnDismissListener
 * and, if the list changed, rewrites the stored added channels on a background task.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.heaven7.android.dragflowlayout.ClickToDeleteItemListenerImpl;
import com.heaven7.android.dragflowlayout.DragAdapter;
import com.heaven7.android.dragflowlayout.DragFlowLayout;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.local.data.NewsfeedChannelDao;
import com.talnetec.ixvaren.ui.newsfeed.model.NewsfeedChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑新闻频道的弹出view
 */
public class NewsfeedChannelEditView extends LinearLayout implements View.OnClickListener {
    private Context context;
    private DragFlowLayout dfAddedChannel;
    private OnDismissListener onDismissListener;
    private LinearLayout llContainer;
    private TextView tvPrompt;
    private TextView tvDone;

    /**
     * The same list object passed to setup; dismiss clears and refills it in place, so the
     * caller's list ends up holding the edited order.
     */
    private List<NewsfeedChannel> addedChannelList;
    private List<NewsfeedChannel> allChannelList;

    /**
     * Maps a category name to the channels of that category that were not added when setup ran. A
     * category whose channels are all added still gets an empty list, so it gets a hidden section
     * that can reappear later.
     */
    private HashMap<String, List<NewsfeedChannel>> channelCacheByCategory = new HashMap<>();
    /**
     * Maps a category name to the flow layout showing that category's not-added channels; the
     * click and delete listeners find their target layout here by the channel's category.
     */
    private HashMap<String, DragFlowLayout> itemViewCacheByCategory = new HashMap<>();
    private boolean hasSetuped;

    /**
     * Moves a tapped not-added channel into the added layout. The channel comes from the view's
     * tag set in ChannelDragAdapter.onBindData, and its category picks the source layout. When
     * that layout's last item is removed, its parent section is hidden.
     */
    private View.OnClickListener onClickUnAddedItemListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewsfeedChannel channel = (NewsfeedChannel) v.getTag();
            String category = channel.getCategory();
            DragFlowLayout categoryFL = itemViewCacheByCategory.get(category);
            categoryFL.getDragItemManager().removeItem(v);
            if (categoryFL.getDragItemManager().getItemCount() == 0) {
                ((View) categoryFL.getParent()).setVisibility(GONE);
            } else {
                ((View) categoryFL.getParent()).setVisibility(VISIBLE);
            }

            // The added layout creates its own item view for the channel, and taps on it reach the
            // layout's item click listener instead of this listener.
            dfAddedChannel.getDragItemManager().addItem(channel);
        }
    };

    /**
     * Normal-mode tap on an added channel: the tapped channel goes to dismiss as the selected
     * channel, then the panel hides; returning true reports the click as handled.
     */
    private DragFlowLayout.OnItemClickListener onAddedChannelItemClickLis = new DragFlowLayout.OnItemClickListener() {
        @Override
        public boolean performClick(DragFlowLayout dragFlowLayout, View view, MotionEvent motionEvent, int i) {

            // 点击时，结束当前的拖动
            dfAddedChannel.finishDrag();
            dismiss((NewsfeedChannel) view.getTag());
            hide();
            return true;
        }
    };

    /**
     * Edit-mode handler built with R.id.iv_del as the delete button id. After an item is removed,
     * onDeleteSuccess puts the channel back in its category's layout, re-attaches the listener
     * that lets it be added again, and shows that section even if it was hidden as empty.
     */
    private DragFlowLayout.OnItemClickListener onAddedChannelItemDeleteClickLis = new ClickToDeleteItemListenerImpl(R.id.iv_del) {
        @Override
        protected void onDeleteSuccess(DragFlowLayout dragFlowLayout, View view, Object o) {
            NewsfeedChannel channel = ((NewsfeedChannel) o);
            String category = channel.getCategory();
            DragFlowLayout dragFlowLayout1 = itemViewCacheByCategory.get(category);
            dragFlowLayout1.getDragItemManager().addItem(channel).setOnClickListener(onClickUnAddedItemListener);
            ((ViewGroup) dragFlowLayout1.getParent()).setVisibility(VISIBLE);

        }
    };

    /**
     * Giving the root a click listener makes it clickable, so taps on empty parts of the panel
     * stop here instead of reaching views beneath; onClick ignores ids other than the close and
     * done buttons.
     */
    public NewsfeedChannelEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(VERTICAL);
        setOnClickListener(this);
        setBackgroundColor(0xf2ffffff);

        init();
    }

    private void init() {
        // Inflated without a parent and then added with MATCH_PARENT on both axes, so the inflated
        // layout fills this view.
        View view = View.inflate(context, R.layout.newsfeed_channel_edit, null);
        addView(view, new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dfAddedChannel = (DragFlowLayout) view.findViewById(R.id.drag_flowLayout);
        llContainer = (LinearLayout) view.findViewById(R.id.ll_container);
        tvPrompt = (TextView) view.findViewById(R.id.tv_prompt);
        tvDone = (TextView) view.findViewById(R.id.tv_done);

        tvDone.setOnClickListener(this);
        // Looked up on this view rather than the inflated one; both work because the inflated
        // layout is already a child here.
        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    /**
     * 设置频道数据，并生成视图
     *
     * @param addedChannels 已添加的频道
     * @param allChannels   所有的频道
     */
    public void setup(List<NewsfeedChannel> addedChannels, List<NewsfeedChannel> allChannels) {
        // The three init steps must run in this order: the cache step reads addedChannelList, and
        // the view step reads the cache it builds. hasSetuped turns true only after all three, so
        // callers can check whether setup has run.
        this.addedChannelList = addedChannels;
        this.allChannelList = allChannels;
        initAddedChannelView();
        initUnAddedChannelCache();
        initUnAddedChannelView();

        hasSetuped = true;
    }

    public boolean hasSetuped() {
        return hasSetuped;
    }

    /**
     * 初始化已添加频道的视图
     */
    private void initAddedChannelView() {
        ChannelDragAdapter adapter = new ChannelDragAdapter();
        dfAddedChannel.setDragAdapter(adapter);

        DragFlowLayout.DragItemManager manager = dfAddedChannel.getDragItemManager();
        for (NewsfeedChannel addedChannel : addedChannelList) {
            // 直接添加到布局管理器中，使数据显示出来
            manager.addItem(addedChannel);
        }

        dfAddedChannel.setOnItemClickListener(onAddedChannelItemClickLis);

        // Both branches also reset the prompt text and the done button, so the labels always
        // follow the current drag state as well as the click behaviour.
        dfAddedChannel.setOnDragStateChangeListener(new DragFlowLayout.OnDragStateChangeListener() {
            @Override
            public void onDragStateChange(DragFlowLayout flow, int state) {
                // 状态不为1时进入编辑状态，点击条目即删除
                if (state != 1) {
                    tvDone.setVisibility(VISIBLE);
                    dfAddedChannel.setOnItemClickListener(onAddedChannelItemDeleteClickLis);
                    tvPrompt.setText(R.string.edit_channel_prompt_2);
                } else {
                    tvDone.setVisibility(GONE);
                    dfAddedChannel.setOnItemClickListener(onAddedChannelItemClickLis);
                    tvPrompt.setText(R.string.edit_channel_prompt_1);
                }
            }
        });
    }

    /**
     * 初始化未添加频道的缓存
     */
    private void initUnAddedChannelCache() {
        // 按类别分组缓存
        for (NewsfeedChannel one : allChannelList) {
            // For example, allChannels A(news), B(news), C(sports) with A added gives news→[B] and
            // sports→[C]; if C is also added, sports maps to an empty list.
            String category = one.getCategory();
            List<NewsfeedChannel> sameCategoryData;
            if (channelCacheByCategory.containsKey(category)) {
                sameCategoryData = channelCacheByCategory.get(category);
            } else {
                sameCategoryData = new ArrayList<>();
                channelCacheByCategory.put(category, sameCategoryData);
            }

            // 只把未添加过的缓存起来
            if (addedChannelList.indexOf(one) == -1) {
                sameCategoryData.add(one);
            }
        }
    }

    /**
     * 初始化未添加频道的视图
     */
    private void initUnAddedChannelView() {
        // HashMap iteration order is not insertion order, so category sections can appear in an
        // order different from allChannels.
        for (Map.Entry<String, List<NewsfeedChannel>> entry : channelCacheByCategory.entrySet()) {
            String category = entry.getKey();
            List<NewsfeedChannel> data = entry.getValue();
            llContainer.addView(genOneCategoryUnAddedChannelView(category, data),
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Records the section's flow layout in itemViewCacheByCategory even when the section starts
     * hidden, so later deletes can refill it. Dragging is turned off, so not-added items can only
     * be tapped.
     */
    private View genOneCategoryUnAddedChannelView(String category, List<NewsfeedChannel> data) {
        View view = View.inflate(context,R.layout.one_category_unadded_channel_view_item, null);
        TextView tvCategoryName = (TextView) view.findViewById(R.id.tv_category_name);
        tvCategoryName.setText(category);

        DragFlowLayout df = (DragFlowLayout) view.findViewById(R.id.drag_flowLayout);
        itemViewCacheByCategory.put(category, df);
        ChannelDragAdapter adapter = new ChannelDragAdapter();
        df.setDragAdapter(adapter);
        df.setDraggable(false);

        // 当前类别下没有未添加的新闻频道时，直接不显示
        if (data.size() == 0) {
            view.setVisibility(GONE);
        } else {
            view.setVisibility(VISIBLE);
            for (int i = 0; i < data.size(); i++) {
                // Each item gets onClickUnAddedItemListener so that a tap moves it to the added
                // layout.
                df.getDragItemManager().addItem(data.get(i))
                        .setOnClickListener(onClickUnAddedItemListener);
            }
        }
        return view;
    }

    /**
     * 隐藏编辑视图
     */
    public void hide() {
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out_300));
        setVisibility(GONE);

        // Besides hiding, this resets the edit state: the drag ends and the first prompt text
        // returns, so the next show starts in normal mode.
        dfAddedChannel.finishDrag();
        tvPrompt.setText(R.string.edit_channel_prompt_1);
        tvDone.setVisibility(INVISIBLE);
    }

    /**
     * 显示编辑视图
     */
    public void show() {
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_300));
        // Only the visibility changes; the content built by setup is kept between hide and show.
        setVisibility(VISIBLE);
    }


    @Override
    public void onClick(View v) {
        // Close finishes the drag, persists and reports through dismiss with no selected channel,
        // then hides. Done only finishes the drag and hides its own button, leaving the panel
        // open.
        switch (v.getId()) {
            case R.id.iv_close:
                dfAddedChannel.finishDrag();
                dismiss(null);
                hide();
                break;
            case R.id.tv_done:
                dfAddedChannel.finishDrag();
                tvDone.setVisibility(GONE);

                break;
        }
    }

    /**
     * currentChannel is the tapped channel, or null when the close button was used. An
     * OnDismissListener must be set first, because it is called without a null check.
     */
    private void dismiss(NewsfeedChannel currentChannel) {
        // 将已添加的频道写到本地
        final int itemCount = dfAddedChannel.getDragItemManager().getItemCount();
        List<NewsfeedChannel> temp = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            // Order is read from the layout's child views by index, which relies on the children
            // of dfAddedChannel being exactly the items in display order.
            temp.add((NewsfeedChannel) dfAddedChannel.getChildAt(i).getTag());
        }

        // Changed when the count differs or any position holds a different channel. For example,
        // [A,B,C] reordered to [A,C,B] differs at index 1, so the list is replaced and changed is
        // true; the same three in the same order leave it untouched.
        boolean addedListChanged = false;
        if (itemCount == addedChannelList.size()) {
            for (int i = 0; i < addedChannelList.size(); i++) {
                if (!addedChannelList.get(i).equals(temp.get(i))) {
                    addedChannelList.clear();
                    addedChannelList.addAll(temp);
                    addedListChanged = true;
                    break;
                }
            }

        } else {
            addedChannelList.clear();
            addedChannelList.addAll(temp);
            addedListChanged = true;
        }

        // Every channel in the result is flagged as added, whether or not the list changed.
        for (NewsfeedChannel one : addedChannelList) {
            one.setHasAdded(true);
        }

        // The listener runs before the background write starts, so storage may still hold the old
        // list while onDismiss runs.
        onDismissListener.onDismiss(addedListChanged, currentChannel);

        if (addedListChanged) {
            // 先删除所有旧的，再增加现在的
            new EasyLocalTask<Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    NewsfeedChannelDao dao = NewsfeedChannelDao.getInstance();
                    dao.clearAllAddedChannels();
                    // Reads addedChannelList itself rather than a copy.
                    dao.insertOrUpdateChannels(addedChannelList);

                    return null;
                }
            }.execute();
        }
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }


    // ------------------------------------------------------ Classes ...
    private class ChannelDragAdapter extends DragAdapter<NewsfeedChannel> {
        @Override
        public void onBindData(View itemView, int dragState, NewsfeedChannel data) {
            // 将数据放到对应的视图中，即设置标签
            itemView.setTag(data);

            TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvName.setText(data.getTitle());
            ImageView ivDel = (ImageView) itemView.findViewById(R.id.iv_del);

            if (data.isLocked()) {
                tvName.setSelected(true);
            } else {
                tvName.setSelected(false);
            }

            // The delete icon is hidden when the drag state is 1 or the channel is not draggable,
            // so such items show no delete control.
            ivDel.setVisibility(dragState == 1 || !data.isDraggable() ? INVISIBLE : VISIBLE);
        }

        @Override
        public NewsfeedChannel getData(View currentItem) {
            // 和 onBindData() 中的 itemView.setTag()对应
            return ((NewsfeedChannel) currentItem.getTag());
        }

        @Override
        public LinearLayout.LayoutParams getItemLayoutParams() {
            // 横向4项，即屏幕宽度/4
            int itemWidth = (App.getScreenWidth() - DensityUtil.dip2px(context, 23)) / 4;
            // Height is the item height plus the vertical margin on both sides.
            int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.newsfeed_channel_item_height)
                            + 2 * context.getResources().getDimensionPixelSize(R.dimen.newsfeed_channel_item_vertical_margin);
            return new LayoutParams(itemWidth, itemHeight);
        }

        @Override
        public int getItemLayoutId() {
            return R.layout.item_newsfeed_channel;
        }
    }


    /**
     * Called by dismiss each time the panel is closed or an added channel is tapped.
     */
    public interface OnDismissListener {
        /**
         * @param changed        当前已添加的频道列表是否有所改变
         * @param currentChannel 当前选中的频道
         */
        void onDismiss(boolean changed, NewsfeedChannel currentChannel);
    }
}
