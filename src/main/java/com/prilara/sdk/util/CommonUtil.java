/*
 * Turns a throwable into the text printStackTrace prints, including its causes.
 */
package com.prilara.sdk.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtil {

    public static String getExceptionStackString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
