package com.fenvino.printer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvino.nativeapp.R;
import com.fenvino.printer.activity.PrintActivity;
import com.fenvino.printer.activity.SearchActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does Cordova's part under Robolectric, and no more.
 * mvn test -Dtest=PrintDataExample -Dstickers=FILE -Dpaired=NAME@ADDRESS,... [-Dpick=N]
 */
@RunWith(RobolectricTestRunner.class)
public class PrintDataExample {

    /** Cordova's side: the web view's activity, and the activity that a plugin asked for. */
    public static class Cordova implements CordovaInterface {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaPlugin plugin;
        Intent intent;
        int requestCode;

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
            this.plugin = command;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** The search screen of the last printData, or null when it skipped the search. */
    public static SearchActivity search;

    /** The phone's side: Bluetooth on, each NAME@ADDRESS paired, the Bluetooth permissions granted. */
    public static void phone(String... devices) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> paired = new HashSet<>();
        for (String device : devices) {
            paired.add(device(device.split("@")[0], device.split("@")[1]));
        }
        shadowOf(adapter).setBondedDevices(paired);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PrintActivity.USED_PRINTER = null;
    }

    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** Runs the main looper, as the phone would, until done holds; fails after 30 seconds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Waits until the search screen's text has moved away, or tells that nothing was found. */
    public static void waitForSearch(SearchActivity activity) throws InterruptedException {
        TextView loading = activity.findViewById(R.id.loading_text);
        waitFor(() -> loading.getTranslationY() > 0 || loading.getText().toString().startsWith("Aucune"));
    }

    /** Keeps what is printed on standard output while a test runs. */
    public static class Output extends ExternalResource {
        private final PrintStream original = System.out;
        private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

        @Override
        protected void before() {
            System.setOut(new PrintStream(printed, true));
        }

        @Override
        protected void after() {
            System.setOut(original);
        }

        public String printed() {
            return printed.toString();
        }
    }

    /** The lines that the search screen's list shows. */
    public static List<String> listed(SearchActivity activity) {
        ListView list = activity.findViewById(R.id.listview_search);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            lines.add(list.getItemAtPosition(i).toString().replace(System.lineSeparator(), " / "));
        }
        return lines;
    }

    /**
     * Cordova's side: calls printData, starts each activity asked for and hands its result back
     * until the plugin has answered. The user taps item pick of the printer list, or leaves the
     * search with back when it has no item pick; writes each alert of the print screen and taps
     * its OK, and leaves that screen with back when it stays open five seconds after an alert.
     */
    public static void printData(CordovaPlugin plugin, String stickers, int pick, CallbackContext callback)
            throws Exception {
        Cordova cordova = new Cordova();
        plugin.cordova = cordova;
        plugin.execute("printData", new JSONArray(stickers), callback);
        ActivityController<PrintActivity> print = Robolectric.buildActivity(PrintActivity.class, cordova.intent).setup();
        ShadowActivity.IntentForResult started = shadowOf(print.get()).getNextStartedActivityForResult();
        search = null;
        if (started != null) {
            ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, started.intent).setup();
            search = controller.get();
            waitForSearch(search);
            List<String> lines = listed(search);
            System.out.println(lines.isEmpty() ? ((TextView) search.findViewById(R.id.loading_text)).getText() : "Printers found:");
            for (int i = 0; i < lines.size(); i++) {
                System.out.println("  " + i + ": " + lines.get(i));
            }
            if (pick >= 0 && pick < lines.size()) {
                shadowOf((ListView) search.findViewById(R.id.listview_search)).performItemClick(pick);
            } else {
                search.onBackPressed();
            }
            shadowOf(print.get()).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
            controller.destroy();
        }
        long[] leaveAt = {Long.MAX_VALUE};
        waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) {
                System.out.println("alert: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
                alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                leaveAt[0] = System.currentTimeMillis() + 5_000;
            } else if (System.currentTimeMillis() > leaveAt[0]) {
                print.get().onBackPressed();
            }
            return print.get().isFinishing();
        });
        cordova.plugin.onActivityResult(cordova.requestCode, shadowOf(print.get()).getResultCode(),
                shadowOf(print.get()).getResultIntent());
        print.destroy();
    }

    @Test
    public void run() throws Exception {
        phone(System.getProperty("paired", "").split(","));
        String stickers = new String(Files.readAllBytes(Paths.get(System.getProperty("stickers"))), "UTF-8");
        printData(new OctopusCordovaPrinterPlugin(), stickers, Integer.getInteger("pick", 0), new CallbackContext());
    }
}
