/*
 * Tests Brother_TD4550DNWB_Printer through APrinter. Preparing reports the printer, or null, to
 * printerFound and leaves its templates on the TemplatePrint in myPrint. Printing a sticker writes
 * the filled template fields as one line on standard output. Removing templates hands the
 * remaining ones to a listener. Each test pairs the printer with phone before prepare, and the
 * Output rule keeps the output so that print can cut out the part written by one sticker.
 */
package com.fenvino.printer.brother;

import static com.fenvino.printer.PrintDataExample.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvino.printer.APrinter;
import com.fenvino.printer.APrinterListener;
import com.fenvino.printer.PrintDataExample;
import com.fenvino.printer.brother.printprocess.TemplatePrint;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ABrotherPrinterTest {

    @Rule
    public PrintDataExample.Output output = new PrintDataExample.Output();

    /**
     * Each printerFound argument, null included, in call order.
     */
    private final List<APrinter> reported = new ArrayList<>();
    /**
     * Each printFinished outcome as "success message", in print order.
     */
    private final List<String> finished = new ArrayList<>();

    private Brother_TD4550DNWB_Printer prepare(String address) {
        Brother_TD4550DNWB_Printer printer = new Brother_TD4550DNWB_Printer(RuntimeEnvironment.getApplication(), "TD-4550DNWB", address);
        printer.preparePrinter(new APrinterListener() {
            @Override
            public void printerFound(APrinter printer) {
                reported.add(printer);
            }
        });
        return printer;
    }

    /** Prints on a worker thread, as PrintActivity does, and returns what the printer printed. */
    private String print(final APrinter printer, final String sticker) throws Exception {
        // The output length before this print, so only this sticker's lines are returned.
        int before = output.printed().length();
        Thread thread = new Thread(() -> {
            try {
                printer.print(new JSONObject(sticker), new APrinterListener() {
                    @Override
                    public void printFinished(boolean success, String message) {
                        finished.add(success + " " + message);
                    }
                });
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        thread.start();
        // join makes the call synchronous: finished and the output are complete once print
        // returns.
        thread.join();
        return output.printed().substring(before).trim();
    }

    @Test
    public void newPrinterGetsTheTemplatesTransferredAndAnUnpairedOneIsNull() {
        phone("TD-4550DNWB@00:11:22:33:44:30");
        Brother_TD4550DNWB_Printer printer = prepare("00:11:22:33:44:30");
        List<TemplateInfo> held = new ArrayList<>();
        // The listener runs before getTemplateList returns, as the size check below relies on; its
        // list is copied into held.
        printer.myPrint.getTemplateList((status, list) -> held.addAll(list));
        // A second printer whose address is not paired; preparing it is expected to report null.
        prepare("00:11:22:33:44:31");

        assertEquals(Arrays.asList(printer, null), reported);
        Map<String, String> keys = new HashMap<>();
        keys.put("OctopusOther", "2");
        keys.put("OctopusDLC", "3");
        keys.put("OctopusDLC_ES", "4");
        // Template names map to their keys, held as strings.
        assertEquals(keys, printer.octopusTemplateKeyByNameMap);
        assertEquals(3, held.size());
        assertTrue(held.get(2).fileName.startsWith("OctopusDLC_ES"));
    }

    @Test
    public void stickersFillTheirTemplateByIndexAndBadCopiesOrAGonePrinterFail() throws Exception {
        String address = "00:11:22:33:44:32";
        phone("TD-4550DNWB@" + address);
        APrinter printer = prepare(address);
        String dish = "{labelFormat: 'sampleDish', productName: 'Plat', printLabel: 'Déjeuner', serviceDate: '15/12/2026', employee: 'Paul', newDlcValue: '20/12/2026', second_line: '', agrement: '', qty: '1'}";
        String dlcWithTime = "{labelFormat: 'full', productName: 'Poulet', printLabel: 'Cuisson', serviceDate: '15/12/2026', employee: 'Marie', newDlcValue: '18/12/2026 14H30', second_line: 'Lot 42', agrement: '', qty: '2'}";
        String agrement = "{labelFormat: 'default', productName: 'Terrine', printLabel: 'Fabrication', serviceDate: '15/12/2026', employee: 'Marie', newDlcValue: '22/12/2026', second_line: '', agrement: 'FR 1', qty: '1'}";
        // A new DLC value that is not a date is copied as it is into the first field and leaves
        // the date field blank, as its expected line shows.
        String unparseable = "{labelFormat: 'default', productName: 'Pain', printLabel: 'Four', serviceDate: '15/12/2026', employee: 'Paul', newDlcValue: 'demain', second_line: '', agrement: '', qty: '1'}";
        // Upper-case format name, a newline in printLabel and qty of three: the expected line
        // shows template 2 and copies=3.
        String simple = "{labelFormat: 'SIMPLE', productName: 'Pain', printLabel: 'Four\\nnuit', agrement: 'FR 1', qty: '3'}";
        String label = "TD_4550DNWB " + address;

        // Each expected line is the printer prefix, the copy count taken from qty, the template
        // key, then index=value pairs for the fields filled.
        assertEquals(label + " copies=1 template=3 | 4=Mardi | 1=Plat | 2=Déjeuner - Par Paul | 6=  | 5= 15 / 12 | 3=", print(printer, dish));
        // qty '2' becomes copies=2, and the time in newDlcValue reappears in field 5 written with
        // a colon.
        assertEquals(label + " copies=2 template=3 | 4=Ven 18 | 1=Poulet | 2=Cuisson 15/12/2026 par Marie | 6=DLC | 5=/ 12 / 26^CRà 14:30 | 3=Lot 42", print(printer, dlcWithTime));
        assertEquals(label + " copies=1 template=4 | 7=Mar 22 | 3=Terrine | 4=Fabrication 15/12/2026 par Marie | 5=DLC | 8=/ 12 / 26 | 9=  | 6=FR 1", print(printer, agrement));
        assertEquals(label + " copies=1 template=3 | 4=demain | 1=Pain | 2=Four 15/12/2026 par Paul | 6=DLC | 5=  | 3=", print(printer, unparseable));
        assertEquals(label + " copies=3 template=2 | 1=Pain | 6=Four^CRnuit", print(printer, simple));
        // A qty that is not a number prints nothing and fails with the parse message.
        assertEquals("", print(printer, simple.replace("'3'", "'deux'")));
        // Unpairing everything makes the next print fail with a communication error and write
        // nothing.
        phone();
        assertEquals("", print(printer, simple));
        // Five successes in print order, then the two failures.
        assertEquals(Arrays.asList("true Succeeded", "true Succeeded", "true Succeeded", "true Succeeded", "true Succeeded",
                "false For input string: \"deux\"", "false ERROR_COMMUNICATION_ERROR"), finished);
    }

    @Test
    public void removeTemplateHandsBackTheRestAndRefusesAMissingKey() {
        phone("TD-4550DNWB@00:11:22:33:44:33");
        // The TemplatePrint that preparation filled with three templates.
        TemplatePrint templatePrint = prepare("00:11:22:33:44:33").myPrint;
        List<PrinterStatus> statuses = new ArrayList<>();
        List<Integer> remaining = new ArrayList<>();
        // Appends the keys of the templates left on each call, so remaining only grows.
        TemplatePrint.TemplateManagementListener listener = (status, list) -> {
            statuses.add(status);
            list.forEach(template -> remaining.add(template.key));
        };

        templatePrint.removeTemplate(Arrays.asList(1), listener);
        assertEquals(Arrays.asList(2, 3), remaining);
        // Removing the same key again is refused with a template-not-exist status, and the
        // listener gets no templates, so remaining is unchanged.
        templatePrint.removeTemplate(Arrays.asList(1), listener);
        assertEquals(Arrays.asList(2, 3), remaining);
        assertEquals(PrinterInfo.ErrorCode.ERROR_NONE, statuses.get(0).errorCode);
        assertEquals(PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST, statuses.get(1).errorCode);
    }
}
