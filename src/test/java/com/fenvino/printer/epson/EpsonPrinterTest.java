/*
 * Tests EpsonPrinterFinder and Epson_LW600P_Printer against Robolectric's paired devices. One
 * listener records printerFound and printFinished into events, a synchronized list because answers
 * may come from other threads. The Output rule keeps the printed label lines, and the tests run
 * the main looper with waitFor until the expected number of events has arrived.
 */
package com.fenvino.printer.epson;

import static com.fenvino.printer.PrintDataExample.phone;
import static com.fenvino.printer.PrintDataExample.waitFor;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.fenvino.printer.APrinter;
import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.PrintDataExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpsonPrinterTest {

    @Rule
    public PrintDataExample.Output output = new PrintDataExample.Output();

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final APrinterListener listener = new APrinterListener() {
        @Override
        public void printerFound(APrinter printer) {
            events.add(printer.getName() + " " + printer.getMacAddress());
        }

        @Override
        public void printFinished(boolean success, String message) {
            events.add(success + " " + message);
        }
    };

    @Test
    public void searchReportsEachPairedLw600pAndFinishesOnlyWhenAllAnswered() throws Exception {
        // Two names starting with LW-600P and a headset; only the first two are expected to be
        // reported.
        phone("LW-600P@00:11:22:33:44:40", "LW-600P-2@00:11:22:33:44:41", "Headset@00:11:22:33:44:42");
        EpsonPrinterFinder finder = new EpsonPrinterFinder();

        finder.searchPrinterDevices(listener, RuntimeEnvironment.getApplication(),
                new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices()));
        // isSearchFinished must hold only once every device has answered, so events is complete
        // here.
        waitFor(finder::isSearchFinished);

        // Sorted so that the check does not depend on the order the answers came in.
        Collections.sort(events);
        assertEquals(Arrays.asList("LW-600P 00:11:22:33:44:40", "LW-600P-2 00:11:22:33:44:41"), events);
    }

    @Test
    public void stickersPrintTheFieldsOfTheirFormAndAnUnpairedPrinterFailsWithNoJob() throws Exception {
        phone("LW-600P@00:11:22:33:44:43");
        Epson_LW600P_Printer printer = new Epson_LW600P_Printer(RuntimeEnvironment.getApplication(), "LW-600P",
                "00:11:22:33:44:43", "bluetooth", "", "LW-600P", "LW-600P", "", "", "", "");
        String full = "{labelFormat: 'full', productName: 'Poulet', printLabel: 'Cuisson', serviceDate: '15/12/2026', employee: 'Marie', dlcValue: '3', newDlcValue: '18/12/2026', newDlcInfo: 'Fermeture 14:30', qty: '2'}";
        String dish = "{labelFormat: 'sampleDish', productName: 'Plat', printLabel: 'Déjeuner', serviceDate: '15/12/2026', employee: 'Paul', dlcValue: '5', newDlcValue: '20/12/2026', newDlcInfo: '', qty: '1'}";

        printer.print(new JSONObject(full), listener);
        // Waits for each answer before the next print, so the two label lines come out in order.
        waitFor(() -> events.size() == 1);
        printer.print(new JSONObject(dish), listener);
        waitFor(() -> events.size() == 2);

        // In the full form the new DLC is shortened to a two-digit year with the time from
        // newDlcInfo added, and DLC_SECONDARY names the employee. The sampleDish form keeps the
        // date as given, leaves DLC_TEXT empty and puts employee then service date in
        // DLC_SECONDARY.
        assertEquals("LW-600P 00:11:22:33:44:43 copies=2 tape=12 | ProductName=Poulet | RegisteredInfo=Cuisson 15/12/2026"
                        + " | DLC_TEXT=DLC | NEW_DLC=18/12/26  14:30 | NEW_DLC_INFO=Fermeture 14:30 | DLC_SECONDARY=Par: Marie\n"
                        + "LW-600P 00:11:22:33:44:43 copies=1 tape=12 | ProductName=Plat | RegisteredInfo=Déjeuner"
                        + " | DLC_TEXT= | NEW_DLC=20/12/2026 | DLC_SECONDARY=Paul 15/12/2026\n",
                output.printed().replace(System.lineSeparator(), "\n"));
        assertEquals(Arrays.asList("true ", "true "), events);

        phone();
        // With nothing paired, this print is expected to fail with "connection failed".
        printer.print(new JSONObject(dish), listener);
        // Gives the failed print time to report before the checks.
        Thread.sleep(200);
        // Still two lines, so the failed print wrote nothing.
        assertEquals(2, output.printed().split("\n").length);
        assertEquals(Arrays.asList("true ", "true ", "false connection failed"), events);
    }
}
