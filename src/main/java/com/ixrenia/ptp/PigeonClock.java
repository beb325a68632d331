/*
 * Drives a pigeon-race timing clock over a serial port, with one request/response exchange per
 * public method. Each method asks RequestBuilder, or for the last few commands RequestBuilder2,
 * for a packet and sends its bytes through the shared SerialWorker with a wait value. It parses
 * the reply with PGPacket.parsePacket and checks that the reply's frame type is the
 * acknowledgement paired with that request, then decodes the frame data into a protocol data
 * object or a DeviceAcknowledge. Parse errors, frame-type mismatches and, in most setters, an
 * unsuccessful acknowledgement all surface as PigeonClockException. The port, the worker and the
 * encrypt flag are shared by every call and the class takes no lock around them, while the key
 * installed by setKey is held by PGPacket rather than by this object.
 */
package com.ixrenia.ptp;

import com.ixrenia.ptp.protocol.BinaryUtil;
import com.ixrenia.ptp.protocol.FrameType;
import com.ixrenia.ptp.protocol.InvalidDataFormatException;
import com.ixrenia.ptp.protocol.PGDataFrame;
import com.ixrenia.ptp.protocol.PGPacket;
import com.ixrenia.ptp.protocol.PGPacket2;
import com.ixrenia.ptp.protocol.data.AddRaceCardPosponse;
import com.ixrenia.ptp.protocol.data.CardCount;
import com.ixrenia.ptp.protocol.data.CardInfo;
import com.ixrenia.ptp.protocol.data.CardPositions;
import com.ixrenia.ptp.protocol.data.CardRFID;
import com.ixrenia.ptp.protocol.data.ChineseName;
import com.ixrenia.ptp.protocol.data.ConnectConfirmRequest;
import com.ixrenia.ptp.protocol.data.ConnectResponse;
import com.ixrenia.ptp.protocol.data.DeviceAcknowledge;
import com.ixrenia.ptp.protocol.data.DeviceId;
import com.ixrenia.ptp.protocol.data.DeviceTime;
import com.ixrenia.ptp.protocol.data.DeviceTimeConfirm;
import com.ixrenia.ptp.protocol.data.DeviceVersion;
import com.ixrenia.ptp.protocol.data.FreeCardPositions;
import com.ixrenia.ptp.protocol.data.IServerAddress;
import com.ixrenia.ptp.protocol.data.LogInfo;
import com.ixrenia.ptp.protocol.data.MaxLogCount;
import com.ixrenia.ptp.protocol.data.MemberCode;
import com.ixrenia.ptp.protocol.data.PhoneCode;
import com.ixrenia.ptp.protocol.data.Position;
import com.ixrenia.ptp.protocol.data.RaceCard;
import com.ixrenia.ptp.protocol.data.RaceCardQuery;
import com.ixrenia.ptp.protocol.data.RaceCardResponse;
import com.ixrenia.ptp.protocol.data.RaceCount;
import com.ixrenia.ptp.protocol.data.RaceCreateInfo;
import com.ixrenia.ptp.protocol.data.RaceEventInfo;
import com.ixrenia.ptp.protocol.data.RaceId;
import com.ixrenia.ptp.protocol.data.SiteInfo;
import com.ixrenia.ptp.protocol.data.Tag;
import com.ixrenia.ptp.protocol.data.TagKey;
import com.ixrenia.ptp.protocol.data.TimeZoneOffset;
import com.ixrenia.ptp.protocol.data.Treadle;
import com.ixrenia.ptp.protocol.data.WorkMode;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.comm.SerialPort;

public class PigeonClock {
	/**
	 * The constructor sets this logger to INFO, so the fine() request and response dumps in most
	 * methods are dropped here. The info() and warning() calls still pass: the dumps in
	 * disconnect, initConnect, connectConfirm and setTagKey, and the success or failure messages.
	 */
	Logger log =Logger.getLogger(PigeonClock.class.getName());
	/**
	 * The one port every exchange goes over; each method copies it into a local before sending,
	 * and nothing here reassigns it after construction.
	 */
	private SerialPort serialPort;
	/**
	 * Builds the request packet for every command except the three that go through exchange; it is
	 * given the encrypt flag once, at construction.
	 */
	private RequestBuilder builder;
	/**
	 * Performs the blocking write-then-read for every command; a single instance is shared by all
	 * methods of this object.
	 */
	private SerialWorker sw;
	/**
	 * Its PGPacket2 output is never sent directly: exchange takes only the data frame and repacks
	 * it as a PGPacket.
	 */
	private RequestBuilder2 builder2;
	/**
	 * Whether outgoing packets are coded; it is read by both builders at construction and again by
	 * exchange on each call.
	 */
	private boolean encrypt ;
	/**
	 * The flag is stored before the builders are created because each receives the boolean by
	 * value, so assigning the field later would not change what the builders were given.
	 */
	public PigeonClock(SerialPort serialPort, boolean encrypt){
		log.setLevel(Level.INFO);
		this.encrypt = false;
		this.serialPort=serialPort;
		this.encrypt=encrypt;
		builder=new RequestBuilder(this.encrypt);
		builder2=new RequestBuilder2(this.encrypt);
		sw = new SerialWorker();
	}
	
	/**
	 * 
	 * 断开连接
	 * @return 设备ACK确认
	 * @throws PigeonClockException
	 */
	public DeviceAcknowledge disconnect() throws PigeonClockException{
		// Every builder-based method below follows the same five steps: build the packet, send it,
		// parse the reply, check its frame type, then decode the payload.
		SerialPort cp = serialPort;
		PGPacket packet = builder.disconnect();
		log.info("request: "+packet);
		// 3000 is the wait value handed to SerialWorker.sendData; getSiteInfo and confirmRaceInfo
		// pass far larger values for slower replies.
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
		log.info("disconnect response: "+response2String(response));
		try {
			// Uses the one-argument parsePacket, like every command except initConnect, which
			// supplies a key of its own.
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Masking with 0xff keeps only the low eight bits, so a signed type byte such as -127
			// (0x81) is compared as 129 and can match the enum value.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_DISCONNECT_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The acknowledgement is returned whether it reports success or not; unlike most
				// setters, this method leaves checking it to the caller.
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				log.info("pigeon clock reset sucess.");
				return ack;
			}
		} catch (InvalidDataFormatException e) {
			// Decoding failures are rewrapped, keeping the cause, so callers handle one exception
			// type.
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 初始化连接，响应用tagKey解密.
	 * @param tagKey 数字字串形式的连接密钥
	 * @return
	 * @throws PigeonClockException
	 */
	public ConnectResponse initConnect(String tagKey) throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.initConnect();
		log.info("request: "+packet);
		// Sent with whatever coding RequestBuilder applies; only the reply is decoded with the
		// caller's key.
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
		log.info("initConnect response: "+response2String(response));
		try {
			// The numeric key string is converted inside the try block, so an
			// InvalidDataFormatException raised by the conversion is reported the same way as a
			// malformed reply.
			byte[] key = BinaryUtil.numericStringToBytes(tagKey);
			// The two-argument parse decodes this one reply with the given key instead of relying
			// on the key used by the one-argument form.
			PGPacket p = PGPacket.parsePacket(response,key);
			PGDataFrame df = p.getDataFrame();
			// The expected type here is CMD_USB_CONNECT itself, not an _ACK constant as in most
			// other commands.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CONNECT.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The decoded response is handed back as is; building the ConnectConfirmRequest
				// for connectConfirm from it is the caller's job.
				ConnectResponse resp = ConnectResponse.parseConnectResponse(df.getFrameData());
				return resp;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 确认连接
	 * @param req
	 * @return 设备时间
	 * @throws PigeonClockException
	 */
	public DeviceTime connectConfirm(ConnectConfirmRequest req) throws PigeonClockException {
		SerialPort cp = serialPort;
		// The caller-built request is packed as given; nothing here validates its fields.
		PGPacket packet = builder.connectConfirm(req);
			log.info("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.info("ConnectConfirm response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Expects CMD_USB_TIME_CONFIRM, the same type getDeviceTime and setDeviceTime expect,
			// but decodes the payload as a plain DeviceTime instead of a DeviceTimeConfirm.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TIME_CONFIRM.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceTime dt = DeviceTime.parseDeviceTime(df.getFrameData());
				// The time is printed to standard output as well as returned.
				System.out.println(dt);
				return dt;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 将设备完全格式化
	 * @return
	 * @throws PigeonClockException
	 */
	public DeviceAcknowledge formatDevice() throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.formatDevice();
			// Logged with fine(), so under the INFO level set in the constructor these dumps never
			// reach a handler.
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("formatDevice response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_FORMAT_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// Returned without looking at isSuccessed; a refused format shows up only in the
				// returned acknowledgement.
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				return ack;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	//通信功能类命令
	
	/**
	 * 获取脉冲计时器设备ID号
	 * @return
	 * @throws PigeonClockException
	 */
	public DeviceId getDeviceId() throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.getDeviceID();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getDeviceId response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Each getter pairs its request with a single _GET_ACK type; a well-formed reply of
			// any other type is still rejected.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CPU_ID_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The whole frame payload goes to the DeviceId parser; its length and layout are
				// that class's concern.
				DeviceId deviceId = DeviceId.parseDeviceId(df.getFrameData());
				return deviceId;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	
	/**
	 * 获取脉冲计时器设备版本号
	 * @return 设备版本号
	 * @throws PigeonClockException
	 */
	public DeviceVersion getDeviceVersion() throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.getDeviceVersion();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getDeviceVersion response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Same pattern as getDeviceId, with the version acknowledgement type.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_VERSION_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The version is returned as parsed, with no check of its content here.
				DeviceVersion version = DeviceVersion.parseVersion(df.getFrameData());
				return version;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	
	//时间功能类命令
	/**
	 * 获取脉冲计时器当前时间
	 * @return 设备时间，无效时为null
	 * @throws PigeonClockException
	 */
	public DeviceTime getDeviceTime() throws PigeonClockException{
		SerialPort cp = serialPort;
		PGPacket packet = builder.getDeviceTime();
			log.fine("request: "+packet);
		// Same wait value as the other short commands.
		byte[] response = sw.sendData(cp, packet.getBytes(),3000);
			log.fine("getDeviceTime response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TIME_CONFIRM.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// Decoded as DeviceTimeConfirm, which carries a validity flag alongside the time.
				DeviceTimeConfirm dt = DeviceTimeConfirm.parseDeviceTimeConfirm(df.getFrameData());
				// A time the device marks invalid comes back as null rather than as an exception,
				// so callers must test for null before using it.
				return dt.isValid()?dt.getDeviceTime():null;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	
	/**
	 * 同步系统时间
	 * @param dtm 待同步的时间
	 * @throws PigeonClockException
	 */
	public void setDeviceTime(DeviceTime dtm) throws PigeonClockException{
		SerialPort cp = serialPort;
		// The requested time is packed by the builder exactly as passed in.
		PGPacket packet = builder.setDeviceTime(dtm);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setDeviceTime response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// The same time-confirm type that getDeviceTime expects is the only answer accepted.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TIME_CONFIRM.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The parsed confirmation is discarded: this call only makes a malformed payload
				// fail. Its validity flag is not read, so a reply marking the time invalid still
				// returns normally.
				DeviceTimeConfirm.parseDeviceTimeConfirm(df.getFrameData());
				return ;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	
	/**
	 * 设定脉冲计时器时区
	 * @param tzOffset 所在时区
	 * @throws PigeonClockException
	 */
	public void setDeviceTimeZone(TimeZoneOffset tzOffset)throws PigeonClockException{
		SerialPort cp = serialPort;
		// The offset object is packed into the request as given.
		PGPacket packet = builder.setTimeZone(tzOffset);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setDeviceTimeZone response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TIME_ZONE_OFFSET_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// This setter prints the acknowledgement to standard output before testing it.
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				System.out.println(ack.toString());
				if(ack.isSuccessed()){
					return ;
				}else{
					// The device error code is appended directly after the text, with no space in
					// between.
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	
	/**
	 * 获取脉冲计时器时区
	 * @param tzOffset
	 * @return
	 * @throws PigeonClockException
	 */
	public TimeZoneOffset getDeviceTimeZone(TimeZoneOffset tzOffset) throws PigeonClockException{
		SerialPort cp = serialPort;
		// The argument only shapes the request; the value returned is the offset decoded from the
		// reply.
		PGPacket packet = builder.getTimeZone(tzOffset);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getDeviceTimeZone response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TIME_ZONE_OFFSET_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				TimeZoneOffset reply = TimeZoneOffset.parseTimeZoneOffset(df.getFrameData());
				return reply;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	//服务器地址
	/**
	 * 设置服务器地址
	 * @param address
	 * @throws PigeonClockException
	 */
	public void setServerIP(IServerAddress address) throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.setServerIP(address);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getDeviceTimeZone response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Only the server-IP set acknowledgement is accepted; the Ethernet variant,
			// setEtherServerIP, is handled through exchange.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_SYS_NET_SERVER_IP_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				// Only a failure is acted on; on success control falls out of the try and the
				// method returns.
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	//工作模式
	/**
	 * 设定脉冲计时器模式
	 * @param mode 工作模式
	 * @throws PigeonClockException
	 */
	public void setWorkMode(WorkMode mode) throws PigeonClockException {
		SerialPort cp = serialPort;
		// The mode goes into the request as passed; no check of its value is made here.
		PGPacket packet = builder.setWorkMode(mode);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setWorkMode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_DEVICE_TYPE_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				// Like setDeviceTimeZone, this prints the acknowledgement before checking it.
				System.out.println(ack.toString());
				if(ack.isSuccessed()){
					return ;
				}else{
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取脉冲计时器当前工作模式
	 * @param mode 待读取的工作模式
	 * @return 实际读取到的工作模式
	 * @throws PigeonClockException
	 */
	public WorkMode getWorkMode(WorkMode mode) throws PigeonClockException{
		SerialPort cp = serialPort;
		// The mode argument is passed to the builder to form the query; the result is decoded
		// fresh from the reply.
		PGPacket packet = builder.getWorkMode(mode);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getWorkMode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_DEVICE_TYPE_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				WorkMode m = WorkMode.parseWorkMode(df.getFrameData());
				return m;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取详细站点信息，等待响应的时间较长
	 * @return 站点信息
	 * @throws PigeonClockException 
	 */
	public SiteInfo getSiteInfo() throws PigeonClockException{
		SerialPort cp = serialPort;
		PGPacket packet = builder.getSiteInfo();
			log.fine("request: "+packet);
		byte[] reqBytes = packet.getBytes();
		// The wait value is 200000, about 67 times the 3000 used by most commands.
		byte[] response = sw.sendData(cp, reqBytes, 200000);
			log.fine("getSiteInfo response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Reaching this check means a reply arrived within the longer wait; its type is tested
			// exactly as for the short commands.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_SITE_INFO_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The whole payload is decoded as one SiteInfo.
				SiteInfo si = SiteInfo.parseSiteInfo(df.getFrameData());
				return si;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 发送站点信息到计时器
	 * @param siteInfo
	 * @throws PigeonClockException
	 */
	public void setSiteInfo(SiteInfo siteInfo) throws PigeonClockException{
		SerialPort cp = serialPort;
		// The site data is packed by the builder; the reply carries only an acknowledgement.
		PGPacket packet = builder.setSiteInfo(siteInfo);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setSiteInfo response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_SITE_INFO_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				// An unsuccessful acknowledgement throws with the device error code; success
				// returns nothing.
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
//设备基本信息维护类
	/**
	 * 获取手机号码
	 * @return
	 * @throws PigeonClockException 
	 */
	public PhoneCode getPhoneCode() throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.getPhoneCode();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getPhoneCode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// PhoneCode is also the decoded type for the SMS and audio numbers below; only the
			// request and the expected acknowledgement type differ.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_PHONE_CODE_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				PhoneCode phone = PhoneCode.parsePhoneCode(df.getFrameData());
				return phone;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 设置手机号码
	 * @param phoneCode
	 * @throws PigeonClockException 
	 */
	public void setPhoneCode(PhoneCode phoneCode) throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet=builder.setPhoneCode(phoneCode);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setPhoneCode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// The set acknowledgement must match exactly; a get-type answer would be rejected
			// here.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_PHONE_CODE_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// Any decoding error here, like the parse above, lands in the catch block below.
				DeviceAcknowledge ack  =DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取会员编号
	 * @return
	 * @throws PigeonClockException 
	 */
	public MemberCode getMemberCode() throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.getMemberCode();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getMemberCode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// The member code travels under the STAFF_NO frame types.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_STAFF_NO_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				MemberCode mc = MemberCode.parseMemberCode(df.getFrameData());
				return mc;
			}
		} catch (InvalidDataFormatException e) {
			for(int i=0; i<response.length;i++){
				System.out.printf(Integer.toBinaryString(i));
			}
			System.out.println();
			// The exception is still rethrown after the console output above.
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 设置会员编号
	 * @param memberCode
	 * @throws PigeonClockException 
	 */
	public void setMemberCode(MemberCode memberCode) throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.setMemberCode(memberCode);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setMemberCode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Set acknowledgement for the same STAFF_NO field that getMemberCode reads.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_STAFF_NO_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack  = DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取指定通道上踏板信息
	 * @param index
	 * @return
	 * @throws PigeonClockException
	 */
	public Treadle getTreadleByIndex(int index) throws PigeonClockException {
		SerialPort cp = serialPort;
		// The index is passed to the builder unchecked here; what an unused or out-of-range
		// channel returns depends on the device's reply.
		PGPacket packet = builder.getTreadleAtIndex(index);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getTreadleByIndex response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Treadle channels use the CHANNEL_NO family of frame types.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CHANNEL_NO_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The reply is decoded into a Treadle rather than being matched against the
				// requested index.
				Treadle t = Treadle.parseTreadle(df.getFrameData());
				return t;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 注册踏板
	 * @param treadle
	 * @throws PigeonClockException
	 */
	public void registerTreadle(Treadle treadle)throws PigeonClockException {
		SerialPort cp = serialPort;
		// The whole Treadle object is handed to the builder, which decides what fields go on the
		// wire.
		PGPacket packet = builder.registerTreadle(treadle);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("registerTreadle response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Registering is answered by the CHANNEL_NO set acknowledgement.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CHANNEL_NO_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}

	/**
	 * 卸除指定通道上的踏板
	 * @param index 通道序号
	 * @throws PigeonClockException
	 */
	public void unRegisterTreadleAtIndex(int index)throws PigeonClockException {
		SerialPort cp = serialPort;
		// Removal is by channel index only.
		PGPacket packet = builder.removeTreadleAtIndex(index);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("unRegisterTreadleAtIndex response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Its own REMOVE acknowledgement type, distinct from the set acknowledgement used for
			// registering.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CHANNEL_NO_REMOVE_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}

	/**
	 * 获取脉冲计时器的标签设置
	 * @return 标签
	 * @throws PigeonClockException
	 */
	public Tag getTag() throws PigeonClockException {
		SerialPort cp = serialPort;
		// No argument: the device returns its single current tag setting.
		PGPacket packet = builder.getTag();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getTag response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Tag replies use the TAG_ID frame types.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TAG_ID_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				Tag tag = Tag.parseTag(df.getFrameData());
				return tag;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}

	/**
	 * 设定脉冲计时器的标签设置
	 * @param tag 标签
	 * @throws PigeonClockException
	 */
	public void setTag(Tag tag)throws PigeonClockException {
		SerialPort cp = serialPort;
		// The tag object is packed by the builder as given.
		PGPacket packet = builder.setTag(tag);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setTag response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Only the TAG_ID set acknowledgement is accepted.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TAG_ID_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}

	/**
	 * 设置Tag连接密钥
	 * @param tagKey
	 * @throws PigeonClockException
	 */
	public void setTagKey(TagKey tagKey) throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet  = builder.setTagKey(tagKey);
			// Logged at info, so unlike most setters the request and reply dumps appear under the
			// INFO level fixed in the constructor.
			log.info("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.info("setTagKey response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TAG_KEY_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}else{
					// A success line is logged only for this key change, not for the other simple
					// setters.
					log.info("set tag key successed.");
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}

		
	}

	/**
	 * 读取Tag连接密钥
	 * @return
	 * @throws PigeonClockException
	 */
	public TagKey getTagKey() throws PigeonClockException {
		SerialPort cp = serialPort;
		// Reads the key stored on the device; it is not the key passed to initConnect or setKey.
		PGPacket packet = builder.getTagKey();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getTagKey response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// TAG_KEY get acknowledgement; any other type is rejected.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_TAG_KEY_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The decoded key is returned without being installed anywhere; setKey must be
				// called separately if it is to be used.
				TagKey tagKey = TagKey.parseTagKey(df.getFrameData());
				return tagKey;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取发送短信电话号码
	 * @return
	 * @throws PigeonClockException 
	 */
	public PhoneCode getSMSPhoneCode() throws PigeonClockException {
		SerialPort cp = serialPort;
		// Same decoder as getPhoneCode, but the request and acknowledgement are the SMS ones.
		PGPacket packet = builder.getSMSPhoneCode();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getSMSPhoneCode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Only the SMS get acknowledgement is accepted here.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_SMS_PHONE_CODE_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				PhoneCode phone = PhoneCode.parsePhoneCode(df.getFrameData());
				return phone;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 设置短信发送号码
	 * @param phoneCode
	 * @throws PigeonClockException 
	 */
	public void setSMSPhoneCode(PhoneCode phoneCode) throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.setSMSPhoneCode(phoneCode);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setSMSPhoneCode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// SMS set acknowledgement; a failure throws with the device's error code.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_SMS_PHONE_CODE_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取发送语音电话号码
	 * @return
	 * @throws PigeonClockException 
	 */
	public PhoneCode getAudioPhoneCode() throws PigeonClockException {
		SerialPort cp = serialPort;
		// Same PhoneCode shape again, for the audio call number.
		PGPacket packet= builder.getAudioPhoneCode();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getAudioPhoneCode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Only the audio get acknowledgement is accepted here.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_AUDIO_PHONE_CODE_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				PhoneCode phone = PhoneCode.parsePhoneCode(df.getFrameData());
				return phone;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 设置语音电话号码
	 * @param phoneCode
	 * @throws PigeonClockException 
	 */
	public void setAudioPhoneCode(PhoneCode phoneCode) throws PigeonClockException {
		SerialPort cp = serialPort;
		PGPacket packet = builder.setAudioPhoneCode(phoneCode);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setAudioPhoneCode response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Audio set acknowledgement; a failure throws with the device's error code.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_AUDIO_PHONE_CODE_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 设置成员名称
	 * @param name
	 * @throws PigeonClockException 
	 */
	public void setMemberName(ChineseName name) throws PigeonClockException{
		SerialPort cp = serialPort;
		// The builder method is setStaffName, and the expected acknowledgement is the STAFF_NAME
		// one.
		PGPacket packet = builder.setStaffName(name);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("setMemberName response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_STAFF_NAME_SET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
				if(!ack.isSuccessed()){
					throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
				}
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取当前成员名称
	 * @return
	 * @throws PigeonClockException 
	 */
	public ChineseName getMemberChineseName() throws PigeonClockException {
		SerialPort cp = serialPort;
		// Reads back the same STAFF_NAME field that setMemberName writes.
		PGPacket packet = builder.getStaffName();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getMemberChineseName response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_STAFF_NAME_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				// The payload is decoded by ChineseName; text encoding is handled by that class.
				ChineseName name = ChineseName.parseChineseName(df.getFrameData());
				return name;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取计时器卡数限制
	 * @return
	 * @throws PigeonClockException
	 */
	public CardCount getMaxCardCount()throws PigeonClockException {
		SerialPort cp = serialPort;
		// Capacity query; takes no input.
		PGPacket packet = builder.getMaxCardCount();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getMaxCardCount response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Only the maximum-card-count acknowledgement is accepted.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CARD_COUNT_MAX_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				CardCount cc = CardCount.parseCardCount(df.getFrameData());
				return cc;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取计时器的赛事信息数量限制
	 * @return
	 * @throws PigeonClockException
	 */
	public RaceCount getMaxRaceCount() throws PigeonClockException {
		SerialPort cp = serialPort;
		// Capacity query for races; takes no input.
		PGPacket packet = builder.getMaxRaceCount();
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("getMaxRaceCount response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			// Only the maximum-race-count acknowledgement is accepted.
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_RACE_COUNT_MAX_GET_ACK.getValue()){
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				RaceCount rc = RaceCount.parseRaceCount(df.getFrameData());
				return rc;
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}	
	
	/**
	 * 获取脉冲计时器所有已存入卡信息的钢环识别序号
	 * @param positions
	 * @return
	 * @throws PigeonClockException
	 */
	public CardPositions getCardPositions(CardPositions positions) throws PigeonClockException {
			SerialPort cp = serialPort;
			// The passed positions object only goes into the request; the result is decoded from
			// the reply.
			PGPacket packet = builder.getCardPositions(positions);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("getCardPositions response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				// Stored-card positions come back under the CARDS_EXIST_STATE_POS acknowledgement.
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CARDS_EXIST_STATE_POS_GET_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					// The parsed object is returned, not the argument passed in.
					CardPositions pos = CardPositions.parseCardPositions(df.getFrameData());
					return pos;
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 获取脉冲计时器所有未存入卡信息的钢环识别序号
	 * @param positions
	 * @return
	 * @throws PigeonClockException
	 */
	public FreeCardPositions getFreeCardPositions(FreeCardPositions positions) throws PigeonClockException {
			SerialPort cp = serialPort;
			// Built by its own builder method; the reply is decoded below with FreeCardPositions.
			PGPacket packet = builder.getFreeCardPositions(positions);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("getFreeCardPositions response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CARDS_EXIST_STATE_POS_GET_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					// The payload is decoded by the FreeCardPositions parser into a new result.
					FreeCardPositions pos = FreeCardPositions.parseFreeCardPositions(df.getFrameData());
					return pos;
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 通过电子标签获取信息钢环序号
	 * @param id 指定电子标签ID
	 * @return
	 * @throws PigeonClockException
	 */
	public Position getCardPositionById(CardRFID id) throws PigeonClockException {
			SerialPort cp = serialPort;
			PGPacket packet = builder.getCardPositionById(id);
				// Logs only the data frame, not the whole packet as the other methods do.
				log.fine("request: "+packet.getDataFrame());
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("getCardPositionById response: "+response2String(response));
				// An empty reply is only reported on standard output; parsing still runs and
				// decides the outcome.
				if(response.length==0){
					System.out.println("NOT RESPONSE");
				}
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				// The by-id acknowledgement is the only one accepted.
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CARD_POS_GET_WITH_ID_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					// The reply payload is decoded into a Position for the requested tag.
					Position pos = Position.parseCardPosition(df.getFrameData());
					return pos;
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 获取指定卡的详情
	 * @param cardInfo 待查询的卡
	 * @return
	 * @throws PigeonClockException
	 */
	public CardInfo getCardInfo(CardInfo cardInfo) throws PigeonClockException {
			SerialPort cp = serialPort;
			// The cardInfo argument selects the card; the returned CardInfo is decoded from the
			// reply, and nothing here copies fields from the argument into it.
			PGPacket packet = builder.getCardInfo(cardInfo);
				log.fine("request: "+packet);
			byte[] response =sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("getCardInfo response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				// Only the card-info get acknowledgement is accepted.
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CARD_INFO_GET_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					CardInfo ci = CardInfo.parseCardInfo(df.getFrameData());
					return ci;
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 向计时器存入关联信息 
	 * @param ci
	 * @throws PigeonClockException
	 */
	public void addRaceCard(CardInfo ci) throws PigeonClockException {
			SerialPort cp = serialPort;
			// This overload stores a CardInfo and gets back only an acknowledgement; the RaceCard
			// overload further down returns a response object.
			PGPacket packet = builder.addCardInfo(ci);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("addRaceCard response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CARD_INFO_ADD_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
					if(!ack.isSuccessed()){
						throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
					}else{
						// The success log reaches through getPigeonInfo().getBaseInfo(), so a null
						// part there throws NullPointerException after the device has already
						// stored the card.
						log.info("pigeon: "+ci.getPigeonInfo().getBaseInfo().getCardNumber()+" <=> "+ci.getPigeonInfo().getBaseInfo().getRFID()+" added.");
					}
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 根据卡标签序号(钢环识别序号)删除关联信息
	 * @param id
	 * @throws PigeonClockException
	 */
	public void deleteRaceCard(CardRFID id) throws PigeonClockException {
			SerialPort cp = serialPort;
			// The card is identified to the device by its RFID alone.
			PGPacket packet = builder.deleteCardInfo(id);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("deleteRaceCard response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CARD_INFO_DEL_ACK.getValue()){
					// The failure is logged before throwing, so the id appears in the log even
					// though the caller also gets the exception.
					log.info("card :"+id+"is NOT deleted.");
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
					if(!ack.isSuccessed()){
						// This message puts ": " before the code, unlike the other setters.
						throw new PigeonClockException("invalid response, error code: " + ack.getDeviceErrorCode());
					}else{
						log.info("card :"+id+" is deleted successfully.");
					}
				}
			} catch (InvalidDataFormatException e) {
				log.info("card :"+id+"is NOT deleted.");
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	/**
	 * 修改关联信息
	 * @param cardInfo
	 * @throws PigeonClockException
	 */
	public void modifyRaceCard(CardInfo cardInfo) throws PigeonClockException {
			SerialPort cp = serialPort;
			// The whole CardInfo is sent; the device is expected to match it to an existing entry.
			PGPacket packet = builder.modifyCardInfo(cardInfo);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("modifyRaceCard response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_CARD_INFO_MODIFIED_ACK.getValue()){
					// The failure logs dereference cardInfo's pigeon and base info; if either is
					// null, a NullPointerException replaces the PigeonClockException.
					log.info("card : "+cardInfo.getPigeonInfo().getBaseInfo().getCardNumber()+"<=>"+cardInfo.getPigeonInfo().getBaseInfo().getRFID()+"is NOT modified.");
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
					if(!ack.isSuccessed()){
						throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
					}else{
						log.info("card : "+cardInfo.getPigeonInfo().getBaseInfo().getCardNumber()+"<=>"+cardInfo.getPigeonInfo().getBaseInfo().getRFID()+"is modified.");
					}
				}
			} catch (InvalidDataFormatException e) {
				// Same logging on a format error, with the same null dereferences as above.
				log.info("card : "+cardInfo.getPigeonInfo().getBaseInfo().getCardNumber()+"<=>"+cardInfo.getPigeonInfo().getBaseInfo().getRFID()+"is NOT modified.");
				throw new PigeonClockException("invalid response data format",e);
			}
	}

	/**
	 * 创建赛事信息，会有ACK响应。
	 * @param info
	 * @throws PigeonClockException
	 */
	public void createRaceInfo(RaceCreateInfo info) throws PigeonClockException {
			SerialPort cp = serialPort;
			// Creation is answered by a plain acknowledgement; confirmRaceInfo and
			// finalizeRaceInfo send their own commands later.
			PGPacket packet = builder.createRaceEventInfo(info);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("createRaceInfo response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_RACE_INFO_CREATE_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
					if(!ack.isSuccessed()){
						throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
					}else{
						// The race and organisation ids for the log come from the header of the
						// request, not from the reply.
						log.info("race : "+info.getHeader().getId()+" of "+info.getHeader().getOrgId()+" created.");
					}
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 获取指定序号的赛事信息 
	 * @param index
	 * @return 无法解析出数据包时返回NULL
	 * @throws PigeonClockException
	 */
	public RaceEventInfo getRaceInfoByIndex(int index) throws PigeonClockException {
			SerialPort cp = serialPort;
			// A RaceEventInfo built from just the index carries that index into the request.
			RaceEventInfo info = new RaceEventInfo(index);
			PGPacket packet = builder.getRaceInfoByIndex(info);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("getRaceInfoByIndex response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				// Besides exchange, only these two race lookups test for a null packet; elsewhere
				// a null from parsePacket would fail at getDataFrame with a NullPointerException.
				if(p==null){return null;}
				PGDataFrame df = p.getDataFrame();
				// Index lookups have their own acknowledgement type, distinct from the id lookup
				// below.
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_RACE_INFO_GET_WITH_INDEX_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					RaceEventInfo rei = RaceEventInfo.parseRaceEventInfo(df.getFrameData());
					// The log line reaches through getEventHead(), so the parsed event is expected
					// to carry a header.
					log.info("race : "+rei.getEventHead().getId()+" of "+rei.getEventHead().getOrgId()+"found at index: "+index);
					return rei;
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}

	/**
	 * 获取指定赛事ID的赛事信息
	 * @param id 赛事ID号
	 * @return 无此赛事或ID不符时返回NULL
	 * @throws PigeonClockException
	 */
	public RaceEventInfo getRaceInfoById(String id) throws PigeonClockException {
			SerialPort cp = serialPort;
			// A RaceEventInfo built from just the id carries that id into the request.
			RaceEventInfo info = new RaceEventInfo(id);
			PGPacket packet = builder.getRaceInfoById(info);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("getRaceInfoById response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				if(p==null){ return null; }
				PGDataFrame df = p.getDataFrame();
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_RACE_INFO_GET_WITH_ID_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					RaceEventInfo rei = RaceEventInfo.parseRaceEventInfo(df.getFrameData());
					// The comparison ignores case: asking for "ab12" accepts a reply whose id is
					// "AB12", while any other id gives null.
					if(!rei.getEventHead().getId().equalsIgnoreCase(id)){ return null; }
					log.info("race : "+rei.getEventHead().getId()+" of "+rei.getEventHead().getOrgId()+"found by id: "+id);
					return rei;
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 向计时器中添加比赛卡
	 * @return
	 * @throws PigeonClockException
	 */
	public AddRaceCardPosponse addRaceCard(RaceCard raceCard) throws PigeonClockException{
		SerialPort cp = serialPort;
		// Overloads addRaceCard(CardInfo), but this one returns the device's decoded reply rather
		// than only checking an acknowledgement.
		PGPacket packet = builder.addRaceCard(raceCard);
			log.fine("request: "+packet);
		byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
			log.fine("addRaceCard response: "+response2String(response));
		try {
			PGPacket p = PGPacket.parsePacket(response);
			PGDataFrame df = p.getDataFrame();
			if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_RACE_CARD_ADD_ACK.getValue()){
				// The mismatch is logged at warning level, so it shows even under the INFO level
				// set in the constructor.
				log.warning("race card: "+raceCard.getCardId()+" NOT added.");
				throw new PigeonClockException("invalid response, frame type mismatch");
			}else{
				AddRaceCardPosponse resp = AddRaceCardPosponse.parstRaceItems(df.getFrameData());
				// Success is judged by the response's own isValid flag, not by a
				// DeviceAcknowledge.
				if(!resp.isValid()){
					log.warning("race card: "+raceCard.getCardId()+" NOT added.");
					throw new PigeonClockException("invalid response : ");
				}else{
					log.fine("race card: "+raceCard.getCardId()+"  added.");
				}
					// Reached only when the response was valid; every failure path above throws
					// instead.
					return resp;
				}
		} catch (InvalidDataFormatException e) {
			log.warning("race card: "+raceCard.getCardId()+"is NOT added.");
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 确认赛事信息，会有ACK响应。
	 * @param info
	 * @throws PigeonClockException
	 */
	public void confirmRaceInfo(RaceCreateInfo info) throws PigeonClockException{
			SerialPort cp = serialPort;
			PGPacket packet = builder.confirmRaceEventInfo(info);
				log.fine("request: "+packet);
			// 600000 is the largest wait in this class, 200 times the usual 3000, which lets a
			// long confirmation finish before the read ends.
			byte[] response = sw.sendData(cp, packet.getBytes(),600000);
				log.fine("confirmRaceInfo response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				// The confirm acknowledgement is the only answer accepted, even after the long
				// wait.
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_RACE_INFO_CONFIRM_ACK.getValue()){
					// Race and organisation ids for the log come from the request header.
					log.info("race : "+info.getHeader().getId()+" of "+info.getHeader().getOrgId()+"is NOT confirmed.");
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
					if(!ack.isSuccessed()){
						throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
					}else{
						log.info("race : "+info.getHeader().getId()+" of "+info.getHeader().getOrgId()+"is confirmed.");
					}
				}
			} catch (InvalidDataFormatException e) {
				log.info("race : "+info.getHeader().getId()+" of "+info.getHeader().getOrgId()+"is NOT confirmed.");
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 完成赛事信息，对赛事信息结束
	 * @throws PigeonClockException
	 */
	public void finalizeRaceInfo() throws PigeonClockException {
			SerialPort cp = serialPort;
			// The request takes no arguments; the expected reply is the CREATE_END
			// acknowledgement.
			PGPacket packet = builder.finalizeRaceEventInfo();
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("finalizeRaceInfo response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_RACE_INFO_CREATE_END_ACK.getValue()){
					// Logged at warning level before throwing.
					log.warning("finalize failed.");
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
					if(!ack.isSuccessed()){
						throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
					}else{
						log.info("finalized succefully.");
					}
				}
			} catch (InvalidDataFormatException e) {
				log.warning("finalize failed.");
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 删除赛事信息
	 * @param raceId
	 * @throws PigeonClockException
	 */
	public void deleteRaceInfo(RaceId raceId) throws PigeonClockException {
			SerialPort cp = serialPort;
			// The race is identified only by its RaceId.
			PGPacket packet = builder.deleteRaceEventInfo(raceId);
				log.fine("request: "+packet);
			byte[] response = sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("deleteRaceInfo response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				if(( df.getFrameType()& 0xff ) != FrameType.CMD_USB_RACE_INFO_DEL_ACK.getValue()){
					// The id is read from the argument, so it is logged even when the reply is
					// unusable.
					log.info("race : "+raceId.getRaceId()+"is NOT deleted.");
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					DeviceAcknowledge ack = DeviceAcknowledge.parseAck(df.getFrameData());
					if(!ack.isSuccessed()){
						throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
					}else{
						log.info("race : "+raceId.getRaceId()+"is deleted.");
					}
				}
			} catch (InvalidDataFormatException e) {
				log.info("race : "+raceId.getRaceId()+"is NOT deleted.");
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 查询指定赛事内指定序号的比赛卡
	 * @param rcq
	 * @return
	 * @throws PigeonClockException 
	 */
	public RaceCardResponse queryRaceCard(RaceCardQuery rcq) throws PigeonClockException {
			SerialPort cp = serialPort;
			// The query names both the race and the card index inside it.
			PGPacket packet = builder.queryRaceCard(rcq);
				log.fine("request: "+packet);
			byte[] response =  sw.sendData(cp, packet.getBytes(), 3000);
				log.fine("queryRaceCard response: "+response2String(response));
			try {
				PGPacket p = PGPacket.parsePacket(response);
				PGDataFrame df = p.getDataFrame();
				// Only the race-card query acknowledgement constant is accepted here.
				if(( df.getFrameType()& 0xff ) != FrameType.CDM_USB_RACE_CARD_QUERY_ACK.getValue()){
					throw new PigeonClockException("invalid response, frame type mismatch");
				}else{
					// The decoded reply is logged at info together with the card index and race id
					// taken from the query.
					RaceCardResponse resp = RaceCardResponse.parseRaceCardResponse(df.getFrameData());
					log.info("card index "+rcq.getCardIndex()+" of race : "+rcq.getRaceId()+" is :"+resp);
					return resp;
				}
			} catch (InvalidDataFormatException e) {
				throw new PigeonClockException("invalid response data format",e);
			}
	}
	
	/**
	 * 设置连接密钥 (derived after initConnect); every later request and response is coded with it
	 * @param key 8 bytes
	 */
	public void setKey(byte[] key) {
		// This is a static call, so the key is held by PGPacket as a class and applies to every
		// PigeonClock in the process, not just this one.
		PGPacket.setDefaultKey(key);
	}
	
	/**
	 * 设置以太网服务器地址
	 * @param address
	 * @throws PigeonClockException
	 */
	public void setEtherServerIP(IServerAddress address) throws PigeonClockException {
		try {
			// exchange has already rejected a wrong reply type, so only the success flag remains
			// to check.
			byte[] data = exchange(builder2.setEtherServerIP(address), FrameType.CMD_USB_SYS_NET_SERVER_IP_ETHER_SET_ACK);
			DeviceAcknowledge ack = DeviceAcknowledge.parseAck(data);
			if(!ack.isSuccessed()){
				throw new PigeonClockException("invalid response, error code" + ack.getDeviceErrorCode());
			}
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取日志总数
	 * @throws PigeonClockException
	 */
	public int getMaxLogCount() throws PigeonClockException {
		try {
			// A null or wrongly typed reply has already thrown inside exchange, so the parser only
			// ever sees a matching payload.
			return MaxLogCount.parseMaxLogCount(exchange(builder2.queryMaxLogCount(), FrameType.CMD_USB_LOG_SUM_GET_ACK)).getValue();
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * 获取指定序号的日志
	 * @param pos 日志序号
	 * @throws PigeonClockException
	 */
	public LogInfo getLogAtIndex(Position pos) throws PigeonClockException {
		try {
			// The Position argument picks which log entry to fetch; the reply is decoded into a
			// LogInfo.
			return LogInfo.parseLogInfo(exchange(builder2.queryLogAt(pos), FrameType.CMD_USB_LOG_INDEX_GET_ACK));
		} catch (InvalidDataFormatException e) {
			throw new PigeonClockException("invalid response data format",e);
		}
	}
	
	/**
	 * Sends a command that only RequestBuilder2 builds. Its frame is packed as a PGPacket so it is
	 * coded like every other request here; returns the payload of the expected answer.
	 */
	private byte[] exchange(PGPacket2 request, FrameType ackType) throws PigeonClockException, InvalidDataFormatException {
		// Only the data frame of the PGPacket2 is kept; repacking it with this object's encrypt
		// flag gives it the same outer format as packets from RequestBuilder.
		PGPacket packet = new PGPacket(request.getDataFrame(), encrypt);
		// The wait is the same fixed 3000 used by the short commands; none of the exchange-based
		// commands can ask for longer.
		byte[] response = sw.sendData(serialPort, packet.getBytes(), 3000);
		// Guards the log call against a null reply, because response2String reads b.length and
		// would throw on null.
		log.fine(ackType + " response: " + (response == null ? null : response2String(response)));
		// A null reply skips parsing; both that case and a null parse result end at the same "no
		// response data" error below.
		PGPacket p = response == null ? null : PGPacket.parsePacket(response);
		if (p == null) {
			throw new PigeonClockException("no response data");
		}
		// The same low-eight-bits mask as the other methods, so signed type bytes compare
		// correctly.
		if ((p.getDataFrame().getFrameType() & 0xff) != ackType.getValue()) {
			throw new PigeonClockException("invalid response, frame type mismatch");
		}
		// Only the frame payload is returned; the caller's parser never sees the packet header.
		return p.getDataFrame().getFrameData();
	}
	
	/**
	 * Renders bytes as two-digit upper-case hex values, each followed by a space; an empty array
	 * gives an empty string, and a null array throws.
	 */
	String response2String(byte[] b){
		StringBuffer sb= new StringBuffer();
		for(int i=0; i < b.length; i++){
			// & binds tighter than |, so for byte 0x0A the value is 0x0A | 0xffffff00 =
			// 0xffffff0a; toHexString gives "ffffff0a", and substring(6) keeps "0a", which forces
			// two digits.
			sb.append(Integer.toHexString( b[i] & 0xff | 0xffffff00).substring(6)).append(" ");
		}
		// Upper-casing happens once, over the whole string, so the example above is printed as "0A
		// ".
		return sb.toString().toUpperCase();
	}
}
