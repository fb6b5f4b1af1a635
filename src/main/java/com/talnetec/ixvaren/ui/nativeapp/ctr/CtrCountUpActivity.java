/*
 * Declares a BaseActivity subclass with no members of its own.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import com.talnetec.ixvaren.ui.BaseActivity;

public class CtrCountUpActivity extends BaseActivity {
}
