/*
 * Logging contract with four severity levels, each taking a numeric message id and string
 * parameters.
 */
package COM.elrolix.fmewebservices;

public interface IFMELogger {

	void logDebug(int msgNum, String...params);
	void logInfo(int msgNum, String...params);
	void logWarning(int msgNum, String...params);
	void logError(int msgNum, String...params);
}
