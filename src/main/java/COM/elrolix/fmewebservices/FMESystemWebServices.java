package COM.elrolix.fmewebservices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;

/**
 * Contains the web services defined in the WebServices directory.
 * These are web services which are installed by default with FME Server.
 */
class FMESystemWebServices {

  // maps from webservice name to web service object
  // start with null values - read web services on demand as needed. Set only once it is filled.
  private volatile HashMap<String, IFMEWebService> webServices_;

  /**
   * Returns the names of the web services that are defined in the WebServices directory.
   *
   * @return the web service names
   */
  public Collection<String> getWebServices() {
    // The key set is the live map view, so entries added later show up in it.
    initializeServices();
    return webServices_.keySet();
  }

  /**
   * Determines if a given web service name exists.
   *
   * @param webServiceName the web service name
   * @return true if the web service exists
   */
  public boolean webServiceExists(String webServiceName) {
    initializeServices();

    return webServices_.containsKey(webServiceName);
  }

  /**
   * Returns the web service definition based on the supplied web service name.
   *
   * @param webServicesName the web service to find
   * @return the web service matching the given webServiceName.
   * @throws FMEWebServiceException if the web service definition cannot be read
   */
  public IFMEWebService getWebService(String webServicesName) throws FMEWebServiceException {
    initializeServices();

    // reading the web services is lazy - only do it when it's requested
    if (webServices_.containsKey(webServicesName)) {
      IFMEWebService ws = webServices_.get(webServicesName);
      if (ws == null) {
        synchronized (this) {
          ws = webServices_.get(webServicesName);
          if (ws == null) {
            readWebService(webServicesName);
            ws = webServices_.get(webServicesName);
          }
        }
      }

      // Return value is a clone of the web service so it can be updated by caller
      if (ws instanceof FMEOAuthV2WebService) {
        return new FMEOAuthV2WebService((FMEOAuthV2WebService) ws);
      }
      else if (ws instanceof FMETokenService) {
        return new FMETokenService((FMETokenService) ws);
      }
      else if (ws instanceof FMEBasicService) {
        return new FMEBasicService((FMEBasicService) ws);
      }
      else if (ws instanceof FMEOAuthV1WebService) {
        return new FMEOAuthV1WebService((FMEOAuthV1WebService) ws);
      }
    }

    return null;
  }

  /*
   * Initializes the collection of known system web services.
   */
  private void initializeServices() {
    if (webServices_ == null) {
      synchronized (this) {
        if (webServices_ == null) {
          // A missing or unreadable directory leaves the map empty rather than failing.
          HashMap<String, IFMEWebService> webServices = new HashMap<>();
          Path p = Paths.get(FMENamedConnectionEnv.getNamedConnectionEnv().getInstallationRoot());
          p = p.resolve("WebServices");

          // Find all the XML files in the directory and add them as web services
          File f = new File(p.toString());
          File[] files = f.listFiles();
          if (files != null) {
            for (File file : files) {
              // The match is case-sensitive, so "A.XML" is skipped. The name drops the
              // four-character suffix, so "Foo.xml" becomes "Foo".
              if (file.getName().endsWith(".xml")) {
                String fileName = file.getName();
                fileName = fileName.substring(0, fileName.length() - 4);
                webServices.put(fileName, null);
              }
            }
          }
          webServices_ = webServices;
        }
      }
    }
  }

  /*
   * Reads a single web service definition using the web service name as the source.
   */
  private void readWebService(String service) throws FMEWebServiceException {
    Path p = Paths.get(FMENamedConnectionEnv.getNamedConnectionEnv().getInstallationRoot());
    p = p.resolve("WebServices");
    p = p.resolve(service + ".xml");

    // A missing file leaves the entry null, so getWebService returns null. Other read errors are
    // logged and thrown.
    try (BufferedReader r = new BufferedReader(new FileReader(p.toString()))) {
    // Read in the whole file
      StringBuilder xml = new StringBuilder();
      for (String line = r.readLine(); line != null; line = r.readLine()) {
        xml.append(line);
        // Line breaks are normalised to "\n" before parsing.
        xml.append("\n");
      }

      FMEWebService ws = FMEWebServiceParser.parseWebService(xml.toString(), null, null);
      if (ws != null) {
        ws.setIsInstalledWebService(true);
        ws.setName(service);
      }

      // A null parse result is stored too, which keeps the name listed but unreadable.
      webServices_.put(service, ws);
    }
    catch (FileNotFoundException e) {
    // Ignore
    }
    catch (IOException ioEx) {
      FMENamedConnectionEnv.getNamedConnectionEnv().logDebug(929017, ioEx.getMessage());
      throw new FMEWebServiceException(ioEx, 929017, p.toString());
    }
  }
}
