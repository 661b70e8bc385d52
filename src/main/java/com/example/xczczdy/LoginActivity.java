/*
 * Login screen that reads every user name and password from the SQLite table Users into a map and
 * a list, then checks typed credentials against the map. The first load runs on a background
 * thread and posts its result to handler. On success, handler fills the user field; when the table
 * is empty or the query fails, it closes the screen with result code 0x1002 and extra result -1. A
 * correct login closes with 0x1001, result 1 and the user name. The register button opens another
 * screen with the current names, and the data is reloaded when that screen returns 0x6001.
 */
package com.example.xczczdy;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends Activity {
	
	//数据库处理成功
	private static final int MSG_GET_USER_SUCCESS = 1;
	
	//无用户信息
	private static final int MSG_GET_USER_FAILED1 = 2;
	
	//数据库处理错误
	private static final int MSG_GET_USER_FAILED2 = 3;
	
	//返回结果的Intent
	private Intent intent;
	
	//用户列表
	private Map<String, String> Users = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Holds the same names as the keys of Users, in table order, and is handed to the register
	 * screen.
	 */
	private List<String> UserList = new ArrayList<String>();
	private Button btnLogin;
	private Button btnRegister;
	private EditText edtUser;
	private EditText edtPwd;
	//SQLite数据操作器
	private SQLiteOpenHelper db_helper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// The load runs off the UI thread while initControl runs at once. A login tap before
		// loading finishes finds an empty map and shows the wrong-user-name toast.
		new Thread(){
			public void run(){
				initDB();
			}
		}.start();		
		initControl();
	}
	
	//从数据库中获得用户名和密码
	private void initDB(){
		Message msg = handler.obtainMessage();
		try{
			//清零
			if (Users.size() > 0){
				Users.clear();
			}
			// Both collections are emptied first, so a reload after registration rebuilds them
			// from the table alone.
			UserList.clear();
			
			db_helper = new dbHelper(this);
			SQLiteDatabase db_sqlite = db_helper.getReadableDatabase();
			Cursor cursor = db_sqlite.query("Users", null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()){
				do{
					String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
					String user_pwd = cursor.getString(cursor.getColumnIndex("password"));
					// A repeated user_name replaces the earlier password in the map but is added
					// to UserList a second time.
					Users.put(user_name, user_pwd);
					UserList.add(user_name);
				}while (cursor.moveToNext());
			}
			cursor.close();
			db_sqlite.close();
			// An empty table is treated as a failure, which closes the screen.
			if (Users.isEmpty()){
				msg.what = MSG_GET_USER_FAILED1;
				msg.obj = "无用户信息，无法登陆";
				handler.sendMessage(msg);
			}
			else{
				handler.sendEmptyMessage(MSG_GET_USER_SUCCESS);
			}
		}
		catch (SQLiteDoneException e){
			msg.what = MSG_GET_USER_FAILED2;
			msg.obj = "查询出错：\n" + e.getMessage();
			handler.sendMessage(msg);
		}
		catch (SQLException e){
			msg.what = MSG_GET_USER_FAILED2;
			msg.obj = "查询出错：\n" + e.getMessage();
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The handler is created while the activity is being constructed on the main thread, so
	 * handleMessage runs on the UI thread and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
				case MSG_GET_USER_FAILED1:
				case MSG_GET_USER_FAILED2:
					String str = (String)msg.obj;
					Toast.makeText(LoginActivity.this, str, Toast.LENGTH_LONG).show();
					intent = getIntent();
					setResult(0x1002, intent);
					intent.putExtra("result", -1);
					finish();
					break;
				case MSG_GET_USER_SUCCESS:
					//显示第一个有效的用户名
					for (Map.Entry<String, String> login_info : Users.entrySet()){
						String tag = login_info.getKey();
						if (tag != null && !tag.isEmpty()){
							edtUser.setText(tag);
							break;
						}
					}
					break;
			}
		}
	};
	
	private void initControl(){
		btnLogin = (Button) findViewById(R.id.btn_Login);
		btnRegister = (Button) findViewById(R.id.btn_Register);
		edtUser = (EditText) findViewById(R.id.edt_User);
		edtPwd = (EditText) findViewById(R.id.edt_Pwd);
		
		btnLogin.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				String user = edtUser.getText().toString();
				String pwd = edtPwd.getText().toString();
				//判断用户名是否存在
				if (Users.containsKey(user)){
					if (Users.get(user).equals(pwd)){
						intent = getIntent();
						setResult(0x1001, intent);
						intent.putExtra("result", 1);
						intent.putExtra("user_now", user);
						finish();
					}
					else{
						Toast.makeText(LoginActivity.this, "密码错误", Toast.LENGTH_LONG).show();
					}
				}
				else{
					Toast.makeText(LoginActivity.this, "用户名错误", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btnRegister.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v){
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setAction("app.UserRegister");
				//将原有的表传入下一个界面
				bundle.putStringArrayList("UserList", (ArrayList<String>)UserList);
				intent.putExtras(bundle);
				// Request code 6, together with result code 0x6001 from that screen, triggers the
				// reload in onActivityResult.
				startActivityForResult(intent, 6);
			}
		});
	}
	
	//界面返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		//确认添加 重新获取用户表
		if (requestCode == 6 && resultCode == 0x6001){
			// Here initDB runs on the UI thread, unlike in onCreate. An empty table or a query
			// failure still closes this screen through handler.
			initDB();
		}
	}
}
