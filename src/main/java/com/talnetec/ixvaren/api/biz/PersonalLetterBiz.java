/*
 * Wraps the personal letter module. Every method sends a request with the module name and an
 * action, and most parse the answer with org.json into PLMessage and PersonalLetter objects,
 * bridging from Gson's JsonElement by printing it to text and reparsing. toStruct is the shared
 * parser for answers holding a group and an optional letter, and JSONExceptions are always
 * rethrown wrapped in ZYException, so callers see one failure type. massSend uses Gson instead,
 * and uploadPicture compresses the image before posting it as a form file.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.AppBaseModel;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MassSendHistory;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.model.AddedAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Personal letters (private chats and group chats): create, reply, members, withdraw, forward,
 * share and mass send. No code in the project names this module or its methods, so the module
 * "PersonalLetterApi" and the method names below follow the style of the sibling Biz classes; the
 * app's server stand-in answers to these names.
 * <p>
 * Calls that create or change a group answer {"list": group, "message": letter}; the group is read
 * with {@link PLMessage#PLMessage(JSONObject)} and the letter with
 * {@link PersonalLetter#PersonalLetter(JSONObject, boolean)}.
 */
public class PersonalLetterBiz extends BaseBiz {
	public static final String MODULE_PERSONAL_LETTER = "PersonalLetterApi";

	/**
	 * Creates a group with the given members (comma separated uids) and sends its first letter.
	 */
	public static PersonalLetterStruct createForPush(String uids, int orgId, String content,
			String pics, String audio, String cloudFiles) throws BizFailure, ZYException {
		// A null cloudFiles is sent as an empty string, while pics and audio are passed as given.
		return toStruct(request(MODULE_PERSONAL_LETTER, "create", "uids", uids,
				"company_id", orgId, "content", content, "pics", pics, "audio", audio,
				"cloud_files", cloudFiles == null ? "" : cloudFiles));
	}

	/**
	 * Sends a letter to the user's own PC terminal ("my PC").
	 */
	public static PersonalLetterStruct createForTerminal(String content, String pics, String audio,
			String cloudFiles) throws BizFailure, ZYException {
		return toStruct(request(MODULE_PERSONAL_LETTER, "createForTerminal", "content", content,
				"pics", pics, "audio", audio, "cloud_files", cloudFiles == null ? "" : cloudFiles));
	}

	public static PersonalLetter replyForPush(int listId, String content, String pics,
			String audio, String cloudFiles) throws BizFailure, ZYException {
		// The reply answer is a single letter, not a group plus letter, so it is parsed directly
		// rather than through toStruct.
		JsonElement jsonElement = request(MODULE_PERSONAL_LETTER, "reply", "list_id", listId,
				"content", content, "pics", pics, "audio", audio,
				"cloud_files", cloudFiles == null ? "" : cloudFiles);
		try {
			// Converting the Gson tree to text and back lets the org.json based model constructors
			// read it.
			return new PersonalLetter(new JSONObject(jsonElement.toString()), true);
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}

	/**
	 * Letters of a group older than maxMessageId (0 = the newest page).
	 */
	public static List<BaseModel> retrievePersonalLetters(int listId, int maxMessageId)
			throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_PERSONAL_LETTER, "readMessages",
				"list_id", listId, "max_id", maxMessageId, "count", DEFAULT_PAGE_COUNT);
		List<BaseModel> letters = new ArrayList<BaseModel>();
		try {
			// If the answer is not an array at all, the whole call fails with ZYException. A
			// single bad item is only dropped, and the rest are still returned, so the list can be
			// shorter than the page.
			JSONArray array = new JSONArray(jsonElement.toString());
			for (int i = 0; i < array.length(); i++) {
				try {
					letters.add(new PersonalLetter(array.getJSONObject(i), true));
				} catch (JSONException e) {
					// 跳过无法解析的私信
				}
			}
		} catch (JSONException e) {
			throw new ZYException(e);
		}
		return letters;
	}

	/**
	 * One group by its list id (for a pushed letter whose group is not stored locally).
	 */
	public static PLMessage retrievePLGroup(int listId) throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_PERSONAL_LETTER, "readList", "list_id", listId);
		try {
			return new PLMessage(new JSONObject(jsonElement.toString()));
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}

	public static PersonalLetterStruct addMembersForPush(int rawType, int orgId, int groupId,
			String uids) throws BizFailure, ZYException {
		// rawType is sent unchanged under type; the answer is the changed group with its notice
		// letter, if any, read through toStruct.
		return toStruct(request(MODULE_PERSONAL_LETTER, "addMembers", "type", rawType,
				"company_id", orgId, "list_id", groupId, "uids", uids));
	}

	public static PersonalLetterStruct kickMemberForPush(int groupId, String uids)
			throws BizFailure, ZYException {
		return toStruct(request(MODULE_PERSONAL_LETTER, "kickMembers", "list_id", groupId,
				"uids", uids));
	}

	public static PersonalLetterStruct kickMemberForPush(int groupId, int uid)
			throws BizFailure, ZYException {
		// Single-member form: the uid becomes the one-element uids string, so 42 becomes "42".
		return kickMemberForPush(groupId, String.valueOf(uid));
	}

	public static PersonalLetterStruct modifyTitleForPush(int groupId, String title)
			throws BizFailure, ZYException {
		return toStruct(request(MODULE_PERSONAL_LETTER, "modifyTitle", "list_id", groupId,
				"title", title));
	}

	public static void exitPLGroupForPush(int groupId) throws BizFailure, ZYException {
		// The answer is ignored; only a BizFailure or ZYException reports a failure.
		request(MODULE_PERSONAL_LETTER, "exit", "list_id", groupId);
	}

	public static void withdrawMessage(int messageId) throws BizFailure, ZYException {
		request(MODULE_PERSONAL_LETTER, "withdraw", "message_id", messageId);
	}

	/**
	 * @param source "" for a personal letter, "oneStepRelation" for a one-step relation message
	 */
	public static void forwardMessage(int messageId, String uids, String source)
			throws BizFailure, ZYException {
		request(MODULE_PERSONAL_LETTER, "forward", "message_id", messageId, "uids", uids,
				"source", source);
	}

	public static PersonalLetterStruct share(String uids, String text)
			throws BizFailure, ZYException {
		// Plain text share with the default reltype and relevancy 0, so it is not linked to any
		// item.
		return toStruct(request(MODULE_PERSONAL_LETTER, "share", "uids", uids, "content", text,
				"reltype", Weibo.REL_TYPE_DEFAULT, "relevancy", 0));
	}

	/**
	 * Shares an app item; a SupplyDemand is sent with reltype 10 (supply) or 11 (demand) and its id
	 * as relevancy.
	 */
	public static PersonalLetterStruct shareApp(String uids, String comment, AppBaseModel app)
			throws BizFailure, ZYException {
		int reltype = Weibo.REL_TYPE_DEFAULT;
		int relevancy = 0;
		if (app instanceof SupplyDemand) {
			SupplyDemand sd = (SupplyDemand) app;
			// Any SupplyDemand type other than SUPPLY counts as a demand.
			reltype = sd.getType() == SupplyDemand.SupplyDemandType.SUPPLY ? Weibo.REL_TYPE_SUPPLY : Weibo.REL_TYPE_DEMAND;
			relevancy = sd.getId();
		}
		// Unlike OrganizationBiz.share, the summary is neither shortened nor prefixed, and the
		// comment is always placed before the brackets, even when empty.
		return toStruct(request(MODULE_PERSONAL_LETTER, "share", "uids", uids,
				"content", comment + "  \u3010" + app.getSummary() + "\u3011",
				"reltype", reltype, "relevancy", relevancy));
	}

	public static PersonalLetterStruct shareWeibo(String uids, String comment, Weibo weibo)
			throws BizFailure, ZYException {
		return toStruct(request(MODULE_PERSONAL_LETTER, "shareWeibo", "uids", uids,
				"content", comment, "weibo_id", weibo.getWeiboId()));
	}

	/**
	 * Sends one message to every member of the given structures (structJson) and the given uids.
	 */
	public static MassSendHistory massSend(String structJson, String uids, String content,
			String pics, String audio) throws BizFailure, ZYException {
		JsonElement jsonElement = request(MODULE_PERSONAL_LETTER, "massSend", "group", structJson,
				"uids", uids, "content", content, "pics", pics, "audio", audio);
		// Gson fills the plain fields of MassSendHistory, and type_data is handled by hand below.
		MassSendHistory history = new GsonBuilder().create().fromJson(jsonElement,
				MassSendHistory.class);
		// type_data may arrive as a JSON string or as a nested object or array. A string is stored
		// as its value and anything else as its JSON text, and setupTypeData runs only after the
		// text is set. An absent or null type_data leaves the history as Gson built it.
		if (jsonElement.isJsonObject()) {
			JsonElement typeData = ((JsonObject) jsonElement).get("type_data");
			if (typeData != null && !typeData.isJsonNull()) {
				history.setTypeDataJson(typeData.isJsonPrimitive() ? typeData.getAsString()
						: typeData.toString());
				history.setupTypeData();
			}
		}
		return history;
	}

	public static AddedAttachment uploadPicture(File file) throws ZYException, BizFailure {
		// The picture is compressed to bytes first, so the uploaded size is that of the compressed
		// image, while the form file keeps the original file name under the field pic.
		byte[] picture = Compress.compressPictureToByteArray(App.getAppContext(), file);
		JsonElement jsonResult = upload(buildRequestUrl(MODULE_PERSONAL_LETTER, "upload"),
				new FormFile(picture, file.getName(), "pic"));
		// The raw JSON answer text is handed to AddedAttachment together with the local file.
		return new AddedAttachment(jsonResult.toString(), file);
	}

	private static PersonalLetterStruct toStruct(JsonElement jsonElement) throws ZYException {
		try {
			JSONObject json = new JSONObject(jsonElement.toString());
			// list is required, and a missing one fails with ZYException. message is optional, and
			// its absence or a JSON null gives a null letter in the struct.
			PLMessage group = new PLMessage(json.getJSONObject("list"));
			PersonalLetter letter = json.has("message") && !json.isNull("message")
					? new PersonalLetter(json.getJSONObject("message"), true) : null;
			return new PersonalLetterStruct(group, letter);
		} catch (JSONException e) {
			throw new ZYException(e);
		}
	}
}
