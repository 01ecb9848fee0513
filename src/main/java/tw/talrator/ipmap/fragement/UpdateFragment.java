/*
 * Checks a remote JSON list for new data packages, downloads and verifies any that changed, unzips
 * them into app storage, then hands control to the host activity. onCreate starts a background
 * HandlerThread and sends it one message, so processUpdate runs off the main thread. Every view
 * change is posted back through mainHandler. Each package download runs on OkHttp's callback
 * threads, and one CountDownLatch per package lets the update thread wait for all of them before
 * updateEnd. SharedPreferences stores the md5 of the last installed package per key, which is how
 * unchanged packages are skipped.
 */
package tw.talrator.ipmap.fragement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.talrator.ipmap.Logger;
import tw.talrator.ipmap.MainActivity;
import tw.talrator.ipmap.R;

public class UpdateFragment extends Fragment {
    /**
     * Serves as the JSON key naming the package, and also as the SharedPreferences key under which
     * its installed md5 is kept.
     */
    private static final String CORONA = "corona";

    private static final String UPDATE_DEV_URL = "https://updates.example/mat/updateinfo.json";
    private static final String UPDATE_URL = "https://updates.example/mat/updateinfo.json";
    /**
     * Only JSON keys in this list are acted on; any other key in the update info is ignored.
     */
    private static final List<String> UPDATE_LIST = Collections.singletonList(CORONA);

    /**
     * Relative to getFilesDir(); the unzipped package lives here and is wiped before each new
     * extraction.
     */
    private static final String OTA_PATH = "coronaResources/IpMapOTA";
    private Handler mainHandler;
    /**
     * Kept as a field so onDestroy can quit its looper.
     */
    private HandlerThread handlerThread;
    private ProgressBar progressBar;
    private TextView msgTxt;
    private ConcurrentHashMap<Long, String> updateMap = new ConcurrentHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to the main looper so posted runnables can touch views, which background threads
        // may not do.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMain(msg);
            }
        };
        handlerThread = new HandlerThread("UpdateThread");
        handlerThread.start();

        Handler handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processUpdate(msg);
            }
        };
        // The message content is ignored; it only triggers one processUpdate call on the
        // background looper.
        handler.sendEmptyMessage(0);
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still has children; a
     * plain file skips the loop and is deleted directly.
     */
    public static void clearDir(File dir) {
        if (dir.isDirectory()) {
            for (File entry : dir.listFiles()) {
                clearDir(entry);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }

    /**
     * Runs on the UpdateThread looper and blocks it until every package download has finished or
     * failed. Every path, including a non-200 reply or an exception, ends in updateEnd, so the
     * activity always moves on.
     */
    public void processUpdate(Message msg) {
        // Short timeouts keep a dead server from holding the update screen for long; the same
        // client serves the info request and the package downloads.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(UPDATE_URL).build();
        mainHandler.post(() -> {
            msgTxt.setText("Check Update");
        });
        // Expected body shape: an array of objects, each mapping a key to an object with "url" and
        // "md5", e.g. [{"corona": {"url": ".../pkg.zip", "md5": "ab12..."}}].
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.code() == 200) {
                // Throws if the fragment is no longer attached; the outer catch then logs it and
                // updateEnd still runs.
                SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("UPDATE_INFO", Activity.MODE_PRIVATE);
                if (response.body() != null) {
                    ArrayList<CountDownLatch> countDownLatches = new ArrayList<>();
                    // Shared across callback threads, hence atomics: total expected bytes, bytes
                    // received so far, and the time of the last progress post.
                    AtomicLong dlTotal = new AtomicLong(0);
                    AtomicLong dlNow = new AtomicLong(0);
                    AtomicLong lastProgressTime = new AtomicLong(0);
                    JSONArray jsonArray = new JSONArray(response.body().string());
                    // If the extracted folder is gone, the stored hash is dropped, so the package
                    // is fetched again even when the server hash has not changed.
                    if (getContext() != null && !(new File(getContext().getFilesDir(), OTA_PATH).exists())) {
                        sharedPreferences.edit().remove(CORONA).apply();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Iterator<String> keys = jsonObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (UPDATE_LIST.indexOf(key) == -1) {
                                continue;
                            }
                            // One latch per listed key; each is counted down exactly once, either
                            // here on a skip, in onFailure, or in the onResponse finally block.
                            CountDownLatch countDownLatch = new CountDownLatch(1);
                            countDownLatches.add(countDownLatch);
                            JSONObject updateData = jsonObject.getJSONObject(key);
                            // Lowercased so it compares equal to the lowercase hex digest built
                            // after download, whatever case the server uses.
                            String md5 = updateData.has("md5") ? updateData.getString("md5").toLowerCase() : "";
                            // A package is skipped when it has no url or when its md5 matches the
                            // hash saved after the last successful install.
                            if (!updateData.has("url") || md5.equals(sharedPreferences.getString(key, "md5"))) {
                                countDownLatch.countDown();
                                response.close();
                                continue;
                            }
                            mainHandler.post(() -> {
                                progressBar.setVisibility(View.VISIBLE);
                                msgTxt.setText("Data updating...");
                            });
                            String url = updateData.getString("url");
                            Uri uri = Uri.parse(url);
                            final Request packageRequest = new Request.Builder()
                                    .url(url)
                                    .build();
                            final Call call = httpClient.newCall(packageRequest);
                            // The download runs asynchronously, so this loop continues to the next
                            // key while bytes are still arriving.
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, IOException e) {
                                    countDownLatch.countDown();
                                }

                                @Override
                                public void onResponse(Call call, Response dlResponse) throws IOException {
                                    try {
                                        if (getContext() != null) {
                                            MessageDigest digest = null;
                                            try {
                                                // If MD5 is unavailable the file is still written,
                                                // but with no digest nothing is extracted or
                                                // recorded.
                                                digest = MessageDigest.getInstance("md5");
                                            } catch (NoSuchAlgorithmException e) {
                                                Logger.e(e.getMessage());
                                            }
                                            File otaCacheDir = new File(getContext().getCacheDir(), "ota");
                                            if (otaCacheDir.mkdirs() || otaCacheDir.isDirectory()) {
                                                // The download is cached under the URL's last path
                                                // segment, e.g. ".../pkg.zip" becomes
                                                // cache/ota/pkg.zip.
                                                File inputFile = new File(otaCacheDir, uri.getLastPathSegment());
                                                byte[] bytes = new byte[4096];
                                                if (dlResponse.isSuccessful() && dlResponse.body() != null) {
                                                    //noinspection ConstantConditions
                                                    dlTotal.addAndGet(dlResponse.body().contentLength());
                                                    progressBar.setMax(100);
                                                    try (
                                                            InputStream in = dlResponse.body().byteStream();
                                                            FileOutputStream out = new FileOutputStream(inputFile);
                                                    ) {
                                                        int len;
                                                        while (-1 != (len = in.read(bytes, 0, bytes.length))) {
                                                            out.write(bytes, 0, len);
                                                            if (digest != null) {
                                                                digest.update(bytes, 0, len);
                                                            }
                                                            dlNow.addAndGet(len);
                                                            // Progress is posted at most about once every 100 ms
                                                            // to avoid flooding the main thread.
                                                            if (System.currentTimeMillis() - lastProgressTime.get() > 100) {
                                                                lastProgressTime.set(System.currentTimeMillis());
                                                                mainHandler.post(() -> {
                                                                    progressBar.setIndeterminate(false);
                                                                    // Percentage of all bytes so far: 2048 of 8192 bytes
                                                                    // gives 0.25 * 100 = 25.
                                                                    progressBar.setProgress((int) (((double) dlNow.get()) / dlTotal.get() * 100));
                                                                });
                                                            }
                                                        }
                                                    }
                                                }
                                                if (digest != null) {
                                                    StringBuilder sb = new StringBuilder();
                                                    for (byte b : digest.digest()) {
                                                        // Formats each byte as two lowercase hex digits,
                                                        // with negative bytes shown unsigned (-1 becomes
                                                        // "ff"), so a 16-byte MD5 becomes the usual
                                                        // 32-character string.
                                                        sb.append(String.format("%02x", b));
                                                    }
                                                    // Extraction happens only on a hash match; on a
                                                    // mismatch the downloaded file is deleted and no
                                                    // hash is stored, so the next run tries again.
                                                    if (sb.toString().equals(md5)) {
                                                        File dir = new File(getContext().getFilesDir(), OTA_PATH);
                                                        if (dir.exists()) {
                                                            // The old contents are removed first so files
                                                            // dropped from the new package do not linger.
                                                            clearDir(dir);
                                                        }
                                                        if (dir.mkdirs() || dir.isDirectory()) {
                                                            try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(inputFile))) {
                                                                ZipEntry entry;
                                                                while ((entry = zipIn.getNextEntry()) != null) {
                                                                    File outputFile = new File(dir, entry.getName());
                                                                    // Stop on entries that would land outside the target directory
                                                                    if (!outputFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                                                        break;
                                                                    }
                                                                    if (entry.isDirectory()) {
                                                                        if (!outputFile.isDirectory() && !outputFile.mkdirs()) {
                                                                            Logger.d("Mkdir Fail");
                                                                        }
                                                                        continue;
                                                                    }
                                                                    // A package may list files without entries for their folders.
                                                                    //noinspection ResultOfMethodCallIgnored
                                                                    outputFile.getParentFile().mkdirs();
                                                                    // Opened with append false, so an existing file is
                                                                    // overwritten; reading stops at the end of the
                                                                    // current entry, and the shared buffer is reused.
                                                                    try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile, false)) {
                                                                        int len;
                                                                        while ((len = zipIn.read(bytes)) != -1) {
                                                                            fileOutputStream.write(bytes, 0, len);
                                                                        }
                                                                        zipIn.closeEntry();
                                                                    }
                                                                }
                                                                // The cached zip is only needed until extraction
                                                                // finishes.
                                                                if (!inputFile.delete()) {
                                                                    Logger.d("Delete Fail");
                                                                }
                                                                // The hash is saved only after the whole archive is
                                                                // read, so a failed extraction leaves no saved hash
                                                                // and the package is downloaded again next time.
                                                                sharedPreferences.edit().putString(key, md5).apply();
                                                            }
                                                        }
                                                    } else {
                                                        if (!inputFile.delete()) {
                                                            Logger.d("Delete Fail");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        // Runs on every outcome of the callback, including
                                        // exceptions, so the waiting update thread is always
                                        // released and the response's connection freed.
                                        countDownLatch.countDown();
                                        dlResponse.close();
                                    }
                                }
                            });
                            response.close();
                        }
                    }
                    // Blocks the update thread until every download callback has finished, so
                    // updateEnd cannot start before the data is in place.
                    for (CountDownLatch countDownLatch : countDownLatches) {
                        countDownLatch.await();
                    }
                    mainHandler.post(() -> {
                        // Fills the bar whether or not anything was downloaded.
                        progressBar.setProgress(progressBar.getMax());
                    });
                    Logger.d("Update End");
                }
            }
        } catch (Exception e) {
            // Any failure, whether network, JSON or file, lands here and is only logged; the
            // update is treated as over.
            Logger.d("Error:%s", e.getMessage());
        }
        updateEnd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view references set here are what the background runnables later update.
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        msgTxt = view.findViewById(R.id.msgTxt);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the background looper and drops pending messages; a processUpdate already running
        // is not interrupted.
        handlerThread.quit();
    }

    /**
     * Runnables posted to mainHandler run directly and do not reach this method; only plain
     * messages sent to it would.
     */
    public void processMain(Message msg) {

    }

    private void updateEnd() {
        // Only a MainActivity host is told to continue; under any other host the fragment just
        // stops after the update.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).startCorona();
        }
    }
}
