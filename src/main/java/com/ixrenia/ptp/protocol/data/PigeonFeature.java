/*
 * Packs a pigeon's gender, iris and color into three bytes in that order and reads them back.
 * equals and hashCode use all three fields, so two features built from the same values are equal.
 */
package com.ixrenia.ptp.protocol.data;

public class PigeonFeature {

    public static final int SIZE = 3;
    private PigeonGender gender;
    private int iris;
    private int color;

    public PigeonFeature(PigeonGender gender, int iris, int color) {

        this.color = color;
        this.gender = gender;
        this.iris = iris;

    }

    public PigeonGender getGender() {
        return this.gender;
    }

    public int getIris() {
        return this.iris;
    }

    public int getColor() {
        return this.color;
    }

    public byte[] getBytes() {
        byte[] b = new byte[SIZE];

        // Requires a non-null gender; iris and color keep only their low 8 bits, so 300 is written
        // as 44.
        b[0] = (byte) this.gender.getValue();
        b[1] = (byte) this.iris;
        b[2] = (byte) this.color;

        return b;
    }

    public static PigeonFeature parsePigeonFeature(byte[] fetureBytes) {

        // Any gender byte other than MALE's value, including an unknown one, is read as FEMALE.
        PigeonGender gender = fetureBytes[0] == PigeonGender.MALE.getValue() ? PigeonGender.MALE
                : PigeonGender.FEMALE;
        // Bytes are sign-extended, so a stored 200 comes back as -56 and no longer equals a
        // feature built with 200.
        int iris = fetureBytes[1];
        int color = fetureBytes[2];

        return new PigeonFeature(gender, iris, color);
    }

    public String toString() {
        return "[pigeon feature:" + "[gender:" + this.gender + "]" + "[iris:" + iris + "]" + "[color:" + color
                + "]]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + color;
        result = prime * result + ((gender == null) ? 0 : gender.hashCode());
        result = prime * result + iris;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PigeonFeature other = (PigeonFeature) obj;
        if (color != other.color)
            return false;
        if (gender != other.gender)
            return false;
        if (iris != other.iris)
            return false;
        return true;
    }
}
