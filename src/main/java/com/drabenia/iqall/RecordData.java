package com.drabenia.iqall;

/**
 * Plain record of the call in progress; CallController documents what each field holds.
 */
public class RecordData {

	public String text1;
	public String text2;
	public String text3;
	public String text4;
	public long number;
	public boolean flag;
}
