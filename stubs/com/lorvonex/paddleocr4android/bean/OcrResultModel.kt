// Stand-in for a box of the PaddleOCR4Android library's OcrResult: its corners (points[0]
// top-left, [1] top-right, [2] bottom-right, [3] bottom-left), in image pixels; its text is the
// line of the same index in OcrResult.simpleText.
package com.lorvonex.paddleocr4android.bean

import android.graphics.Point

data class OcrResultModel(
    val points: List<Point>
)
