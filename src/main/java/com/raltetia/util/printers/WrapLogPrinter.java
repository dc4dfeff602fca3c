/*
 * Decorates a message with the LogWrapper and prints it through the wrapped DefaultLogPrinter, at
 * error level only.
 */
package com.raltetia.util.printers;

import com.raltetia.util.LogWrapper;

public class WrapLogPrinter {
    private DefaultLogPrinter printer;
    private LogWrapper wrapper;

    public WrapLogPrinter(DefaultLogPrinter printer, LogWrapper wrapper) {
        this.printer = printer;
        this.wrapper = wrapper;
    }

    public void logE(String log) {
        printer.logE(wrapper.wrapLog(log));
    }
}
