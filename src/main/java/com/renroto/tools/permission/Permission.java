/*
 * Holds the request code and the dialog texts for one runtime permission, all set by the
 * constructor.
 */
package com.renroto.tools.permission;

public class Permission {
	String textDontAskAgaint;
	String textBody;
	String textTitle;
	int requestCode;
	String textOk;

	Permission(int code, String message, String messageDontAskAgain, String title, String ok){
		requestCode = code;
		textBody = message;
		textDontAskAgaint = messageDontAskAgain;
		textTitle = title;
		textOk = ok;
	}
}
