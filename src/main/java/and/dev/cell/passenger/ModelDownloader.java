/*
 * Fetches one version's model archive from S3 into the app files directory, unpacks it there, and
 * records the version in preferences once the transfer completes. The constructor does all the
 * work. It lists the existing transfers and adopts a running one for the same key, or else starts
 * a new download. It then attaches a listener whose callbacks drive unpacking, progress logging
 * and retries. An adopted transfer that reports no progress within about 20 seconds is cancelled
 * and replaced by a new instance, and network errors schedule delayed retries. Both paths post to
 * the inProgressTimeout handler, and any progress report clears whatever is pending on it.
 */
package and.dev.cell.passenger;

import and.dev.cell.CellService;
import and.dev.cell.ExceptionTracker;
import and.dev.cell.GeneralInfo;
import and.dev.cell.Prefs;
import and.dev.cell.ServerCommunication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the model archive for one version from S3 into the app files directory and unpacks it
 * there. Each retry or timeout builds a fresh instance with no adopted transfer; a retry carries
 * the attempt count on, a timeout starts again with zero attempts.
 */
public class ModelDownloader {
    /**
     * Set only when a running transfer for this version's key is adopted; it is used just for the
     * log message after the loop.
     */
    boolean alreadyDownloading = false;
    /**
     * Stays -1 unless a transfer was adopted, so both cancel calls below pass -1 when this
     * instance started its own download.
     */
    int inProgressID = -1;
    TransferObserver observer = null;
    /**
     * Compared with the maximum before each retry: counts 0, 1, 2 and 3 all pass the check, so one
     * chain of retries makes up to four new attempts.
     */
    int downloadAttempts = 0;
    int maximumModelDownloaderAttempts = 3;


    public ModelDownloader(final Context context, final int version) {
        try {
            if (CellService.service != null) {
                // A plain Handler binds to the looper of the thread that creates it, so it is
                // built on the UI thread. The assignment happens asynchronously, so
                // inProgressTimeout can still be null when the constructor continues.
                CellService.service.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            inProgressTimeout = new Handler();
                        } catch (Exception e) {
                            ExceptionTracker.log(e);
                        }
                    }
                });
            }

            GeneralInfo.log("[model] inside new ModelDownloader");


            // The S3 client, with Amazon Cognito credentials
            AmazonS3Client s3Client = ServerCommunication.s3(context, "us-east-1:00000000-0000-0000-0000-000000000000"); // Identity Pool ID

            final TransferUtility transferUtility = TransferUtility.builder()
                    .s3Client(s3Client)
                    .context(context)
                    .build();

            // Transfers of every type and bucket are listed, so an earlier download of this archive
            // that is still running is adopted instead of being started a second time.
            List<TransferObserver> observers = transferUtility.getTransfersWithType(TransferType.ANY);

            if (observers.size() > 0) {
                GeneralInfo.log("[model] list of observers: ");
            }

            for (TransferObserver os : observers) {
                GeneralInfo.log("[model] \t" + os);
                // Only the first one that is running or waiting for network is adopted,
                // because the loop breaks after it.
                if (os.getKey().equals("model/" + version + "/Archive.zip") && (os.getState() == TransferState.IN_PROGRESS || os.getState() == TransferState.WAITING_FOR_NETWORK)) {
                    GeneralInfo.log("[model] transfer in progress: " + os.getBucket() + " " + os.getState());
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The 5 second sleep gives the UI-thread assignment of
                                // inProgressTimeout time to run first. If it is still null,
                                // postDelayed throws and the error is only logged.
                                sleep(5000);
                                // This is the stall timer. Any onProgressChanged call clears it.
                                // If 15 seconds pass with no progress, the adopted transfer is
                                // cancelled and a new instance starts with zero attempts.
                                inProgressTimeout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            GeneralInfo.log("cancelling in progress download");
                                            transferUtility.cancel(inProgressID);
                                            new ModelDownloader(context, version);
                                        } catch (Exception e) {
                                            ExceptionTracker.log(e);
                                        }
                                    }
                                }, 15000);
                            } catch (Exception e) {
                                ExceptionTracker.log(e);
                            }
                        }
                    };
                    t.start();

                    alreadyDownloading = true;
                    observer = os;
                    inProgressID = observer.getId();
                    break;
                }

            }

            if (alreadyDownloading) {
                GeneralInfo.log("[model] transfer already in progress!");
            }

            // For example, version 7 is written to model7.zip directly in the files directory,
            // which is also where unpackZip reads it from.
            final String modelPath = "model" + version + ".zip";
            final File file = new File(context.getFilesDir(), modelPath);

            // A new download starts only when nothing was adopted. Either way the listener set
            // below replaces any listener the observer had before.
            if (observer == null) {
                observer = transferUtility.download(
                        "example-assets-bucket",     /* The bucket to download from */
                        "model/" + version + "/Archive.zip",    /* The key for the object to download */
                        file        /* The file to download the object to */
                );
            }


            GeneralInfo.log("[model] observer.getID: " + observer.getId());
            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(final int id, final TransferState state) {
                    try {
                        // Each state change is handled on its own thread, so unzipping and
                        // deleting the archive run off the thread that delivers transfer
                        // callbacks.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    GeneralInfo.log("[model] onStateChanged: " + id + " " + state);
                                    if (state == TransferState.COMPLETED) {
                                        GeneralInfo.log("[model] done downloding from s3... size of file: " + file.length());
                                        // The version is recorded before unpacking, so it is
                                        // stored even when unpackZip returns false.
                                        Prefs.put("modelDownload", "myModelLatest", version);
                                        //extract file
                                        boolean zipSuccess = unpackZip(context.getFilesDir().getPath(), file.getName());
                                        // The archive is kept when unpacking fails. A later
                                        // successful unpack removes it.
                                        if (zipSuccess) {
                                            file.delete();
                                        }
                                        String[] files = context.fileList();
                                        for (String f : files) {
                                            GeneralInfo.log("[model] \t" + f);
                                        }
                                        // The listener is detached only after a COMPLETED state.
                                        // Other states are just logged and the listener stays
                                        // attached.
                                        observer.cleanTransferListener();
                                    } else {
                                        GeneralInfo.log("[model] model download state: " + state);
                                    }
                                } catch (Exception e) {
                                    ExceptionTracker.log(e);
                                }
                            }
                        };
                        t.start();
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Worked example: 512 of 2048 bytes gives 512 / 2048.0 * 100 = 25. Float
                    // division is used so the ratio is not truncated to 0 before scaling.
                    int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);
                    try {
                        GeneralInfo.log("[model] model percentage downloaded: " + percentage);
                        if (inProgressTimeout != null) {
                            // Passing null removes every pending callback on this handler. That
                            // includes both the stall timer and any retry already posted by
                            // onError.
                            inProgressTimeout.removeCallbacksAndMessages(null);
                        }
                    } catch (ArithmeticException ex) {
                        GeneralInfo.log("[model] error: " + ex);
                    }

                }

                @Override
                public void onError(int id, Exception ex) {
                    try {
                        GeneralInfo.log("[model] ERROR IN MODELDOWNLOADER TRANSFERLISTENER: " + id + " " + ex);
                        // Errors of any other type are only logged and never lead to a retry.
                        if (ex instanceof SocketTimeoutException || ex instanceof AmazonClientException) {
                            if (downloadAttempts <= maximumModelDownloaderAttempts) {
                                // The count is incremented before the delay is computed, so
                                // successive retries wait 15, 30, 45 and then 60 seconds.
                                downloadAttempts++;
                                GeneralInfo.log("trying to download again");
                                if (inProgressTimeout == null) {
                                    // This covers the case where the UI-thread handler was never
                                    // created, for example when CellService.service was null.
                                    inProgressTimeout = new Handler(Looper.getMainLooper());
                                }
                                inProgressTimeout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            transferUtility.cancel(inProgressID);
                                            ModelDownloader retry = new ModelDownloader(context, version);
                                            // The count is copied only after the constructor
                                            // returns. This works because the new instance reads
                                            // downloadAttempts only later, inside its own onError.
                                            retry.downloadAttempts = downloadAttempts;
                                        } catch (Exception e) {
                                            ExceptionTracker.log(e);
                                        }
                                    }
                                }, 15000 * downloadAttempts);
                            }

                        }
                    } catch (Exception e) {
                        ExceptionTracker.log(e);
                    }

                }

            });
        } catch (Exception e) {
            ExceptionTracker.log(e);
        }
    }

    Handler inProgressTimeout;

    /**
     * Extracts every entry of path/zipname into path, keeping the entry's subdirectories. It
     * returns true once all entries are processed, or false on the first exception, leaving
     * whatever was already written in place.
     */
    private boolean unpackZip(String path, String zipname)
    {
        ZipInputStream zis = null;
        try {
            GeneralInfo.log("[model] attempting to unzip file");
            InputStream is;
            is = new FileInputStream(path + File.separator + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();

                // skip entries prefixed with "__"
                if(filename.startsWith("__")) {
                    zis.closeEntry();
                    continue;
                }

                GeneralInfo.log("[model] attempting to extract " + filename);
                // save in local directory
                String foldersPath = path + File.separator + filename;
                File fmd = new File(foldersPath);
                // refuse entries that would land outside the target directory
                if(!fmd.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator)) {
                    GeneralInfo.log("[model] skipping entry outside target directory: " + filename);
                    zis.closeEntry();
                    continue;
                }
                if(ze.isDirectory()) {
                    fmd.mkdirs();
                    zis.closeEntry();
                    continue;
                }
                // mkdirs also returns false when the parent already exists, so this log line alone
                // does not mean creation failed.
                boolean madeParent = fmd.getParentFile().mkdirs();
                if(!madeParent) {
                    GeneralInfo.log("[model] would not let us create directory");
                }
                // createNewFile returns false for an existing file. That file is then overwritten,
                // because FileOutputStream opens it without append.
                boolean craetedFile = fmd.createNewFile();
                if(!craetedFile) {
                    GeneralInfo.log("[model] would not let us create file");
                }
                if(fmd.exists()) {
                    FileOutputStream fout = new FileOutputStream(foldersPath);
                    try {
                        // Copies in 1024-byte chunks until read returns -1, which marks the end of
                        // the current entry, not of the whole archive.
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                }
                zis.closeEntry();
            }
            zis.close();
        }

        catch(Exception e)
        {
            ExceptionTracker.log(e);
            return false;
        }
        finally
        {
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (Exception e) {
                ExceptionTracker.log(e);
            }
        }
        return true;
    }
}
