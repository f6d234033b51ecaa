/*
 * Queues text entries and has one background writer thread per instance append them to a private
 * app file, passing each through PHPSafeEncoder first when encoding is on. log() only enqueues and
 * notifies the shared monitor. The WriterThread waits on that monitor, then writes one entry via
 * _log while holding the instance lock. If a file write fails, that entry and every later one go
 * to an in-memory list, and writeToOutputStreamWriter emits the file followed by that list.
 * sendToS3 sets locked so the writer pauses during the upload, and checkEncoding and fixFile
 * rewrite stored content through PHPSafeEncoder.reEncode.
 */
package and.dev.cell;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A kind-of wrapper around java new File IO
 * so new information can be appended to new File locations easily
 */
public class DataStore {

    private final Context context;
    private final String filename;
    private final boolean encode; // true if we want to encode information too
    /**
     * Null means entries go to the file; once non-null, every later entry goes here until clear()
     * sets it back to null, so this fallback is one-way.
     */
    private List<String> memory = null;
    /**
     * Entries accepted by log() but not yet written; a concurrent queue because log() adds without
     * the instance lock while the writer thread polls.
     */
    private final Queue<String> pending = new ConcurrentLinkedQueue<>();
    /**
     * Monitor the writer thread waits on; log(), lock(false) and the upload listener notify it.
     */
    private final Object lock = new Object();
    /**
     * Opened lazily in append mode by _log; methods that read or rewrite the file close it and set
     * it to null so the next write reopens it.
     */
    private FileOutputStream fileOutputStream = null; // kept open between writes

    /**
     * While true the writer leaves entries in pending; volatile so the writer's wait loop sees
     * changes made on other threads.
     */
    volatile boolean locked = false;

    // assume we want encoding if not specified otherwise
    public DataStore(Context context, String filename) {
        this.context = context;
        this.filename = filename;
        this.encode = true;
        // Each constructor starts its own writer thread, which loops forever, so every DataStore
        // instance keeps one live thread.
        new WriterThread().start();
    }

    public DataStore(Context context, String filename, boolean encode) {
        this.context = context;
        this.filename = filename;
        this.encode = encode;
        new WriterThread().start();
    }

    /**
     * Switches back to file mode by dropping the memory list, closes the append stream first and
     * removes the file; entries still in pending are not discarded and are written to a new file
     * afterwards.
     */
    public synchronized void clear() {

        try {
            memory = null;
            GeneralInfo.log("deleting file " + filename);
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            fileOutputStream = null;
            // deleteFile returns false when nothing was deleted, for example when no file exists
            // yet; that is only logged when Policy.debugData is at least 1.
            if (!context.deleteFile(filename) && Policy.debugData >= 1) {
                GeneralInfo.log("could not delete file!");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Appends to memory instead
     * Members of this dataStore will now only exist in memory, and must write to their memory instead of listing fs
     */
    private synchronized void logToMemory(String entry) {
        try {
            if (memory == null) {
                memory = new ArrayList<>();
                if (!filename.equals("loremIpsum.txt")) {
                    GeneralInfo.log("could not write to " + filename + "so logging to memory " + entry);

                }
            }
            memory.add(PHPSafeEncoder.encode(entry));
        } catch (Exception e1) {
            ExceptionTracker.log(e1);
        }
    }

    /**
     * Returns right after enqueueing, so callers never wait for disk I/O; with a FIFO queue and
     * one writer, entries are written in the order they were added.
     */
    public void log(String entry) {
        try {
            pending.add(entry);

            // notify needs the monitor held; the writer checks the queue under this same monitor,
            // so this wakeup cannot fall between its check and its wait.
            synchronized (lock) {
                lock.notify();
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Appends to the end of the file and encodes if needed
     */
    private synchronized void _log(String entry) {

        try {

            if (encode) {
                entry = PHPSafeEncoder.encode(entry);
            }

            // if we've already used memory because out of disk space, we should not sneak back into writing
            // to file
            if (memory != null) {
                // Memory mode wins even if the disk has recovered, keeping file content and memory
                // content in logging order.
                logToMemory(entry);
                return;
            }

            // MODE_APPEND keeps earlier content; the stream stays open for later writes.
            if (fileOutputStream == null) {
                fileOutputStream = context.openFileOutput(filename, Context.MODE_APPEND);
            }

            fileOutputStream.write(entry.getBytes());

        } catch (Exception e) {

            // Any failure, from opening or from writing the file, moves this entry and all later
            // ones to memory.
            logToMemory(entry);
            ExceptionTracker.log(e);
        }

    }

    // write the contents of this dataStore to the param writer
    public synchronized void writeToOutputStreamWriter(OutputStreamWriter writer) throws Exception {

        try {

            if (!Prefs.getBoolean("registered", true)) {
                return;
            }

            if (Prefs.getBoolean("metDataThreshold", false)) {
                return;
            }


            InputStream inputStream = null;

            // The append stream is closed before reading, and the next _log reopens it.
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                fileOutputStream = null;
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }

            // A missing file is not an error: only memory entries, if any, are written.
            try {
                inputStream = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                // file doesn't exist. missing file (isn't necessarily a problem). but will happen on first ever run
                if (Policy.debugData >= 1) {
                    GeneralInfo.log("file not found: " + filename);
                }
            }

            if (inputStream != null) {

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                char[] inputBuffer = new char[256];
                int charRead, total = 0;

                try {
                    // Copies in chunks of up to 256 characters; total counts characters, not
                    // bytes, e.g. reads of 256, 256 and 40 give 552.
                    while ((charRead = bufferedReader.read(inputBuffer)) != -1) {
                        writer.write(inputBuffer, 0, charRead);
                        total += charRead;
                    }
                } finally {
                    inputStream.close();
                }

                GeneralInfo.log("size of dataStore " + filename + ": " + total);
            }

            // write anything that was logged to memory
            if (memory != null) {
                for (String objectString : memory) {
                    writer.write(objectString);
                }
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
            throw e;
        }

    }

    // re-encodes the file if it is not properly encoded
    public synchronized void checkEncoding() {
        try {
            if (!isEncoded()) {
                GeneralInfo.log("file not properly encoded...");
                fixFile();
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // lists the files in the files dir, used for debugging
    private String debugFiles() {
        StringBuilder sb = new StringBuilder();
        try {
            for (File file : context.getFilesDir().listFiles()) {
                sb.append("\t");
                sb.append(file.getName());
                sb.append("\n");
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return sb.toString();
    }

    /**
     * Encodes the file in place.
     */
    private synchronized void fixFile() {

        try {

            if (Policy.debugData >= 5) {
                GeneralInfo.log("files before fix: \n" + debugFiles());
            }

            // Closing first means no append reaches the file while it is renamed or deleted.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            fileOutputStream = null;

            File oldFile = new File(context.getFilesDir(), filename);
            GeneralInfo.log("got old file: " + oldFile.getName() + " size: " + oldFile.length());

            File renamedOldFile = new File(context.getFilesDir(), filename + "_old");
            if (oldFile.renameTo(renamedOldFile)) {

                GeneralInfo.log("renamed old file: " + renamedOldFile.getName());
                InputStream inputStream = context.openFileInput(filename + "_old");
                // After the rename the original name no longer exists, so append mode here starts
                // a new file.
                OutputStream outputStream = context.openFileOutput(filename, Context.MODE_APPEND);

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

                char[] inputBuffer = new char[256];

                int charRead;
                while ((charRead = bufferedReader.read(inputBuffer)) != -1) {
                    // Each chunk of up to 256 characters is re-encoded on its own.
                    String readString = new String(inputBuffer, 0, charRead);
                    String ouputString = PHPSafeEncoder.reEncode(readString);
                    bufferedWriter.write(ouputString);
                }

                bufferedWriter.flush();

                inputStream.close();
                outputStream.close();
                GeneralInfo.log("done copying file... deleting renamed file");
                if (!renamedOldFile.delete()) {
                    GeneralInfo.log("could not delete file!");
                }

            } else if (oldFile.length() <= Policy.maxDataStoreFixSize) {

                GeneralInfo.log("could not rename file!! disk may be full");

                // Existing memory entries are kept, and the re-encoded file chunks are added after
                // them.
                if (memory == null) {
                    memory = new ArrayList<>();
                }

                InputStream inputStream = context.openFileInput(filename);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                char[] inputBuffer = new char[256];

                int charRead;
                while ((charRead = bufferedReader.read(inputBuffer)) != -1) {
                    String readString = new String(inputBuffer, 0, charRead);
                    String ouputString = PHPSafeEncoder.reEncode(readString);
                    memory.add(ouputString);
                }

                inputStream.close();

                if (!oldFile.delete()) {
                    GeneralInfo.log("could not delete file!!");
                }
            } else { // should delete this file
                GeneralInfo.log("file size greater than " + Policy.maxDataStoreFixSize + " ... deleting file");
                if (!oldFile.delete()) {
                    GeneralInfo.log("could not delete file");
                }
            }

            if (Policy.debugData >= 5) {
                GeneralInfo.log("files after fix: \n" + debugFiles());
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    // return true if the file and memory contents are properly encoded
    private synchronized boolean isEncoded() {

        try {
            // The append stream is closed so the next _log reopens it.
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            fileOutputStream = null;
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        try {

            InputStream inputStream;
            try {
                inputStream = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                // file doesn't exist. missing file (isn't necessarily a problem). is probably the first time
                if (Policy.debugData >= 1) {
                    GeneralInfo.log("file not found: " + filename);
                }
                return true;
            }

            if (inputStream != null) {

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                char[] inputBuffer = new char[256];

                int charRead;
                while ((charRead = bufferedReader.read(inputBuffer)) != -1) {
                    String readString = new String(inputBuffer, 0, charRead);
                    if (!PHPSafeEncoder.isEncoded(readString)) {
                        inputStream.close();
                        return false;
                    }
                }
                inputStream.close();
            }

            if (memory != null) {
                for (String s : memory) {
                    if (!PHPSafeEncoder.isEncoded(s)) {
                        return false;
                    }
                }
            }

            GeneralInfo.log("datastore is properly encoded");
            return true;
        } catch (Exception e) {
            ExceptionTracker.log(e);

            return true;
        }
    }

    /**
     * Returns the file's text only, without memory entries; a missing file gives an empty string,
     * and a read error gives the text read so far.
     */
    synchronized String getContentsAsString() {

        StringBuilder sb = new StringBuilder();

        try {

            InputStream inputStream;
            try {
                inputStream = context.openFileInput(filename);
            } catch (FileNotFoundException e) {
                // file doesn't exist. missing file (isn't necessarily a problem). but will happen on first ever run
                GeneralInfo.log("file not found: " + filename);
                return sb.toString();
            }

            if (inputStream != null) {

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                char[] inputBuffer = new char[256];
                int charRead, total = 0;

                while ((charRead = bufferedReader.read(inputBuffer)) != -1) {
                    sb.append(inputBuffer, 0, charRead);
                    total += charRead;
                }

                GeneralInfo.log("size of dataStore " + filename + ": " + total);
                inputStream.close();
            }

        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return sb.toString();
    }

    /**
     * File.length() is 0 for a missing file, so this is 0 before the first write; entries held in
     * memory are not counted.
     */
    public synchronized long getSize() {

        long size = 0;
        try {
            size = new File(context.getFilesDir().getAbsolutePath() + "/" + filename).length();
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

        return size;
    }


    /**
     * Pauses the writer with lock(true) and starts an asynchronous upload of the file, returning
     * before it ends; logging is unlocked by the listener on a terminal state or error, or in the
     * catch below if setup throws.
     */
    synchronized void sendToS3() {

        try {
            lock(true);
            GeneralInfo.log("about to send datastore contents to s3");

            AmazonS3Client s3 = ServerCommunication.s3(context, "us-east-1:00000000-0000-0000-0000-000000000000"); // Identity Pool ID

            TransferUtility transferUtility =
                    TransferUtility.builder()
                            .s3Client(s3)
                            .context(context)
                            .build();

            // Key is test/phone number/seconds since epoch/filename; e.g. 1234567890123 ms becomes
            // 1234567890, so uploads of the same file in different seconds get distinct keys.
            String key = "test/" + Globals.phoneNumber + "/" + ((System.currentTimeMillis()) / 1000L) + "/" + filename;
            final File datastorefile = new File(context.getFilesDir().getAbsolutePath() + "/" + filename);

            ObjectMetadata myObjectMetadata = new ObjectMetadata();
            myObjectMetadata.setContentType("text/plain");

            final TransferObserver observer = transferUtility.upload(
                    "example-model",     /* The bucket to upload to */
                    key,    /* The key for the uploaded object */
                    datastorefile,        /* The file where the data to upload exists */
                    myObjectMetadata
            );

            // unlock logging once the upload has finished
            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    GeneralInfo.log("file upload state changed: " + state);

                    // Only these terminal states resume logging; any other state leaves the writer
                    // paused.
                    switch (state) {
                        case CANCELED:
                        case COMPLETED:
                        case FAILED:
                            synchronized (lock) {
                                lock.notify();
                            }
                            lock(false);
                            break;
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Percent done, e.g. 512 of 2048 bytes gives 25; the float cast keeps the
                    // division from truncating to 0.
                    GeneralInfo.log("file upload progress changed: " + (int) (((float) bytesCurrent / bytesTotal) * 100));
                }

                @Override
                public void onError(int id, Exception ex) {
                    GeneralInfo.log("file upload error: " + ex);
                    synchronized (lock) {
                        lock.notify();
                    }
                    lock(false);
                }

            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
            lock(false);
        }
    }


    /**
     * Appends the asset's text straight to the file through its own stream, bypassing the queue,
     * the encoder and the memory fallback, and without taking the instance lock.
     */
    public void loadFromAssets(String assetFileName) {

        try {
            GeneralInfo.log("loading contents from assets/" + assetFileName + " into " + filename);

            InputStream inputStream = context.getAssets().open(assetFileName);
            OutputStream outputStream = context.openFileOutput(filename, Context.MODE_APPEND);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);

            char[] inputBuffer = new char[256];

            int charRead;
            while ((charRead = bufferedReader.read(inputBuffer)) != -1) {
                bufferedWriter.write(inputBuffer, 0, charRead);
            }

            bufferedWriter.flush();

            inputStream.close();
            outputStream.close();
            GeneralInfo.log("done loading data into dataStore");
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }

    }

    // lock/unlock logging while sending
    public synchronized void lock(boolean b) {
        try {
            locked = b;
            // Unlocking wakes the writer for the entries that waited meanwhile.
            if (!b) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    /**
     * Sole consumer of pending; an exception ends run, after which this instance writes no further
     * entries.
     */
    private class WriterThread extends Thread {

        @Override
        public void run() {
            try {

                while (true) {

                    // Re-checked after every wakeup, so a notify that arrives while locked or with
                    // an empty queue just waits again. Checked while holding lock, so no notify is lost.
                    synchronized (lock) {
                        while (pending.isEmpty() || locked) {
                            lock.wait();
                        }
                    }

                    // Checked again under the instance lock because lock(true) may have run after
                    // the wait ended; the entry then stays queued until unlocking.
                    synchronized (DataStore.this) {
                        if (!locked) {
                            _log(pending.poll());
                        }
                    }

                }

            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
    }

}
