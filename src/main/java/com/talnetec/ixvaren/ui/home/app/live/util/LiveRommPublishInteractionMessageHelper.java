/*
 * Collects what a user attaches to a live-room message and sends it in the background, reporting
 * each stage over EventBus. Pictures, voice, video and a reply target are put in through setters.
 * publish turns them into a local message with a negative temporary id, posts it as sending,
 * starts an upload-and-send task and clears the held attachments at once. The task tags the
 * server's result with the temporary id as cache id, so subscribers can match it to the local
 * copy. uploadVideo uploads a video first and then calls publish; setLiveRoomId must be called
 * before publishing and setInputView before publishing a reply.
 */
package com.talnetec.ixvaren.ui.home.app.live.util;

import android.app.Activity;
import android.content.Context;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.ApiBiz;
import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.OnPublishLiveInteractionMessageNgEvent;
import com.talnetec.ixvaren.jobs.event.OnPublishLiveInteractionMessageOkEvent;
import com.talnetec.ixvaren.jobs.event.OnPublishingLiveInteractionMessageEvent;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.LiveInteractionMessage;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.widget.LiveRoomWatchInputView;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * 发布消息辅助类
 *
 */
public class LiveRommPublishInteractionMessageHelper {
    /**
     * A live list: callers add images to the object returned by getAddedTempImagelist, and publish
     * clears that same object.
     */
    private ArrayList<IImage> addedTempImagelist = new ArrayList<>();
    /**
     * When set, publish sends through forward instead of publishWeibo.
     */
    private LiveInteractionMessage replayMsg;
    private ZYAudio audioFile;
    private AttachVideo videoFile;

    private Context context;
    private SimpleLoadingView waitingView;
    private LiveRoomWatchInputView inputView;

    private String liveRoomId;

    /**
     * Held only while a video upload runs; set back to null when it finishes.
     */
    private BizDataAsyncTask<AttachVideo> uploadVideoTask;


    public LiveRommPublishInteractionMessageHelper(Context context) {
        this.context = context;
    }


    /**
     * Sends the text (null for a voice, picture or video message) with what the helper holds: the
     * pictures (uploaded first), the voice (uploaded if it is a local file), the uploaded video and
     * the replied message (then sent as a reply). The message is shown at once as sending (negative
     * id); the server's copy, carrying the same cache id, replaces it, or it is taken out again on a
     * failure. What the helper held is cleared for the next message.
     */
    public void publish(String content) {
        final int tempId = StringUtil.genMinusUniqueId();
        final LiveInteractionMessage message = new LiveInteractionMessage();
        message.setWeiboId(tempId);
        message.setCacheId(tempId);
        message.setUid(App.getCurrentUser().getId());
        message.setUserface(App.getCurrentUser().getFace());
        message.setUsername(App.getCurrentUser().getUserName());
        message.setContent(content == null ? "" : content);
        // genMemAttachPics builds a new list, so clearing addedTempImagelist afterwards leaves the
        // message's pictures intact.
        message.setAttachPics(genMemAttachPics());
        message.setAudio(audioFile);
        if (videoFile != null) {
            ArrayList<AttachVideo> videoList = new ArrayList<>();
            videoList.add(videoFile);
            message.setAttachVideos(videoList);
        }
        message.setTranspond(replayMsg);
        // Copied into a final local because the fields are cleared on this thread right after
        // execute(), before doExecute reads them; pictures and voice are read from message for the
        // same reason.
        final AttachVideo video = videoFile;
        EventBus.getDefault().post(new OnPublishingLiveInteractionMessageEvent(message));

        new BizDataAsyncTask<LiveInteractionMessage>() {
            @Override
            protected LiveInteractionMessage doExecute() throws ZYException, BizFailure {
                // Each picture path has the file prefix stripped, is uploaded, and its JSON is
                // appended after a comma; two uploads returning A and B give ",A,B", later sent as
                // "[A,B]", and no pictures give "[]".
                String pics = "";
                for (AttachPic pic : message.getAttachPics()) {
                    pics += "," + TeachingBiz.uploadPic(new File(pic.getPicUrl().replace(LoadImageUtil.PREFIX_FILE, "")), liveRoomId).getJsonString();
                }
                ZYAudio audio = message.getAudio();
                // Only a voice whose URL still carries the local-file prefix is uploaded; its URL
                // is then replaced in place on the very object the message holds.
                if (audio != null && audio.getAudioUrl().startsWith(LoadImageUtil.PREFIX_FILE)) {
                    audio.setAudioUrl(ApiBiz.uploadVoice(new File(audio.getAudioLocalPath())).getAudioUrl());
                }
                // liveRoomId must be a numeric string, or parseInt throws.
                int roomId = Integer.parseInt(liveRoomId);
                // A reply goes through forward with the whole message; otherwise publishWeibo gets
                // the pictures and video as JSON array strings, the voice as its own JSON, and
                // "[]" for anything absent.
                LiveInteractionMessage result = message.getTranspond() != null
                        ? TeachingBiz.forward(roomId, message, false)
                        : TeachingBiz.publishWeibo(roomId, message.getContent(), "[" + (pics.isEmpty() ? "" : pics.substring(1)) + "]",
                                "[]", audio == null ? "[]" : audio.toJsonString(), "[]", video == null ? "[]" : "[" + video.toJsonString() + "]");
                result.setCacheId(tempId);
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A false result posts the failure event with the local message, so subscribers
                // can take the sending copy out.
                if (!result) {
                    EventBus.getDefault().post(new OnPublishLiveInteractionMessageNgEvent(message));
                }
            }

            @Override
            protected void onExecuteSucceeded(LiveInteractionMessage result) {
                EventBus.getDefault().post(new OnPublishLiveInteractionMessageOkEvent(result));
            }
        }.execute();

        // Clearing right after starting the task, not on completion, leaves the input free for the
        // next message while this one uploads.
        addedTempImagelist.clear();
        audioFile = null;
        videoFile = null;
        if (replayMsg != null) {
            replayMsg = null;
            // Needs inputView to be set whenever a reply was pending, otherwise this throws a
            // NullPointerException.
            inputView.setOnlyCanInputText(false);
        }
    }


    /**
     * All three AttachPic fields get the same display path; the upload step later strips the file
     * prefix from it.
     */
    private ArrayList<AttachPic> genMemAttachPics() {
        ArrayList<AttachPic> pictureList = new ArrayList<>();
        for (IImage image : addedTempImagelist) {
            String path = image.getDisplayPath();
            pictureList.add(new AttachPic(path, path, path));
        }
        return pictureList;
    }

    /**
     * 上传视频
     *
     * @param thumbPath 视频截图
     * @param video     视频
     */
    public void uploadVideo(final String thumbPath, final File video) {
        // The task is given waitingView from setSimpleLoadingView, and context must be an Activity
        // for the soft-input casts below.
        uploadVideoTask = new BizDataAsyncTask<AttachVideo>(waitingView) {
            @Override
            protected void onPreExecute() {
                SoftInputUtil.setSoftInputAlwaysHidden((Activity) context);
                super.onPreExecute();
            }

            @Override
            protected AttachVideo doExecute() throws ZYException, BizFailure {
                return TeachingBiz.uploadVedio(video, liveRoomId);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                SoftInputUtil.setSoftInputAlwaysVisiable((Activity) context);
                // Cleared when the task ends, so the field is non-null only during an upload.
                uploadVideoTask = null;
            }

            @Override
            protected void onExecuteSucceeded(AttachVideo attachVideo) {
                //把本地的缩略图文件的路径保存一份
                attachVideo.setImageUrl(thumbPath);
                //把原始文件的路径保存一份
                attachVideo.setTempLocalPath(video.getAbsolutePath());
                //保存上传后返回的视频文件
                videoFile = attachVideo;

                // publish(null) sends the video with empty text, plus any pictures, voice or reply
                // target still held.
                publish(null);
            }
        };

        uploadVideoTask.execute();
    }


    /***
     * 获得输入框图片集合
     *
     * @return imagelist
     */
    public ArrayList<IImage> getAddedTempImagelist() {
        return addedTempImagelist;
    }

    /**
     * Replaces the held list; publish clears whichever list is set, including one the caller still
     * holds a reference to.
     */
    public void setAddedTempImagelist(ArrayList<IImage> addedTempImagelist) {
        this.addedTempImagelist = addedTempImagelist;
    }

    /**
     * 获得加入的视频，如果有的话
     *
     * @return AttachVideo
     */
    public AttachVideo getVideoFile() {
        return videoFile;
    }

    /**
     * publish sends a video set here as is; only uploadVideo uploads one.
     */
    public void setVideoFile(AttachVideo videoFile) {
        this.videoFile = videoFile;
    }

    public LiveInteractionMessage getReplayMsg() {
        return replayMsg;
    }

    /**
     * 设置回复的消息，如果有
     *
     * @param replayMsg replayMsg
     */
    public void setReplayMsg(LiveInteractionMessage replayMsg) {
        this.replayMsg = replayMsg;
    }

    /**
     * 获得加入的语音，如果有的话
     *
     * @return audioFile
     */
    public ZYAudio getAudioFile() {
        return audioFile;
    }

    /**
     * During publish, a voice whose URL starts with the local-file prefix is uploaded; any other
     * URL is sent unchanged.
     */
    public void setAudioFile(ZYAudio audioFile) {
        this.audioFile = audioFile;
    }

    public void setSimpleLoadingView(SimpleLoadingView waitingView) {
        this.waitingView = waitingView;
    }

    /**
     * Used as the upload target for pictures and video and parsed as an int when sending.
     */
    public void setLiveRoomId(String liveRoomId) {
        this.liveRoomId = liveRoomId;
    }


    public void setInputView(LiveRoomWatchInputView inputView) {
        this.inputView = inputView;
    }



}
