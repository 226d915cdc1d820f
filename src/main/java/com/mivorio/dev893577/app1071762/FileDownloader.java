/*
 * Handles queued download requests one at a time on the IntentService worker thread, reading the
 * source URI, destination path, MIME constraints and overwrite flag from intent extras.
 * downloadFile resolves the target file, holds a Wi-Fi lock, and hands the transfer to
 * DownloadHelper with a ProgressBroadcaster that turns progress callbacks into local broadcasts.
 * Downloading, progress, error, cancelled and downloaded states go out as local broadcasts that
 * carry the request's extras plus FROM_URI. Cancel requests arrive through onStartCommand on the
 * main thread and reach the worker through volatile flags on the service and on the current
 * progress listener.
 */
package com.mivorio.dev893577.app1071762;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Obtained in onCreate; every broadcast helper sends through it.
	 */
	LocalBroadcastManager broadcastManager;	
	
	/**
	 * Written on the main thread by a cancel or by onDestroy, and read by the worker after
	 * downloadFile returns; nothing here resets it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * The request being handled, kept so onStartCommand can match a cancel against it.
	 */
	private volatile String downloadUrl;
	/**
	 * Taken from the request's TIMESTAMP extra, or 0 when absent; onStartCommand compares it with
	 * the cancel's timestamp.
	 */
	private volatile long timestamp;
	
	/**
	 * Replaced for each download, so a cancel reaches only the transfer in progress.
	 */
	volatile ProgressBroadcaster progressListener;
	
	/**
	 * One instance per download, holding that download's URI and a copy of the request intent; as
	 * an inner class it sends progress through the service's broadcastProgress.
	 */
	final class ProgressBroadcaster implements DownloadHelper.ProgressCallback {
		private String sourceUri;
		private long totalBytes;
		private Intent originalIntent;
		
		/**
		 * Set from the main thread by a cancel or onDestroy.
		 */
		volatile boolean cancelled;
		
		ProgressBroadcaster(String sourceUri, Intent originalIntent) {
			this.sourceUri = sourceUri;
			this.originalIntent = originalIntent;
		}
		
		@Override
		final public int getChunkSize() {
			// Five percent of the total, with a floor of 2,097,152 bytes: a total of 100,000,000
			// gives 5,000,000, while 10,000,000 gives 500,000 and so takes the floor. Before
			// setTotalBytes is called the total is 0, so the floor applies.
			return Math.max((int)((double)this.totalBytes * 0.05d), 2048 * 1024);
		}
		
		@Override
		final public boolean onProgress(long bytesDownloaded) {
			// After a cancel no more progress is broadcast, and the flag is returned so the caller
			// can see the cancel.
			if (!this.cancelled) {
				FileDownloader.this.broadcastProgress(this.sourceUri, bytesDownloaded, this.totalBytes, this.originalIntent);	
			}
			
			return this.cancelled;
		}
		
		@Override
		final public void setTotalBytes(long bytesTotal) {
			this.totalBytes = bytesTotal;
		}		
	}	

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the destination file, or null when an argument is null or the transfer throws an
	 * IOException, in which case an error has already been broadcast.
	 */
	private File downloadFile(String sourceUri, String destinationFilePath, String requiredMimeType,
			Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
		File result = null;
		if (sourceUri != null && destinationFilePath != null) {
			File destinationFile = new File(destinationFilePath);
			// For a directory the name is guessed from the URL, so a URL ending in /b.jpg is saved
			// as b.jpg inside it.
			if (destinationFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(sourceUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				destinationFile = new File(destinationFile, fileName);
			}
			// An existing file is kept without any network access and is still reported as
			// downloaded.
			if (!overwriteExisting && destinationFile.exists()) {
				result = destinationFile;
			} else {
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				try {
					if (wifiLock != null) {
						// Without reference counting, one release frees the lock however many
						// times it was acquired.
						wifiLock.setReferenceCounted(false);
						try {
							// If acquiring fails, the exception is logged and the download
							// proceeds without the lock.
							wifiLock.acquire();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}

					String destinationFileFullPath = destinationFile.getAbsolutePath();

					broadcastDownloading(sourceUri, destinationFileFullPath, originalIntent);
					// Assigned before the transfer starts so that a cancel arriving during it can
					// reach this listener; the intent is copied for its progress broadcasts.
					this.progressListener = new ProgressBroadcaster(sourceUri, new Intent(originalIntent));
					DownloadHelper.download(sourceUri, destinationFile, requiredMimeType, unacceptableMimeTypes,
                            this.progressListener);
					// Reached only when the download call returns without throwing.
					result = destinationFile;
				} catch (IOException e) {
					e.printStackTrace();
					// result stays null, so onHandleIntent sends no downloaded broadcast after
					// this error.
					broadcastError(sourceUri, e.getMessage(), originalIntent);
				} finally {
					// Releases the lock after both success and failure.
					if (wifiLock != null && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void broadcastCancelled(String sourceUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			// The request's extras are copied first, so the keys added below replace any
			// same-named extra from the request; the other helpers follow the same order.
			intent.putExtras(originalIntent);
		}
			
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI", sourceUri);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String sourceUri, String destinationFilePath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
			
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI", sourceUri);
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.TO_PATH", destinationFilePath);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String sourceUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
			
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI", sourceUri);
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.ERROR_MESSAGE", errorMessage);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastFinished(String sourceUri, String savedFilePath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}

		intent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI", sourceUri);
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.TO_PATH", savedFilePath);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String sourceUri, long bytesDownloaded, long bytesTotal, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev893577.app1071762.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}
						
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI", sourceUri);
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.PROGRESS_BYTES", bytesDownloaded);
		intent.putExtra("com.mivorio.dev893577.app1071762.extra.TOTAL_BYTES", bytesTotal);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Setting both flags lets the current listener stop broadcasting and report the cancel to
		// its caller.
		this.cancelled = true;
		if (this.progressListener != null) {
			this.progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onStartCommand has acted on a CANCEL already; the copy it queues here has nothing to fetch.
		if ("com.mivorio.dev893577.app1071762.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Kept in fields so onStartCommand, on the main thread, can match cancels against this
		// request.
		this.downloadUrl = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI");
		this.timestamp = intent.getLongExtra("com.mivorio.dev893577.app1071762.extra.TIMESTAMP", 0);
		String destinationPath = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.TO_PATH");
		String requiredMimeType = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev893577.app1071762.extra.UNACCEPTABLE_MIME_TYPES");
		// Existing files are overwritten unless the request says otherwise.
		boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev893577.app1071762.extra.OVERWRITE", true);

		if (this.downloadUrl == null || destinationPath == null) {
			// The broadcast may carry a null FROM_URI when the URI itself is missing.
			broadcastError(this.downloadUrl, getString(R.string.error_invalid_parameters), intent);
		} else {
			File downloadedFile = downloadFile(this.downloadUrl, destinationPath, requiredMimeType, unacceptableMimeTypes, overwriteExisting, intent);
			// Checked before the result, so a cancelled request is reported as cancelled even if a
			// file came back.
			if (this.cancelled) {
				broadcastCancelled(this.downloadUrl, intent);
			} else {
				// Null means an error was already broadcast, or an argument was null.
				if (downloadedFile != null) {
					broadcastFinished(this.downloadUrl, downloadedFile.getAbsolutePath(), intent);
				}
			}
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is busy with a download.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev893577.app1071762.FileDownloader.action.CANCEL")) {
				String cancelUri = intent.getStringExtra("com.mivorio.dev893577.app1071762.extra.FROM_URI");
	            long cancelTimestamp = intent.getLongExtra("com.mivorio.dev893577.app1071762.extra.TIMESTAMP", 0);
	            boolean validCancelRequest = true;
	            // A cancel older than the current request is ignored: a cancel stamped 100 against
	            // a request stamped 200 is invalid, and when either stamp is 0 the cancel stays
	            // valid.
	            if (cancelTimestamp != 0) {
					if (this.timestamp != 0) {
						if (cancelTimestamp < this.timestamp) {
							validCancelRequest = false;
						} 
					}
				}
				// A cancel with no URI stops whatever is running. An empty URI is
				// ignored, and any other must equal the current URL.
				if (cancelUri == null || ((cancelUri.length() > 0 
						&& cancelUri.equals(this.downloadUrl) && validCancelRequest))) {
					this.cancelled = true;
					if (this.progressListener != null) {
						this.progressListener.cancelled = true;
					}
					// onHandleIntent may broadcast cancelled again once the interrupted download
					// returns.
					broadcastCancelled(this.downloadUrl, intent);
					// Stops the service; its onDestroy sets the same flags.
					stopSelf();
				}
			}
		}
		// The superclass queues every intent, a CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
