/*
 * Registration screen: it takes the known user names passed in by the launching activity under
 * "UserList", rejects a name already in that list or a pair of passwords that differ, and
 * otherwise inserts a Users row through dbHelper. On success it appends the name to the in-memory
 * list, sets the custom result code on the launching intent and finishes, while Back and Exit both
 * finish without setting a result. initintent has to run before the click handlers so that
 * user_list is never null when Register is pressed.
 */
package com.example.xczczdy;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class UserRegisterActivity extends Activity {
    private dbHelper db_helper = null;
    private EditText etnUserName, etnPwd1, etnPwd2;
    private Button btnBack, btnExit, btnRegister;
    private Intent intent;
    private List<String> user_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_register);
        // Runs before initControl so the Register handler can iterate user_list without a null
        // check.
        initintent();
        db_helper = new dbHelper(this);
        initControl();
    }

    private void initControl(){
        etnUserName = (EditText) findViewById(R.id.registerEtnUserName);
        etnPwd1 = (EditText) findViewById(R.id.registerEtnPwd1);
        etnPwd2 = (EditText) findViewById(R.id.registerEtnPwd2);
        btnBack = (Button) findViewById(R.id.registerBtnBack);
        btnExit = (Button) findViewById(R.id.registerBtnExit);
        btnRegister = (Button) findViewById(R.id.registerBtnRegister);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRegisterActivity.this.finish();
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserRegisterActivity.this.finish();
            }
        });
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String usename = etnUserName.getText().toString();
                String pwd1 = etnPwd1.getText().toString();
                String pwd2 = etnPwd2.getText().toString();

                // The duplicate test uses exact, case-sensitive String.equals against the
                // passed-in list only; the Users table itself is not queried here.
                for (String user : user_list) {
                    if (user.equals(usename)) {
                        Toast.makeText(UserRegisterActivity.this,
                                "该用户已存在，请直接登陆或注册其他用户！",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // Matching passwords are checked only after the name check, so a duplicate name is
                // reported first even when the passwords also differ.
                if(!pwd1.equals(pwd2)){
                    Toast.makeText(UserRegisterActivity.this, "两次输入密码不一致，请重新输入密码！", Toast.LENGTH_LONG).show();
                }else{
                    if(!addUserinfo(usename,pwd1)){
                        Toast.makeText(UserRegisterActivity.this, "注册失败", Toast.LENGTH_LONG).show();
                    }else{
                        // Keeps the in-memory list in step with the row just inserted, so the same
                        // name cannot be registered twice within this screen.
                        user_list.add(usename);
                        // The result carries the caller's own launching intent, with its original
                        // extras, back to it.
                        intent = UserRegisterActivity.this.getIntent();
                        //0x6001 为自定义的 resultCode
                        UserRegisterActivity.this.setResult(0x6001, intent);
                        Toast.makeText(UserRegisterActivity.this, "注册成功", Toast.LENGTH_LONG).show();
                        UserRegisterActivity.this.finish();
                    }
                }
            }
        });
    }

    /**
     * Builds one Users row with user_id set to the current time in milliseconds and fixed level
     * and remark values, then reports success from the row id; SQLiteDatabase.insert returns -1 on
     * error, so an id of 5 gives true and -1 gives false.
     */
    private boolean addUserinfo(String name,String pwd){
        ContentValues values = new ContentValues();
        values.put("user_id", System.currentTimeMillis());
        values.put("user_name", name);
        values.put("password", pwd);
        values.put("level", "1");
        values.put("remark", "ByMan");
        // The database is opened and closed again for each single insert.
        SQLiteDatabase db = db_helper.getReadableDatabase();
        long rowId = db.insert("Users", null, values);
        db.close();
        if(rowId <0){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Falls back to an empty list both when the intent has no extras and when the "UserList" key
     * is absent, but shows a toast only in the first case.
     */
    private void initintent() {
        intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            user_list = bundle.getStringArrayList("UserList");
        }else {
            Toast.makeText(this, "bundle为空", Toast.LENGTH_LONG).show();
        }
        if (user_list == null) {
            user_list = new ArrayList<String>();
        }
    }


}
