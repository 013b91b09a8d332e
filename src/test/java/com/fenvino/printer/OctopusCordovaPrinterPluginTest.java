/*
 * Drives OctopusCordovaPrinterPlugin's printData action end to end under Robolectric through
 * PrintDataExample.printData, which plays Cordova's and the user's part. Each test checks the
 * answers handed to the callback and the label lines the printer writes on standard output, which
 * the Output rule keeps. phone pairs one printer and clears PrintActivity.USED_PRINTER, so each
 * test starts from a fresh search.
 */
package com.fenvino.printer;

import static com.fenvino.printer.PrintDataExample.phone;
import static com.fenvino.printer.PrintDataExample.printData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fenvino.printer.activity.PrintActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OctopusCordovaPrinterPluginTest {

    /**
     * A single sticker in the simple format with a quantity of one; the tests join copies of it
     * into a JSON array.
     */
    static final String STICKER = "{labelFormat: 'simple', productName: 'Pain', printLabel: 'Four', agrement: '', qty: '1'}";

    @Rule
    public PrintDataExample.Output output = new PrintDataExample.Output();

    private final List<Object> answers = new ArrayList<>();
    /**
     * Records success answers as their JSON text and error answers as the bare int, so one list
     * shows both kinds in call order.
     */
    private final CallbackContext callback = new CallbackContext() {
        @Override
        public void success(JSONObject message) {
            answers.add(message.toString());
        }

        @Override
        public void error(int message) {
            answers.add(message);
        }
    };

    private int labels(String address) {
        // Counts occurrences of the printer's output prefix for one address. Split with limit -1
        // keeps trailing empty pieces, so n occurrences always give n+1 pieces: two labels split
        // into three, giving 2.
        return output.printed().split("TD_4550DNWB " + address, -1).length - 1;
    }

    @Test
    public void printDataPrintsEveryStickerOnThePickedPrinterAndAnswersDone() throws Exception {
        phone("TD-4550DNWB@00:11:22:33:44:01");

        printData(new OctopusCordovaPrinterPlugin(), "[" + STICKER + "," + STICKER + "]", 0, callback);

        assertEquals(2, labels("00:11:22:33:44:01"));
        assertEquals(Arrays.asList("{\"result\":\"DONE\"}"), answers);
        // An unknown action is refused by returning false rather than by an error answer.
        assertFalse(new OctopusCordovaPrinterPlugin().execute("printSomething", new JSONArray(), callback));
    }

    @Test
    public void secondPrintDataReusesThePrinterWithoutSearch() throws Exception {
        phone("TD-4550DNWB@00:11:22:33:44:02");
        OctopusCordovaPrinterPlugin plugin = new OctopusCordovaPrinterPlugin();
        printData(plugin, "[" + STICKER + "]", 0, callback);
        assertNotNull(PrintDataExample.search);
        // USED_PRINTER is cleared, yet the next call on the same plugin must still skip the search
        // and leave search null, so the plugin keeps the chosen printer by other means.
        PrintActivity.USED_PRINTER = null;

        printData(plugin, "[" + STICKER + "]", 0, callback);

        assertNull(PrintDataExample.search);
        assertEquals(2, labels("00:11:22:33:44:02"));
        assertEquals(2, answers.size());
    }

    @Test
    public void cancelledSearchAnswersTheResultCode() throws Exception {
        phone("TD-4550DNWB@00:11:22:33:44:03");

        // A pick of -1 makes printData press back on the search, so the plugin answers error with
        // result code 0, Activity.RESULT_CANCELED, and prints nothing.
        printData(new OctopusCordovaPrinterPlugin(), "[" + STICKER + "]", -1, callback);

        assertEquals(Arrays.asList(0), answers);
        assertEquals(0, labels("00:11:22:33:44:03"));
    }
}
