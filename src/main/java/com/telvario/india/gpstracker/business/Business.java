/*
 * Shared base for the tracker's web API calls. A subclass supplies the URL, a JSON body and a
 * success parser, and execute runs the HTTP POST. Work moves from the caller to the background
 * handler for the request, then back to the main handler for success or failure, so callbacks run
 * on the main thread. The helper responses set a status code and message on the ResultObject and
 * forward it to mCallback, which must be set before a response arrives.
 */
package com.telvario.india.gpstracker.business;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.utils.Utils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class Business {

    /**
     * Set by subclass constructors or by setCallback. Every response path dereferences it.
     */
    protected ICallback mCallback;

    protected Business() {
    }

    public void setCallback(ICallback callback) {
        this.mCallback = callback;
    }

    /**
     * getUrl and getRequestBody are called on the background thread, not on the caller's, so
     * subclass fields are read at that moment.
     */
    public void execute() {
        Utils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .url(getUrl())
                        .post(getRequestBody())
                        .build();
                try {
                    final Response response = AppApplication.getOkHttpClient().newCall(request).execute();
                    // A non-2xx response is closed and turned into an exception. It then ends in
                    // the same failure path as a network error, with status 2 and the
                    // request_time_out text.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new Exception();
                    }
                    // The body is read to a string here, so only that string crosses to the
                    // main-thread runnable, which wraps it with status 1.
                    final String body = response.body().string();
                    Utils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            success(new ResultObject.Builder()
                                    .setStatus(1)
                                    .setBody(body)
                                    .create());
                        }
                    });
                } catch (Exception e) {
                    Utils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            failure(new ResultObject.Builder()
                                    .setStatus(2)
                                    .setMessage(AppApplication.getInstance().getString(R.string.request_time_out))
                                    .create());
                        }
                    });
                }

            }
        });
    }

    /**
     * Status 3 is reported through onFailure with the token-failure string, replacing any earlier
     * message.
     */
    protected void responseOnTokenInvalidation(ResultObject resultObject) {
        resultObject.setStatus(3);
        resultObject.setMessage(AppApplication.getInstance().getString(R.string.validation_token_failure));
        mCallback.onFailure(resultObject);
    }

    /**
     * Status 4 still goes to onSuccess, so callers must check the status to tell an empty result
     * from data.
     */
    protected void responseNoData(ResultObject resultObject) {
        resultObject.setStatus(4);
        resultObject.setMessage("No Data");
        mCallback.onSuccess(resultObject);
    }

    protected void responseSuccess(Object obj, ResultObject resultObject) {
        resultObject.setObj(obj);
        mCallback.onSuccess(resultObject);
    }

    protected void failure(ResultObject resultObject){
        mCallback.onFailure(resultObject);
    }

    protected abstract String getUrl();

    protected abstract RequestBody getRequestBody();

    protected abstract void success(ResultObject resultObject);
}
