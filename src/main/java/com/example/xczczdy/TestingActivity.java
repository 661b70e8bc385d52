/*
 * Test screen that shows vehicle data passed in a carinfo string array and tells the caller
 * through setResult whether that data arrived. onCreate runs initControl first, which binds the
 * views, puts the stored server IP into tvZzl and attaches one listener to all nine buttons. It
 * then runs initintent, which overwrites the text views from the array. Only the Back button has
 * an action in the listener.
 */
package com.example.xczczdy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class TestingActivity extends Activity {
    private Button btnBack,btnQl,btnQy,btnFw,btnTj,btnTestStart,btnCarMove,btnTestStop,btnTestFinish; //页面按钮
    private TextView tvtitle,tvStatus,tvZzl,tvZbzl,tvSsqyl,tvMbqyl,tvJs; //用于显示固定信息的textView
    private SharedPreferences sp; //用于保存设置数据，便于关闭程序再次打开是获取原参数
    private String[] carinfo; //调用程序传进来的车辆信息
    private Intent intent; //接收intent对象
    /**
     * Set true only when a carinfo array of at least seven entries arrives.
     */
    private boolean receive_msg_flag = false;

    private void initControl()
    {
        tvtitle = (TextView) findViewById(R.id.testTvtitle);
        tvStatus = (TextView) findViewById(R.id.testTvStatus);
        tvZzl = (TextView) findViewById(R.id.testTvZzl);
        tvZbzl = (TextView) findViewById(R.id.testTvZbzl);
        tvSsqyl = (TextView) findViewById(R.id.testTvSsqyl);
        tvMbqyl = (TextView) findViewById(R.id.testTvMbqyl);
        tvJs = (TextView) findViewById(R.id.testTvJs);

        btnBack = (Button) findViewById(R.id.testBtnBack);
        btnQl = (Button) findViewById(R.id.testBtnQl);
        btnQy = (Button) findViewById(R.id.testBtnQy);
        btnFw = (Button) findViewById(R.id.testBtnFw);
        btnTj = (Button) findViewById(R.id.testBtnTj);
        btnTestStart = (Button) findViewById(R.id.testBtnTestStart);
        btnCarMove = (Button) findViewById(R.id.testBtnCarMove);
        btnTestStop = (Button) findViewById(R.id.testBtnTestStop);
        btnTestFinish = (Button) findViewById(R.id.testBtnTestFinish);

        sp = getSharedPreferences("appConfig",MODE_PRIVATE);//从缓存文件读取数据，如没有则使用默认参数
        tvZzl.setText(sp.getString("IP","192.168.1.1"));

        Listener listener = new  Listener();
        btnBack.setOnClickListener(listener);
        btnQl.setOnClickListener(listener);
        btnQy.setOnClickListener(listener);
        btnFw.setOnClickListener(listener);
        btnTj.setOnClickListener(listener);
        btnTestStart.setOnClickListener(listener);
        btnCarMove.setOnClickListener(listener);
        btnTestStop.setOnClickListener(listener);
        btnTestFinish.setOnClickListener(listener);
    }

    /**
     * Sets the result code before the caller resumes: 0x1001 valid data, 0x2002 array too short,
     * 0x2003 no extras. The "result" extra holds 1, -2 or -1.
     */
    private void initintent()
    {
        //intent接收调用此页面的activity发来的数据
        intent = getIntent();
        Bundle bundle=intent.getExtras(); //得到传过来的bundle
        if(bundle != null)//判断是否有数据
        {
            // A missing "carinfo" key yields null here and is answered like a short array. The
            // lowercase key differs from PrinterActivity's "Carinfo".
            carinfo = bundle.getStringArray("carinfo"); //carinfo数组，至少7项
            // Seven entries cover indices 0 to 6 read below; any extra entries are ignored.
            if(carinfo != null && carinfo.length >= 7)
            {
                receive_msg_flag = true;
                setResult(0x1001, intent); //成功收到消息
                // The extra goes on the same Intent object passed to setResult, the one that
                // launched this screen, so the caller gets it back together with the original
                // carinfo extra.
                intent.putExtra("result","1"); // 保存返回结果，1 接收到信息
                tvtitle.setText(carinfo[0]);
                tvStatus.setText(carinfo[1]);
                tvZzl.setText(carinfo[2]);
                tvZbzl.setText(carinfo[3]);
                tvSsqyl.setText(carinfo[4]);
                tvMbqyl.setText(carinfo[5]);
                tvJs.setText(carinfo[6]);
            }
            else
            {
                // The text views keep their layout text, except tvZzl, which still shows the IP.
                setResult(0x2002, intent); //返回数据含义
                intent.putExtra("result","-2"); // -2 数据包结构错误
                Toast.makeText(this,"config为空",Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            setResult(0x2003, intent); //返回数据含义
            intent.putExtra("result","-1"); // -1 没有收到消息
            Toast.makeText(this,"bundle为空",Toast.LENGTH_LONG).show();
        }
    }

    private class Listener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            // Clicks from the other eight buttons match no case and do nothing.
            switch (v.getId())
            {
                case R.id.testBtnBack:
                    finish();
                    break;
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testing);

        initControl();
        initintent();
    }
}
