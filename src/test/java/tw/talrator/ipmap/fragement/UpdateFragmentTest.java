/*
 * Runs UpdateFragment against an UpdateServer that serves the files of a TemporaryFolder. publish
 * writes a zip and an updateinfo.json that lists its URL and md5, and each new Host then runs one
 * update check. The tests read back the unpacked main.lua, the md5 kept in the UPDATE_INFO
 * preferences and the paths the server was asked for. Each Host is made while the server is open,
 * because its start is what runs the check.
 */
package tw.talrator.ipmap.fragement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import example.updates.UpdateServer;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tw.talrator.ipmap.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        Host.closeAll();
    }

    /**
     * Puts a package holding Corona/main.lua and Corona/img/logo.png (with no entry for its folder)
     * on the server and lists it with the given md5, or its own.
     */
    private String publish(String zipName, String script, String md5) throws Exception {
        // newFile fails if the name is already taken in the folder, so a second package in the
        // same test needs a new name, such as b.zip.
        File zip = served.newFile(zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Corona/"));
            out.putNextEntry(new ZipEntry("Corona/main.lua"));
            out.write(script.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Corona/img/logo.png"));
        }
        // Signum 1 makes BigInteger read the digest as unsigned, and %032x keeps leading zeros: a
        // digest starting with byte 0x0f gives "0f..." and not 31 digits.
        String real = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath()))));
        // A null md5 lists the real digest; any other value is listed as given, so the client sees
        // a mismatch.
        String json = "[{\"corona\":{\"url\":\"https://updates.example/mat/" + zipName + "\",\"md5\":\"" + (md5 == null ? real : md5) + "\"}}]";
        // The list is rewritten on each call, so it names only the latest package.
        Files.write(new File(served.getRoot(), "updateinfo.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        return real;
    }

    private String script() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "coronaResources/IpMapOTA/Corona/main.lua").toPath()), StandardCharsets.UTF_8);
    }

    private String storedMd5() {
        return app.getSharedPreferences("UPDATE_INFO", Context.MODE_PRIVATE).getString("corona", null);
    }

    @Test
    public void changedPackageIsUnpackedOnceAndAgainWhenItsFilesAreGone() throws Exception {
        String md5 = publish("a.zip", "print('a')", null);
        try (UpdateServer server = new UpdateServer(served.getRoot())) {
            Host host = new Host();
            host.awaitCorona();
            // After a first download and unpack, the update screen shows this message and not
            // "Check Update".
            assertEquals("Data updating...", host.updateMessage());
            assertEquals("print('a')", script());
            assertEquals(md5, storedMd5());

            // Cleared so that the list holds only what the next start asks for.
            server.requests.clear();
            new Host().awaitCorona();
            // With the same md5 stored and the files still in place, a start fetches the list but
            // not the zip.
            assertEquals(Collections.singletonList("/mat/updateinfo.json"), server.requests);

            // Removing the unpacked files while the md5 stays stored makes the next start download
            // and unpack a.zip again.
            UpdateFragment.clearDir(new File(app.getFilesDir(), "coronaResources/IpMapOTA"));
            server.requests.clear();
            new Host().awaitCorona();
            assertEquals(Arrays.asList("/mat/updateinfo.json", "/mat/a.zip"), server.requests);
            assertEquals("print('a')", script());
        }
    }

    @Test
    public void badChecksumDropsTheDownloadAndKeepsTheOldSet() throws Exception {
        String md5 = publish("a.zip", "print('a')", null);
        try (UpdateServer server = new UpdateServer(served.getRoot())) {
            new Host().awaitCorona();
            publish("b.zip", "print('b')", "0123456789abcdef0123456789abcdef");
            new Host().awaitCorona();
            // b.zip is still fetched; only its digest, once downloaded, gets it rejected.
            assertEquals(Arrays.asList("/mat/updateinfo.json", "/mat/a.zip", "/mat/updateinfo.json", "/mat/b.zip"), server.requests);
            // The files from a.zip stay in place, and the stored md5 is not moved to the rejected
            // package.
            assertEquals("print('a')", script());
            assertEquals(md5, storedMd5());
            // Nor is the rejected file left under the cache's ota folder.
            assertFalse(new File(app.getCacheDir(), "ota/b.zip").exists());
        }
    }
}
