package com.alrilix.pigeon.util;

import com.alrilix.pigeon.device.pigeonclock.PigeonClockPigeon;
import com.alrilix.pigeon.entity.Pigeon;
import com.alrilix.pigeon.entity.PigeonFeatherColor;
import com.alrilix.pigeon.entity.PigeonGender;
import com.alrilix.pigeon.entity.PigeonIris;

/**
 * Packs a pigeon's gender, iris and feather colour into the one-byte pigeon state of the FABC
 * pigeon clocks, and unpacks it. Each field holds the ordinal of its enum:
 *
 * <pre>
 *   bit  7    gender  PigeonGender       (0 MALE, 1 FEMALE)
 *   bits 6-5  iris    PigeonIris         (0..2)
 *   bits 4-0  colour  PigeonFeatherColor (0..16)
 * </pre>
 *
 * The three fields fill the byte exactly, and decompilePigeonFeature undoes
 * compilePigeonFeature for every combination.
 */
public class PigeonFeatureCompiler {

	private static final int GENDER_SHIFT = 7;
	private static final int IRIS_SHIFT = 5;
	private static final int IRIS_MASK = 0x3;
	private static final int COLOR_MASK = 0x1F;

	/**
	 * Returns the state byte as an int from 0 to 255; callers cast it to byte.
	 */
	public static int compilePigeonFeature(Pigeon pigeon) {
		// Fields are not masked, so a constant beyond its width (colour 32 or more, iris 4 or
		// more) spills into the next field. FEMALE, iris 2 and colour 16 give 128 | 64 | 16 = 208
		// (0xD0).
		return (pigeon.getGender().ordinal() << GENDER_SHIFT)
				| (pigeon.getIris().ordinal() << IRIS_SHIFT)
				| pigeon.getColor().ordinal();
	}

	/**
	 * Fills gender, iris and colour of the pigeon from its feature (a signed byte from the device is
	 * fine). Bit patterns that name no constant leave the field null. Only layout 1 exists, the one
	 * above, so the version argument selects nothing yet.
	 */
	public static void decompilePigeonFeature(PigeonClockPigeon pigeon, int version) {
		// The mask turns a device byte such as -48 into 208, so the shift below gives 1 instead of
		// a negative index.
		int feature = pigeon.getFeature() & 0xFF;
		// After masking, the shift leaves only 0 or 1.
		pigeon.setGender(PigeonGender.values()[feature >> GENDER_SHIFT]);
		pigeon.setIris(PigeonIris.getIris((feature >> IRIS_SHIFT) & IRIS_MASK));
		pigeon.setColor(PigeonFeatherColor.getColor(feature & COLOR_MASK));
	}
}
