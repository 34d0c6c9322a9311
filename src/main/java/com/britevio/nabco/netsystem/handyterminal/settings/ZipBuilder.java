/*
 * Collects named byte entries in memory on one shared instance, then writes them all into a single
 * zip file. The expected order is clear, then any add calls, then writeZip; entries stay after a
 * write until clear is called. A failed addLines blocks the next writeZip until clear resets the
 * failure flag.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import com.britevio.nabco.netsystem.handyterminal.core.model.CsvExporter;
import com.britevio.nabco.netsystem.handyterminal.display.HtLogger;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipBuilder {
    private static final ZipBuilder instance=new ZipBuilder();

    public static ZipBuilder getInstance() {
        return instance;
    }

    /**
     * Non-static, so each Entry is tied to the shared ZipBuilder instance.
     */
    public class Entry {
        String name;
        byte[] data;
    }

    private ArrayList<Entry> entries = new ArrayList<Entry>();

    private boolean addFailed = false;

    public void clear() {
        entries.clear();
        addFailed = false;
    }

    /**
     * CsvExporter turns the lines into bytes; if it throws IllegalArgumentException, nothing is
     * added and the whole next write is refused.
     */
    public void addLines(final String name, final ArrayList<String> lines) {
        try {
             addEntry(name, new CsvExporter(lines).toBytes());
        } catch (IllegalArgumentException e) {
            HtLogger.logError(e.toString());
            addFailed = true;
        }
    }

    public void addEntry(final String name,final byte[] content) {
        Entry e = new Entry();
        e.name = name;
        e.data = content;
        entries.add(e);
        HtLogger.logData("++ADDED++:" + name);
    }

    /**
     * Returns false when there are no entries, when an addLines call failed, or when opening or
     * writing throws IOException. Errors from close are only logged.
     */
    public boolean writeZip(final String dir, final String fileName) {
        boolean writeSucceeded = false;
        if (entries.size() > 0 && !addFailed) {

            ZipOutputStream zipWriter = null;
            try {
                zipWriter = new ZipOutputStream(new FileOutputStream(new File(dir, fileName)));
                // STORED equals 0, so this sets compression level 0: entries keep the default
                // deflate method but are not compressed.
                zipWriter.setLevel(ZipOutputStream.STORED);
                for (Entry e : entries) {
                    zipWriter.putNextEntry(new ZipEntry(e.name));
                    zipWriter.write(e.data);
                    zipWriter.closeEntry();
                }
                writeSucceeded = true;
            } catch (IOException e) {
                HtLogger.logError(e.toString());
            } finally {
                if (zipWriter != null) {
                    try {
                        zipWriter.close();
                    } catch (IOException e) {
                        HtLogger.logError(e.toString());
                    }
                }
            }
        }
        return writeSucceeded;
    }

    /**
     * Unlike addLines, a caught exception here does not set addFailed, so writeZip still goes
     * ahead.
     */
    public void tryAddEntry(String name,final byte[] content) {
        try {
            addEntry(name, content);
        } catch (IllegalArgumentException e) {
            HtLogger.logError(e.toString());
        }
    }
}
