/*
 * Binds each supply/demand item to a recycled list row, filling in creator, time, category,
 * content, attachment thumbnails, file count and comment count. getView reuses rows through a view
 * holder kept as the row's tag, so anything set on one branch of a condition has to be reset on
 * the other. A tap on the row opens the detail screen. A tap on the comment bar opens
 * SupplyDemandCommentActivity for a result that carries the row position. A tap on the file count
 * lists the files in a dialog, and a tap on a thumbnail opens an image browser at that picture.
 * The parent must be a SupplyDemandListView, whose type decides the "from" code sent with a
 * comment.
 */
package com.talnetec.ixvaren.ui.home.app.supply_demand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;

import java.util.ArrayList;
import java.util.List;

public class SupplyDemandAdapter extends ZYAdapter {

	/**
	 * Intent extra key for the row position. The adapter sends it to the comment activity, which
	 * reads it with the same constant and returns it in its result.
	 */
	public static String SUPPLY_DEMAND_POSITION = "position";

	public SupplyDemandAdapter(List<BaseModel> baseModelList, BaseActivity context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SupplyDemandViewHolder holder;
		// A null convertView means there is no recycled row, so the layout is inflated once and
		// its child views are cached in a holder. Later binds then skip findViewById.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_supply_demand_list, null);
			holder = new SupplyDemandViewHolder();
			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_supply_demand_org_logo);
			holder.tvOrgName = (TextView) convertView.findViewById(R.id.tv_org_name);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_supply_demand_list_item_category);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_supply_demand_list_item_content_Introduction);
			holder.hsAttachPicModule = (HorizontalScrollView) convertView.findViewById(R.id.hs_supply_demand_list_item_attach_pic_module);
			holder.tvAttachFileCount = (TextView) convertView.findViewById(R.id.tv_supply_demand_list_item_attach_file_count);
			holder.tvCommentCount = (TextView) convertView.findViewById(R.id.tv_comment_count);
			holder.llCommont = (LinearLayout) convertView.findViewById(R.id.ll_action_comment);
			holder.llShare = (LinearLayout)convertView.findViewById(R.id.ll_action_share);

			convertView.setTag(holder);
		} else {
			holder = (SupplyDemandViewHolder) convertView.getTag();
		}

		// sd is final so the click listeners built below capture this row's item. Each bind
		// replaces the listeners, so a recycled row does not keep the handlers of an earlier item.
		final SupplyDemand sd = (SupplyDemand) this.baseModelList.get(position);

		if (!StringUtil.isEmpty(sd.getCreatorFace())) {
			LoadImageUtil.loadImage(context, sd.getCreatorFace(), R.drawable.default_org_logo, R.drawable.default_org_logo, holder.ivAvatar);
		} else {
			// recycled views must not keep the previous item's avatar
			holder.ivAvatar.setImageResource(R.drawable.default_org_logo);
		}
		holder.llShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CommonOperation.AppProcessor.showShareDialog(context, sd);
			}
		});
		holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonOperation.showUserInfo(sd.getCreator(), context);
			}
		});
		holder.tvTime.setText(DatetimeUtil.convertDateTime(sd.getPublishTime()));
		holder.tvOrgName.setText(sd.getCreatorName());

		// Maps the item's category to a localized label. A category outside the six listed leaves
		// the label text as it was.
		switch (sd.getCategory()) {

			case PRODUCT:
				holder.tvCategory.setText(convertView.getResources().getString(R.string.product));
				break;
			case SERVICE:
				holder.tvCategory.setText(convertView.getResources().getString(R.string.service));
				break;
			case BOOK:
				holder.tvCategory.setText(convertView.getResources().getString(R.string.er_shou_type_1));
				break;
			case CLOTHES:
				holder.tvCategory.setText(convertView.getResources().getString(R.string.er_shou_type_2));
				break;
			case DIGITAL:
				holder.tvCategory.setText(convertView.getResources().getString(R.string.er_shou_type_3));
				break;
			case OTHER:
				holder.tvCategory.setText(convertView.getResources().getString(R.string.other));
				break;
			default:
				break;
		}
		// The localized introduction prefix is wrapped in a font tag so Html.fromHtml renders it
		// in a dark grey. The trimmed content follows as the rest of the HTML string.
		holder.tvContent.setText(Html.fromHtml("<font color='#313131'>" + context.getString(R.string.content_introduction) + "</font>"
				+ StringUtil.trim(sd.getContent())));

		// The thumbnail strip is shown only when the item has pictures, and its image views are
		// rebuilt by setAttachPicView on every such bind.
		if (sd.getAttachPics().size() > 0) {
			holder.hsAttachPicModule.setVisibility(View.VISIBLE);
			setAttachPicView(holder.hsAttachPicModule, sd.getAttachPics());
		} else
			holder.hsAttachPicModule.setVisibility(View.GONE);
		if (sd.getAttachFiles().size() > 0) {
			holder.tvAttachFileCount.setVisibility(View.VISIBLE);
			holder.tvAttachFileCount.setText("" + sd.getAttachFiles().size());
		} else
			holder.tvAttachFileCount.setVisibility(View.GONE);
		
		// Counts are capped for display: 100 or more shows "99+", while 99 shows "99".
		if (sd.getCommentCount() >= 100) {
			holder.tvCommentCount.setText("99+");
		} else {
			holder.tvCommentCount.setText("" + sd.getCommentCount());
		}

		// The cast requires this adapter to be attached to a SupplyDemandListView. Its getType()
		// is read when the comment bar is tapped.
		final SupplyDemandListView lv = (SupplyDemandListView) parent;

		holder.llCommont.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SupplyDemandCommentActivity.class);
				// A SUPPLY list sends "from" = 2 and any other type sends 3. The comment activity
				// passes this value on to SquareBiz.comment.
				if (lv.getType().equals(SupplyDemand.SupplyDemandType.SUPPLY))
					intent.putExtra("from", 2);
				else
					intent.putExtra("from", 3);
				intent.putExtra(SupplyDemandCommentActivity.WHERE, SupplyDemandCommentActivity.FROM_SUPPLY_DEMAND_LIST);
				intent.putExtra(SupplyDemandCommentActivity.KEY_APP_ITEM_ID, sd.getId());
				intent.putExtra(SupplyDemandCommentActivity.KEY_APP_ITEM_UID, sd.getCreator());
				// The comment activity returns this position in its result, so the caller can tell
				// which row was commented.
				intent.putExtra(SUPPLY_DEMAND_POSITION, position);
				((Activity) context).startActivityForResult(intent, AppConfig.RequestCode.COMMENT_SUPPLY_DEMAND);
			}
		});

		holder.tvAttachFileCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAttachFileDialog(sd.getAttachFiles());
			}
		});

		// A tap elsewhere on the row serializes the whole item into a Bundle and opens the detail
		// screen for a result.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable(SupplyDemandActivity.KEY_SUPPLY_DEMAND_INSTANCE, sd);
				Intent intent = new Intent(context, SupplyDemandDetailActivity.class);
				intent.putExtras(bundle);
				((Activity) context).startActivityForResult(intent, AppConfig.RequestCode.BROWSE_CHANCE_DETAIL);
			}
		});

		return convertView;
	}

	/**
	 * Shows the attachment names in a cancelable dialog. Items are built in list order, so the
	 * tapped index "which" picks the same file from files.
	 */
	private void showAttachFileDialog(final List<AttachFile> files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String[] items = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			items[i] = files.get(i).getName();
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonOperation.openAttachFile(context, files.get(which));
			}
		});
		builder.setTitle(R.string.attachfile_list);
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * 设置附件图片
	 * 
	 * @param pics
	 */
	private void setAttachPicView(View includeContainer, final ArrayList<AttachPic> pics) {
		// includeContainer is the horizontal scroll view. Clearing its container removes
		// thumbnails left from the previous item bound to this recycled row.
		LinearLayout container = (LinearLayout) includeContainer.findViewById(R.id.ll_attach_pic_cotainer);
		container.removeAllViews();

		// All thumbnails are squares of ATTACH_PIC_MAX_SIZE. Only the first has no left margin;
		// each later one gets a 10 px left margin as spacing.
		LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		otherParams.setMargins(10, 0, 0, 0);
		LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		firstParams.setMargins(0, 0, 0, 0);
		for (int i = 0; i < pics.size(); i++) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setFocusable(false);
			// The loop index is stored as a tag and read back on click, so the browser opens at
			// the tapped picture with the full list, e.g. the third thumbnail sends index 2.
			iv.setTag(R.integer.global_image_tag_one, i);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag(R.integer.global_image_tag_one);
					Intent intent = new Intent(context, ImageBrowserActivity.class);
					intent.putExtra("index", index);
					intent.putExtra("pics", pics);
					((Activity) context).startActivity(intent);
				}
			});
			// The placeholder stays until the thumbnail load replaces it, and the same drawable is
			// passed to the load call.
			iv.setImageResource(R.drawable.default_attach_image);
			if (i == 0)
				container.addView(iv, firstParams);
			else
				container.addView(iv, otherParams);
			LoadImageUtil.loadImage(context, pics.get(i).getThumbUrl(), R.drawable.default_attach_image, R.drawable.default_attach_image, iv);
		}
	}

	/**
	 * Caches one row's child views and is stored as that row's tag.
	 */
	public class SupplyDemandViewHolder {
		ImageView ivAvatar;
		TextView tvOrgName;
		TextView tvTime;
		TextView tvCategory;
		TextView tvContent;
		HorizontalScrollView hsAttachPicModule;
		TextView tvAttachFileCount;
		TextView tvCommentCount;
		LinearLayout llCommont;
		LinearLayout llShare;
	}
}
