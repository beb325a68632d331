/*
 * Drives a clock device over a serial port with a request and reply protocol. Each command asks
 * the RequestBuilder for a packet, encodes it with a key, sends it through the SerialWorker,
 * decodes the single reply with the same key, checks its frame type against the expected answer
 * and parses the payload. initConnect and initConnectAES take their key from the caller; every
 * other command uses the key field, so setKey must supply the device key before them. Format and
 * protocol failures become PigeonClockException, and I/O failures do too, with error set to 0x01.
 */
package com.ixrenia.ptp;

import com.ixrenia.ptp.protocol.FrameType;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;
import com.ixrenia.ptp.protocol.PGDataFrame;
import com.ixrenia.ptp.protocol.PGPacket;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequest;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequestAES;
import com.ixrenia.ptp.protocol.data.ConnectResponse;
import com.ixrenia.ptp.protocol.data.ConnectResponseAES;
import com.ixrenia.ptp.protocol.data.DeviceAcknowledge;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.DeviceVersion;
import com.ixrenia.ptp.protocol.data.TagKey;
import com.ixrenia.ptp.protocol.data.TagKey2;
import com.ixrenia.ptp.protocol.data.TimeZoneOffset;

import java.io.IOException;
import java.util.logging.Level;

import javax.comm.SerialPort;

public abstract class FVDevice {
	
	/**
	 * Sends one request and returns the raw reply bytes; every command goes through it.
	 */
	SerialWorker sw;
    SerialPort serialPort;
    
    /**
     * Builds each request packet; created with the encryption flag and later given the algorithm
     * through setEncryptionAlgorithm.
     */
    RequestBuilder builder;
    
    // placeholder; the real device key is supplied via setKey
    byte[] key={(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    
	/**
	 * Package-private, so only code in this package, such as subclasses, can construct a device;
	 * the same port goes to the field and to the worker.
	 */
	FVDevice(SerialPort serialPort,boolean enc){
		this.serialPort=serialPort;
		builder=new RequestBuilder(enc);
		sw = new SerialWorker(serialPort);
	}

	/**
	 * The array itself is stored, so later changes to it by the caller affect every packet sent
	 * afterwards.
	 */
	public void setKey(byte[] key) {
		this.key = key;
	}
	
	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
		builder.setEncryptionAlgorithm(encryptionAlgorithm);
	}

	public void setTagKey(TagKey tagKey) throws PigeonClockException {

		final SerialPort cp=serialPort;
		// The request packet object is reused below to decode the reply through parsePacket.
		final PGPacket packet=builder.setTagKey(tagKey);

		try {
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(key),3000);
			
			PGPacket p= packet.parsePacket(response,key);
			PGDataFrame df=p.getDataFrame();
			// The frame type is masked with 0xFF so it compares as 0 to 255: a byte of -96 becomes
			// 160 and can then equal a value above 127.
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_TAG_KEY_SET_ACK.getValue()){
				DeviceAcknowledge ack=DeviceAcknowledge.parseAck(df.getFrameData());
				// Only a successful ack returns normally; a failed one puts the device error code
				// into the exception message.
				if(ack.isSuccessed()){
					//OK
					return ;
				}else{
					throw new PigeonClockException("invalid response, error code"+
							ack.getDeviceErrorCode());
				}
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			// error 0x01 marks the transport failure, setting it apart from the format and frame
			// errors above, which leave the field untouched.
			excption.error = 0x01;
			throw excption;
		}
		
	}

	/**
	 * Same exchange as the TagKey overload, with the packet built from a TagKey2; the device
	 * answers with the same ack frame type.
	 */
	public void setTagKey(TagKey2 tagKey) throws PigeonClockException {
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.setTagKey(tagKey);

		try {
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(key),3000);
				
			PGPacket p= packet.parsePacket(response, key);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_TAG_KEY_SET_ACK.getValue()){
				DeviceAcknowledge ack=DeviceAcknowledge.parseAck(df.getFrameData());
				if(ack.isSuccessed()){
					//OK
					return ;
				}else{
					throw new PigeonClockException("invalid response, error code"+
							ack.getDeviceErrorCode());
				}
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
		
	}

	/**
	 * Reads the tag key back; a frame of the matching type is parsed directly, with no ack status
	 * to check.
	 */
	public TagKey getTagKey() throws PigeonClockException {
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.getTagKey();

		try {
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(key),3000);
			
			PGPacket p= packet.parsePacket(response, key);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_TAG_KEY_GET_ACK.getValue()){
				
				return TagKey.parseTagKey(df.getFrameData());
					
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
		
	}

	/**
	 * Queries the firmware version; connectConfirm also calls it once the device time is
	 * confirmed.
	 */
	public DeviceVersion getDeviceVersion() throws PigeonClockException {
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.getDeviceVersion();

		try {
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(key),3000);
			
			PGPacket p= packet.parsePacket(response, key);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_VERSION_GET_ACK.getValue()){
				return DeviceVersion.parseVersion(df.getFrameData());
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
	}
	
	/**
	 * The ack is returned as it is, success or not, so the caller decides what a failed disconnect
	 * means.
	 */
	public DeviceAcknowledge disconnect() throws PigeonClockException {
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.disconnect();

		try {
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(key),3000);
			
			PGPacket p= packet.parsePacket(response, key);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_DISCONNECT_ACK.getValue()){
				DeviceAcknowledge ack= DeviceAcknowledge.parseAck(df.getFrameData());
				return ack;
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
		
	}
	
	/**
	 * First handshake step: the packet is encoded and the reply decoded with initKey, not the key
	 * field, and the reply carries the CMD_USB_CONNECT type itself rather than a separate ack
	 * type.
	 */
	public ConnectResponse initConnect(byte[] initKey) throws PigeonClockException{
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.initConnect();

		try {
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(initKey),3000);		
			// parse response
			PGPacket p= packet.parsePacket(response,initKey);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_CONNECT.getValue()){
				return ConnectResponse.parseConnectResponse(df.getFrameData());				
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
	}
	
	
	/**
	 * Sends the same request as initConnect; only the reply payload is parsed as
	 * ConnectResponseAES.
	 */
	public ConnectResponseAES initConnectAES(byte[] initKey) throws PigeonClockException{
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.initConnect();

		try {
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(initKey),3000);
				
			// parse response
			PGPacket p= packet.parsePacket(response, initKey);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_CONNECT.getValue()){
				return ConnectResponseAES.parseConnectResponse(df.getFrameData());				
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
	}
	
	/**
	 * Second handshake step, encoded with the key field. After the device time arrives, a second
	 * round trip fetches the version for the log line, so a failure there makes the whole call
	 * throw even though the time was already received.
	 */
	public  DeviceTime  connectConfirm(ConnectConfirmRequest req) throws PigeonClockException{
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.connectConfirm( req);

		try {			
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(key),3000);
			
			PGPacket p= packet.parsePacket(response, key);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_TIME_CONFIRM.getValue()){
				DeviceTime dt= DeviceTime.parseDeviceTime(df.getFrameData());
				//get device version
				DeviceVersion version=getDeviceVersion();
					Util.getLogger().log(Level.INFO,"Device attached, version {0} device time: {1}",new Object[]{version,dt});
				return dt;
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
	}
	
	/**
	 * AES form of the confirm; reply handling, including the version query and log line, matches
	 * the other overload.
	 */
	public  DeviceTime  connectConfirm(ConnectConfirmRequestAES req) throws PigeonClockException{
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.connectConfirm( req);

		try {				
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(key),3000);
			
			PGPacket p= packet.parsePacket(response, key);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_TIME_CONFIRM.getValue()){
				DeviceTime dt= DeviceTime.parseDeviceTime(df.getFrameData());
				//get device version
				DeviceVersion version=getDeviceVersion();
				
				Util.getLogger().log(Level.INFO,"Device attached, version {0} device time: {1}",new Object[]{version,dt});
			
				return dt;
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
	}
	

	/**
	 * Sets the device time zone offset and returns normally only on a successful ack of the
	 * matching frame type; a failed ack puts the device error code in the exception.
	 */
	public void setDeviceTimeZone(TimeZoneOffset tzOffset) throws PigeonClockException {
		final SerialPort cp=serialPort;
		final PGPacket packet=builder.setTimeZone(tzOffset);

		try {
			final byte[] response=sw.sendData(cp,
	    			packet.getBytes(key),3000);
			
			PGPacket p= packet.parsePacket(response, key);
			PGDataFrame df=p.getDataFrame();
			if(((df.getFrameType())&0xFF)==FrameType.CMD_USB_TIME_ZONE_OFFSET_SET_ACK.getValue()){
				DeviceAcknowledge ack=DeviceAcknowledge.parseAck(df.getFrameData());
				if(ack.isSuccessed()){
					//OK
					return ;
				}else{
					throw new PigeonClockException("invalid response, error code:"+ack.getDeviceErrorCode());
				}
				
			}else{
				throw new PigeonClockException("invalid response, frame type mismatch" );
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		} catch (IOException e) {
			e.printStackTrace();
			PigeonClockException excption= new PigeonClockException("invalid response data format",e);
			excption.error = 0x01;
			throw excption;
		}
		
	}
	
}
