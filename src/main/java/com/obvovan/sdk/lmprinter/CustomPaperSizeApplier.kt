package com.obvovan.sdk.lmprinter

import com.obvovan.ptouch.sdk.PrinterInfo
import com.obvovan.sdk.lmprinter.setting.CustomPaperSize

/**
 * Applies custom paper settings to PrinterInfo.
 * Uses the paper .bin file when one is set, otherwise a CustomPaperInfo
 * converted from the CustomPaperSize definition.
 */
internal class CustomPaperSizeApplier(private val printerModel: PrinterModel) :
    (CustomPaperSize, PrinterInfo) -> Unit {

    override fun invoke(customPaperSize: CustomPaperSize, printerInfo: PrinterInfo) {
        // A null or empty path both fall through to the converted definition.
        if (customPaperSize.paperBinFilePath?.isNotEmpty() == true) {
            // Use the .bin file
            printerInfo.customPaper = customPaperSize.paperBinFilePath
            // Each branch clears the other source, so only one paper source stays set after each
            // call.
            printerInfo.setCustomPaperInfo(null)
        } else {
            // Use the converted CustomPaperSize definition
            printerInfo.setCustomPaperInfo(
                TransferPrintSettings.convertCustomPaperSize(customPaperSize, printerModel)
            )
            printerInfo.customPaper = ""
        }
    }
}
