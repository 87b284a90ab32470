package com.ixvonex.ipWhiteList.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats the log file lines: time, level and message on one line, with the stack trace of a
 * thrown error under it.
 */
public class FileFormatter extends Formatter {
    //Time format of each line
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    @Override
    public String format(LogRecord record) {
        //The message already starts with its source prefix
        String line = "[" + dateFormat.format(new Date(record.getMillis())) + "] [" + record.getLevel() + "] " + record.getMessage() + System.lineSeparator();
        //Check if there is no error to write
        if (record.getThrown() == null) {return line;}
        //Write the stack trace under the line
        StringWriter stackTrace = new StringWriter();
        record.getThrown().printStackTrace(new PrintWriter(stackTrace));
        return line + stackTrace;
    }
}
