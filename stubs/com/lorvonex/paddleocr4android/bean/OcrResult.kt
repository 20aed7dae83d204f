// Stand-in for bean.OcrResult of the PaddleOCR4Android library: the text of one run, one line per
// box in simpleText, and each box with its corner points in outputRawResult (same order).
package com.lorvonex.paddleocr4android.bean

data class OcrResult(
    val simpleText: String,
    val outputRawResult: List<OcrResultModel>
)
