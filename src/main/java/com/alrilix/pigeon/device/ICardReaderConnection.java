/*
 * Contract for a card reader link: connect by device code, report state, read and write RFID
 * cards, and ring the bell.
 */
package com.alrilix.pigeon.device;

import com.alrilix.pigeon.device.cardreader.RFIDCard;

public interface ICardReaderConnection {
    public void close();
    public boolean isClosed();
    public boolean connect(String devCode);
    public boolean testOnline();
    public RFIDCard readCard()throws DeviceException;
    public boolean writeCard(RFIDCard card)throws DeviceException;     
    
    public void bellRing();
}
