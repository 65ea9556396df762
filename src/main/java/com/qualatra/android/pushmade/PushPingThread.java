/*
 * Runs a loop on its own thread that pings a host about every three seconds until told to stop,
 * and logs each outcome. The volatile exit flag is the only shared state. setExit(true) from
 * another thread ends the loop after its current second, and setExit(false) must come before the
 * runnable is started again.
 */
package com.qualatra.android.pushmade;

import android.content.Context;

import com.qualatra.android.pushmade.diagnostic.log.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ping node service
 *
 * */
public class PushPingThread implements Runnable {
    private Context context;
    /**
     * This is the default target; the pushmade.pingHost system property overrides it in ping.
     */
    private static final String pingHost = "push-server.example";

    public volatile boolean exit = false;

    public PushPingThread(Context context) {
        this.context = context;
    }

    //外部对象可以通过调用该函数来停止ping循环
    public void setExit(boolean exit) {
        this.exit = exit;
    }

    @Override
    public void run() {
        //每三秒进行一次ping的监测
        int i = 0;
        // Each pass sleeps one second and counts. Every third pass resets the counter and pings,
        // so with the ping's own time added the period is at least three seconds.
        while (!exit) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            i++;

            if (i >= 3) {
                i = 0;
                ping();
            }
        }
    }

    public final boolean ping() {
        String result = null;
        Process p = null;
        try {
            // -c 1 sends one packet and -w 3 caps the run at three seconds.
            p = Runtime.getRuntime().exec("ping -c 1 -w 3 " + System.getProperty("pushmade.pingHost", pingHost));
            // 读取ping的输出
            InputStream input = p.getInputStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer stringBuffer = new StringBuffer();
            String content = "";
            // The output is drained before waitFor so the child is not left blocked on a full
            // pipe.
            while ((content = in.readLine()) != null) {
                stringBuffer.append(content);
            }
            DebugLog.log("------ping start----- result content = " + stringBuffer.toString());
            // ping的状态
            int status = p.waitFor();

            // Exit status 0 means a reply arrived. The finally block still runs, destroying the
            // process and logging success before true is returned.
            if (status == 0) {
                result = "success";
                return true;
            } else {
                result = "failed";
                DebugLog.log("----ping status--- status = " + status + " ---  result =" + result);
            }
        } catch (IOException e) {
            result = "IOException" + e.getMessage();
        } catch (InterruptedException e) {
            result = "InterruptedException" + e.getMessage();
        } finally {
            if (p != null) {
                p.destroy();
            }
            DebugLog.log("----ping end --- result = " + result);
        }
        return false;
    }
}
