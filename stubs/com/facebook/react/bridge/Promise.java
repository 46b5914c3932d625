// Stand-in for React Native's com.facebook.react.bridge.Promise: the JS promise of a native method.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
    void reject(String message);
    void reject(String code, Throwable throwable);
    void reject(Throwable throwable);
}
