// Stand-in for OCR of the PaddleOCR4Android library (com.lorvonex.paddleocr4android), whose engine
// runs only on Android devices and is served nowhere reachable here. It reads the text for real by
// handing on to Tesseract (org.bytedeco tesseract) with the English trained data of Debian's
// tesseract-ocr-eng, taken from $TESSDATA_PREFIX or else /usr/share/tesseract-ocr/5/tessdata.
// initModelSync loads the engine; run reads a bitmap on the OCR's own thread (one engine, one
// image at a time) and calls back on that thread, one box per word.
package com.lorvonex.paddleocr4android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.os.Handler
import android.os.HandlerThread

import com.lorvonex.paddleocr4android.bean.OcrResult
import com.lorvonex.paddleocr4android.bean.OcrResultModel
import com.lorvonex.paddleocr4android.callback.OcrRunCallback

import org.bytedeco.tesseract.TessBaseAPI
import org.bytedeco.tesseract.global.tesseract.PSM_SPARSE_TEXT
import org.bytedeco.tesseract.global.tesseract.RIL_WORD

class OCR(context: Context) {
    private val lock = Any()
    private var api: TessBaseAPI? = null
    private val thread = HandlerThread("OCR").apply { start() }
    private val handler = Handler(thread.looper)

    // Loads the engine and its trained data; true once it can read.
    fun initModelSync(config: OcrConfig): Result<Boolean> = runCatching {
        synchronized(lock) {
            val engine = api ?: TessBaseAPI().also { api = it }
            if (engine.Init(dataPath(), "eng") != 0) {
                engine.close()
                api = null
                false
            } else {
                // Labels lie anywhere on the picture, in no reading order.
                engine.SetPageSegMode(PSM_SPARSE_TEXT)
                engine.SetVariable("user_defined_dpi", "300")
                true
            }
        }
    }

    fun run(bitmap: Bitmap, callback: OcrRunCallback) {
        handler.post {
            val result = try {
                recognize(bitmap)
            } catch (e: Throwable) {
                callback.onFail(e)
                return@post
            }
            callback.onSuccess(result)
        }
    }

    fun onDestroy() {
        synchronized(lock) {
            api?.End()
            api?.close()
            api = null
        }
        thread.quitSafely()
    }

    private fun recognize(bitmap: Bitmap): OcrResult = synchronized(lock) {
        val engine = api ?: throw IllegalStateException("OCR model is not loaded")
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val rgb = ByteArray(width * height * 3)
        for (i in pixels.indices) {
            val p = pixels[i]
            rgb[i * 3] = (p shr 16).toByte()
            rgb[i * 3 + 1] = (p shr 8).toByte()
            rgb[i * 3 + 2] = p.toByte()
        }
        engine.SetImage(rgb, width, height, 3, width * 3)
        if (engine.Recognize(null) != 0) {
            throw IllegalStateException("Tesseract could not read the image")
        }
        val lines = ArrayList<String>()
        val boxes = ArrayList<OcrResultModel>()
        val words = engine.GetIterator()
        if (words != null) {
            try {
                if (!words.Empty(RIL_WORD)) {
                    do {
                        val textPtr = words.GetUTF8Text(RIL_WORD) ?: continue
                        val text = textPtr.getString(Charsets.UTF_8).trim()
                        textPtr.deallocate()
                        val left = IntArray(1)
                        val top = IntArray(1)
                        val right = IntArray(1)
                        val bottom = IntArray(1)
                        if (text.isEmpty() || !words.BoundingBox(RIL_WORD, left, top, right, bottom)) continue
                        lines.add(text)
                        boxes.add(OcrResultModel(listOf(
                            Point(left[0], top[0]), Point(right[0], top[0]),
                            Point(right[0], bottom[0]), Point(left[0], bottom[0]))))
                    } while (words.Next(RIL_WORD))
                }
            } finally {
                words.close()
            }
        }
        engine.Clear()
        OcrResult(lines.joinToString("\n"), boxes)
    }

    private fun dataPath(): String =
        System.getenv("TESSDATA_PREFIX") ?: "/usr/share/tesseract-ocr/5/tessdata"
}
