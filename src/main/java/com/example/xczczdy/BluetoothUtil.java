/*
 * Static helpers for sending bytes to a Bluetooth printer: get the default adapter, pick the
 * paired printer by name, open and connect an RFCOMM socket to it, then write to it. Callers chain
 * them in that order and keep the returned socket. The class itself holds no state.
 */
package com.example.xczczdy;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

//蓝牙通信类：查找已配对的打印机并发送打印数据
public class BluetoothUtil {
    //打印机蓝牙名称
    private static final String PRINTER_NAME = "InnterPrinter";
    //蓝牙串口服务UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //获取本机蓝牙适配器，没有则返回null
    public static BluetoothAdapter getBTAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    //在已配对设备中查找打印机，没有则返回null
    public static BluetoothDevice getDevice(BluetoothAdapter adapter) {
        // Returns the first bonded device whose name equals PRINTER_NAME exactly. equals is called
        // on the constant, so a device with a null name simply does not match.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (PRINTER_NAME.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    //连接打印机的串口socket
    public static BluetoothSocket getSocket(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
        // connect() blocks until the link is up or throws IOException, and that exception goes to
        // the caller.
        socket.connect();
        return socket;
    }

    //发送数据
    public static void sendData(byte[] bytes, BluetoothSocket socket) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(bytes);
        // The stream is flushed but not closed, so the socket stays open for the caller.
        out.flush();
    }
}
