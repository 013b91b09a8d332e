// Stand-in for the Brother label printer SDK's TransferPrintSettings: only the paper conversion.
package com.obvovan.sdk.lmprinter;

import com.obvovan.ptouch.sdk.CustomPaperInfo;
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize;

public class TransferPrintSettings {
    public static CustomPaperInfo convertCustomPaperSize(CustomPaperSize size, PrinterModel model) {
        return new CustomPaperInfo(model, size.widthMm, size.lengthMm);
    }
}
