// Stand-in for the server's utility library (not served by any registry).
package COM.elrolix.utility;

public class IOUtils {
    /**
     * The Content-Disposition value of a multipart part that carries a file.
     */
    public static String getMultipartContentDisposition(String fileName, String partName) {
        return "form-data; name=\"" + partName + "\"; filename=\"" + fileName + "\"";
    }
}
