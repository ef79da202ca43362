/*
 * Holds one named-connection parameter described by a GUI line: setGuiLine takes the type and name
 * from FMEGuiLineParser, then scans the raw tokens for the type token and key name. A default
 * value and a lookup table mapping entered values to stored values are added afterwards.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.FMEGuiLineParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

class FMEConnectionParameter implements IFMEConnectionParameter {
    @Override
	public String getGuiLine() {
		return guiLine_;
	}
	
	public void setGuiLine(String gui) {
		FMEGuiLineParser parser = new FMEGuiLineParser();
		Optional<FMEGuiLineParser.GuiLine> guiLine = parser.parseGuiLine(gui);
		if (guiLine.isPresent()) {
			type_ = guiLine.get().type;
			name_ = guiLine.get().name;
		} else {
			// Warn when the GUI line can't be parsed.
			FMENamedConnectionEnv.getNamedConnectionEnv().logWarn(930999, gui);
		}
		guiLine_ = gui;
		// Flag tokens are skipped, the first remaining token is the type and the next is the key,
		// so "GUI OPTIONAL PASSWORD DB_PASS Password" marks the value encrypted and sets the key
		// to DB_PASS.
		String[] parts = guiLine_.split(" ");
		if (parts == null)
			return;
		boolean gotType = false;
		for (String part : parts) {
			if (part.length() == 0)
				continue;
			if (part.equals("GUI") || part.equals("OPTIONAL") || part.equals("NULLABLE") || part.equals("SHOW_ZIP_BUTTON") || part.equals("NO_SORT") || part.equals("LITERAL") || part.equals("NO_OP") || part.equals("NO_CONDITIONAL"))
				continue;
			if (!gotType) {
				gotType = true;
				if (part.contains("PASSWORD")) {
					encryptValue_ = true;
				} else if (part.contains("FILE")) {
					// Every occurrence of this token followed by a space becomes
					// FILENAME_MUSTEXIST in the stored line; type_ and name_ were read before this
					// and keep the unchanged text.
					guiLine_ = guiLine_.replace(part + " ", "FILENAME_MUSTEXIST ");
				}
			} else {
				keyName_ = part;
				break;
			}
		}
	}
	
    @Override
	public String getKeyName() {
		return keyName_;
	}

    @Override
	public String getName() {
		return name_;
	}
	
    @Override
	public String getType() {
		return type_;
	}

    @Override
	public boolean valueIsEncrypted() {
		return encryptValue_;
	}
	
	public void setSensitive(boolean sensitive) {
		isSensitive_ = sensitive;
	}
	
	public boolean isSensitive() {
		// An encrypted parameter counts as sensitive whatever setSensitive was given.
		return encryptValue_ || isSensitive_;
	}
	
    @Override
	public String getDefaultValue() {
		return defaultValue_;
	}
	
	public void setDefaultValue(String defVal) {
		// A value made of just two double quotes stands for the empty string.
		if (defVal.equals("\"\"")){
			defaultValue_ = "";
		} else {
			defaultValue_ = defVal;
		}
	}
	
	public void addLookup(String key, String val) {
		if (val.equals("\"\"")){
			lookups_.put(key, "");
		} else {
			lookups_.put(key, val);
		}
	}
	
	/**
	 * Keys without a lookup entry pass through unchanged.
	 */
	public String lookupValue(String key) {
		if (lookups_.containsKey(key)) {
			return lookups_.get(key);
		} else {
			return key;
		}
	}
	
	private String keyName_;
	private String guiLine_;
	private boolean encryptValue_ = false;
	private boolean isSensitive_ = false;
	private String defaultValue_;
	private final Map<String, String> lookups_ = new HashMap<>();
	private String type_;
	private String name_;
}
