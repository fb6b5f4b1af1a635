/*
 * Wraps the "AssetsManageApi" endpoints for searching, reading, creating, editing and deleting
 * assets, along with dictionary lists and media uploads. Asset reads and writes are mapped with
 * Gson, and their "type_data" string is then read separately and handed to Asset.handleTypeData.
 * The dictionary-list methods can prepend a localized "all" entry for use as a filter default.
 * Picture uploads are compressed first, video uploads are not, and both tag the upload with the
 * user's default organization id.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.Asset;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.AssetAuthority;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsManageBiz extends BaseBiz {

	private final static String MODULE_NAME = "AssetsManageApi";

	/**
	 * Returns the raw result element so the caller parses the page itself; arguments go out as
	 * alternating name/value pairs, with PAGE_SIZE sent as "count" and page as "page".
	 */
	public static JsonElement search(String dept, String integrator,
			String model, String sn, String alias_remark, String area,
			String building, String room, String location, String has_image,
			String service_available, final int PAGE_SIZE, int page)
			throws BizFailure, ZYException {
		return request(MODULE_NAME, "search".trim(),
				"dept".trim(), dept,
				"integrator", integrator, 
				"model", model, 
				"sn", sn,
				"alias_remark", alias_remark,
				"area", area, 
				"building", building, 
				"room", room, 
				"location", location,
				"has_image", has_image,
				"service_available",service_available,
				"count", PAGE_SIZE,
				"page", page);
		
		
	}

	public static Asset findAssetsBySn(String sn) throws BizFailure, ZYException {
		// The same lookup and type_data handling are repeated by create and update.
		JsonElement response=request(MODULE_NAME, "findAssetsBySn", "sn", sn);
		Gson g=new GsonBuilder().create();
		Asset	asset=g.fromJson(response, Asset.class);
		try {
			// type_data is pulled out of the re-serialized JSON because Gson does not fill it; a
			// response without that key throws JSONException, which surfaces as ZYException.
			String typeData=new JSONObject(response.toString()).getString("type_data");
			asset.handleTypeData(typeData);
		} catch (JSONException e) {
			throw new ZYException(e);
		}
		return asset;
	}

	public static void delAssets(String id) throws BizFailure, ZYException {
		// The server result is ignored; failures still arrive as BizFailure or ZYException from
		// request().
		request(MODULE_NAME, "delAssets", "id", id);
		
	}

	

	public static String[] getDeptList() throws BizFailure, ZYException {
		// Defaults to including the leading "all" entry.
		return getDeptList(true);
	}

	public static String[] getDeptList(boolean hasDefault) throws BizFailure,
			ZYException {
		JsonElement response = request(MODULE_NAME, "getDeptList".trim());
		Gson g = new GsonBuilder().create();
		// The result must be a JSON string array; with hasDefault true, a null result fails in
		// handleDictionaryArray.
		String[] dptList = g.fromJson(response, new TypeToken<String[]>() {
		}.getType());
		if (!hasDefault)
			return dptList;

		return handleDictionaryArray(dptList);

	}

	public static String[] getIntegratorList(String dept) throws BizFailure, ZYException {
		return getIntegratorList(dept, true);
	}

	
	public static String[] getIntegratorList(String dept, boolean hasDefault) throws BizFailure, ZYException {
		
		// Integrators are filtered by the chosen department.
		JsonElement response=request(MODULE_NAME, "getIntegratorList".trim(), "dept", dept);

		Gson g = new GsonBuilder().create();
		String[] arrays = g.fromJson(response, new TypeToken<String[]>() {
		}.getType());
		if (!hasDefault)
			return arrays;

		return handleDictionaryArray(arrays);
	}
	
	
	public static String[] getAreaList() throws BizFailure, ZYException{
		return getAreaList(true);
	}
	
	public static String[] getAreaList(boolean hasDefault) throws BizFailure, ZYException{
		JsonElement response = request(MODULE_NAME, "getAreaList".trim());
		Gson g = new GsonBuilder().create();
		String[] dictionaryArray = g.fromJson(response, new TypeToken<String[]>() {
		}.getType());
		if (!hasDefault)
			return dictionaryArray;

		return handleDictionaryArray(dictionaryArray);
	}

	public static String[] getBuildingList(String area) throws BizFailure, ZYException {
		
		return getBuildingList(area, true);
	}

	public static String[] getBuildingList(String area, boolean hasDefault) throws BizFailure, ZYException {
		
		// Buildings are filtered by the chosen area.
		JsonElement response = request(MODULE_NAME, "getBuildingList".trim(), "area", area);
		Gson g = new GsonBuilder().create();
		String[] dictionaryArray=g.fromJson(response, new TypeToken<String[]>(){}.getType());
		if(!hasDefault){
			return dictionaryArray;
		}
		return handleDictionaryArray(dictionaryArray);
	}
	
	/**
	 * Shifts every entry one slot right and puts the localized "all" label first, e.g. ["A","B"]
	 * becomes [all, "A", "B"] with length 3. dicArray must not be null.
	 */
	private static String[] handleDictionaryArray(String[] dicArray){
		String[] newDicArray = new String[dicArray.length+1];

		newDicArray[0] = App.getAppContext().getString(R.string.all);
		for (int i = 1; i < newDicArray.length; i++) {
			newDicArray[i] = dicArray[i-1];
		}
		
		return newDicArray;
	}

	/**
	 * 获取资产操作权限列表
	 */
	public static AssetAuthority getControlTypes() throws BizFailure,
			ZYException {
		// The server returns a list of permission strings, which is wrapped in a fresh
		// AssetAuthority.
		JsonElement response = request(MODULE_NAME, "getControlTypes".trim());
		Gson g = new GsonBuilder().create();
		Type jsonType = new TypeToken<ArrayList<String>>() {
		}.getType();
		AssetAuthority authority = new AssetAuthority();
		authority.setAuthorityList(g.fromJson(response, jsonType));
		return authority;
	}

	public static Asset create(String dept, String integrator, String model,
			String model_desc, String sn, String alias_remark, String area,
			String building, String room, String location,
			long service_stime, long service_etime,String property_data
			) throws BizFailure, ZYException {
		// model_desc is sent as "remark" and property_data as "type_data". The service times go
		// out as longs, and no id is sent, which is what separates this call from editAssets.
		JsonElement response = request(MODULE_NAME, "createAssets".trim(), 
				"sn",sn,
				"alias_remark", alias_remark,
				"model", model,
				"integrator", integrator,
				"service_stime", service_stime,
				"service_etime", service_etime,
				"area", area,
				"building", building,
				"room", room,
				"location", location,
				"remark", model_desc,
				"dept", dept,
				"type_data", property_data
				);
		Gson g=new GsonBuilder().create();
		// The created asset is parsed exactly like findAssetsBySn, so the server must echo
		// "type_data".
		Asset	asset=g.fromJson(response, Asset.class);
		try {
			String typeData=new JSONObject(response.toString()).getString("type_data");
			asset.handleTypeData(typeData);
		} catch (JSONException e) {
			throw new ZYException(e);
		}
		return asset;
	}

	public static Asset update(String asset_id, String dept, String integrator,
			String model, String model_desc, String sn, String alias_remark,
			String area, String building, String room, String location,
			long service_stime, long service_etime,String property_data
			) throws BizFailure, ZYException {
		// Same fields as create, plus "id" naming the asset to edit.
		JsonElement response = request(MODULE_NAME, "editAssets".trim(),
				"id", asset_id, 
				"sn",sn,
				"alias_remark", alias_remark,
				"model", model,
				"integrator", integrator,
				"service_stime", service_stime,
				"service_etime", service_etime,
				"area", area,
				"building", building,
				"room", room,
				"location", location,
				"remark", model_desc,
				"dept", dept,
				"type_data", property_data
				);
		Gson g=new GsonBuilder().create();
		Asset	asset=g.fromJson(response, Asset.class);
		try {
			String typeData=new JSONObject(response.toString()).getString("type_data");
			asset.handleTypeData(typeData);
		} catch (JSONException e) {
			throw new ZYException(e);
		}
		return asset;
	}

	/**
	 * 上传图片
	 */
	public static AttachPic uploadPic(File file) throws ZYException, BizFailure {
		// The picture is compressed into bytes and sent under its original file name as part
		// "image" with type "image/jpg"; the company_id comes from the current user's default
		// organization.
		JsonElement response = BaseBiz.upload(buildRequestUrl(MODULE_NAME, "upload"),
				new FormFile(Compress.compressPictureToByteArray(App.getAppContext(), file)
				, file.getName(), "image", "image/jpg"),
				
				"company_id",App.getCurrentUser().getDefaultOrgId());
		Gson gson=new GsonBuilder().create();
		
		return gson.fromJson(response, AttachPic.class);
		
	}

	/**
	 * Unlike uploadPic, the file is sent uncompressed.
	 */
	public static AttachVideo uploadVedio(File file) throws ZYException, BizFailure {
		// Uses the same "upload" endpoint and company_id as uploadPic, but sends the file as part
		// "video".
		JsonElement response = BaseBiz.upload(buildRequestUrl(MODULE_NAME, "upload"),
				new FormFile(file, "video"),"company_id",App.getCurrentUser().getDefaultOrgId());
		
	
		Gson gson=new GsonBuilder().create();
		
		return gson.fromJson(response, AttachVideo.class);
	}

}
