/*
 * Turns a request outcome into a status and state code, reading the code from an "ok" reply after
 * "msg: State=".
 */
package com.drabenia.iqall;

public class CallResponse {

	public String status;
	public int code;

	public CallResponse(String res, String stat) {

		code = 0;
		status = stat;

		if (stat.equals("ok")) {

			String line = res.replace("\"", "");

			if (line.contains("msg: State=")) {
				code = Integer.parseInt(line.substring(12, line.length() - 2));
			} else {
				status = "Server internal error";
			}
		}
	}
}
