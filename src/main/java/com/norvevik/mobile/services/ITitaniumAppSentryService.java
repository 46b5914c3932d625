/*
 * Declares logging of an error message with string tags and a throwable.
 */
package com.norvevik.mobile.services;

import java.util.Map;

public interface ITitaniumAppSentryService {
    void logErrorMessage(String message, Map<String, String> tags, Throwable error);
}
