/*
 * Holds an HTTP status code and a raw body; getBody parses the body as JSON on each call,
 * getBodyRaw returns it unparsed.
 */
package com.norvevik.mobileaccesscore;

import org.json.JSONObject;

public class NetworkResponse {

    private String mBody;
    private int mResponseCode;

    NetworkResponse(int response, String body){
        mResponseCode = response;
        mBody = body;
    }

    /**
     * A body that does not parse yields an empty JSONObject after printing the stack trace.
     */
    public JSONObject getBody(){
        JSONObject jObj = new JSONObject();
        try {
            jObj = new JSONObject(mBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj;
    }

    String getBodyRaw() {
        return mBody;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
