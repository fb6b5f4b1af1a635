/*
 * Renders each course member as a row with an avatar and a name. Recycled row views are reused
 * through a holder stored under a dedicated tag key. Every item must be a TCourseMember, and the
 * course topic image is passed for both of the avatar loader's placeholder slots.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMember;

import java.util.List;

public class CourseMemberAdapter extends ZYAdapter {

    public CourseMemberAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            // Inflating with a null parent means the root layout params in the row XML are not
            // applied against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_course_member, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            // The holder sits under its own tag key, leaving other keys free for per-row data.
            holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        TCourseMember member = (TCourseMember) baseModelList.get(position);

        // Reads the member's nested user directly, so each member must carry a user object.
        LoadImageUtil.loadImage(context, member.getUser().getMediumAvatar(),
                R.drawable.teaching_topic_course, R.drawable.teaching_topic_course,
                holder.ivCourseMemberIcon);

        holder.tvCourseMemberName.setText(member.getUser().getName());


        return convertView;
    }

    /**
     * Holds the two child views found once per inflated row, so binding a recycled row needs no
     * further lookups.
     */
    class ViewHolder {
        ImageView ivCourseMemberIcon;
        TextView tvCourseMemberName;

        public ViewHolder(View root) {
            ivCourseMemberIcon = (ImageView) root.findViewById(R.id.iv_course_member_icon);
            tvCourseMemberName = (TextView) root.findViewById(R.id.tv_course_member_name);
        }

    }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final TCourse item = (TCourse) v.getTag(R.string.convertview_clicklistener_tag);
            Intent intent = new Intent(context, CourseDetailActivity.class);
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(item);
            intent.putExtra("tcourse", json);
            context.startActivity(intent);
        }
    };


}
