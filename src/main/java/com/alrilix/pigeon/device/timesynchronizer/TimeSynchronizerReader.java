/*
 * Reads the current time from a device on a serial port. getTimeStickTime opens the port at 115200
 * baud, 8N1, and sends "AT+SSLK?\r". It then sleeps one second while serialEvent, running on the
 * port's event thread, appends each incoming fragment to timeStr. Afterwards it closes the port,
 * strips spaces, line feeds and carriage returns, and cuts out the text after "+SSLK:" up to index
 * 42 for CodecHelper.decodeTime.
 */
package com.alrilix.pigeon.device.timesynchronizer;

import com.alrilix.pigeon.device.DeviceException;
import com.alrilix.pigeon.util.CodecHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

public class TimeSynchronizerReader implements SerialPortEventListener {
	
	static CommPortIdentifier portId;	// 端口实例
	
	String portName;
	String timeStr;
	
	InputStream inputStream;
	OutputStream outputStream;
	SerialPort serialPort;
	Thread readThread;

	// 通过串口读取时间棒的时间
	public Calendar getTimeStickTime(String port) throws DeviceException, NoSuchPortException, TooManyListenersException, PortInUseException, UnsupportedCommOperationException, IOException {

		portId = CommPortIdentifier.getPortIdentifier(port);
		serialPort = (SerialPort) portId.open("TimeStickReader", 2000);
		serialPort.addEventListener(this);
		serialPort.notifyOnDataAvailable(true);
		serialPort.setSerialPortParams(115200, 
				SerialPort.DATABITS_8, 
				SerialPort.STOPBITS_1, 
				SerialPort.PARITY_NONE);

		inputStream = serialPort.getInputStream();
		outputStream = serialPort.getOutputStream();

		// Cleared before the command is sent, so only this request's reply is gathered;
		// serialEvent treats null as empty when appending.
		timeStr = null;

		// 向串口输出信号
		outputStream.write("AT+SSLK?\r".getBytes());
		outputStream.flush();

		try {

			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// With no reply within the second, or an empty one, the port is closed and null is
		// returned.
		if (timeStr == null || "".equals(timeStr)) {

			serialPort.close();

			return null;
		}

		serialPort.close();

		timeStr = timeStr.replaceAll(" ", "");
		timeStr = timeStr.replaceAll("\\n", "");
		timeStr = timeStr.replaceAll("\\r", "");

		int startAt = timeStr.indexOf("+SSLK:");

		// Example: if the stripped text starts with "+SSLK:", startAt is 0 and the time text runs
		// from index 6 to 42, which is 36 characters.
		timeStr = timeStr.substring(startAt+6, 42);

		return CodecHelper.decodeTime(timeStr);
	}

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
			// we get here if data has been received
			byte[] readBuffer = new byte[50];
			StringBuilder sb = new StringBuilder();
			try {
				// At most 50 bytes are taken per event; a zero or negative count appends nothing.
				int numBytes = inputStream.read(readBuffer);
				if (numBytes > 0) {
					sb.append(new String(readBuffer, 0, numBytes));
				}
				// Each fragment is appended to the reply gathered so far.
				timeStr = (timeStr == null ? "" : timeStr) + sb.toString();
			} catch (IOException e) {
				break;
			}
			break;
		}
	}
	
	/**
	 * Queries the device on COM5 and prints its time when one was read.
	 */
	public static void main(String[] args) {
		try {
			TimeSynchronizerReader reader = new TimeSynchronizerReader();
			Calendar tm = reader.getTimeStickTime("COM5");
			if (tm != null) {
				System.out.println(tm.getTime());
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
