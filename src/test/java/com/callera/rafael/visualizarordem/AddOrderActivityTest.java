/*
 * Drives AddOrderActivity end to end against a checklist HTTP server started as a child process,
 * to which the app's HTTP requests are routed. The class setup writes the PDFs the server returns
 * and points the JVM's HTTP proxy at it. Each test fills the form through add(), which clicks the
 * button and waits for a toast, then checks the toast text, whether the screen finished, the PDF
 * saved under checklists/ and the lines in data/orders_list.csv. The assertions rely on each test
 * starting without orders_list.csv.
 */
package com.callera.rafael.visualizarordem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Adds orders against stubs/ChecklistServer.java, which the app reaches as its HTTP proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOrderActivityTest {

    /**
     * Folder the server reads ORDER.pdf from; the downloaded copies are compared with these files.
     */
    private static File served;
    private static Process server;

    /**
     * These paths must match where the app saves, since tests read the app's output from them.
     */
    private final File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    private final File csv = new File(files, "data/orders_list.csv");

    @BeforeClass
    public static void startChecklistServer() throws Exception {
        served = Files.createTempDirectory("checklists").toFile();
        // The file name must be the order typed in the form plus ".pdf", because the server looks
        // the order up by that name.
        Files.write(new File(served, "OP 1.pdf").toPath(), "%PDF-1.4 first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(served, "200.pdf").toPath(), new byte[] {'%', 'P', 0, (byte) 0xFF, 7});

        int port;
        // Binding port 0 and closing the socket yields a port that is free now, which the child
        // server then binds.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/ChecklistServer.java", String.valueOf(port), served.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Polls by connecting every 100 ms until the server accepts. It rethrows the last connect
        // error once 30 seconds pass or the process has exited, so a server that fails to start
        // ends setup instead of hanging.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline || !server.isAlive()) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
        // HttpURLConnection reads these standard properties, and Robolectric runs the app in this
        // JVM, so the app's plain HTTP requests go to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopChecklistServer() {
        // Clears the proxy so later test classes in the same JVM connect directly.
        server.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Opens the add screen through MainActivity's fab, as a user does. */
    private static AddOrderActivity openFromFab(ActivityController<MainActivity> main) {
        // Robolectric only records the started intent, so the test checks its target and builds
        // the add screen from that same intent.
        main.get().findViewById(R.id.fab).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AddOrderActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AddOrderActivity.class, next).setup().get();
    }

    /** Types the order, picks the line and presses the button; waits for the answer's toast. */
    private static String add(AddOrderActivity screen, String order, int line) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.editProductionOrder)).setText(order);
        ((Spinner) screen.findViewById(R.id.spinnerProductionLine)).setSelection(line);
        // Counts toasts before the click so that only a new toast ends the wait.
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(R.id.btn_add_order).performClick();
        // Idles the main looper every 20 ms so callbacks posted from the download can run. If no
        // toast arrives within 20 seconds, the loop ends and the latest older toast, or null, is
        // returned, which then fails the caller's assertion.
        long deadline = System.currentTimeMillis() + 20_000;
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Same path the app writes a downloaded checklist to, e.g. order "OP 1" gives checklists/OP
     * 1.pdf.
     */
    private File pdf(String order) {
        return new File(files, "checklists/" + order + ".pdf");
    }

    @Test
    public void addedOrdersAreSavedAndListed() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        AddOrderActivity screen = openFromFab(main);
        // Spinner position 1 is saved as "Linha 2", and position 0 as "Linha 1".
        assertEquals("Salvo com sucesso!", add(screen, "OP 1", 1));
        assertTrue(screen.isFinishing());
        // A dialog was shown during the download and must be closed once the add succeeds.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen = openFromFab(main);
        assertEquals("Salvo com sucesso!", add(screen, "200", 0));
        assertTrue(screen.isFinishing());

        // Byte-for-byte equality shows the download writes the response body unchanged.
        assertArrayEquals(Files.readAllBytes(new File(served, "OP 1.pdf").toPath()), Files.readAllBytes(pdf("OP 1").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(served, "200.pdf").toPath()), Files.readAllBytes(pdf("200").toPath()));
        // The lines appear in the order they were added. The date field has the form dd-dd-dddd
        // dd:dd:dd.
        String[] lines = FileManager.readFromFile(csv).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches("Linha 2;OP 1;\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(lines[1], lines[1].startsWith("Linha 1;200;"));

        // Pausing and resuming makes MainActivity rebuild the list from the CSV that the add
        // screens wrote.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.get().findViewById(R.id.orders_list);
        assertEquals(2, list.getCount());
        assertEquals("Linha 2", ((TextView) list.getChildAt(0).findViewById(R.id.txtProductionLine)).getText().toString());
        assertEquals(lines[1].split(";")[2], ((TextView) list.getChildAt(1).findViewById(R.id.txtListSaveDate)).getText().toString());
    }

    @Test
    public void anEmptyOrderAsksForAllFieldsAndSendsNothing() throws Exception {
        AddOrderActivity screen = Robolectric.buildActivity(AddOrderActivity.class).setup().get();

        assertEquals("Preencher todas as informações.", add(screen, "", 0));
        // No dialog is ever shown here, unlike a real add, so an empty order starts no request.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());
        assertFalse(csv.exists());
    }

    @Test
    public void aFailedDownloadAddsNoOrder() throws Exception {
        AddOrderActivity screen = Robolectric.buildActivity(AddOrderActivity.class).setup().get();

        // The server sends an empty body for an order it has no PDF for, and the app reports that
        // as a download error.
        assertEquals("Erro ao baixar CheckList!", add(screen, "missing", 0));
        assertEquals("Preencher todas as informações.", add(screen, "", 0));
        String port = System.getProperty("http.proxyPort");
        // The socket is closed at the end of the try block, so its port refuses connections and
        // the proxy connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        assertEquals("Erro ao baixar CheckList!", add(screen, "200", 0));
        // Restores the real proxy port so the next add reaches the server again.
        System.setProperty("http.proxyPort", port);
        assertFalse(csv.exists());
        assertFalse(screen.isFinishing());

        // The same screen can still add after failed attempts.
        assertEquals("Salvo com sucesso!", add(screen, "200", 0));
        screen = Robolectric.buildActivity(AddOrderActivity.class).setup().get();
        // The repeated order is expected to fail here, leaving the CSV at one line.
        assertEquals("Erro ao baixar CheckList!", add(screen, "200", 2));
        assertEquals(1, FileManager.readFromFile(csv).split("\n").length);
    }

    @Test
    public void theUpArrowGoesBackToTheList() {
        AddOrderActivity screen = Robolectric.buildActivity(AddOrderActivity.class).setup().get();

        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertTrue(screen.isFinishing());
    }
}
