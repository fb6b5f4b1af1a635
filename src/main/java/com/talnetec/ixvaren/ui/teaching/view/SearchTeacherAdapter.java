/*
 * Binds teacher search results to rows showing the avatar, name, about text, follower and course
 * counts, and a follow toggle. A tap on the toggle reads the teacher's followed flag and sends
 * either a follow or an unfollow request. On success it updates the icon and the model, then posts
 * a space event and a followed-state event on EventBus. A tap elsewhere on the row opens
 * TeacherDetailActivity with the teacher serialised as JSON.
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
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.AddSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.event.ChangeFollowedTeacherStateEvent;
import com.talnetec.ixvaren.ui.teaching.event.RemoveSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.model.TSpace;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.teacher.TeacherDetailActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SearchTeacherAdapter extends ZYAdapter {

    /**
     * Holds the followed flag of the teacher most recently toggled. It is read right after being
     * written in the toggle listener, where a value of 0 selects follow.
     */
    private int followedState;
    public SearchTeacherAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with the parent and attachToRoot set to false lets the row take layout
            // params from the list without being added to it here.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_teacher, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(R.string.convertview_viewholder_tag,holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }
        TUser tUser = (TUser) baseModelList.get(position);

        LoadImageUtil.loadImage(context,tUser.getMediumAvatar(),R.drawable.default_avatar_in_message,R.drawable.default_avatar_in_message,holder.ivRecomendTecherAvatar);
        holder.tvRecomendTeacherName.setText(tUser.getName());
        holder.tvRecomendTeacherAbout.setText(tUser.getAbout());
        holder.tvRecomendTeacherFollower.setText(context.getString(R.string.recomend_teacher_follower_content, tUser.getFollower()));

        holder.tvCoursenum.setText(context.getString(R.string.recomend_teacher_coursenum_content, tUser.getCourseNum()));
        // Only a followed value of exactly 1 shows as selected; every other value shows as not
        // followed.
        holder.ivFollowedState.setSelected(tUser.getFollowed() == 1? true:false);
        // The toggle and the row each store the same teacher under the click-listener tag key, so
        // each shared listener can tell which teacher was touched.
        holder.ivFollowedState.setTag(R.string.convertview_clicklistener_tag, tUser);
        holder.ivFollowedState.setOnClickListener(changeFollowedStateListener);
        convertView.setTag(R.string.convertview_clicklistener_tag, tUser);
        convertView.setOnClickListener(click);

        return convertView;
    }

    /**
     * A followed value of 0 sends a follow request; any other value sends an unfollow request.
     */
    private View.OnClickListener changeFollowedStateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TUser tUser = (TUser) v.getTag(R.string.convertview_clicklistener_tag);
            followedState = tUser.getFollowed();
            if (followedState == 0)
                followUser(tUser,v);
            else
                unfollowUser(tUser,v);
        }
    };

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TUser tUser = (TUser) v.getTag(R.string.convertview_clicklistener_tag);
            Intent intent = new Intent(context, TeacherDetailActivity.class);
            // The teacher reaches the detail screen as a Gson JSON string under "tteacher", not as
            // an object extra.
            intent.putExtra("tteacher", new GsonBuilder().create().toJson(tUser));
            context.startActivity(intent);
        }
    };

    /**
     * The success callback calls findViewById on the clicked icon itself. A view whose own id
     * matches returns itself, so this selects the icon that was tapped.
     */
    private void followUser(final TUser tUser, final View stateView) {
        new BizDataAsyncTask<Void>(((BaseActivity)context).getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TeachingBiz.followUser(tUser.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                ((ImageView) stateView.findViewById(R.id.iv_followed_state)
                ).setSelected(true);
                // Setting the model to 1 keeps the icon selected when the row is rebound, and
                // makes the next tap send an unfollow request.
                tUser.setFollowed(1);
                // The space describes the teacher with id, name and the type "teacher". The same
                // fields are built on unfollow, so the add and remove events refer to the same
                // space.
                TSpace tSpace = new TSpace(tUser.getId(),tUser.getName(),"teacher",0,true);
                EventBus.getDefault().post(new AddSpaceEvent(tSpace));
                EventBus.getDefault().post(new ChangeFollowedTeacherStateEvent(tUser));
            }
        }.execute();
    }

    /**
     * Mirrors followUser: it clears the icon, sets followed to 0 and posts RemoveSpaceEvent
     * instead of AddSpaceEvent. All of this happens only after the unfollow request succeeds.
     */
    private void unfollowUser(final TUser tUser, final View state) {
        new BizDataAsyncTask<Void>(((BaseActivity)context).getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TeachingBiz.unfollowUser(tUser.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                ((ImageView) state.findViewById(R.id.iv_followed_state)
                ).setSelected(false);
                tUser.setFollowed(0);
                TSpace tSpace = new TSpace(tUser.getId(),tUser.getName(),"teacher",0,true);
                EventBus.getDefault().post(new RemoveSpaceEvent(tSpace));
                EventBus.getDefault().post(new ChangeFollowedTeacherStateEvent(tUser));
            }
        }.execute();
    }

    /**
     * Caches the six child views of a teacher row, found once when the row is inflated.
     */
    class ViewHolder {

        ImageView ivRecomendTecherAvatar;
        TextView tvRecomendTeacherName;
        TextView tvRecomendTeacherAbout;
        ImageView ivFollowedState;
        TextView tvRecomendTeacherFollower;
        TextView tvCoursenum;

        public ViewHolder(View convertView) {
            ivRecomendTecherAvatar = (ImageView) convertView.findViewById(R.id.iv_recomend_techer_avatar);
            tvRecomendTeacherName = (TextView) convertView.findViewById(R.id.tv_recomend_teacher_name);
            tvRecomendTeacherAbout = (TextView) convertView.findViewById(R.id.tv_recomend_teacher_about);
            ivFollowedState = (ImageView) convertView.findViewById(R.id.iv_followed_state);
            tvRecomendTeacherFollower = (TextView) convertView.findViewById(R.id.tv_recomend_teacher_follower);
            tvCoursenum = (TextView) convertView.findViewById(R.id.tv_coursenum);
        }
    }
}
