/*
 * Backs the user search-result list. Each row shows a User's face image and user name and reuses
 * the contacts list item layout. Rows are recycled through a holder under a keyed tag, and the
 * User is tagged on each bind. The shared listener either sends a personal letter directly or
 * opens the user's info page.
 */
package com.talnetec.ixvaren.ui.message.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class ResultUserAdapter extends ZYAdapter {

    public ResultUserAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            // This is the same row layout as the contacts list, so it must contain iv_avatar and
            // tv_name.
            convertView = View.inflate(context, R.layout.contacts_fragment_list_item, null);
            holder = new ViewHolder();

            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);

            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        User user = (User) baseModelList.get(position);

        // The default avatar serves both as the placeholder and as the fallback when the face
        // image cannot be shown.
        LoadImageUtil.loadImage(context, user.getFace(), R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);
        holder.tvName.setText(user.getUserName());
        
        convertView.setTag(R.string.convertview_clicklistener_tag, user); // 设置传递参数
        // One listener instance serves every row; it finds the user from the view's tag instead of
        // from the position.
        convertView.setOnClickListener(cli); // 设置监听器
        
        return convertView;
    }
    
    /**
     * Unlike the other adapters' listeners, this field has package access rather than private
     * access.
     */
    View.OnClickListener cli = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // All other ids go to showUserInfo, which receives only the id and the context, not
            // the whole User.
            User user = (User) v.getTag(R.string.convertview_clicklistener_tag); // 获取传递参数
            // 特殊用户id，直接发私信
            if (user.getId() == User.MY_COMPUTER_UID) {
                CommonOperation.sendPersonalLetter(context, user);
            } else {
                CommonOperation.showUserInfo(user.getId(), context);
            }
        }
    };

    private class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
    }
}
