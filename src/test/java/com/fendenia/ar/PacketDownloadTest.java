/*
 * Tests of what happens when a packet is tapped on the menu. Each run uses an AppServer that
 * serves files from a chosen directory, and the test sets its base URL in the system property
 * darsyar.server.url before the app makes requests. They cover the confirm question, the download
 * progress and extraction, the server's error toast, cancelling against a JDK HttpServer that
 * stalls mid-body, and the camera permission requested through Dexter. They also show that
 * augmented data can follow on the same PackageDownloader, and how the Downloader resumes its
 * .part file. setUp clears Dexter's static instance so that no permission request carries over
 * from an earlier test.
 */
package com.fendenia.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendenia.ar.app.FileStorage;
import com.fendenia.ar.app.MenuActivity;
import com.fendenia.ar.app.PackageDownloader;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.download.Downloader;
import com.fendenia.ar.io.AssetFiles;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.PacketManager;
import com.fendenia.ar.service.packet.PacketContent;
import com.fendenia.ar.task.ResultCallback;
import com.fendenia.ar.videoplayback.VideoPlayback;
import com.fendenia.server.AppServer;
import com.karumi.dexter.Dexter;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Tapping a packet on the menu: its download and extraction, the server's errors and cancel, the
 * camera permission; the augmented data on the same downloader; the Downloader's resume.
 * Instrumenting Dexter gives its classes the stack map frames they lack.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketDownloadTest {
    private AppServer server;
    private HttpServer slowServer;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Dexter keeps its state in the static field instance; nulling it by reflection keeps one
        // test's permission request from reaching the next.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
    }

    @After
    public void tearDown() {
        // Either server may be null, since the extraction test starts neither and only one test
        // starts slowServer.
        if (server != null)
            server.stop();
        if (slowServer != null)
            slowServer.stop(0);
    }

    private void startServer(File filesDir) throws IOException {
        server = new AppServer(filesDir);
        server.start();
        // The URL is set before startMenu so that the splash and menu requests go to this server.
        System.setProperty("darsyar.server.url", server.getBaseUrl());
    }

    private static MenuActivity startMenu() throws Exception {
        // The splash runs first so the database and the bundled packets are in place before the
        // menu opens.
        ScreensTest.runSplash();
        return Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    private static MaterialDialog tap(MenuActivity menu, int position) {
        ((RecyclerView) menu.findViewById(R.id.packet_list)).getChildAt(position).performClick();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static PacketManager manager(int position) {
        // getPackets is read again on each call, so every waitFor poll sees the packet's current
        // download state.
        return ApiService.getInstance().createPacketManager(ApiService.getInstance().getPackets().get(position));
    }

    @Test
    public void packetDownloadsOnYesThenOpensPlaybackWithCameraPermission() throws Exception {
        startServer(new File("stubs/server-files"));
        MenuActivity menu = startMenu();
        // Packet 1 is not bundled, so tapping it asks before downloading.
        MaterialDialog question = tap(menu, 1);
        assertEquals(menu.getString(R.string.message_download_package_confirm), question.getContentView().getText().toString());
        question.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Both conditions are needed: the files are stored and the progress dialog has been
        // dismissed.
        TestSupport.waitFor(() -> manager(1).isDownloaded() && !progress.isShowing());
        assertEquals(100, progress.getCurrentProgress());
        // After extraction, the packet has three contents.
        assertEquals(3, manager(1).getContentCount());

        // With the camera granted, Dexter lets the tap go on to playback instead of stopping.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent playback = TestSupport.tapThroughDexter(menu, 1);
        assertEquals(VideoPlayback.class.getName(), ScreensTest.screen(playback));
        assertEquals("darsyar6_sciences", playback.getStringExtra("packet_uid"));
    }

    @Test
    public void augmentedDataCanFollowThePacketOnTheSameDownloader() throws Exception {
        startServer(new File("stubs/server-files"));
        // The downloader is built directly for packet 1, so no question is asked.
        PackageDownloader downloader = new PackageDownloader(startMenu(), ApiService.getInstance().getPackets().get(1));
        downloader.downloadPackage();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> manager(1).isDownloaded() && !progress.isShowing());
        boolean[] received = {false};
        // The second download reuses the downloader that just finished; onError stays empty, so a
        // failure shows up as a waitFor timeout.
        downloader.downloadAugmentedPackages(new ResultCallback<Void>() {
            public void onSuccess(Void result) {
                received[0] = true;
            }

            public void onError(Throwable e, String message) { }
        });
        TestSupport.waitFor(() -> received[0]);
        for (PacketContent content : manager(1).getContents())
            assertTrue(manager(1).getContentFile(content).isFile());
    }

    @Test
    public void extractionCreatesFoldersTheArchiveDoesNotList() throws Exception {
        // The archive lists only the file, with no entries for its folders, so unzip has to create
        // sub and sub/inner itself.
        File zip = File.createTempFile("nested", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("sub/inner/a.txt"));
            out.write(1);
        }
        File dir = Files.createTempDirectory("out").toFile();
        AssetFiles.unzip(RuntimeEnvironment.getApplication(), Uri.fromFile(zip).toString(), dir.getPath());
        // A length of 1 means the single written byte arrived in the nested path.
        assertEquals(1, new File(dir, "sub/inner/a.txt").length());
    }

    @Test
    public void bundledPacketAsksNoQuestionAndADenialStaysOnTheMenu() throws Exception {
        server = TestSupport.startServer();
        MenuActivity menu = startMenu();
        // Packet 0 was extracted by the splash, and the camera is not granted, so the tap starts
        // nothing and asks no download question.
        assertNull(TestSupport.tapThroughDexter(menu, 0));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(menu.isFinishing());
    }

    @Test
    public void serverErrorShowsItsMessageAndCancelStopsTheDownload() throws Exception {
        // An empty file directory means the server has nothing to send for packet 2, so the
        // download fails with the unknown-error toast and stores nothing.
        startServer(Files.createTempDirectory("empty").toFile());
        MenuActivity menu = startMenu();
        tap(menu, 2).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog failed = (MaterialDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !failed.isShowing());
        assertEquals(menu.getString(R.string.error_unknown), ShadowToast.getTextOfLatestToast());
        assertFalse(manager(2).isDownloaded());

        // A server that sends 1 KB, then (after the cancel) tries to send 32 MB more.
        CountDownLatch cancelled = new CountDownLatch(1);
        CountDownLatch cut = new CountDownLatch(1);
        // Port 0 takes a free port on the loopback address.
        slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowServer.createContext("/softwares/", exchange -> {
            byte[] block = new byte[1 << 16];
            // The declared length covers the whole 1 KB plus 512 blocks of 64 KB, so the client
            // keeps waiting for the rest after the first kilobyte.
            exchange.sendResponseHeaders(200, 1024 + 512L * block.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(block, 0, 1024);
                // Flushing pushes the first kilobyte to the client, so the .part file starts to
                // grow.
                body.flush();
                // The handler waits, for at most 10 seconds, until the test has pressed cancel.
                cancelled.await(10, TimeUnit.SECONDS);
                for (int i = 0; i < 512; i++)
                    body.write(block);
            } catch (IOException | InterruptedException e) {
                // A write after the client has closed the connection throws, and cut records it;
                // if the client never closes, the writes succeed and the wait on cut times out.
                cut.countDown();
            }
        });
        slowServer.start();
        System.setProperty("darsyar.server.url", "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/");
        TestSupport.reset();
        // Clearing toasts here means the check at the end sees only toasts shown after this second
        // tap.
        ShadowToast.reset();
        tap(menu, 2).getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // While a download runs, its bytes go to a file named after the download with a .part
        // suffix.
        File part = new File(FileStorage.getDownloadDir(menu), "3.zip.part");
        // Waiting for bytes on disk ensures that cancel interrupts a transfer already running.
        TestSupport.waitFor(() -> part.length() > 0);
        // The negative button of the progress dialog is cancel.
        progress.getActionButton(DialogAction.NEGATIVE).performClick();
        cancelled.countDown();
        TestSupport.waitFor(() -> cut.getCount() == 0);
        assertFalse(progress.isShowing());
        // A cancelled download closes its dialog and shows no error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A resumable download, interrupted after its first chunk when asked; returns where that chunk ended. */
    private static long fetch(String url, File target, boolean interrupt) throws Exception {
        // -1 marks that no progress has been reported yet.
        long[] first = {-1};
        new Downloader(url, target.getPath()).setResumable(true).setListener(new Downloader.DownloadListener() {
            public void onProgress(long downloaded, long total) {
                // Only the first progress value is kept; if it is positive and interrupt is set,
                // the download thread is interrupted at once.
                if (first[0] < 0 && (first[0] = downloaded) > 0 && interrupt)
                    Thread.currentThread().interrupt();
            }

            public void onError(Exception ex) {
                // Any error fails the test, so an interrupted run must end without calling
                // onError.
                throw new AssertionError(ex);
            }

            public void onStart(long size) { }

            public void onComplete(File file) { }

            public void onCancelled() { }
        }).start().get(10, TimeUnit.SECONDS);
        return first[0];
    }

    @Test
    public void interruptedDownloadResumesUnlessTheServerFileChanged() throws Exception {
        File dir = Files.createTempDirectory("srv").toFile();
        File served = new File(dir, "files/big.bin");
        byte[] data = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run.
        new Random(6).nextBytes(data);
        FileUtils.writeByteArrayToFile(served, data);
        startServer(dir);
        String url = server.getBaseUrl() + "files/big.bin";
        File target = new File(dir, "out/big.bin");
        File part = new File(target.getPath() + ".part");

        long cut = fetch(url, target, true);
        // An interrupted run keeps exactly the first chunk in the .part file and does not create
        // the target.
        assertTrue(cut == part.length() && !target.exists());
        // A resumed run reports its first progress beyond the cut, so it counted from the kept
        // part instead of from zero.
        assertTrue(fetch(url, target, false) > cut);
        assertArrayEquals(data, FileUtils.readFileToByteArray(target));
        // After completion only the target remains; the .part file is gone.
        assertFalse(part.exists());

        // The server's file changes while a part is kept: the download starts over, and a part of
        // the changed file resumes.
        assertTrue(target.delete());
        // This interrupted run leaves a .part file of the unchanged server file.
        fetch(url, target, true);
        // Moving the served file's modification time back one minute makes it look changed to the
        // Downloader.
        assertTrue(served.setLastModified(served.lastModified() - 60000));
        cut = fetch(url, target, true);
        // The first chunk after the change is at most 1 KB and equals the part length, so the kept
        // part was dropped and the download restarted from zero.
        assertTrue(cut <= 1024 && cut == part.length());
        // The new part of the changed file then resumes normally.
        assertTrue(fetch(url, target, false) > cut);
        assertArrayEquals(data, FileUtils.readFileToByteArray(target));
    }
}
