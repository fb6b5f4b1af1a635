/*
 * Models a live room or course as deserialized by Gson, with its creator and a list of LiveStream
 * objects. The room status is derived from the streams each time it is asked for, and the two
 * status resource getters map that value to a drawable and a string. The screen and camera streams
 * are looked up in streamList by sampling source on first access and then kept in their own
 * fields.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;

import java.util.List;

/**
 * 直播间（课程）
 */
public class LiveRoom extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Values of joinState; setJoined only ever writes STATE_JOINED or STATE_UNJOINED, so
	 * STATE_APPROVING arrives only from the JSON or through setJoinState.
	 */
	public static final int STATE_UNJOINED = 0;
	public static final int STATE_JOINED = 1;
	public static final int STATE_APPROVING = 2;

	/** 课程ID */
	private String id;
	/** 课程名称 */
	private String name;
	/** 课程搜索关键字 */
	@SerializedName("search_key")
	private String searchKey;
	/** 是否是课程 */
	@SerializedName("is_course")
	private int isCourse;
	/** logo图URL */
	private String cover;

	/** 成员数 */
	@SerializedName("member_num")
	private int memberCount;
	/** 历史视频记录个数 */
	@SerializedName("video_num")
	private int historyVideoCount;
	/** 教学素材个数 */
	@SerializedName("courseware_num")
	private int coursewareCount;

	/** 教师 */
	private User creator;
	/** 是否已参加 */
	@SerializedName("current_join_state")
	private int joinState;

	/**
	 * Filled lazily from streamList by getScreenStream and getCameraStream.
	 */
	private LiveStream screenStream;
	private LiveStream cameraStream;

	@SerializedName("stream_list")
	private List<LiveStream> streamList;

	public User getCreator() {
		return creator;
	}

	public void setCreator(User creator) {
		this.creator = creator;
	}

	public List<LiveStream> getStreamList() {
		return streamList;
	}

	public void setStreamList(List<LiveStream> streamList) {
		this.streamList = streamList;
	}

	/**
	 * Case-sensitive substring test through String.contains; an empty argument matches every room,
	 * and a null searchKey field throws.
	 */
	public boolean isMatchingSearchKey(String searchKey) {
		return this.searchKey.contains(searchKey);
	}

	/**
	 * Returns cover unchanged when StringUtil.isUrl accepts it, else prefixes it with
	 * AppConfig.SERVER_STORAGE_UPLOAD_URL so a stored path becomes a full address.
	 */
	public String getCover() {
		if (StringUtil.isUrl(cover))
			return cover;
		return AppConfig.SERVER_STORAGE_UPLOAD_URL + cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	/**
	 * The room's status is the highest status of its streams, so one living stream makes the room
	 * living. It starts at FINISHED (0), so an all-FINISHED or empty list reports FINISHED; a null
	 * streamList throws.
	 */
	public int getLiveStatus() {
		int status = LiveStream.LIVE_STATUS_FINISHED;

		for (LiveStream stream : streamList) {
			if (status < stream.getLiveStatus()) {
				status = stream.getLiveStatus();
			}
		}

		return status;
	}

	/**
	 * Any status outside the four constants falls back to the finished icon, the same as FINISHED
	 * itself.
	 */
	public int getStatusIndicatorIconRes() {
		switch (this.getLiveStatus()) {
		case LiveStream.LIVE_STATUS_LIVING:
			return R.drawable.live_status_indicator_living;
		case LiveStream.LIVE_STATUS_PAUSE:
			return R.drawable.live_status_indicator_pause;
		case LiveStream.LIVE_STATUS_UNSTART:
			return R.drawable.live_status_indicator_unstart;
		case LiveStream.LIVE_STATUS_FINISHED:
			return R.drawable.live_status_indicator_finished;
		default:
			return R.drawable.live_status_indicator_finished;
		}
	}

	/**
	 * Same mapping as the icon getter, with the finished text as fallback.
	 */
	public int getStatusNameRes() {
		switch (this.getLiveStatus()) {
		case LiveStream.LIVE_STATUS_LIVING:
			return R.string.live_status_living;
		case LiveStream.LIVE_STATUS_PAUSE:
			return R.string.live_status_pause;
		case LiveStream.LIVE_STATUS_UNSTART:
			return R.string.live_status_unstart;
		case LiveStream.LIVE_STATUS_FINISHED:
			return R.string.live_status_finished;
		default:
			return R.string.live_status_finished;
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads through creator, so creator must be set.
	 */
	public String getCollege() {
		return creator.getCollege();
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public int getHistoryVideoCount() {
		return historyVideoCount;
	}

	public void setHistoryVideoCount(int historyVideoCount) {
		this.historyVideoCount = historyVideoCount;
	}

	public int getCoursewareCount() {
		return coursewareCount;
	}

	public void setCoursewareCount(int coursewareCount) {
		this.coursewareCount = coursewareCount;
	}

	public boolean isJoined() {
		return joinState == STATE_JOINED;
	}

	public void setJoined(boolean isJoined) {
		this.joinState = isJoined ? STATE_JOINED : STATE_UNJOINED;
	}

	public int getJoinState() {
		return joinState;
	}

	public void setJoinState(int joinState) {
		this.joinState = joinState;
	}

	/**
	 * Any non-zero is_course counts as a course; setCourse writes only 1 or 0.
	 */
	public boolean isCourse() {
		return isCourse != 0;
	}

	public void setCourse(boolean isCourse) {
		this.isCourse = isCourse ? 1 : 0;
	}

	/**
	 * Returns the first stream whose sampling source equals screen and keeps it; later calls
	 * return the kept stream even if streamList is replaced. With no match nothing is kept, so the
	 * list is scanned again on the next call. A stream with a null sampling source throws here.
	 */
	public LiveStream getScreenStream() {
		if (screenStream == null) {
			if (streamList == null || streamList.size() == 0)
				return null;

			for (LiveStream stream : streamList) {
				if (stream.getSamplingSource().equals(LiveStream.SOURCE_SCREEN)) {
					this.screenStream = stream;
					break;
				}
			}
		}

		return screenStream;
	}

	/**
	 * Same lookup and caching as getScreenStream, for the camera source.
	 */
	public LiveStream getCameraStream() {
		if (cameraStream == null) {
			if (streamList == null || streamList.size() == 0) {
				return null;
			}

			for (LiveStream stream : streamList) {
				if (stream.getSamplingSource().equals(LiveStream.SOURCE_CAMERA)) {
					this.cameraStream = stream;
					break;
				}
			}
		}

		return cameraStream;
	}
}
