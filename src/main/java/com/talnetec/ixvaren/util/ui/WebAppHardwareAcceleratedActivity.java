/*
 * Adds nothing, so it behaves exactly like WebAppActivity.
 */
package com.talnetec.ixvaren.util.ui;

public class WebAppHardwareAcceleratedActivity extends WebAppActivity {
}
