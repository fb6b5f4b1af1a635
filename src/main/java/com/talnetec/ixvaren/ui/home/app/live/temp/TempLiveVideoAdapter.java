/*
 * Shows a list of live videos two per row, so each adapter position maps to models at indexes
 * position*2 and position*2+1 of baseModelList. init sizes one square thumbnail from the screen
 * width, and getView applies that size to every row it inflates. A tap picks the next screen from
 * the live's status and from whether the current user owns it. A long press offers editing and
 * deletion to the owner, and deletion alone to an admin. A confirmed deletion runs on a background
 * task and only then removes the model from baseModelList and redraws, which re-pairs the later
 * items.
 */
package com.talnetec.ixvaren.ui.home.app.live.temp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.LiveBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.home.app.live.LiveCreateActivity;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoPlayActivity1;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoRecordActivity;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.util.List;

/**
 * 直播列表的适配器
 *
 */
public class TempLiveVideoAdapter extends ZYAdapter {
    /**
     * Side length in pixels of each square thumbnail, set once in init.
     */
    private int size;
    /**
     * One params object shared by both icons of every inflated row, so all thumbnails are size by
     * size.
     */
    private RelativeLayout.LayoutParams rlp;
    private LinearLayout.LayoutParams lp;
    /**
     * Reads the LiveVideoInfo that getView stored in the tapped item's tag. Ownership means the
     * live's uid equals the current user's id.
     */
    private View.OnClickListener clickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LiveVideoInfo liveVideoInfo = (LiveVideoInfo) v.getTag();
            int status = liveVideoInfo.getLiveStatus();
            // 状态: 0 已结束, 1 未开始, 2 回放, 3 直播中
            if (status == LiveVideoInfo.STATUS_FINISHED) {
                new PromptOk(context).show(R.string.prompt, R.string.live_finished_can_not_recap);
            } else if (status == LiveVideoInfo.STATUS_UNSTART) {
                // Only the owner of a live that has not started opens LiveVideoRecordActivity with
                // the whole info object; anyone else just sees a prompt.
                if (liveVideoInfo.getUid() == App.getCurrentUser().getId()) {
                    Intent playIntent = new Intent(context,
                            LiveVideoRecordActivity.class);
                    playIntent.putExtra("live_video_info", (LiveVideoInfo) v.getTag());
                    context.startActivity(playIntent);
                } else {
                    new PromptOk(context).show(R.string.prompt, R.string.live_unstart_can_not_watch);
                }
            } else if (status == LiveVideoInfo.STATUS_RECAP) {
                // For a replay, the owner again goes to LiveVideoRecordActivity, while other users
                // get PlayVideoActivity, which is passed only the recap URL and title, not the
                // info object.
                if (liveVideoInfo.getUid() == App.getCurrentUser().getId()) {
                    Intent playIntent = new Intent(context,
                            LiveVideoRecordActivity.class);
                    playIntent.putExtra("live_video_info", (LiveVideoInfo) v.getTag());
                    context.startActivity(playIntent);
                } else {
                    Intent playIntent = new Intent(context, PlayVideoActivity.class);
                    playIntent.putExtra("url", liveVideoInfo.getRecapUrl());
                    playIntent.putExtra("title", liveVideoInfo.getTitle());
                    context.startActivity(playIntent);
                }

            } else if (status == LiveVideoInfo.STATUS_LIVING) {
                // The owner tapping their own running live only gets the not-supported message;
                // other users open the player with the info object.
                if (liveVideoInfo.getUid() == App.getCurrentUser().getId()) {
                    App.Logger.t(context, R.string.is_living_not_support_multiple_device);
                } else {
                    Intent playIntent = new Intent(context,
                            LiveVideoPlayActivity1.class);
                    playIntent.putExtra("live_video_info", (LiveVideoInfo) v.getTag());
                    context.startActivity(playIntent);
                }
            }
        }
    };
    /**
     * The owner gets an item dialog, and an admin who is not the owner goes straight to the delete
     * confirmation. Returning false for everyone else leaves the long press unconsumed, so Android
     * can still treat the touch as a normal click.
     */
    private View.OnLongClickListener longClickLis = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            final LiveVideoInfo liveVideoInfo = (LiveVideoInfo) v.getTag();
            if (liveVideoInfo.getUid() == App.getCurrentUser().getId()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String[] items = new String[]{"编辑", "删除"};
                builder.setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into items: 0 opens LiveCreateActivity with the info
                        // to edit it, and 1 goes to the delete confirmation.
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(context, LiveCreateActivity.class);
                                intent.putExtra("live_video_info", liveVideoInfo);
                                context.startActivity(intent);
                                break;
                            case 1:
                                deleteLive(liveVideoInfo);
                                break;

                            default:
                                break;
                        }
                    }
                });
                builder.create().show();
                return true;
            } else if (App.getCurrentUser().isAdmin()) {
                deleteLive(liveVideoInfo);
                return true;
            }

            return false;
        }

    };

    public TempLiveVideoAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    public TempLiveVideoAdapter(List<BaseModel> baseModelList, BaseFragment fragment) {
        super(baseModelList, fragment);
    }

    @Override
    protected void init() {
        super.init();
        // Two 7dp side margins and one 5dp gap are taken from the width, and the rest is split
        // into two columns. For example, if dip2px gives 21 and 15 on a 1080px screen, the result
        // is (1080 - 42 - 15) / 2 = 511 after integer division.
        size = (App.getScreenWidth() - DensityUtil.dip2px(context, 7) * 2
                - DensityUtil.dip2px(context, 5)) / 2;
        rlp = new RelativeLayout.LayoutParams(size, size);
    }

    @Override
    public int getCount() {
        // The count is the number of rows, rounded up. For example, 5 items give 5/2 + 5%2 = 2 + 1
        // = 3 rows, and the last row holds only item 4.
        return baseModelList.size() / 2 + baseModelList.size() % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A row is inflated only when no recycled view is supplied. The square params are applied
        // here once, because recycled rows already carry them.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_live_video_list, null);
            viewHolder = new ViewHolder();
            viewHolder.llItem1 = (LinearLayout) convertView.findViewById(R.id.ll_item_1);
            viewHolder.llItem2 = (LinearLayout) convertView.findViewById(R.id.ll_item_2);
            viewHolder.ivIcon1 = (ImageView) convertView.findViewById(R.id.iv_icon_1);
            viewHolder.ivIcon2 = (ImageView) convertView.findViewById(R.id.iv_icon_2);
            viewHolder.ivIcon1.setLayoutParams(rlp);
            viewHolder.ivIcon2.setLayoutParams(rlp);
            viewHolder.tvTitle1 = (TextView) convertView.findViewById(R.id.tv_title_1);
            viewHolder.tvTitle2 = (TextView) convertView.findViewById(R.id.tv_title_2);
            viewHolder.tvWatchCount1 = (TextView) convertView.findViewById(R.id.tv_watch_count_1);
            viewHolder.tvWatchCount2 = (TextView) convertView.findViewById(R.id.tv_watch_count_2);

            viewHolder.ivIndicator1 = (ImageView) convertView.findViewById(R.id.iv_live_status_indicator_1);
            viewHolder.ivIndicator2 = (ImageView) convertView.findViewById(R.id.iv_live_status_indicator_2);
            viewHolder.tvStatusName1 = (TextView) convertView.findViewById(R.id.tv_status_1);
            viewHolder.tvStatusName2 = (TextView) convertView.findViewById(R.id.tv_status_2);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The left slot always has a model, because getCount rounds up. With 5 items, row 2 reads
        // index 4.
        LiveVideoInfo liveVideoInfo1 = (LiveVideoInfo) baseModelList.get(position * 2);
        LoadImageUtil.loadImage(context, liveVideoInfo1.getThumbImageUrl(), R.drawable.default_live_video_icon, R.drawable.default_live_video_icon, viewHolder.ivIcon1);
        viewHolder.tvTitle1.setText(liveVideoInfo1.getTitle());
        viewHolder.tvWatchCount1.setText(context.getString(R.string.live_watch_count_format,
                liveVideoInfo1.getWatchCount()) + "    " + liveVideoInfo1.getUser().getUserName());
        // The tag hands this model to the shared listeners. It is reset on every bind, so a
        // recycled row never acts on a stale item.
        viewHolder.llItem1.setTag(liveVideoInfo1);
        viewHolder.llItem1.setOnClickListener(clickLis);
        viewHolder.llItem1.setOnLongClickListener(longClickLis);

        viewHolder.ivIndicator1.setImageResource(liveVideoInfo1.getStatusIndicatorIconRes());
        viewHolder.tvStatusName1.setText(liveVideoInfo1.getStatusNameRes());

        //如果有第2条数据
        if (position * 2 + 1 < baseModelList.size()) {
            LiveVideoInfo liveVideoInfo2 = (LiveVideoInfo) baseModelList.get(position * 2 + 1);
            viewHolder.llItem2.setVisibility(View.VISIBLE);
            LoadImageUtil.loadImage(context, liveVideoInfo2.getThumbImageUrl(), R.drawable.default_live_video_icon, R.drawable.default_live_video_icon, viewHolder.ivIcon2);
            viewHolder.tvTitle2.setText(liveVideoInfo2.getTitle());
            viewHolder.tvWatchCount2.setText(context.getString(R.string.live_watch_count_format,
                    liveVideoInfo2.getWatchCount()) + "    " + liveVideoInfo2.getUser().getUserName());

            viewHolder.ivIndicator2.setImageResource(liveVideoInfo2.getStatusIndicatorIconRes());
            viewHolder.tvStatusName2.setText(liveVideoInfo2.getStatusNameRes());

            viewHolder.llItem2.setTag(liveVideoInfo2);
            viewHolder.llItem2.setOnClickListener(clickLis);
            viewHolder.llItem2.setOnLongClickListener(longClickLis);
        } else {
            // 避免因为View回收带来的显示问题
            viewHolder.llItem2.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private class ViewHolder {
        LinearLayout llItem1, llItem2;
        ImageView ivIcon1, ivIcon2;
        TextView tvTitle1, tvTitle2, tvWatchCount1, tvWatchCount2;
        ImageView ivIndicator1, ivIndicator2;
        TextView tvStatusName1, tvStatusName2;
    }

    /**
     * Asks for confirmation, and only onOk goes on to the network deletion.
     */
    private void deleteLive(final LiveVideoInfo liveVideoInfo) {
        new PromptOkCancel(context) {
            @Override
            protected void onOk() {
                doDeleteLive(liveVideoInfo);
            }
        }.show(R.string.prompt, R.string.confirm_delete_live);
    }

    private void doDeleteLive(final LiveVideoInfo liveVideoInfo) {
        // The task runs with the base adapter's loading view. The list is touched only in
        // onExecuteSucceeded, so a failed call leaves the displayed items unchanged.
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                LiveBiz.deleteLive(liveVideoInfo.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // Removes the same object that was bound to the tapped item. Every later item
                // moves back one slot, so rows re-pair once notifyDataSetChanged redraws them.
                baseModelList.remove(liveVideoInfo);
                notifyDataSetChanged();
                App.Logger.t(context, R.string.delete_success);
            }

        }.execute();
    }


}
