package com.norvevik.mobileaccesscore;

import java.util.ArrayList;

interface ReaderService {

    void start();
    void close();
    String getReaderName();
    LocationTracker.LocationObserver getStatus();
    /**
     * Returns a raw list; callers must cast its elements themselves.
     */
    ArrayList getReaders();
    String formatAmount(double amount);

}
