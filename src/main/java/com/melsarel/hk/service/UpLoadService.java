/*
 * Uploads queued form submissions in the background. onStartCommand starts one worker thread per
 * service instance. The thread reads UploadDB rows one at a time with getJson and builds a
 * multipart HttpRequest for each. It uses the inner CreateTempFile helper to turn each queued
 * photo into resized JPEG copies in the cache directory, which are attached as parts. The response
 * then decides whether the row counts as sent, which controls what is deleted and whether the loop
 * goes on. The builder and notification manager from onCreate are shared by every item, so all
 * messages replace one notification.
 */
package com.melsarel.hk.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melsarel.hk.Const;
import com.melsarel.hk.R;
import com.melsarel.hk.database.UploadDB;
import com.melsarel.hk.dialog.UpLoadSuccessDialog;
import com.melsarel.hk.model.ErrorMessage;
import com.github.kevinsawicki.http.HttpRequest;
import com.github.kevinsawicki.http.HttpRequest.HttpRequestException;
import com.google.gson.Gson;
import org.apache.commons.lang3.RandomStringUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drains the UploadDB queue on one worker thread. For each row it posts the JSON and images as a
 * multipart request and deletes the temp image files. Once the server has taken the item it deletes
 * the source image files, removes the row, and shows the success dialog and notification; a row the
 * server refuses or that fails to send stays queued and ends the run. It stops itself once the
 * queue is empty or the run ends.
 */
public class UpLoadService extends Service
{

	private final static int UploadNotificationId = 0xff;
	private static String TAG = UpLoadService.class.getSimpleName();

	UploadDB db;
	Context context = this;
	Handler handler;
	private NotificationCompat.Builder builder;
	private NotificationManager mNotifyManager;
	private Thread mWorkerThread;

	@Override
	public IBinder onBind(Intent intent)
	{

		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new NotificationCompat.Builder(context);
		handler = new Handler();
		db = UploadDB.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "mWorkerThread :  " + mWorkerThread);
		if (mWorkerThread == null)
		{
			Log.d(TAG, "mWorkerThread :   == null" + mWorkerThread);
			// Created only while the field is null, so repeat start requests to a running instance
			// never start a second thread reading the same queue.
			mWorkerThread = new Thread()
			{
				@Override
				public void run()
				{
					Log.d(TAG, "run :  ");
					try
					{
						for (UploadDB.Data item = db.getJson(); item != null; item = db.getJson())
						{

							 // When Const.HaveNetwork is false, the current row is left queued and
							 // the run ends without contacting the server.
							 if(!Const.HaveNetwork){
								 stopSelf();
								 break;
							 }


							boolean haveItem = true;
							// The path is built from the row's upload type, so a row queued as
							// "jobs" is posted to .../jobs/submit.
							HttpRequest request = HttpRequest.post("https://app.uploads.example//" + item.uploadType + "/submit");
							request.part("data", item.json);
							request.part("token", Const.Token);
							List<String> photoPath = new ArrayList<String>();

							builder.setContentTitle(context.getResources().getString(R.string.app_name))
									.setContentText(context.getResources().getString(R.string.ul_notification_text)).setSmallIcon(R.drawable.ic_logo_new);


							Intent intent = new Intent();

							// FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier
							// item under the same request code.
							PendingIntent contentIntent = PendingIntent.getActivity(context, UploadNotificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
							builder.setContentIntent(contentIntent);
							mNotifyManager.notify(UploadNotificationId, builder.build());


							if (item.imageList != null)
							{
								for (int i = 0; i < item.imageList.size(); i++)
								{


									CreateTempFile tempf = new CreateTempFile(item.imageList.get(i));

									Log.d(TAG, "CreateTempFile :  " + item.imageList.get(i));

									String fileName = tempf.fileName();


									// Only the first photo also produces a thumbnail. It is sent
									// as the icon_image part under the same random name with an
									// icon_ prefix.
									if (i == 0)
									{
										File ThumbnailFile;
										// cars, accessories and car_parks get a 500x500 thumbnail
										// that keeps the whole photo; every other type gets a
										// 300x300 center crop.
										if (item.uploadType.equalsIgnoreCase("cars") || item.uploadType.equalsIgnoreCase("accessories") || item.uploadType.equalsIgnoreCase("car_parks"))
										{
											ThumbnailFile=tempf.SecondHandThumbnailFile();
										}
										else
										{
											ThumbnailFile = tempf.ThumbnailFile();
										}
										photoPath.add(ThumbnailFile.getAbsolutePath());
										request.part("icon_image", "icon_" + fileName, ThumbnailFile);

										Log.d(TAG, "ThumbnailFile :  " + i);
									}

									File FullSizeFile = tempf.FullSizeFile(i);

									// FullSizeFile returns null when the photo cannot be decoded
									// or no temp file could be made. That photo is then left out
									// of the request, and its source path is not added to
									// photoPath.
									if (photoPath != null && FullSizeFile != null)
									{
										photoPath.add(FullSizeFile.getAbsolutePath());
										request.part("images[]", fileName, FullSizeFile);

										Log.d(TAG, "FullSizeFile :  " + i);
										// The source path is listed too, so it is deleted with the
										// temp files once the item is sent. For two photos,
										// photoPath holds thumb, full0, src0, full1, src1.
										photoPath.add(item.imageList.get(i));
									}
									else
									{
										System.gc();
									}

								}

							}






							// code() finishes writing the multipart body and waits for the
							// response. This is where the upload actually happens and where a
							// network failure raises HttpRequestException.
							int code = request.code();
							Log.d(TAG, "code :  " + code);
							// The item is sent only when the server answers OK with no error message.
							ErrorMessage error = null;
							try
							{
								// A body Gson cannot parse is only logged and leaves error null,
								// so such a reply with a 200 status still counts as sent.
								error = new Gson().fromJson(request.body(), ErrorMessage.class);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							haveItem = request.ok() && (error == null || error.error == null || error.error.length() == 0);

							/*Delete all temp image files; the queued photos stay until the item is sent*/
							if (photoPath != null)
							{
								// If the item was not sent, only paths outside the row's imageList
								// are deleted, keeping the source photos for the retry. imageList
								// is non-null whenever photoPath has entries.
								for (String tempFile : photoPath)
								{
									File tmpFile = new File(tempFile);
									if (haveItem || !item.imageList.contains(tempFile))
										tmpFile.delete();

								}
							}






							// An item that was not sent stays queued and the run ends; it is sent again on the
							// next start. A sent row is removed, so the next getJson returns the following item.
							if (!haveItem)
								break;
							db.deleteRecords(item.id);

							if (haveItem)
							{
								String uploadtext;
								// radars shares the police_upload_finished text with the three
								// thumbnail types above; every other type, including jobs, gets
								// upload_finished.
								if (item.uploadType.equalsIgnoreCase("radars") || item.uploadType.equalsIgnoreCase("cars") || item.uploadType.equalsIgnoreCase("accessories") || item.uploadType.equalsIgnoreCase("car_parks"))
								{
									uploadtext = context.getResources().getString(R.string.police_upload_finished);
								}
								else
								{
									uploadtext = context.getString(R.string.upload_finished);
								}

								Intent intentSuccess = new Intent(context, UpLoadSuccessDialog.class);
								intentSuccess.putExtra("UPLOAD_TITLE", uploadtext);
								intentSuccess.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intentSuccess);
								builder.setContentText(uploadtext);
								mNotifyManager.notify(UploadNotificationId, builder.build());
							}
						}
					}
					catch (HttpRequestException e)
					{
						// The network failed during an upload: that row stays queued for the next start.
						e.printStackTrace();
					}

					// Reached when the queue is empty, after a break, or after a network failure.
					// Stopping ends this instance, so the next startService creates one with a
					// null worker field.
					stopSelf();
				}
			};
			mWorkerThread.start();
		}

		// START_STICKY asks the system to recreate the service after it is killed, which starts a
		// new worker to resume the queue.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{

	}

	/**
	 * Makes resized JPEG copies of one source photo in the app cache directory for use as request
	 * parts. Each copy is a new file from File.createTempFile; fT and fF hold the most recent
	 * thumbnail and full-size file.
	 */
	private class CreateTempFile
	{
		File fT = null;
		File fF = null;
		FileOutputStream out;
		String fullPath;
		

		public CreateTempFile(String full)
		{
			fullPath = full;
		}

		public String fileName()
		{
			// Random on each call: IMG_ plus 4 letters, 4 digits and 4 letters, then .jpg. The
			// caller calls it once per photo and reuses the name for the icon part.
			String filename = "IMG_" + RandomStringUtils.randomAlphabetic(4) + RandomStringUtils.randomNumeric(4) + RandomStringUtils.randomAlphabetic(4);
			return filename + ".jpg";
		}

		public File ThumbnailFile()
		{
			try
			{

				fT = File.createTempFile("TempT", ".jpg", context.getCacheDir());

			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				out = new FileOutputStream(fT);
				
				context.getResources().getDisplayMetrics();
				// Picasso's get() decodes synchronously on the calling thread, which is why these
				// helpers are called from the worker thread.
				Bitmap b =  Picasso.with(context).load(new File(fullPath)).resize(300, 300).centerCrop().get();
				
			
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				b.recycle();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return fT;
		}
		
		public File SecondHandThumbnailFile()
		{
			try
			{

				fT = File.createTempFile("TempT", ".jpg", context.getCacheDir());

			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
			try
			{
				out = new FileOutputStream(fT);
				
				context.getResources().getDisplayMetrics();
				Bitmap b =  Picasso.with(context).load(new File(fullPath)).resize(500, 500).centerInside().get();
				
			
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				b.recycle();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return fT;
		}

		public File FullSizeFile(int number)
		{
			
			File focusedFile = null;
			try
			{

				fF = File.createTempFile("TempF" + number, ".jpg", context.getCacheDir());

			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				return focusedFile;
			}

			try
			{
				out = new FileOutputStream(fF);
				context.getResources().getDisplayMetrics();
				
				Bitmap b = null;

				try
				{
					// A decode failure is caught on its own here, so the null check below can
					// return null instead of a file with no image data.
					b = Picasso.with(context).load(new File(fullPath)).resize(1024,1024).centerInside().get();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				
				if (b == null)
				{
					out.close();
					return focusedFile;
				}
				
				b.compress(Bitmap.CompressFormat.JPEG, 90, out);

				b.recycle();
				out.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			focusedFile = fF;
			return focusedFile;
		}

		public void RemoveFullTemp()
		{
			fF.delete();
		}

		public void RemoveThumbTemp()
		{
			fT.delete();
		}
	}
}
