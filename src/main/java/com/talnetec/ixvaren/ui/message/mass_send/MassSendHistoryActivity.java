/*
 * Shows the locally stored mass-send history as a list and lets the user delete an entry with a
 * long press, resend to the same recipients, open the attached pictures or play the attached
 * audio. A BizDataAsyncTask reads the records from MassSendDao in doExecute, and its success
 * callback builds the adapter over that list. After that, deletes and OnPostCreateOneMassSendEvent
 * additions change historyList and then ask the adapter to redraw. Each row uses one of three
 * layouts, chosen by whether the record has audio, pictures or neither. Audio status changes come
 * back through a listener that redraws the whole list, so each row's icons follow the ZYAudio
 * status at bind time.
 */
package com.talnetec.ixvaren.ui.message.mass_send;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.event.OnPostCreateOneMassSendEvent;
import com.talnetec.ixvaren.local.data.MassSendDao;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MassSendHistory;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.ui.BaseSensorHeaderActivity;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MassSendHistoryActivity extends BaseSensorHeaderActivity {
    private ListView lv;
    /**
     * Assigned once, from MassSendDao, by the load task. The adapter, the delete dialog and the
     * event handler all use this same list object.
     */
    private List<BaseModel> historyList;
    private BizDataAsyncTask<Void> getHistoryListTask;
    /**
     * Created only in the load task's success callback, not in onCreate.
     */
    private HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mass_send_history);
        setHeaderCenterTextRes(R.string.mass_send_history);
        init();
    }

    private void init() {
        // The activity is its own click listener. onClick calls the base handler first and then
        // opens the recipient picker when the id matches.
        findViewById(R.id.btn_create_new_mass_send).setOnClickListener(this);
        lv = (ListView) findViewById(R.id.lv_history);
        // A long press shows a one-item menu built from R.array.delete. Choosing it deletes the
        // record in the DAO, removes it from the in-memory list at the same position, and redraws.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MassSendHistoryActivity.this);
                // The record is captured before the dialog opens, so the DAO deletes the row that
                // was pressed.
                final MassSendHistory history = (MassSendHistory) historyList.get(position);
                builder.setItems(R.array.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MassSendDao.getInstance().deleteOnHistory(history);
                        // Removing by the captured position assumes the list has not shifted
                        // between the press and the menu choice.
                        historyList.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                });

                builder.create().show();
                // Returning false tells the ListView the long press was not consumed.
                return false;
            }
        });
        // Loads once per creation. Records created later arrive through
        // onPostCreateOneMassSendEvent instead.
        getHistoryList();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_create_new_mass_send) {
            startActivity(new Intent(this, MassSendStuctActivity.class));
        }
    }

    private void getHistoryList() {
        getHistoryListTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                // Runs after doExecute has filled historyList, so the adapter is never built over
                // an unloaded list.
                adapter = new HistoryAdapter(historyList, MassSendHistoryActivity.this);
                lv.setAdapter(adapter);
                // Selects the last record, so the list opens at its end. With 5 records this
                // selects position 4.
                lv.setSelection(historyList.size() - 1);
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Runs in the background. The result travels through the field, which is why the
                // task's type is Void and it returns null.
                historyList = MassSendDao.getInstance().getHistoryList();
                return null;
            }
        };

        getHistoryListTask.execute();
    }

    /**
     * listview适配器
     */
    private class HistoryAdapter extends ZYAdapter {

        /**
         * These values are item view types. ListView requires them to lie in 0 to
         * getViewTypeCount() - 1, here 0 to 2.
         */
        private static final int TYPE_TEXT = 0;
        private static final int TYPE_PIC = 1;
        private static final int TYPE_AUDIO = 2;


        @Override
        public int getItemViewType(int position) {
            MassSendHistory history = (MassSendHistory) baseModelList.get(position);
            // Audio is checked first, so a record with both audio and pictures is shown as audio.
            // Any non-null picture list, whatever its size, picks TYPE_PIC, and getView then reads
            // its first element.
            if (history.getAudio() != null) {
                return TYPE_AUDIO;
            } else if (history.getAttachPicList() != null) {
                return TYPE_PIC;
            } else {
                return TYPE_TEXT;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType can return, which is three.
            return 3;
        }

        /**
         * Each holder caches the child views of one row layout, so findViewById runs only when a
         * row is inflated.
         */
        private class ViewHolderText {
            TextView tvTime;
            TextView tvSendto;
            TextView tvContent;
            TextView tvSendAgain;
        }

        private class ViewHolderPic {
            TextView tvTime;
            TextView tvSendto;
            ImageView ivImage;
            TextView tvSendAgain;
        }

        private class ViewHolderAudio {
            TextView tvTime;
            TextView tvSendto;
            RelativeLayout rlAudio;
            TextView tvSendAgain;
            ImageView ivStartPlay;
            RotatableImageView ivLoading;
            AudioPlayingImageView ivPlaying;
            TextView tvDuration;
        }

        public HistoryAdapter(List<BaseModel> baseModelList,
                                       Context context) {
            super(baseModelList, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ListView recycles views by view type, so a non-null convertView here was inflated
            // for this same type. That is why each type can fetch its holder under its own tag
            // key.
            int type = getItemViewType(position);
            ViewHolderText holderText = null;
            ViewHolderPic holderPic = null;
            ViewHolderAudio holderAudio = null;
            if (convertView == null) {
                switch (type) {
                    case TYPE_AUDIO:
                        convertView = View.inflate(context, R.layout.item_mass_send_history_audio, null);
                        holderAudio = new ViewHolderAudio();
                        holderAudio.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                        holderAudio.tvSendto = (TextView) convertView.findViewById(R.id.tv_send_to);
                        holderAudio.rlAudio = (RelativeLayout) convertView.findViewById(R.id.rl_audio_module);
                        holderAudio.tvSendAgain = (TextView) convertView.findViewById(R.id.tv_send_again);
                        holderAudio.ivStartPlay = (ImageView) convertView.findViewById(R.id.iv_start_play);
                        holderAudio.ivLoading = (RotatableImageView) convertView.findViewById(R.id.iv_loading);
                        holderAudio.ivPlaying = (AudioPlayingImageView) convertView.findViewById(R.id.iv_audio_playing);
                        holderAudio.tvDuration = (TextView) convertView.findViewById(R.id.tv_audio_durantion);

                        // Holders are stored under type-specific keys (vh1, vh2, vh3) rather than
                        // the single default tag.
                        convertView.setTag(R.id.vh3, holderAudio);
                        break;

                    case TYPE_PIC:
                        convertView = View.inflate(context, R.layout.item_mass_send_history_pic, null);
                        holderPic = new ViewHolderPic();
                        holderPic.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                        holderPic.tvSendto = (TextView) convertView.findViewById(R.id.tv_send_to);
                        holderPic.ivImage = (ImageView) convertView.findViewById(R.id.iv_image);
                        holderPic.tvSendAgain = (TextView) convertView.findViewById(R.id.tv_send_again);

                        convertView.setTag(R.id.vh2, holderPic);
                        break;

                    case TYPE_TEXT:
                        convertView = View.inflate(context, R.layout.item_mass_send_history_text, null);
                        holderText = new ViewHolderText();
                        holderText.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                        holderText.tvSendto = (TextView) convertView.findViewById(R.id.tv_send_to);
                        holderText.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
                        holderText.tvSendAgain = (TextView) convertView.findViewById(R.id.tv_send_again);

                        convertView.setTag(R.id.vh1, holderText);
                        break;
                }

            } else {
                switch (type) {
                    case TYPE_AUDIO:
                        holderAudio = (ViewHolderAudio) convertView.getTag(R.id.vh3);
                        break;

                    case TYPE_PIC:
                        holderPic = (ViewHolderPic) convertView.getTag(R.id.vh2);
                        break;

                    case TYPE_TEXT:
                        holderText = (ViewHolderText) convertView.getTag(R.id.vh1);
                        break;
                }
            }

            // Binding reuses the holder that matches the type. Only that holder is non-null in
            // this call.
            MassSendHistory history = (MassSendHistory) baseModelList.get(position);
            switch (type) {
                case TYPE_AUDIO:
                    holderAudio.tvTime.setText(DatetimeUtil.convertDateTime(history.getCtime()));
                    holderAudio.tvSendto.setText(history.genSendToString());
                    // Storing the record on the clicked view under cli1 lets the shared listeners
                    // below find the row's record without creating one listener per row.
                    holderAudio.tvSendAgain.setTag(R.id.cli1, history);
                    holderAudio.tvSendAgain.setOnClickListener(sendAgainClickLis);
                    holderAudio.rlAudio.setTag(R.id.cli1, history);
                    holderAudio.rlAudio.setOnClickListener(audioClickList);
                    ZYAudio audio =  history.getAudio();
                    // The duration gets a trailing double quote. A duration of 12 is shown as 12".
                    holderAudio.tvDuration.setText(audio.getDuration() + "\"");
                    // Each of the three statuses sets all three icons, because a recycled row may
                    // still show the previous record's state. Any other status leaves that earlier
                    // state in place.
                    if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
                        holderAudio.ivStartPlay.setVisibility(View.VISIBLE);
                        holderAudio.ivPlaying.hide();
                        holderAudio.ivLoading.hideFinishAnim();
                    }
                    else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
                        holderAudio.ivStartPlay.setVisibility(View.GONE);
                        holderAudio.ivPlaying.show();
                        holderAudio.ivLoading.hideFinishAnim();
                    }
                    else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
                        holderAudio.ivStartPlay.setVisibility(View.GONE);
                        holderAudio.ivPlaying.hide();
                        holderAudio.ivLoading.showStartAnim();
                    }
                    break;

                case TYPE_PIC:
                    holderPic.tvTime.setText(DatetimeUtil.convertDateTime(history.getCtime()));
                    holderPic.tvSendto.setText(history.genSendToString());
                    // Shows only the first picture's URL, passing default_attach_image for both
                    // drawable arguments.
                    LoadImageUtil.loadImage(context, history.getAttachPicList().get(0).getPicUrl(),
                            R.drawable.default_attach_image, R.drawable.default_attach_image, holderPic.ivImage);
                    holderPic.ivImage.setTag(R.id.cli1, history);
                    holderPic.ivImage.setOnClickListener(attachPicListener);
                    holderPic.tvSendAgain.setTag(R.id.cli1, history);
                    holderPic.tvSendAgain.setOnClickListener(sendAgainClickLis);
                    break;

                case TYPE_TEXT:
                    holderText.tvTime.setText(DatetimeUtil.convertDateTime(history.getCtime()));
                    holderText.tvSendto.setText(history.genSendToString());
                    holderText.tvContent.setText(history.getContent());
                    holderText.tvSendAgain.setTag(R.id.cli1, history);
                    holderText.tvSendAgain.setOnClickListener(sendAgainClickLis);
                    break;
            }

            return convertView;
        }

        /**
         * Opens CreateMassSendActivity with the record's recipient structs under "struct_list",
         * the same key MassSendStuctActivity uses for a new send. The cast requires getStructList
         * to return an ArrayList.
         */
        View.OnClickListener sendAgainClickLis = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MassSendHistory h = (MassSendHistory) v.getTag(R.id.cli1);
                Intent intent = new Intent(context, CreateMassSendActivity.class);
                intent.putExtra("struct_list", (ArrayList<Struct>) h.getStructList());
                context.startActivity(intent);
            }
        };

        /**
         * Hands the row's ZYAudio to the shared player together with audioStatusChangeLis. That
         * listener's redraw then updates the row's icons.
         */
        View.OnClickListener audioClickList = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MassSendHistory history = (MassSendHistory) v.getTag(R.id.cli1);
                ZYAudio audio = history.getAudio();
                ZYAudioPlayer.getInstance().manageAudio(audio, audioStatusChangeLis);
            }
        };

        /**
         * Opens the image browser at index 0 with the record's full picture list. The cast
         * requires getAttachPicList to return an ArrayList.
         */
        View.OnClickListener attachPicListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MassSendHistory p = (MassSendHistory) v.getTag(R.id.cli1);
                Intent intent = new Intent(context, ImageBrowserActivity.class);
                intent.putExtra("index", 0);
                intent.putExtra("pics", (ArrayList<AttachPic>) p.getAttachPicList());
                ((Activity) context).startActivity(intent);
            }
        };
    }

    /**
     * Redraws every row so getView re-reads each audio's current status. It uses the adapter
     * field, which is set once loading has finished.
     */
    private ZYAudioPlayer.OnAudioStatusChangeListener audioStatusChangeLis = new ZYAudioPlayer.OnAudioStatusChangeListener() {
        @Override
        public void onAudioStatusChange(ZYAudio audio) {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Delivered on the main thread because it changes the list and its views. It appends the new
     * record and scrolls to it as the last position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostCreateOneMassSendEvent(OnPostCreateOneMassSendEvent event) {
        historyList.add(event.getHistory());
        adapter.notifyDataSetChanged();
        lv.setSelection(historyList.size() - 1);
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
}
