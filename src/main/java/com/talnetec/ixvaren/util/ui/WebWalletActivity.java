/*
 * Wallet web screen that adds nothing; onCreate only delegates to WebActivity.
 */
package com.talnetec.ixvaren.util.ui;

import android.os.Bundle;

public class WebWalletActivity extends WebActivity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
	}
}
