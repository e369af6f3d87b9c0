// Scans uploaded content: the returned stream is read in place of the original.
package oracle.dbtools.rt.web;

import java.io.InputStream;

import oracle.dbtools.listener.icap.InfectedFileException;

public interface VirusScanner {
    InputStream scan(InputStream content) throws InfectedFileException;
}
