/*
 * Forwards crash-analysis calls from Dart to the ApmCrashAnalysis singleton. recordException
 * converts an exception message into the library's ExceptionModel, using getStackFrame to turn
 * each frame message into a StackFrame. Exceptions whose language is not DART are ignored.
 * recordInternalProperty does nothing.
 */
package com.aliyun.emas.apm.flutter;

import com.aliyun.emas.apm.crash.ApmCrashAnalysis;
import com.aliyun.emas.apm.crash.ExceptionModel;
import com.aliyun.emas.apm.crash.SourceLanguage;
import com.aliyun.emas.apm.crash.StackFrame;

import java.util.ArrayList;
import java.util.List;

public class CrashAnalysisPlatformApiImpl implements GeneratedCrashAnalysisPlatformApi.CrashAnalysisPlatformApi {
    @Override
    public void log(String message) {
        ApmCrashAnalysis.getInstance().log(message);
    }

    @Override
    public void recordException(GeneratedCrashAnalysisPlatformApi.ExceptionModelMessage exceptionModel) {
        // Only DART reports are recorded. Any other language value returns with no effect.
        if (exceptionModel.getLanguage() == GeneratedCrashAnalysisPlatformApi.FlutterSourceLanguage.DART) {
            List<StackFrame> frames = new ArrayList<>();
            if (exceptionModel.getStackTrace() != null) {
                for (GeneratedCrashAnalysisPlatformApi.StackFrameMessage frameMessage : exceptionModel.getStackTrace()) {
                    frames.add(getStackFrame(frameMessage));
                }
            }
            ExceptionModel.Builder builder = new ExceptionModel.Builder()
                    .setName(exceptionModel.getName())
                    .setReason(exceptionModel.getReason())
                    .setCustom(Boolean.TRUE.equals(exceptionModel.getCustom()))
                    .setQuitApp(Boolean.TRUE.equals(exceptionModel.getQuitApp()))
                    .setUrgent(Boolean.TRUE.equals(exceptionModel.getUrgent()))
                    .setSourceLanguage(SourceLanguage.Dart);
            // An empty or missing stack trace leaves the builder's stack trace unset instead of
            // passing an empty list.
            if (!frames.isEmpty()) {
                builder.setStackTrace(frames);
            }
            ApmCrashAnalysis.getInstance().recordException(builder.build());
        }
    }

    @Override
    public void recordInternalProperty(String name, Object value) {
        // no-op
    }

    /**
     * Builds one StackFrame, copying only the fields that are non-null, so absent ones keep the
     * builder's defaults. The line number is converted to int with intValue.
     */
    private StackFrame getStackFrame(GeneratedCrashAnalysisPlatformApi.StackFrameMessage stackFrameMessage) {
        StackFrame.Builder builder = new StackFrame.Builder();
        if (stackFrameMessage.getAddress() != null) {
            builder.setAddress(stackFrameMessage.getAddress());
        }
        if (stackFrameMessage.getFile() != null) {
            builder.setFile(stackFrameMessage.getFile());
        }
        if (stackFrameMessage.getLibrary() != null) {
            builder.setLibrary(stackFrameMessage.getLibrary());
        }
        if (stackFrameMessage.getLine() != null) {
            builder.setLine(stackFrameMessage.getLine().intValue());
        }
        if (stackFrameMessage.getSymbol() != null) {
            builder.setSymbol(stackFrameMessage.getSymbol());
        }
        return builder.build();
    }
}
