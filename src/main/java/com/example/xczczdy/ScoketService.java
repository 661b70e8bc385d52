/*
 * Bound service whose binder holds one TCP socket. connectServer opens it on a worker thread and
 * then starts recevie, which logs once a second how many bytes are waiting without reading them.
 * send writes one text line on its own thread. The caller and these threads share the socket
 * field, which only the connect thread assigns.
 */
package com.example.xczczdy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ScoketService extends Service {

    public class SocketBinder extends Binder
    {
        private Socket socket; //全局变量，便于在不同function之间传递socket
        private List<String> receiveMsg = new ArrayList<>();
        /**
         * Encoding send uses to turn each message into bytes.
         */
        private final static String bm = "GB2312";

        public void connectServer(String ip,int port)
        {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Log.i("Test","IP:"+ip+"|port:"+port);
                        // The socket is assigned on a worker thread, so until it connects the
                        // field stays null and send() only logs unConnect.
                        socket = new Socket(ip, port);
                        //设置连接保持
                        socket.setKeepAlive(true);
                        //设置Socket等待数据返回超时时间
                        socket.setSoTimeout(5000);
                        Log.i("Test", "连接服务器成功");
                        // Starts the monitor only after the socket has connected, so its loop
                        // never sees a null socket.
                        recevie();
                    } catch (Exception e) {
                        // A failed connect only logs, leaving socket null so later send calls
                        // return early.
                        Log.i("Test",e.toString());
                    }
                }
            }.start();
        }
        /**
         * 发送数据函数
         * @param msg  发送的string数据
         */
        public void send(String msg)
        {
            // Checked on the caller's thread before any writer thread starts.
            if(socket == null || !socket.isConnected())
            {
                Log.i("Test","unConnect");
                return;
            }
            new Thread()
            {
                @Override
                public void run() {
                    try {
                        Log.i("Test","SendMsg:" + msg);
                        // Autoflush is true, so println pushes the line out at once; a new writer
                        // wraps the same stream on every call and is not closed, which keeps the
                        // socket open.
                        PrintWriter printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),bm)),true);
                        printWriter.println(msg);
                    } catch (IOException e) {
                        Log.i("Test","SendError:" + e.getMessage());
                    }
                }
            }.start();
        }
        //每秒记录一次可读取的数据长度，出错后继续循环
        public void recevie()
        {
            new Thread()
            {
                @Override
                public void run() {
                    while (true)
                    {
                        try {
                            while (true)
                            {
                                // available only counts bytes readable without blocking; nothing
                                // is consumed, so the number grows as data arrives.
                                Log.i("Test","socketDataLength:"+socket.getInputStream().available());
                                Thread.sleep(1000);
                            }
                        } catch (IOException | InterruptedException e) {
                            Log.i("Test","socketReceiveError:" + e.toString());
                        }
                    }
                }
            }.start();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a fresh binder, with its own socket field, each time the system calls onBind.
        return new SocketBinder();
    }
}
