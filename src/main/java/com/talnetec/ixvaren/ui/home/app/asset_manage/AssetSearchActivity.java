/*
 * Collects asset search filters and then either opens the result list or looks up a scanned code.
 * On creation it fetches the user's asset authority and, whether or not that request succeeds,
 * then wires up the views. Tapping a filter fetches its choices once, caches them (integrators per
 * department, buildings per area) and shows a choice dialog; picking a new department resets the
 * integrator to all, and picking a new area resets the building. The header button starts the
 * scanner, and its result arrives as an EventBus event that leads to the detail screen, an offer
 * to create the asset, or an error.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.AssetsManageBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.Asset;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.AssetAuthority;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.AssetSearchOption;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.ui.scan.event.HandleScanResultEvent;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 资产搜索
 */
public class AssetSearchActivity extends BaseHeaderActivity {

	/**
	 * Static, so the last fetched authority outlives this screen. checkAssetCode reads it to
	 * decide whether an unknown code may be created, and it stays null if no fetch has succeeded.
	 */
	public static AssetAuthority authority;

	private TextView tvDept, tvIntegrator, tvArea, tvBuilding, tvInServiceTag,
			tvHaveImage;
	private EditText edtDetailLocation, edtModel, edtSn, edtAliasRemark;

	/**
	 * Labels read from app resources when the instance is built. ALL is the no-filter value for
	 * department, integrator, area and building, and ANY is the no-filter value for the two yes/no
	 * marks; selections are compared against these strings.
	 */
	private final String ALL = App.getAppContext().getString(R.string.all);
	private final String ANY = App.getAppContext()
			.getString(R.string.asset_any);

	private String dept = ALL, integrator = ALL, area = ALL, building = ALL,
			inServiceMark = ANY, haveImageMark = ANY;
	/**
	 * Both stay null until their first fetch, and a null value makes the next tap fetch the list
	 * instead of showing it.
	 */
	private String[] deptArray = null, areaArray;
	private HashMap<String, String[]> integratorMap = new HashMap<String, String[]>();
	private HashMap<String, String[]> buildingMap = new HashMap<String, String[]>();
	/**
	 * Shared choices for both mark dialogs, filled in init: index 0 is ANY, 1 is yes, 2 is no.
	 */
	private String[] markArray = new String[3];
	private BizDataAsyncTask<Asset> checkAssetCodeTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asset_search);
		setHeaderCenterTextRes(R.string.asset_search);
		setHeaderRightBgRes(R.drawable.barcode_scanner_selector);

		checkEditable();
	}

	/**
	 * Called only from the end of checkEditable's task, so no view has a click listener until that
	 * request finishes.
	 */
	private void init() {

		tvDept = (TextView) findViewById(R.id.tv_ssbm);
		tvIntegrator = (TextView) findViewById(R.id.tv_integrator);
		tvArea = (TextView) findViewById(R.id.tv_area);
		tvBuilding = (TextView) findViewById(R.id.tv_building);
		edtDetailLocation = (EditText) findViewById(R.id.edt_detail_location);
		edtModel = (EditText) findViewById(R.id.edt_model);
		edtSn = (EditText) findViewById(R.id.edt_sn);
		edtAliasRemark = (EditText) findViewById(R.id.edt_alias_remark);
		tvInServiceTag = (TextView) findViewById(R.id.tv_in_service);
		tvHaveImage = (TextView) findViewById(R.id.tv_have_image);

		// A user tied to a department has it fixed: the label shows it and gets no click listener.
		// Only an empty value falls back to ALL and lets the user pick one.
		dept = App.getCurrentUser().getCollege();
		if (StringUtil.isEmpty(dept)) {
			dept = ALL;
			tvDept.setOnClickListener(this);
		}

		tvDept.setText(dept);
		tvIntegrator.setOnClickListener(this);

		tvArea.setOnClickListener(this);
		tvBuilding.setOnClickListener(this);

		findViewById(R.id.tv_search).setOnClickListener(this);

		findViewById(R.id.tv_area_click).setOnClickListener(this);
		findViewById(R.id.tv_building_click).setOnClickListener(this);

		findViewById(R.id.tv_in_service_click).setOnClickListener(this);
		findViewById(R.id.tv_have_image_click).setOnClickListener(this);

		markArray[0] = ANY;
		markArray[1] = getString(R.string.asset_yes);
		markArray[2] = getString(R.string.asset_no);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.tv_ssbm:
			if (deptArray == null)
				getDeptList();
			else
				showDeptDialog();
			break;

		case R.id.tv_integrator:
			// Integrators are listed per department, so a concrete department must be chosen
			// first; the fetched list is cached in integratorMap under that department.
			if (dept == null || dept.equals(ALL)) {
				App.Logger.t(AssetSearchActivity.this,
						R.string.please_choose_dept);
				break;
			}
			if (integratorMap.get(dept) == null)
				getIntegratorList();
			else
				showIntegratorDialog();
			break;

		case R.id.tv_search:
			search();
			break;

		case R.id.tv_area_click:
			if (areaArray == null)
				getAreaList();
			else
				showAreaDialog();
			break;

		case R.id.tv_building_click:
			// Buildings are listed per area, so an area must be chosen first; the fetched list is
			// cached in buildingMap under that area.
			if (area.equals(ALL) || area == null) {
				App.Logger.t(this, R.string.please_choose_area);
				break;
			}
			if (buildingMap.get(area) == null)
				getBuildingList();
			else
				showBuildingDialog();
			break;

		case R.id.tv_in_service_click:
			showInServiceMarkDialog();
			break;

		case R.id.tv_have_image_click:
			showHaveImageMarkDialog();
			break;

		}
	}

	/**
	 * getIndex gives -1 when the current value is not in the list, for example ALL before any
	 * pick, and the dialog then shows a plain list; otherwise the current entry is pre-checked.
	 */
	private void showDeptDialog() {
		int index = (getIndex(deptArray, dept));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_dept);
		if (index == -1)
			builder.setItems(deptArray, chooseDeptLis);
		else
			builder.setSingleChoiceItems(deptArray, index, chooseDeptLis);
		builder.create().show();
	}

	private void getDeptList() {
		new BizDataAsyncTask<String[]>(getSimpleLoadingView()) {

			@Override
			protected String[] doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getDeptList();
			}

			@Override
			protected void onExecuteSucceeded(String[] depts) {
				// Caches the list so later taps show the dialog without a new request.
				deptArray = depts;
				showDeptDialog();
			}
		}.execute();
	}

	private DialogInterface.OnClickListener chooseDeptLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String newDept = deptArray[which];
			// Only a real change resets the integrator, because the chosen integrator belongs to
			// the old department's list.
			if (!dept.equals(newDept)) {
				dept = newDept;
				tvDept.setText(dept);
				tvIntegrator.setText(R.string.all);
				integrator = ALL;
			}
			dialog.dismiss();
		}
	};

	private void showIntegratorDialog() {
		int index = (getIndex(integratorMap.get(dept), integrator));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_integrator);
		if (index == -1)
			builder.setItems(integratorMap.get(dept), chooseIntegratorLis);
		else
			builder.setSingleChoiceItems(integratorMap.get(dept), index,
					chooseIntegratorLis);
		builder.create().show();
	}

	private void getIntegratorList() {
		new BizDataAsyncTask<String[]>(getSimpleLoadingView()) {

			@Override
			protected String[] doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getIntegratorList(dept);
			}

			@Override
			protected void onExecuteSucceeded(String[] integrators) {
				// Cached under the current department, so switching back to it later reuses the
				// list.
				integratorMap.put(dept, integrators);
				showIntegratorDialog();
			}
		}.execute();
	}

	private DialogInterface.OnClickListener chooseIntegratorLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String newIntegrator = integratorMap.get(dept)[which];
			if (!integrator.equals(newIntegrator)) {
				integrator = newIntegrator;
				tvIntegrator.setText(integrator);
			}
			dialog.dismiss();
		}
	};

	private void showAreaDialog() {
		int index = (getIndex(areaArray, area));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_area);
		if (index == -1)
			builder.setItems(areaArray, chooseAreaLis);
		else
			builder.setSingleChoiceItems(areaArray, index, chooseAreaLis);
		builder.create().show();
	}

	private void getAreaList() {
		new BizDataAsyncTask<String[]>(getSimpleLoadingView()) {

			@Override
			protected String[] doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getAreaList();
			}

			@Override
			protected void onExecuteSucceeded(String[] areas) {
				areaArray = areas;
				showAreaDialog();
			}
		}.execute();
	}

	private DialogInterface.OnClickListener chooseAreaLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String newArea = areaArray[which];
			// Only a real change resets the building, because the chosen building belongs to the
			// old area's list.
			if (!area.equals(newArea)) {
				area = newArea;
				tvArea.setText(area);
				tvBuilding.setText(ALL);
				building = ALL;
			}
			dialog.dismiss();
		}
	};

	private void showBuildingDialog() {
		int index = (getIndex(buildingMap.get(area), building));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_building);
		if (index == -1)
			builder.setItems(buildingMap.get(area), chooseBuildingLis);
		else
			builder.setSingleChoiceItems(buildingMap.get(area), index,
					chooseBuildingLis);
		builder.create().show();
	}

	private void getBuildingList() {
		new BizDataAsyncTask<String[]>(getSimpleLoadingView()) {

			@Override
			protected String[] doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getBuildingList(area);
			}

			@Override
			protected void onExecuteSucceeded(String[] buildings) {
				buildingMap.put(area, buildings);
				showBuildingDialog();
			}
		}.execute();
	}

	private DialogInterface.OnClickListener chooseBuildingLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String newBuilding = buildingMap.get(area)[which];
			if (!building.equals(newBuilding)) {
				building = newBuilding;
				tvBuilding.setText(building);
			}
			dialog.dismiss();
		}
	};

	private void showInServiceMarkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int index = getIndex(markArray, inServiceMark);
		if (index == -1)
			builder.setItems(markArray, chooseInServiceMarkLis);
		else
			builder.setSingleChoiceItems(markArray, index,
					chooseInServiceMarkLis);
		builder.create().show();
	}

	private void showHaveImageMarkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int index = getIndex(markArray, haveImageMark);
		if (index == -1)
			builder.setItems(markArray, chooseHaveImageMarkLis);
		else
			builder.setSingleChoiceItems(markArray, index,
					chooseHaveImageMarkLis);
		builder.create().show();
	}

	private DialogInterface.OnClickListener chooseInServiceMarkLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which indexes markArray, the same array the dialog was built from, so the label and
			// the stored mark stay in step.
			String newInServiceMark = markArray[which];
			if (!inServiceMark.equals(newInServiceMark)) {
				inServiceMark = newInServiceMark;
				tvInServiceTag.setText(inServiceMark);
			}

			dialog.dismiss();
		}
	};

	private DialogInterface.OnClickListener chooseHaveImageMarkLis = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			String newHaveImageMark = markArray[which];
			if (!haveImageMark.equals(newHaveImageMark)) {
				haveImageMark = newHaveImageMark;
				tvHaveImage.setText(haveImageMark);
			}

			dialog.dismiss();
		}
	};

	/**
	 * Linear search using equals. It returns -1 for a null item, a null array or no match. For
	 * example, with markArray {ANY, yes, no} and inServiceMark equal to the yes label, it returns
	 * 1.
	 */
	private int getIndex(String[] items, String item) {
		if (item == null)
			return -1;
		if (items == null)
			return -1;
		for (int i = 0; i < items.length; i++)
			if (items[i].equals(item))
				return i;

		return -1;
	}

	AssetSearchOption so = null;

	/**
	 * Copies every filter into a new AssetSearchOption, trimming the free-text fields, and passes
	 * it to the list screen. The field so is replaced as well.
	 */
	private void search() {
		so = new AssetSearchOption();
		so.setDept(dept);
		so.setIntegrator(integrator);
		so.setArea(area);
		so.setBuilding(building);
		so.setLocation(edtDetailLocation.getText().toString().trim());
		so.setModel(edtModel.getText().toString().trim());
		so.setSn(edtSn.getText().toString().trim());
		so.setAliasRemark(edtAliasRemark.getText().toString().trim());
		so.setHaveImageMark(haveImageMark);
		so.setInServiceMark(inServiceMark);
		Intent i = new Intent(this, AssetListActivity.class);
		i.putExtra("asset_search_option", so);
		startActivity(i);
	}

	/**
	 * Before scanning, builds an option that keeps only the department and leaves every other
	 * filter blank. checkAssetCode passes this object to the create screen if the code is unknown.
	 * The action id lets onScanResult match the scan result to this screen.
	 */
	@Override
	protected void onClickHeaderRight() {
		
		so = new AssetSearchOption();
		so.setDept(dept);
		so.setIntegrator("");
		so.setArea("");
		so.setBuilding("");
		so.setLocation("");
		so.setModel("");
		so.setSn("");
		so.setAliasRemark("");
		so.setHaveImageMark("");
		so.setInServiceMark("");
		
		ZXingScanActivity.start(this, "create_asset_from_search");
	}

	private void checkEditable() {
		// Loads the edit authority. A failed request leaves the static authority as it was, but
		// init still runs.
		new BizDataAsyncTask<AssetAuthority>(true, getSimpleLoadingView()) {

			@Override
			protected AssetAuthority doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.getControlTypes();
			}

			@Override
			protected void onExecuteSucceeded(AssetAuthority result) {
				authority = result;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				// 即使请求失败了，只要成功进入了此Activity，也应该初始化
				init();
			}
		}.execute();
	}

	/**
	 * Looks up the scanned code as a serial number. If found, it opens the detail screen. If the
	 * lookup fails with BizFailure and the user may edit, it offers to create the asset with the
	 * code and the blank-filter option; without edit rights, the default failure handling runs.
	 * Each of these paths finishes this screen.
	 */
	private void checkAssetCode(final String code) {
		checkAssetCodeTask = new BizDataAsyncTask<Asset>(getSimpleLoadingView()) {

			@Override
			protected Asset doExecute() throws ZYException, BizFailure {
				return AssetsManageBiz.findAssetsBySn(code);
			}

			@Override
			protected void onExecuteSucceeded(Asset result) {
				Intent intent = new Intent(AssetSearchActivity.this,
						AssetDetailActivity.class);
				intent.putExtra("asset_obj", result);
				startActivity(intent);
				finish();
			}

			@Override
			protected void onExecuteFailure(BizFailure bizFailure) {
				// A null authority, left when the authority fetch failed, counts as having no edit
				// right.
				if (authority != null && authority.canEdit()) {
					new PromptOkCancel(AssetSearchActivity.this) {

						@Override
						protected void onOk() {
							Intent intent = new Intent(
									AssetSearchActivity.this,
									AssetCreateActivity.class);
							intent.putExtra("key_string", code);
							intent.putExtra("asset_search_option", so);
							
							startActivity(intent);
							finish();
						}

						@Override
						protected void onCancel() {
							finish();
						}

					}.show(R.string.prompt, getString(
							R.string.record_not_exist_prompt_record, code));
				} else {
					super.onExecuteFailure(bizFailure);
					finish();
				}
			}
		};
		checkAssetCodeTask.execute();
	}

	@Override
	protected void onDestroy() {
		// Only the scan lookup is kept in a field, so it is the only task cancelled here.
		if (checkAssetCodeTask != null) {
			checkAssetCodeTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onScanResult(HandleScanResultEvent evt) {
		// Only events carrying the action id sent by onClickHeaderRight are handled; scans for
		// other action ids are ignored.
		String actionId = evt.getActionId();
		if ("create_asset_from_search".equals(actionId)) {
			checkAssetCode(evt.getScanResult());
		}
	}
}
