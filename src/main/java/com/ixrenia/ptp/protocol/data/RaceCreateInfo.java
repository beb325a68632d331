package com.ixrenia.ptp.protocol.data;

/**
 *
 * create race information.
 *
 */
public class RaceCreateInfo {

    private RaceEventInfoHead header = null;

    public RaceCreateInfo(RaceEventInfoHead header){
        this.header = header;
    }

    public RaceEventInfoHead getHeader() {
        return header;
    }

    /**
     * reset the number of cards;
     */
    public void setCardsTotal(int total){
        // With no header the total is silently ignored.
        if(this.header != null){
            header.setTotalCards(total);
        }
    }

    /**
     * binary data
     */
    public byte[] getBytes(){

        // The header must be non-null here and in toString.
        return header.getBytes();
    }

    /**
     * string format of race information.
     */
    public String toString(){
        return "[RaceCreateInfo:" + this.header.toString() + "]";
    }

    /**
     * This is a fixed size, not computed from the header bytes.
     */
    public int size(){
        return 64;
    }
}
