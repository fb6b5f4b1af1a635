/*
 * Feeds a grid with a capped preview of users plus an optional extra cell that opens the full
 * member list. When the list holds at least pageMaxCount users, getCount adds one cell at index
 * users.size(). Tapping that cell's avatar starts OneStepRelationAllMemberActivity with the
 * relation, while tapping a user avatar opens that user's profile. The view holder builds each
 * avatar square in code, sized from the screen width, and inserts it at the front of the inflated
 * layout.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class OneStepRelationMemberAdapter extends BaseAdapter {

    /**
     * These are the same resource ids the all-member adapter uses as tag keys, one for the holder
     * and one for the bound user.
     */
    public static final int CONVERTVIEW_VIEWHOLDER_TAG = R.string.convertview_viewholder_tag;
    public static final int CONVERTVIEW_CLICKLISTENER_TAG = R.string.convertview_clicklistener_tag;

    private List<User> users;
    /**
     * Once users.size() reaches this cap, getCount appends the "more" cell.
     */
    private int pageMaxCount;
    private int imageWidth;
    private Context context;
    //跳转到所有群成员界面的关系
    private OneStepRelation relation;

    public OneStepRelationMemberAdapter(Context context, List<User> users, int pageMaxCount, OneStepRelation relation) {
        this.context = context;
        this.users = users;
        this.pageMaxCount = pageMaxCount;
        this.relation = relation;
        // Screen width minus 64 dp, split across four columns; for example, 1080 px with 64 dp
        // equal to 192 px gives (1080 - 192) / 4 = 222 px per avatar side.
        imageWidth = (App.getScreenWidth() - DensityUtil.dip2px(context, 64)) / 4;
    }

    @Override
    public int getCount() {
        // With a cap of 19, 18 users give 18 cells, while 19 users give 20 cells, the last at
        // position 19 being the "more" cell.
        if (users.size() < pageMaxCount) {
            return users.size();
        } else {
            return users.size() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        if (position < users.size()) {
            return users.get(position);
        }
        // The "more" cell has no user behind it, so its position is returned instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MsgMemberViewHolder vh;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_msg_member_window, null);
            vh = new MsgMemberViewHolder(convertView);
            convertView.setTag(CONVERTVIEW_VIEWHOLDER_TAG, vh);
        } else {
            vh = (MsgMemberViewHolder) convertView.getTag(CONVERTVIEW_VIEWHOLDER_TAG);
        }

        // Every holder builds a delete badge, but it is hidden on every bind here.
        vh.ivDel.setVisibility(View.GONE);

        if (position == users.size()) {//超过最大数
            vh.ivAvatar.setImageResource(R.drawable.icon_tcourse_member_more);
            // A cell recycled from a user shows no name; its user tag stays, as this listener
            // reads none.
            vh.tvName.setText("");
            vh.ivAvatar.setOnClickListener(click);
        } else {
            User user = users.get(position);
            LoadImageUtil.loadImage(context, user.getFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, vh.ivAvatar);
            vh.tvName.setText(user.getUserName());
            // Rewritten on each bind, so a recycled cell's avatar gives userDetailClick the user
            // it currently shows.
            vh.ivAvatar.setTag(CONVERTVIEW_CLICKLISTENER_TAG, user);
            vh.ivAvatar.setOnClickListener(userDetailClick);
        }

        return convertView;
    }

    private class MsgMemberViewHolder {

        ImageView ivAvatar;
        ImageView ivDel;
        TextView tvName;

        public MsgMemberViewHolder(View contentView) {
            RelativeLayout rlMemberAvatarContainer = new RelativeLayout(context);
            // The params are LinearLayout ones because the container goes into the inflated root,
            // which is cast to LinearLayout below; each side gets a 7 dp margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
            int margin = DensityUtil.dip2px(context, 7);
            lp.setMargins(margin, margin, margin, margin);
            rlMemberAvatarContainer.setLayoutParams(lp);

            ivAvatar = new ImageView(context);
            ivAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ivAvatar.setLayoutParams(new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rlMemberAvatarContainer.addView(ivAvatar);

            ivDel = new ImageView(context);
            ivDel.setImageResource(R.drawable.delete_pic_click);
            // Added after the avatar, so it is drawn on top of it.
            rlMemberAvatarContainer.addView(ivDel);

            LinearLayout llMemberContainer = (LinearLayout) contentView;
            // Index 0 places the avatar ahead of the layout's existing children, including the
            // name view.
            llMemberContainer.addView(rlMemberAvatarContainer, 0);

            tvName = (TextView) contentView.findViewById(R.id.tv_name);
        }
    }

    private View.OnClickListener userDetailClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            User user = (User) v.getTag(CONVERTVIEW_CLICKLISTENER_TAG);
            // As in the all-member adapter, an id of zero or below only shows a "not initialized"
            // message.
            if (user.getId() <= 0) {
                App.Logger.t(context, context.getString(R.string.user_not_inited));
            } else {
                CommonOperation.showUserInfo(user.getId(), context);
            }
        }
    };

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(context, OneStepRelationAllMemberActivity.class);
            // OneStepRelationAllMemberActivity reads the relation back under this same key, so the
            // two strings must match.
            intent.putExtra("one_step_relation", relation);
            context.startActivity(intent);

        }
    };
}
