/*
 * Runs a subclass's doExecute inside doInBackground and reports the outcome in onPostExecute,
 * showing an optional loading view before the run and hiding it after. doInBackground stores the
 * result, or the caught ZYException or BizFailure, in fields and returns whether doExecute
 * finished. onPostExecute reads those fields to call onExecuteSucceeded or a failure hook. The
 * default failure hooks show a toast unless the task was built silent.
 */
package cn.ixvaren.android.task;

import android.widget.Toast;

import cn.ixvaren.R;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.config.Config;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;

public abstract class BaseDataAsyncTask<Result> extends HackyAsyncTask<Void, Void, Boolean> {

    protected Result mResult;
    protected SimpleLoadingView mWaitingView;
    protected ZYException mException;
    protected BizFailure mFailure;
    /**
     * doInBackground throws a RuntimeException instead of running while this is false.
     */
    protected boolean mRegistered = true;
    protected boolean mIsSilently;
    protected boolean mIsExecuting;

    public BaseDataAsyncTask() {
    }

    public BaseDataAsyncTask(SimpleLoadingView waitingView) {
        this.mWaitingView = waitingView;
    }

    public BaseDataAsyncTask(boolean silently) {
        this.mIsSilently = silently;
    }

    public BaseDataAsyncTask(boolean silently, SimpleLoadingView waitingView) {
        this.mIsSilently = silently;
        this.mWaitingView = waitingView;
    }

    /**
     * Its return value becomes mResult; a ZYException or BizFailure is caught and sent to a
     * failure hook, while other exceptions are not caught here.
     */
    protected abstract Result doExecute() throws ZYException, BizFailure;


    /**
     * Called only when doExecute returned normally and the task was not cancelled.
     */
    protected abstract void onExecuteSucceeded(Result result);

    @Override
    protected final Boolean doInBackground(Void... params) {
        boolean flag;
        try {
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
        if (this.mWaitingView != null) {
            this.mWaitingView.hide();
        }
        //If user cancel, we will ignore callback
        if(isCancelled()){
            return;
        }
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

    /**
     * Toasts use the context from Config rather than a view or activity, and are skipped when
     * silent.
     */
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

    /**
     * Shows the failure's own message, for the long duration.
     */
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
