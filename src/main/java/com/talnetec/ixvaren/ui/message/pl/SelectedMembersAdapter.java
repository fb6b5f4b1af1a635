/*
 * Shows the selected members in a RecyclerView, one row per MemberItem, built from
 * item_selected_member with the employee's avatar and name. Row taps go to the registered
 * OnItemClickListener along with the row's position. The adapter reads from the list given to its
 * constructor, so a caller that changes that list must notify the adapter itself.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.model.MemberItem;

import java.util.List;

public class SelectedMembersAdapter extends RecyclerView.Adapter<SelectedMembersAdapter.SelectedMembersViewHolder> {
    private Context context;
    /**
     * Holds the caller's list, not a copy; getItemCount and onBindViewHolder read it each time
     * they run.
     */
    private List<MemberItem> memberItems;
    private OnItemClickListener onItemClickListener;
    public SelectedMembersAdapter(Context context, List<MemberItem> memberItems){
        this.context = context;
        this.memberItems = memberItems;
    }
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Callback for row taps; pos is the position the row had when it was last bound.
     */
    public interface  OnItemClickListener{
        void itemClickLstener(View view, int pos);
    }

    @Override
    public int getItemCount() {
        return memberItems.size();
    }

    @Override
    public void onBindViewHolder(SelectedMembersViewHolder holder, final int position) {
        MemberItem memberItem = memberItems.get(position);
        // The avatar loads from the employee's userface, with default_avatar passed for both
        // drawable arguments.
        LoadImageUtil.loadImage(
                context,
                memberItem.getEmployee().getUserface(),
                R.drawable.default_avatar,
                R.drawable.default_avatar,
                holder.ivAvatar);
        holder.tvName.setText(memberItem.getEmployee().getName());
        // A new listener is attached on every bind, so a recycled row reports its current
        // position. It calls onItemClickListener without a check, so setOnItemClickListener should
        // be called before rows can be tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.itemClickLstener(v, position);
            }
        });
    }

    @Override
    public SelectedMembersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.item_selected_member, null);
        return new SelectedMembersViewHolder(view);
    }

    public class SelectedMembersViewHolder extends RecyclerView.ViewHolder {
         TextView tvName;
         ImageView ivAvatar;
        public SelectedMembersViewHolder(View itemView) {
            super(itemView);
            tvName= (TextView) itemView.findViewById(R.id.tv_name);
            ivAvatar = (ImageView) itemView.findViewById(R.id.iv_avatar);
        }
    }
}
