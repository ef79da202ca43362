/*
 * A process-wide singleton that holds the settings shared by the named-connection code:
 * installation root, format-family directories, proxy configuration, logger and encryption key
 * files. getNamedConnectionEnv creates it lazily. The connection manager can only be created once
 * an installation root is set, and key accessors are built from the configured files on first use.
 * All four log methods do nothing until a logger is set.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class FMENamedConnectionEnv {
	/**
	 * The installation-root check runs only while no manager exists yet; once one is created,
	 * later root changes do not replace it.
	 */
	public IFMENamedConnectionManager getFMENamedConnectionManager() throws FMEWebServiceException {
		if (namedConnMgr_ == null) {
			synchronized (lock_) {
				if (installationRoot_ == null || installationRoot_.length() == 0)
					throw new FMEWebServiceException(929018, "no installation root specified");

				if (namedConnMgr_ == null) {
					namedConnMgr_ = new FMENamedConnectionManager();
				}
			}
		}

		return namedConnMgr_;
	}

	public static FMENamedConnectionEnv getNamedConnectionEnv() {
		if (env_ == null) {
			synchronized (lock_) {
				if (env_ == null) {
					env_ = new FMENamedConnectionEnv();
				}
			}
		}
		
		return env_;
	}
	
	/**
	 * Setting a root does not reset formatFamilyDirs_, so a default directory computed earlier
	 * stays in place.
	 */
	public void setInstallationRoot(final String root) {
		installationRoot_ = root;
		
		// a new installation root gets a new FMESystemWebServices instance
		systemWebServices_ = new FMESystemWebServices();
	}
	
	public String getInstallationRoot() {
		return installationRoot_;
	}

	public FMESystemWebServices getSystemWebServices() {
		return systemWebServices_;
	}

	public void setFormatFamilyResourceDirectories(final Collection<String> dirs) {
		formatFamilyDirs_.clear();
		formatFamilyDirs_.addAll(dirs);
	}

	/**
	 * With no directories set, the default is computed once and kept: a root of "/opt/fme" gives
	 * "/opt/fme/metafile" when the separator is "/", and a root that already ends in the separator
	 * gets no second one.
	 */
	public Collection<String> formatFamilyDirectories() {
		if(formatFamilyDirs_.isEmpty() && installationRoot_ != null){
			if (installationRoot_.endsWith(File.separator)) {
				formatFamilyDirs_.add(installationRoot_ + "metafile");
			} else {
				formatFamilyDirs_.add(installationRoot_ + File.separatorChar + "metafile");
			}
		}
		return formatFamilyDirs_;
	}
	
	public IFMEProxyConfig getProxyConfig() {
		return proxyConfig_;
	}
	
	public void setProxyConfig(final IFMEProxyConfig proxyConfig) {
		proxyConfig_ = proxyConfig;
	}
	
	public void setServerLogger(MessageLogger logger) {
		serverLogger_ = logger;
	}
	
	public void logInform(int msg, String... parameters) {
		if (serverLogger_ != null) {
			serverLogger_.inform(msg, parameters);
		}
	}
	
	public void logWarn(int msg, String... parameters) {
		if (serverLogger_ != null) {
			serverLogger_.warn(msg, parameters);
		}
	}
		
	public void logError(int msg, String... parameters) {
		if (serverLogger_ != null) {
			serverLogger_.error(msg, parameters);
		}
	}
	
	public void logDebug(int msg, String... parameters) {
		if (serverLogger_ != null) {
			serverLogger_.debug(msg, parameters);
		}
	}
	
	/**
	 * Clearing the accessor makes the next getKeyForOwner rebuild it from the new file; a null
	 * password is stored as "".
	 */
	public void setPublicEncryptionFile(String file, String password) {
		synchronized (lock_) {
			publicEncryptionFile_ = file;
			
			if (password == null) {
				publicEncryptionFilePassword_ = "";
			} else {
				publicEncryptionFilePassword_ = password;
			}
			publicKeyAccessor_ = null;
		}
	}
	
	public void setPrivateEncryptionFile(String file, String password) {
		synchronized (lock_) {
			privateEncryptionFile_ = file;
			
			if (password == null) {
				privateEncryptionFilePassword_ = "";
			} else {
				privateEncryptionFilePassword_ = password;
			}
			
			privateKeyAccessor_ = null;
		}
	}
	
	/**
	 * A null or empty owner gets the public key accessor; any other owner gets the private one.
	 * Both accessors are built under the lock if missing.
	 */
	public IFMEEncryptionKeyAccessor getKeyForOwner(final String owner) throws FMEWebServiceException {
		boolean publicKey = (owner == null || owner.isEmpty());
		
		synchronized (lock_) {
			buildKeyFiles();
			
			if (publicKey) {
				return publicKeyAccessor_;
			} else {
				return privateKeyAccessor_;
			}
		}
	}
	
	/**
	 * Must be called while holding lock_. Each accessor is rebuilt only after its setter has
	 * cleared it.
	 */
	private void buildKeyFiles() {
		if (publicKeyAccessor_ == null) {
			publicKeyAccessor_ = new FMEEncryptionKeyAccessorFile(publicEncryptionFile_, publicEncryptionFilePassword_);
		}
		
		if (privateKeyAccessor_ == null) {
			privateKeyAccessor_ = new FMEEncryptionKeyAccessorFile(privateEncryptionFile_, privateEncryptionFilePassword_);
		}
	}
	
	private FMENamedConnectionEnv()
	{
	}

	private final Collection<String> formatFamilyDirs_ = new ArrayList<>();
	private IFMENamedConnectionManager namedConnMgr_ = null;
	private IFMEProxyConfig proxyConfig_ = null;
	FMESystemWebServices systemWebServices_;
	
	private String publicEncryptionFile_ = "";
	private String publicEncryptionFilePassword_ = "";
	private String privateEncryptionFile_ = "";
	private String privateEncryptionFilePassword_ = "";
	
	private IFMEEncryptionKeyAccessor publicKeyAccessor_ = null;
	private IFMEEncryptionKeyAccessor privateKeyAccessor_ = null;
	
	/**
	 * Guards the lazy singleton, the manager creation and the key-file fields.
	 */
	private final static Integer lock_ = 0;
	private static FMENamedConnectionEnv env_;
	private String installationRoot_;
	private MessageLogger serverLogger_;
}
