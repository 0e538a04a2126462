/*
 * Extracts a zip archive into its own folder on an AsyncTask, posting a percentage to a progress
 * bar and label. When every entry is done it deletes the archive; on success it then logs an
 * analytics event and refreshes a DownloadActivity. unzipEntry writes one entry.
 * checkInsideDirectory first confirms that the entry's canonical path lies under the destination,
 * and missing parent directories are created.
 */
package com.beldario.appid1022.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1022.activities.DownloadActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {

	static final String LOG_TAG = "UnZipHelper";

	/**
	 * Returns at once; extraction runs in the background and the progress and result callbacks run
	 * on the UI thread.
	 */
	public void unzipFile(final Activity activity, final File zipFile, final ProgressBar progressBar, final TextView textProgress){



		AsyncTask<File, Integer, Integer> asyncTask = new AsyncTask<File, Integer, Integer>() {
			@Override
			protected Integer doInBackground(File... zipFiles) {
				
				Log.d(LOG_TAG, "Start unzip");
				
				try {
					ZipFile zipFile = new ZipFile(zipFiles[0]);
					int sizeOfZipEntries = zipFile.size();

					int i = 0;
					Enumeration<? extends ZipEntry> entries = zipFile.entries();

					while (entries.hasMoreElements()) {
						unzipEntry(zipFile, entries.nextElement(), zipFiles[0].getParent());
						// Progress rises by the integer 100 divided by the entry count, e.g. 4
						// entries report 25, 50, 75, 100.
						publishProgress(i += (100 / sizeOfZipEntries));
					}
					zipFile.close();
					
				} catch (IOException e) {
					Log.d(LOG_TAG, "IOException", e);
					// A null result marks failure; the archive is not deleted and onPostExecute
					// does no follow-up.
					return null;
				} catch (Exception e) {
					Log.d(LOG_TAG, "Exception", e);
					return null;
				}
				
				// Reached only after every entry has been extracted without an exception.
				zipFiles[0].delete();
				
				return 1;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {
				if(progressBar!=null && textProgress!=null) {
					progressBar.setProgress(progress[0]);
					textProgress.setText(progress[0]+"%");
				}
			}

			@Override
			protected void onPostExecute(Integer isSuccess) {
				
				Log.d(LOG_TAG, "Finished unzip");
				
				// A failed run stops here, so the event and the refresh happen only on success.
				if(isSuccess==null) return;

				Map<String, String> params = new HashMap<>();
                params.put("vector", "unzip through activity finished");

                FlurryUtil.logEvent("map", params);
				
				if (activity instanceof DownloadActivity){
					((DownloadActivity) activity).updateDownloadToolbar();
					((DownloadActivity) activity).updateState(((DownloadActivity) activity).getCurrentState());
					((DownloadActivity) activity).refreshViews();
				}
			}
		};
		
		// From Honeycomb on, execute runs tasks one at a time, so the thread pool lets this run
		// alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipFile);
		else asyncTask.execute(zipFile);

	}
	
	/**
	 * Unzips a single zip entry into the given directory. Automatically creates sub-directories.
	 * 
	 * @param zipFile a ZipFile object.
	 * @param zipEntry a zip entry in the archive.
	 * @param destinationDirectory the directory to unzip to.
	 * 
	 * @throws IOException if an I/O error has occurred
	 */
	public static void unzipEntry(ZipFile zipFile, ZipEntry zipEntry, String destinationDirectory) throws IOException {
		
		if (zipEntry.isDirectory()) {

			File fileToCreate = new File(destinationDirectory, zipEntry.getName());
			// Checked before anything is created, so an entry such as "../x" throws an IOException
			// and stops the whole extraction.
			checkInsideDirectory(fileToCreate, destinationDirectory);

			if (!fileToCreate.exists()) {
				createDir(fileToCreate);
			}

		} else {

			File fileToCreate = new File(destinationDirectory, zipEntry.getName());
			checkInsideDirectory(fileToCreate, destinationDirectory);

			if (!fileToCreate.getParentFile().exists()) {
				createDir(fileToCreate.getParentFile());
			}
			
			BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileToCreate));
			
			try {
				// The finally block closes both streams even if the copy throws.
				IOUtils.copy(inputStream, outputStream);
			} finally {
				outputStream.close();
				inputStream.close();
			}
		}
	}

	/**
	 * Rejects entries whose path escapes the destination directory.
	 */
	public static void checkInsideDirectory(File file, String destinationDirectory) throws IOException {
		// The trailing separator keeps a sibling such as "/data/out2" from passing as inside
		// "/data/out".
		String destinationPath = new File(destinationDirectory).getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(destinationPath)) {
			throw new IOException("Zip entry outside of target dir: " + file);
		}
	}

	/**
	 * Creates the given directory.
	 * 
	 * @param directory the directory to create.
	 */
	private static void createDir(File directory) {
		
		// mkdirs returns false when it creates nothing; the RuntimeException raised then is caught
		// by the task's generic catch.
		if (!directory.mkdirs()) {
			throw new RuntimeException("Can not create dir " + directory);
		}
		
	}
}
