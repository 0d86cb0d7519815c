package net.zalvovan.crash.impl;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A C# exception from Unity, carried as a Java Throwable: its type name, its message, and its
 * frames either as parallel arrays or as Unity's own stack text.
 */
class ThrowableUnity extends Throwable {
    private final String name;
    private final String stackText;

    ThrowableUnity(String name, String message, String[] classes, String[] methods, String[] files, int[] lines) {
        super(message);
        this.name = name;
        this.stackText = null;
        StackTraceElement[] frames = new StackTraceElement[classes.length];
        for (int i = 0; i < classes.length; i++) {
            frames[i] = new StackTraceElement(classes[i],
                    methods != null && i < methods.length ? methods[i] : "",
                    files != null && i < files.length ? files[i] : null,
                    lines != null && i < lines.length ? lines[i] : -1);
        }
        setStackTrace(frames);
    }

    ThrowableUnity(String name, String message, String stackTrace) {
        super(message);
        this.name = name;
        this.stackText = stackTrace;
        String[] stackLines = stackTrace.split("\n");
        StackTraceElement[] frames = new StackTraceElement[stackLines.length];
        for (int i = 0; i < stackLines.length; i++) {
            frames[i] = new StackTraceElement(name, stackLines[i].trim(), null, -1);
        }
        setStackTrace(frames);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public String toString() {
        String message = getLocalizedMessage();
        return message == null ? name : name + ": " + message;
    }

    /**
     * Unity's stack text is printed as it came, one "at" line per line of it.
     */
    @Override
    public void printStackTrace(PrintWriter writer) {
        if (stackText == null) {
            super.printStackTrace(writer);
            return;
        }
        writer.println(this);
        for (String line : stackText.split("\n")) {
            writer.println("\tat " + line.trim());
        }
    }

    @Override
    public void printStackTrace(PrintStream stream) {
        PrintWriter writer = new PrintWriter(stream, true);
        printStackTrace(writer);
    }
}
