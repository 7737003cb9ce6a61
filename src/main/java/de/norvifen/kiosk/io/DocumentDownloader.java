/*
 * Downloads one document at a time to a temp file in the public Downloads directory and reports
 * its state over the default EventBus. downloadPdf cancels any unfinished transfer, then starts a
 * new one. While bytes arrive it posts RUNNING events with a percentage. When the transfer ends it
 * posts FAILED, or FINISHED with the file path and content type. activeDownload and
 * activeDownloadName are the shared state: the first backs cancelDownloads and isDownloadRunning,
 * and the second decides which completion callback may report.
 */
package de.norvifen.kiosk.io;

import android.content.Context;
import android.os.Environment;

import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import de.greenrobot.event.EventBus;
import de.norvifen.kiosk.event.DocumentDownloadStatusEvent;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import java.io.File;

public class DocumentDownloader {

	private static String TAG = LogUtils.makeLogTag(DocumentDownloader.class);

	private Context ctx;

    Future<File> activeDownload = null;
    private String activeDownloadName = null;

	public DocumentDownloader(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Only the exact type "application/epub+zip" gives "epub"; null or any other type falls back
	 * to "pdf".
	 */
	private String getFileExtension(String contentType) {
		if (contentType != null && contentType.equals("application/epub+zip"))
			return "epub";
		return "pdf";
	}

	public void downloadPdf(String url, final String contentType) {
		cancelDownloads();
		// The millisecond timestamp gives each download its own name, so the check in onCompleted
		// can tell an older download from the current one.
		activeDownloadName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                File.separator + "__temp" + System.currentTimeMillis() + "." + getFileExtension(contentType);
        Log.i(TAG, "Download path "  + activeDownloadName);
		// A download replaced by a newer one reports nothing when it ends.
		final String downloadName = activeDownloadName;
		activeDownload = Ion.with(ctx)
                .load(url)
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
						// An unknown or zero total posts no event, since no percentage can be
						// computed from it.
						if (total > 0) {
							// The multiplication is done in long before the cast; for example 512
							// of 2048 bytes gives 25. The value is clamped in case more bytes
							// arrive than were announced.
							int prog = (int) (downloaded * 100 / total);
							if (prog > 100) {
								prog = 100;
							}
							Log.i(TAG, "download progress: " + prog);
							DocumentDownloadStatusEvent statusEvent = new DocumentDownloadStatusEvent(
									DocumentDownloadStatusEvent.Status.RUNNING);
							statusEvent.setProgress(prog);
							EventBus.getDefault().post(statusEvent);
						}
						else {
							Log.w(TAG, "download progress total 0?");
						}
					}
				}).write(new File(activeDownloadName))
				.setCallback(new FutureCallback<File>() {
					@Override
					public void onCompleted(Exception e, File file) {
						if (!downloadName.equals(activeDownloadName)) {
							return;
						}
						DocumentDownloadStatusEvent statusEvent;
						if (e != null) {
							Log.e(TAG, "download error: ", e);
							statusEvent = new DocumentDownloadStatusEvent(
									DocumentDownloadStatusEvent.Status.FAILED);
						}
						else {
							Log.i(TAG, "download finished ");
							statusEvent = new DocumentDownloadStatusEvent(
									DocumentDownloadStatusEvent.Status.FINISHED);
							statusEvent.setFile(activeDownloadName);
							statusEvent.setContentType(contentType);
						}
						// Cleared before posting, so a subscriber that checks isDownloadRunning()
						// sees false.
						activeDownload = null;
						EventBus.getDefault().post(statusEvent);
					}
				});
	}

    public void cancelDownloads() {
        if (activeDownload != null && !activeDownload.isDone())
            activeDownload.cancel();
    }

	public boolean isDownloadRunning() {
		if (activeDownload != null && !activeDownload.isDone()
                 && !activeDownload.isCancelled())
			return true;
		return false;
	}

}
