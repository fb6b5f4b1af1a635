/*
 * Shows blacklisted users in a list and keeps it in step with BlacklistChangeEvent posts on
 * EventBus. The list starts empty and changes only through those events. A user whose
 * isInBlacklist is true is appended, any other user is removed, and then the adapter is told to
 * redraw. Each row shows the user's name and avatar and, when tapped, opens UserInfoActivity for
 * that user's code.
 */
package com.talnetec.ixvaren.ui.my.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManageBlacklistActivity extends BaseHeaderActivity {

    private ListView lv;
    private BaseAdapter adapter;
    private List<BaseModel> userList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_blacklist);
        setHeaderCenterTextStr("黑名单");

        init();
    }

    private void init() {
        lv = (ListView) findViewById(R.id.lv);
        userList = new ArrayList<>();
        adapter = new BlacklistAdapter(userList, this);
        lv.setAdapter(adapter);
    }

    @Override
    protected boolean needRegisterEventBus() {
        // The @Subscribe handler below receives posts only while this instance is registered with
        // EventBus.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnBlacklistChangeEvent(BlacklistChangeEvent event) {
        if (event.user.isInBlacklist()) {
            // A user posted twice while blacklisted is appended twice, since nothing checks for
            // duplicates.
            userList.add(event.user);
        } else {
            // remove(Object) matches by equals and drops only the first match. A user not in the
            // list leaves it unchanged.
            userList.remove(event.user);
        }

        adapter.notifyDataSetChanged();
    }

    public static class BlacklistChangeEvent {
        private User user;

        public BlacklistChangeEvent(User user) {
            this.user = user;
        }
    }

    private class BlacklistAdapter extends ZYAdapter {

        public BlacklistAdapter(List<BaseModel> baseModelList, Context context) {
            super(baseModelList, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_blacklist_user, null);
                holder = new ViewHolder(convertView);
            } else {
                // A recycled row already carries its holder under this key, set in the ViewHolder
                // constructor, so the findViewById lookups run once per row.
                holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
            }

            User user = (User) baseModelList.get(position);
            holder.tvName.setText(user.getUserName());
            LoadImageUtil.loadImage(context, user.getFace(),
                    R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);

            // The row's current user is stored on the view itself, so the one shared listener
            // reads the right user even after the row is recycled.
            convertView.setTag(R.string.convertview_clicklistener_tag, user);
            convertView.setOnClickListener(onClick);

            return convertView;
        }

        private View.OnClickListener onClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                User user = (User) v.getTag(R.string.convertview_clicklistener_tag);

                Intent intent = new Intent(context, UserInfoActivity.class);
                intent.putExtra("key_user_code", user.getCode());
                context.startActivity(intent);
            }
        };

        private class ViewHolder {
            public ImageView ivAvatar;
            public TextView tvName;

            public ViewHolder(View view) {
                ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
                tvName = (TextView) view.findViewById(R.id.tv_name);

                // Keyed tags need a resource id as the key, which is why string resource ids serve
                // as tag keys here.
                view.setTag(R.string.convertview_viewholder_tag, this);
            }
        }
    }
}
