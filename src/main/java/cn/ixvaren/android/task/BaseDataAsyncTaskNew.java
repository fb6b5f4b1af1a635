/*
 * Works like BaseDataAsyncTask: it runs doExecute in doInBackground and dispatches the stored
 * result or failure in onPostExecute. It also takes a Context and drops every callback when that
 * context is null or is an Activity that has been destroyed. All constructors chain to the
 * four-argument one, so a task is non-silent with no loading view unless told otherwise.
 */
package cn.ixvaren.android.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import cn.ixvaren.R;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.config.Config;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;

/**
 * Silences lint's API-level check, which would flag Activity.isDestroyed, added in API level 17.
 */
@SuppressLint("NewApi")
public abstract class BaseDataAsyncTaskNew<Result> extends HackyAsyncTask<Void, Void, Boolean> {
    protected Result mResult;
    protected SimpleLoadingView mWaitingView;
    protected ZYException mException;
    protected BizFailure mFailure;
    protected boolean mRegistered = true;
    protected boolean mIsSilently;
    protected boolean mIsExecuting;
    /**
     * Read only by onPostExecute to decide whether to deliver callbacks; the toasts still take
     * their context from Config.
     */
    protected Context mContext;

    public BaseDataAsyncTaskNew(Context context) {
        this(context, null);
    }

    public BaseDataAsyncTaskNew(Context context, SimpleLoadingView waitingView) {
        this(context, false, waitingView);
    }

    public BaseDataAsyncTaskNew(Context context, boolean silently) {
        this(context, silently, null);
    }

    public BaseDataAsyncTaskNew(Context context,
                                boolean silently, SimpleLoadingView waitingView) {
        this.mContext = context;
        this.mIsSilently = silently;
        this.mWaitingView = waitingView;
    }

    /**
     * Its return value becomes mResult; a ZYException or BizFailure is stored for onPostExecute
     * instead of propagating.
     */
    protected abstract Result doExecute() throws ZYException, BizFailure;


    protected abstract void onExecuteSucceeded(Result result);

    @Override
    protected final Boolean doInBackground(Void... params) {
        boolean flag;
        try {
            // mRegistered starts true and setRegistered only sets it to true, so this throw
            // happens only if a subclass clears the flag.
            if (!this.mRegistered) {
                throw new RuntimeException("you must register the task [" + this.getClass().getName() + "] into an activity");
            }
            this.mIsExecuting = true;
            this.mResult = doExecute();
            flag = true;
        } catch (ZYException e) {
            this.mException = e;
            flag = false;
        } catch (BizFailure failure) {
            this.mFailure = failure;
            flag = false;
        }
        return flag;
    }

    public void setRegistered() {
        this.mRegistered = true;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.mWaitingView != null) {
            this.mWaitingView.hide();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.mWaitingView != null) {
            this.mWaitingView.showForLoading();
        }
    }

    @Override
    protected void onPostExecute(Boolean flag) {
        super.onPostExecute(flag);

        // These checks run before the loading view is hidden and before mIsExecuting is cleared,
        // so when either one returns, the view stays as it is and isExecuting keeps reporting
        // true.
        if (null == mContext) {
            return;
        }
        // Skip callbacks once the owning activity is gone
        if (mContext instanceof Activity) {
            if (((Activity) mContext).isDestroyed()) {
                return;
            }
        }

        if (this.mWaitingView != null) {
            this.mWaitingView.hide();
        }
        //If user cancel, we will ignore callback
        if(isCancelled()){
            return;
        }
        // On failure, a network or timeout exception gets its own hook and any other ZYException
        // gets the general one; a stored BizFailure is reported through onExecuteFailure.
        if (flag) {
            this.onExecuteSucceeded(this.mResult);
        } else {
            if (this.mException instanceof NetWorkNotAvailableException) {
                this.onNetworkNotAvailable();
            } else if(this.mException instanceof OperationTimeOutException){
                this.onOperationTimeout();
            } else if (this.mException != null) {
                this.onExecuteException(mException);
            }
            if (this.mFailure != null) {
                onExecuteFailure(mFailure);
            }
        }
        mIsExecuting = false;
    }

    protected void onNetworkNotAvailable() {
        if (!this.mIsSilently) {
            Toast.makeText(Config.getInstance().getContext(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
        }

    }


    protected void onExecuteException(ZYException e) {
        if (!this.mIsSilently) {
            Toast.makeText(Config.getInstance().getContext(), R.string.opreation_failure, Toast.LENGTH_SHORT).show();
        }
    }

    protected void onExecuteFailure(BizFailure f) {
        if (!this.mIsSilently) {
            Toast.makeText(Config.getInstance().getContext(), f.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected void onOperationTimeout() {
        if (!this.mIsSilently) {
            Toast.makeText(Config.getInstance().getContext(), R.string.msg_opreation_timeout, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isExecuting() {
        return mIsExecuting;
    }
}
