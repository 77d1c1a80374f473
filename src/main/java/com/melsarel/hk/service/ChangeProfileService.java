/*
 * Sends a profile change to the server in the background and tells the user the outcome with a
 * toast. Each start intent may carry a new password with the old one, and a picture path. A worker
 * thread posts these with the session token as one multipart request, after shrinking the picture
 * into a JPEG in the cache directory. The worker reports success or the server's error on the main
 * thread, deletes the temporary file, clears uploadingProfile and stops the service.
 */
package com.melsarel.hk.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.model.ErrorMessage;
import com.github.kevinsawicki.http.HttpRequest;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import org.apache.commons.lang3.RandomStringUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChangeProfileService extends Service {
    private static String TAG = "ChangeProfileService";
    /**
     * True from just after the worker starts until it ends; it is public and static, so it can be
     * read without a reference to the service.
     */
    public static boolean uploadingProfile = false;
    private Thread mWorkerThread;
    /**
     * The service itself, used as the context for notifications, strings, toasts and cache files.
     */
    Context context = this;
    Handler handler;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder builder;

    public ChangeProfileService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context);
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart after the system killed the service brings no intent, so nothing to send.
        if (intent == null) {
            stopSelf();
            return START_STICKY;
        }
        final String newpasswd = intent.getStringExtra("NEW_PASSWD");
        final String ImagePath = intent.getStringExtra("IMAGE_PATH");
        final String oldpasswd = intent.getStringExtra("OLD_PASSWD");
        Log.d(TAG, "ImagePath :  " + ImagePath);
        Log.d(TAG, "mWorkerThread :  " +mWorkerThread);
        // Only one worker runs per service instance: while it exists, later start requests are
        // ignored along with their extras.
        if(mWorkerThread == null) {
            Log.d(TAG, "mWorkerThread :   == null" +mWorkerThread);
            mWorkerThread = new Thread() {
                @Override
                public void run() {
                    Log.d(TAG, "run :  ");
                    HttpRequest request = HttpRequest.post("https://app.company.example/users/update/");
                    // Set only when a password or a picture was added, so a request carrying just
                    // the token shows no toast.
                    boolean clear_msg = false;
                    CreateTempFile tempf = null;
                    String refusal = null;
                    try {
                        request.part("token", Const.Token);
                        // The password pair is added only when the new password is non-empty.
                        if(newpasswd != null && newpasswd.length() > 0){
                            clear_msg = true;
                            request.part("oldpasswd", oldpasswd);
                            request.part("passwd", newpasswd);
                        }
                        if (ImagePath != null && ImagePath.length() > 0) {
                            clear_msg = true;
                            tempf = new CreateTempFile(ImagePath);
                            String fileName = tempf.fileName();
                            // The upload carries a random name rather than the local file's name,
                            // and the shrunk copy rather than the original picture.
                            request.part("profile_image", fileName, tempf
                                    .FullSizeFile());

                        }
                        // code() blocks until the server responds. Any status is treated as finished;
                        // an error in the answer (such as a wrong old password) is shown in place of success.
                        int code = request.code();
                        Log.d(TAG, "code :  " + code);
                        try {
                            // A body that is not JSON is only logged, and the run still ends with
                            // the success message.
                            ErrorMessage error = new Gson().fromJson(request.body(), ErrorMessage.class);
                            if (error != null && error.error != null && error.error.length() > 0)
                                refusal = error.error;
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    } catch (HttpRequestException e) {
                        // The network failed: the change did not reach the server, so no success is shown.
                        e.printStackTrace();
                        clear_msg = false;
                    }
                    if (clear_msg) {
                        final String message = refusal != null ? refusal : context.getString(R.string.upload_profile_finished);
                        // A toast needs a looper thread, so it is posted to the main thread rather
                        // than shown from this worker.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(
                                        context,
                                        message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // The temporary copy is removed whether or not the upload worked.
                    if (tempf != null)
                        tempf.RemoveFullTemp();
                    uploadingProfile = false;
                    // Ends the service after this single job.
                    stopSelf();
                }
            };
            mWorkerThread.start();
            uploadingProfile = true;
        }
        return START_STICKY;
    }

    /**
     * Wraps the chosen picture path and makes a shrunk JPEG copy of it in the cache directory for
     * upload; RemoveFullTemp deletes that copy once the request is done.
     */
    private class CreateTempFile {
        private String fullPath;
        FileOutputStream out;
        File fT = null;
        File fF = null;

        public CreateTempFile(String path) {
            fullPath = path;
        }

        public String fileName() {
            // Builds a random upload name from four letters, four digits and four letters, such as
            // IMG_abcd1234efgh.jpg.
            String filename = "IMG_" + RandomStringUtils.randomAlphabetic(4)
                    + RandomStringUtils.randomNumeric(4)
                    + RandomStringUtils.randomAlphabetic(4);
            filename += ".jpg";
            return filename;

        }

        /**
         * Returns the copy, or null if the temporary file cannot be made or the picture cannot be
         * decoded. Picasso's get() blocks until the picture loads; here it runs on the worker
         * thread.
         */
        public File FullSizeFile() {
            try {
                fF = File.createTempFile("TempP", ".jpg", context
                        .getCacheDir());
            } catch (IOException e1) {
                e1.printStackTrace();
                return null;
            }
            try {
                out = new FileOutputStream(fF);
                Resources res = context.getResources();
                DisplayMetrics met = res.getDisplayMetrics();
                Bitmap b = null;
                try {
                    // centerInside scales the picture to fit within 500 by 500 and keeps its
                    // shape, so a 4000 by 3000 photo becomes 500 by 375.
                    b = Picasso.with(context).load(new File(fullPath))
                            .resize(500, 500).centerInside().get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (b == null) {
                    out.close();
                    return null;
                }
                // Writes JPEG at quality 90, and the bitmap is recycled right after to free its
                // pixels before the upload.
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                b.recycle();
                out.close();
            } catch (Exception e) {
                // A failure while writing is only logged, and the possibly incomplete file is
                // still returned.
                e.printStackTrace();
            }

            return fF;
        }

        public void RemoveFullTemp() {
            fF.delete();
        }

    }

    @Override
    public void onDestroy() {
    }
}
