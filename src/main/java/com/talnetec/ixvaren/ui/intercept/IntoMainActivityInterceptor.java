/*
 * Walks the CheckerTag values by ordinal from a start index and remembers in currentChecker the
 * single check whose screen is open. check() and onOneCheckCompleted both enter through runFrom,
 * which alone opens screens.
 */
package com.talnetec.ixvaren.ui.intercept;

import android.app.Activity;
import android.content.Intent;

import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.ADActivity;
import com.talnetec.ixvaren.ui.FillInPersonalProfileActivity;
import com.talnetec.ixvaren.ui.MainActivity;
import com.talnetec.ixvaren.util.ADUtil;
import com.talnetec.ixvaren.util.TerminalConfigUtil;

/**
 * Runs the checks that stand between sign-in and the main screen, one after the other in the
 * order of CheckerTag: a check that applies opens its screen, which reports back with an
 * OnOneCheckCompletedEvent that the host activity hands to onOneCheckCompleted; a check that does
 * not apply is passed at once. After the last check MainActivity is opened and the host finishes.
 */
public class IntoMainActivityInterceptor {

	public enum CheckerTag {
		AD, PROFILE_INFO
	}

	private final Activity activity;
	/** The check whose screen is open, or null before check() and after the last check. */
	private CheckerTag currentChecker;

	public IntoMainActivityInterceptor(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts from the first tag, so every check is tested again on each call.
	 */
	public void check() {
		runFrom(0);
	}

	/**
	 * Called when the screen of a check has finished; a report for another check than the open
	 * one is ignored.
	 */
	public void onOneCheckCompleted(CheckerTag checkerTag) {
		// Because currentChecker is null before check() and after the last check, a late or
		// repeated report then starts nothing.
		if (checkerTag == null || checkerTag != currentChecker) {
			return;
		}
		// Trace: AD is open and reports done, so runFrom(1) tests PROFILE_INFO; if it is not
		// needed, the loop ends and MainActivity opens.
		runFrom(checkerTag.ordinal() + 1);
	}

	private void runFrom(int index) {
		CheckerTag[] tags = CheckerTag.values();
		for (int i = index; i < tags.length; i++) {
			if (needCheck(tags[i])) {
				currentChecker = tags[i];
				activity.startActivity(new Intent(activity, getCheckerActivity(tags[i])));
				return;
			}
		}
		currentChecker = null;
		activity.startActivity(new Intent(activity, MainActivity.class));
		// The host activity finishes right after MainActivity is started.
		activity.finish();
	}

	private boolean needCheck(CheckerTag tag) {
		switch (tag) {
			case AD:
				return ADUtil.checkNeedShowAD();
			case PROFILE_INFO:
				// Asked while the terminal config lists profile items and the user has not yet
				// completed them.
				return TerminalConfigUtil.checkProfileInfoListNotNull()
						&& AppLocalCache.needPromptFillInPersonalProfile();
			default:
				// Unreachable for the two current tags; a tag added without a case here is
				// skipped.
				return false;
		}
	}

	private Class<? extends Activity> getCheckerActivity(CheckerTag tag) {
		switch (tag) {
			case AD:
				return ADActivity.class;
			default:
				return FillInPersonalProfileActivity.class;
		}
	}
}
