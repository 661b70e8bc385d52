/*
 * Settings screen that loads the server IP, port, test time and print style from the appConfig
 * preferences into the form and writes them back when Save passes validation. Back and Cancel just
 * close the page and discard edits. The spinner listener keeps printStyleIndex in step with the
 * selection, so SaveConfig can store it alongside the three text fields.
 */
package com.example.xczczdy;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class SetActivity extends Activity {
    private Intent intent; //接收intent对象
    private SharedPreferences sp; //用于保存设置数据，便于关闭程序再次打开是获取原参数
    private EditText etnIP,etnPort,etnTestTime; //输入的IP，端口，检测时间
    private Spinner spPrintStyle; // 打印方式选择
    private String ip; //IP获取文本变量
    private int port,testTime,printStyleIndex; //端口，检测时间，打印方式数字类型变量
    private String[] config;
    private Button btnBack,btnCancel,btnSave; //返回、取消、保存按钮

    private void initControl()
    {
        etnIP = (EditText) findViewById(R.id.setEtnIP);
        etnPort = (EditText) findViewById(R.id.setEtnPort);
        etnTestTime = (EditText) findViewById(R.id.setEtnTestTime);
        spPrintStyle = (Spinner) findViewById(R.id.setSpPrintStyle);

        btnBack = (Button) findViewById(R.id.setBtnBack);
        btnSave = (Button) findViewById(R.id.setBtnSave);
        btnCancel = (Button) findViewById(R.id.setBtnCancel);

        sp = getSharedPreferences("appConfig",MODE_PRIVATE);//从缓存文件读取数据，如没有则使用默认参数
        ip = sp.getString("IP","192.168.1.1");
        port = sp.getInt("Port",8887);
        testTime = sp.getInt("TestTimes",120);
        printStyleIndex = sp.getInt("PrintStyle",0);

        etnIP.setText(ip);
        etnPort.setText(Integer.toString(port));
        etnTestTime.setText(Integer.toString(testTime));
        spPrintStyle.setSelection(printStyleIndex);

        spPrintStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only updates the field; nothing is stored until Save.
                printStyleIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Listener listener = new Listener();
        btnBack.setOnClickListener(listener);
        btnCancel.setOnClickListener(listener);
        btnSave.setOnClickListener(listener);
    }

    /**
     * Checks run in order: empty fields, IP shape, IP parts, then port and time; the first failure
     * shows a toast and returns before anything is written.
     */
    private void SaveConfig()
    {
        String strip = etnIP.getText().toString(),strport = etnPort.getText().toString(),strtimes = etnTestTime.getText().toString();
        if((strip.isEmpty()) || (strport.isEmpty()) || (strtimes.isEmpty()))
        {
            Toast.makeText(this,"存在空值，无法保存",Toast.LENGTH_LONG).show();
            return;
        }
        // The dot is escaped because split takes a regex; "192.168.1" gives three parts and is
        // refused here.
        String[] ip_split = strip.split("\\.");
        if(ip_split.length != 4)
        {
            Toast.makeText(this,"IP长度不正确，请重新输入",Toast.LENGTH_LONG).show();
            return;
        }
        for( String s : ip_split)
        {
            try{
                // An empty or non-numeric part, as in "192..1.1", throws and is reported as a
                // format error.
                int i = Integer.parseInt(s); //string类型的数字转int类型
                // Each octet must be in 0..255.
                if((i > 255) || (i < 0))
                {
                    Toast.makeText(this,"IP超出0-255，请重新输入",Toast.LENGTH_LONG).show();
                    return;
                }
            }
            catch(NumberFormatException e)
            {
                Toast.makeText(this,"IP格式不正确，请重新输入",Toast.LENGTH_LONG).show();
                return;
            }
        }
        //IP输入通过

        int portTemp,timeTemp;
        try{
            // Both values are parsed before either range check, so a non-numeric time gives the
            // combined format message even when the port is valid.
            portTemp = Integer.parseInt(strport);
            timeTemp = Integer.parseInt(strtimes);
            // Port accepts 1 to 65534 and test time 60 to 360, so a port of 65535 or a time of 59
            // is refused.
            if((portTemp > 65534) || (portTemp < 1))
            {
                Toast.makeText(this,"端口超出允许范围，请重新输入",Toast.LENGTH_LONG).show();
                return;
            }
            else if((timeTemp > 360) || (timeTemp < 60))
            {
                Toast.makeText(this,"检测时间请在60-360之间，请重新输入",Toast.LENGTH_LONG).show();
                return;
            }
        }
        catch (NumberFormatException e)
        {
            Toast.makeText(this,"端口或检测时间数据格式不正确，请重新输入",Toast.LENGTH_LONG).show();
            return;
        }

        // Reached only when every check passes; commit writes all four values together.
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("IP",strip);
        ed.putInt("Port",portTemp);
        ed.putInt("TestTimes",timeTemp);
        ed.putInt("PrintStyle",printStyleIndex);
        ed.commit();
        // The in-memory copies change only after commit, so they match what was stored.
        ip = strip;
        port = portTemp;
        testTime = timeTemp;
        Toast.makeText(this,"保存成功",Toast.LENGTH_LONG).show(); //更新成功
    }

    private class Listener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.setBtnBack:case R.id.setBtnCancel: //取消不保存设置
                    finish(); //关闭页面
                    break;
                case R.id.setBtnSave: // 保存设置到APP缓存
                    SaveConfig();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sys_set);

        initControl();
    }
}
