/*
 * Base activity that runs a UDP exchange with the server on port 9902 while it is in the
 * foreground. onCreate binds a socket to a random local port. onResume starts a reader thread and
 * a timer that repeats P04 every 30 seconds and P03 every 60 seconds. onPause sends P09, stops the
 * timer and interrupts the reader, and onDestroy closes the socket. The reader answers P05 with
 * P06 and stops the P04 repeats, and it answers P07 with P08 before passing the decoded message to
 * the subclass through onDataReceived.
 */
package com.belvalor.ecode.net;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.belvalor.ecode.bean.CodeTopBean;
import com.belvalor.ecode.bean.ECodeBean;
import com.belvalor.ecode.bean.NewspaperStyle;
import com.belvalor.ecode.entity.ECodeUtil;
import com.belvalor.ecode.global.Constants;
import com.belvalor.util.LogManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public abstract class UdpActivity extends Activity
{
    /**
     * 连接状态
     */
    public static final int STATE_UNKNOWN = -1;

    /**
     * The state moves through these values in order: SYN in onResume, ACK after P05, PSH after
     * each P07, and FIN in onPause.
     */
    public static final int STATE_SYN = 4;

    public static final int STATE_ACK = 5;

    public static final int STATE_PSH = 7;

    public static final int STATE_FIN = 9;

    public static final int UDP_SERVER_PORT = 9902;

    public static final String CMD_P03 = "P03";

    public static final String CMD_P04 = "P04";

    public static final String CMD_P05 = "P05";

    public static final String CMD_P06 = "P06";

    public static final String CMD_P07 = "P07";

    public static final String CMD_P08 = "P08";

    public static final String CMD_P09 = "P09";

    /**
     * Encoded bytes of the most recent command; each sendCMD call replaces it, whichever thread
     * makes the call.
     */
    private byte[] message = null;

    DatagramSocket mDatagramSocket = null;

    DatagramPacket mDatagramPacket = null;

    InetAddress mInetAddress;

    private int state;

    private ReadThread mReadThread;

    /**
     * 保活任务：每隔60秒发送心跳；
     * 握手任务：每隔30秒发送一次 P04。
     */
    private Timer mTimer;

    private SynTask synTask;

    /**
     * Created in onCreate; the reader acquires it before each receive and releases it afterwards.
     */
    private WifiManager.MulticastLock lock;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        /**
         * 在 5600 到 30000 之间随机选取本地端口，避开 9901 和 9902
         */
        Random random = new Random();
        int min = 5600;
        int max = 30000;
        boolean isSearching = true;

        int defaultPort = 5554;
        while (isSearching)
        {
            // nextInt(30000) gives 0 to 29999, and modulo 24401 plus 5600 maps that into 5600 to
            // 30000; for example, 25000 becomes 599 and port 6199. The loop repeats only when 9901
            // or 9902 is drawn.
            defaultPort = random.nextInt(max) % (max - min + 1) + min;
            if (defaultPort != 9901 && defaultPort != UDP_SERVER_PORT)
            {
                isSearching = false;
            }
        }

        LogManager.print("UDP PORT:" + defaultPort);

        state = STATE_UNKNOWN;

        try
        {
            // 创建组播锁
            lock = manager.createMulticastLock("UDPwifi");

            // 创建绑定随机端口的 UDP socket，并允许广播
            mDatagramSocket = new DatagramSocket(defaultPort);
            mDatagramSocket.setBroadcast(true);
            // 接收每秒超时一次，读线程借此看到 onPause 的中断
            mDatagramSocket.setSoTimeout(1000);


        } catch (SocketException e)
        {
            // 随机端口已被占用：改由系统选取空闲端口
            try
            {
                // With no port argument the system picks a free port; if this also fails,
                // mDatagramSocket stays null and the reader thread exits at once.
                mDatagramSocket = new DatagramSocket();
                mDatagramSocket.setBroadcast(true);
                mDatagramSocket.setSoTimeout(1000);
            } catch (SocketException e1)
            {
                e1.printStackTrace();
            }
        } catch (Exception e)
        {

        }
    }

    /**
     * Must follow onCreate, because the reader and the timer use the socket made there. A new
     * Timer is made on every resume because onPause cancels the old one, and a cancelled Timer
     * accepts no new tasks.
     */
    @Override
    protected void onResume()
    {
        // 启动接受数据线程
        mReadThread = new ReadThread();
        mReadThread.start();

        mTimer = new Timer();
        mTimer.schedule(new KeepAliveTask(), 60000, 60000);

        synTask = new SynTask();
        // A zero delay sends the first P04 at once; state then stays SYN until a P05 arrives.
        mTimer.schedule(synTask, 0, 30000);

        state = STATE_SYN;

        super.onResume();
    }

    @Override
    protected void onPause()
    {

        // P09 goes out on its own SendingThread, so it may be sent after the timer is cancelled
        // and the reader interrupted; the socket stays open until onDestroy.
        sendMessage("P09");
        state = STATE_FIN;

        mTimer.cancel();
        mTimer = null;

        if (mReadThread != null)
        {
            // The reader sees the interrupt at its next loop check, which comes within about one
            // second because of the receive timeout.
            mReadThread.interrupt();
        }

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        mDatagramPacket = null;
        // Closing the socket also ends the reader loop, which checks isClosed.
        if (mDatagramSocket != null)
        {
            mDatagramSocket.close();
        }
        mDatagramSocket = null;
        lock = null;
        super.onDestroy();
    }

    /**
     * Builds a header-only message for a P command: an empty body and serial number "0", with the
     * key and terminal number taken from Constants.
     */
    public static ECodeBean pCode(final String pCode)
    {

        final List<NewspaperStyle> list = new ArrayList<NewspaperStyle>();

        final ECodeBean e = new ECodeBean();

        e.setList(list); // 报文体

        e.setPOS_Security_Key(Constants.POS_Security_Key);
        e.setSerial_number("0");
        e.setT_code(pCode);
        e.setTerminal_number(Constants.POS_Number);

        return e;
    }

    /**
     * Encodes cmd and sends it as one datagram to the server host on port 9902, on the calling
     * thread. Timer and reader threads call it directly, and other callers reach it through
     * SendingThread. I/O failures are printed and the command is not retried.
     */
    public void sendCMD(String cmd)
    {
        try
        {
            ECodeBean e = pCode(cmd);

            LogManager.printLog(e);

            message = new ECodeUtil().encapsulation_message(e);

            // 指定需要发送的数据包的长度
            mDatagramPacket = new DatagramPacket(message, message.length);

            // 指定需要发送的数据包的端口号
            mDatagramPacket.setPort(UDP_SERVER_PORT);

            // 指定需要发送的数据包的地址
            InetAddress broadcastAddr = InetAddress.getByName("app.server.example");

            mDatagramPacket.setAddress(broadcastAddr);

            mDatagramPacket.setData(message);

            mDatagramPacket.setLength(message.length);

            // 从socket里面发送出去
            mDatagramSocket.send(mDatagramPacket);

        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }

    public void udpSYN()
    {
        sendMessage(CMD_P04);
    }

    public void udpACK(String command)
    {
        sendMessage(command);
    }

    private void udpPSH()
    {

    }

    public void udpFIN()
    {
        sendMessage(CMD_P09);
    }

    /**
     * Starts a new thread for each command so the caller never blocks on the network.
     */
    private void sendMessage(String cmd)
    {
        new SendingThread(cmd).start();
    }

    /**
     * Called on the reader thread, not the main thread, once for each P07 message, after P08 has
     * been sent.
     */
    protected abstract void onDataReceived(CodeTopBean data);

    private class KeepAliveTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Runs on the Timer thread every 60 seconds, starting 60 seconds after resume.
            sendCMD(CMD_P03);
        }
    }

    private class ReadThread extends Thread
    {
        @Override
        public void run()
        {
            super.run();
            // 设置接受数据包的装载容器和包长
            byte[] data = new byte[1024];
            DatagramPacket datagramPacket = new DatagramPacket(data, data.length);
            // 读线程持有自己的组播锁引用，onDestroy 置空字段后仍能释放
            final WifiManager.MulticastLock lock = UdpActivity.this.lock;
            // 套接字未建立或已关闭时结束
            while (!isInterrupted() && mDatagramSocket != null && !mDatagramSocket.isClosed())
            {
                try
                {
                    // 获取组播锁
                    lock.acquire();
                    // 等待接收端口消息
                    mDatagramSocket.receive(datagramPacket);
                    // 释放组播锁
                    lock.release();
                    // Copies only the bytes of the current datagram, so the parser never sees
                    // bytes left over in the buffer from a longer earlier datagram.
                    byte[] message = new byte[datagramPacket.getLength()];
                    System.arraycopy(datagramPacket.getData(), 0, message, 0, message.length);

                    // 对message解析。

                    final CodeTopBean ctb = new ECodeUtil().udpDataParse(message);

                    LogManager.printLog(ctb);

                    // A null reply or T_code throws into the generic catch, which logs the error
                    // and goes on to the next packet.
                    if (ctb.getT_code().equals(CMD_P05))
                    {
                        // Cancelling the SYN task ends the P04 repeats; the keep-alive task keeps
                        // running.
                        synTask.cancel();
                        sendCMD(CMD_P06);
                        state = STATE_ACK;

                    } else if (ctb.getT_code().equals(CMD_P07))
                    {
                        sendCMD(CMD_P08);
                        state = STATE_PSH;
                        onDataReceived(ctb);
                    }

                } catch (SocketTimeoutException e)
                {
                    // 超时：释放组播锁，回到循环检查中断
                    lock.release();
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

    /**
     * count starts at 0 and is checked before sending, so P04 goes out on the runs with count 0
     * through 6, seven sends over three minutes. The cancel call on the seventh run stops any
     * later ones.
     */
    private class SynTask extends TimerTask
    {
        private int count = 0;

        public SynTask()
        {
        }

        @Override
        public void run()
        {
            if (count > 5)
            {
                cancel();
            }

            sendCMD(CMD_P04);
            count++;
        }
    }

    /**
     * Carries one command to sendCMD off the caller's thread.
     */
    private class SendingThread extends Thread
    {
        private String cmd;

        public SendingThread(String cmd)
        {
            this.cmd = cmd;
        }

        @Override
        public void run()
        {
            sendCMD(cmd);
        }
    }
}
