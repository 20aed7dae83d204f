/*
 * Wraps an OCR engine. initOCR loads a model synchronously and records the outcome in
 * ocrInitStatus. AnalyzeBitmap runs recognition and, on success, builds one "text,x,y" line per
 * detected box, tracks the smallest box width among qualifying lines in textWidth, and passes the
 * text to the caller's IRunImgCallback. decodeStatus and decodeResult are reset at the start of
 * each run, and onDestroy releases the engine.
 */
package com.lorvonex.paddleocr4android

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.lorvonex.paddleocr4android.bean.OcrResult
import com.lorvonex.paddleocr4android.callback.OcrRunCallback

import kotlin.math.abs

class PaddleOCR(context: Context) {
    private val TAG: String = "PaddleOCR"
    private var ocr: OCR=OCR(context)
    var ocrInitStatus: Boolean=false
    var decodeStatus: Boolean=false
    var decodeResult: String=""
    var textWidth:Int=-1

    interface IRunImgCallback{
        fun dealWithData(data: String)// 处理数据方法
    }

    //初始化OCR
    fun initOCR(context: Context,
                is4K:Boolean){
//新的权重需要放到models/ocr_v2_for_cpu下
        Log.i(TAG, "onSuccess: 开始加载模型")
        ocrInitStatus=false
        val config = OcrConfig()
        if(!is4K){
            // When not 4K, the input shape becomes 1,3,1280; index 2 is the recognition width
            // logged below.
            config.inputShape= longArrayOf(1, 3,1280);
        }
        Log.i(TAG, "initOCR: 识别宽度 ${config.inputShape[2]}")
        config.modelPath = "models/ocr_v2_for_cpu"
        val onceStatus=ocr.initModelSync(config)
        // ocrInitStatus ends true only when the call succeeds and returns true; a false result or
        // an exception leaves it false.
        onceStatus.onSuccess {
            if(it){
                Log.i(TAG, "onCreate: init success")
               ocrInitStatus=true
            }
            else{
                Log.i(TAG, "onCreate: init failure")
                ocrInitStatus=false
            }
        }.onFailure {
            it.printStackTrace()
            ocrInitStatus=false
        }
        Log.i(TAG, "initOCR: 加载模型完成")
    }
    //调用OCR接口，参数为接口返回值类的接口
    fun AnalyzeBitmap(
        bitmap: Bitmap,
        mIRunImgCallback: IRunImgCallback
    ) {
        decodeStatus=false
        decodeResult=""
        //配置运行完成的回调函数
        val runCallback: OcrRunCallback = object : OcrRunCallback {
            override fun onSuccess(result:OcrResult) {
                val simpleRst = result.simpleText
                val outputRawResult=result.outputRawResult
                // With no boxes, decodeResult stays empty, yet the callback below still receives
                // the empty string.
                if(outputRawResult.isNotEmpty()){
                    var ocrLines=simpleRst.split("\n")
                    textWidth=-1
                    var decodeRst=""
                    for ((i, box) in outputRawResult.withIndex()){
                        // The i-th line of simpleText is paired with the i-th box, using the box's
                        // first point, e.g. "AB#01" at (10,20) gives "AB#01,10,20".
                        decodeRst=decodeRst+"${ocrLines[i]},${box.points[0].x},${box.points[0].y}\n"
                        //top left x - top right x，左上小于右上少
                        //求解字的宽度
                        if(ocrLines[i].contains("#0")&&ocrLines[i].length>=4){
                            // Width is the x distance between the first two points, e.g. 40 and 10
                            // give 30; the minimum is kept, and -1 means none yet.
                            var tmpX=box.points[0].x-box.points[1].x
                            tmpX= abs(tmpX)
                            if(textWidth>tmpX||textWidth==-1){
                                textWidth=tmpX
                            }
                        }
                    }
                    decodeResult=decodeRst
                }
                Log.i(TAG, "onSuccess: 分组阈值 ${textWidth}")
                Log.i(TAG, "onSuccess: 识别成功！\n${decodeResult}")
                decodeStatus=true
                mIRunImgCallback.dealWithData(decodeResult)
            }
            // A failure is only logged: decodeStatus stays false and the caller's callback is not
            // invoked.
            override fun onFail(e:Throwable) {
                Log.e(TAG, "onFail: 识别失败！", e)
            }
        }
        //输入图片
        ocr.run(bitmap,runCallback)
    }

    //销毁OCR
    fun onDestroy() {
        ocr?.onDestroy()
    }
}
