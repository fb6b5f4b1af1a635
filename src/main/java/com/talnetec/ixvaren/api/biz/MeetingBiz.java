/*
 * Client calls for the MeetingApi module, where meetings are addressed as services through
 * service_id. The calls list and read meetings, follow and unfollow them, publish and read meeting
 * messages, and handle sign-in, joining, member status and picture upload. The three message calls
 * share constructServingMessage, which parses a list with a TypeData adapter. The other parsers
 * use a Gson without custom adapters.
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
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.gson.TypeDataDeserializer;
import com.talnetec.ixvaren.ui.model.AddedAttachment;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingBiz extends BaseBiz {
	/**
	 * Module name for every request and upload URL in this class.
	 */
	public static final String MODULE_SERVING = "MeetingApi";
	
	/**
	 * 获取会议公众号
	 * @param serviceName
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> retrieveServings(int userId,
			boolean isMy, int maxId, String serviceName, int count, int type, String appId) throws BizFailure,
			ZYException {
		// isMy picks all=1 or all=0; unlike the group list, count and type come from the caller,
		// and an app-id header is built first.
		JsonElement jsonElement = request(MODULE_SERVING, "ReadServiceList", buildeHeader("app-id", appId),
					"user_id", userId, "all", isMy ? 1 : 0,
					"max_id", maxId, "service_name",
					serviceName, "count", count, "type", type);

		Gson gson = new GsonBuilder()
		.serializeNulls()
		.create();

		// Parsed as Meeting and copied into a List<BaseModel>, since a List<Meeting> cannot be
		// returned as that type.
		Type servingListType = new TypeToken<List<Meeting>>() {}.getType();
		List<Meeting> servingList = gson.fromJson(jsonElement, servingListType);

		List<BaseModel> listData = new ArrayList<BaseModel>();
		listData.addAll(servingList);
		return listData;
		
	}
	
	/**
	 * 获取会议详情
	 * @param serviceId
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static Meeting retrieveServingById(int serviceId) throws BizFailure, ZYException {
		// Reads one meeting by its service id into a Meeting.
		JsonElement jsonElement = request(MODULE_SERVING, "GetServiceInfo",
				"service_id", serviceId);

		Gson gson = new GsonBuilder()
		.serializeNulls()
		.create();

		return gson.fromJson(jsonElement, Meeting.class);
	}

	public static MeetingMessage subscribe(int meetingId, int userId)
			throws BizFailure, ZYException {
			// The response is turned into JSON text and reparsed with org.json so that one field
			// can be taken out of it.
			String response = request(MODULE_SERVING, "DoFollow",
					"service_id", meetingId, "user_id", userId)
					.toString();
			
			JSONObject json = null;

			try {
				json = new JSONObject(response);

				// Only the service_message field is kept: its value, read as a string, is parsed
				// by Gson into the returned MeetingMessage. A non-object response or a missing
				// field raises JSONException, reported as BizFailure.
				MeetingMessage message = new Gson().fromJson(
						json.getString("service_message"),
						MeetingMessage.class);

				return message;
			} catch (JSONException e) {
				throw new BizFailure();
			}
	}

	public static boolean unSubscribe(int meetingId, int userId)
			throws BizFailure, ZYException {
		// The response must be a single value readable by getAsBoolean.
		return request(MODULE_SERVING, "CancelFollow",
				"service_id", meetingId, "user_id", userId)
				.getAsBoolean();
	}

	public static List<MeetingMessage> publish(int meetingId, int fromCompanyId,
			String textContent, String picUrl) throws BizFailure,
			ZYException {

		// Posts text and a picture URL for the meeting on behalf of fromCompanyId and returns the
		// messages listed in the response.
		return constructServingMessage(request(MODULE_SERVING,
					"PublishInfo", "service_id", meetingId,
					"service_company_id", fromCompanyId, "content", textContent,
					"pic", picUrl));
	}

	/**
	 * Same as publish, with the keyword sent as content and no picture.
	 */
	public static List<MeetingMessage> publishByKeyword(int meetingId,
			int fromCompanyId, String keyword) throws BizFailure, ZYException {

		return constructServingMessage(request(MODULE_SERVING,
					"PublishKeyword", "service_id", meetingId,
					"service_company_id", fromCompanyId, "content", keyword));
	}

	public static List<MeetingMessage> retrieveMessages(int meetingId,
			int maxId)
			throws BizFailure, ZYException {

		// Pages with the max_id cursor and DEFAULT_PAGE_COUNT.
		JsonElement jsonElement = request(MODULE_SERVING,
					"GetServiceMessage", "service_id", meetingId, "max_id",
					maxId, "count", DEFAULT_PAGE_COUNT);

		return constructServingMessage(jsonElement);
	}

	/**
	 * TypeDataDeserializer is registered so TypeData fields inside each MeetingMessage are read by
	 * that class instead of Gson's default field mapping.
	 */
	private static List<MeetingMessage> constructServingMessage(JsonElement json) throws ZYException {

		Gson gson = new GsonBuilder()
		.registerTypeAdapter(TypeData.class, new TypeDataDeserializer())
		.serializeNulls()
		.create();

		return gson.fromJson(json, new TypeToken<List<MeetingMessage>>() {}.getType());
	}
	
	/**
	 * Both upload methods compress the picture and send it as form field pic; this one wraps the
	 * response text together with the source file in an AddedAttachment.
	 */
	public static AddedAttachment uploadPic(File file) throws BizFailure, ZYException {
		JsonElement result = upload(buildRequestUrl(MODULE_SERVING, "upload"),
				new FormFile(Compress.compressPictureToByteArray(App.getAppContext(), file), file.getName(), "pic"));
		
		return new AddedAttachment(result.toString(), file);
	}
	
	public static String uploadPicture(File file)
			throws BizFailure, ZYException {
		JsonElement jsonElement = upload(
				buildRequestUrl(MODULE_SERVING, "upload"),
				new FormFile(Compress.compressPictureToByteArray(App
						.getAppContext(), file), file.getName(), "pic"));

		// toString gives the element's JSON text, so a string response keeps its surrounding
		// quotes, unlike getAsString in LiveBiz.uploadPic.
		return jsonElement.toString();
	}
	

	/**
	 * The service id is taken as a string here, while join and unJoin take an int.
	 */
	public static void signIn(String serviceId) throws BizFailure, ZYException {
		request(MODULE_SERVING, "SignIn", "service_id", serviceId);
	}

	public static void join(int meetingId) throws BizFailure, ZYException {
		request(MODULE_SERVING, "join_activity", "service_id", meetingId);
	}

	/**
	 * Leaving sends the caller's reason along with the meeting id.
	 */
	public static void unJoin(int meetingId, String reason) throws BizFailure, ZYException {
		request(MODULE_SERVING, "exit_activity", "service_id", meetingId, "reason", reason);
	}

	public static List<Employee> getServingMembersWithStatus(
			int serviceId) throws BizFailure, ZYException {
		// Parses the whole persons list into Employee objects in one call.
		JsonElement jsonElement = request(MODULE_SERVING, "GetPersons",
				"service_id", serviceId);

		Gson gson = new GsonBuilder()
		.serializeNulls()
		.create();

		return gson.fromJson(jsonElement, new TypeToken<List<Employee>>(){}.getType());
	}
		
	public static boolean modifySignStatus(int serviceId, int userId, int type)
			throws BizFailure, ZYException {
		// type is sent unchanged, and the result is the response read as a boolean.
		return request(MODULE_SERVING, "ManageSignIn",
				"service_id", serviceId, "user_id", userId, "type", type).getAsBoolean();
	}
}
