/*
 * Builds a per-family cache of connection parameters by reading every file ending in
 * connection.fmi in the format family directories. The first query on either public method runs a
 * scan under the cache's lock, and no later call scans again. Each file is read line by line into
 * a family name, sensitive key names, default values and GUI lines. After the whole file is read,
 * these become FMEConnectionParameter objects stored under the family.
 */
package COM.elrolix.fmewebservices;

import COM.elrolix.utility.FMEParsableTextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

///< @cond INTERNAL
class FMEDatabaseFileReader {
    public static List<IFMEConnectionParameter> getParametersForFamily(String family)
    {
        // Callers get a copy, so changing the returned list leaves the cache untouched.
        ArrayList<IFMEConnectionParameter> retVal = new ArrayList<>();
        synchronized (parametersPerFamily_)
        {
            List<IFMEConnectionParameter> val =
                parametersPerFamily_.get(family);
            // A family still missing after the one scan yields an empty list without scanning
            // again.
            if (val == null && !isInitialized_)
            {
                readDirectories();
                val = parametersPerFamily_.get(family);
            }
            if (val != null)
                retVal.addAll(val);
        }
        return retVal;
    }

    public static boolean isInstalledDatabaseService(String serviceName)
    {
        synchronized (parametersPerFamily_)
        {
            if (!isInitialized_)
            {
                readDirectories();
            }
        }

        return parametersPerFamily_.containsKey(serviceName);
    }

    private static void readDirectories() {
        Collection<String> dirs = FMENamedConnectionEnv.getNamedConnectionEnv().formatFamilyDirectories();
        // The flag is set before reading, so directories with no usable files are still never
        // rescanned.
        isInitialized_ = true;
        for (String fileName : dirs) {
            File f = new File(fileName);
            // listFiles gives null for a path that is not a readable directory, and that path is
            // skipped.
            File[] fList = f.listFiles();
            if (fList == null)
                continue;
            for (File entry : fList) {
                if (entry.getName().toLowerCase().endsWith("connection.fmi")) {
                    try (BufferedReader r = new BufferedReader(new FileReader(entry.getAbsolutePath()))) {
                        String family = null;
                        Set<String> sensitiveParms = new HashSet<>();
                        List<String> guiLines = new ArrayList<>();
                        HashMap<String, String> defVals = new HashMap<>();
                        while (true) {
                            String line = r.readLine();
                            if (line == null)
                                break;

                            line = line.trim();
                            if (line.startsWith("#"))
                                continue;

                            // For "DEFAULT_VALUE PORT 5432" the key is PORT and the value "5432 "
                            // keeps a trailing space that is trimmed later; a value containing
                            // "$(" is not stored.
                            if (line.startsWith("-DEFAULT_VALUE") || line.startsWith("DEFAULT_VALUE")) {
                                String pieces[] = line.split(" ");
                                StringBuilder defVal = new StringBuilder();
                                for (int i = 2; i < pieces.length; i++) {
                                    pieces[i] = pieces[i].trim();
                                    if (pieces[i].length() == 0)
                                        continue;
                                    defVal.append(pieces[i]);
                                    defVal.append(" ");
                                }

                                String val = defVal.toString();

                                if (val.length() > 0 && !val.contains("$("))
                                    defVals.put(pieces[1], val);
                            } else {
                                // A leading dash is dropped so "-GUI ..." is read like "GUI ...".
                                if (line.startsWith("-"))
                                    line = line.substring(1);
                                if (line.contains("NAMED_CONNECTION_PARAMETERS")) {
                                    // Nothing to record for this line.
                                } else if (line.contains("NAMED_CONNECTION_SENSITIVE_DATA")) {
                                    String pieces[] = line.split(" ");
                                    if (pieces.length > 2) {
                                        // The third token is a %-separated list, so "A%B" marks
                                        // keys A and B as sensitive.
                                        pieces = pieces[2].split("%");
                                        Collections.addAll(sensitiveParms, pieces);
                                    }
                                } else if (line.contains("NAMED_DB_CONNECTION")) {
                                    String pieces[] = line.split(" ");
                                    for (int idx = 0; idx < pieces.length; idx++) {
                                        if (pieces[idx].startsWith("FAMILY:")) {
                                            pieces[idx] = FMEParsableTextUtil.FMEParsableTextDecode(pieces[idx]);
                                            // The token is decoded and the text after the
                                            // seven-character "FAMILY:" prefix is the family. If
                                            // an earlier file already registered that family, this
                                            // file's parameters are dropped.
                                            family = pieces[idx].substring(7);
                                            if (parametersPerFamily_.containsKey(family)) {
                                                family = null;
                                                break;
                                            }
                                        }
                                    }
                                } else if (line.startsWith("GUI")) {
                                    guiLines.add(line);
                                }
                            }
                        }

                        // A file without a family or without GUI lines adds nothing.
                        if (family != null && guiLines.size() > 0) {
                            List<IFMEConnectionParameter> params = new ArrayList<>();
                            for (String guiLine : guiLines) {
                                // The third token is the key and the fourth is a comma list read
                                // as consecutive pairs: "a,b,c,d" adds a→b and c→d. The lookup
                                // applies only to a parameter declared on an earlier line.
                                if (guiLine.contains(" LOOKUP ")) {
                                    String[] parts = guiLine.split(" ");
                                    if (parts.length < 4)
                                        continue;

                                    String key = parts[2];
                                    FMEConnectionParameter p = null;
                                    for (IFMEConnectionParameter p1 : params) {
                                        if (p1.getKeyName().equals(key)) {
                                            p = (FMEConnectionParameter) p1;
                                            break;
                                        }
                                    }
                                    if (p != null) {
                                        String[] keyVals = parts[3].split(",");
                                        for (int i = 0; i < keyVals.length - 1; i += 2) {
                                            p.addLookup(keyVals[i], keyVals[i + 1]);
                                        }
                                    }
                                } else {
                                    FMEConnectionParameter p = new FMEConnectionParameter();
                                    params.add(p);
                                    p.setGuiLine(guiLine);
                                    // The empty default is set first and replaced by the trimmed
                                    // DEFAULT_VALUE for the same key when one exists.
                                    p.setDefaultValue("");
                                    // Sensitivity is decided by key name from the file's
                                    // NAMED_CONNECTION_SENSITIVE_DATA lines.
                                    p.setSensitive(sensitiveParms.contains(p.getKeyName()));
                                    if (defVals.containsKey(p.getKeyName()))
                                        p.setDefaultValue(defVals.get(p.getKeyName()).trim());
                                }
                            }

                            parametersPerFamily_.put(family, params);
                        }
                    } catch (IOException ex) {
                        // Unreadable files are skipped.
                    }
                }
            }
        }
    }

    /**
     * Read and written only while holding the lock on parametersPerFamily_.
     */
    private static boolean isInitialized_ = false;

    private static final HashMap<String, List<IFMEConnectionParameter>> parametersPerFamily_ = new HashMap<>();
}
///< @endcond
