package com.dormelio.stubs.print;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

/**
 * STAND-IN for a printer, which this machine lacks: the JDK's own PostScript stream print
 * service, writing each print job into the file named by the system property
 * {@code print.standin.file} (default {@code print.ps} in the user's home), made anew by each job.
 * It is the default (and only) printer that java.awt.print's PrinterJob finds.
 * Registered in META-INF/services/javax.print.PrintServiceLookup.
 */
public class FilePrintServiceLookup extends PrintServiceLookup
{
    private PrintService service = null;

    /** The file opens at the first byte a job writes, so looking the printer up leaves it alone. */
    private static class JobFile extends OutputStream
    {
        private OutputStream out = null;

        private OutputStream out() throws IOException
        {
            if (out == null) {
                out = new FileOutputStream(System.getProperty("print.standin.file",
                    new File(System.getProperty("user.home"), "print.ps").getPath()));
            }
            return out;
        }

        public void write(int b) throws IOException
        {
            out().write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            out().write(b, off, len);
        }

        public void flush() throws IOException
        {
            if (out != null) {
                out.flush();
            }
        }

        /** The job is done: the next one makes the file anew. */
        public void close() throws IOException
        {
            if (out != null) {
                out.close();
            }
            out = null;
        }
    }

    /** A new stream service once the last one's job has ended (a stream service prints once). */
    private synchronized PrintService service()
    {
        if (service == null || ((javax.print.StreamPrintService) service).isDisposed()) {
            service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0]
                .getPrintService(new JobFile());
        }
        return service;
    }

    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
    {
        PrintService s = service();
        return (flavor == null || s.isDocFlavorSupported(flavor)) ? new PrintService[] {s} : new PrintService[0];
    }

    public PrintService[] getPrintServices()
    {
        return new PrintService[] {service()};
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
    {
        return new MultiDocPrintService[0];
    }

    public PrintService getDefaultPrintService()
    {
        return service();
    }
}
