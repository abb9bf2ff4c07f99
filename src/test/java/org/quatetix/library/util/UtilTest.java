/*
 * Checks the static helpers of the util package under Robolectric. FileUtil is tested writing
 * bytes into new directories, copying an asset, refusing a path under a file and deleting trees.
 * ManifestUtil is tested reading application meta-data, and PermissionUtil requiring every
 * permission it is given. StringUtil is tested on its e-mail check and its size, count and
 * relative-time formatting. The tests work in the application's own files directory and package
 * manager.
 */
package org.quatetix.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileUtilWritesCopiesAndDeletesTrees() throws Exception {
        File root = new File(app.getFilesDir(), "tree");
        // bytes2File creates the missing a/b directories and returns the path it wrote, which the
        // next line reads back.
        String path = FileUtil.bytes2File("abc".getBytes(), new File(root, "a/b/c.txt").getPath());
        assertEquals("abc", new String(Files.readAllBytes(new File(path).toPath())));

        File db = new File(root, "copy.db");
        // Copies the sample.db asset to a plain file; the check only looks at the known text the
        // asset begins with.
        FileUtil.copyAssetsDbFile(app, "sample.db", db.getPath());
        assertTrue(new String(Files.readAllBytes(db.toPath())).startsWith("SQLite stand-in bytes"));
        // db is a regular file, so nothing can be created beneath it; bytes2File is expected to
        // return null rather than throw.
        assertNull(FileUtil.bytes2File("abc".getBytes(), new File(db, "under-a-file.txt").getPath()));

        // DeleteFolder returns false for a path that does not exist, and true after removing a
        // tree with nested directories and files.
        assertFalse(FileUtil.DeleteFolder(new File(root, "missing").getPath()));
        assertTrue(FileUtil.DeleteFolder(root.getPath()));
        assertFalse(root.exists());
        // Null bytes give null even though the path was writable before.
        assertNull(FileUtil.bytes2File(null, path));
    }

    @Test
    public void manifestUtilReadsMetaData() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Adds a meta-data Bundle with an int and reinstalls the package through the shadow, so
        // the lookup below sees it; the int 42 comes back as the string "42".
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("CHANNEL", 42);
        shadowOf(app.getPackageManager()).installPackage(info);

        assertEquals("42", ManifestUtil.getMetaValue(app, app.getPackageName(), "CHANNEL"));
        assertNull(ManifestUtil.getMetaValue(app, app.getPackageName(), "NONE"));
        // Both an unknown key and an unknown package name yield null rather than an exception.
        assertNull(ManifestUtil.getMetaValue(app, "no.such.package", "CHANNEL"));
    }

    @Test
    public void permissionUtilChecksEveryPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);

        assertTrue(PermissionUtil.hasPermission(app, Manifest.permission.INTERNET));
        // INTERNET alone passes, but adding the denied CAMERA makes the whole check false, since
        // every permission must be granted.
        assertFalse(PermissionUtil.hasPermission(app, Manifest.permission.INTERNET, Manifest.permission.CAMERA));
    }

    @Test
    public void stringUtilFormats() {
        assertTrue(StringUtil.isEmail("a.b+c@mail.example.com"));
        assertFalse(StringUtil.isEmail("a@b"));

        // 512 stays in bytes, and 2047 is just under 2048, so it shows as a whole 1K with no
        // decimals. 1572864 is 1.5 × 1048576, which shows as "1.50M". A string that is not a
        // number yields "".
        assertEquals("512B", StringUtil.formatReadableSize(512));
        assertEquals("1K", StringUtil.formatReadableSize(2047));
        assertEquals("1.50M", StringUtil.formatReadableSize(1572864));
        assertEquals("", StringUtil.formatReadableSize("12x"));

        // 9999 is printed as is; larger counts show a leading whole number, 2 for both 25000 and
        // 250000000, followed by the expected unit character and a plus sign.
        assertEquals("9999", StringUtil.formatReadableCount(9999));
        assertEquals("2\u4e07+", StringUtil.formatReadableCount(25000));
        assertEquals("2\u4ebf+", StringUtil.formatReadableCount(250000000L));

        long now = System.currentTimeMillis() / 1000;
        // A time one minute ahead of now is expected to give the same text as a just-passed time,
        // and null gives "".
        assertEquals("刚刚", StringUtil.formatTimeCompareSec(now + 60));
        assertEquals("", StringUtil.formatTimeCompareSec(null));
    }
}
