/*
 * Writes this object's connection and web-service data to an XML file through JAXB, and reads such
 * files back into a new instance. exportData marshals the public list fields, optionally encrypts
 * the text with a key derived from the password, and picks a file name that does not exist yet.
 * importData reads the whole file, decrypts it when an import/export key is configured, and
 * unmarshals it through a StAX reader. Each named connection inside writes and reads its own key
 * values, so the encryption keys set up in FMENamedConnectionEnv must be in place before either
 * call.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;

@XmlRootElement(name = "ImportExportData")
public class FMEImportExportData {
	// major version of file format -- always written as the current version;
	// files with a newer version are rejected on import
	static int kCurExportVersion = 2;
	
	@XmlElement(name = "version")
	public int version = kCurExportVersion;

	// XML of the exported web services
	@XmlElementWrapper(name = "webservices")
	@XmlElement(name = "webservicexml")
	public List<String> webServiceXml = new ArrayList<>();

	// list of derived webservice exports
	@XmlElementWrapper(name = "derivedwebservices")
	@XmlElement(name = "webservicexml")
	public List<DerivedWebService> derivedServiceXml = new ArrayList<>();
	
	// list of web service / JSON parameter pairs
	@XmlElementWrapper(name = "webserviceparameters")
	@XmlElement(name = "parameter")
	public List<WebServiceJsonParameter> webServiceJsonParameters = new ArrayList<>();
	
	// list of (supported) database types
	@XmlElementWrapper(name = "databasetypes")
	@XmlElement(name = "databasetype")
	public List<String> databaseTypes = new ArrayList<>();
	
	// list of database type / JSON parameter pairs
	@XmlElementWrapper(name = "databasetypeparameters")
	@XmlElement(name = "parameter")
	public List<DatabaseTypeJsonParameter> databaseTypeJsonParameters = new ArrayList<>();
	
	@XmlElementWrapper(name = "named_connections")
	@XmlElementRef
	public List<FMENamedConnection> namedConnections = new ArrayList<>();
		
    /**
     * Returns the absolute path of the written file. A filePath ending in .xml or .enc names the
     * file; any other path is taken as a directory and created if needed.
     */
    String exportData(String filePath, 
    				String password) throws FMEWebServiceException {
        // set version
        this.version = kCurExportVersion;

		try {
			// Marshalling: Object to XML
	    	JAXBContext jaxbContext = JAXBContext.newInstance(FMEImportExportData.class);
	    	Marshaller jaxbMarshaller = jaxbContext.createMarshaller();

			// output pretty printed
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			
			// abort on any validation event
			jaxbMarshaller.setEventHandler(event -> false);
			
			ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
			jaxbMarshaller.marshal(this, outBuf);
			String xml = outBuf.toString(StandardCharsets.UTF_8);
			
			boolean encrypted = false;
			// encrypt?
			IFMEEncryptionKeyAccessor fileEncryption = FMENamedConnectionUtils.getKeyForPassword(password);
			if (fileEncryption != null) {
				xml = FMENamedConnectionUtils.AESencryptData(xml, fileEncryption);
				encrypted = true;
			}
			
			Path file = Paths.get(filePath).toAbsolutePath();
			Path directory;
			// The suffix test is on the raw string, so "out.XML" counts as a directory name.
			if (filePath.endsWith(".xml") || filePath.endsWith(".enc")) {
				directory = file.getParent();
				Files.createDirectories(directory);
			} else {
				Files.createDirectories(file);
				directory = file;
				if (encrypted) {
					file = directory.resolve("exportConnectionData.xml.enc");
				} else {
					file = directory.resolve("exportConnectionData.xml");
				}
			}
			
			String baseName = file.getFileName().toString();
		    // Only the last extension is dropped, and idx > 0 keeps a name such as ".xml" whole.
		    // Example: "exportConnectionData.xml" gives the base "exportConnectionData", and if
		    // that file exists the loop tries "exportConnectionData_1.xml", then "_2", and so on.
		    int idx = baseName.lastIndexOf('.');
		    if (idx > 0) {
		    	baseName = baseName.substring(0, idx);
		    }
		    
			// pick a file name that does not exist yet
			int i = 1;
			while (Files.exists(file)) {
				if (encrypted) {
					// The new extension comes from the encrypted flag, not from the name the
					// caller passed.
					file = directory.resolve(baseName + "_" + i + ".enc");
				} else {
					file = directory.resolve(baseName + "_" + i + ".xml");
				}
				i++;
			}
			
			try (Writer out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file.toString()), StandardCharsets.UTF_8))) {
				out.append(xml);
			}

			return file.toString();
		} catch (JAXBException e) {
			FMEWebServiceException wbEx = new FMEWebServiceException(e, 929029, e.getMessage());
			FMENamedConnectionEnv.getNamedConnectionEnv().logInform(929026, wbEx.getStackTraceMessage());
			throw wbEx;
		} catch (IOException ex) {
			throw new FMEWebServiceException(ex, 929032);
		}
    }

	/**
	 * Decryption depends only on whether an import/export key is set, not on the file's extension.
	 */
	static FMEImportExportData importData(String filePath) throws FMEWebServiceException {
		try {
	        // Read in file
			File file = new File(filePath);  //get the file
			
			String fileStr = "";
			try (BufferedReader in = new BufferedReader(
					new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				
				fileStr = IOUtils.toString(in);
				
				// decrypt if an import/export key is set
				if (FMENamedConnectionUtils.getImportExportEncryptionKey() != null) {
					fileStr = FMENamedConnectionUtils.AESdecryptData(fileStr, FMENamedConnectionUtils.getImportExportEncryptionKey());					
				}
			}
			
	
			JAXBContext jaxbContext = JAXBContext.newInstance(FMEImportExportData.class);  
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			// Returning false aborts unmarshalling on the first validation event, so a malformed
			// file fails instead of loading partially.
			jaxbUnmarshaller.setEventHandler(event -> {
				return false;
			});
			
			try (StringReader sr = new StringReader(fileStr)) {
				// no DTDs or external entities in imported files
				XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(sr);
				FMEImportExportData data = (FMEImportExportData) jaxbUnmarshaller.unmarshal(xmlReader);
				// This exception is not one of the caught types, so it reaches the caller
				// unwrapped rather than as error 930954.
				if (data.version > kCurExportVersion) {
					throw new FMEWebServiceException(929031);
				}
				
				return data;
			} 
		} catch (JAXBException | IOException | XMLStreamException e) {
			// JAXB, I/O and XML stream failures are logged with the path and then rethrown wrapped
			// together with the parser's message.
			FMENamedConnectionEnv.getNamedConnectionEnv().logInform(929017, filePath);

			throw new FMEWebServiceException(e, 930954, filePath, e.getMessage());
		} 
	}
	
	/**
	 * An exported derived web service, holding its XML together with its source.
	 */
	public static class DerivedWebService{
		public String xml;
		public String source;
	}
	
	public static class WebServiceJsonParameter {
		public String service;
		public String jsonParameter;
	}
	
	public static class DatabaseTypeJsonParameter {
		public String type;
		public String jsonParameter;
	}
}
