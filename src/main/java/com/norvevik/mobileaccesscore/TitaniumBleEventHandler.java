/*
 * Turns reader and scan events into work on a handler supplied by the subclass: each on method
 * wraps its arguments in a Runnable and posts it, and the matching abstract handle method then
 * runs on that handler's thread rather than the caller's. getHandler is called for every event, so
 * it must return a usable handler each time.
 */
package com.norvevik.mobileaccesscore;

import android.os.Handler;

abstract class TitaniumBleEventHandler {
    void onReaderDiscover(TitaniumBleReader reader) {
        // Inside the runnable, reader resolves to the inherited field set from the constructor
        // argument, which holds the same object.
        getHandler().post(new ReaderEventRunnable(reader) {
            @Override
            public void run() {
                handleReaderDiscover(reader);
            }
        });
    }

    void onReaderLost(TitaniumBleReader reader) {
        getHandler().post(new ReaderEventRunnable(reader) {
            @Override
            public void run() {
                handleReaderLost(reader);
            }
        });
    }

    void onReaderAvailable(TitaniumBleReader reader) {
        getHandler().post(new ReaderEventRunnable(reader) {
            @Override
            public void run() {
                handleReaderAvailable(reader);
            }
        });
    }

    void onReaderTouched(TitaniumBleReader reader, int touchRequestId) {
        // touchRequestId is stored in the runnable and also captured from the parameter, so the
        // handler receives the value given when the event was posted.
        getHandler().post(new ReaderEventRunnable(reader, touchRequestId) {
            @Override
            public void run() {
                handleReaderTouched(reader, touchRequestId);
            }
        });
    }

    void onReaderAutoUnlock(TitaniumBleReader reader, int autoUnlockRequestId) {
        getHandler().post(new ReaderEventRunnable(reader, autoUnlockRequestId) {
            @Override
            public void run() {
                handleReaderAutoUnlock(reader, autoUnlockRequestId);
            }
        });
    }

    void onReaderApiFinished(TitaniumBleReader reader, int requestId, String response) {
        // requestId and response are read from the runnable's fields, captured when the event is
        // posted.
        getHandler().post(new ReaderEventRunnable(reader, requestId, response) {
            @Override
            public void run() {
                handleReaderApiFinished(reader, requestId, response);
            }
        });
    }

    void onUnknownReaderDiscovered(TitaniumBleReader reader) {
        // TitaniumBle passes a freshly built reader here that it does not store, so handlers
        // should not expect it to be returned later by getReader.
        getHandler().post(new ReaderEventRunnable(reader) {
            @Override
            public void run() {
                handleUnknownReaderDiscovered(reader);
            }
        });
    }

    void onBleScanError() {
        // Scan errors carry no reader, so a plain method reference is posted.
        getHandler().post(this::handleBleScanError);
    }

    void onBleConnectError(TitaniumBleReader reader) {
        getHandler().post(new ReaderEventRunnable(reader) {
            @Override
            public void run() {
                handleBleConnectError(reader);
            }
        });
    }

    abstract void handleReaderDiscover(TitaniumBleReader reader);
    abstract void handleReaderLost(TitaniumBleReader reader);
    abstract void handleReaderAvailable(TitaniumBleReader reader);
    abstract void handleReaderTouched(TitaniumBleReader reader, int touchRequestId);
    abstract void handleReaderAutoUnlock(TitaniumBleReader reader, int autoUnlockRequestId);
    abstract void handleReaderApiFinished(TitaniumBleReader reader, int requestId, String response);
    abstract void handleUnknownReaderDiscovered(TitaniumBleReader reader);
    abstract void handleBleScanError();
    abstract void handleBleConnectError(TitaniumBleReader reader);
    abstract Handler getHandler();

    /**
     * Holds the event arguments for posted work; requestId defaults to -1 and response to null
     * when they are not given.
     */
    private abstract class ReaderEventRunnable implements Runnable {
        TitaniumBleReader reader;
        int requestId;
        String response;

        ReaderEventRunnable(TitaniumBleReader reader) {
            this(reader, -1, null);
        }

        ReaderEventRunnable(TitaniumBleReader reader, int requestId) {
            this(reader, requestId, null);
        }

        ReaderEventRunnable(TitaniumBleReader reader, int requestId, String response) {
            this.reader = reader;
            this.requestId = requestId;
            this.response = response;
        }
    }
}
