/*
 * Activity that only inflates the activity_op_login layout when created, with no further behavior
 * of its own.
 */
package cn.ixvaren.centerplatform;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class OPLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_op_login);
    }
}
