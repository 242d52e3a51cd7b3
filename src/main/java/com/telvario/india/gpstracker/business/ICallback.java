/*
 * Receives each request's ResultObject on the main thread, as success or failure.
 */
package com.telvario.india.gpstracker.business;

public interface ICallback {

    void onSuccess(ResultObject resultObject);

    void onFailure(ResultObject resultObject);
}
