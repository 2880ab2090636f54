package com.drabenia.iqall;

/**
 * Plain record of the call in progress; CallController documents what each field holds.
 */
public class RecordData {

	public String callId;
	public String name;
	public String phoneNumber;
	public String lookupKey;
	public long contactId;
	public boolean saveToLog;
}
