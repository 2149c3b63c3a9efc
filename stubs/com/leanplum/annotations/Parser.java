/*
 * Stand-in for the Leanplum SDK's annotations.Parser (the served leanplum-core 5.4.0 lacks
 * MessageTemplates and setGcmSenderId, so the whole SDK the game calls is stood in for). It would
 * define a Leanplum variable for each field annotated as one; the game defines its variables
 * through Var.define and annotates none, so there is nothing to define.
 */
package com.leanplum.annotations;

public class Parser {
	public static void parseVariables(Object... instances) {
	}

	public static void parseVariablesForClasses(Class<?>... classes) {
	}
}
