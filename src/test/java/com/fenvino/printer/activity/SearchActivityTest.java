/*
 * Checks SearchActivity, the screen that lists paired printers and returns the one tapped, against
 * Robolectric's Bluetooth shadows. Each test pairs devices with phone, builds the activity and
 * waits with waitForSearch until the loading text has moved away or reports that nothing was
 * found. It then reads the list through listed, which joins each item's lines with " / ".
 */
package com.fenvino.printer.activity;

import static com.fenvino.printer.PrintDataExample.listed;
import static com.fenvino.printer.PrintDataExample.phone;
import static com.fenvino.printer.PrintDataExample.waitFor;
import static com.fenvino.printer.PrintDataExample.waitForSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvino.nativeapp.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void listsPairedPrintersEpsonFirstAndReturnsTheTappedOne() throws Exception {
        // The headset matches no supported model and is expected to be left out of the list.
        phone("TD-4550DNWB@00:11:22:33:44:10", "LW-600P@00:11:22:33:44:11", "Headset@00:11:22:33:44:12");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitForSearch(search);

        // The expected order puts the LW-600P first even though it was paired second, so index 1
        // below picks the TD-4550DNWB.
        assertEquals(Arrays.asList("LW-600P / 00:11:22:33:44:11 / Epson LW-600P",
                "TD-4550DNWB / 00:11:22:33:44:10 / Brother TD-4550DNWB"), listed(search));
        shadowOf((ListView) search.findViewById(R.id.listview_search)).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // The choice comes back both as RESULT_OK and through the static SELECTED_PRINTER.
        assertEquals("00:11:22:33:44:10", SearchActivity.SELECTED_PRINTER.getMacAddress());
    }

    @Test
    public void noPrinterAmongPairedDevicesShowsTheOrangeShakingText() throws Exception {
        phone("Headset@00:11:22:33:44:13");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        waitForSearch(search);

        TextView loading = search.findViewById(R.id.loading_text);
        assertEquals("Aucune imprimante trouvée dans les périphériques Bluetooth associés.", loading.getText().toString());
        // The background colour and a single running animation on the loading text mark the
        // nothing-found state.
        assertEquals(0xFFFFA500, ((ColorDrawable) loading.getBackground()).getColor());
        assertEquals(1, shadowOf(loading).getAnimations().size());
        assertTrue(listed(search).isEmpty());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() throws Exception {
        phone("LW-600P@00:11:22:33:44:14");
        // Turned off after phone enabled it, so the activity starts the system's enable request
        // instead of listing; waitForSearch must still complete afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(search).getNextStartedActivity().getAction());
        waitForSearch(search);
    }

    @Test
    public void refusedPermissionsShowTheToastAndSearchOnlyWhenBluetoothTurnsOn() throws Exception {
        phone("LW-600P@00:11:22:33:44:15");
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        // Denied after phone granted both, so the activity requests the two permissions together
        // in one call.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(Arrays.asList(permissions), Arrays.asList(shadowOf(search).getLastRequestedPermission().requestedPermissions));

        // Hands the activity a refusal of both permissions.
        search.onRequestPermissionsResult(42, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The sleep gives other threads time to post their work, then one pass of waitFor runs the
        // main looper once before the toast is read.
        Thread.sleep(1000);
        waitFor(() -> true);
        assertEquals("La connexion Bluetooth n'est pas disponible : impression impossible.", ShadowToast.getTextOfLatestToast());
        // After the refusal no search has started, so the loading text is still empty.
        assertEquals("", ((TextView) search.findViewById(R.id.loading_text)).getText().toString());

        // A broadcast of Bluetooth turning on is what starts the search, and the list then shows
        // the paired LW-600P.
        search.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitForSearch(search);
        assertEquals(Arrays.asList("LW-600P / 00:11:22:33:44:15 / Epson LW-600P"), listed(search));
    }
}
