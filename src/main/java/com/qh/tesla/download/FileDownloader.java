/*
 * Downloads a URL to a local file on a fixed pool of five threads and reports through a
 * caller-supplied Handler. Each downloadFile call queues one job. The job creates the parent
 * directory, removes any existing file at the target and streams the response in 1 KB chunks.
 * After each chunk it sends a message with what = 1 and obj = the Integer percent done so far. An
 * IOException sends what = 2 with no obj.
 */
package com.qh.tesla.download;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader {
    private static FileDownloader instance;
   private ExecutorService executor=null;

    private final int threadCount=5;

    public FileDownloader() {
    }

    /**
     * Lazily creates the shared instance; the constructor is public, so other instances can exist,
     * each with its own pool.
     */
    public static FileDownloader getInstance() {
        if (null == instance) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * 创建一个执行器
     */
    private ExecutorService getExecutor() {
        // The pool is created on the first download, and later jobs queue on those five threads.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threadCount);
        }
        return executor;
    }

    /**
     * 下载文件放入文件夹
     */
    public void downloadFile(final Handler handler, final String url, final String filePath) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The parent folder is everything before the last '/'; a path without '/'
                    // makes lastIndexOf return -1, and substring then throws outside the catch
                    // blocks.
                    String filePath1 = filePath.substring(0, filePath.lastIndexOf("/"));
                    File temp = new File(filePath1);
                    if (!temp.exists())
                        temp.mkdirs();
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream is = conn.getInputStream();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        byte[] buf = new byte[1024];
                        int len = 0;
                        float percent = 0;
                        conn.connect();
                        float fileLength = conn.getContentLength();
                        while ((len = is.read(buf)) != -1) {
                            Message message = new Message();
                            message.what = 1;
                            percent += len;
                            fos.write(buf, 0, len);
                            // Bytes written so far over the content length, times 100; for
                            // example, with a 2048-byte file, the first 1024-byte read gives 50.
                            message.obj = (int) (percent / fileLength * 100);
                            handler.sendMessage(message);
                        }
                    }
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    Message message = new Message();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }
        });
    }

}
