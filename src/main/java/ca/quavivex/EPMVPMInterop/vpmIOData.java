/*
 * Holds one type and UUID pair for a data field; both start as empty strings.
 */
package ca.quavivex.EPMVPMInterop;

public class vpmIOData {
	private String sUUID="";
	private String sType="";
public String getUUID() {
	return this.sUUID;
}
public void setUUID(String suuid) {
	this.sUUID = suuid;
}
public String getType() {
	return this.sType;
}
public void setType(String sdtype) {
	this.sType = sdtype;
}
}
