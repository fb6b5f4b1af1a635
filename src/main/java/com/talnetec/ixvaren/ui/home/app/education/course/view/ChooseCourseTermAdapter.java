/*
 * Shows course-selection notices as rows with title, publish time and summary, and opens
 * ChooseCourseClauseActivity when one is tapped. Each row carries its notice as a tag. The shared
 * listener sends only the notice id, so the next screen gets the id rather than the notice itself.
 */
package com.talnetec.ixvaren.ui.home.app.education.course.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.education.course.ChooseCourseClauseActivity;
import com.talnetec.ixvaren.ui.home.app.education.model.ChooseCourseNotice;

import java.util.List;

public class ChooseCourseTermAdapter extends ZYAdapter{

	public ChooseCourseTermAdapter(List<BaseModel> baseModelList,
			Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChooseCourseTermViewHolder holder = null;
		// New rows are inflated and their three text views cached in a holder tag. Recycled rows
		// reuse it, and all three texts are overwritten.
		if(convertView == null){
			convertView = View.inflate(context,R.layout.item_choose_course_term, null);
			holder = new ChooseCourseTermViewHolder();
			holder.tvTermTitle = (TextView) convertView.findViewById(R.id.tv_term_title);
			holder.tvTermCreateTime = (TextView) convertView.findViewById(R.id.tv_term_create_time);
			holder.tvTermSubTitle = (TextView) convertView.findViewById(R.id.tv_term_sub_title);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		}else {
			holder = (ChooseCourseTermViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		
		ChooseCourseNotice chooseCourseNotice = (ChooseCourseNotice) baseModelList.get(position);
		holder.tvTermTitle.setText(chooseCourseNotice.getTitle());
		holder.tvTermCreateTime.setText(chooseCourseNotice.getPublishTime());
		holder.tvTermSubTitle.setText(chooseCourseNotice.getSummary());
		// Re-tagging on every bind keeps the tag pointing at the notice now shown, since a
		// recycled view may have displayed another position.
		convertView.setTag(R.string.convertview_clicklistener_tag, chooseCourseNotice);
		convertView.setOnClickListener(click);
		return convertView;
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ChooseCourseNotice chooseCourseNotice = (ChooseCourseNotice) v.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, ChooseCourseClauseActivity.class);
			intent.putExtra("choose_course_notice_id", chooseCourseNotice.getId());
			context.startActivity(intent);
		}
	};
	
	/**
	 * Holds the three text views of one notice row.
	 */
	private class ChooseCourseTermViewHolder {
		TextView tvTermTitle, tvTermCreateTime, tvTermSubTitle;
	}

}
