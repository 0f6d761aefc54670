package ru.pribeto.meshok;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the tests and the run command: the stand-in server of
 * stubs/ as a process on api_url's port, the services the app starts, and photos to pick.
 */
class StandIn {
    static final String TOKEN = "meshok-stand-in-token";
    private static Process server;

    static void startServer() throws Exception {
        if (server != null && server.isAlive())
            return;
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/RecognitionServer.java", "8080", TOKEN).inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", 8080)) {
                return;
            } catch (IOException e) {
                if (i > 300 || !server.isAlive())
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    /** Runs each request the app has started, as Android would; its broadcasts wait on the main looper. */
    static void runServices() {
        Intent intent;
        while ((intent = nextRequest()) != null) {
            MainService service = Robolectric.buildService(MainService.class, intent).create().get();
            service.onHandleIntent(intent);
            service.onDestroy();
        }
    }

    /**
     * The next start of MainService. The analytics library's own service is not in the manifest, so
     * Android would not start it: it is passed over.
     */
    static Intent nextRequest() {
        ComponentName mainService = new ComponentName(RuntimeEnvironment.getApplication(), MainService.class);
        Intent intent;
        do
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && !mainService.equals(intent.getComponent()));
        return intent;
    }

    /** Lets the main looper and the image loader's threads work until done holds, ten seconds at most. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A picked photo: a file of one colour. */
    static String photo(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                image.setRGB(x, y, rgb);
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file).toString();
    }
}
