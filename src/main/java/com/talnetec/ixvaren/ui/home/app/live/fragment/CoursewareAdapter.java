/*
 * Binds LiveRoomCourseware items into rows showing the name, the formatted upload time, the file
 * size and a type icon, and opens the tapped item through CommonOperation. Each row view carries
 * two keyed tags: its ViewHolder, so recycled rows skip findViewById, and the item last bound to
 * it, which the one shared click listener reads to know which courseware to open.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.live.model.LiveRoomCourseware;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class CoursewareAdapter extends ZYAdapter {

    public CoursewareAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    /**
     * Every item in baseModelList must be a LiveRoomCourseware, or the cast below throws
     * ClassCastException.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_courseware_list, null);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            // Tag keys are resource ids, as View.setTag(int, Object) requires; the holder and the
            // bound item use different keys so both fit on one view.
            convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
        } else viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);

        LiveRoomCourseware courseware = (LiveRoomCourseware) baseModelList.get(position);

        viewHolder.tvName.setText(courseware.getName());
        viewHolder.tvTime.setText(DatetimeUtil.convertDateTime(courseware.getUploadTime()));
        viewHolder.tvSize.setText(StringUtil.getFileSize(courseware.getFileSize()));
        viewHolder.ivIcon.setImageResource(courseware.getFileTypeImageRes());

        // Re-set on every bind, so a recycled row opens the item it now shows rather than the one
        // it showed before.
        convertView.setTag(R.string.convertview_clicklistener_tag, courseware);
        convertView.setOnClickListener(clickLis);

        return convertView;
    }

    private View.OnClickListener clickLis = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LiveRoomCourseware courseware =
                    (LiveRoomCourseware) v.getTag(R.string.convertview_clicklistener_tag);
            CommonOperation.openCourseware(context, courseware);
        }
    };

    private class ViewHolder {
        TextView tvName;
        TextView tvTime;
        TextView tvSize;
        ImageView ivIcon;
    }

}
