/*
 * Uploads one local file as a single multipart/form-data part in an HTTP POST and reports progress
 * and outcome through an optional callback. The main upload method builds the part header and the
 * closing boundary first, so it can declare the exact body length before streaming the file in
 * chunks of chunkSize bytes. The two shorter overloads only fill in the field name or the file's
 * own name. The response is read only when a callback is given, and any failure inside the
 * transfer is reported to that callback and turns into a false result.
 */
package com.bririrex.app.sdk.transport.http2;

import android.text.TextUtils;

import com.bririrex.app.sdk.transport.error.TransportError;
import com.bririrex.app.sdk.transport.callback.TransferCallback;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class FileUploader {
    /** chunked size to read upload file  */
    public int chunkSize = 1024 * 1024 / 2;

    public boolean upload(String urlStr, String fieldName, String fileName, File file,
                          TransferCallback callback) throws TransportError {
        // A null field name becomes "*" in the Content-Disposition header.
        if(fieldName == null) {
            fieldName = "*";
        }

        // These checks run before the try block, so a TransportError here reaches the caller
        // instead of the callback and the false result.
        if (TextUtils.isEmpty(urlStr) || file == null || !file.exists()
                || TextUtils.isEmpty(fileName)) {
            throw new TransportError("param invalid.");
        }
        OutputStream out = null;
        FileInputStream in = null;
        BufferedReader responerReader = null;
        try {
            // A fresh random UUID per request serves as the boundary, so the marker is unlikely to
            // occur inside the file bytes.
            String BOUNDARY = UUID.randomUUID().toString();
            HttpURLConnection con = (HttpURLConnection) (new URL(urlStr)
                    .openConnection());
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Charset", "utf-8");// 设置编码
            con.setRequestProperty("connection", "keep-alive");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            con.setRequestProperty("Accept-Encoding", "gzip, deflate");
            con.setConnectTimeout(30 * 1000);// 超时为30秒

            StringBuffer contentBody = new StringBuffer();
            contentBody.append("--").append(BOUNDARY).append("\r\n");
            contentBody.append("Content-Disposition: form-data; name=\""+fieldName+"\"; filename=\""
                    + fileName + "\"" + "\r\n");
            contentBody.append("Content-Type: application/octet-stream" + "\r\n");
            contentBody.append("\r\n");
            StringBuffer endBoundary = new StringBuffer();
            endBoundary.append("\r\n");
            endBoundary.append("--" + BOUNDARY + "--\r\n");
            // lengths are counted in bytes, names may hold non-ASCII characters
            byte[] contentBytes = contentBody.toString().getBytes();
            // The closing part is CRLF, two dashes, the 36-character UUID, two dashes and CRLF,
            // which is 44 bytes; it is counted into the fixed length declared next, together with
            // the header bytes and the file length.
            byte[] endBytes = endBoundary.toString().getBytes();
            /*total request body length*/
            con.setFixedLengthStreamingMode(contentBytes.length + (int) file.length() + endBytes.length);
            // 连接，从openConnection()至此的配置必须要在 getOutputStream之前
            con.connect();
            out = con.getOutputStream();
            out.write(contentBytes);
            in = new FileInputStream(file);
            // onProgress receives the total file size once before any data is sent, while onTotal
            // below receives the running byte count after each read, e.g. 524288 and then 1048576
            // for a 1 MiB file read in full chunks.
            if(callback != null) {
                callback.onProgress(file.length());
            }
            long allSize = 0;
            byte[] bufferOut = new byte[this.chunkSize]; // chunked size to read upload file
            int bytes = 0;
            while ((bytes = in.read(bufferOut)) != -1) {
                out.write(bufferOut, 0, bytes);
                out.flush();
                allSize += bytes;
                if(callback != null) {
                    callback.onTotal(allSize);
                }
            }
            // The closing boundary follows the file bytes directly, and its leading CRLF ends the
            // file part.
            bufferOut = endBytes;
            out.write(bufferOut);
            out.flush();
            // Closing the output stream completes the request body before the status is requested;
            // the finally block closes both streams again.
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            // Without a callback the response is never read, and true is returned once the body
            // has been sent.
            if(callback != null) {
                int code = con.getResponseCode();
                responerReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = responerReader.readLine()) != null) {
                    Logger.debug("FileUploader", "upload--" + line);
                }
                IoUtils.closeQuietly(responerReader);
                Logger.debug("FileUploader", "upload response code:" + code);
                // Only 200 and 201 count as success; any other status is reported with code 4112.
                if (HttpURLConnection.HTTP_OK != code && HttpURLConnection.HTTP_CREATED != code) {
                    TransportError errorInfo = new TransportError("conn.getResponseCode()" + con.getResponseCode(),
                            4112);
                    callback.onError(errorInfo);
                }
                // The result handed to the callback is the local file's canonical path, not
                // anything from the response body.
                String szResut = file.getCanonicalPath();
                callback.onResult(szResut);
            }
            return true;
        } catch (Exception e) {
            // Any exception during connecting, writing or reading is wrapped with code 4113,
            // logged, and makes the method return false.
            if(callback != null) {
                TransportError errorInfo = new TransportError(4113, e);
                callback.onError(errorInfo);
            }
            Logger.error("FileUploader","file upload exception: "+e);
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(responerReader);
        }
        return false;
    }
    /**
     * Uses the file's own name and a null field name, which becomes "*".
     */
    public boolean upload(String urlStr, File file, TransferCallback callback) throws TransportError {
        return upload(urlStr, null, file.getName(), file, callback);
    }

    /**
     * Works like the three-argument form but keeps the caller's field name; both overloads call
     * file.getName() before validation, so a null file throws NullPointerException rather than
     * TransportError.
     */
    public boolean upload(String urlStr, String fieldName, File file, TransferCallback callback) throws TransportError {
        return upload(urlStr, fieldName, file.getName(), file, callback);
    }
}
