/*
 * Shows one question with its answers and lets the user post a new answer. onCreate must run init,
 * initView, initListneners and loadProblemDetail in that order. init reads the problem and course
 * that the later steps use; initView builds the views and an adapter over answerList; the
 * listeners need those views; and the load fills them. answerContext and hasFocus are shared by
 * the touch, click and text handlers through publishTextColor, which switches the input between an
 * active state and a cleared one. Posting an answer appends it locally, updates the count and
 * posts an AnswerActionEvent, and ReplyActionEvent merges answers from elsewhere.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.event.AnswerActionEvent;
import com.talnetec.ixvaren.ui.teaching.event.CommonAction;
import com.talnetec.ixvaren.ui.teaching.event.ReplyActionEvent;
import com.talnetec.ixvaren.ui.teaching.model.TAnswer;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TProblem;
import com.talnetec.ixvaren.ui.teaching.view.TAnswerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 问题详情界面
 */
public class TProblemDetailActivity extends BaseHeaderActivity {
    private LinearLayout llProblemDetail;      //整个界面

    private ImageView ivQuizzerFace;           //提问者头像
    private TextView tvQuizzerFace;            //提问者名字
    private TextView tvAnswererNumber;         //回答数量
    private TextView tvQuizzerDate;            //提问者时间

    private TextView tvQuizzerTitle;           //问题标题
    private TextView tvQuizzerContent;         //问题内容

    private EditText etWriteAnswerContent;     //写回复内容
    private TextView tvPublishComment;         //发表评论

    private ListView lvAnswer;                 //回复的列表
    private List<BaseModel> answerList;
    private TAnswerAdapter answerAdapter;

    private TProblem problem;
    private TCourse1 course;

    /**
     * Last text read from the input on a tap; publishTextColor writes it back when the input
     * becomes active and resets it to "" when it becomes inactive.
     */
    private String answerContext;              //回复的内容
    /**
     * Set true by a tap on the input and false by any touch on the screen layout; it is only used
     * as the first argument to publishTextColor.
     */
    private boolean hasFocus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_detail);

        init();
        initView();
        initListneners();
        loadProblemDetail();
    }

    private void init() {
        Intent intent = getIntent();
        problem = (TProblem) intent.getSerializableExtra("tproblem");
        course = (TCourse1) intent.getSerializableExtra("tcourse");

        // course is dereferenced here, so the "tcourse" extra is required.
        setHeaderCenterTextStr(course.getName());
    }

    private void initView() {
        RelativeLayout containerView = (RelativeLayout) findViewById(R.id.rl_container);
        View rootView = containerView.getRootView();

        // Paints the whole window root white, not only the container.
        rootView.setBackgroundColor(getResources().getColor(R.color.white));

        llProblemDetail = (LinearLayout) findViewById(R.id.ll_problem_detail);
        ivQuizzerFace = (ImageView) findViewById(R.id.iv_quizzer_face);
        tvQuizzerFace = (TextView) findViewById(R.id.tv_quizzer_name);
        tvAnswererNumber = (TextView) findViewById(R.id.tv_answerer_number);
        tvQuizzerDate = (TextView) findViewById(R.id.tv_quizzer_date);
        tvQuizzerTitle = (TextView) findViewById(R.id.tv_quizzer_title);
        tvQuizzerContent = (TextView) findViewById(R.id.tv_quizzer_content);

        etWriteAnswerContent = (EditText) findViewById(R.id.et_write_answer_content);
        tvPublishComment = (TextView) findViewById(R.id.tv_publish_comment);

        lvAnswer = (ListView) findViewById(R.id.lv_answer);
        answerList = new ArrayList<BaseModel>();
        answerAdapter = new TAnswerAdapter(answerList, this);
        answerAdapter.setCourse(course);
        lvAnswer.setAdapter(answerAdapter);
    }

    // 界面和回复输入框的事件监听
    private void initListneners() {
        llProblemDetail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch that reaches the layout deactivates the input, which clears its text
                // and hides the keyboard; returning false lets the layout's own touch handling go
                // on.
                hasFocus = false;
                publishTextColor(hasFocus, answerContext);
                return false;
            }
        });

        etWriteAnswerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasFocus = true;
                // The text is captured first because publishTextColor rewrites the field from
                // answerContext; with "abc" typed, the field is set back to "abc" and the cursor
                // moves to its end.
                answerContext = etWriteAnswerContent.getText().toString();
                publishTextColor(hasFocus, answerContext);
            }
        });

        etWriteAnswerContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count is the number of characters just inserted, so it is 0 on deletion even if
                // text remains. afterTextChanged then decides from the full length.
                if (count == 0) {
                    tvPublishComment.setSelected(false);
                } else {
                    tvPublishComment.setSelected(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // For example, deleting one character from "ab" gives a count of 0 above but a
                // length of 1 here, so the button ends up selected.
                if (editable.length() == 0) {
                    tvPublishComment.setSelected(false);
                } else {
                    tvPublishComment.setSelected(true);
                }
            }
        });

        tvPublishComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoftInputUtil.hideSoftKeyboard(view);
                // After trim, input such as "   " only shows the prompt and nothing is sent.
                final String content = etWriteAnswerContent.getText().toString().trim();
                if (StringUtil.isEmpty(content)) {
                    App.Logger.t(TProblemDetailActivity.this, R.string.please_input_content);
                } else {
                    // The input is cleared before the request, so the typed text lives on only in
                    // content; nothing here restores it if the request does not succeed.
                    etWriteAnswerContent.setText("");
                    publishTextColor(false, etWriteAnswerContent.getText().toString());

                    publishComment(content);
                }
            }
        });
    }


    // 发布评论
    private void publishComment(final String content) {
        // Unlike loadProblemDetail, this task is built without the loading view and is not kept in
        // a field.
        new BizDataAsyncTask<TAnswer>() {
            @Override
            protected TAnswer doExecute() throws ZYException, BizFailure {
                return TeachingBiz1.addAnswer(problem.getId(), content);
            }

            @Override
            protected void onExecuteSucceeded(TAnswer tAnswer) {
                // The answer goes to the end, and the count comes from the list size: with 3
                // answers shown, the label and the problem's answer count become "4".
                answerList.add(tAnswer);
                answerAdapter.notifyDataSetChanged();

                tvAnswererNumber.setText(getString(R.string.theaching_answerer_number, "" + answerList.size()));
                // problem is the object from the intent, since the loaded copy is not stored; its
                // new count travels with the AnswerActionEvent to the question list.
                problem.setAnswerCount("" + answerList.size());
                EventBus.getDefault().post(new AnswerActionEvent(CommonAction.ADD, problem.getCourseId(), problem));
            }
        }.execute();
    }

    // 发布评论颜色改变
    private void publishTextColor(boolean change, String content) {
        // Selected only when the input is active and content is non-empty, so (true, "") leaves
        // the button unselected.
        if (change && !StringUtil.isEmpty(content)) {
            tvPublishComment.setSelected(true);
        } else {
            tvPublishComment.setSelected(false);
        }

        if (change) {
            etWriteAnswerContent.setSelected(true);
            etWriteAnswerContent.setHint("");
            etWriteAnswerContent.setText(answerContext);
            etWriteAnswerContent.setSelection(etWriteAnswerContent.getText().length());
        } else {
            etWriteAnswerContent.setSelected(false);
            // Clearing the text triggers the TextWatcher, which also unselects the button, and
            // answerContext then reads back "".
            etWriteAnswerContent.setText("");
            SoftInputUtil.hideSoftKeyboard(etWriteAnswerContent);
            answerContext = etWriteAnswerContent.getText().toString();
        }
    }

    // 加载界面的内容
    private void loadProblemDetail() {
        new BizDataAsyncTask<TProblem>(getSimpleLoadingView()) {
            @Override
            protected TProblem doExecute() throws ZYException, BizFailure {
                return TeachingBiz1.getProblemDetail(problem.getId());
            }

            @Override
            protected void onExecuteSucceeded(TProblem problem) {
                fillInProblemDetail(problem);
            }
        }.execute();
    }

    // 填充界面上内容
    private void fillInProblemDetail(TProblem problem) {
        LoadImageUtil.loadImage(this, problem.getUser().getFace(), R.drawable.default_avatar, R.drawable.default_avatar, ivQuizzerFace);
        tvQuizzerFace.setText(problem.getUser().getName());

        // Here the count is the server's string; after posting, it is recomputed from answerList's
        // size instead.
        tvAnswererNumber.setText(getString(R.string.theaching_answerer_number, problem.getAnswerCount()));
        tvQuizzerDate.setText(DatetimeUtil.convertDateTime(problem.getAddTime()));

        tvQuizzerTitle.setText(problem.getTitle());
        tvQuizzerContent.setText(problem.getProblemText());

        // Clearing before addAll makes a repeated fill replace the list instead of appending
        // duplicates.
        answerList.clear();
        answerList.addAll(problem.getAnswers());
        answerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReplyActionEvent(ReplyActionEvent event) {
        // Replies for other courses are ignored.
        if (!event.getCourseId().equals(course.getId())) {
            return;
        }
        // indexOf matches answers by equals; a match is replaced in place, and otherwise the
        // answer is appended to the end.
        int index = answerList.indexOf(event.getAnswer());
        if (index != -1) {
            answerList.set(index, event.getAnswer());
        } else {
            answerList.add(event.getAnswer());
        }
        answerAdapter.notifyDataSetChanged();
    }

}
