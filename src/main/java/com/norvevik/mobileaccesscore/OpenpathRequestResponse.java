/*
 * Holds the result of one request as twelve final fields set once in the constructor. It carries
 * its own status and error fields and does not extend OpenpathResponse.
 */
package com.norvevik.mobileaccesscore;

/**
 * The answer to an unlock, revert, override or lockdown plan request.
 */
public class OpenpathRequestResponse {
    public final int requestId;
    public final int statusCode;
    public final int errorCode;
    /**
     * A boxed Integer, so it may be null; unboxing it into an int then throws
     * NullPointerException.
     */
    public final Integer itemId;
    public final String itemType;
    public final String message;
    /**
     * Each text comes as a pair of a short and a full form: message/fullMessage, detail/fullDetail
     * and hint/fullHint.
     */
    public final String fullMessage;
    public final String detail;
    public final String fullDetail;
    public final String hint;
    public final String fullHint;
    public final String code;

    public OpenpathRequestResponse(int requestId, int statusCode, int errorCode, Integer itemId, String itemType, String message, String fullMessage, String detail, String fullDetail, String hint, String fullHint, String code) {
        this.requestId = requestId;
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.itemId = itemId;
        this.itemType = itemType;
        this.message = message;
        this.fullMessage = fullMessage;
        this.detail = detail;
        this.fullDetail = fullDetail;
        this.hint = hint;
        this.fullHint = fullHint;
        this.code = code;
    }
}
