/*
 * Gives subclasses a shared serial port: onResume takes the port from MyApplication, keeps its
 * streams and starts ReadThread, which hands each chunk it reads to the subclass's onDataReceived,
 * and onPause interrupts that thread and closes the port. The write helpers sendCommand,
 * sendString and printBmp go through MyApplication.getInstance().getSerialPort() on each call, not
 * through mOutputStream. SendingThread combines them: it writes a list of lines as byte text,
 * swaps two marker strings for the logos decoded in onCreate and ends with eight line feeds.
 */
package android_serialport_api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import com.belvalor.ecode.global.MyApplication;
import com.belvalor.ecode.wechatpay.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public abstract class SerialPortActivity extends Activity {

	protected MyApplication mApplication;
	protected SerialPort mSerialPort;
	protected OutputStream mOutputStream;
	private InputStream mInputStream;
	private ReadThread mReadThread;
	private Bitmap alipayLogo;
	private Bitmap wechatpayLogo;
	/**
	 * Set by the first SendingThread that reaches the port and never cleared, so 0x1B 0x40 is sent
	 * once per activity instance, not once per job.
	 */
	private boolean isInit = false;
	
	/**
	 * Reads until interrupted or until a read throws; the flag is checked only between reads, so a
	 * read that is already blocked keeps waiting.
	 */
	private class ReadThread extends Thread {

		@Override
		public void run() {
			super.run();
			while (!isInterrupted()) {
				int size;
				try {
					byte[] buffer = new byte[1024];
					if (mInputStream == null) return;
					size = mInputStream.read(buffer);
					if (size > 0) {
						onDataReceived(buffer, size);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}

	private void DisplayError(int resourceId) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Error");
		b.setMessage(resourceId);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SerialPortActivity.this.finish();
			}
		});
		b.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApplication = (MyApplication) getApplication();
		alipayLogo = BitmapFactory.decodeResource(getResources(), R.drawable.print_alipay_logo);
		wechatpayLogo = BitmapFactory.decodeResource(getResources(), R.drawable.print_wechatpay_logo);
	}

	/**
	 * Runs on ReadThread, not the UI thread, and only the first size bytes of buffer hold data.
	 */
	protected abstract void onDataReceived(final byte[] buffer, final int size);

	/**
	 * The port and its reader belong to the screen in front: opened here, closed in onPause, so
	 * only one reader hears the printer.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The three exceptions are dropped, so a port that cannot be opened just leaves no reader
		// thread running.
		try {
			mSerialPort = mApplication.getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();

			/* Create a receiving thread */
			mReadThread = new ReadThread();
			mReadThread.start();
		} catch (SecurityException e) {
		} catch (IOException e) {
		} catch (InvalidParameterException e) {
		}
	}

	@Override
	protected void onPause() {
		if (mReadThread != null)
			mReadThread.interrupt();
		mApplication.closeSerialPort();
		mSerialPort = null;
		super.onPause();
	}

	protected void sleep(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 发送命令字节
	protected void sendCommand(int... chars) {
		// write(int) keeps only the low 8 bits, so sendCommand(10) sends the single byte 0x0A; an
		// IOException drops the remaining values.
		try {
			for (int i = 0; i < chars.length; i++) {
				MyApplication.getInstance().getSerialPort().getOutputStream().write(chars[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 发送中文
	protected void sendString(String tString) {
		// After conversion each char holds one GBK byte, so writing char by char sends the GBK
		// bytes in order.
		tString = UnicodeToGBK(tString);
		try {
			for (int i = 0; i < tString.length(); i++) {
				MyApplication.getInstance().getSerialPort().getOutputStream().write(tString.charAt(i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 字符串转一个字节
	public static String UnicodeToGBK(String s) {
		try {
			// ISO-8859-1 maps bytes 0 to 255 one-to-one onto chars, so no byte is lost; if GBK is
			// unsupported, s comes back unchanged.
			return new String(s.getBytes("GBK"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	// 按8点一行打印位图
	public void printBmp(Bitmap mBitmap) {

		byte[] selectImagePrintLine = new byte[] { 0x1B, 0x4B, 0x1B, 0x33 };
		try {
			int nWidth = mBitmap.getWidth();
			int nHeight = mBitmap.getHeight();
			// A 20-pixel-high bitmap rounds up to 24, giving 3 bands, and rows 20 to 23 stay blank
			// through the y < nHeight check.
			int nBandHeight = (nHeight + 7) / 8 * 8;
			// 每八个像素为一个字节
			for (int i = 0; i < nBandHeight / 8; i++) {
				byte[] printline = new byte[nWidth];
				// A width of 384 gives nL = 384 % 256 = 128 (stored as the byte -128) and nH = 1.
				byte nL = (byte) (nWidth % 256);
				byte nH = (byte) (nWidth / 256);
				selectImagePrintLine[2] = nL;
				selectImagePrintLine[3] = nH;
				for (int z8 = 0; z8 < 8; z8++) {
					for (int j = 0; j < nWidth; j++) {
						int y = i * 8 + z8;
						if (y < nHeight) {
							int color = mBitmap.getPixel(j, y);
							// Any channel at 0 marks a dot, so pure red prints and light gray does
							// not; alpha is ignored.
							if (Color.red(color) == 0 || Color.green(color) == 0 || Color.blue(color) == 0) {
								// Since i * 8 is a multiple of 8, y % 8 equals z8: a band's top
								// row sets 0x80 and its bottom row 0x01, each bit once, so += acts
								// as OR.
								printline[j] += (byte) (128 >> y % 8);
							}
						}
					}
				}
				MyApplication.getInstance().getSerialPort().getOutputStream().write(selectImagePrintLine);
				MyApplication.getInstance().getSerialPort().getOutputStream().write(printline);
				MyApplication.getInstance().getSerialPort().getOutputStream().flush();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	protected void showToast(String toast) {
		Toast myToast = Toast.makeText(this, toast, Toast.LENGTH_SHORT);
		myToast.show();
	}

	public class SendingThread extends Thread {
		private boolean isFinished = false;
		private boolean isPrintLogo = false;
		private ArrayList<String> arrInfos;

		public SendingThread(ArrayList<String> arrInfos) {
			this.arrInfos = arrInfos;
		}

		public SendingThread(ArrayList<String> arrInfos, boolean isPrintLogo) {
			this.arrInfos = arrInfos;
			this.isPrintLogo = isPrintLogo;
		}

		@Override
		public void run() {
			while (!isInterrupted() && !isFinished) {
				try {
					if (mOutputStream != null) {
						if (!isInit) {
							sendCommand(0x1B, 0x40);
							isInit = true;
						}
						SerialPortActivity.this.sleep(200);
						sendCommand(0x1B, 0x1B, 0x70);
						SerialPortActivity.this.sleep(200);
						for (int m = 0; m < arrInfos.size(); m++) {
							// Only exact marker matches print a logo, with no line feed after it,
							// while each text line is followed by byte 10.
							if (arrInfos.get(m).equals("<hyxt>wechatpayLogo<hyxt>")) {
								printBmp(wechatpayLogo);
							} else if (arrInfos.get(m).equals("<hyxt>alipayLogo<hyxt>")) {
								printBmp(alipayLogo);
							} else {
								sendString(arrInfos.get(m));
								sendCommand(10);
							}
						}
						sendCommand(10, 10, 10, 10, 10, 10, 10, 10);
						// The loop therefore runs once; a null mOutputStream or any exception also
						// ends it, without retrying.
						isFinished = true;
						SerialPortActivity.this.sleep(200);
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

}
