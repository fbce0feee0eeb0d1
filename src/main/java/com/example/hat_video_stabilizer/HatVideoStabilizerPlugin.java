/*
 * Runs video stabilization for Dart over the hat_video_stabilizer channel. The constructor creates
 * the library wrapper and a single-thread executor. Attaching creates the channel, prepares a
 * stabilizer workspace under the external cache directory, initializes the library and registers a
 * listener that forwards progress as onProgress calls. processVideo validates paths on the calling
 * thread, then runs the library on the executor. It answers through the main-thread handler with a
 * JSON string that has the same five keys on success and on each handled failure. cancel sets the
 * shared volatile isCancelled flag and asks the library to stop; the worker reads that flag only
 * when processing throws.
 */
package com.example.hat_video_stabilizer;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.talvanor.videostabilizer.OnVideoProcessProgressListener;
import com.talvanor.videostabilizer.VideoStabilizerLib;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * HatVideoStabilizerPlugin
 */
public class HatVideoStabilizerPlugin implements FlutterPlugin, MethodCallHandler {

    /// MethodChannel 名称，需要与 Dart 端保持一致
    private static final String CHANNEL_NAME = "hat_video_stabilizer";

    /// TAG 标签，用于日志输出
    private static final String TAG = "HatVideoStabilizer";

    /// 错误码定义
    private static final int ERROR_CODE_SUCCESS = 0;            // 成功
    /**
     * Failure codes are negative and travel inside the JSON payload, never as channel errors. -999
     * is used when the library's map carries no errorCode.
     */
    private static final int ERROR_CODE_FILE_NOT_FOUND = -1;    // 文件不存在
    private static final int ERROR_CODE_UNSUPPORTED_FORMAT = -2; // 格式不支持
    private static final int ERROR_CODE_READ_ERROR = -3;       // 读写错误
    private static final int ERROR_CODE_PROCESS_ERROR = -4;    // 处理错误
    private static final int ERROR_CODE_OUTPUT_NOT_WRITABLE = -5; // 输出不可写
    private static final int ERROR_CODE_CANCELLED = -6;        // 操作已取消
    private static final int ERROR_CODE_UNKNOWN = -999;         // 未知错误

    /// 主线程 Handler，投递到主线程
    private final Handler handler = new Handler(Looper.getMainLooper());

    /// 与 Flutter 通信的 channel
    private MethodChannel channel;

    /// 防抖 Lib 库
    private VideoStabilizerLib videoStabilizerLib;

    /// 线程池
    private ExecutorService executorService;

    /// 取消标志
    private volatile boolean isCancelled = false;

    /**
     * 创建 Lib 库和线程池
     */
    public HatVideoStabilizerPlugin() {
        videoStabilizerLib = new VideoStabilizerLib();
        // With a single worker thread, a second processVideo call queues behind the first instead
        // of running alongside it, while both share the one isCancelled flag.
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Flutter plugin 的入口
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this);

        // 初始化 lib 库
        String workspace = Objects.requireNonNull(flutterPluginBinding.getApplicationContext().getExternalCacheDir()).getAbsolutePath()
                + File.separator + "stabilizer";
        // requireNonNull above throws when there is no external cache directory, so attaching
        // fails before the library is initialized.
        File workSpaceDir = new File(workspace);
        if (!workSpaceDir.exists()) {
            workSpaceDir.mkdirs();
        }
        videoStabilizerLib.init(flutterPluginBinding.getApplicationContext(), workspace);

        // 设置进度回调
        setupProgressCallback();
    }

    /**
     * 设置进度回调
     */
    private void setupProgressCallback() {
        videoStabilizerLib.setProgressCallback(new OnVideoProcessProgressListener() {
            @Override
            public void onProgress(int progress) {
                // 将 0-100 的进度转换为 0.0-1.0 的比例
                double progressValue = progress / 100.0;
                // Progress 45 becomes 0.45. Posting to the main looper runs invokeMethod on the
                // thread Flutter requires for channel calls, whatever thread the library reports
                // from.
                if (channel != null) {
                    handler.post(() -> channel.invokeMethod("onProgress", progressValue));
                }
            }
        });
    }

    /**
     * 处理 Flutter 端的方法调用
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        switch (call.method) {
            case "processVideo":
                processVideo(call, result);
                break;
            case "cancel":
                cancel(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 视频处理方法
     */
    private void processVideo(@NonNull MethodCall call, @NonNull Result result) {
        // 获取参数
        final String inputPath = call.argument("inputPath");
        final String outputDir = call.argument("outputDir");
        final Map<String, Object> config = call.argument("config");

        // 1. 检查输入路径和输出目录是否为空
        if (inputPath == null || inputPath.isEmpty()) {
            // Validation failures are sent through result.success with a JSON error body, so Dart
            // gets the same shape as a finished run and must check the success key.
            result.success(createErrorResult(ERROR_CODE_FILE_NOT_FOUND, "输入路径不能为空"));
            return;
        }

        if (outputDir == null || outputDir.isEmpty()) {
            result.success(createErrorResult(ERROR_CODE_OUTPUT_NOT_WRITABLE, "输出目录不能为空"));
            return;
        }

        // 2. 检查输入文件是否存在
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            result.success(createErrorResult(ERROR_CODE_FILE_NOT_FOUND, "输入文件不存在: " + inputPath));
            return;
        }

        File outputDirFile = new File(outputDir);
        if (!outputDirFile.exists()) {
            // A missing output directory is created along with its parents; only a failed mkdirs
            // is reported as not writable.
            if (!outputDirFile.mkdirs()) {
                result.success(createErrorResult(ERROR_CODE_OUTPUT_NOT_WRITABLE, "无法创建输出目录: " + outputDir));
                return;
            }
        }

        // 3. 检查输出目录是否可写
        if (!outputDirFile.canWrite()) {
            result.success(createErrorResult(ERROR_CODE_OUTPUT_NOT_WRITABLE, "输出目录不可写: " + outputDir));
            return;
        }

        // 重置取消标志
        isCancelled = false;

        // 4. 处理 config 参数
        Map<String, Object> processConfig = config != null ? config : new HashMap<>();

        // 5. 在后台线程中处理视频
        executorService.execute(() -> {
            try {
                // 调用库方法处理视频
                LogUtil.d(TAG, "开始处理视频: " + inputPath + " -> " + outputDir);
                // Blocks the worker thread for the whole run; the reply is posted later from the
                // main thread.
                Map<String, Object> videoResult = videoStabilizerLib.processVideo(inputPath, outputDir, processConfig);

                // 解析返回结果
                Boolean success = (Boolean) videoResult.get("success");

                // 统一结构化结果制定，方便处理
                Integer finalErrorCode;
                String finalErrorMsg;
                String finalOutputPath;
                Long finalProcessMs;

                // Each value must have its cast type. A null map or a mismatched type throws, and
                // the catch below reports it with the generic processing code, because neither
                // exception type is matched there.
                finalErrorCode = (Integer) videoResult.get("errorCode");
                finalErrorMsg = (String) videoResult.get("errorMessage");
                finalOutputPath = (String) videoResult.get("outputPath");
                finalProcessMs = (Long) videoResult.get("processingTimeMs");

                LogUtil.d(TAG, "视频处理完成, 耗时: " + finalProcessMs + "ms");

                // 构建返回到 Flutter 的 JSON 字符串
                JSONObject resultJson = new JSONObject();
                // Missing entries are filled in: success becomes false, errorCode the unknown
                // code, and the rest JSON null. This keeps all five keys present.
                resultJson.put("success", success != null ? success : false);
                resultJson.put("errorCode", finalErrorCode != null ? finalErrorCode : ERROR_CODE_UNKNOWN);
                resultJson.put("errorMessage", finalErrorMsg != null ? finalErrorMsg : JSONObject.NULL);
                resultJson.put("outputPath", finalOutputPath != null ? finalOutputPath : JSONObject.NULL);
                resultJson.put("processingTimeMs", finalProcessMs != null ? finalProcessMs : JSONObject.NULL);

                // 返回 JSON 字符串，回复投递到主线程
                handler.post(() -> result.success(resultJson.toString()));

            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "视频处理异常" + e.getMessage());
                // 检查是否为取消错误
                if (isCancelled) {
                    // The flag is checked only on this exception path. A run that returns normally
                    // after cancel is reported from the library's own map.
                    handler.post(() -> result.success(createErrorResult(ERROR_CODE_CANCELLED, "操作已取消")));
                } else {
                    // 根据异常类型细分错误码
                    int errorCode = ERROR_CODE_PROCESS_ERROR;
                    // FileNotFoundException is tested before IOException because it is a subclass
                    // of it; in the reverse order it would be reported as a read error.
                    if (e instanceof FileNotFoundException) {
                        errorCode = ERROR_CODE_FILE_NOT_FOUND;
                    } else if (e instanceof IOException) {
                        errorCode = ERROR_CODE_READ_ERROR;
                    } else if (e instanceof IllegalArgumentException) {
                        errorCode = ERROR_CODE_UNSUPPORTED_FORMAT;
                    } else if (e instanceof SecurityException) {
                        errorCode = ERROR_CODE_OUTPUT_NOT_WRITABLE;
                    }
                    // A null exception message falls back to a fixed text, so errorMessage is
                    // never null here.
                    String error = createErrorResult(errorCode, e.getMessage() != null ? e.getMessage() : "处理失败");
                    handler.post(() -> result.success(error));
                }
            }
        });
    }

    /**
     * 取消视频处理
     */
    private void cancel(@NonNull Result result) {
        try {
            // The flag is set before the library is told to stop, so a worker that throws because
            // of the cancel sees it. It stays set until the next processVideo resets it, even when
            // nothing was running.
            isCancelled = true;
            videoStabilizerLib.cancel();
            LogUtil.d(TAG, "取消视频处理");
            // Replies null at once. The interrupted run still answers its own processVideo call
            // separately.
            result.success(null);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "取消操作失败" + e.getMessage());
            result.error("CANCEL_ERROR", e.getMessage() != null ? e.getMessage() : "取消操作失败", null);
        }
    }

    /**
     * 创建错误结果的 JSON 字符串
     *
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @return JSON 字符串
     */
    private String createErrorResult(int errorCode, String errorMessage) {
        JSONObject resultJson = new JSONObject();
        try {
            // Uses the same five keys as the worker's success path, so Dart can parse every reply
            // with one model.
            resultJson.put("success", false);
            resultJson.put("errorCode", errorCode);
            resultJson.put("errorMessage", errorMessage);
            resultJson.put("outputPath", JSONObject.NULL);
            resultJson.put("processingTimeMs", JSONObject.NULL);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "创建错误结果失败" + e.getMessage());
        }
        return resultJson.toString();
    }

    /**
     * Flutter plugin 销毁
     */
    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // 清理资源
        channel.setMethodCallHandler(null);
        // 移除所有待处理的回调
        handler.removeCallbacksAndMessages(null);
        // 清除进度回调，避免内存泄漏
        try {
            // The handler has already dropped any queued progress posts and undelivered replies.
            // Removing the listener stops the library from calling back into this plugin.
            videoStabilizerLib.setProgressCallback(null);
        } catch (Exception e) {
            LogUtil.w(TAG, "清除进度回调时出错: " + e.getMessage());
        }
        // 取消正在进行的操作
        try {
            videoStabilizerLib.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.w(TAG, "清理资源时出错" + e.getMessage());
        }
        // shutdownNow interrupts the running task and discards queued ones. This executor accepts
        // no work afterwards; only a new plugin instance creates another.
        executorService.shutdownNow();
    }

}
