/*
 * Checks FileManager uploads and downloads, the image loader and the video view against the test
 * backend. upload registers a user if none is logged in and returns the PelnoTecFile given to the
 * upload callback. That file's URL then feeds download, the image loader or the video view.
 * Progress values are collected in lists so a test can check that they start at 0, end at 100 and
 * never fall. Request counts read from the backend before and after a step prove that cached or
 * local paths send nothing.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

public class FilesTest extends SdkTestBase {

    /**
     * Creates a temporary file that is removed when the JVM exits; null bytes leave it empty,
     * ready to be a download target.
     */
    static File tempFile(String suffix, byte[] bytes) throws Exception {
        File file = File.createTempFile("pelnotec", suffix);
        file.deleteOnExit();
        if (bytes != null) {
            Files.write(file.toPath(), bytes);
        }
        return file;
    }

    /** Uploads as a logged-in user; the progress values land in the list. */
    static PelnoTecFile upload(File file, List<Integer> progress) {
        // Registers only when nobody is logged in, because a second registration of "uploader" in
        // the same test would fail on the taken name.
        if (!SSOManager.isUserLoggedIn()) {
            AccountsTest.register("uploader", "pw");
        }
        List<PelnoTecFile> files = results();
        List<PelnoTecStatus> statuses = results();
        FileManager.uploadFile(file, progress::add, (f, status) -> {
            statuses.add(status);
            files.add(f);
        }, "notes");
        // The callback fills both lists together, so the status is awaited before the file list is
        // read.
        assertEquals(1000, await(statuses).getCode());
        return files.get(0);
    }

    static PelnoTecStatus download(String url, File into, List<Integer> progress) {
        List<PelnoTecStatus> statuses = results();
        FileManager.downloadFile(url, into.getPath(), PelnoTec.mContext, progress::add, statuses::add);
        return await(statuses);
    }

    @Test
    public void uploadThenDownload() throws Exception {
        // 200 KiB of seeded random bytes, enough for the upload to report more than three progress
        // steps; the fixed seed makes every run alike.
        byte[] bytes = new byte[200 * 1024];
        new Random(7).nextBytes(bytes);
        List<Integer> progress = results();
        PelnoTecFile uploaded = upload(tempFile(".bin", bytes), progress);
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() > 3);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }

        List<String> counts = results();
        // After this test's single upload, the storage result must read "1".
        FileManager.getAppFileStorage((result, status) -> counts.add(result));
        assertEquals("1", await(counts));

        File copy = tempFile(".copy", null);
        List<Integer> downloadProgress = results();
        assertEquals(PelnoTecStatus.STATUS_OKAY, download(uploaded.getUrl(), copy, downloadProgress).getCode());
        // The downloaded copy must match the uploaded bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        assertEquals(100, (int) downloadProgress.get(downloadProgress.size() - 1));
    }

    @Test
    public void uploadNeedsALogIn() throws Exception {
        int before = backend.requests();
        List<PelnoTecStatus> statuses = results();
        FileManager.uploadFile(tempFile(".bin", new byte[10]), p -> { }, (f, status) -> statuses.add(status), "x");
        // The status is read without waiting, so the no-login failure (code 0 with this message)
        // is reported before uploadFile returns, and no request reaches the backend.
        assertEquals(0, statuses.get(0).getCode());
        assertEquals("User Not logged in!", statuses.get(0).getMessage());
        assertEquals(before, backend.requests());
    }

    @Test
    public void aMissingFileIsADownloadError() throws Exception {
        // A URL under the backend's file path that names no stored file must end as a download
        // error, not as an empty success.
        PelnoTecStatus status = download(backend.url() + "filemanager/files/none/x.bin", tempFile(".x", null), results());
        assertEquals(PelnoTecStatus.STATUS_DOWNLOAD_ERROR, status.getCode());
    }

    @Test
    public void imageLoaderDownloadsAndCaches() throws Exception {
        // A 7 by 5 PNG gives sizes that the decoded Bitmap can be checked against.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        File png = tempFile(".png", null);
        ImageIO.write(image, "png", png);
        String url = upload(png, results()).getUrl();

        List<Bitmap> bitmaps = results();
        PelnoTecImageLoader.PelnoTecImageListener listener = new PelnoTecImageLoader.PelnoTecImageListener() {
            @Override
            public void onResponse(PelnoTecImageLoader.PelnoTecImageContainer response, boolean isCached) {
                if (response.getBitmap() != null) {
                    bitmaps.add(response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(PelnoTecStatus error) {
            }
        };
        // two calls before the download is done: both get the bitmap
        PelnoTec.mImageLoader.get(url, listener);
        PelnoTec.mImageLoader.get(url, listener);
        // Waits for two bitmaps, one for each get call.
        Bitmap bitmap = await(bitmaps, 2).get(0);
        assertEquals(7, bitmap.getWidth());
        assertEquals(5, bitmap.getHeight());
        assertTrue(PelnoTec.mImageLoader.isCached(url));

        int before = backend.requests();
        // Once the image is cached, a third get delivers the bitmap before returning (three in
        // all, read without waiting) and sends no request.
        PelnoTec.mImageLoader.get(url, listener);
        assertEquals(3, bitmaps.size());
        assertEquals(before, backend.requests());
    }

    @Test
    public void videoViewPlaysARemoteOrLocalFile() throws Exception {
        // The bytes need not be a real video; the test only checks that the view is given a file
        // holding them.
        byte[] bytes = "not really a video".getBytes("UTF-8");
        PelnoTecFile video = upload(tempFile(".mp4", bytes), results());
        PelnoTecVideoView view = new PelnoTecVideoView(app);
        view.setVideoUrl(video);
        view.start();
        // For a remote file the path appears only after start, so the shadow is polled; the file
        // at that path must hold the uploaded bytes.
        until(() -> shadowOf(view).getVideoPath() != null, "the video path");
        String path = shadowOf(view).getVideoPath();
        assertNotNull(path);
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));

        File local = tempFile(".mp4", bytes);
        int before = backend.requests();
        PelnoTecVideoView localView = new PelnoTecVideoView(app);
        localView.setVideoUrl(local.getPath());
        // A local path is not handed to the view until start, and playing it sends no request.
        assertNull(shadowOf(localView).getVideoPath());
        localView.start();
        until(() -> shadowOf(localView).getVideoPath() != null, "the local video path");
        assertEquals(local.getPath(), shadowOf(localView).getVideoPath());
        assertEquals(before, backend.requests());
    }
}
