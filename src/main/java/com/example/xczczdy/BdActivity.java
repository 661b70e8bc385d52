/*
 * Debug screen for the parking-brake tester. onCreate lays out the screen, wires the buttons, then
 * builds a ClientSocket from the "host" and "port" intent extras and this screen's handler, and
 * starts it. Each command button hands ClientSocket a command type and its matching command field.
 * Whatever message objects reach the handler are appended as lines to the status view, so the view
 * holds the running log of the session.
 */
package com.example.xczczdy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

//--------调试页面：连接驻车仪并发送调零、刷新、标定、保存指令---------
public class BdActivity extends Activity {
    private ClientSocket clientSocket; //驻车仪通信
    private TextView tvMsg; //通信状态显示

    /**
     * One shared Listener is attached to all eight buttons. An id that is not in the sys_bd layout
     * makes findViewById return null, and the loop then throws.
     */
    private void initControl()
    {
        tvMsg = (TextView) findViewById(R.id.bdTvMsg);
        Listener listener = new Listener();
        int[] ids = {R.id.bdBtnNlTd, R.id.bdBtnQyltd, R.id.bdBtnFwtd, R.id.bdBtnQysj,
                R.id.bdBtnFwsj, R.id.bdBtnBd, R.id.bdBtnSave, R.id.bdBtnBack};
        for (int id : ids) {
            findViewById(id).setOnClickListener(listener);
        }
    }

    private class Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            // Each command case pairs a CommandType with the command field of the same name on
            // clientSocket. The back case only finishes the screen.
            switch (v.getId())
            {
                case R.id.bdBtnNlTd: //网络调零
                    clientSocket.sendMsg(ClientSocket.CommandType.NLTD, clientSocket.CommandS_NlTd);
                    break;
                case R.id.bdBtnQyltd: //全桥调零
                    clientSocket.sendMsg(ClientSocket.CommandType.QYLTD, clientSocket.CommandS_QYLTD);
                    break;
                case R.id.bdBtnFwtd: //非电调零
                    clientSocket.sendMsg(ClientSocket.CommandType.FWTD, clientSocket.CommandS_FWTD);
                    break;
                case R.id.bdBtnQysj: //全桥刷新
                    clientSocket.sendMsg(ClientSocket.CommandType.QYSJ, clientSocket.CommandS_QYSJ);
                    break;
                case R.id.bdBtnFwsj: //非电刷新
                    clientSocket.sendMsg(ClientSocket.CommandType.FWSJ, clientSocket.CommandS_FWSJ);
                    break;
                case R.id.bdBtnBd: //标定
                    clientSocket.sendMsg(ClientSocket.CommandType.BD, clientSocket.CommandS_BD);
                    break;
                case R.id.bdBtnSave: //保存
                    clientSocket.sendMsg(ClientSocket.CommandType.SAVE, clientSocket.CommandS_Save);
                    break;
                case R.id.bdBtnBack: //返回
                    finish();
                    break;
            }
        }
    }

    //显示驻车仪通信结果
    private Handler handler = new Handler(){
        // A Handler built with no looper argument binds to the looper of the thread that creates
        // the activity. Messages with a null obj are dropped. Any other obj is appended through
        // its toString, so lines are never replaced.
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj != null) {
                tvMsg.append(msg.obj + "\n");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_bd);
        // initControl runs first, so tvMsg is assigned before the socket that reports through the
        // handler is even created.
        initControl();

        Intent intent = getIntent();
        // If the intent has no "port" extra, the port is 0.
        clientSocket = new ClientSocket(intent.getStringExtra("host"), intent.getIntExtra("port", 0), handler);
        clientSocket.initClientSocket();
    }
}
