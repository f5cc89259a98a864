/*
 * Serializable holder for a failed process's name, message and stack frames, so they can pass
 * between processes; buildReport turns them into a text report.
 */
package com.bririrex.app.sdk.sync.childprocess;

import java.io.Serializable;

/**  
 * 保存异常详情信息用于进程间数据传递
 */

public class ChildProcessException implements Serializable{
    public String       processName;
    public String       message;
    public StackTraceElement[]      stackTrace;

    public String buildReport(){
        StringBuilder stringBuilder = new StringBuilder("ChildProcessException ").append("processName: ").append(processName).append("\n");
        stringBuilder.append("message: ").append(message);
        // Frames 0 to 2 are left out: with 5 frames only indexes 3 and 4 are printed, each as
        // Class.method(File:line), and a null or shorter stack gives just the header and message.
        int indx = 3;
        if (null != stackTrace){
            for (; indx < stackTrace.length; indx++){
                stringBuilder.append("\n");
                stringBuilder.append(stackTrace[indx].getClassName()).append(".");
                stringBuilder.append(stackTrace[indx].getMethodName());
                stringBuilder.append("(");
                stringBuilder.append(stackTrace[indx].getFileName());
                stringBuilder.append(":").append(stackTrace[indx].getLineNumber());
                stringBuilder.append(")");
            }
        }

        return stringBuilder.toString();
    }
}
