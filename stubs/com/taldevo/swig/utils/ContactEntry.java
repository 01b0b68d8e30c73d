// Stand-in for the native core's ContactEntry binding: a contact header (handle, name, version).
package com.taldevo.swig.utils;

public class ContactEntry {
	private String handle, name;
	private int version;

	public void setHandle(String handle) { this.handle = handle; }
	public void setName(String name) { this.name = name; }
	public void setVersion(int version) { this.version = version; }
	public String getHandle() { return handle; }
	public String getName() { return name; }
	public int getVersion() { return version; }
}
