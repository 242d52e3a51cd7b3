/*
 * Carries the outcome of a call: a status code, a raw body, a message and an optional object. It
 * can be filled through the plain setters or chained through Builder.
 */
package com.telvario.india.gpstracker.business;

/**
 * Result handed to an ICallback. Status: 1 ok, 2 failure, 3 token invalid, 4 no data.
 */
public class ResultObject {

    private int mStatus;
    private String mBody;
    private String mMessage;
    private Object mObj;

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public Object getObj() {
        return mObj;
    }

    public void setObj(Object obj) {
        mObj = obj;
    }

    /**
     * Builder offers no setter for the object field; set it on the result after create.
     */
    public static class Builder {
        private ResultObject mResult = new ResultObject();

        public Builder setStatus(int status) {
            mResult.setStatus(status);
            return this;
        }

        public Builder setBody(String body) {
            mResult.setBody(body);
            return this;
        }

        public Builder setMessage(String message) {
            mResult.setMessage(message);
            return this;
        }

        /**
         * Returns the same instance on every call, so any later builder call also changes results
         * that were already created.
         */
        public ResultObject create() {
            return mResult;
        }
    }
}
