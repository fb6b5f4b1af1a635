/*
 * Lists the weibo posts of the User passed in the "user" serializable extra, which
 * UserInfoActivity supplies. init titles the header as the viewer's own posts when the ids match,
 * and otherwise with the user's name. It hands the uid to UserWeiboListView and attaches a
 * UserWeiboAdapter over an initially empty list.
 */
package com.talnetec.ixvaren.ui.my;

import android.os.Bundle;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

import java.util.ArrayList;
import java.util.List;

public class UserWeiboActivity extends BaseHeaderActivity {
   private User user;
   private UserWeiboListView lvUserWeibo;
   private ZYAdapter adapter;
   private List<BaseModel> weiboList;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_user_weibo);
      init();
   }

   private void init() {
      // A missing "user" extra leaves user null, and the calls below would then throw.
      user = (User) getIntent().getSerializableExtra("user");

      if (user.getId() == App.getCurrentUser().getId()) {
         tvHeaderCenter.setText(getString(R.string.my_publish_weibo));
      } else {
         tvHeaderCenter.setText(user.getUserName() + getString(R.string.user_publish_weibo));
      }

      lvUserWeibo = (UserWeiboListView) findViewById(R.id.lv_user_weibo);
      // The uid must be set before the list view refreshes, because its fetch methods read it.
      lvUserWeibo.setUid(user.getId());
      weiboList = new ArrayList<>();
      adapter = new UserWeiboAdapter(weiboList, this);
      lvUserWeibo.setAdapter(adapter);
   }
}
