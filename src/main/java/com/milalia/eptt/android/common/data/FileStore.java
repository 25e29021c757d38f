/*
 * Reads and writes whole files in the app's private storage, each request on a new thread, and
 * reports results to one callback. The reader and writer fields act as busy flags. Each is set
 * under the store's monitor when its thread starts and cleared just before the callback runs, so a
 * new request made from inside the callback is accepted. A load while busy reports error 0 on
 * another thread; a store while busy returns false at once.
 */
package com.milalia.eptt.android.common.data;

import android.content.Context;

import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.StorageApi;
import com.milalia.eptt.jcommon.Debugger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Stores data in the application's private files, reading and writing on background threads.
 */
public final class FileStore implements StorageApi {

    private final Context context;
    /**
     * Must be set before any load or store, and it is called on worker threads.
     */
    private StorageCallback listener;
    /**
     * Non-null only while a read thread runs, so only one read happens at a time.
     */
    private Reader reader;
    private Writer writer;

    public FileStore(Context context) {
        listener = null;
        reader = null;
        writer = null;
        this.context = context;
    }

    /**
     * Removes a fixed set of files: the token file, 0.txt through 510.txt, the contacts and groups
     * files, and every file starting with members-.
     */
    public void clearStorage() {
        deleteFile("token-v2.txt");
        for (int i = 0; i < 511; i++) {
            deleteFile(i + ".txt");
        }
        deleteFile("contacts.txt");
        deleteFile("groups.txt");
        deleteFilesWithPrefix("members-");
    }

    @Override
    public void setCallback(StorageCallback listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void loadFile(String fname) {
        if (null != reader) {
            Debugger.i("RDB", "DB: Busy: " + reader);

            // The busy error goes out on its own thread, so the callback never runs on the
            // caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(0, "Reader busy");
                }
            }).start();

            return;
        }
        reader = new Reader(this, fname);
        new Thread(reader).start();
    }

    @Override
    public synchronized boolean storeFile(String fname, byte[] contentsToWrite) {
        if (null != writer) {
            Debugger.i("RDB", "DB: Busy: " + writer);
            return false;
        }
        // The array is kept by reference until the write thread writes it out.
        writer = new Writer(this, fname, contentsToWrite);
        new Thread(writer).start();

        return true;
    }

    /**
     * Called before the callback so that the callback may start another load.
     */
    private synchronized void onReaderDone() {
        reader = null;
    }

    @Override
    public void deleteFile(String fname) {
        try {
            // Exceptions are swallowed, and the boolean from Context.deleteFile, false for a
            // missing file, is ignored as well.
            context.deleteFile(fname);
        } catch (Exception e) {}
    }

    private synchronized void onWriterDone() {
        writer = null;
    }

    private final class Reader implements Runnable {

        private final FileStore store;
        private final String fileName;

        Reader(FileStore store, String fileName) {
            this.store = store;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            FileInputStream inputStream;

            try {
                // Error codes: 2 when the file cannot be opened, 0 when reading fails.
                inputStream = context.openFileInput(fileName);
            } catch (Exception e) {
                Debugger.w("RDB", "DB: Fail Reader.run: Connector.open: " + e.toString());
                store.onReaderDone();
                store.listener.onError(2, e.toString());
                return;
            }

            byte[] content = null;

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads byte by byte until read returns -1, so an empty file yields an empty
                // array, not null.
                int input = inputStream.read();

                while (input >= 0) {
                    baos.write(input);
                    input = inputStream.read();
                }
                inputStream.close();
                content = baos.toByteArray();
            } catch (Exception e) {
                Debugger.w("RDB", "DB: Fail Reader.run: file.read: " + e.toString());
                DebugLog.exception(e);
                try {
                    inputStream.close();
                } catch (Exception e2) {}
                store.onReaderDone();
                store.listener.onError(0, e.toString());
                return;
            }

            store.onReaderDone();
            store.listener.onLoadComplete(content);
        }
    }

    private final class Writer implements Runnable {

        private final FileStore store;
        private final String fileName;
        private final byte[] data;

        Writer(FileStore store, String fileName, byte[] data) {
            this.store = store;
            this.fileName = fileName;
            this.data = data;
        }

        @Override
        public void run() {
            FileOutputStream outputStream;

            try {
                // MODE_PRIVATE replaces any existing content of the file. Error codes: 0 when
                // opening fails, 1 when writing fails.
                outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            } catch (Exception e) {
                Debugger.w("RDB", "DB: Writer.run: open: " + fileName + ": " + e.toString());
                DebugLog.exception(e);
                store.onWriterDone();
                store.listener.onError(0, e.toString());
                if (e instanceof IOException) {
                    Debugger.w("RDB", "DB: Writer.run: open: IOException");
                }
                return;
            }

            try {
                outputStream.write(data);
                outputStream.close();
            } catch (Exception e) {
                Debugger.w("RDB", "DB: Writer.run: write: " + fileName + ": " + e.toString());
                DebugLog.exception(e);
                try {
                    outputStream.close();
                } catch (Exception e2) {}
                store.onWriterDone();
                store.listener.onError(1, e.toString());
                return;
            }

            // The busy flag clears before onStoreComplete, so the callback may store again.
            store.onWriterDone();
            store.listener.onStoreComplete();
        }
    }

    @Override
    public void deleteFilesWithPrefix(final String prefix) {
        // listFiles returns null if the directory cannot be listed, hence the check below, and the
        // result of each delete is ignored.
        File[] files = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File f, String name) {
                return name.startsWith(prefix);
            }
        });

        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
