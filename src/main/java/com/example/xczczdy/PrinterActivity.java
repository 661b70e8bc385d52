/*
 * Shows one parking-brake test record passed in through the launching intent and prints it as a
 * text receipt on a Bluetooth thermal printer. onCreate calls initControl, which binds the views
 * and buttons, before initIntent, because initIntent writes the carinfos values straight into
 * those views. The print button runs printerResult on a new thread. That method finds the adapter
 * and printer through BluetoothUtil, asks getPrintResultString for a receipt built from carinfos
 * and printStyle, and sends it. Success and the failures it detects are posted to handler as
 * message codes, and handler turns them into toasts on the main thread.
 */
package com.example.xczczdy;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrinterActivity extends Activity {
    private Intent intent; // 用于接收其他activity发来的数据
    private String[] carinfos; //保存检测结果

    private TextView tvClhp,tvHpzl,tvVin,tvZbzl,tvZzl,tvQylxs,tvMbqyl; //打印页面固定信息TextView
    private TextView tvJcsjF,tvQylF,tvJcjgF,tvJcsjR,tvQylR,tvJcjgR; //打印页面检测结果TextView
    private Button btnBack,btnBackList,btnPrintResult; //返回、打印按钮

    // 热敏打印机
    private final int MSG_PRINT_SUCCESSFUL = 0x00000001; //打印成功
    private final int MSG_PRINT_FAILED1 = 0x00000002; //没有找到蓝牙适配器
    private final int MSG_PRINT_FAILED2 = 0x00000003; //没有连接到打印机
    /**
     * Posted by printerResult when getting a socket or sending data throws IOException.
     */
    private final int MSG_PRINT_FAILED3 = 0x00000004;
    private final int MSG_PRINT_FAILED4 = 0x00000005; //运算数据异常
    private final int MSG_PRINT_FAILED5 = 0x00000006;
    private BluetoothUtil blue_print; //蓝牙通信类 （包含打印程序）
    /**
     * Read by getPrintResultString: only 0 and 1 produce a receipt, and any other value yields an
     * empty string so nothing is printed.
     */
    private int printStyle = 0; // 打印方式
    /**
     * Parsed from carinfos[9] and carinfos[12] on the print thread; jcsjr stays null for a record
     * with no reverse test.
     */
    private Date jcsjf,jcsjr; //正负向检测时间
    /**
     * sdf must match the stored test-time strings or parsing fails; sdf_date and sdf_time split
     * one parsed time into the separate date and time lines on the receipt.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),sdf_date = new SimpleDateFormat("yyyy-MM-dd"),sdf_time = new SimpleDateFormat("HH:mm:ss");//时间日期格式化
    /**
     * Overwritten from carinfos[6] before each receipt is built, so 20 only holds until the first
     * print.
     */
    private int pd = 20; //坡度百分比
    private void initIntent()
    {
        intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null)//判断是否有数据
        {
            // The length check below guarantees indices 0 to 14 exist; index 5 is read neither
            // here nor in the receipt.
            carinfos = bundle.getStringArray("Carinfo"); //carinfo数组 0车牌号码 1车牌种类 2VIN 3整备质量 4总质量 6坡度 7阈值 8保持时间 9正向测试时间 10正向拉力 11正向结论 12反向测试时间 13反向拉力 14反向结论
            printStyle = bundle.getInt("printStyle",0); //获取打印方式
            if(carinfos.length >= 15)
            {
                tvClhp.setText(carinfos[0]);
                tvHpzl.setText(carinfos[1]);
                tvVin.setText(carinfos[2]);
                tvZbzl.setText(carinfos[3]);
                tvZzl.setText(carinfos[4]);
                // Shows the raw fraction from carinfos[6], while the receipt prints it as a whole
                // percent.
                tvQylxs.setText(carinfos[6]);
                tvMbqyl.setText(carinfos[7]);
                tvJcsjF.setText(carinfos[9]);
                tvQylF.setText(carinfos[10]);
                tvJcjgF.setText(carinfos[11]);
                // A null or empty reverse time marks a forward-only record, so the reverse row
                // shows dashes instead of indices 12 to 14.
                if ((carinfos[12] != null) && (carinfos[12].length() > 0))
                {
                    tvJcsjR.setText(carinfos[12]);
                    tvQylR.setText(carinfos[13]);
                    tvJcjgR.setText(carinfos[14]);
                }
                else
                {
                    tvJcsjR.setText("------");
                    tvQylR.setText("---");
                    tvJcjgR.setText("---");
                }
            }
            else
            {
                Toast.makeText(this,"获取的待打印信息异常，无法打印",Toast.LENGTH_LONG).show();
                // finish does not stop onCreate, which still creates the BluetoothUtil after this
                // method returns.
                this.finish(); //参数异常，关闭页面
            }
        }
        else //intent bundle为空
        {
            Toast.makeText(this,"bundle为空，获取待打印信息失败",Toast.LENGTH_LONG).show();
            this.finish(); //参数异常，关闭页面
        }
    }

    private void initControl() // 初始化控件
    {
        tvClhp = (TextView)findViewById(R.id.printTvClhp);
        tvHpzl = (TextView)findViewById(R.id.printTvHpzl);
        tvVin = (TextView)findViewById(R.id.printTvVin);
        tvZbzl = (TextView)findViewById(R.id.printTvZbzl);
        tvZzl = (TextView)findViewById(R.id.printTvZzl);
        tvQylxs = (TextView)findViewById(R.id.printTvQyklxs);
        tvMbqyl = (TextView)findViewById(R.id.printTvMbqyl);
        tvJcsjF = (TextView)findViewById(R.id.printTvJcsjF);
        tvQylF = (TextView)findViewById(R.id.printTvQylF);
        tvJcjgF = (TextView)findViewById(R.id.printTvJcjgF);
        tvJcsjR = (TextView)findViewById(R.id.printTvJcsjR);
        tvQylR = (TextView)findViewById(R.id.printTvQylR);
        tvJcjgR = (TextView)findViewById(R.id.printTvJcjgR);

        btnBack = (Button)findViewById(R.id.printBtnBack);
        btnBackList = (Button)findViewById(R.id.printBtnBackList);
        btnPrintResult = (Button)findViewById(R.id.printBtnPrintResult);

        //返回退出页面
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); //关闭页面
            }
        });
        btnBackList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); //关闭页面
            }
        });

        btnPrintResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bluetooth connect and send run on this thread, off the UI thread; results come back
                // through handler.
                new Thread(){ //打印在后台线程执行
                    @Override
                    public void run() {
                        printerResult();
                    }
                }.start();
            }
        });

        // 均加入下划线，美化页面
        tvClhp.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); //加下划线
        tvHpzl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        tvVin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        tvZbzl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG );
        tvZzl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvQylxs.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvMbqyl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvJcsjF.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvQylF.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvJcjgF.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvJcsjR.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvQylR.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvJcjgR.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Each failed check posts at most one message and returns; the order is adapter, device,
     * receipt text, then the two sends.
     */
    private void printerResult()
    {
        // This message is used only by the adapter, device and IOException branches; success uses
        // sendEmptyMessage instead.
        Message msg = handler.obtainMessage();
        BluetoothAdapter ba = BluetoothUtil.getBTAdapter(); // 查找蓝牙适配器
        if(ba == null)// 判断是否找到蓝牙适配器
        {
            msg.what = MSG_PRINT_FAILED1; //未找到蓝牙适配器
            msg.obj = "请打开设备蓝牙";
            handler.sendMessage(msg);
            return; //不存在蓝牙适配器，退出函数
        }

        // Looks up the printer through the adapter found above; a null result is reported as
        // FAILED2.
        BluetoothDevice device = BluetoothUtil.getDevice(ba);
        if (device == null) {
            msg.what = MSG_PRINT_FAILED2; //未连接打印机
            msg.obj = "请确保打印机蓝牙[InnterPrinter]已成功连接";
            handler.sendMessage(msg);
            return;
        }
        String printString = getPrintResultString();
        // An empty string means either an unsupported printStyle, dropped with no message, or a
        // parse failure that getPrintResultString has already posted as FAILED4, so nothing more
        // is posted here.
        if(printString.isEmpty())
        {
            return;
        }
        // The text is sent as UTF-8, so each Chinese label character becomes three bytes.
        byte[] Print = printString.getBytes(StandardCharsets.UTF_8);
        try {
            // 先发送打印机指令，再发送打印内容，每次重新获取socket
            BluetoothUtil.sendData(new byte[]{0x1C, 0x26, 0x1C, 0x43, (byte) 0xFF},BluetoothUtil.getSocket(device));
            BluetoothUtil.sendData(Print, BluetoothUtil.getSocket(device));
            // Posted only after both sendData calls return without throwing.
            handler.sendEmptyMessage(MSG_PRINT_SUCCESSFUL);
        } catch (IOException e) {
            // Socket errors go through handler, because this catch runs on the print thread.
            msg.what = MSG_PRINT_FAILED3;
            msg.obj = "getSocketError:"+e.getMessage();
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds the receipt text on the print thread and returns an empty string when nothing should
     * be printed.
     */
    private String getPrintResultString()
    {
        String printResultStr = "";
        // Separate from printerResult's message and sent only when parsing fails.
        Message msg = handler.obtainMessage();
        switch (printStyle) // 根据打印方式生成报文
        {
            case 0:case 1: //打印方式0和1采用此报文打印
                try //异常捕获，防止类型转换失败闪退
                {
                    // All the parses run before any text is built, so one bad field aborts the
                    // whole receipt.
                    jcsjf = sdf.parse(carinfos[9]);
                    // A forward-only record has no reverse time, as in initIntent; its reverse time
                    // and date print as ------.
                    jcsjr = (carinfos[12] != null && carinfos[12].length() > 0) ? sdf.parse(carinfos[12]) : null;
                    // carinfos[6] is a fraction turned into a whole percent by truncation: "0.2"
                    // gives 0.2f times 100, about 20.0000003, and the int cast leaves 20.
                    pd = (int)(Float.parseFloat(carinfos[6]) * 100);
                }
                catch (ParseException | NumberFormatException e)
                {
                    msg.what = MSG_PRINT_FAILED4; //数据转换异常
                    msg.obj = "检测数据异常：" + e.getMessage();
                    handler.sendMessage(msg);
                    break;
                }

                // The lines run from the signature blanks through the reverse result, the forward
                // result, the settings and the vehicle, and end with the title block and three
                // blank lines.
                printResultStr = "*******************************\n" +
                        " \n" +
                        "监督人员：____________________\n" +
                        " \n" +
                        " \n" +
                        "检测人员：____________________\n" +
                        " \n" +
                        "检测时间：" + (jcsjr != null ? sdf_time.format(jcsjr) : "------") + "\n" +
                        "检测日期：" + (jcsjr != null ? sdf_date.format(jcsjr) : "------") + "\n" +
                        "结    论：" + carinfos[14] + "\n" +
                        "拉    力：" + carinfos[13] + "daN\n" +
                        "方    向：反向\n" +
                        "检测时间：" + sdf_time.format(jcsjf) + "\n" +
                        "检测日期：" + sdf_date.format(jcsjf) + "\n" +
                        "结    论：" + carinfos[11] + "\n" +
                        "拉    力：" + carinfos[10] + "daN\n" +
                        "方    向：正向\n" +
                        "保持时间：" + carinfos[8] + "s\n" +
                        "阈    值：" + carinfos[7] + "daN\n" +
                        "坡    度：" + pd + "%\n" +
                        "车辆质量：" + carinfos[3] + "kg\n" +
                        "车辆识别码：" + carinfos[2] + "\n" +
                        "车辆号码：" + carinfos[0] + "\n" +
                        "===============================\n" +
                        "         驻车制动检测仪\n" +
                        "===============================\n" +
                        " \n" +
                        " \n" +
                        " \n";
                break; //打印报文拼接完成
            default:break; // 其他类型放弃打印
        }
        return printResultStr;
    }

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * handleMessage and its toasts run on that thread.
     */
    private Handler handler = new  Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
                case MSG_PRINT_SUCCESSFUL:
                    Toast.makeText(PrinterActivity.this,"打印完成！",Toast.LENGTH_LONG).show();
                    break;
                // MSG_PRINT_FAILED5 is never posted from this class. A FAILED5 message would be
                // silently dropped.
                case MSG_PRINT_FAILED1:case MSG_PRINT_FAILED2:case MSG_PRINT_FAILED3:case MSG_PRINT_FAILED4:
                    // msg.obj holds the text set by the sender; for FAILED3 it is the IOException
                    // message with a prefix.
                    Toast.makeText(PrinterActivity.this,(String)msg.obj,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_print);

        initControl(); //初始化控件
        // Must follow initControl, since initIntent fills the text views that initControl binds.
        initIntent(); //初始化Intent，填充控件

        // 初始化
        blue_print = new BluetoothUtil();
    }

}
