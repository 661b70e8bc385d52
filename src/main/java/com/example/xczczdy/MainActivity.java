/*
 * Main screen: it collects a vehicle's plate prefix, plate type, plate number, VIN and two masses,
 * and opens the other screens by intent action. On creation it starts the login screen for a
 * result. A RESULT_CANCELED or 0x1002 reply closes this screen, while 0x1001 with result 1 stores
 * the user name. onResume reloads the settings from the "appConfig" preferences every time, so
 * values saved on the settings screen apply on return. The test button packs the fields and
 * settings into a seven-item string array for the testing screen.
 */
package com.example.xczczdy;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

//--------主界面---------
public class MainActivity extends AppCompatActivity {

    private Spinner spSf;             //号牌省份
    private Spinner spHpzl;           //号牌种类
    private EditText etnClhp;         //车牌号牌
    private EditText etnVin;          //vin号
    private EditText etnZzl;          //整车质量
    private EditText etnZbzl;         //最大设计总质量
    private Button btnNextCar;        //下一车
    private Button btnSet;            //设置
    private Button btnBd;             //调试
    private Button btnLogs;           //历史记录
    private Button btnTest;           //检测

    private dbHelper db_helper = null;

    /**
     * Loaded from resources; each spinner's selected position indexes straight into these arrays,
     * so their order has to match the spinner entries.
     */
    private String[] ShengFen;
    private String[] HPZL;

    /**
     * hpqz and hpzl start with fixed values and are overwritten when a spinner reports a
     * selection.
     */
    private String hpqz;
    private String hpzl;
    private String clhp;
    private String vin;          //vin号
    private String zzl;          //整车质量
    private String zbzl;         //最大设计总质量

    /**
     * Holds TestTimes as text, default "120", refreshed in each onResume.
     */
    private String bcsj;        //保存时间
    /**
     * Stays null until a login result with result 1 arrives; it is passed as the last carinfo
     * item.
     */
    private String UserNow;
    private int printStyle=0;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //隐藏标题栏
        ActionBar supportActionBar = getSupportActionBar();
        if(supportActionBar != null){
            supportActionBar.hide();
        }
        initControl();
        db_helper = new dbHelper(this);
        initButton();
        initLogin();
    }

    //---------------配置参数-------------
    public class Configs{
        /**
         * Only IP, Port, TestTimes and PrintStyle are filled by initConfig; the other fields keep
         * their default 0.
         */
        public int TestTimes;
        public int FwXw;
        public int FwSj;
        public int FwTd;
        public int QyXw;
        public int QySj;
        public int QyTd;
        public int NlTd;
        public String IP;
        public int Port;
        public int PrintStyle;
    }

    private Configs appConfig = new Configs();

    //读取设置页面保存的参数
    private void initConfig(){
        // Each key falls back to its default when the settings screen has never saved it.
        SharedPreferences sp = getSharedPreferences("appConfig", MODE_PRIVATE);
        appConfig.IP = sp.getString("IP", "192.168.1.1");
        appConfig.Port = sp.getInt("Port", 8887);
        appConfig.TestTimes = sp.getInt("TestTimes", 120);
        appConfig.PrintStyle = sp.getInt("PrintStyle", 0);
        // printStyle is copied out so the history screen gets the latest style through its intent
        // extra.
        printStyle = appConfig.PrintStyle;
        bcsj = String.valueOf(appConfig.TestTimes);
    }

    //从设置页面返回后使用新参数
    @Override
    protected void onResume() {
        super.onResume();
        // initConfig runs here rather than in onCreate, so it runs on the first start and again
        // after returning from any screen.
        initConfig();
    }

    private void initControl(){

        spSf=findViewById(R.id.mainSnShengf);
        spHpzl=findViewById(R.id.mainSnHpzl);
        etnClhp=findViewById(R.id.mainEtnClhp);
        etnVin=findViewById(R.id.mainEtnVin);
        etnZzl=findViewById(R.id.mainEtnZzl);
        etnZbzl=findViewById(R.id.mainEtnZbzl);
        btnNextCar=findViewById(R.id.mainBtnNextCar);
        btnSet=findViewById(R.id.mainBtnSet);
        btnBd =findViewById(R.id.mainBtnBd);
        btnLogs=findViewById(R.id.mainBtnLog);
        btnTest=findViewById(R.id.mainBtnTest);

        ShengFen=getResources().getStringArray(R.array.hpqz_item);
        HPZL=getResources().getStringArray(R.array.hpzl_item);

        hpqz="京";
        hpzl="大型汽车(01)";


        spSf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   hpqz = ShengFen[position];
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spHpzl.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   hpzl = HPZL[position];
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    //登录
    private void initLogin(){
        Intent intent =new Intent();
        intent.setAction("app.Login");
        // Request code 1 is the one onActivityResult matches to handle the login reply.
        startActivityForResult(intent,1);
    }

    //点击监听事件
    private void initButton(){
        Listener listener=new Listener();
        btnNextCar.setOnClickListener(listener);
        btnBd.setOnClickListener(listener);
        btnSet.setOnClickListener(listener);
        btnLogs.setOnClickListener(listener);
        btnTest.setOnClickListener(listener);
    }




    //------按钮监听事件---------
    private  class Listener implements View.OnClickListener{
        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            switch(v.getId()){
                case R.id.mainBtnNextCar:
                    // Resets both spinners to their first entry and empties the four text fields
                    // for the next vehicle.
                    spSf.setSelection(0);
                    etnClhp.setText("");
                    spHpzl.setSelection(0);
                    etnVin.setText("");
                    etnZzl.setText("");
                    etnZbzl.setText("");
                    break;

                case R.id.mainBtnSet:
                    intent.setAction("app.Set");
                    startActivity(intent);
                    break;

                case R.id.mainBtnBd:
                    intent.setAction("app.Bd");
                    // Eight fixed values, sent as strings with the saved host and port to the
                    // screen opened by "app.Bd".
                    String[] configs=new String[]{
                            String.valueOf(1),
                            String.valueOf(1),
                            String.valueOf(1),
                            String.valueOf(60),
                            String.valueOf(2),
                            String.valueOf(60),
                            String.valueOf(1),
                            String.valueOf(2)
                    };
                    bundle.putStringArray("configs",configs);
                    bundle.putString("host",appConfig.IP);
                    bundle.putInt("port",appConfig.Port);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,3);
                    break;

                case R.id.mainBtnLog:
                    intent.setAction("app.Logs");
                    //传打印样式
                    intent.putExtra("printStyle",printStyle);
                    startActivity(intent);
                    break;
                case R.id.mainBtnTest:
                    //获取待传递数据
                    clhp = hpqz + etnClhp.getText().toString();
                    vin=etnVin.getText().toString().toUpperCase();
                    zzl=etnZzl.getText().toString();
                    zbzl=etnZbzl.getText().toString();
                    //检测前试操作
                    String[] args={clhp,hpzl,vin,zzl,zbzl,bcsj,UserNow};
                    intent.setAction("app.Testing");
                    bundle.putStringArray("carinfo",args);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,5);
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // 登陆
            case 1:
                 // Only the login request code is handled; other request codes fall through with
                 // no action.
                 switch (resultCode){
                     //登陆失败
                     case RESULT_CANCELED:
                         finish();
                         break;
                     //登陆成功
                     case 0x1001 :
                         // A missing "result" extra reads as -1. Any value other than 1 leaves
                         // UserNow unchanged and shows no toast.
                         int result=data.getIntExtra("result",-1);
                         if(result==1){
                             UserNow=data.getStringExtra("user_now");
                             Toast.makeText(this,"登陆成功["+result+"]",Toast.LENGTH_LONG).show();
                         }
                         break;
                     // Both RESULT_CANCELED (failed or cancelled, as with the back key) and 0x1002 close
                     // the main screen, so it cannot be used without logging in.
                     case 0x1002:
                         finish();
                         break;
                 }
                 break;

        }
    }


}
