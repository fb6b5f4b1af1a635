/*
 * A form activity that either creates a new asset record or edits an existing one, chosen by
 * whether an "asset_obj" extra arrives in the starting intent. Department and area lists are
 * fetched once and kept; integrator and building lists are fetched and cached per chosen
 * department or area. Pictures come back from SelectImageUtil as an EventBus event matched by
 * requesterId, while a single video is recorded or picked in another activity and uploaded at
 * once. The header's right button validates the form, uploads any local pictures, builds one JSON
 * attachment array and submits it. On success, create opens the asset list and update posts an
 * UpdateAssetEvent.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.AssetsManageBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.UpdateAssetEvent;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.Asset;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.AssetSearchOption;
import com.talnetec.ixvaren.util.ui.video.VideoInFolder;
import com.talnetec.ixvaren.util.ui.video.VideoRecordActivity;
import com.talnetec.ixvaren.util.ui.video.VideoSelectActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssetCreateActivity extends BaseHeaderActivity {
	/**
	 * Marker for "nothing chosen"; the selection fields start as this instead of null so equals
	 * calls on them are safe.
	 */
	private final String EMPTY = "";
	/**
	 * Non-null only in edit mode; its presence decides update versus create and supplies the id
	 * and existing pictures.
	 */
	private Asset asset;
	private String sn;
	private TextView tvDept;
	private EditText edtIntegrator;
	private TextView tvArea;
	private TextView tvBuilding;
	private EditText edtDetailLocation;
	private EditText edtRemark;
	private EditText edtAliasRemark;
	private EditText edtModel;
	private EditText edtSn;
	private TextView tvServiceStartTime;
	private TextView tvServiceEndTime;
	private GridView gvImage;
	private String dept = EMPTY;
	private String integrator = EMPTY;
	private String area = EMPTY;
	private String building = EMPTY;
	/**
	 * Null means the department list has not been fetched yet; the first tap on the department
	 * field fetches it.
	 */
	private String[] deptArray = null;
	private String[] areaArray;
	/**
	 * Integrator lists keyed by department name, so each department's list is fetched only once
	 * per screen.
	 */
	private HashMap<String, String[]> integratorMap = new HashMap<String, String[]>();
	/**
	 * Building lists keyed by area name, filled the same way as integratorMap.
	 */
	private HashMap<String, String[]> buildingMap = new HashMap<String, String[]>();
	/**
	 * Pattern for the service-date labels: four-digit year, two-digit month and two-digit day,
	 * separated by colons.
	 */
	private SimpleDateFormat sfDate = new SimpleDateFormat("yyyy:MM:dd");
	/**
	 * Backs the picture grid; it mixes server pictures, whose picUrl is a URL, with local files,
	 * whose picUrl carries LoadImageUtil.PREFIX_FILE until they are uploaded on submit.
	 */
	private ArrayList<AttachPic> attachImageList = new ArrayList<AttachPic>();
	/**
	 * Local images picked in this session; it is passed back to the picker and replaced wholesale
	 * by each matching selection event.
	 */
	private ArrayList<IImage> addedTempImagelist = new ArrayList<IImage>();
	private AssetAttachPicAdapter adapter;
	/**
	 * Id returned by the picker call, used to accept only this activity's selection events.
	 */
	private long requesterId;
	private RelativeLayout rlVideo;
	private ImageView ivVideo;
	private ImageView ivDelVideo;
	private RelativeLayout.LayoutParams lp;
	private Calendar calendarStart;
	private Calendar calendarEnd;
	private BizDataAsyncTask<AttachVideo> uploadVideoTask;
	/**
	 * The one video attachment; it is already uploaded when set, so submitting only serialises it.
	 */
	private AttachVideo videoFile;
	private File curCameraImage;
	/**
	 * Only set in create mode; handed on to the list screen after a successful create.
	 */
	private AssetSearchOption so;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asset_create);

		Intent intent = getIntent();
		// Edit mode takes the serial number and pictures from the passed asset; create mode takes
		// the serial number from "key_string".
		asset = (Asset) intent.getSerializableExtra("asset_obj");
		if (asset != null) {
			sn = asset.getSn();
			attachImageList.addAll(asset.getAttachPicList());
			setHeaderCenterTextRes(R.string.asset_edit);
			setHeaderRightTextRes(R.string.save);
		} else {
			sn = intent.getStringExtra("key_string");
			so = (AssetSearchOption) intent.getSerializableExtra("asset_search_option");
			setHeaderCenterTextRes(R.string.asset_creat);
			setHeaderRightTextRes(R.string.create);
		}
		init();
	}

	private void init() {
		tvDept = (TextView) findViewById(R.id.tv_ssbm);
		tvDept.setOnClickListener(this);

		edtIntegrator = (EditText) findViewById(R.id.edt_integrator);
		tvArea = (TextView) findViewById(R.id.tv_area);
		tvBuilding = (TextView) findViewById(R.id.tv_building);
		edtDetailLocation = (EditText) findViewById(R.id.edt_detail_location);

		edtRemark = (EditText) findViewById(R.id.edt_remark);
		edtAliasRemark = (EditText) findViewById(R.id.edt_alias_remark);
		edtModel = (EditText) findViewById(R.id.edt_model);
		edtSn = (EditText) findViewById(R.id.edt_sn);
		tvServiceStartTime = (TextView) findViewById(R.id.tv_service_start);
		tvServiceEndTime = (TextView) findViewById(R.id.tv_service_end);
		gvImage = (GridView) findViewById(R.id.gv_image);
		rlVideo = (RelativeLayout) findViewById(R.id.rl_video);
		ivVideo = (ImageView) findViewById(R.id.iv_video);
		ivDelVideo = (ImageView) findViewById(R.id.iv_del_video);
		// Three square cells per row with four margins between and around them; for example, a
		// 1080 px screen with a 16 px margin gives (1080 - 64) / 3 = 338 px after integer
		// division.
		int size = (App.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.common_margin) * 4) / 3;
		rlVideo.setLayoutParams(new LinearLayout.LayoutParams(size, size));
		lp = new RelativeLayout.LayoutParams(size, size);
		ivVideo.setLayoutParams(lp);
		ivVideo.setOnClickListener(this);
		ivDelVideo.setOnClickListener(this);

		tvServiceStartTime.setOnClickListener(this);
		tvServiceEndTime.setOnClickListener(this);
		findViewById(R.id.tv_choose_integrator).setOnClickListener(this);
		findViewById(R.id.tv_area_click).setOnClickListener(this);
		findViewById(R.id.tv_building_click).setOnClickListener(this);
		edtSn.setText(sn);

		Date date;
		Date date2;
		if (asset != null) {
			edtRemark.setText(asset.getRemark());
			edtAliasRemark.setText(asset.getAliasRemark());
			edtModel.setText(asset.getModel());
			// Null or empty values become EMPTY so the equals checks in the selection listeners
			// never see null.
			dept = StringUtil.isEmpty(asset.getDept()) ? EMPTY : asset.getDept();
			tvDept.setText(dept);
			integrator = StringUtil.isEmpty(asset.getIntegrator()) ? EMPTY : asset.getIntegrator();
			edtIntegrator.setText(integrator);
			area = StringUtil.isEmpty(asset.getArea()) ? EMPTY : asset.getArea();
			tvArea.setText(area);
			building = StringUtil.isEmpty(asset.getBuilding()) ? EMPTY : asset.getBuilding();
			tvBuilding.setText(building);
			edtDetailLocation.setText(asset.getLocation());
			// The asset stores service times in seconds; multiplying by 1000 gives milliseconds,
			// so 1500 becomes 1,500,000 ms. The long literal keeps the product in long arithmetic.
			date = new Date(asset.getServiceBeginTime() * 1000l);
			date2 = new Date(asset.getServiceEndTime() * 1000l);
			videoFile = null;
			// Only the first attached video is shown and edited; the form holds one video at most.
			if (asset.getAttachVideos().size() > 0) {
				videoFile = asset.getAttachVideos().get(0);
			}
		} else {
			// A new asset defaults its department to the current user's college.
			String college = App.getCurrentUser().getCollege();
			dept = StringUtil.isEmpty(college) ? EMPTY : college;
			tvDept.setText(dept);
			date = new Date(System.currentTimeMillis());
			// Start and end are the same instant, so a fresh form passes checkForm's
			// end-before-start test.
			date2 = date;
		}
		calendarStart = Calendar.getInstance();
		calendarStart.setTime(date);
		// The seconds field is cleared; the pickers later change only year, month and day, so the
		// time of day carries over from this first value.
		calendarStart.set(Calendar.SECOND, 0);
		calendarEnd = Calendar.getInstance();
		calendarEnd.setTime(date2);
		calendarEnd.set(Calendar.SECOND, 0);
		tvServiceStartTime.setText(sfDate.format(calendarStart.getTime()));
		tvServiceEndTime.setText(sfDate.format(calendarEnd.getTime()));
		// The adapter shares attachImageList itself, so rebuilding that list and calling
		// notifyDataSetChanged refreshes the grid.
		adapter = new AssetAttachPicAdapter(attachImageList, AssetCreateActivity.this);
		adapter.setEditable(true);
		gvImage.setAdapter(adapter);
		setOrUpdateVideoView();
	}

	/**
	 * With no video it shows the add icon and hides the delete button; otherwise it shows the
	 * delete button and loads the video's thumbnail, using the default video icon both while
	 * loading and on failure.
	 */
	private void setOrUpdateVideoView() {
		if (videoFile == null) {
			ivVideo.setImageResource(R.drawable.icon_add_msg_member);
			ivDelVideo.setVisibility(View.GONE);
		} else {
			ivDelVideo.setVisibility(View.VISIBLE);
			if (StringUtil.isEmpty(videoFile.getImageUrl())) {
				videoFile.getTempLocalPath();
			}
			LoadImageUtil.loadImage(this, videoFile.getImageUrl(),
					R.drawable.default_video_icon,
					R.drawable.default_video_icon, ivVideo);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Any click in the form first closes the soft keyboard.
		SoftInputUtil.hideSoftKeyboard(edtModel);
		switch (v.getId()) {
		case R.id.iv_del_video:
			videoFile = null;
			setOrUpdateVideoView();
			break;
		case R.id.iv_video:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Item 0 records a new video and item 1 picks an existing one; when a video is already
			// set, either choice first asks the user to confirm replacing it.
			builder.setItems(R.array.select_video,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							switch (which) {
							case 0:// 拍摄
								if (videoFile != null) {
									new PromptOkCancel(AssetCreateActivity.this) {
										@Override
										protected void onOk() {
											Intent intent = new Intent(
													AssetCreateActivity.this,
													VideoRecordActivity.class);
											startActivityForResult(intent,
													AppConfig.RequestCode.CHOOSE_VIDEO_FROM_CAMERA);

										}
									}.show(R.string.prompt, R.string.confirm_replace_video);
								} else {
									Intent intent = new Intent(
											AssetCreateActivity.this,
											VideoRecordActivity.class);
									startActivityForResult(intent,
											AppConfig.RequestCode.CHOOSE_VIDEO_FROM_CAMERA);
								}
								break;
							case 1:
								if (videoFile != null) {
									new PromptOkCancel(AssetCreateActivity.this) {
										@Override
										protected void onOk() {
											Intent intent = new Intent(
													AssetCreateActivity.this,
													VideoSelectActivity.class);
											startActivityForResult(intent,
													AppConfig.RequestCode.CHOOSE_VIDEO_FROM_SYSTEM);
										}
									}.show(R.string.prompt, R.string.confirm_replace_video);
								} else {
									Intent intent = new Intent(
											AssetCreateActivity.this,
											VideoSelectActivity.class);
									startActivityForResult(intent,
											AppConfig.RequestCode.CHOOSE_VIDEO_FROM_SYSTEM);
								}
								break;
							}
						}
					});
			builder.create().show();
			break;
		case R.id.tv_ssbm:
			// The list is loaded lazily: the first tap fetches it and the fetch callback opens the
			// dialog, while later taps use the stored array.
			if (deptArray == null) {
				getDeptList();
			} else {
				showDeptDialog();
			}
			break;
		case R.id.tv_choose_integrator:
			// The integrator list depends on the chosen department, so none can be fetched until a
			// department is set.
			if (dept == null || dept.equals(EMPTY)) {
				App.Logger.t(this, R.string.please_choose_dept);
			} else {
				if (integratorMap.get(dept) == null) {
					getIntegratorList();
				} else {
					showIntegratorDialog();
				}
			}
			break;

		case R.id.tv_area_click:
			if (areaArray == null) {
				getAreaList();
			} else {
				showAreaDialog();
			}
			break;
		case R.id.tv_building_click:
			// Buildings depend on the chosen area, so an area must be set first; a cached list for
			// that area is reused.
			if (area.equals(EMPTY) || area == null) {
				App.Logger.t(this, R.string.please_choose_area);
			} else {
				if (buildingMap.get(area) == null) {
					getBuildingList();
				} else {
					showBuildingDialog();
				}
			}
			break;

		case R.id.tv_service_start:
			setServiceStartDate();
			break;

		case R.id.tv_service_end:
			setServiceEndDate();
			break;

		default:
			break;
		}
	}

	/**
	 * If the current department is in the list, a single-choice dialog opens with it checked; if
	 * not (index -1), a plain list opens. The other three dialogs follow the same rule.
	 */
	private void showDeptDialog() {
		int index = getIndex(deptArray, dept);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_dept);
		if (index == -1) {
			builder.setItems(deptArray, chooseDeptLis);
		} else {
			builder.setSingleChoiceItems(deptArray, index, chooseDeptLis);
		}

		builder.create().show();
	}

	/**
	 * On success the result is stored in deptArray before the dialog opens, because the dialog and
	 * its listener both read that field.
	 */
	private void getDeptList() {
		new BizDataAsyncTask<String[]>(getSimpleLoadingView()) {
			@Override
			protected String[] doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getDeptList(false);
			}

			protected void onExecuteSucceeded(String[] result) {
				deptArray = result;
				showDeptDialog();
			}
		}.execute();
	}

	private void showIntegratorDialog() {
		int index = getIndex(integratorMap.get(dept), integrator);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_integrator);
		if (index == -1) {
			builder.setItems(integratorMap.get(dept), chooseIntegratorLis);
		} else {
			builder.setSingleChoiceItems(integratorMap.get(dept), index,
					chooseIntegratorLis);
		}

		builder.create().show();
	}

	private void getIntegratorList() {
		new BizDataAsyncTask<String[]>(getSimpleLoadingView()) {
			@Override
			protected String[] doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getIntegratorList(dept, false);
			}

			// Stores the result under the department that was current when the task ran, then
			// opens the dialog for it.
			protected void onExecuteSucceeded(String[] result) {
				integratorMap.put(dept, result);
				showIntegratorDialog();
			}
		}.execute();
	}

	private void showAreaDialog() {
		int index = getIndex(areaArray, area);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_area);
		if (index == -1) {
			builder.setItems(areaArray, chooseAreaLis);
		} else {
			builder.setSingleChoiceItems(areaArray, index, chooseAreaLis);
		}

		builder.create().show();
	}

	private void getAreaList() {
		new BizDataAsyncTask<String[]>(getSimpleLoadingView()) {
			@Override
			protected String[] doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getAreaList(false);
			}

			protected void onExecuteSucceeded(String[] result) {
				areaArray = result;
				showAreaDialog();
			}
		}.execute();
	}

	private void showBuildingDialog() {
		int index = getIndex(buildingMap.get(area), building);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_building);
		if (index == -1) {
			builder.setItems(buildingMap.get(area), chooseBuildingLis);
		} else {
			builder.setSingleChoiceItems(buildingMap.get(area), index,
					chooseBuildingLis);
		}

		builder.create().show();
	}

	private void getBuildingList() {
		new BizDataAsyncTask<String[]>(getSimpleLoadingView()) {
			@Override
			protected String[] doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getBuildingList(area, false);
			}

			protected void onExecuteSucceeded(String[] result) {
				buildingMap.put(area, result);
				showBuildingDialog();
			}
		}.execute();

	}

	/**
	 * Returns the position of the first element equal to item, or -1 when item or array is null or
	 * nothing matches.
	 */
	private int getIndex(String[] array, String item) {
		if (item == null) return -1;
		if (array == null) return -1;
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Picking a different department clears the integrator, since integrators are listed per
	 * department; picking the same one changes nothing.
	 */
	private DialogInterface.OnClickListener chooseDeptLis = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The 'which' argument contains the index position
			// of the selected item
			String choose = deptArray[which];
			if (!dept.equals(choose)) {
				dept = choose;
				tvDept.setText(dept);
				edtIntegrator.setText(EMPTY);
				integrator = EMPTY;
			}
			// A single-choice dialog stays open after a tap, so it is dismissed here; for the
			// plain list this is harmless.
			dialog.dismiss();
		}
	};

	private DialogInterface.OnClickListener chooseIntegratorLis = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String choose = integratorMap.get(dept)[which];
			if (!integrator.equals(choose)) {
				integrator = choose;
				edtIntegrator.setText(integrator);
			}
			dialog.dismiss();
		}
	};

	/**
	 * Picking a different area clears the building, mirroring the department and integrator pair.
	 */
	private DialogInterface.OnClickListener chooseAreaLis = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The 'which' argument contains the index position
			// of the selected item
			String choose = areaArray[which];
			if (!area.equals(choose)) {
				area = choose;
				tvArea.setText(area);
				tvBuilding.setText(EMPTY);
				building = EMPTY;
			}
			dialog.dismiss();
		}
	};

	private DialogInterface.OnClickListener chooseBuildingLis = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			String choose = buildingMap.get(area)[which];
			if (!building.equals(choose)) {
				building = choose;
				tvBuilding.setText(building);
			}
			dialog.dismiss();
		}
	};

	private void setServiceStartDate() {
		new DatePickerDialog(AssetCreateActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Only the date fields change; Calendar and DatePicker both count months
						// from 0, so monthOfYear is stored as given.
						calendarStart.set(Calendar.YEAR, year);
						calendarStart.set(Calendar.MONTH, monthOfYear);
						calendarStart.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						tvServiceStartTime.setText(sfDate.format(calendarStart
								.getTime()));
					}
				}, calendarStart.get(Calendar.YEAR),
				calendarStart.get(Calendar.MONTH),
				calendarStart.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void setServiceEndDate() {
		new DatePickerDialog(AssetCreateActivity.this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendarEnd.set(Calendar.YEAR, year);
						calendarEnd.set(Calendar.MONTH, monthOfYear);
						calendarEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						tvServiceEndTime.setText(sfDate.format(calendarEnd
								.getTime()));
					}
				}, calendarEnd.get(Calendar.YEAR),
				calendarEnd.get(Calendar.MONTH),
				calendarEnd.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void create() {
		if (checkForm()) {
			new BizDataAsyncTask<Asset>(getSimpleLoadingView()) {

				@Override
				protected Asset doExecute() throws ZYException, BizFailure {
					// Entries whose picUrl is not a URL are local files: the file prefix is
					// stripped to get a path, the file is uploaded and the returned record
					// replaces the entry at the same index.
					for (int i = 0; i < attachImageList.size(); i++) {
						AttachPic pic = attachImageList.get(i);
						if (!StringUtil.isUrl(pic.getPicUrl())) {
							AttachPic uploadedImage = AssetsManageBiz
									.uploadPic(new File(pic.getPicUrl().replace(
											LoadImageUtil.PREFIX_FILE, "")));
							uploadedImage.fuck();
							attachImageList.set(i, uploadedImage);
						}
					}
					// Only fields marked with Gson's @Expose are written.
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					String attachJson = gson.toJson(attachImageList);
					// The video is spliced into the picture array as one more element; for example
					// "[p1,p2]" loses its final bracket and becomes "[p1,p2," + video + "]", while
					// "[]" becomes "[" + video + "]".
					if (videoFile != null) {
						if (attachJson.equals("[]")) {
							// 并没有attachImage
							attachJson = "[" + gson.toJson(videoFile) + "]";
						} else {
							// 有attachimage
							attachJson = attachJson.substring(0,
									attachJson.length() - 1)
									+ ","
									+ gson.toJson(videoFile) + "]";
						}
					}
					// With no pictures and no video, an empty string is sent rather than "[]".
					if (attachJson.equals("[]")) {
						attachJson = EMPTY;
					}
					// Dates are sent in seconds; dividing the milliseconds by 1000 drops the
					// remainder, the reverse of the conversion in init.
					return AssetsManageBiz.create(
							tvDept.getText().toString(), edtIntegrator.getText()
									.toString().trim(), edtModel.getText()
									.toString().trim(), edtRemark.getText()
									.toString(), edtSn.getText().toString(),
							edtAliasRemark.getText().toString(), tvArea
									.getText().toString(), tvBuilding.getText()
									.toString(), EMPTY, edtDetailLocation
									.getText().toString().trim(),
							calendarStart.getTimeInMillis() / 1000,
							calendarEnd.getTimeInMillis() / 1000, attachJson);

				}

				@Override
				protected void onExecuteSucceeded(Asset asset) {
					// After a create, the list screen opens with the search option that came in,
					// and this form closes.
					Intent intent = new Intent(AssetCreateActivity.this,
							AssetListActivity.class);
					intent.putExtra("asset_search_option", so);
					startActivity(intent);
					finish();
					App.Logger.t(AssetCreateActivity.this,
							R.string.asset_create_success);
				}
			}.execute();

		}
	}

	private void update() {
		if (checkForm()) {
			new BizDataAsyncTask<Asset>(getSimpleLoadingView()) {
				@Override
				protected Asset doExecute() throws ZYException, BizFailure {
					for (int i = 0; i < attachImageList.size(); i++) {
						AttachPic pic = attachImageList.get(i);
						if (!StringUtil.isUrl(pic.getPicUrl())) {
							AttachPic uploadedImage = AssetsManageBiz
									.uploadPic(new File(pic.getPicUrl().replace(
											LoadImageUtil.PREFIX_FILE, "")));
							uploadedImage.fuck();
							attachImageList.set(i, uploadedImage);
						}
					}
					Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
					String attachJson = gson.toJson(attachImageList);
					if (videoFile != null) {
						if (attachJson.equals("[]")) {
							// 并没有attachImage
							attachJson = "[" + gson.toJson(videoFile) + "]";
						} else {
							// 有attachimage
							attachJson = attachJson.substring(0,
									attachJson.length() - 1)
									+ ","
									+ gson.toJson(videoFile) + "]";
						}
					}
					if (attachJson.equals("[]")) {
						attachJson = EMPTY;
					}
					// Same upload and JSON steps as create, but the existing asset's id selects
					// the record to change.
					return AssetsManageBiz.update(
							asset.getId(),
							tvDept.getText().toString(),
							edtIntegrator.getText().toString().trim(),
							edtModel.getText().toString().trim(),
							edtRemark.getText().toString(),
							edtSn.getText().toString(),
							edtAliasRemark.getText().toString().trim(),
							tvArea.getText().toString(),
							tvBuilding.getText().toString(),
							EMPTY,
							edtDetailLocation.getText().toString().trim(),
							calendarStart.getTimeInMillis() / 1000,
							calendarEnd.getTimeInMillis() / 1000,
							attachJson);
				}

				@Override
				protected void onExecuteSucceeded(Asset data) {
					// Subscribers receive the asset returned by the server, then the form closes.
					EventBus.getDefault().post(new UpdateAssetEvent(data));
					finish();
					App.Logger.t(AssetCreateActivity.this,
							R.string.asset_update_success);
				}
			}.execute();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both video sources return a VideoInFolder under "video_in_folder" and are uploaded right
		// away; a cancelled result is ignored.
		switch (requestCode) {
		case AppConfig.RequestCode.CHOOSE_VIDEO_FROM_CAMERA:
			if (resultCode == RESULT_OK) {
				VideoInFolder vf = (VideoInFolder) data
						.getSerializableExtra("video_in_folder");
				uploadVideo(new File(vf.getPath()));
			}
			break;
		case AppConfig.RequestCode.CHOOSE_VIDEO_FROM_SYSTEM:
			if (resultCode == RESULT_OK) {
				VideoInFolder vf = (VideoInFolder) data
						.getSerializableExtra("video_in_folder");
				uploadVideo(new File(vf.getPath()));
			}
			break;
		}
	}

	private void uploadVideo(final File video) {
		uploadVideoTask = new BizDataAsyncTask<AttachVideo>(getSimpleLoadingView()) {

			@Override
			protected AttachVideo doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.uploadVedio(video);
			}

			@Override
			protected void onExecuteSucceeded(AttachVideo attachVideo) {
				// A null result reports the failure and leaves the previous video in place.
				if (attachVideo == null) {
					App.Logger.t(AssetCreateActivity.this,
							R.string.upload_failure);
				} else {
					// The local path is kept on the uploaded record, and the new video replaces
					// any earlier one.
					attachVideo.setTempLocalPath(video.getAbsolutePath());
					attachVideo.fuck();
					videoFile = attachVideo;
					setOrUpdateVideoView();
				}
			}
		};
		uploadVideoTask.execute();
	}

	/**
	 * The picker limit is 9 minus the asset's existing pictures; for example, an asset with 3
	 * pictures allows 6 more, and a new asset allows 9.
	 */
	public void onAddImageClick() {
		requesterId = SelectImageUtil
				.selectImageMultiple(this, addedTempImagelist, 9
						- (asset == null ? 0 : asset.getAttachPicList().size()));
	}

	public void onDeleteImageClick(AttachPic pic) {
		// Local pictures are dropped from the picker list by building a LocalImage from the
		// stripped path; server pictures are dropped from the asset's own list. These are the two
		// lists the selection event rebuilds the grid from.
		if (pic.getPicUrl().startsWith(LoadImageUtil.PREFIX_FILE)) {
			addedTempImagelist.remove(new LocalImage(pic.getPicUrl().replace(
					LoadImageUtil.PREFIX_FILE, "")));
		} else {
			if (asset != null && asset.getAttachPicList().size() > 0) {
				asset.getAttachPicList().remove(pic);
			}
		}
	}

	// 检查表单
	private boolean checkForm() {
		// Checks run in order: model, then the name text in edtRemark, then the dates. The first
		// failure focuses its field where one exists, reports a message and stops; equal start and
		// end dates pass.
		if (StringUtil.isEmpty(edtModel.getText().toString())) {
			edtModel.requestFocus();
			App.Logger.t(this, R.string.please_input_asset_model);
			return false;
		} else if (StringUtil.isEmpty(edtRemark.getText().toString())) {
			edtRemark.requestFocus();
			App.Logger.t(this, R.string.please_input_asset_name);
			return false;
		} else if (calendarEnd.getTimeInMillis() < calendarStart
				.getTimeInMillis()) {
			App.Logger.t(this, R.string.asset_service_time_end_over_start);
			return false;
		}
		return true;
	}

	@Override
	protected void onClickHeaderRight() {
		SoftInputUtil.hideSoftKeyboard(edtModel);
		// Edit mode saves changes; create mode makes a new asset.
		if (asset != null) {
			update();
		} else {
			create();
		}
	}

	@Override
	protected boolean needRegisterEventBus() {
		// Registration is needed so onSelectImageMultipleResultEvent receives the picker's
		// results.
		return true;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
		// Events for other requesters are ignored. The grid list is rebuilt from scratch: the
		// asset's remaining server pictures first, then every picked local image, whose display
		// path fills all three AttachPic fields.
		if (requesterId == event.getRequesterId()) {
			addedTempImagelist = event.getImageList();
			attachImageList.clear();
			if (asset != null && asset.getAttachPicList().size() > 0) {
				attachImageList.addAll(asset.getAttachPicList());
			}
			for (IImage image : addedTempImagelist) {
				String path = image.getDisplayPath();
				attachImageList.add(new AttachPic(path, path, path));
			}
			adapter.notifyDataSetChanged();
		}
	}

}
