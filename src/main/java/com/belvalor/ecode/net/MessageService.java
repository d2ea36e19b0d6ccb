/*
 * Runs a background Android service that talks to a server over UDP using short text command codes
 * in a small handshake. onCreate opens the socket, starts ReadThread and schedules SynTask on one
 * Timer. SynTask sends P04 every 30 s until a P05 reply arrives or seven sends have gone out;
 * KeepAliveTask then sends P03 every minute. ReadThread answers P05 with P06 and each P07 with a
 * P08 echo, then passes the code from field 2 to an OnPushListener or to the application handler.
 * The timer tasks, the reader and SendingThread all call sendCMD and share the socket, the packet
 * fields and state.
 */
package com.belvalor.ecode.net;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.ECodeBean;
import com.belvalor.ecode.bean.NewspaperStyle;
import com.belvalor.ecode.entity.ECodeUtil;
import com.belvalor.ecode.global.Constants;
import com.belvalor.ecode.global.MyApplication;
import com.belvalor.util.LogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MessageService extends Service
{
	/**
	 * Holds the last field-2 value from a P07 push and is never cleared, so a push without field 2
	 * delivers the previous value again.
	 */
	private String code = null;
	/**
	 * Encoded bytes of the most recent command, overwritten by each sendCMD call from whichever
	 * thread makes it.
	 */
	private byte[] message = null;
	private ReadThread mReadThread;
	private OnPushListener onPushListener;
	private Timer mTimer;
	private SynTask synTask;
	private KeepAliveTask keepAliveTask;
	/**
	 * Moves from STATE_UNKNOWN to SYN, ACK or PSH as the handshake advances; each hex value
	 * matches the command number of that step.
	 */
	private int state;

	public static final int STATE_UNKNOWN = -1;
	public static final int STATE_SYN = 0x04;
	public static final int STATE_ACK = 0x05;
	public static final int STATE_PSH = 0x07;
	public static final int STATE_FIN = 0x09;

	public static final String CMD_P03 = "P03";
	public static final String CMD_P04 = "P04";
	public static final String CMD_P05 = "P05";
	public static final String CMD_P06 = "P06";
	public static final String CMD_P07 = "P07";
	public static final String CMD_P08 = "P08";
	public static final String CMD_P09 = "P09";

	/**
	 * Destination port for every outgoing packet; the local port is chosen separately in onCreate.
	 */
	public static final int UDP_SERVER_PORT = 9902;

	DatagramSocket mDatagramSocket = null;
	DatagramPacket mDatagramPacket = null;
	InetAddress mInetAddress;
	private WifiManager.MulticastLock lock;

	@Override
	public void onCreate()
	{
		super.onCreate();
		WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		int port = 9209;
		Random r = new Random();
		boolean loop = true;
		int limit = 30000;
		int base = 5600;
		while (loop)
		{
			int p = r.nextInt(limit);
			// Maps nextInt(30000) onto 5600..30000: for p = 25000, 25000 % 24401 = 599, which
			// gives port 6199. The loop body runs once because loop is cleared immediately.
			port = p % (limit - base + 1) + base;
			loop = false;
		}
		LogManager.print("UDP PORT:" + port);
		state = STATE_UNKNOWN;
		try
		{
			// The lock is created here but acquired only around each receive in ReadThread.
			lock = manager.createMulticastLock("UDPwifi");
			mDatagramSocket = new DatagramSocket(port);
			mDatagramSocket.setBroadcast(true);
		} catch (SocketException e)
		{
			// 随机端口已被占用：改由系统选取空闲端口
			try
			{
				mDatagramSocket = new DatagramSocket();
				mDatagramSocket.setBroadcast(true);
			} catch (SocketException e2)
			{
				e2.printStackTrace();
			}
		} catch (Exception e1)
		{

		}
		// The reader starts even if both socket attempts failed; its loop condition then ends it
		// at once because the socket is null.
		mReadThread = new ReadThread();
		mReadThread.start();
		mTimer = new Timer();
		synTask = new SynTask();
		// The first P04 goes out immediately, then every 30 s; the task is kept in synTask so that
		// a P05 reply can cancel it.
		mTimer.schedule(synTask, 0, 30000);
		state = STATE_SYN;
	}

	@Override
	public void onDestroy()
	{
		// 关闭套接字后读线程随之结束（并释放组播锁）
		mTimer.cancel();
		// The socket can still be null here if both constructions in onCreate failed.
		if (mDatagramSocket != null)
			mDatagramSocket.close();
		super.onDestroy();
	}

	private class SynTask extends TimerTask
	{
		private int count = 0;

		@Override
		public void run()
		{
			// The check runs before the send, so runs with count 0 through 6 each send P04. The
			// seventh run (count 6) stops further runs and starts keep-alive, but still sends
			// once.
			if (count > 5)
			{
				this.cancel();
				startKeepAliveTask();
			}
			sendCMD(CMD_P04);
			count++;
		}
	}

	private class KeepAliveTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Sends P03 every 60 s after a 60 s delay, until udpFIN cancels it.
			sendCMD(CMD_P03);
		}
	}

	private void startSynTask()
	{
		// Schedules only when no SynTask exists. onCreate already creates one and nothing here
		// clears it, so calls from onBind and onStartCommand leave the running schedule unchanged.
		if (synTask == null)
		{
			synTask = new SynTask();
			mTimer.schedule(synTask, 0, 30000);
		}
	}

	private void startKeepAliveTask()
	{
		// Both the SynTask limit and a P05 reply call this, so the null check prevents a second
		// schedule; udpFIN clears the field because a cancelled TimerTask cannot be scheduled
		// again.
		if (keepAliveTask == null)
		{
			keepAliveTask = new KeepAliveTask();
			mTimer.schedule(keepAliveTask, 60000, 60000);
		}
	}

	public class MsgBinder extends Binder
	{
		public MessageService getService()
		{
			return MessageService.this;
		}

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		startSynTask();
		return new MsgBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startSynTask();
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * Builds the request with an empty field list, serial number "0", and the key and terminal
	 * number from Constants; the overload below uses the caller's list instead.
	 */
	public static ECodeBean pCode(String pCode)
	{
		List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();
		ECodeBean e = new ECodeBean();
		e.setList(list);
		e.setPOS_Security_Key(Constants.POS_Security_Key);
		e.setSerial_number("0");
		e.setT_code(pCode);
		e.setTerminal_number(Constants.POS_Number);
		return e;
	}

	public static ECodeBean pCode(String pCode, List<NewspaperStyle> regParam)
	{
		ECodeBean e = new ECodeBean();
		e.setList(regParam);
		e.setPOS_Security_Key(Constants.POS_Security_Key);
		e.setSerial_number("0");
		e.setT_code(pCode);
		e.setTerminal_number(Constants.POS_Number);
		return e;
	}

	/**
	 * Encodes the command with ECodeUtil and sends it to Tcode.dstName at UDP_SERVER_PORT; an
	 * IOException, including a failed host lookup, is only logged.
	 */
	public void sendCMD(String cmd)
	{
		try
		{
			ECodeBean e = pCode(cmd);
			LogManager.printLog(e);
			message = new ECodeUtil().encapsulation_message(e);
			mDatagramPacket = new DatagramPacket(message, message.length);
			mDatagramPacket.setPort(UDP_SERVER_PORT);
			InetAddress broadcastAddr = InetAddress.getByName(Tcode.dstName);
			mDatagramPacket.setAddress(broadcastAddr);
			mDatagramPacket.setData(message);
			mDatagramPacket.setLength(message.length);
			mDatagramSocket.send(mDatagramPacket);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void sendCMD(String cmd, List<NewspaperStyle> params)
	{
		try
		{
			ECodeBean e = pCode(cmd, params);
			LogManager.printLog(e);
			message = new ECodeUtil().encapsulation_message(e);
			mDatagramPacket = new DatagramPacket(message, message.length);
			mDatagramPacket.setPort(UDP_SERVER_PORT);
			InetAddress broadcastAddr = InetAddress.getByName(Tcode.dstName);
			mDatagramPacket.setAddress(broadcastAddr);
			mDatagramPacket.setData(message);
			mDatagramPacket.setLength(message.length);
			mDatagramSocket.send(mDatagramPacket);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void udpSYN()
	{
		sendMessage(CMD_P04);
	}

	public void udpACK(String cmd)
	{
		sendMessage(cmd);
	}

	private void udpPSH()
	{

	}

	/**
	 * Stops keep-alive and then sends P09; clearing the field lets startKeepAliveTask schedule a
	 * fresh task later.
	 */
	public void udpFIN()
	{
		if (keepAliveTask != null)
		{
			keepAliveTask.cancel();
			keepAliveTask = null;
		}
		sendMessage(CMD_P09);
	}

	private void sendMessage(String cmd)
	{
		// Sends on a new thread so the calling thread does no network work.
		new SendingThread(cmd).start();
	}

	private class SendingThread extends Thread
	{
		private String cmd;

		public SendingThread(String cmd)
		{
			this.cmd = cmd;
		}

		public void run()
		{
			sendCMD(cmd);

		}

	}

	private class ReadThread extends Thread
	{
		public void run()
		{
			super.run();
			// The same 1024-byte buffer and packet are reused for every datagram, so each payload
			// is copied out at packet.getLength() before parsing.
			byte[] buf = new byte[1024];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			// 套接字未建立或已关闭（服务销毁）时结束
			while (!isInterrupted() && mDatagramSocket != null && !mDatagramSocket.isClosed())
			{
				try
				{
					lock.acquire();
					// When onDestroy closes the socket, this call throws; the handler below
					// releases the lock and the loop condition then ends the thread.
					mDatagramSocket.receive(packet);
					lock.release();
					byte[] data = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), 0, data, 0, data.length);
					CodeTopBean ctb = new ECodeUtil().udpDataParse(data);
					LogManager.printLog(ctb);

					// A P05 completes the handshake: polling stops, P06 acknowledges it, and
					// keep-alive begins. Codes other than P05 and P07 are ignored.
					if (ctb.getT_code().equals(CMD_P05))
					{
						synTask.cancel();
						sendCMD(CMD_P06);
						state = STATE_ACK;
						startKeepAliveTask();
					}
					else if (ctb.getT_code().equals(CMD_P07))
					{
						// Only fields 1 and 2 are echoed in the P08 reply, each with field type
						// "1".
						List<NewspaperStyle> params = new ArrayList<NewspaperStyle>();
						for (int i = 0; i < ctb.getList().size(); i++)
						{
							if (ctb.getList().get(i).getField() == 1)
							{
								params.add(new NewspaperStyle(1, "1", ctb.getList().get(i).getFieldContent()));
							}
							if (ctb.getList().get(i).getField() == 2)
							{
								params.add(new NewspaperStyle(2, "1", ctb.getList().get(i).getFieldContent()));
							}
						}
						sendCMD(CMD_P08, params);
						state = STATE_PSH;
						onDataReceived(ctb);
					}
				} catch (IOException e)
				{
					// 接收失败：释放本轮获取的组播锁
					lock.release();
					e.printStackTrace();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	protected void onDataReceived(CodeTopBean ctb)
	{
		// If several entries carry field 2, the last one wins.
		for (int i = 0; i < ctb.getList().size(); i++)
		{
			if(ctb.getList().get(i).getField()==2){
				code = ctb.getList().get(i).getFieldContent();
			}
		}
		if (code == null || code.equals(""))
			return;
		// The single registered listener takes the push in place of the application handler;
		// calling setOnPushListener again replaces it.
		if (onPushListener != null)
		{
			onPushListener.onPush(code);
		} else
		{
			Message m = new Message();
			m.obj = "收到服务器推送消息：\n" + code;
			MyApplication.getInstance().getHandler().sendMessage(m);
		}
	}

	/**
	 * 解析信息域
	 * 
	 * @param content
	 */
	private NewspaperStyle parseContent(String content)
	{
		NewspaperStyle ns = new NewspaperStyle();
		// Splits at the first character with code 7, so "2" followed by that character and "abc"
		// gives field 2 and content "abc". Without the separator, indexOf returns -1 and substring
		// throws.
		ns.setField(Integer.parseInt(content.substring(0, content.indexOf((char) 7))));
		ns.setFieldType("1");
		ns.setFieldContent(content.substring(content.indexOf((char) 7) + 1));
		return ns;
	}

	public void setOnPushListener(OnPushListener onPushListener)
	{
		this.onPushListener = onPushListener;
	}

	public interface OnPushListener
	{
		public void onPush(String content);
	}
}
