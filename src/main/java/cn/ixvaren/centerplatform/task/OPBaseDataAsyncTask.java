/*
 * Lets a screen run one blocking call off the UI thread and then react on the UI thread. A
 * subclass supplies doExecute for the work and onExecuteSucceeded for the result, and may override
 * onExecuteFailed. doInBackground leaves either the result or the OPException in a field, and
 * onPostExecute reads that field to choose which hook to call.
 */
package cn.ixvaren.centerplatform.task;

import android.os.AsyncTask;

import cn.ixvaren.centerplatform.activity.BaseOPActivity;
import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.utils.OPAlertUtil;

/**
 * Runs doExecute off the UI thread and reports on it: onPostExecute gets true when doExecute
 * returned, false when it threw an OPException, whose alert message is then shown to the user.
 */
public abstract class OPBaseDataAsyncTask<Result> extends AsyncTask<Void, Void, Boolean> {

    /**
     * Screen that the default failure toast is shown on.
     */
    protected BaseOPActivity activity;
    /**
     * Set by doInBackground only when doExecute returns; read by onPostExecute.
     */
    protected Result mResult;
    protected OPException mException;

    public OPBaseDataAsyncTask(BaseOPActivity activity) {
        this.activity = activity;
    }

    protected abstract Result doExecute() throws OPException;

    protected abstract void onExecuteSucceeded(Result result);

    @Override
    protected final Boolean doInBackground(Void... params) {
        try {
            mResult = doExecute();
            return true;
        } catch (OPException e) {
            mException = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean flag) {
        super.onPostExecute(flag);
        // A cancelled task calls neither hook, even if doExecute finished.
        if (isCancelled()) {
            return;
        }
        if (flag) {
            onExecuteSucceeded(mResult);
        } else {
            onExecuteFailed(mException);
        }
    }

    /**
     * Default failure handling is a short toast with the exception's alert message; override it to
     * handle errors another way.
     */
    protected void onExecuteFailed(OPException e) {
        OPAlertUtil.t(activity, e.getAlertMessage());
    }
}
