// Stand-in for the server's utility library (not served by any registry): decodes parsable text,
// the encoding of metafile values.
package COM.elrolix.utility;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMEParsableTextUtil {
    private static final Map<String, String> kEntities = Map.of("space", " ", "comma", ",", "lt", "<", "gt", ">",
            "quote", "\"", "openparen", "(", "closeparen", ")", "backslash", "\\", "solidus", "/");
    private static final Pattern kEntity = Pattern.compile("<(u[0-9a-fA-F]{4}|[a-z]+)>");

    /**
     * Other text, and null, comes back unchanged.
     */
    public static String FMEParsableTextDecode(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = kEntity.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String entity = m.group(1);
            String decoded = kEntities.get(entity);
            if (decoded == null && entity.startsWith("u")) {
                decoded = new String(Character.toChars(Integer.parseInt(entity.substring(1), 16)));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(decoded == null ? m.group() : decoded));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
