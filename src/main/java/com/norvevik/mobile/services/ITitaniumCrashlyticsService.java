/*
 * Declares logging of a plain text message and of an exception.
 */
package com.norvevik.mobile.services;

public interface ITitaniumCrashlyticsService {
    void logMessage(String message);
    void logException(Exception e);
}
