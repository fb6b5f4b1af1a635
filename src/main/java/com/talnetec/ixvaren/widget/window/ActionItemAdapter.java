/*
 * Binds a list of ActionItem entries to rows inflated from item_more_action_window. It uses a view
 * holder so recycled rows skip repeated findViewById lookups. The list is held by reference and
 * indexed directly, so a row's position and its item id are the same number.
 */
package com.talnetec.ixvaren.widget.window;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;

import java.util.List;

public class ActionItemAdapter extends BaseAdapter {
    private Context context;
    private List<ActionItem> actionList;

    public ActionItemAdapter(Context context, List<ActionItem> actionList) {
        this.context = context;
        this.actionList = actionList;
    }

    @Override
    public int getCount() {
        return actionList.size();
    }

    @Override
    public Object getItem(int position) {
        return actionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, matching the index MoreActionWindow passes to onActionItemClick.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_more_action_window, null);
            vh.ivActionIcon = (ImageView) convertView.findViewById(R.id.iv_action_icon);
            vh.tvActonName = (TextView) convertView.findViewById(R.id.tv_action_name);
            // The holder is stored in the tag so a recycled convertView reaches its children
            // without another lookup.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        ActionItem action = actionList.get(position);
        // An icon id of 0 means no icon; the else branch also hides an icon left visible by the
        // row's previous item.
        if (action.getIconId() != 0) {
            vh.ivActionIcon.setImageResource(action.getIconId());
            vh.ivActionIcon.setVisibility(View.VISIBLE);
        } else {
            vh.ivActionIcon.setVisibility(View.GONE);
        }

        // A nonzero name resource takes priority over the name string; if neither is set the text
        // is left as it was.
        if (action.getNameId() != 0) {
            vh.tvActonName.setText(action.getNameId());
        } else if (action.getName() != null) {
            vh.tvActonName.setText(action.getName());
        }

        return convertView;
    }

    private class ViewHolder {
        private ImageView ivActionIcon;
        private TextView tvActonName;
    }
}
