/*
 * Covers settings, vehicle entry and the test screen. saveSettings is also used by
 * DebugScreenTest: it fills and saves the settings screen, then resumes the main screen so later
 * clicks see the saved values. The tests check what the main screen passes to the next screens
 * through intent extras, and the result code TestingActivity sets for good, short or missing data.
 */
package com.example.xczczdy;

import static com.example.xczczdy.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4 and 5: vehicle entry, settings, test screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** From the main screen: 设置, fill in, 保存, 返回, back on the main screen. */
    static void saveSettings(MainActivity main, String ip, String port, String time, int style) throws Exception {
        click(main, R.id.mainBtnSet);
        SetActivity set = next(main);
        type(set, R.id.setEtnIP, ip);
        type(set, R.id.setEtnPort, port);
        type(set, R.id.setEtnTestTime, time);
        ((Spinner) set.findViewById(R.id.setSpPrintStyle)).setSelection(style);
        idle();
        click(set, R.id.setBtnSave);
        click(set, R.id.setBtnBack);
        // Resumes main the way returning from settings would, so the saved values are in place
        // before the next click.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    private Intent started(MainActivity main, int button) {
        click(main, button);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void settingsAreKeptAndUsedByTheMainScreen() throws Exception {
        MainActivity main = loggedIn();
        saveSettings(main, "127.0.0.1", "10005", "90", 1);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        SetActivity again = next(main);
        assertEquals("127.0.0.1", text(again, R.id.setEtnIP));
        assertEquals("10005", text(again, R.id.setEtnPort));
        assertEquals("90", text(again, R.id.setEtnTestTime));
        assertEquals(1, ((Spinner) again.findViewById(R.id.setSpPrintStyle)).getSelectedItemPosition());
        // Removes the next queued started intent, so each started() call below reads the intent
        // from its own click.
        shadowOf(main).getNextStartedActivity();

        // The log screen gets the spinner position as "printStyle", "carinfo"[5] carries the test
        // time, and the debug screen gets the host and the port as an int.
        assertEquals(1, started(main, R.id.mainBtnLog).getIntExtra("printStyle", -1));
        assertEquals("90", started(main, R.id.mainBtnTest).getStringArrayExtra("carinfo")[5]);
        Intent bd = started(main, R.id.mainBtnBd);
        assertEquals("127.0.0.1", bd.getStringExtra("host"));
        assertEquals(10005, bd.getIntExtra("port", 0));
    }

    @Test
    public void settingsRefuseEachInvalidField() throws Exception {
        MainActivity main = loggedIn();
        // Each row holds the IP, port and test time, then the expected toast. The times 59 and 361
        // lie one step outside the 60-360 range the toast names.
        String[][] refused = {
                {"", "10005", "90", "存在空值，无法保存"},
                {"127.1.1", "10005", "90", "IP长度不正确，请重新输入"},
                {"127.1.1.256", "10005", "90", "IP超出0-255，请重新输入"},
                {"127.-1.1.1", "10005", "90", "IP超出0-255，请重新输入"},
                {"127.a.1.1", "10005", "90", "IP格式不正确，请重新输入"},
                {"127.1.1.1", "65535", "90", "端口超出允许范围，请重新输入"},
                {"127.1.1.1", "10005", "59", "检测时间请在60-360之间，请重新输入"},
                {"127.1.1.1", "10005", "361", "检测时间请在60-360之间，请重新输入"},
                {"127.1.1.1", "port", "90", "端口或检测时间数据格式不正确，请重新输入"},
        };
        for (String[] r : refused) {
            saveSettings(main, r[0], r[1], r[2], 1);
            // The IP is used as the assertion message, so a failing row can be told apart.
            assertEquals(r[0], r[3], ShadowToast.getTextOfLatestToast());
            shadowOf(main).getNextStartedActivity();
        }
        SharedPreferences sp = app().getSharedPreferences("appConfig", 0);
        // No refused save may write anything to the "appConfig" preferences.
        assertEquals(0, sp.getAll().size());
    }

    @Test
    public void nextCarClearsTheEntryAndTestScreenShowsIt() throws Exception {
        MainActivity main = loggedIn();
        ((Spinner) main.findViewById(R.id.mainSnShengf)).setSelection(2);
        ((Spinner) main.findViewById(R.id.mainSnHpzl)).setSelection(1);
        idle();
        type(main, R.id.mainEtnClhp, "A12345");
        type(main, R.id.mainEtnVin, "lsvab123");
        type(main, R.id.mainEtnZzl, "1500");
        type(main, R.id.mainEtnZbzl, "1900");
        Intent intent = started(main, R.id.mainBtnTest);
        // The province from spinner position 2 is prefixed to the plate, hpzl comes from spinner
        // position 1, the VIN is upper-cased, and the default test time and the user are appended.
        // The seven test-screen views must show these same strings in order.
        String[] shown = {"冀A12345", "小型汽车(02)", "LSVAB123", "1500", "1900", "120", "admin"};
        assertArrayEquals(shown, intent.getStringArrayExtra("carinfo"));
        TestingActivity testing = open(intent);
        int[] views = {R.id.testTvtitle, R.id.testTvStatus, R.id.testTvZzl, R.id.testTvZbzl,
                R.id.testTvSsqyl, R.id.testTvMbqyl, R.id.testTvJs};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], text(testing, views[i]));
        }
        // A complete "carinfo" array leaves result code 0x1001.
        // testScreenAnswersMissingOrShortData expects 0x2003 with no extras, and 0x2002 with a
        // short array or no array.
        assertEquals(0x1001, shadowOf(testing).getResultCode());
        click(testing, R.id.testBtnBack);
        assertEquals(true, testing.isFinishing());

        // Next car empties the four text fields. The following test then carries only the plain
        // province 京 and the type 大型汽车(01).
        click(main, R.id.mainBtnNextCar);
        for (int id : new int[]{R.id.mainEtnClhp, R.id.mainEtnVin, R.id.mainEtnZzl, R.id.mainEtnZbzl}) {
            assertEquals("", text(main, id));
        }
        String[] carinfo = started(main, R.id.mainBtnTest).getStringArrayExtra("carinfo");
        assertEquals("京", carinfo[0]);
        assertEquals("大型汽车(01)", carinfo[1]);
    }

    @Test
    public void testScreenAnswersMissingOrShortData() throws Exception {
        TestingActivity empty = open(new Intent("app.Testing"));
        assertEquals(0x2003, shadowOf(empty).getResultCode());
        Bundle bundle = new Bundle();
        bundle.putStringArray("carinfo", new String[]{"京A1", "大型汽车(01)"});
        TestingActivity shortArray = open(new Intent("app.Testing").putExtras(bundle));
        assertEquals(0x2002, shadowOf(shortArray).getResultCode());
        bundle.remove("carinfo");
        bundle.putString("host", "127.0.0.1");
        TestingActivity noArray = open(new Intent("app.Testing").putExtras(bundle));
        assertEquals(0x2002, shadowOf(noArray).getResultCode());
    }
}
