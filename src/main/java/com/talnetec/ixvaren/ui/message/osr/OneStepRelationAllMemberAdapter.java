/*
 * Binds User entries to rows of item_course_member, each showing the avatar (with a default image
 * as placeholder and on error) and the user name; tapping a row opens that user's profile. Rows
 * are recycled through a view holder stored under one view tag, while the row's current user goes
 * under a second tag that the single shared click listener reads back.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class OneStepRelationAllMemberAdapter extends ZYAdapter {

    public OneStepRelationAllMemberAdapter(List<BaseModel> baseModelList, Context context)
    {
        super(baseModelList, context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vh;
        if(convertView==null)
        {
            convertView=View.inflate(context,R.layout.item_course_member,null);
            vh=new ViewHolder(convertView);
            // setTag(int, Object) only accepts application resource ids as keys, which is why
            // string resource ids serve as tag keys here.
            convertView.setTag(R.string.convertview_viewholder_tag, vh);
        }
        else
        {
            vh=(ViewHolder)convertView.getTag(R.string.convertview_viewholder_tag);
        }

        // Every element of baseModelList must be a User, since any other BaseModel subtype throws
        // ClassCastException at this cast.
        User user = (User) baseModelList.get(position);

        LoadImageUtil.loadImage(context, user.getFace(), R.drawable.default_avatar_in_profile,
                R.drawable.default_avatar_in_profile, vh.ivCourseMemberIcon);
        vh.tvCourseMemberName.setText(user.getUserName());

        // Rewritten on every bind, so a recycled row opens the profile of the user it now shows
        // and not the one it showed before.
        convertView.setTag(R.string.convertview_clicklistener_tag, user);
        convertView.setOnClickListener(click);

        return convertView;
    }

    class ViewHolder{
        ImageView ivCourseMemberIcon;
        TextView tvCourseMemberName;
        public ViewHolder(View view){
            ivCourseMemberIcon = (ImageView) view.findViewById(R.id.iv_course_member_icon);
            tvCourseMemberName = (TextView) view.findViewById(R.id.tv_course_member_name);
        }
    }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = (User) v.getTag(R.string.convertview_clicklistener_tag);
            // An id of zero or below counts as not initialized, so the tap only shows a message
            // instead of opening a profile.
            if (user.getId() <= 0) {
                App.Logger.t(context, context.getString(R.string.user_not_inited));
            } else {
                CommonOperation.showUserInfo(user.getId(), context);
            }
        }
    };
}
