/*
 * Lets the user write a supply or demand post with a category, text and up to nine images, then
 * uploads and publishes it. init reads the "action" extra to choose the header and the category
 * strings. Taps on the type row open a chooser, and taps on the add-image button open the
 * multi-image picker. Chooser results arrive in onActivityResult, which maps the picked index to a
 * category, while picker results arrive as an OnSelectImageMultipleEvent matched by requesterId.
 * publish checks the input, uploads each selected image in a BizDataAsyncTask, sends the post with
 * the resulting picture JSON, posts an OnPostCreateOneSupplyOrDemandEvent and finishes.
 */
package com.talnetec.ixvaren.ui.home.app.supply_demand;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.SupplyDemandBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.event.OnPostCreateOneSupplyOrDemandEvent;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.ChooseErShouTypeActivity;
import com.talnetec.ixvaren.ui.model.AddedAttachment;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 发商品，发供求
 * 
 */
public class CreateSupplyDemandActivity extends BaseHeaderActivity {

	// 发布的类型
	private int action;
	// 供求分类数组
	private String[] typeNames;
	// 供求分类
	private SupplyDemand.SupplyDemandCategory category;

	/**
	 * Holds the images picked locally but not yet uploaded. Its size drives the nine-image limit,
	 * and each matching picker result event replaces the whole list.
	 */
	private ArrayList<IImage> addedTempImagelist = new ArrayList<>();
	// 已上传的图片列表
	private List<AddedAttachment> addedImageList = new ArrayList<>();

	private TextView tvType;
	private EditText edtContent;
	private LinearLayout llAddedImageContainer;
	/**
	 * Only publish1 stores its task here, so onDestroy can cancel it.
	 */
	private BizDataAsyncTask<SupplyDemand> task;
	private File curCameraImage;
	/**
	 * Holds the id returned by SelectImageUtil.selectImageMultiple, so that only picker events
	 * answering this screen's request are accepted.
	 */
	private long requesterId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_supply_demand);
		setHeaderRightTextRes(R.string.send);
		init();
	}

	private void init() {

		// The action decides which category array typeNames holds. onActivityResult indexes that
		// array with the position the chooser returns.
		action = getIntent().getIntExtra("action", -1);
		if (action == AppConfig.ActionCode.PUBLISH_SUPPLY) {
			typeNames = getResources().getStringArray(R.array.er_shou_shang_pin);
		} else if (action == AppConfig.ActionCode.PUBLISH_DEMAND) {
			typeNames = getResources().getStringArray(R.array.supply_demand_type);
		}
		tvType = (TextView) findViewById(R.id.tv_type);
		edtContent = (EditText) findViewById(R.id.edt_content);
		llAddedImageContainer = (LinearLayout) findViewById(R.id.ll_added_pic_container);

		LinearLayout llType = (LinearLayout) findViewById(R.id.ll_type);
		TextView tvAddImageFromLocal = (TextView) findViewById(R.id.tv_add_image_from_local);

		tvAddImageFromLocal.setOnClickListener(this);
		llType.setOnClickListener(this);

		action = getIntent().getIntExtra("action", -1);

		if (action == AppConfig.ActionCode.PUBLISH_SUPPLY) {
			setHeaderCenterTextRes(R.string.supply_info);
		} else if (action == AppConfig.ActionCode.PUBLISH_DEMAND) {
			setHeaderCenterTextRes(R.string.demand_info);
		}

	}

	@Override
	protected void onClickHeaderRight() {
		publish();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {

			// Both choosers use the CHOOSE_SUPPLY_DEMAND_TYPE request code, so onActivityResult
			// tells them apart by action, not by request code.
			case R.id.ll_type:

				if (action == AppConfig.ActionCode.PUBLISH_SUPPLY) {
					Intent intentProductType = new Intent(this,
							ChooseErShouTypeActivity.class);
					startActivityForResult(intentProductType, AppConfig.RequestCode.CHOOSE_SUPPLY_DEMAND_TYPE);
				} else if (action == AppConfig.ActionCode.PUBLISH_DEMAND) {
					Intent intentSupplyDemandType = new Intent(this,
							ChooseSupplyDemandTypeActivity.class);
					startActivityForResult(intentSupplyDemandType, AppConfig.RequestCode.CHOOSE_SUPPLY_DEMAND_TYPE);
				}
				break;

			case R.id.tv_add_image_from_local:
				// The limit is checked before the picker opens, and the picker receives the
				// current list.
				if (canAddedMoreImages()) {

					requesterId = SelectImageUtil.selectImageMultiple(this, addedTempImagelist);
				}
				break;

		}

		// Runs after every click, including clicks that the switch does not handle.
		SoftInputUtil.hideSoftKeyboard(edtContent);
	}

	private boolean canAddedMoreImages() {

		// With nine images already listed, a toast is shown and the picker is not opened.
		if (addedTempImagelist.size() >= 9) {
			App.Logger.t(this, R.string.pic_count_out_range);
			return false;
		}

		return true;
	}

	/**
	 * 只取一张图片
	 */
	private void setOneSelectedImage(final IImage selectedImage) {

		// Adds a 98dp square thumbnail for one image and appends the image to addedTempImagelist.
		// The delete icon removes both the view and the list entry, and it hides the container
		// once the list is empty.
		final View view = View.inflate(this, R.layout.item_added_image, null);
		ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);
		ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);

		Bitmap bmp = Compress.compressPictureToBitmap(App.getAppContext(),
				new File(selectedImage.getRealPath()));
		// The thumbnail is the compressed bitmap after ImageZoomUtil.clipImage.
		ivImage.setImageBitmap(ImageZoomUtil.clipImage(bmp));

		ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				llAddedImageContainer.removeView(view);
				addedTempImagelist.remove(selectedImage);

				if (addedTempImagelist.size() == 0) {
					llAddedImageContainer.setVisibility(View.GONE);
				}
			}
		});

		llAddedImageContainer.addView(view, new LinearLayout.LayoutParams(
				DensityUtil.dip2px(this, 98), DensityUtil.dip2px(this, 98)));

		addedTempImagelist.add(selectedImage);
		llAddedImageContainer.setVisibility(View.VISIBLE);

	}

	/**
	 * 多选图片后，更新添加图片列表
	 */
	private void setSelectedImageList() {

		// Rebuilds every thumbnail from addedTempImagelist. Clearing first keeps views and list
		// entries one to one, and an empty list leaves the container with no children.
		llAddedImageContainer.removeAllViews();

		if (addedTempImagelist.size() == 0) {
			return;
		}

		for (final IImage imageInFolder : addedTempImagelist) {

			final View view = View.inflate(this, R.layout.item_added_image,
					null);
			ImageView ivImage = (ImageView) view.findViewById(R.id.iv_image);
			ImageView ivDelete = (ImageView) view.findViewById(R.id.iv_delete);

			Bitmap bmp = Compress.compressPictureToBitmap(App.getAppContext(),
					new File(imageInFolder.getRealPath()));
			ivImage.setImageBitmap(ImageZoomUtil.clipImage(bmp));

			// Each delete closure captures its own view and image, so removing one thumbnail
			// leaves the other handlers pointing at their own entries.
			ivDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					llAddedImageContainer.removeView(view);
					addedTempImagelist.remove(imageInFolder);
					if (addedTempImagelist.size() == 0) {
						llAddedImageContainer.setVisibility(View.GONE);
					}
				}
			});

			llAddedImageContainer.addView(view, new LinearLayout.LayoutParams(
					DensityUtil.dip2px(this, 98), DensityUtil.dip2px(this, 98)));
		}

		if (addedTempImagelist.size() > 0) {
			llAddedImageContainer.setVisibility(View.VISIBLE);
		} else {
			llAddedImageContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 拼装图片列表的JSON字符串
	 */
	private String genPicJosnStr() {

		// Builds a JSON array by joining each attachment's JSON. For example, entries A and B give
		// "[A,B,", and dropping the last comma yields "[A,B]". A null or empty list yields "[]".
		if (addedImageList == null || addedImageList.size() == 0) {
			return "[]";
		}

		String str = "[";
		for (AddedAttachment addedImage : addedImageList) {

			str += addedImage.getJsonString() + ",";
		}

		str = str.subSequence(0, str.length() - 1) + "]";
		return str;
	}

	/**
	 * Works like publish but keeps its task in the task field, so onDestroy can cancel it. It
	 * skips the network check and checks the text without trimming it.
	 */
	protected void publish1() {

		if (category == null) {
			App.Logger.t(this, R.string.please_choose_type);
			return;
		}

		if (StringUtil.isEmpty(edtContent.getText().toString())) {
			App.Logger.t(this, R.string.please_input_content);
			edtContent.requestFocus();
			return;
		}

		task = new BizDataAsyncTask<SupplyDemand>(getSimpleLoadingView()) {

			@Override
			protected SupplyDemand doExecute() throws ZYException, BizFailure {

				SupplyDemand.SupplyDemandType demandType = SupplyDemand.SupplyDemandType.DEMAND;
				if (action == AppConfig.ActionCode.PUBLISH_SUPPLY) {

					demandType = SupplyDemand.SupplyDemandType.SUPPLY;
				} else if (action == AppConfig.ActionCode.PUBLISH_DEMAND) {
					demandType = SupplyDemand.SupplyDemandType.DEMAND;
				}

				// 图片
				for (IImage image : addedTempImagelist) {

					addedImageList.add(WeiboBiz.uploadPic(new File(image
							.getRealPath())));
				}

				return SupplyDemandBiz.publish(category, demandType, edtContent
						.getText().toString(), genPicJosnStr(), "[]");
			}

			@Override
			protected void onExecuteSucceeded(SupplyDemand newOne) {

				EventBus.getDefault().post(new OnPostCreateOneSupplyOrDemandEvent(newOne));
				finish();

			}
		};
		task.execute();
	}

	private void publish() {

		// The checks run in this order: network, category, trimmed text. The first failure shows a
		// toast and stops, so text made only of spaces is rejected.
		if (!NetworkDetector.isNetworkAvailable(this)) {
			App.Logger.t(this, R.string.network_not_available);
			return;
		}

		if (category == null) {
			App.Logger.t(this, R.string.please_choose_type);
			return;
		}

		if (StringUtil.isEmpty(edtContent.getText().toString().trim())) {
			App.Logger.t(this, R.string.please_input_content);
			edtContent.requestFocus();
			return;
		}

		new BizDataAsyncTask<SupplyDemand>(getSimpleLoadingView()) {

			@Override
			protected SupplyDemand doExecute() throws ZYException, BizFailure {

				// Defaults to DEMAND when action matches neither publish code.
				SupplyDemand.SupplyDemandType demandType = SupplyDemand.SupplyDemandType.DEMAND;
				if (action == AppConfig.ActionCode.PUBLISH_SUPPLY) {

					demandType = SupplyDemand.SupplyDemandType.SUPPLY;
				} else if (action == AppConfig.ActionCode.PUBLISH_DEMAND) {
					demandType = SupplyDemand.SupplyDemandType.DEMAND;
				}

				// 图片
				addedImageList.clear();
				// Images upload one at a time in list order. If any upload throws,
				// SupplyDemandBiz.publish is never reached.
				for (IImage image : addedTempImagelist) {

					addedImageList.add(WeiboBiz.uploadPic(new File(image
							.getRealPath())));
				}

				// The text is sent untrimmed, even though the check above used the trimmed text.
				return SupplyDemandBiz.publish(category, demandType, edtContent
						.getText().toString(), genPicJosnStr(), "[]");
			}

			@Override
			protected void onExecuteSucceeded(SupplyDemand newOne) {

				// SupplyDemandActivity subscribes to this event and inserts the new post at the
				// top of its list.
				EventBus.getDefault().post(
						new OnPostCreateOneSupplyOrDemandEvent(newOne));
				finish();

			}
		}.execute();
	}

	/**
	 * Builds AttachPic entries for local files, passing the LoadImageUtil file prefix plus the
	 * real path as all three constructor arguments.
	 */
	protected ArrayList<AttachPic> genMemAttachPics() {
		ArrayList<AttachPic> result = new ArrayList<AttachPic>();
		for (IImage image : addedTempImagelist) {

			String path = LoadImageUtil.PREFIX_FILE + image.getRealPath();
			result.add(new AttachPic(path, path, path));
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Maps the chooser's position to a category value. For supply, position 3 stays 3 and
		// every other position adds 4, so 0 becomes 4 and 2 becomes 6. For demand, every position
		// adds 1, so 0 becomes 1. typeNames is indexed before the shift.
		if (requestCode == AppConfig.RequestCode.CHOOSE_SUPPLY_DEMAND_TYPE && resultCode == AppConfig.ResultCode.CHOOSE_SUPPLY_DEMAND_TYPE_OK) {

			int index = data.getIntExtra("index", -1);
			tvType.setText(typeNames[index]);

			if (action == AppConfig.ActionCode.PUBLISH_SUPPLY) {
				if (index == 3) {
					category = SupplyDemand.SupplyDemandCategory
							.getTypeByVal(index);
				} else {
					index = index + 4;
					category = SupplyDemand.SupplyDemandCategory
							.getTypeByVal(index);
				}
			} else {
				index = index + 1;
				category = SupplyDemand.SupplyDemandCategory
						.getTypeByVal(index);
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// task is set only by publish1, so only that task is cancelled here.
		if (task != null) {
			task.cancel(true);
		}
	}

	@Override
	public void onBackPressed() {

		// Only typed text brings up the confirmation; selected images alone let the screen close
		// at once.
		if (!StringUtil.isEmpty(edtContent.getText().toString())) {
			new PromptOkCancel(this) {
				@Override
				protected void onOk() {
					CreateSupplyDemandActivity.this.finish();
				}
			}.show(R.string.prompt, R.string.confirm_abort_edit);
		} else {
			finish();
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
		// Events from other picker requests carry a different id and are ignored. A match replaces
		// the list with the event's list and redraws the thumbnails.
		if (requesterId == event.getRequesterId()) {
			this.addedTempImagelist = event.getImageList();
			setSelectedImageList();
		}
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

}
