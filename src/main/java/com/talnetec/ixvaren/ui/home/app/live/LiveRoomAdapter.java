/*
 * Turns a list of live rooms into rows that each show two rooms side by side, with square covers
 * sized so two fit across the screen. Each cell carries its LiveRoom as the view tag, and the
 * shared click and long-click listeners read it back. A tap opens the broadcaster screen for the
 * room's creator and the viewer screen for anyone else. A long press lets the creator edit or
 * delete, and lets an admin delete. Deletion asks for confirmation, calls LiveBiz, and removes the
 * room and redraws only after the call succeeds.
 */
package com.talnetec.ixvaren.ui.home.app.live;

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
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;

import java.util.List;

public class LiveRoomAdapter extends ZYAdapter {

    /**
     * Side length in pixels of each square cover, computed in init.
     */
    private int size;
    /**
     * One LayoutParams instance is set on every cover image, so all covers share the same size.
     */
    private RelativeLayout.LayoutParams rlp;

    // 封装点击事件
    private View.OnClickListener clickLis = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the LiveRoom that getView stored on this cell.
            LiveRoom info = (LiveRoom) v.getTag();

            // 创建者进入直播界面,其他成员观众进入观看界面.
            Intent intent;
            // The creator, matched by user id, gets the recording screen; everyone else gets
            // playback.
            if (info.getCreator().getId() == App.getCurrentUser().getId()) {
                intent = new Intent(context, LiveVideoRecordActivity1.class);
            } else {
                intent = new Intent(context, LiveVideoPlayActivity2.class);
            }
            intent.putExtra("live_room", info);
            context.startActivity(intent);
        }
    };

    // 长按弹出删除或编辑选项.
    private View.OnLongClickListener longClickLis = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Declared final so the dialog's click listener can still use it after this method
            // returns.
            final LiveRoom info = (LiveRoom) v.getTag();

            if (info.getCreator().getId() == App.getCurrentUser().getId()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(new String[]{
                        "编辑", "删除"}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int w) {
                        // The item index picks the action: 0 opens the edit screen, 1 starts the
                        // delete prompt.
                        switch (w) {
                            case 0:
                                Intent intent = new Intent(context,
                                        LiveCreateActivity.class);
                                // The room goes to LiveCreateActivity under live_video_info,
                                // unlike the file extra sent by LiveListActivity when creating a
                                // new room.
                                intent.putExtra("live_video_info", info);
                                context.startActivity(intent);
                                break;

                            case 1:
                                deleteLive(info);
                                break;
                        }

                    }
                });
                builder.create().show();
                return true;
            } else if (App.getCurrentUser().isAdmin()) {
                deleteLive(info);
                return true;
            }
            // Returning false leaves the long press unconsumed for all other users.
            return false;
        }
    };

    public LiveRoomAdapter(List<BaseModel> baseModelList,
            BaseFragment fragment) {
        super(baseModelList, fragment);
    }

    public LiveRoomAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    protected void init() {
        super.init();
        // Screen width minus 7 dp padding on each side and a 5 dp gap, then halved. If dip2px
        // gives 21 px and 15 px on a 1080 px screen, size = (1080 - 42 - 15) / 2 = 511 with
        // integer division.
        size = (App.getScreenWidth() - DensityUtil.dip2px(context, 7) * 2 - DensityUtil
                .dip2px(context, 5)) / 2;
        rlp = new RelativeLayout.LayoutParams(size, size);
    }

    @Override
    public int getCount() {
        // Rows needed at two rooms per row, which is n/2 rounded up: 5 rooms give 2 + 1 = 3 rows,
        // 4 give 2, and 0 give 0.
        return baseModelList.size() / 2 + baseModelList.size() % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row looks up its views once and caches them in a holder; a recycled row takes the
        // holder back from its tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_live_video_list,
                    null);
            holder = new ViewHolder();
            holder.llItem1 = (LinearLayout) convertView
                    .findViewById(R.id.ll_item_1);
            holder.llItem2 = (LinearLayout) convertView
                    .findViewById(R.id.ll_item_2);

            holder.ivIcon1 = (ImageView) convertView.findViewById(R.id.iv_icon_1);
            holder.ivIcon2 = (ImageView) convertView.findViewById(R.id.iv_icon_2);
            holder.ivIcon1.setLayoutParams(rlp);
            holder.ivIcon2.setLayoutParams(rlp);

            holder.tvTitle1 = (TextView) convertView
                    .findViewById(R.id.tv_title_1);
            holder.tvTitle2 = (TextView) convertView
                    .findViewById(R.id.tv_title_2);

            holder.tvWatchCount1 = (TextView) convertView
                    .findViewById(R.id.tv_watch_count_1);
            holder.tvWatchCount2 = (TextView) convertView
                    .findViewById(R.id.tv_watch_count_2);

            holder.ivIndicator1 = (ImageView) convertView
                    .findViewById(R.id.iv_live_status_indicator_1);
            holder.ivIndicator2 = (ImageView) convertView
                    .findViewById(R.id.iv_live_status_indicator_2);

            holder.tvStatusName1 = (TextView) convertView
                    .findViewById(R.id.tv_status_1);
            holder.tvStatusName2 = (TextView) convertView
                    .findViewById(R.id.tv_status_2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Row position covers list items 2*position and 2*position+1. The left item always exists
        // because getCount rounds up.
        LiveRoom info1 = (LiveRoom) baseModelList.get(position * 2);
        LoadImageUtil.loadImage(context, info1.getCover(),
                R.drawable.default_live_video_icon,
                R.drawable.default_live_video_icon, holder.ivIcon1);
        holder.tvTitle1.setText(info1.getName());
        holder.tvWatchCount1.setText(context.getString(
                R.string.live_watch_count_format, info1.getMemberCount()) + "    "
                + info1.getCreator().getUserName());

        // 监听
        holder.llItem1.setTag(info1);
        holder.llItem1.setOnClickListener(clickLis);
        holder.llItem1.setOnLongClickListener(longClickLis);

        holder.ivIndicator1.setImageResource(info1.getStatusIndicatorIconRes());
        holder.tvStatusName1.setText(info1.getStatusNameRes());

        // The right cell is filled only when its item exists. With 5 rooms, row 2 holds index 4
        // only, since 5 < 5 fails.
        if (position * 2 + 1 < baseModelList.size()) {
            LiveRoom info2 = (LiveRoom) baseModelList.get(position * 2 + 1);
            holder.llItem2.setVisibility(View.VISIBLE);

            LoadImageUtil.loadImage(context, info2.getCover(),
                    R.drawable.default_live_video_icon,
                    R.drawable.default_live_video_icon, holder.ivIcon2);
            holder.tvTitle2.setText(info2.getName());
            holder.tvWatchCount2.setText(context.getString(
                    R.string.live_watch_count_format, info2.getMemberCount()) + "    "
                    + info2.getCreator().getUserName());

            holder.ivIndicator2.setImageResource(info2.getStatusIndicatorIconRes());
            holder.tvStatusName2.setText(info2.getStatusNameRes());

            // 监听
            holder.llItem2.setTag(info2);
            holder.llItem2.setOnClickListener(clickLis);
            holder.llItem2.setOnLongClickListener(longClickLis);
        } else {
            // Hiding the cell keeps its space in the row and hides whatever room recycling left in
            // it.
            holder.llItem2.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Caches both cells' views for one row so recycled rows skip findViewById.
     */
    private class ViewHolder {
        LinearLayout llItem1;
        LinearLayout llItem2;

        ImageView ivIcon1;
        ImageView ivIcon2;

        TextView tvTitle1;
        TextView tvTitle2;

        TextView tvWatchCount1;
        TextView tvWatchCount2;

        ImageView ivIndicator1;
        ImageView ivIndicator2;

        TextView tvStatusName1;
        TextView tvStatusName2;
    }

    // 删除网络直播列表中的直播
    private void deleteLive(final LiveRoom info) {
        // Asks for confirmation first; only OK goes on to the server call.
        new PromptOkCancel(context) {

            @Override
            protected void onOk() {
                doDeleteLive(info);
            }
        }.show(R.string.prompt, R.string.confirm_delete_live);
    }

    private void doDeleteLive(final LiveRoom info) {
        // The server delete runs in doExecute, and the list changes only in onExecuteSucceeded, so
        // a failed call leaves the room on screen.
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                LiveBiz.deleteLive(info.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void t) {
                // remove matches the same LiveRoom object taken from this list.
                // notifyDataSetChanged then recomputes getCount, so every room after it moves back
                // one cell.
                baseModelList.remove(info);
                notifyDataSetChanged();
                App.Logger.t(context, R.string.delete_success);
            }

        }.execute();
    }

}
