package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's texts, read once from /res/strings.dat: an int count, then that many UTF strings;
 * entry i is the text of id i.
 */
public final class StringTable {
    private static String[] strings = new String[0];
    // The last wrapped text, which the text page asks for on every frame.
    private static int wrappedId = -1;
    private static int wrappedWidth;
    private static String[] wrapped;

    public static void loadStrings() throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                MenuScreen.readResource("/res/strings.dat")));
        String[] s = new String[in.readInt()];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.readUTF();
        }
        in.close();
        strings = s;
    }

    public static String getString(int id) {
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    /**
     * Text id split into lines no wider than width, at spaces and at the explicit breaks '|' and
     * newline. A word wider than width stands on a line of its own.
     */
    public static String[] wrapText(int id, int width, Font font) {
        if (id == wrappedId && width == wrappedWidth) {
            return wrapped;
        }
        Vector lines = new Vector();
        String text = getString(id).replace('|', '\n');
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end < 0 ? text.length() : end);
            String line = "";
            int from = 0;
            while (from < paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space < 0 ? paragraph.length() : space);
                from = space < 0 ? paragraph.length() : space + 1;
                String joined = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        wrappedId = id;
        wrappedWidth = width;
        return wrapped;
    }
}
