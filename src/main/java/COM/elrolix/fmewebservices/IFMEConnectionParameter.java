/*
 * Read-only description of one connection parameter, including whether its value is stored
 * encrypted.
 */
package COM.elrolix.fmewebservices;

public interface IFMEConnectionParameter {
    String getGuiLine();
    String getDefaultValue();
    String getKeyName();
    boolean  valueIsEncrypted();
    String getType();
    String getName();
   
    
    
}
