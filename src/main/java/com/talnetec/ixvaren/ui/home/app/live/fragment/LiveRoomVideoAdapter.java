/*
 * Binds LiveRoomVideo items into rows showing the title, formatted duration, play count and a
 * cover image loaded through LoadImageUtil. New rows are inflated once and keep a ViewHolder under
 * a keyed tag so recycled rows reuse their child views, and each cover is given the same 16:9
 * layout parameters.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoPlayActivity2;
import com.talnetec.ixvaren.ui.home.app.live.model.LiveRoomVideo;

import java.util.List;

public class LiveRoomVideoAdapter extends ZYAdapter {

    public LiveRoomVideoAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_live_room_video_list, null);
            viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tvPlayNum = (TextView) convertView.findViewById(R.id.tv_play_num);
            viewHolder.tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
            viewHolder.ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
            // Applied only when a row is first inflated; recycled rows keep the params they
            // already have.
            viewHolder.ivCover.setLayoutParams(rlp);
            convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);

        // Every item must be a LiveRoomVideo, or this cast throws.
        LiveRoomVideo liveRoomVideo = (LiveRoomVideo) baseModelList.get(position);

        viewHolder.tvTitle.setText(liveRoomVideo.getName());
        viewHolder.tvDuration.setText(StringUtil.genTimeString(liveRoomVideo.getDuration()));
        // The watch count fills the format argument of play_times_format.
        viewHolder.tvPlayNum.setText(context.getString(R.string.play_times_format, liveRoomVideo.getWatchCount()));
        // default_video_icon is passed for both of the loader's fallback drawables.
        LoadImageUtil.loadImage(context, liveRoomVideo.getCover(),
                R.drawable.default_video_icon, R.drawable.default_video_icon, viewHolder.ivCover);

        return convertView;
    }

    private View.OnClickListener clickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LiveRoomVideo liveRoomVideo = (LiveRoomVideo)
                    v.getTag(R.string.convertview_clicklistener_tag);
            Intent intent = new Intent(context, LiveVideoPlayActivity2.class);
            intent.putExtra("live_room_video", liveRoomVideo);
            context.startActivity(intent);
        }
    };

    /**
     * One instance, built when the adapter is constructed: full width and a height of nine
     * sixteenths of the screen width in integer arithmetic, so a 1080-pixel screen gives 1080 * 9
     * / 16 = 607.
     */
    private RelativeLayout.LayoutParams rlp =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    App.getScreenWidth() * 9 / 16);

    private class ViewHolder {
        TextView tvTitle;
        TextView tvDuration;
        TextView tvPlayNum;
        ImageView ivCover;
    }
}
