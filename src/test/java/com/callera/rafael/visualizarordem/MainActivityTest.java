/*
 * Checks MainActivity against files written straight into the app's external files dir: the orders
 * CSV at data/orders_list.csv and one PDF per order under checklists/. Helpers start the activity
 * as the launcher would, idle the main looper after every action, and work the list, toolbar menu
 * and confirm dialogs the way a user does. The tests cover listing, opening a checklist through
 * the FileProvider, selection mode, and deleting selected or all orders.
 */
package com.callera.rafael.visualizarordem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Lines are order;line;date, but the screen shows the first field as the line and the second
     * as the order. The two-field line is not listed, so list positions 0, 1 and 2 are orders 100,
     * 200 and 300, yet it stays in the file after a selected delete.
     */
    private static final String CSV = "L1;100;01-12-2026 08:00:00\n"
            + "L2;200;02-12-2026 09:00:00\n"
            + "broken;line\n"
            + "L3;300;03-12-2026 10:00:00\n";

    private final File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    private final File csv = new File(files, "data/orders_list.csv");
    private final File checklists = new File(files, "checklists");

    /** Saves the orders list and a PDF for each of its orders, as adding them would. */
    private void saveOrders() throws IOException {
        // Files.write creates no parent folders, so both folders are made first.
        csv.getParentFile().mkdirs();
        Files.write(csv.toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        checklists.mkdirs();
        for (String order : new String[] {"100", "200", "300"}) {
            Files.write(pdf(order).toPath(), ("%PDF " + order).getBytes(StandardCharsets.UTF_8));
        }
    }

    private File pdf(String order) {
        return new File(checklists, order + ".pdf");
    }

    /** Starts MainActivity as the launcher does. */
    private MainActivity start() {
        // A launch intent from the package manager checks that the manifest's launcher entry
        // points at MainActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs work posted during setup before any assertion reads the list.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.orders_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt works by position because the three rows are all laid out at once.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static void longPress(ListView list, int position) {
        list.getChildAt(position).performLongClick();
        idle();
    }

    /**
     * The menu is read from the Toolbar, where the activity inflates its options.
     */
    private static Menu menu(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Chooses a menu item and answers its dialog; returns the dialog's message. */
    private static String chooseAndAnswer(MainActivity activity, int item, int button) {
        // clickMenuItem fires even for a hidden item, so visibility is checked first to match what
        // a user could press.
        assertTrue(menu(activity).findItem(item).isVisible());
        shadowOf(activity).clickMenuItem(item);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the button click, which closes the dialog.
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(button).performClick();
        idle();
        return message;
    }

    @Test
    public void listsTheSavedOrdersAndSkipsShortLines() throws IOException {
        saveOrders();
        MainActivity activity = start();

        ListView list = list(activity);
        assertEquals(3, list.getCount());
        View second = list.getChildAt(1);
        assertEquals("L2", text(second, R.id.txtProductionLine));
        assertEquals("200", text(second, R.id.txtProductionOrder));
        assertEquals("02-12-2026 09:00:00", text(second, R.id.txtListSaveDate));
        // INVISIBLE, not GONE, is what the activity sets when there are rows.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewNoRecords).getVisibility());
    }

    @Test
    public void showsNoRecordsWithoutTheOrdersFile() {
        MainActivity activity = start();

        assertEquals(0, list(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoRecords).getVisibility());
    }

    @Test
    public void aTapOpensTheOrdersChecklist() throws IOException {
        saveOrders();
        MainActivity activity = start();

        // Position 1 is order 200, so its PDF is the one expected.
        tap(list(activity), 1);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = intent.getData();
        assertEquals("com.callera.rafael.visualizarordem.fileprovider", uri.getAuthority());
        // Querying the content URI through the activity's resolver shows that it resolves to the
        // saved 200.pdf with the same size.
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("200.pdf", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf("200").length(), file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void selectionModeFollowsLongPressTapsAndBack() throws IOException {
        saveOrders();
        MainActivity activity = start();
        ListView list = list(activity);
        assertTrue(menu(activity).findItem(R.id.action_delete_all).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_delete_selected).isVisible());

        longPress(list, 0);
        assertEquals("1 Ordem Selecionada", title(activity));
        assertTrue(menu(activity).findItem(R.id.action_delete_selected).isVisible());
        assertFalse(menu(activity).findItem(R.id.action_delete_all).isVisible());
        // A selected row gets this light green background.
        assertEquals(Color.rgb(230, 240, 220), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        tap(list, 2);
        assertEquals("2 Ordens Selecionadas", title(activity));
        assertNull("a tap in selection mode opens nothing", shadowOf(activity).getNextStartedActivity());

        // Tapping a selected row clears it. Clearing the last selected row leaves selection mode
        // and restores the title.
        tap(list, 2);
        tap(list, 0);
        assertFalse(activity.ListSelectionMode);
        assertEquals("Visualizar Ordem", title(activity));

        longPress(list, 1);
        // While rows are selected, back only leaves selection mode and does not finish the
        // activity.
        activity.onBackPressed();
        idle();
        assertFalse(activity.ListSelectionMode);
        assertFalse(activity.isFinishing());
        assertTrue(menu(activity).findItem(R.id.action_delete_all).isVisible());
    }

    @Test
    public void deletesOnlyTheSelectedOrdersWhenConfirmed() throws IOException {
        saveOrders();
        MainActivity activity = start();
        ListView list = list(activity);
        longPress(list, 0);
        tap(list, 2);

        // The count in the message equals the number of selected rows, here rows 0 and 2.
        assertEquals("Deseja realmente deletar os 2 arquivos selecionados?",
                chooseAndAnswer(activity, R.id.action_delete_selected, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(CSV, FileManager.readFromFile(csv));
        assertTrue(pdf("100").exists());

        chooseAndAnswer(activity, R.id.action_delete_selected, DialogInterface.BUTTON_POSITIVE);
        // Only the rows for orders 100 and 300 and their PDFs are removed. Order 200 and the
        // unlisted short line stay in the file.
        assertEquals("L2;200;02-12-2026 09:00:00\nbroken;line\n", FileManager.readFromFile(csv));
        assertFalse(pdf("100").exists());
        assertFalse(pdf("300").exists());
        assertTrue(pdf("200").exists());
        assertFalse(activity.ListSelectionMode);
        assertEquals(1, list.getCount());
        assertEquals("200", text(list.getChildAt(0), R.id.txtProductionOrder));
    }

    @Test
    public void deletesEveryFileWhenAllAreConfirmed() throws IOException {
        saveOrders();
        MainActivity activity = start();

        assertEquals("Deseja realmente deletar todos os arquivos?",
                chooseAndAnswer(activity, R.id.action_delete_all, DialogInterface.BUTTON_POSITIVE));

        // The CSV is deleted, not emptied, since the data folder ends up empty.
        assertEquals(0, csv.getParentFile().list().length);
        assertEquals(0, checklists.list().length);
        assertEquals(0, list(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoRecords).getVisibility());

        // A fresh start reads the deleted files and so also shows no rows.
        activity = start();
        assertEquals(0, list(activity).getCount());
    }
}
