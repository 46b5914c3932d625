/*
 * Runs the SDK's calls to the Ozone, Pulsar and Helium APIs and downloads files into app storage.
 * Each request method gets its endpoint, and any JSON body, from a new API helper, runs the
 * helper's returned task on a fresh single-thread executor, and blocks in get() until it finishes.
 * Any exception is logged and turned into a null result. start() and close() create and tear down
 * a separate background HandlerThread and its Handler under a shared lock. The request methods
 * never use that thread; it is reached only through the two getters.
 */
package com.norvevik.mobileaccesscore;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.amazonaws.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

class TitaniumNetworkServiceImpl implements ITitaniumNetworkService {
    private final String TAG = "TitaniumNetworkService";
    private final String OZONE_API_THREAD_NAME = "ozone_api";
    private final String PULSAR_API_THREAD_NAME = "pulsar_api";
    private final String HELIUM_API_THREAD_NAME = "helium_api";
    /**
     * Guards mNetworkServiceThread and mNetworkServiceHandler inside start() and close(); the
     * getters at the end read these fields without taking it.
     */
    private final Object lock = new Object();
    /**
     * Null before start() and again after close().
     */
    private HandlerThread mNetworkServiceThread;
    private Handler mNetworkServiceHandler;

    @Override
    public void start() {
        synchronized (lock) {
            // Background priority keeps this looper thread below the request threads, which the
            // factory sets to maximum priority.
            mNetworkServiceThread = new HandlerThread("network_service", Process.THREAD_PRIORITY_BACKGROUND);
            mNetworkServiceThread.start();
            // getLooper() is only valid once the thread has started, so this must follow start()
            // on the line above.
            mNetworkServiceHandler = new Handler(mNetworkServiceThread.getLooper());
            OpenpathLogging.d("TitaniumNetworkService started");
        }
    }

    @Override
    public void close() {
        boolean didClose;
        synchronized (lock) {
            // A null token matches every callback and message, so all pending work is dropped
            // before the looper quits.
            if (null != mNetworkServiceHandler) {
                mNetworkServiceHandler.removeCallbacksAndMessages(null);
            }

            if (null != mNetworkServiceThread) {
                // didClose keeps quitSafely()'s result; it is false when there was no thread to
                // close.
                didClose = mNetworkServiceThread.quitSafely();
                mNetworkServiceThread.interrupt();
            } else {
                didClose = false;
            }

            // Clearing both fields lets a later start() build fresh ones and makes the getters
            // return null.
            mNetworkServiceHandler = null;
            mNetworkServiceThread = null;
        }
        // Logged after the lock is released.
        OpenpathLogging.d(TAG + " closed " + didClose);
    }

    @Override
    public TitaniumNetworkOzoneResponse ozoneUnlock(String environment, int entryId, int userId, int mobileId,
                                                    String base64ProxProof, String base64Certificate) {
        // Stays null if building the request, submitting it or waiting on it throws, so callers
        // must check for null.
        TitaniumNetworkOzoneResponse response = null;
        TitaniumOzoneApi ozoneApi;
        try {
            ozoneApi = new TitaniumOzoneApi();

            String ozoneEndpoint = ozoneApi.createUnlockUrl(environment, entryId);
            JSONObject content = ozoneApi.createUnlockRequestBody(userId, mobileId, base64ProxProof);
            // A new executor per call keeps each request on its own thread named ozone_api;
            // nothing is pooled across calls.
            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(OZONE_API_THREAD_NAME));
            try {
                // get() has no timeout, so the calling thread waits for as long as the request
                // task runs.
                response = executor.submit(ozoneApi.unlock(ozoneEndpoint, content, base64Certificate)).get();
            } finally {
                // shutdown() in finally ends the executor's thread even when get() throws; a task
                // already submitted may still finish.
                executor.shutdown();
            }

        } catch (Exception e) {
            // Catching Exception also covers ExecutionException and InterruptedException from
            // get(); the interrupt is logged but not re-raised.
            OpenpathLogging.e("got error ozoneUnlockApi", e);
        }
        return response;
    }

    @Override
    public void ozoneSendLocation(String environment, int acuId, ArrayList<Double> proximity,
                                  String base64Certificate) {
        // The response is only logged below, so a failed send is invisible to the caller.
        TitaniumNetworkOzoneResponse response = null;

        TitaniumOzoneApi ozoneApi;
        try {
            ozoneApi = new TitaniumOzoneApi();

            String ozoneEndpoint = ozoneApi.createUpdateLocationMeasurementUrl(environment, acuId);
            JSONObject content = ozoneApi.createLocationMeasurementBody(proximity);
            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(OZONE_API_THREAD_NAME));
            try {
                response = executor.submit(ozoneApi.sendLocation(ozoneEndpoint, content, base64Certificate)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error ozoneUnlockApi", e);
        }
        OpenpathLogging.d("response = " + response);
    }

    @Override
    public TitaniumNetworkPulsarResponse pulsarGetPhoneConfigs(String environment, int orgId, int userId,
                                                               int credentialId, HashMap<String, String> revisions,
                                                               String token, String queryString) {
        TitaniumNetworkPulsarResponse response = null;
        TitaniumPulsarApi pulsarApi;
        try {
            pulsarApi = new TitaniumPulsarApi();

            // queryString becomes part of the URL built by the Pulsar API, while revisions go in
            // the JSON body.
            String pulsarEndpoint = pulsarApi.buildPhoneConfigUrl(environment, orgId, userId, credentialId, queryString);
            // The revisions map becomes the JSON request body.
            JSONObject content = pulsarApi.createPhoneConfigRequestBody(revisions);
            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(PULSAR_API_THREAD_NAME));
            try {
                response = executor.submit(pulsarApi.getPhoneConfigs(
                        pulsarEndpoint, content, token)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error pulsarGetPhoneConfigs", e);
        }
        return response;
    }

    @Override
    public TitaniumNetworkPulsarResponse pulsarGetEntryPermissionTokens(String environment, int orgId, int userId,
                                                                        int credentialId, HashMap<String, String> revisions,
                                                                        String token, String queryString) {
        TitaniumNetworkPulsarResponse response = null;

        TitaniumPulsarApi pulsarApi;
        try {
            pulsarApi = new TitaniumPulsarApi();

            String pulsarEndpoint = pulsarApi.buildEntryPermissionsTokensUrl(environment, orgId, userId, credentialId,
                    queryString);
            // Token revisions go in the body, while the IDs and queryString form the URL.
            JSONObject content = pulsarApi.createTokenRevisionsRequestBody(revisions);
            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(PULSAR_API_THREAD_NAME));
            try {
                response = executor.submit(pulsarApi.getEntryPermissionTokens(
                        pulsarEndpoint, content, token)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error pulsarGetEntryPermissionTokens", e);
        }
        return response;
    }

    @Override
    public TitaniumNetworkHeliumResponse describeUserAcu(String environment, int orgId, String userId,
                                                         int acuId, String token) {
        TitaniumNetworkHeliumResponse response = null;
        TitaniumHeliumApi heliumApi;
        try {
            heliumApi = new TitaniumHeliumApi();

            // No body is built here; the token is handed to the task separately.
            String heliumEndpoint = heliumApi.buildDescribeUserAcuUrl(environment, orgId, userId, acuId);

            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(HELIUM_API_THREAD_NAME));
            try {
                response = executor.submit(heliumApi.describeAcu(heliumEndpoint, token)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error describeAcu", e);
        }
        return response;
    }

    @Override
    public TitaniumNetworkHeliumResponse uprovisionUser(String environment, int orgId, int userId, int credentialId,
                                                        int mobileId, String token) {
        TitaniumNetworkHeliumResponse response = null;
        TitaniumHeliumApi heliumApi;
        try {
            heliumApi = new TitaniumHeliumApi();
            String heliumEndpoint = heliumApi.buildUnprovisionUserUrl(environment, orgId, userId, credentialId);

            HashMap<String, Object> content = new HashMap<>();
            // mobileId goes in the body, while userId and credentialId are part of the URL.
            content.put("mobileId", mobileId);
            // Turns the map into the JSON object that the unprovision task sends.
            JSONObject body = heliumApi.createBody(content);

            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(HELIUM_API_THREAD_NAME));
            try {
                response = executor.submit(heliumApi.unprovisionUser(heliumEndpoint, body, token)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error uprovisionUser", e);
        }
        return response;
    }

    /**
     * Takes no token, unlike the other Helium calls, so only the environment selects the endpoint.
     */
    public TitaniumNetworkHeliumResponse describeTermsVersion(String environment) {
        TitaniumNetworkHeliumResponse response = null;
        TitaniumHeliumApi heliumApi;
        try {
            heliumApi = new TitaniumHeliumApi();
            String heliumEndpoint = heliumApi.buildDescribeTermsVersionUrl(environment);

            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(HELIUM_API_THREAD_NAME));
            try {
                response = executor.submit(heliumApi.describeTermsVersion(heliumEndpoint)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error describeTermsVersion", e);
        }
        return response;
    }

    @Override
    public TitaniumNetworkHeliumResponse checkSignedTerms(String environment, int identityId, String token) {
        TitaniumNetworkHeliumResponse response = null;
        TitaniumHeliumApi heliumApi;
        try {
            heliumApi = new TitaniumHeliumApi();
            // identityId goes in the URL, while the body carries only the application id constant.
            String heliumEndpoint = heliumApi.buildCheckSignedTermsUrl(environment, identityId);
            HashMap<String, Object> content = new HashMap<>();
            content.put("applicationId", TitaniumHeliumApi.TITANIUM_APPLICATION_ID);
            JSONObject body = heliumApi.createBody(content);

            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(HELIUM_API_THREAD_NAME));
            try {
                response = executor.submit(heliumApi.checkSignedTerms(
                        heliumEndpoint, body, token)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error checkSignedTerms", e);
        }
        return response;
    }

    @Override
    public TitaniumNetworkHeliumResponse signTerms(String environment, int identityId, int termsVersionId,
                                                   String token) {
        TitaniumNetworkHeliumResponse response = null;
        TitaniumHeliumApi heliumApi;
        try {
            heliumApi = new TitaniumHeliumApi();
            String heliumEndpoint = heliumApi.buildSignTermsUrl(environment, identityId);
            HashMap<String, Object> content = new HashMap<>();
            // identityId selects the URL and the terms version goes in the body; a sign request
            // for version 7 sends a body whose termsVersionId is 7.
            content.put("termsVersionId", termsVersionId);
            JSONObject body = heliumApi.createBody(content);

            ExecutorService executor = Executors.newSingleThreadExecutor(
                    new TitaniumThreadFactory(HELIUM_API_THREAD_NAME));
            try {
                response = executor.submit(heliumApi.signTerms(
                        heliumEndpoint, body, token)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error signTerms", e);
        }
        return response;
    }

    @Override
    public TitaniumNetworkHeliumResponse unsignTerms(String environment, int identityId, int termsVersionId,
                                                     String token) {
        TitaniumNetworkHeliumResponse response = null;
        TitaniumHeliumApi heliumApi;
        try {
            heliumApi = new TitaniumHeliumApi();
            // Uses the unsign endpoint for identityId, with the terms version in the body as in
            // signTerms.
            String heliumEndpoint = heliumApi.buildUnsignTermsUrl(environment, identityId);
            HashMap<String, Object> content = new HashMap<>();
            content.put("termsVersionId", termsVersionId);
            JSONObject body = heliumApi.createBody(content);

            ExecutorService executor = Executors.newSingleThreadExecutor(
                                new TitaniumThreadFactory(HELIUM_API_THREAD_NAME));
            try {
                response = executor.submit(heliumApi.signTerms(
                        heliumEndpoint, body, token)).get();
            } finally {
                executor.shutdown();
            }

        } catch (Exception e) {
            OpenpathLogging.e("got error unsignTerms", e);
        }
        return response;
    }

    @Override
    public String downloadFile(Context context, URL url) throws OpenpathTermsOfUseException {
        String urlString = url.toExternalForm();
        // The name is everything after the last '/', so a path ending in ".../docs/terms.html"
        // saves as "terms.html"; two URLs with the same last segment write to the same file.
        String fileName = urlString.substring(urlString.lastIndexOf('/') + 1);

        // This File is built only to report its absolute path; openFileOutput below writes to the
        // same name in the same files directory.
        File file = new File(context.getFilesDir(), fileName);

        // MODE_PRIVATE replaces any existing file of that name, and try-with-resources closes both
        // streams even when the copy fails.
        try (InputStream inputStream = url.openStream();
             FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            IOUtils.copy(inputStream, outputStream);
        } catch (IOException e) {
            OpenpathLogging.e("got error at downloadFile " + url.toString()  + ": " + e.getMessage());
            throw new OpenpathTermsOfUseException("Failed to download file");
        }
        return file.getAbsolutePath();
    }

    /**
     * Read without the lock, so it may return null before start() or after close().
     */
    public Handler getNetworkServiceHandler() {
        return mNetworkServiceHandler;
    }

    public HandlerThread getNetworkServiceThread() {
        return mNetworkServiceThread;
    }

    /**
     * Names every thread it makes with one fixed string, so all request threads for the same API
     * share that name.
     */
    private class TitaniumThreadFactory implements ThreadFactory {

        private final String name;

        public TitaniumThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name);
            // Maximum priority applies to every request thread these executors create.
            thread.setPriority(Thread.MAX_PRIORITY);
            return thread;
        }

    }
}
