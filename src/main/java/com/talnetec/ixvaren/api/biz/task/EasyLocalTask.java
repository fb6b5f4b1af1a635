package com.talnetec.ixvaren.api.biz.task;

import android.os.AsyncTask;

/**
 * 简单的本地异步任务(读写缓存、数据库等不访问网络的操作):
 * doInBackground在后台线程执行,onPreExecute/onPostExecute在UI线程回调。
 *
 * @param <Params> 参数类型
 * @param <Result> 结果类型
 */
public abstract class EasyLocalTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
