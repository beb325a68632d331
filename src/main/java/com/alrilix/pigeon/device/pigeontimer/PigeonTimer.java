/*
 * Listens on a serial port for timer packets and hands each burst of received bytes to registered
 * listeners. startListening opens the port at 2400 baud, 8 data bits, 1 stop bit and no parity,
 * and registers this object for data-available events. serialEvent then gathers the bytes and
 * wraps them in PigeonTimerEvent objects for every listener. stopListening switches notification
 * off, detaches the listener and closes the port, and sets the stop flag that both run and
 * isListening read.
 */
package com.alrilix.pigeon.device.pigeontimer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class PigeonTimer implements Runnable, SerialPortEventListener {

	/**
	 * An ArrayList keeps duplicates, so a listener added twice is notified twice, in registration
	 * order.
	 */
	private List<IPigeonTimerListener> listeners = new ArrayList<IPigeonTimerListener>();
	
	static CommPortIdentifier portId;
	InputStream inputStream;
	SerialPort serialPort;
	Thread readThread;
	private boolean stop = false;		// stop the thread
	int total = 0;

	// 添加监听器
	public void addPigeonTimerListener(IPigeonTimerListener listener) {
		this.listeners.add(listener);
	}

    // 移除监听器
    public void removePigeonTimerListener(IPigeonTimerListener listener) {
        this.listeners.remove(listener);
    }
	
	/**
	 * 开始侦听串口信号
	 * @param port     端口信息
	 * @throws NoSuchPortException
	 * @throws PortInUseException
	 * @throws TooManyListenersException
	 * @throws UnsupportedCommOperationException
	 * @throws IOException
	 */
	public void startListening(String port) throws NoSuchPortException, IOException, PortInUseException, TooManyListenersException, UnsupportedCommOperationException {

		portId = CommPortIdentifier.getPortIdentifier(port);
		
		// The owner name is recorded on the port, and the call waits up to 2000 ms for another
		// owner to release it before throwing PortInUseException.
		serialPort = (SerialPort) portId.open("Pigeon Timer", 2000);
		inputStream = serialPort.getInputStream();

		// 分配事件监听器
		serialPort.addEventListener(this);
		serialPort.notifyOnDataAvailable(true);
		
		serialPort.setSerialPortParams(2400, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	}


	public void stopListening() {
		if (serialPort != null) {

			try {

				// Stop read thread
				stop = true;
				// remove event listener
				serialPort.notifyOnDataAvailable(false);
				serialPort.removeEventListener();
				
				// 关闭串口
				serialPort.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		try {
			// Polls the stop flag every 200 ms and returns once stopListening has set it, or at
			// once on interrupt.
			while(stop == false) {
				Thread.sleep(200);
			}
		} catch (InterruptedException e) {
		}
	}

	
	/**
	 * Reports true from construction until stopListening runs, since only that method sets the
	 * flag.
	 */
	public boolean isListening() {
		return stop == false;
	}

    /**
     * 处理串口事件
     */
	@Override
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
			
		case SerialPortEvent.DATA_AVAILABLE:
			// 读取串口中所有可用的数据
			ArrayList<Byte> data = new ArrayList<Byte>();
			byte[] readBuffer = new byte[512];
			try {
				// Keeps reading while bytes are pending; the 100 ms pause after each read lets the
				// rest of a packet arrive, so one burst becomes one list.
				while (inputStream.available() > 0) {
					int numBytes = inputStream.read(readBuffer);
				
					// 稍作等待，让剩余数据到达后再继续读取
					try {
					    Thread.sleep(100);
                    } catch (InterruptedException ie) {
					    ie.printStackTrace();
                    }
					for(int i = 0; i < numBytes; ++i) {
						data.add(readBuffer[i]);
					}
				}
				
				// Each listener gets its own event object, but all of them share the same byte
				// list; with no listeners the bytes are read and dropped.
				for(IPigeonTimerListener listener: this.listeners) {
					// 封装接收到的数据
					PigeonTimerEvent e = new PigeonTimerEvent();
					e.setDate(data);

					// 通知监听器
					listener.onReceive(e);
				}

			} catch (IOException e) {
				e.printStackTrace();	
			}
			break;
		}
	}
	
	public static void main(String[] args) {
		
		PigeonTimer timer = new PigeonTimer();
		try {
			timer.startListening("COM7");
			Thread.sleep(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
