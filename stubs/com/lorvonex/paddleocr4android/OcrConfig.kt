// Stand-in for OcrConfig of the PaddleOCR4Android library (com.lorvonex.paddleocr4android), which is
// served nowhere reachable here. Only the settings PaddleOCR.kt touches. The Tesseract stand-in
// (OCR) reads the bitmap at its own size and its English data from the tessdata folder, so both
// values are kept as given.
package com.lorvonex.paddleocr4android

class OcrConfig {
    // Where the model files are (an assets folder of the app with the real library).
    var modelPath: String = "models/ocr_v2_for_cpu"

    // The network's input shape; [2] is the side length the image is fitted to.
    var inputShape: LongArray = longArrayOf(1, 3, 1920)
}
