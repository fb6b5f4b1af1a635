/*
 * Screen that searches stored notice-center messages by keyword and shows the matches in a list.
 * Typing switches the button label between search and cancel. Tapping the button with an empty
 * field closes the screen. Tapping it with text, or pressing the keyboard's search action, runs a
 * background local search. The results replace the list contents in place, and an empty view is
 * shown when nothing matches.
 */
package com.talnetec.ixvaren.ui.message.notice_center;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.NoticeCenterMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class NoticeCenterMessageSearchActivity extends BaseActivity {
	
	private EditText edtSearch;
	private ListView lv;
	private TextView tvSearch;
	private View emptyView;
	private List<BaseModel> searchResults;
	private NoticeCenterMessageAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_center_message_search);
		init();
	}

	private void init() {
		tvSearch = (TextView) findViewById(R.id.tv_search);
		// Taps are routed to this activity's onClick override below.
		tvSearch.setOnClickListener(this);
		emptyView = findViewById(R.id.emptyview);
		edtSearch = (EditText) findViewById(R.id.edt_search);
		lv = (ListView) findViewById(R.id.lv);
		searchResults = new ArrayList<>();
		// The adapter is built on searchResults itself, so the list is refreshed by changing that
		// list and notifying the adapter.
		adapter = new NoticeCenterMessageAdapter(searchResults, this);
		lv.setAdapter(adapter);
		
		edtSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The query is trimmed first, so a field holding only spaces counts as empty and
				// shows cancel.
				if (s.toString().trim().length() > 0) {
					tvSearch.setText(R.string.search);
				} else {
					tvSearch.setText(R.string.cancel);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					// Returning true consumes the search action; other editor actions return false
					// and get their default handling.
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.tv_search) {
			// An empty field makes the button act as cancel, matching the label set by the text
			// watcher.
			if (edtSearch.getText().toString().trim().length() == 0) {
				this.finish();
			} else {
				search();
			}
		}
	}
	
	private void search() {
		SoftInputUtil.hideSoftKeyboard(edtSearch);
		final String keyWord = edtSearch.getText().toString().trim();
		// The keyboard's search action reaches here without the button's empty check, so an empty
		// keyword is rejected here with a prompt.
		if (keyWord.length() == 0) {
			App.Logger.t(this, R.string.please_input_keyword);
			return;
		}
		new BizDataAsyncTask<List<BaseModel>>(getSimpleLoadingView()) {
			
			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				return NoticeCenterMessageDao.getInstance().search(keyWord);
			}
			
			@Override
			protected void onExecuteSucceeded(List<BaseModel> data) {
				// The empty view reflects only whether this search found anything. The list is
				// then cleared and refilled, so results from an earlier search do not stay.
				if (data == null || data.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
				searchResults.clear();
				searchResults.addAll(data);
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
