/*
 * Checks that CustomPaperSizeApplier, built for TD_4550DNWB, puts either the converted millimetre
 * size or the .bin path on a PrinterInfo, and not both.
 */
package com.obvovan.sdk.lmprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize;

import org.junit.Test;

public class CustomPaperSizeApplierTest {

    @Test
    public void binFileWinsElseTheConvertedSizeIsSet() {
        CustomPaperSizeApplier applier = new CustomPaperSizeApplier(PrinterModel.TD_4550DNWB);
        PrinterInfo info = new PrinterInfo();

        // An empty .bin path means the 102 by 50 mm size is converted and set.
        applier.invoke(new CustomPaperSize("", 102f, 50f), info);
        assertEquals("", info.customPaper);
        assertEquals(102f, info.getCustomPaperInfo().widthMm, 0f);

        // The same info is reused, so the null below shows that a path also clears the size set by
        // the call above.
        applier.invoke(new CustomPaperSize("/paper/102x50.bin", 102f, 50f), info);
        assertEquals("/paper/102x50.bin", info.customPaper);
        assertNull(info.getCustomPaperInfo());
    }
}
