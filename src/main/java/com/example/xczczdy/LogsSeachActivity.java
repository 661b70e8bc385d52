/*
 * Lets the user search stored test records by plate text and a start and end date, then open one
 * record for printing. The two date buttons open pickers that share one listener, and
 * choose_btn_id tells it which bound the picked date replaces. The search button runs the query on
 * a new thread, which hands its outcome to the handler. On the UI thread, the handler either
 * replaces results and attaches a fresh adapter, or clears the list and shows a toast. Clicking a
 * row sends that row's string array and the printStyle from the launching intent to the print
 * activity.
 */
package com.example.xczczdy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//--------------历史记录查询页面--------------
public class LogsSeachActivity extends Activity {

    //控件初始化
    private EditText etnClhp;
    private Button btnBack;
    private Button btnSeach;
    private Button btnOther;
    private Button btnStart;
    private Button btnEnd;
    private  ListView lvLogs;

    /**
     * Set by the date-button click that opens a picker; dt_listener reads it to know whether the
     * picked date is the new start or the new end.
     */
    private int choose_btn_id;
    private Calendar date_start;     //查询起始日期
    private Calendar date_end;       //查询结束日期
    /**
     * One format serves three uses: the button labels, the bound checks in dt_listener and the SQL
     * range. Zero-padded yyyy-MM-dd text sorts in date order, so comparing these strings compares
     * days.
     */
    private SimpleDateFormat df_date = new SimpleDateFormat("yyyy-MM-dd");
    private SQLiteOpenHelper db_helper = null;    //数据库连接

    /**
     * Read by myAdapter and replaced or cleared only inside handler, so it is only touched on the
     * UI thread.
     */
    private List<String[]> results = new ArrayList<>();   //查询结果列表

    /**
     * Taken from the launching intent and defaults to 0; it is not used here except to forward it
     * to the print page.
     */
    private int printStyle=0;   //打印样式


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_seach);
        db_helper = new dbHelper(this);
        initControl();
        // printStyle is only needed when a row is clicked, so reading it after the controls are
        // set up is enough.
        initIntent();
    }

    //初始加载页面的intent
    private void initIntent(){
        Intent intent =getIntent();
        printStyle=intent.getIntExtra("printStyle",0);
    }



    private void initControl(){
        //控件初始化
        etnClhp=findViewById(R.id.logEtnClhp);
        btnBack=findViewById(R.id.logBtnBack);
        btnOther=findViewById(R.id.logBtnOther);
        btnStart=findViewById(R.id.logBtnStart);
        btnEnd=findViewById(R.id.logBtnEnd);
        btnSeach=findViewById(R.id.logBtnSeach);
        lvLogs=findViewById(R.id.logLvLogs);

        //按钮点击监听事件
        Listener listener=new Listener();
        btnBack.setOnClickListener(listener);
        btnOther.setOnClickListener(listener);
        btnStart.setOnClickListener(listener);
        btnEnd.setOnClickListener(listener);
        btnSeach.setOnClickListener(listener);

        // Both bounds start at the current day, so a search before any date is picked covers only
        // today.
        date_start = Calendar.getInstance();
        date_end = Calendar.getInstance();

        btnStart.setText(df_date.format(date_start.getTime()));   //开始按钮显示起始日期
        btnEnd.setText(df_date.format(date_end.getTime()));       //结束按钮显示截止日期

        //历史记录单击事件
        lvLogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               showPrintPage(position);
            }
        });
        //点击效果
        lvLogs.setSelector(R.color.item_select_color);
    }

    //按钮监听事件
    private class Listener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.logBtnBack:
                    finish();
                    break;
                case R.id.logBtnOther:
                    Intent intent=new Intent();
                    intent.setAction("app.LogsInput");
                    startActivity(intent);
                    break;
                case R.id.logBtnSeach:
                    // The database query runs off the UI thread; its rows and messages come back
                    // only through handler.
                    new Thread(){
                        @Override
                        public void run() {
                            getTestLogs();
                        }
                    }.start();
                    break;
                case R.id.logBtnStart:
                    // The picker opens on the current start date; Calendar.MONTH is zero-based,
                    // which is the month form DatePickerDialog takes.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(LogsSeachActivity.this,dt_listener,
                            date_start.get(Calendar.YEAR),date_start.get(Calendar.MONTH),date_start.get(Calendar.DATE));
                    datePickerDialog.show();
                    // Recording the id after show() is enough, because onDateSet only fires once
                    // the user confirms a date.
                    choose_btn_id=R.id.logBtnStart;   //记录上次点击按钮id
                    break;
                case R.id.logBtnEnd:
                    DatePickerDialog datePickerDialog1 = new DatePickerDialog(LogsSeachActivity.this,dt_listener,
                            date_end.get(Calendar.YEAR),date_end.get(Calendar.MONTH),date_end.get(Calendar.DATE));
                    datePickerDialog1.show();
                    choose_btn_id=R.id.logBtnEnd;     //记录上次点击按钮id
                    break;
                default:
                    Toast.makeText(LogsSeachActivity.this,"未知按钮点击",Toast.LENGTH_LONG).show();
            }
        }
    }

    //开始/结束时间按钮点击的响应事件
    private DatePickerDialog.OnDateSetListener dt_listener=new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The fresh Calendar keeps the current time of day, so the bounds are compared by
            // their yyyy-MM-dd text: a pick on the same day as the other bound passes.
            Calendar dt_tmp = Calendar.getInstance();
            dt_tmp.set(year,month,dayOfMonth);   //选择日期临时存储
            switch(choose_btn_id){
                case R.id.logBtnStart:
                    // Keeps start <= end: a start later than date_end is refused with a toast and
                    // date_start stays as it was.
                    if(df_date.format(date_end.getTime()).compareTo(df_date.format(dt_tmp.getTime()))>=0){
                        // Calendar.MONTH is zero-based, so a date in March is logged with month 2.
                        Log.i("Test",dt_tmp.get(Calendar.YEAR)+"-"+dt_tmp.get(Calendar.MONTH)+"-"+dt_tmp.get(Calendar.DAY_OF_MONTH));
                        date_start=dt_tmp;
                        btnStart.setText(df_date.format(date_start.getTime()));
                    }
                    else
                        Toast.makeText(LogsSeachActivity.this,"开始日期不应在结束日期之后，请重新选择！",Toast.LENGTH_LONG).show();
                    break;
                case R.id.logBtnEnd:
                    // Mirror rule for the end date: it must not fall before date_start, otherwise
                    // the old date_end is kept.
                    if(df_date.format(dt_tmp.getTime()).compareTo(df_date.format(date_start.getTime()))>=0){
                        date_end=dt_tmp;
                        btnEnd.setText(df_date.format(date_end.getTime()));
                    }
                    else
                        Toast.makeText(LogsSeachActivity.this,"结束日期不应在开始日期之前，请重新选择！",Toast.LENGTH_LONG).show();
                    break;
                default:
                    Log.i("Test","Unexpected value: " + choose_btn_id);
            }
        }
    };

    //--------数据库操作相关----------
    //查询记录
    private void getTestLogs(){
        // Runs on the background thread while the adapter may still be reading results on the UI
        // thread, so the rows are gathered in a list of their own that the handler puts in place.
        List<String[]> found = new ArrayList<>();   //本次查询结果
        //查询
        Message msg=handler.obtainMessage();
        try{
            // The WHERE clause is built up in pieces. The optional plate test ends in "and ", and
            // the date range is always appended after it, so the clause is never left ending in
            // "and".
            String sql="select * from [TestLogs] where ";
            List<String> sqlArgs=new ArrayList<>();   //查询参数
            //校验车牌
            String clhp=etnClhp.getText().toString().trim();
            // A trimmed plate longer than 9 characters is refused before the database is opened.
            // An empty plate adds no plate filter, so every plate in the date range matches.
            if(clhp.length()>9){
                msg.what=MSG_SEACH_FAILED1;
                msg.obj="输入车牌信息异常，请重新输入！";
                handler.sendMessage(msg);
                return;
            }
            else if(!clhp.isEmpty()){
                // The plate is bound through the ? placeholder, while the dates are written into
                // the SQL text.
                sql+="clhp = ? and ";
                sqlArgs.add(clhp);
            }

            // jcsjF is compared as text, so it is expected in "yyyy-MM-dd HH:mm:ss" form. With
            // start and end on the same day D, a row matches when its jcsjF is between "D
            // 00:00:00" and "D 23:59:59", and rows come newest first.
            sql+=("jcsjF > '"+df_date.format(date_start.getTime())+" 00:00:00' and jcsjF < '"+
                    df_date.format(date_end.getTime())+" 23:59:59' order by jcsjF desc");

            Log.i("DB", sql);

            // 1、创建/打开一个存在的数据库（如果不存在则创建新的）
            SQLiteDatabase db = db_helper.getReadableDatabase();

            Cursor cur =db.rawQuery(sql,sqlArgs.toArray(new String[0]));
            if(cur==null) {
                msg.what=MSG_SEACH_FAILED2;
                msg.obj="查询失败或未查到结果";
                handler.sendMessage(msg);
                db.close();
                return;
            }
            if(cur.moveToFirst()){
                do{
                    // The order of this array fixes the index layout used elsewhere: myAdapter
                    // reads 0 (clhp), 1 (hpzl), 9 (jcsjF), 11 (jcjgF) and 14 (jcjgR).
                    // showPrintPage passes the whole array unchanged under "Carinfo".
                    String[] carinfo = new String[]{
                            cur.getString(cur.getColumnIndex("clhp")),
                            cur.getString(cur.getColumnIndex("hpzl")),
                            cur.getString(cur.getColumnIndex("vin")),
                            cur.getString(cur.getColumnIndex("zbzl")),
                            cur.getString(cur.getColumnIndex("zzl")),
                            cur.getString(cur.getColumnIndex("jcff")),
                            cur.getString(cur.getColumnIndex("qyxs")),
                            cur.getString(cur.getColumnIndex("mbqyl")),
                            cur.getString(cur.getColumnIndex("bcsj")),
                            cur.getString(cur.getColumnIndex("jcsjF")),
                            cur.getString(cur.getColumnIndex("qylF")),
                            cur.getString(cur.getColumnIndex("jcjgF")),
                            cur.getString(cur.getColumnIndex("jcsjR")),
                            cur.getString(cur.getColumnIndex("qylR")),
                            cur.getString(cur.getColumnIndex("jcjgR")),
                            cur.getString(cur.getColumnIndex("czy"))
                    };
                    found.add(carinfo);
                }while(cur.moveToNext());
            }
            // An exception thrown before these lines leaves the cursor and the database open.
            cur.close();
            db.close();
            // With zero rows, the MSG_SEACH_SUCCESSFUL2 path runs, which clears the list and shows
            // a "no records" toast instead.
            if(found.size()>0){
                // Every outcome attaches the list anew, so a search that finds nothing also clears the
                // rows of the previous one.
                handler.obtainMessage(MSG_SEACH_SUCCESSFUL1, found).sendToTarget();
                Log.i("Test","查询成功");
            }
            else{
                msg.what=MSG_SEACH_SUCCESSFUL2;
                msg.obj="查询成功，未查到检测记录！";
                handler.sendMessage(msg);
            }
        }catch (SQLiteDoneException e){
            msg.what=MSG_SEACH_FAILED2;
            msg.obj="查询出错：\n"+e.getMessage();
            handler.sendMessage(msg);
        }catch(SQLException e){
            msg.what=MSG_SEACH_FAILED2;
            msg.obj="查询出错：\n"+e.getMessage();
            handler.sendMessage(msg);
        }
    }

 //----------------ListView-----------------
   private class myAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // The row count follows results, which handler swaps before attaching a new adapter.
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            // The position itself is returned; getView reads the row from results instead of
            // calling this.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder=null;
            // A new row view is inflated only when no recycled one is offered. Its two TextViews
            // are kept in a ViewHolder tag, so recycled rows skip findViewById.
            if(convertView == null){
                convertView= LayoutInflater.from(LogsSeachActivity.this).inflate(R.layout.log_item,null);
                mHolder = new ViewHolder();
                mHolder.textView1 = convertView.findViewById(R.id.logItemTvCarinfo);
                mHolder.textView2 = convertView.findViewById(R.id.logItemTvTimeResult);
                convertView.setTag(mHolder);
            }else{
                mHolder = (ViewHolder) convertView.getTag();
            }

            TextView tv1=mHolder.textView1;
            TextView tv2=mHolder.textView2;
            String[] item=results.get(position);

            // The first line shows the plate and the plate type joined by "_".
            tv1.setText(item[0]+"_"+item[1]);
            // Shows "不合格" only when both jcjgF (index 11) and jcjgR (index 14) equal "不合格". Any
            // other pair, including null, shows "合格"; for example, F "不合格" with R "合格" shows "合格".
            tv2.setText(item[9]+" 结果:"+
                    ("不合格".equals(item[11])&&"不合格".equals(item[14])?"不合格":"合格") );
            return convertView;
        }
    }

    //ListView中的控件
    private class ViewHolder{
        TextView textView1;
        TextView textView2;
    }



 //-----------打印-----------
    //启动打印活动
    private void showPrintPage(int position){
       // The clicked position must be below results.size(); otherwise a toast says the record
       // details are missing and nothing is started.
       if(results.size()>position){
           String[] resultArray = results.get(position);
           Intent intent = new Intent();
           Bundle bundle = new Bundle();
           intent.setAction("app.Printer");
           bundle.putStringArray("Carinfo",resultArray);
           bundle.putInt("printStyle",printStyle);
           intent.putExtras(bundle);
           startActivity(intent);
       }else{
           Toast.makeText(this,"需要打印记录的详细数据未找到，无法查看及打印",Toast.LENGTH_LONG).show();
       }
    }

    //-----------------消息队列----------------
    private final int MSG_SEACH_SUCCESSFUL1 =1;
    private final int MSG_SEACH_SUCCESSFUL2 =2;
    private final int MSG_SEACH_FAILED1 =3;
    private final int MSG_SEACH_FAILED2 =4;


    //消息队列
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case MSG_SEACH_SUCCESSFUL1:
                    // The list built by the search thread becomes results, and a new adapter makes
                    // the ListView redraw from it.
                    results = (List<String[]>) msg.obj;
                    lvLogs.setAdapter(new myAdapter());
                    break;
                case MSG_SEACH_FAILED1:
                case MSG_SEACH_SUCCESSFUL2:
                case MSG_SEACH_FAILED2:
                    // Runs on the UI thread, so clearing results cannot race the adapter. The new
                    // empty adapter removes the rows of any earlier search before the toast is
                    // shown.
                    results.clear();   //清空
                    lvLogs.setAdapter(new myAdapter());   //清空上次查询结果
                    String str=(String)msg.obj;
                    Toast.makeText(LogsSeachActivity.this,str,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };
}
