/*
 * Base list adapter for icon-plus-name rows, backed by the caller's List of BaseModel, which is
 * kept by reference rather than copied. getView inflates user_info_content_item once for each
 * recycled view and caches the icon and name views in a ViewHolder tag. Subclasses implement only
 * setView to fill the holder for a position.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;

import java.util.List;

public abstract class UserInfoContentAdapter extends BaseAdapter {
    protected Context context;
    protected List<BaseModel> listData;

    public UserInfoContentAdapter(Context context,
                                  List<BaseModel> listData) {
        this.context = context;
        this.listData = listData;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new view is inflated only when there is none to recycle; recycled views reuse the
        // holder stored in their tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = View.inflate(context, R.layout.user_info_content_item, null);
            vh.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            vh.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        setView(vh, position);
        return convertView;
    }

    /**
     * Called for every row, new or recycled, so implementations must set every field and not rely
     * on earlier contents.
     */
    protected abstract void setView(ViewHolder vh, int position);


    class ViewHolder {
        ImageView ivIcon;
        TextView tvName;
    }
}
