/*
 * Logs in with a username and password and returns the account object the server sends back.
 * Unlike the other requests, it reads no stored user, so it doesn't depend on DataUtil holding
 * one.
 */
package com.telvario.india.gpstracker.business;

import com.telvario.india.gpstracker.AppApplication;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.utils.Constant;
import com.telvario.india.gpstracker.utils.JSONUtil;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class LoginBusiness extends Business {

    private String username;

    private String password;

    public LoginBusiness(String username, String password, ICallback callback){
        this.username=username;
        this.password=password;
        this.mCallback=callback;
    }


    @Override
    protected String getUrl() {
        return "http://tracker-api.example/WebApi/Account/Logon";
    }

    @Override
    protected RequestBody getRequestBody() {

        String[] keys = new String[]{"User", "Password", "AccountType"};
        // AccountType is sent as the string "1", not as a number.
        Object[] values = new Object[]{username, password, "1"};
        return RequestBody.create(Constant.JSON, JSONUtil.generateJSONString(keys,values));
    }

    @Override
    protected void success(ResultObject resultObject) {
        JSONObject object = JSONUtil.string2JSONObject(resultObject.getBody());
        // An unparseable reply, or one with ErrorCode, goes to onFailure with the
        // incorrect-credentials message. Its status stays 1 as set by Business.execute.
        if(object!=null&&!object.has("ErrorCode")){
            resultObject.setObj(object);
            mCallback.onSuccess(resultObject);
        } else{
            resultObject.setMessage(AppApplication.getInstance().getString(R.string.validation_incorrect_username_password));
            mCallback.onFailure(resultObject);
        }
    }
}
