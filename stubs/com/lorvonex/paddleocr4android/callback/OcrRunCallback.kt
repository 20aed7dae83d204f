// Stand-in for callback.OcrRunCallback of the PaddleOCR4Android library: the result of OCR.run.
package com.lorvonex.paddleocr4android.callback

import com.lorvonex.paddleocr4android.bean.OcrResult

interface OcrRunCallback {
    fun onSuccess(result: OcrResult)
    fun onFail(e: Throwable)
}
