// Stand-in for the native core's Contact binding: a full contact as sent to the PC.
package com.taldevo.swig.utils;

import com.taldevo.swig.common.ByteVector;

public class Contact {
	private String handle, name, imageType;
	private int version;
	private ByteVector imageData;
	private PhoneNumberMap numbers;

	public void setHandle(String handle) { this.handle = handle; }
	public void setName(String name) { this.name = name; }
	public void setVersion(int version) { this.version = version; }
	public void setImageData(ByteVector imageData) { this.imageData = imageData; }
	public void setImageType(String imageType) { this.imageType = imageType; }
	public void setNumbers(PhoneNumberMap numbers) { this.numbers = numbers; }
	public String getHandle() { return handle; }
	public String getName() { return name; }
	public int getVersion() { return version; }
	public ByteVector getImageData() { return imageData; }
	public String getImageType() { return imageType; }
	public PhoneNumberMap getNumbers() { return numbers; }
}
