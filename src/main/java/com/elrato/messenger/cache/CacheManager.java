/*
 * Values are serialized with Gson on the calling thread, and the disk work is then queued on the
 * single executor. Results come back through mainHandler. The blocking get goes into the same
 * queue and waits, so it sees every write queued before it. A static field holds one instance per
 * cache folder.
 */
package com.elrato.messenger.cache;

import android.os.Handler;
import android.os.Looper;

import com.elrato.messenger.utils.Logcat;
import com.google.gson.Gson;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Keeps values as Gson JSON in a DiskCache, one entry per key. Reads and writes run one at a time
 * on a single background thread, in the order they were asked for, so a read sees every earlier
 * write. Callbacks run on the main thread.
 */
public class CacheManager {

    /**
     * The instance is replaced whenever getInstance sees a different folder. Tasks already queued
     * on the old manager still run on its thread.
     */
    private static CacheManager instance;

    private final DiskCache diskCache;
    private final Gson gson = new Gson();
    /**
     * With one thread, tasks never overlap and run in submission order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // A daemon thread does not keep the process alive once everything else has ended.
            Thread thread = new Thread(runnable, "CacheManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Callbacks are posted to the main looper, whatever thread made the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debug;

    private CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /**
     * One manager per cache folder: a DiskCache over another folder replaces the shared manager.
     */
    public static synchronized CacheManager getInstance(DiskCache diskCache) {
        // Folders are compared with File.equals, that is, by path.
        if (instance == null || !instance.diskCache.getFolder().equals(diskCache.getFolder())) {
            instance = new CacheManager(diskCache);
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Writes value under key as it is now (a list changed afterwards does not change the entry); a
     * null value removes the entry. The callback, if any, gets the value back once it is stored.
     */
    public <T> void putAsync(final String key, final T value, final Class<T> type, final CacheCallback<T> callback) {
        final String json;
        try {
            // Gson runs here, before the task is queued, so the entry reflects the value at call
            // time. A null value becomes null JSON, which makes write delete the entry. A
            // serialization failure reaches onError without touching the disk.
            json = value == null ? null : gson.toJson(value, type);
        } catch (RuntimeException e) {
            e.printStackTrace();
            deliver(callback, null, e);
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    diskCache.write(key, json);
                    log("put " + key);
                    // The callback gets back the original object, not one read back from disk.
                    deliver(callback, new Result<T>(value), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    deliver(callback, null, e);
                }
            }
        });
    }

    public <T> void getAsync(final String key, final Class<T> type, final CacheCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // For a missing key, read returns a Result wrapping null, so onResult runs
                    // with nothing cached rather than onError.
                    deliver(callback, read(key, type), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    deliver(callback, null, e);
                }
            }
        });
    }

    /**
     * Waits for the writes asked for before it, then reads. Returns null if the entry cannot be
     * read.
     */
    public <T> Result<T> get(final String key, final Class<T> type) {
        try {
            // Blocks the caller until this task and everything queued before it finish. A failure
            // in read and an interruption both end in null.
            return executor.submit(new Callable<Result<T>>() {
                @Override
                public Result<T> call() throws Exception {
                    return read(key, type);
                }
            }).get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void clear() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Clearing is queued too, so entries queued before it are wiped and later ones
                // survive.
                diskCache.clear();
                log("clear");
            }
        });
    }

    private <T> Result<T> read(String key, Class<T> type) throws Exception {
        String json = diskCache.read(key);
        log("get " + key + (json == null ? " (none)" : ""));
        // Gson parses the text into type. A parse failure throws and surfaces as onError or as a
        // null from get.
        return new Result<T>(json == null ? null : gson.fromJson(json, type));
    }

    private <T> void deliver(final CacheCallback<T> callback, final Result<T> result, final Exception error) {
        // With no callback, the result or error is dropped.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    private void log(String message) {
        if (debug) {
            // Logs only after setDebug(true).
            Logcat.d(CacheManager.class, message);
        }
    }
}
