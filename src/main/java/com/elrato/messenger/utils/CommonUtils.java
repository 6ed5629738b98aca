/*
 * Static helpers shared by the messenger UI: pixel and screen sizes, file URIs and sizes, a UTC
 * timestamp, word capitalization, MIME type guessing, keyboard control, network and service
 * checks, and an icon font. downloadImage queues an attachment with the system DownloadManager
 * into a saved-images folder under the app name. A background thread then polls that download and
 * reports percent progress and completion to a listener. The screen-size and hideCurrentKeyboard
 * helpers cast the context to Activity, so they need an Activity context.
 */
package com.elrato.messenger.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.elrato.messenger.R;
import com.elrato.messenger.interfaces.DownloadProgressListener;
import com.elrato.messenger.model.ChatMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils {

	/**
	 * Converts 24 dp to pixels by multiplying by the screen density and truncating. For example,
	 * density 2.0 gives 48 and 1.5 gives 36.
	 */
	public static int getIconSizePx(Resources resources) {
		float density = resources.getDisplayMetrics().density;
		return (int) (density * 24f);
	}

	public static Uri getFileUri(Context context, File fileFromStorage) {
		Uri fileUri;
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
			fileUri = FileProvider.getUriForFile(context, MessengerDatabaseUtils.getInstance().getApplicationContext().getPackageName() + ".provider", fileFromStorage);
		} else {
			fileUri = Uri.fromFile(fileFromStorage);
		}
		return fileUri;
	}

	public static String getIsoTimestamp() {
		Date date = Calendar.getInstance().getTime();
		// Formats the current time to milliseconds in UTC. With a UTC zone the Z pattern always
		// prints "+0000", which the replace turns into the ISO "Z" suffix.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormatter.format(date).replace("+0000", "Z");
	}

	public static String getFileSizeLimitMessage(Context context, int limitMB) {
		return String.format(context.getResources().getString(R.string.pm_file_size_limit), limitMB);
	}

	/**
	 * Null or empty input is returned as is.
	 */
	public static String capitalizeWords(String words) {
		if (words == null || words.isEmpty()) {
			return words;
		}

		StringBuffer res = new StringBuffer();
		// CASE_INSENSITIVE lets [a-z] match upper case too, so each run of ASCII letters is one
		// word. The first letter is upper-cased and the rest lower-cased. For example, "hELLO
		// wORLD" becomes "Hello World". Any character that is not a letter splits words, so
		// "abc1def" becomes "Abc1Def".
		String regex = "([a-z])([a-z]*)";
		Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(words);
		while (matcher.find())
			matcher.appendReplacement(res, matcher.group(1).toUpperCase()+matcher.group(2).toLowerCase());
		// appendTail copies whatever follows the last match, such as trailing spaces or digits.
		return matcher.appendTail(res).toString();
	}

	public static void downloadImage(final Context context, final int id, final ChatMessage message, final DownloadProgressListener listener) {
		final MessengerDatabaseUtils dbUtils = MessengerDatabaseUtils.getInstance();
		final String imagePath = Environment.getExternalStorageDirectory().toString();
		String savedImagesFolder = imagePath + "/" + dbUtils.getAppName() + "/"+ dbUtils.getApplicationContext().getResources().getString(R.string.pm_saved_images);
		File dir = new File(savedImagesFolder);
		// Creates the app folder first, then the saved-images folder, because mkdir makes only one
		// level. mkdir results are not checked.
		if (!dir.exists()) {
			File appFolder = new File(imagePath + "/" + dbUtils.getAppName());
			appFolder.mkdir();
			dir.mkdir();
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(message.getAttachmentUrl()));
		// The notification title is the text after the last "/" in the attachment URL.
		request.setTitle(message.getAttachmentUrl().substring(message.getAttachmentUrl().lastIndexOf("/")+1));
		request.allowScanningByMediaScanner();
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);
		// The file is saved as the message id plus ".jpg" in the saved-images folder of public
		// external storage, whatever the URL's own extension.
		request.setDestinationInExternalPublicDir("/" + dbUtils.getAppName() + "/" + dbUtils.getApplicationContext().getResources().getString(R.string.pm_saved_images), message.getId() + ".jpg");
		final int totalSize = message.getAttachmentSize();
		final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// With no DownloadManager service, nothing is queued and the listener is never called.
		if (downloadManager != null) {
			final long downloadId = downloadManager.enqueue(request);
			// Polls the download manager and reports progress until the download succeeds, fails or
			// is removed (cancelled); only a success is reported as complete
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean downloading = true;
					// Starts as FAILED, so if the row is already gone on the first query, no
					// completion is reported.
					int status = DownloadManager.STATUS_FAILED;
					while (downloading) {
						DownloadManager.Query q = new DownloadManager.Query();
						q.setFilterById(downloadId);
						Cursor cursor = downloadManager.query(q);
						// No row means the download was removed or cancelled, which ends the
						// polling.
						if (!cursor.moveToFirst()) {
							cursor.close();
							break;
						}
						int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
							downloading = false;
						}
						// Percent comes from the declared attachment size. For example, 512 of
						// 2048 bytes gives 512*100/2048 = 25.
						int downloadProgress = bytesDownloaded * 100 / totalSize;
						if (null != listener) {
							listener.onDownloadProgress(id, downloadProgress);
						}
						cursor.close();
					}
					if (null != listener && status == DownloadManager.STATUS_SUCCESSFUL) {
						listener.onDownloadComplete(id);
					}
				}}).start();
		}
	}

	public static void hideKeyboard(Context context, View view) {
		// A null view is ignored, because its window token is needed to hide the keyboard.
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputManager != null) inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = null;
		if (connectivityManager != null) ni = connectivityManager.getActiveNetworkInfo();
		// Counts a network that is still connecting as available. With no connectivity service or
		// no active network, the result is false.
		return ni != null && ni.isConnectedOrConnecting();
	}

	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			// Matches by fully qualified class name against every running service the system
			// reports.
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static float getFileSizeMb(String path) {
		File file = new File(path);
		// Bytes divided by 1024*1024. For example, 3145728 bytes gives 3.0. A missing file has
		// length 0, so it gives 0.
		return file.length() / (1024f * 1024);
	}

	public static int getScreenWidth(Context context) {
		// The context must be an Activity, or the cast throws ClassCastException.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity) context).getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		return displaymetrics.heightPixels;
	}

	public static String getMimeType(String url) {
		String mimeType;
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.parse(url).toString());
		// Looks up the type from the URL's extension first. The fallbacks below are used only when
		// that lookup finds nothing.
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		if (mimeType == null || mimeType.isEmpty()) {
			mimeType = "image/*";
			String url_lower = url.toLowerCase();
			if (url_lower.contains(".jpg")) {
				mimeType = "image/jpeg";
			} else if (url_lower.contains("mp4")) {
				mimeType = "video/mp4";
			} else if (url_lower.contains("mp3")) {
				mimeType = "audio/mpeg";
			}
		}
		return mimeType;
	}

	public static void hideCurrentKeyboard(Context context) {
		// The context must be an Activity. With no focused view, nothing happens.
		Activity activity = (Activity) context;
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	public static void toggleKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Shows the keyboard if it is hidden and hides it if it is shown.
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	public static Typeface getIconFont(Context context) {
		// Builds a new Typeface from assets on every call, so callers that need it often should
		// keep the result.
		return Typeface.createFromAsset(context.getAssets(), "fontIcons/fontawesome-webfont.ttf");
	}
}
