/*
 * Manages one TCP connection to a device and reports every outcome to the caller's Handler as a
 * Message whose what is one of the MSG_ constants, with arg1, arg2 or obj carrying a code, numbers
 * or text. initClientSocket connects on a background thread and, once connected, starts a receive
 * thread that polls the socket. sendMsg writes a byte command on its own thread and records which
 * reply type to wait for. The receive thread keeps bytes in a list between polls, first tries to
 * match a pending command reply against a fixed byte pattern, then trims the list to a frame
 * header and posts each complete frame's length and count fields. is_init, commandStatus and
 * commandTypeNow are the state shared by these threads.
 */
package com.example.xczczdy;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ClientSocket {
	//编码方式
	public static final String WORK_ECONDING_BM = "GB2312";
	
	//Socket发送成功
	public static final int MSG_SOCKET_SEND_SUCCESSFUL = 0x7003;
	//Socket发送失败
	public static final int MSG_SOCKET_SEND_ERROR = 0x7004;	
	//Socket初始化成功
	public static final int MSG_SOCKET_INIT_SUCCESSFUL = 0x7001;
	//Socket初始化失败
	public static final int MSG_SOCKET_INIT_ERROR = 0x7002;
	//下位机回传数据
	public static final int MSG_SOCKET_RECEIVED_SUCCESSFUL1 = 0x7005;
	/**
	 * Posted when a command reply matches, with arg1 1 to 4 naming which reply pattern matched.
	 * SUCCESSFUL1 is posted for a data frame instead.
	 */
	public static final int MSG_SOCKET_RECEIVED_SUCCESSFUL2 = 0x7006;
	//Socket接收失败
	public static final int MSG_SOCKET_RECEIVED_ERROR = 0x7007;
	
	
	//Socket对象
	private Socket client;	
	//Socket对应的Host
	private String host;
	//Socket对应的Port
	private int port;
	//Socket句柄
	private Handler handler;
	//设备初始化成功标志
	private volatile boolean is_init = false;
	//定义网络通道调零的发送数据
	public final byte[] CommandS_NlTd = {0x02, 0x2A, 0x03, 0x01, 0x01, 0x01, 0x00, 0x03};
	//定义全桥通道调零的发送数据
	public final byte[] CommandS_QYLTD = {0x02, 0x2A, 0x03, 0x03, 0x05, 0x01, 0x00, 0x03};
	//定义非电通道调零的发送数据
	public final byte[] CommandS_FWTD = {0x02, 0x2A, 0x03, 0x03, 0x07, 0x02, 0x00, 0x03};
	//定义全桥通道刷新的发送数据
	public final byte[] CommandS_QYSJ = {0x02, 0x2A, 0x04, 0x04, 0x0F, (byte)0xEA, 0x60, 0x00, 0x03};
	//定义非电通道刷新的发送数据
	public final byte[] CommandS_FWSJ = {0x02, 0x2A, 0x04, 0x04, 0x11, (byte)0xEA, 0x60, 0x00, 0x03};
	//定义标定发送数据
	public final byte[] CommandS_BD = {0x02, 0x2A, 0x03, 0x01, 0x03, (byte)0xE8, 0x05, 0x03};
	//定义保存标定数据
	public final byte[] CommandS_Save = {0x02, 0x31, 0x00, (byte)0xCD, 0x03};
	
	//控制全量程的操作码 && (byte)0x 后面紧跟的是16进制的值 例(byte)0xAC
	private final byte[] Command_QL = {(byte)0x5A, (byte)0x44, (byte)0x43, (byte)0x45};
	//控制全桥通道的操作码
	private final byte[] Command_QY = {(byte)0x5A, (byte)0x44, (byte)0x48, (byte)0x45};
	//控制非电通道的操作码
	private final byte[] Command_FW = {(byte)0x5A, (byte)0x44, (byte)0x4A, (byte)0x45};
	//控制通道切换的操作码
	private final byte[] Command_TJ = {(byte)0x5A, (byte)0x44, (byte)0x59, (byte)0x45};	
	//数据处理标志，预留置false锁死数据处理
	private boolean data_deal_flag = true;
	//指令回传状态
	private volatile boolean commandStatus = false;
	//指令发送后等待指令的类型
	private volatile CommandType commandTypeNow = CommandType.REAL_DATA;
	
	/**
	 * Bytes carried from one poll to the next. Only the receive thread reads or changes this list.
	 */
	private List<Byte> All_Input_Msg = new ArrayList<Byte>();
	//构造函数
	public ClientSocket(String host, int port, Handler handler){
		// The constructor only stores these values; no connection is made until initClientSocket
		// is called.
		this.host = host;
		this.port = port;
		this.handler = handler;
	}	
	//Socket初始化
	public void initClientSocket(){
		// The blocking Socket constructor runs on a new thread, and the result comes back only
		// through handler.
		new Thread(){
			public void run(){
				Message msg = handler.obtainMessage();
				try{					
					client = new Socket(host, port);	
					//创建后保持活动状态
					client.setKeepAlive(true);
					// Reads block for at most 3000 ms. A SocketTimeoutException is an IOException,
					// so the receive loop treats it like a lost connection.
					client.setSoTimeout(3000);
					//返回成功信息			
					is_init = true;
					// is_init must be true before recevieThread starts, because the receive loop
					// runs only while it is true.
					recevieThread();
					msg.what = MSG_SOCKET_INIT_SUCCESSFUL;
					msg.obj = "连接驻车仪成功！";
				}				
				catch(UnknownHostException e){
					// arg1 tells which kind of failure occurred: 1 for an unknown host, 2 for a
					// socket error, 3 for a bad argument such as a port out of range, and 4 for
					// anything else.
					msg.what = MSG_SOCKET_INIT_ERROR;
					msg.arg1 = 0x01;
					msg.obj = e.toString();
				}
				catch(SocketException e){
					msg.what = MSG_SOCKET_INIT_ERROR;
					msg.arg1 = 0x02;
					msg.obj = e.toString();
				}
				catch(IllegalArgumentException e){
					msg.what = MSG_SOCKET_INIT_ERROR;
					msg.arg1 = 0x03;
					msg.obj = e.toString();
				}
				catch(Exception e){
					msg.what = MSG_SOCKET_INIT_ERROR;
					msg.arg1 = 0x04;
					msg.obj = e.toString();
				}				
				//将Socket状态返回到主线程
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	//枚举各指令类型
	public enum CommandType{
		//实时数据
		REAL_DATA,
		//网络调零
		NLTD,
		//全桥通道调零
		QYLTD,
		//非电调零
		FWTD,
		//全桥刷新
		QYSJ,
		//非电刷新
		FWSJ,
		//标定
		BD,
		//保存
		SAVE,
		//全量
		QL,
		//全桥
		QY,
		//非电
		FW,
		//通道
		TJ,
	}
	
	//Socket发送消息
	public void sendMsg(final CommandType commandType, final byte[] sendBuffer){
		// Each call gets its own thread, so a blocking write never runs on the caller's thread.
		// The result is posted to handler.
		new Thread(){
			public void run(){
				Message msg = handler.obtainMessage();
				Log.i("Test", "状态：" + is_init + "|" + (client != null && client.isConnected()) + "|" + (sendBuffer == null ? 0 : sendBuffer.length));
				//确定是否连接
				if (is_init && client.isConnected()){
					//确认是否输入了内容
					if (sendBuffer == null || sendBuffer.length == 0){
						// Send failures carry arg1 1 when not connected, 2 when the buffer is null
						// or empty, and 3 when the write throws.
						msg.what = MSG_SOCKET_SEND_ERROR;
						msg.arg1 = 0x02;
						msg.obj = "待发送数据为空！";
					}
					else{
						try{
							client.getOutputStream().write(sendBuffer);
							//发送完成后等待系统应答
							//设置全局标志并记录当前指令类型
							commandTypeNow = commandType;
							commandStatus = true;
							msg.what = MSG_SOCKET_SEND_SUCCESSFUL;
							msg.obj = "发送数据成功！";
						}
						catch (IOException e){
							msg.what = MSG_SOCKET_SEND_ERROR;
							msg.arg1 = 0x03;
							msg.obj = e.getMessage();
						}
					}
				}
				else{
					msg.what = MSG_SOCKET_SEND_ERROR;
					msg.arg1 = 0x01;
					msg.obj = "当前未连接或连接已断开，请重新连接后再发送数据！";
				}
				//将发送信息状态返回主线程
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	//消息接收线程
	private void recevieThread(){
		// While connected, this loop reads whatever bytes have already arrived, appends them,
		// tries to match a pending reply, then looks for a data frame, and sleeps 50 ms between
		// passes.
		new Thread(){
			public void run(){
				while (is_init && client.isConnected()){
					try{
						//读取得到的数据
						InputStream inputStream = client.getInputStream();
						// available() sets the buffer size, so read takes only bytes already
						// received. When nothing has arrived, the array is empty and read returns
						// at once.
						byte[] inputBuffer = new byte[inputStream.available()];
						inputStream.read(inputBuffer);
						//只有查询阶段才接收其他数据
						if (data_deal_flag){
							for (byte bb : inputBuffer){
								All_Input_Msg.add(Byte.valueOf(bb));
							}
							//系统等待接收处理返回数据
							//是否是再等待其他操作型命令
							if (commandStatus){
								// A message is obtained on every pass while a reply is pending,
								// but it is sent only when a pattern matches.
								Message msg = handler.obtainMessage();
								msg.what = MSG_SOCKET_RECEIVED_SUCCESSFUL2;
								//等待回来的是答复型命令
								if (commandTypeNow == CommandType.NLTD || commandTypeNow == CommandType.QYLTD || 
									commandTypeNow == CommandType.FWTD || commandTypeNow == CommandType.QYSJ ||
									commandTypeNow == CommandType.FWSJ){
									// The bound size - 4 keeps i + 4 inside the list, and the byte
									// at i + 3 is not checked. Example: with 7 buffered bytes, i
									// runs from 0 to 2, so a 5-byte reply starting at index 2 ends
									// at index 6.
									for (int i = 0; i < All_Input_Msg.size() - 4; ++ i){
										//应答帧为06 2A 2A xx 2A
										if (All_Input_Msg.get(i).byteValue() == 0x06 && All_Input_Msg.get(i + 1).byteValue() == 0x2A && 
											All_Input_Msg.get(i + 2).byteValue() == 0x2A && All_Input_Msg.get(i + 4).byteValue() == 0x2A){
											msg.arg1 = 0x01;
											msg.obj = "设置参数成功";
											//发送信息
											handler.sendMessage(msg);
											
											//清除相关数据
											for (int j = 0; j < 5; ++ j){
												// Removing at i five times deletes the matched 5
												// bytes, because each removal shifts the rest left.
												// Bytes before i stay for the frame scan below.
												All_Input_Msg.remove(i);
											}
											
											//恢复全局标志位
											commandStatus = false;
											// With both flags reset, later passes skip reply
											// matching until sendMsg records a new command.
											commandTypeNow = CommandType.REAL_DATA;
											//跳出循环
											break;
										}
									}
								}
								else if (commandTypeNow == CommandType.QL || commandTypeNow == CommandType.QY || 
										 commandTypeNow == CommandType.FW || commandTypeNow == CommandType.TJ){
									// Here the byte at i + 2 is left unchecked, so one pattern
									// covers replies to all four control commands.
									for (int i = 0; i < All_Input_Msg.size() - 4; ++ i){
										//返回的指令规律为ZDRE 5A 44 52 45
										if (All_Input_Msg.get(i).byteValue() == 0x5A && All_Input_Msg.get(i + 1).byteValue() == 0x44 && 
											All_Input_Msg.get(i + 3).byteValue() == 0x52 && All_Input_Msg.get(i + 4).byteValue() == 0x45){
											msg.arg1 = 0x02;
											msg.obj = "控制动作执行完成";
											//发送信息
											handler.sendMessage(msg);
											
											//清除相关数据
											for (int j = 0; j < 5; ++ j){
												All_Input_Msg.remove(i);
											}
											
											//恢复全局标志位
											commandStatus = false;
											commandTypeNow = CommandType.REAL_DATA;
											//跳出循环
											break;
										}
									}
								}
								else if (commandTypeNow == CommandType.BD){
									// This reply is 6 bytes long, so the bound is size - 5. The
									// byte at i + 3 is the result code used by the switch below.
									for (int i = 0; i < All_Input_Msg.size() - 5; ++ i){
										//应答帧为02 0A 03 xx xx 03，第4字节为结果码
										if (All_Input_Msg.get(i).byteValue() == 0x02 && All_Input_Msg.get(i + 1).byteValue() == 0x0A && 
											All_Input_Msg.get(i + 2).byteValue() == 0x03 && All_Input_Msg.get(i + 5).byteValue() == 0x03){
											msg.arg1 = 0x03;
											// Any code other than 2, 3 or 4 is reported as
											// success.
											switch (All_Input_Msg.get(i + 3)){
												case 0x02:
													msg.obj = "系数不正常";
													break;										
												case 0x03:
													msg.obj = "标定通道号不存在";
													break;
												case 0x04:
													msg.obj = "标准扭力非法";
													break;
												default:
													msg.obj = "标定成功";
													break;
											}
											//发送信息
											handler.sendMessage(msg);
											
											//清除相关数据
											for (int j = 0; j < 6; ++ j){
												// Six removals at i drop the whole 6-byte reply.
												All_Input_Msg.remove(i);
											}
											
											//恢复全局标志位
											commandStatus = false;
											commandTypeNow = CommandType.REAL_DATA;
											//跳出循环
											break;
										}
									}
								}
								else if (commandTypeNow == CommandType.SAVE){
									for (int i = 0; i < All_Input_Msg.size() - 4; ++ i){
										//应答帧为06 31 00 xx 03
										if (All_Input_Msg.get(i).byteValue() == 0x06 && All_Input_Msg.get(i + 1).byteValue() == 0x31 && 
											All_Input_Msg.get(i + 2).byteValue() == 0x00 && All_Input_Msg.get(i + 4).byteValue() == 0x03){
											msg.arg1 = 0x04;
											msg.obj = "保存参数成功";
											//发送信息
											handler.sendMessage(msg);
											
											//清除相关数据
											for (int j = 0; j < 5; ++ j){
												All_Input_Msg.remove(i);
											}
											
											//恢复全局标志位
											commandStatus = false;
											commandTypeNow = CommandType.REAL_DATA;
											//跳出循环
											break;
										}
									}
								}
								//错误条件下复位信息
								else{
									//恢复全局标志位
									commandStatus = false;
									// Command types with no reply pattern, such as REAL_DATA,
									// clear the pending state at once and post nothing.
									commandTypeNow = CommandType.REAL_DATA;
								}
							}
							
							// The scan finds the first 0x5A that starts a header, or that could
							// still start one because too few bytes follow it to rule it out.
							int receiveMsgIndex = -1;
							int length = All_Input_Msg.size();
							//统一数据处理
							for (int i = 0; i < length; ++ i){
								//判断标准帧
								if (All_Input_Msg.get(i).byteValue() == 0x5A){
									//帧头剩余字节不足，保留为可能的帧头，等待后续数据
									if (length - i < 2){
										receiveMsgIndex = i;
										break;
									}
									//判断第二字节固定
									if (All_Input_Msg.get(i + 1).byteValue() == 0x64){
										//是否是最后一个字节，或第三字节符合帧头
										if (length - i < 3 || All_Input_Msg.get(i + 2).byteValue() == 0x70){
											// Example: the buffer 11 22 5A 64 70 gives
											// receiveMsgIndex 2, so the two leading bytes are
											// dropped below. A buffer ending in 5A 64 also keeps
											// that 5A, since its third byte has not arrived yet.
											receiveMsgIndex = i;
											break;
										}
									}
								}
							}
							//未发现正式的帧头，清空缓存区数据；发现符合的帧头，移除其前的数据
							if (receiveMsgIndex == -1){
								// With no candidate header, the whole buffer is discarded,
								// including any reply bytes that were not matched above.
								All_Input_Msg.clear();
							}
							else{
								if (receiveMsgIndex > 0){
									for (int i = 0; i < receiveMsgIndex; ++ i){
										// Removing index 0 receiveMsgIndex times moves the header
										// to index 0, which the fixed offsets below rely on.
										All_Input_Msg.remove(0);
									}
								}
							}
							//再次检查帧
							if (All_Input_Msg.size() >= 10){
								//判断数据帧尾固定
								if (All_Input_Msg.get(9).byteValue() == 0x45){
									//计算其长度
									int real_length = (All_Input_Msg.get(4) & 0xFF) * 0x100 + (All_Input_Msg.get(3) & 0xFF);
									//通道数
									int tongdao_count = All_Input_Msg.get(6) & 0xFF;
									// real_length is built little-endian from bytes 3 and 4. For
									// example, 0x10 then 0x02 gives 0x0210 = 528. The & 0xFF keeps
									// a byte at or above 0x80 from turning negative.
									Message msg = handler.obtainMessage();
									msg.what = MSG_SOCKET_RECEIVED_SUCCESSFUL1;
									// Only the length and count fields are passed on, in arg1 and
									// arg2; the frame bytes themselves are not attached.
									msg.arg1 = real_length;
									msg.arg2 = tongdao_count;
									handler.sendMessage(msg);									
									//删除帧
									for (int i = 0; i < 10; ++ i){
										// Only one frame is handled per pass, so a later frame
										// waits for the next poll.
										All_Input_Msg.remove(0);
									}
								}
								//帧尾不符时丢弃前3个字节
								else{
									// Dropping three bytes on a bad tail lets the next pass scan
									// for a header further on.
									for (int i = 0; i < 3; ++ i){
										All_Input_Msg.remove(0);
									}
								}
							}
						}
						// This sleep sets the polling interval. The loop does not wait inside
						// read, because it reads only bytes that are already available.
						Thread.sleep(50);
					}
					catch (IOException | InterruptedException e){
						//连接异常后停止接收，发送时提示重新连接
						is_init = false;
						// is_init is already false at this point, which ends this loop and makes
						// later sendMsg calls report arg1 1 instead of writing.
						Message msg = handler.obtainMessage();
						msg.what = MSG_SOCKET_RECEIVED_ERROR;
						msg.obj = "socketReceiveError:" + e.toString();
						handler.sendMessage(msg);
					}
				}
			}
		}.start();
	}
	
	public class receiveMsg{
	}
}
