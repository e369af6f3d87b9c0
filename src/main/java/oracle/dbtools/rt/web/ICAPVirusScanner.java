/*
 * Exposes ICAPScan.scanStream as a VirusScanner service: callers read the returned stream in place
 * of the original, and an InfectedFileException reaches them unchanged.
 */
package oracle.dbtools.rt.web;

import java.io.InputStream;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.listener.icap.ICAPScan;
import oracle.dbtools.listener.icap.InfectedFileException;

@Service
public class ICAPVirusScanner implements VirusScanner
{
  @Override public InputStream scan(final InputStream content)
    throws InfectedFileException
  {
    return ICAPScan.scanStream(content);
  }
}
