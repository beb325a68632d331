package com.ixrenia.ptp.protocol.data;

/**
 * Tag key taken by FVDevice.setTagKey(TagKey2); it travels in the same CMD_USB_TAG_KEY_SET
 * request as a TagKey.
 */
public class TagKey2 extends TagKey {

	public TagKey2(String tagKey) {
		// Adds nothing to TagKey; the separate type selects the setTagKey(TagKey2) overload.
		super(tagKey);
	}
}
