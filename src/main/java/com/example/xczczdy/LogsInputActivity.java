/*
 * Collects one test record in a form, checks it and saves it as a row in the TestLogs table.
 * initControl finds the views, tracks the spinner choice in Hpzl, and attaches one TextWatcher
 * that recomputes qyxs and mbqyl from zbzl and zzl for display. The Insert button checks and
 * parses the fields on the UI thread, then starts a thread that calls insertTestLog. That thread
 * reports back through handler, which shows the result on the UI thread and clears the form on
 * success.
 */
package com.example.xczczdy;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsInputActivity extends Activity
{

	private EditText tvClhp;
	private EditText tvVin;
	private EditText tvZbzl;
	private EditText tvZzl;
	private TextView tvQyxs;
	private TextView tvMbqyl;

	private EditText tvJcsjF;
	private EditText tvQylF;
	private EditText tvJcjgF;
	private EditText tvJcsjB;
	private EditText tvQylB;
	private EditText tvJcjgB;
	
	private Spinner spHpzl;
	/**
	 * The selected spinner entry; the save thread reads it when it runs, not when Insert is
	 * pressed.
	 */
	private String Hpzl;
	private String [] HPZL;
	
	/**
	 * Codes the save thread sends to handler; handler acts only on these two.
	 */
	private final int MSG_LOGS_INPUT_SUCCESSFUL = 0x8001;
	private final int MSG_LOGS_INPUT_ERROR = 0x8002;

	private Button btnBack;
	private Button btnCancel;
	private Button btnInsert;
	
	private dbHelper db_helper = null;

	/**
	 * Both are fixed here and are written into every saved row as bcsj and czy.
	 */
	private int BCSJ = 120;
	private String czy = "admin";
	
	/**
	 * Used only on the UI thread, to parse the two time fields when Insert is pressed.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_input);
		initControl();

		// db_helper is first used by a save thread, which can only start from a click after
		// onCreate has returned.
		db_helper = new dbHelper(this);
	}

	private void initControl()
	{
		tvQyxs = (TextView)findViewById(R.id.inputTvQyxs);
		tvMbqyl = (TextView)findViewById(R.id.inputTvMbqyl);
		tvClhp = (EditText)findViewById(R.id.inputEtnClhp);
		tvVin = (EditText)findViewById(R.id.inputEtnVin);
		tvZbzl = (EditText)findViewById(R.id.inputEtnZbzl);
		tvZzl = (EditText)findViewById(R.id.inputEtnZzl);
		tvJcsjF = (EditText)findViewById(R.id.inputEtnJcsjF);
		tvQylF = (EditText)findViewById(R.id.inputEtnQylF);
		tvJcjgF = (EditText)findViewById(R.id.inputEtnJcjgF);
		tvJcsjB = (EditText)findViewById(R.id.inputEtnJcsjB);
		tvQylB = (EditText)findViewById(R.id.inputEtnQylB);
		tvJcjgB = (EditText)findViewById(R.id.inputEtnJcjgB);
		spHpzl = (Spinner)findViewById(R.id.inputSpHpzl);
		btnBack = (Button)findViewById(R.id.inputBtnBack);
		btnCancel = (Button)findViewById(R.id.inputBtnCancel);
		btnInsert = (Button)findViewById(R.id.inputBtnInsert);

		HPZL = getResources().getStringArray(R.array.hpzl_item);
		// Starts at the first entry, so a save without touching the spinner still has a value;
		// Cancel and a successful save reset the spinner to index 0 to match.
		Hpzl = HPZL[0];

		// setFlags replaces the paint's flags with only the underline flag.
		tvQyxs.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvMbqyl.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		spHpzl.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
				// position indexes HPZL directly, so the spinner's entries must be in the same
				// order as hpzl_item.
				Hpzl = HPZL[position];
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// One shared watcher is enough because it rereads both fields on every change, whichever
		// field fired.
		EditTextChanged edittextChanged = new EditTextChanged();	
		tvZbzl.addTextChangedListener(edittextChanged);
		tvZzl.addTextChangedListener(edittextChanged);

		Listener listener = new Listener();
		btnBack.setOnClickListener(listener);
		btnCancel.setOnClickListener(listener);
		btnInsert.setOnClickListener(listener);
	}
	
	// Recomputes the traction coefficient and target traction force whenever the weights change
	private class EditTextChanged implements TextWatcher
	{
		@Override
		public void afterTextChanged(Editable editable) {
			String strZb = tvZbzl.getText().toString();
			String strZz = tvZzl.getText().toString();
			// Both weights must be non-empty before parsing; non-numeric or out-of-range text
			// leaves the shown values as they were, and saving then reports it.
			if(strZb != null && strZb.length()>0 && strZz != null && strZz.length()>0)
			{
				try
				{
					float qyxs = 0.15f;
					// Example: zbzl 1000 and zzl 1200 gives 1200 >= 1200, so qyxs is 0.2 and mbqyl
					// is 0.2*1000*9.8*1.05 = 2058; with zzl 1100, qyxs stays 0.15 and mbqyl is
					// 1543.5, shown as 1543.
					if(Integer.parseInt(strZz) >= 1.2*Integer.parseInt(strZb))
						qyxs = 0.2f;
					double mbqyl = qyxs*Integer.parseInt(strZb)*9.8*1.05;

					tvQyxs.setText(Float.toString(qyxs));
					tvMbqyl.setText(Integer.toString((int)mbqyl));
				}
				catch(NumberFormatException e)
				{
					//非整数或超出范围，保留原显示
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
					int count) {
		}           
	}

	private class Listener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Buttons are told apart by view id, as one listener serves all three.
			switch(v.getId())
			{
				case R.id.inputBtnInsert:
					// All ten entry fields must be non-empty. tvQyxs and tvMbqyl are not checked
					// because the save recomputes both values.
					if(tvClhp.getText().toString().equals("") || tvVin.getText().toString().equals("") ||
						tvZbzl.getText().toString().equals("") || tvZzl.getText().toString().equals("") ||
						tvJcsjF.getText().toString().equals("") || tvQylF.getText().toString().equals("") || tvJcjgF.getText().toString().equals("") ||
						tvJcsjB.getText().toString().equals("") || tvQylB.getText().toString().equals("") || tvJcjgB.getText().toString().equals(""))
						Toast.makeText(LogsInputActivity.this,
							"请按要求格式，完整的输入所有信息之后再保存数据！",Toast.LENGTH_LONG).show();
					else
					{
						try
						{
							final String clhp = tvClhp.getText().toString();
							final String vin = tvVin.getText().toString().toUpperCase();
							final String jcjgf = tvJcjgF.getText().toString();
							final String jcjgb = tvJcjgB.getText().toString();
							// parseInt throws NumberFormatException here, which the handler below
							// reports like a bad time.
							final int zbzl = Integer.parseInt(tvZbzl.getText().toString());
							final int zzl = Integer.parseInt(tvZzl.getText().toString());
							final String jcff = "牵引法";
							// Uses the same rule as the watcher, so the saved values don't depend
							// on the labels being up to date. Example: zbzl 2000 and zzl 2000
							// gives 2000 < 2400, so qyxs is 0.15 and mbqyl is (int)3087.0 = 3087.
							final float qyxs = zzl >= 1.2*zbzl ? 0.2f:0.15f;
							final int mbqyl = (int)(qyxs*zbzl*9.8*1.05);
							final int qylf = Integer.parseInt(tvQylF.getText().toString());
							final int qylb = Integer.parseInt(tvQylB.getText().toString());
							
							// Times must follow sdf's pattern, year-month-day then
							// hour:minute:second. A parse failure stops the save before any thread
							// starts.
							final Date jcsjf = sdf.parse(tvJcsjF.getText().toString());
							final Date jcsjb = sdf.parse(tvJcsjB.getText().toString());
							
							Log.i("Input","SaveDB_begin");
							// The insert runs off the UI thread. Toasts and field changes must
							// happen on the UI thread, so the outcome goes back only as a message
							// to handler.
							new Thread(){
								@Override
								public void run()
								{
									Log.i("Input","SaveDB_thread");
									boolean bOK = insertTestLog(clhp,Hpzl,vin,zbzl,zzl,jcff,qyxs,mbqyl,
										BCSJ,jcsjf,qylf,jcjgf,jcsjb,qylb,jcjgb);
									if(bOK)
										handler.sendEmptyMessage(MSG_LOGS_INPUT_SUCCESSFUL);
									else
										handler.sendEmptyMessage(MSG_LOGS_INPUT_ERROR);
								}
							}.start();
							// Logged as soon as the thread starts, before the insert has finished.
							Log.i("Input","SaveDB_finish");
						}
						catch(ParseException | NumberFormatException e)
						{
							Toast.makeText(LogsInputActivity.this,
								"格式转换过程出错：" + e.toString(),Toast.LENGTH_LONG).show();
						};

					}
					break;
				case R.id.inputBtnCancel:
					// Clears the same fields as a successful save, including the two computed
					// labels.
					tvClhp.setText("");
					tvVin.setText("");
					tvZbzl.setText("");
					tvZzl.setText("");
					tvQyxs.setText("");
					tvMbqyl.setText("");
					tvJcsjF.setText("");
					tvQylF.setText("");
					tvJcjgF.setText("");
					tvJcsjB.setText("");
					tvQylB.setText("");
					tvJcjgB.setText("");
					spHpzl.setSelection(0);
					break;
				case R.id.inputBtnBack:
					finish();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Created during field initialization on the UI thread, so handleMessage runs on the main
	 * looper, where updating views is allowed.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MSG_LOGS_INPUT_SUCCESSFUL:
					Log.i("Input","SaveDB_MSG_LOGS_INPUT_SUCCESSFUL");
					Toast.makeText(LogsInputActivity.this,
						"测试记录保存数据库成功！",Toast.LENGTH_LONG).show();
					tvClhp.setText("");
					tvVin.setText("");
					tvZbzl.setText("");
					tvZzl.setText("");
					tvQyxs.setText("");
					tvMbqyl.setText("");
					tvJcsjF.setText("");
					tvQylF.setText("");
					tvJcjgF.setText("");
					tvJcsjB.setText("");
					tvQylB.setText("");
					tvJcjgB.setText("");
					spHpzl.setSelection(0);
					break;
				// On failure the entered values stay in place, so the user can correct them and
				// save again.
				case MSG_LOGS_INPUT_ERROR:
					Log.i("Input","SaveDB_MSG_LOGS_INPUT_ERROR");
					Toast.makeText(LogsInputActivity.this,
						"测试记录保存数据库失败！",Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	public boolean insertTestLog(String clhp,String hpzl,String vin,int zbzl,int zzl,String jcff,float qyxs,int mbqyl,
		int bcsj,Date jcsjF,int qylF,String jcjgF,Date jcsjR,int qylR,String jcjgR)
	{
		// Returns true only if the insert gives a row id of 0 or more. SQLiteDatabase.insert
		// returns -1 on failure, and any thrown exception is logged and also ends in false.
		try
		{
			ContentValues values = new ContentValues();
			values.put("clhp",clhp);
			values.put("hpzl",hpzl);
			values.put("vin",vin);
			values.put("zbzl",zbzl);
			values.put("zzl",zzl);
			values.put("jcff",jcff);
			values.put("qyxs",qyxs);
			values.put("mbqyl",mbqyl);
			values.put("bcsj",bcsj);
			// Dates are stored as text in the same pattern used for parsing, so they round-trip
			// through sdf; each save formats with its own copy, as saves run on their own threads.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			values.put("jcsjF",sdf.format(jcsjF));
			values.put("qylF",qylF);
			values.put("jcjgF",jcjgF);
			values.put("jcsjR",sdf.format(jcsjR));
			values.put("qylR",qylR);
			values.put("jcjgR",jcjgR);
			values.put("czy",czy);
			// The three by columns are always written as explicit nulls.
			values.putNull("by1");
			values.putNull("by2");
			values.putNull("by3");
			// Each call opens and closes its own database handle, so nothing is kept open between
			// saves.
			SQLiteDatabase db = db_helper.getReadableDatabase();
			long result = db.insert("TestLogs",null,values);
			db.close();

			if(result >= 0)
				return true;
		}
		catch(Exception e)
		{
			Log.i("Input","SaveDB_error:" + e.toString());
		}

		return false;
	}
}
