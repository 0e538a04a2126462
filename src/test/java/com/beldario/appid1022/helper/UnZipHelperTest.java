/*
 * Runs UnZipHelper on real zip files written into the app's mobotex folder. The AsyncTask executor
 * is replaced so that the work runs inside unzipFile. One test expects the entries to be extracted
 * beside the zip, folders included, and the zip to be deleted afterwards. The other expects an
 * entry whose path climbs above the folder to stop the whole extraction, leaving neither that file
 * nor any later entry, and to keep the zip in place.
 */
package com.beldario.appid1022.helper;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnZipHelperTest {

    private File folder;
    private Activity activity;

    @Before
    public void setUp() {
        // The unzip runs on the caller's thread, so it has finished when unzipFile returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The same folder the zips are written to, so extracted files are looked for relative to
        // it.
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mobotex");
        folder.mkdirs();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void zipIsExtractedBesideItselfThenDeleted() throws IOException {
        // Holds a folder entry, a file inside that folder and a top-level file.
        File zip = zip("moscow.zip", "moscow-gh/", "", "moscow-gh/moscow.map", "MAP", "readme.txt", "hi");

        new UnZipHelper().unzipFile(activity, zip, null, null);
        // Runs whatever the task posted back to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("MAP", read(new File(folder, "moscow-gh/moscow.map")));
        assertEquals("hi", read(new File(folder, "readme.txt")));
        assertFalse(zip.exists());
    }

    @Test
    public void entryOutsideFolderStopsUnzipAndZipStays() throws IOException {
        // The first entry resolves to the folder's parent. after.txt follows it, so the test can
        // tell that extraction stopped rather than just skipping one entry.
        File zip = zip("evil.zip", "../evil.txt", "x", "after.txt", "y");

        new UnZipHelper().unzipFile(activity, zip, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Checked beside the folder, where a path starting with ../ would land.
        assertFalse(new File(folder.getParentFile(), "evil.txt").exists());
        assertFalse(new File(folder, "after.txt").exists());
        assertTrue(zip.exists());
    }

    /** Entries as name/content pairs; a name ending in "/" is a folder. */
    private File zip(String name, String... entries) throws IOException {
        File zip = new File(folder, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Steps by two over name/content pairs. An odd-length array would throw at entries[i +
            // 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                // A folder entry's content is empty, so zero bytes are written for it.
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
