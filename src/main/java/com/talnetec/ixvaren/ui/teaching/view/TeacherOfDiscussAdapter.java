/*
 * Binds a teacher's discussion topics (TTalk) into rows with a type icon, a title and content, and
 * opens the topic as a web page when a row is tapped. Items come from the baseModelList held by
 * ZYAdapter, and each entry must be a TTalk because getView casts it without a check. Each bound
 * row carries its TTalk under the click tag, and the shared listener reads it back to build the
 * page URL.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.model.TTalk;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.util.List;

public class TeacherOfDiscussAdapter extends ZYAdapter {
	public TeacherOfDiscussAdapter(List<BaseModel> baseModelList,
			Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_talk_space, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}
		TTalk item = (TTalk) baseModelList.get(position);
		
		// The item's icon name gets LoadImageUtil.PREFIX_DRAWABLE in front of it before loading,
		// and teaching_topic_course is given for both fallback drawables.
		LoadImageUtil.loadImage(context, LoadImageUtil.PREFIX_DRAWABLE + item.getTalkTypeIcon(), R.drawable.teaching_topic_course, 
				R.drawable.teaching_topic_course, viewHolder.ivTalkIcon);
		
		viewHolder.tvTalkTitle.setText(item.getTitle() + "");
		viewHolder.tvTalkContent.setText(item.getContent());
		
		// The listener and tag are set on every bind, so a recycled row always opens the topic it
		// currently shows.
		convertView.setOnClickListener(click);
		convertView.setTag(R.string.convertview_clicklistener_tag, item);
		return convertView;
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TTalk item = (TTalk) v
					.getTag(R.string.convertview_clicklistener_tag);
			
			// The URL is the teaching base URL followed by the teacher, thread and current-user
			// ids. For example, teacherId 5, topic id 12 and user id 7 give base +
			// "/teacher/5/thread3/12/user/7". App.getCurrentUser() must return a user at tap time.
			String baseUrl = AppConfig.TEACHING_BIZ_BASE_URL
					+ "/teacher/" + item.getTeacherId() + "/thread3/" + item.getId() + "/user/" + App.getCurrentUser().getId();
			SCWebUtil.openWeb(context, baseUrl, item.getTitle());
		}
	};

	class ViewHolder {
		ImageView ivTalkIcon;
		TextView tvTalkTitle, tvTalkContent;

		public ViewHolder(View convertView) {
			ivTalkIcon = (ImageView) convertView.findViewById(R.id.iv_comment_face);
			tvTalkTitle = (TextView) convertView.findViewById(R.id.tv_comment_creator);
			tvTalkContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
		}
	}
}
