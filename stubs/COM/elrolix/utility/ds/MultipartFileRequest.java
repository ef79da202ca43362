// Stand-in for the server's utility library (not served by any registry): a part name and its files.
package COM.elrolix.utility.ds;

import java.io.File;
import java.util.List;

public class MultipartFileRequest {
    private final String name_;
    private final List<File> files_;

    public MultipartFileRequest(String name, List<File> files) {
        name_ = name;
        files_ = files;
    }

    public String getName() { return name_; }

    public List<File> getFiles() { return files_; }
}
