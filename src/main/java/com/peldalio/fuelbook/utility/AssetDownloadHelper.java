/*
 * Downloads remote assets into a private app directory and returns the local File, reusing a file
 * already saved under the same name. getAsset checks that directory first; on a miss it wraps the
 * request in a prioritised task on a shared queue. handleFileWritingQueue starts queued tasks
 * while a counter of running downloads stays under its limit, and each finished download lowers
 * the counter under the lock and starts the next task. Fresh downloads go through OkHttp's
 * asynchronous enqueue, so their results arrive on OkHttp's callback thread, while cache hits are
 * reported at once on the caller's thread.
 */
package com.peldalio.fuelbook.utility;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peldalio.fuelbook.FuelbookApp;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import timber.log.Timber;

public class AssetDownloadHelper {

    private static final String IMAGE_DIRECTORY_NAME = "files";

    public interface FileSavedCallback {
        void onFileSaved(File file);

        void onFileFailed();
    }

    public interface ExternalUseCallback {
        void onSuccess(File file);

        void onFailure();
    }

    /**
     * Downloads started but not yet finished; raised in run, lowered in fileWritingFinished, and
     * read under lock to decide whether another task may start.
     */
    private int filesBeingWritten = 0;
    private int parallelDownloads;

    /**
     * Monitor guarding the start-or-wait decision and the decrement of filesBeingWritten.
     */
    private final Object lock = new Object[0];

    private OkHttpClient client;
    /**
     * Ordered by compareTo, so poll and peek take the task with the smallest priority number
     * first.
     */
    private Queue<saveToInternalFileDirectoryRunnable> queue = new PriorityBlockingQueue<>();

    public AssetDownloadHelper(OkHttpClient client) {
        this.client = client;
        this.parallelDownloads = 2;
    }

    /**
     * Maps a URL to the local file named by its last path segment, so a path ending in
     * /img/logo.png looks for logo.png; returns null for a null URL or when nothing has been saved
     * yet.
     */
    @Nullable
    private static File getCachedAsset(@Nullable String url) {
        if (url != null) {
            final Uri uri = Uri.parse(url);
            final String fileName = uri.getLastPathSegment();
            return getFileFromInternalDirectory(fileName);
        } else {
            return null;
        }
    }

    @Nullable
    private static File getFileFromInternalDirectory(String filename) {
        final File file = new File(internalDirectory(), filename);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Resolves the directory on each call through the application instance, so static code can use
     * it without being passed a Context.
     */
    private static File internalDirectory() {
        return new ContextWrapper(FuelbookApp.getSharedApplication()).getDir(IMAGE_DIRECTORY_NAME, Context.MODE_PRIVATE);
    }

    public void getAsset(String urlToImage, ExternalUseCallback callback) {
        // Uses priority 3, the same default the task's priority field holds.
        getAsset(urlToImage, 3, callback);
    }

    public void getAsset(String urlToImage, int priority, ExternalUseCallback callback) {
        // The callback may be null and then hears nothing. A fresh download is saved under the
        // URL's last path segment, the same name getCachedAsset looks up, so the next request for
        // that URL is a cache hit.
        final File cachedImage = getCachedAsset(urlToImage);
        if (cachedImage == null) {
            final Uri uri = Uri.parse(urlToImage);
            saveToInternalFileDirectory(urlToImage, uri.getLastPathSegment(), priority, new FileSavedCallback() {
                @Override
                public void onFileSaved(File file) {
                    if (callback != null) {
                        callback.onSuccess(file);
                    }
                }

                @Override
                public void onFileFailed() {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(cachedImage);
            }
        }
    }

    private void saveToInternalFileDirectory(String url, String fileName, int priority, FileSavedCallback callback) {
        final saveToInternalFileDirectoryRunnable runnable = new saveToInternalFileDirectoryRunnable(url, fileName, priority, callback);

        boolean insertedIntoQueue = false;
        // A queued task equal to the new one absorbs it instead of a second task being added: the
        // new callback replaces the old one, so only the latest caller is notified, and the
        // smaller priority number is kept.
        for (saveToInternalFileDirectoryRunnable savedToInternalFileDirectoryRunnable : queue) {
            if (savedToInternalFileDirectoryRunnable.equals(runnable)) {
                // this image is already in the queue, so just update it
                Timber.d(runnable.getFileName() + " " + savedToInternalFileDirectoryRunnable.getFileName());
                savedToInternalFileDirectoryRunnable.updateFromNewRunnable(runnable);
                insertedIntoQueue = true;
                break;
            }
        }

        // not found in queue, so add it
        if (!insertedIntoQueue) {
            queue.add(runnable);
        }

        // Runs after every enqueue so a free slot is used at once; if every slot is busy the task
        // waits until fileWritingFinished calls this again.
        handleFileWritingQueue();
    }

    private void handleFileWritingQueue() {
        synchronized (lock) {
            if (queue.size() > 0) {
                // run only bumps the counter and enqueues the HTTP call, so each call starts at
                // most one task and the lock is held briefly. The first check admits up to two
                // downloads; the second lets a priority 1 task past that, up to parallelDownloads
                // but never more than 6.
                if (filesBeingWritten < Math.min(parallelDownloads, 2)) {
                    // normal case
                    queue.poll().run();
                } else if (filesBeingWritten < Math.min(parallelDownloads, 6) && queue.peek().getPriority() == 1) {
                    // we have available bandwidth and this next task is high priority
                    queue.poll().run();
                }
            }
        }
    }

    /** A download is over: its slot is freed under the lock, then the next queued one may start. */
    private void fileWritingFinished() {
        synchronized (lock) {
            filesBeingWritten--;
        }
        handleFileWritingQueue();
    }

    /**
     * One queued download: it carries the URL, target file name, callback and priority, and orders
     * itself by priority within the queue.
     */
    protected class saveToInternalFileDirectoryRunnable implements Runnable, Comparable<saveToInternalFileDirectoryRunnable> {
        private String urlToDownload;
        public String getFileName() {
            return fileName;
        }
        private String fileName;
        private Context context;
        public FileSavedCallback getCallback() {
            return callback;
        }
        private FileSavedCallback callback;

        public saveToInternalFileDirectoryRunnable(@NonNull String url, @NonNull String fileName, @NonNull int priority, FileSavedCallback callback) {
            this.urlToDownload = url;
            this.fileName = fileName;
            this.callback = callback;
            this.priority = priority;
        }

        // lower is higher priority
        private int priority = 3;

        public int getPriority() {
            return priority;
        }

        public void updateFromNewRunnable(@NonNull saveToInternalFileDirectoryRunnable newRunnable) {
            // just update the callback, the rest should be the same
            this.callback = newRunnable.getCallback();
            if (this.priority > newRunnable.getPriority()) {
                // let the lower priority number rule
                this.priority = newRunnable.getPriority();
            }
        }

        @Override
        public void run() {
            // The slot is taken as soon as the task starts, before the request is sent, and is
            // held until a callback path calls fileWritingFinished.
            filesBeingWritten++;
            Request request = new Request.Builder()
                    .url(urlToDownload)
                    .get()
                    .build();
            // Each outcome (network error, write error, unsuccessful status, success) calls
            // fileWritingFinished once and before the caller's callback, so the next queued
            // download is started before the caller is told.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Timber.e(e);
                    fileWritingFinished();
                    callback.onFileFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The body is written straight to the final path, so a failure mid-write
                        // deletes the partial file before reporting failure.
                        final File file = new File(internalDirectory(), fileName);
                        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                            sink.writeAll(response.body().source());
                        } catch (IOException e) {
                            Timber.e(e);
                            file.delete();
                            response.body().close();
                            fileWritingFinished();
                            callback.onFileFailed();
                            return;
                        }
                        response.body().close();
                        fileWritingFinished();
                        callback.onFileSaved(file);
                    } else {
                        // Closes the body of an unsuccessful response so its connection is
                        // released.
                        response.body().close();
                        fileWritingFinished();
                        callback.onFileFailed();
                    }
                }
            });

        }

        /**
         * Ascending by priority number, so a priority 1 task sorts ahead of the default 3.
         */
        @Override
        public int compareTo(saveToInternalFileDirectoryRunnable compareRunnable) {
            return Integer.compare(priority, compareRunnable.getPriority());
        }
    }
}
