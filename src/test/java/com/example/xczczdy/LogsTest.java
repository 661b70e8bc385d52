/*
 * Tests the record screens: manual entry into the TestLogs table, search by plate and date range,
 * and printing a tapped record to a Robolectric shadow Bluetooth printer. Records go in through
 * LogsInputActivity and are read back by direct SQL or from the search list. The printer path is
 * judged by the bytes the shadow socket receives and by the toast that ends each print. A latch
 * and a volatile flag, shared by print and the drain thread in printerSink, show whether pressing
 * 打印 kept the screen's thread waiting on the connection.
 */
package com.example.xczczdy;

import static com.example.xczczdy.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Jobs 7, 8 and 9: search test records, enter one by hand, print one. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {
    /**
     * The ten form fields, in the same order as the FIRST and SECOND arrays, so fill can pair them
     * by index.
     */
    private static final int[] FORM = {R.id.inputEtnClhp, R.id.inputEtnVin, R.id.inputEtnZbzl, R.id.inputEtnZzl,
            R.id.inputEtnJcsjF, R.id.inputEtnQylF, R.id.inputEtnJcjgF, R.id.inputEtnJcsjB, R.id.inputEtnQylB,
            R.id.inputEtnJcjgB};

    private LogsSeachActivity openSearch() throws Exception {
        MainActivity main = loggedIn();
        click(main, R.id.mainBtnLog);
        return next(main);
    }

    private LogsInputActivity openInput(LogsSeachActivity search) throws Exception {
        click(search, R.id.logBtnOther);
        return next(search);
    }

    private void fill(LogsInputActivity input, String... values) {
        for (int i = 0; i < FORM.length; i++) {
            type(input, FORM[i], values[i]);
        }
    }

    /** Fills the form with a record and saves it. */
    private void enter(LogsInputActivity input, String... values) throws Exception {
        fill(input, values);
        click(input, R.id.inputBtnInsert);
        // A successful save clears the form. Waiting for an empty plate field therefore waits for
        // the save to finish.
        await(() -> text(input, R.id.inputEtnClhp).isEmpty());
    }

    private void pick(LogsSeachActivity search, int button, int year, int month, int day) {
        click(search, button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, hence month - 1. The positive button applies the chosen
        // date.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Searches for the plate and returns the rows the list then shows. */
    private List<String> search(LogsSeachActivity search, String plate) throws Exception {
        ListView list = search.findViewById(R.id.logLvLogs);
        // A search has finished when the list has a different adapter or a new toast has appeared.
        // The adapter and toast count taken before the click tell these apart.
        Adapter before = list.getAdapter();
        int toasts = ShadowToast.shownToastCount();
        type(search, R.id.logEtnClhp, plate);
        click(search, R.id.logBtnSeach);
        await(() -> list.getAdapter() != before || ShadowToast.shownToastCount() > toasts);
        // A Robolectric ListView creates no rows by itself. populateItems builds them, so each
        // row's two text views can be read as "car info / time result".
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.logItemTvCarinfo)).getText()
                    + " / " + ((TextView) row.findViewById(R.id.logItemTvTimeResult)).getText());
        }
        return rows;
    }

    private static BluetoothDevice pairPrinter() {
        // A single bonded device on the default adapter, named to match what
        // BluetoothUtil.getDevice looks for.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("InnterPrinter");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * print counts this down once the click has returned. The drain thread waits on it.
     */
    private final CountDownLatch printReturned = new CountDownLatch(1);
    /**
     * Written by the drain thread and read by print on the test thread, hence volatile.
     */
    private volatile boolean printHeldTheScreen;

    /**
     * Collects what reaches the printer. The printer takes the connection only once 打印 has
     * returned, or after 5 s, so a print that waits for it on the screen's thread shows as held.
     */
    private ByteArrayOutputStream printerSink(BluetoothDevice device) throws Exception {
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        // blockConnect makes connect() wait until unblockConnect runs, so a print that connects on
        // the clicking thread stalls right there.
        socket.blockConnect();
        InputStream sink = socket.getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread drain = new Thread(() -> {
            try {
                // If the latch is still up after 5 s, the click never returned, and the flag
                // records a held screen. Connect is released in either case.
                printHeldTheScreen = !printReturned.await(5, TimeUnit.SECONDS);
                socket.unblockConnect();
                // Copies bytes until read returns -1, under the same lock that report takes.
                for (int b; (b = sink.read()) >= 0; ) {
                    synchronized (received) {
                        received.write(b);
                    }
                }
            } catch (Exception ignored) {
                // the pipe ends with the print
            }
        });
        drain.setDaemon(true);
        drain.start();
        return received;
    }

    /** Presses 打印 and returns the toast that tells how the print went. */
    private String print(PrinterActivity printer) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        click(printer, R.id.printBtnPrintResult);
        // The latch drops only after click returns. If the click had waited on connect, the drain
        // thread's timeout would have set the flag first.
        printReturned.countDown();
        assertFalse("打印 held the screen", printHeldTheScreen);
        await(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the whole report and returns it after the five printer command bytes. */
    private static String report(ByteArrayOutputStream received) throws Exception {
        await(() -> {
            synchronized (received) {
                // The report is complete once it ends with the separator line and three lines that
                // each hold a single space.
                return received.toString(StandardCharsets.UTF_8).endsWith("===============================\n \n \n \n");
            }
        });
        byte[] bytes = received.toByteArray();
        // The first five bytes must equal this fixed prefix. Only the bytes after them are decoded
        // as UTF-8 text.
        assertArrayEquals(new byte[]{0x1C, 0x26, 0x1C, 0x43, (byte) 0xFF}, Arrays.copyOf(bytes, 5));
        return new String(bytes, 5, bytes.length - 5, StandardCharsets.UTF_8);
    }

    /**
     * FIRST holds a lower-case VIN. The stored and printed VIN is expected in upper case.
     */
    private static final String[] FIRST = {"京A11111", "lsvab111", "1000", "1100", "2026-03-01 09:00:00", "1600",
            "合格", "2026-03-01 09:05:00", "1580", "不合格"};
    private static final String[] SECOND = {"京B22222", "LSVAB222", "2000", "2500", "2026-03-02 10:00:00", "4000",
            "不合格", "2026-03-02 10:05:00", "3900", "不合格"};

    @Test
    public void manualEntryComputesForceAndStoresTheRecord() throws Exception {
        LogsInputActivity input = openInput(openSearch());
        type(input, R.id.inputEtnZbzl, "1000");
        type(input, R.id.inputEtnZzl, "1100");
        // With inputEtnZbzl at 1000 and inputEtnZzl at 1100, the screen must show 0.15 and 1543.
        // Raising inputEtnZzl to 1200 must change them to 0.2 and 2058.
        assertEquals("0.15", text(input, R.id.inputTvQyxs));
        assertEquals("1543", text(input, R.id.inputTvMbqyl));
        type(input, R.id.inputEtnZzl, "1200");
        assertEquals("0.2", text(input, R.id.inputTvQyxs));
        assertEquals("2058", text(input, R.id.inputTvMbqyl));

        enter(input, FIRST);
        assertEquals("测试记录保存数据库成功！", ShadowToast.getTextOfLatestToast());
        for (int id : FORM) {
            assertEquals("", text(input, id));
        }
        // The helper and the cursor are both closed by try-with-resources. hpzl, which is not on
        // the form, must be stored as 大型汽车(01), and czy as the logged-in admin.
        try (dbHelper helper = new dbHelper(app());
             Cursor c = helper.getReadableDatabase().rawQuery("select clhp, hpzl, vin, zbzl, zzl, qyxs, mbqyl, "
                     + "jcsjF, qylF, jcjgF, jcsjR, qylR, jcjgR, czy from TestLogs", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = c.getString(i);
            }
            assertArrayEquals(new String[]{"京A11111", "大型汽车(01)", "LSVAB111", "1000", "1100", "0.15", "1543",
                    "2026-03-01 09:00:00", "1600", "合格", "2026-03-01 09:05:00", "1580", "不合格", "admin"}, row);
        }
    }

    @Test
    public void manualEntryRefusesEmptyFieldsBadNumbersAndBadTimes() throws Exception {
        LogsInputActivity input = openInput(openSearch());
        // Each field is emptied in turn, with the rest taken from FIRST, and every attempt must be
        // refused with the same toast.
        for (int i = 0; i < FORM.length; i++) {
            String[] values = FIRST.clone();
            values[i] = "";
            fill(input, values);
            click(input, R.id.inputBtnInsert);
            assertEquals("请按要求格式，完整的输入所有信息之后再保存数据！", ShadowToast.getTextOfLatestToast());
        }
        for (int i : new int[]{2, 4, 5, 7}) {
            String[] values = FIRST.clone();
            // Indices 2 and 5 get a decimal number, and 4 and 7 a slash-formatted time. Each must
            // fail with a conversion-error toast.
            values[i] = i == 2 || i == 5 ? "1000.5" : "2026/03/01 09:00";
            fill(input, values);
            click(input, R.id.inputBtnInsert);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("格式转换过程出错："));
        }
        // No refused save may have added a row.
        assertEquals(0, count("select count(*) from TestLogs"));
    }

    @Test
    public void searchFindsRecordsByPlateAndDateNewestFirst() throws Exception {
        LogsSeachActivity search = openSearch();
        LogsInputActivity input = openInput(search);
        enter(input, FIRST);
        enter(input, SECOND);

        pick(search, R.id.logBtnStart, 2026, 3, 1);
        pick(search, R.id.logBtnEnd, 2026, 3, 2);
        assertEquals("2026-03-01", text(search, R.id.logBtnStart));
        assertEquals("2026-03-02", text(search, R.id.logBtnEnd));
        // An empty plate matches both records, and the later test time comes first.
        assertEquals(Arrays.asList("京B22222_大型汽车(01) / 2026-03-02 10:00:00 结果:不合格",
                "京A11111_大型汽车(01) / 2026-03-01 09:00:00 结果:合格"), search(search, ""));
        assertEquals(Collections.singletonList("京A11111_大型汽车(01) / 2026-03-01 09:00:00 结果:合格"),
                search(search, "京A11111"));

        // A plate with no match and a plate that is too long both give an empty list, but with
        // different toasts.
        assertEquals(Collections.emptyList(), search(search, "京C33333"));
        assertEquals("查询成功，未查到检测记录！", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), search(search, "京A111112222"));
        assertEquals("输入车牌信息异常，请重新输入！", ShadowToast.getTextOfLatestToast());

        // A row tapped while the next search is answered is the row on screen.
        search(search, "");
        type(search, R.id.logEtnClhp, "京A11111");
        click(search, R.id.logBtnSeach);
        // The loop waits until the main looper has queued work, meaning the answer to the new
        // search has arrived but has not been applied yet. It gives up after 10 s. The tap at
        // position 0 must then open the B record still on screen, not the A record from the
        // pending answer.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue("no answer", System.currentTimeMillis() < end);
        }
        shadowOf((ListView) search.findViewById(R.id.logLvLogs)).performItemClick(0);
        assertEquals("京B22222", shadowOf(search).peekNextStartedActivity().getStringArrayExtra("Carinfo")[0]);
        idle();

        pick(search, R.id.logBtnStart, 2026, 3, 2);
        assertEquals(Collections.singletonList("京B22222_大型汽车(01) / 2026-03-02 10:00:00 结果:不合格"), search(search, ""));
        // A start after the end, or an end before the start, is refused. Both buttons keep the
        // last accepted date.
        pick(search, R.id.logBtnStart, 2026, 3, 5);
        assertEquals("开始日期不应在结束日期之后，请重新选择！", ShadowToast.getTextOfLatestToast());
        pick(search, R.id.logBtnEnd, 2026, 3, 1);
        assertEquals("结束日期不应在开始日期之前，请重新选择！", ShadowToast.getTextOfLatestToast());
        assertEquals("2026-03-02", text(search, R.id.logBtnStart));
        assertEquals("2026-03-02", text(search, R.id.logBtnEnd));
    }

    @Test
    public void tappedRecordPrintsOnThePairedPrinter() throws Exception {
        LogsSeachActivity search = openSearch();
        enter(openInput(search), FIRST);
        pick(search, R.id.logBtnStart, 2026, 3, 1);
        search(search, "京A11111");
        shadowOf((ListView) search.findViewById(R.id.logLvLogs)).performItemClick(0);
        PrinterActivity printer = next(search);
        assertEquals("京A11111", text(printer, R.id.printTvClhp));
        assertEquals("LSVAB111", text(printer, R.id.printTvVin));
        assertEquals("不合格", text(printer, R.id.printTvJcjgR));

        ByteArrayOutputStream received = printerSink(pairPrinter());
        assertEquals("打印完成！", print(printer));
        String text = report(received);
        // Each line must appear somewhere in the report. The two 拉力 and 结论 lines come from the
        // record's two tests, and the 坡度 line shows the stored factor 0.15 as 15%.
        for (String line : new String[]{"车辆号码：京A11111\n", "车辆识别码：LSVAB111\n", "车辆质量：1000kg\n",
                "坡    度：15%\n", "阈    值：1543daN\n", "保持时间：120s\n", "拉    力：1600daN\n",
                "结    论：合格\n", "检测日期：2026-03-01\n", "检测时间：09:00:00\n", "拉    力：1580daN\n",
                "结    论：不合格\n", "检测时间：09:05:00\n", "驻车制动检测仪\n"}) {
            assertTrue(line, text.contains(line));
        }
    }

    @Test
    public void forwardOnlyRecordPrintsAndPrintRefusesWithoutAdapterPrinterOrGoodData() throws Exception {
        // A record of sixteen strings whose second-test fields, indices 12 to 14, are empty.
        String[] record = {"京A11111", "大型汽车(01)", "LSVAB111", "1000", "1100", "牵引法", "0.15", "1543", "120",
                "2026-03-01 09:00:00", "1600", "合格", "", "", "", "admin"};
        Bundle bundle = new Bundle();
        bundle.putStringArray("Carinfo", record);
        PrinterActivity printer = open(new Intent("app.Printer").putExtras(bundle));
        assertEquals("------", text(printer, R.id.printTvJcsjR));

        // With no printer paired, print refuses with the pairing toast.
        assertEquals("请确保打印机蓝牙[InnterPrinter]已成功连接", print(printer));

        ByteArrayOutputStream received = printerSink(pairPrinter());
        assertEquals("打印完成！", print(printer));
        // For the missing second test, the report prints dashes in place of the time and date.
        assertTrue(report(received).contains("检测时间：------\n检测日期：------\n"));

        // A slash-formatted time at index 9 makes the print fail with a data error.
        record[9] = "2026/03/01 09:00";
        bundle.putStringArray("Carinfo", record);
        assertTrue(print(open(new Intent("app.Printer").putExtras(bundle))).startsWith("检测数据异常："));

        // Without Bluetooth support the Robolectric default adapter is null, so print asks the
        // user to turn Bluetooth on.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("请打开设备蓝牙", print(printer));

        // A 14-element record makes the print screen show an error toast and finish at once.
        bundle.putStringArray("Carinfo", Arrays.copyOf(record, 14));
        PrinterActivity shortRecord = open(new Intent("app.Printer").putExtras(bundle));
        assertEquals("获取的待打印信息异常，无法打印", ShadowToast.getTextOfLatestToast());
        assertTrue(shortRecord.isFinishing());
    }
}
