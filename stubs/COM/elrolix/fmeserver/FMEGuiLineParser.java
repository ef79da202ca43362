// Stand-in for the server's library (not served by any registry): reads a GUI line,
// "GUI [flags] TYPE KEY_NAME [configuration] prompt".
package COM.elrolix.fmeserver;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class FMEGuiLineParser {
    private static final List<String> kFlags = Arrays.asList("GUI", "OPTIONAL", "NULLABLE", "SHOW_ZIP_BUTTON", "NO_SORT",
            "LITERAL", "NO_OP", "NO_CONDITIONAL");

    public static class GuiLine {
        public String type;
        public String name;
        public String description;
        public String optionsType;
        public String auxData;
        public boolean isIgnore;
        public boolean isOptional;
    }

    /**
     * Empty when the line is not a GUI line or lacks a type and a name.
     */
    public Optional<GuiLine> parseGuiLine(String line) {
        if (line == null) {
            return Optional.empty();
        }
        String[] parts = line.trim().split("\\s+");
        if (!parts[0].equals("GUI")) {
            return Optional.empty();
        }
        GuiLine guiLine = new GuiLine();
        int i = 1;
        for (; i < parts.length && kFlags.contains(parts[i]); i++) {
            guiLine.isOptional |= parts[i].equals("OPTIONAL");
            guiLine.isIgnore |= parts[i].equals("NO_OP");
        }
        if (i + 1 >= parts.length) {
            return Optional.empty();
        }
        guiLine.type = parts[i++];
        guiLine.name = parts[i++];
        guiLine.optionsType = optionsType(guiLine.type);
        if (guiLine.optionsType != null && i < parts.length) {
            guiLine.auxData = parts[i++];
        }
        guiLine.description = String.join(" ", Arrays.copyOfRange(parts, i, parts.length));
        return Optional.of(guiLine);
    }

    /**
     * The kind of configuration that a type takes after the key name, or null for none.
     */
    private static String optionsType(String type) {
        if (type.startsWith("NAMED_CONNECTION")) {
            return "NAMED_CONNECTION";
        }
        if (type.contains("LOOKUP")) {
            return "LOOKUP";
        }
        if (type.contains("CHOICE") || type.contains("LISTBOX")) {
            return "CHOICE";
        }
        return null;
    }
}
