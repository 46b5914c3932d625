// Stand-in for React Native's com.facebook.react.bridge.PromiseImpl: hands the result back through
// two callbacks, the value to resolve and {code, message} to reject, as the bridge does for JS. A
// promise settles once: calls after the first are ignored.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private Callback resolve;
    private Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override public void resolve(Object value) {
        if (resolve != null) resolve.invoke(value);
        settle();
    }

    @Override public void reject(String message) { reject("EUNSPECIFIED", message); }
    @Override public void reject(String code, Throwable throwable) { reject(code, throwable.getMessage()); }
    @Override public void reject(Throwable throwable) { reject("EUNSPECIFIED", throwable.getMessage()); }

    private void reject(String code, String message) {
        if (reject != null) {
            WritableMap error = Arguments.createMap();
            error.putString("code", code);
            error.putString("message", message != null ? message : code);
            reject.invoke(error);
        }
        settle();
    }

    private void settle() {
        resolve = null;
        reject = null;
    }
}
