/*
 * Binds a teacher's files (TFile) into rows that show a file-type icon and the file name, and
 * opens the file's media URI as a document when a row is tapped. Every entry in ZYAdapter's
 * baseModelList must be a TFile, because getView casts it without a check. Each row stores its
 * TFile under the click tag for the shared listener.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.model.TFile;
import com.talnetec.ixvaren.util.CommonOperation;

import java.util.List;

public class TeacherOfMaterialAdapter extends ZYAdapter {

	public TeacherOfMaterialAdapter( List<BaseModel> baseModelList,
			Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_metrail_type, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		TFile item = (TFile) baseModelList.get(position);
		// getLessonTypeIcon supplies a drawable resource id, which is set directly without going
		// through the image loader.
		viewHolder.ivFileTypeIcon.setImageResource(item.getLessonTypeIcon());
		viewHolder.tvFileTitle.setText(item.getFilename() + "");
		
		// The row is tagged again on each bind, so a recycled row opens the file it shows now and
		// not the one it showed before.
		convertView.setTag(R.string.convertview_clicklistener_tag, item);
		convertView.setOnClickListener(click);
		return convertView;
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TFile item = (TFile) v.getTag(R.string.convertview_clicklistener_tag);
	
			// Both the media URI and the file name of the tapped row are handed to the document
			// opener.
			CommonOperation.openDocument(context, item.getMediaUri(), item.getFilename(), true);
			
		}
	};
	
	class ViewHolder{
		ImageView ivFileTypeIcon;
		TextView tvFileTitle;
		
		public ViewHolder(View convertView) {
			ivFileTypeIcon = (ImageView) convertView.findViewById(R.id.iv_file_type_icon);
			tvFileTitle = (TextView) convertView.findViewById(R.id.tv_file_title);
		}
	}

	
}
