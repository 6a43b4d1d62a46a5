package app.base.ui;

import app.core.CanvasHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text box: holds one text, split into lines on a separator and optionally wrapped to a width.
 */
public final class StringUtil {
    public int lineCount = 0;
    private String text = "";
    private String[] lines = new String[0];
    private char separator = '\n';
    private int textColor = 0;
    private int highlightColor = 0;
    private int align = 0;
    private int style = 0;
    private int width = 0;
    private int height = 0;

    public StringUtil() {
    }

    /**
     * Reads one text block (a writeUTF string) and splits it into lines on '\n', the line
     * separator of the text pack. The separator set by setSeparator is not used here, because
     * GameScreen2.loadText sets '|' after its first load and loads again later.
     */
    public final void load(DataInputStream in) throws IOException {
        this.text = in.readUTF();
        setLines(wrap(this.text, '\n', 0));
    }

    /** Replaces the text and splits it into lines on the current separator, without wrapping. */
    public final void setText(String text) {
        this.text = text == null ? "" : text;
        setLines(wrap(this.text, this.separator, 0));
    }

    /** Returns line index, or "" when index is outside 0..lineCount-1. */
    public final String getLine(int index) {
        if (index < 0 || index >= this.lineCount) {
            return "";
        }
        return this.lines[index];
    }

    public final void setColors(int textColor, int highlightColor) {
        this.textColor = textColor;
        this.highlightColor = highlightColor;
    }

    /** Splits the current text again on sep and wraps each piece to lines no wider than width. */
    public final void wrap(int width, char sep) {
        setLines(wrap(this.text, sep, width));
    }

    public final void setSeparator(char separator) {
        this.separator = separator;
    }

    public final void setAlign(int align) {
        this.align = align;
    }

    public final void setStyle(int style) {
        this.style = style;
    }

    /** Stores the box size and wraps the current text to width w on the current separator. */
    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        setLines(wrap(this.text, this.separator, w));
    }

    private void setLines(String[] lines) {
        this.lines = lines;
        this.lineCount = lines.length;
    }

    /**
     * Splits text on sep and wraps each piece to lines no wider than width pixels in
     * CanvasHelper.font (width <= 0: no wrapping). A break goes after the last space that fits;
     * text with no space there (Chinese) breaks before the first character that does not fit.
     * Empty pieces stay as empty lines, except a trailing one; a trailing '\r' is dropped.
     */
    public static String[] wrap(String text, char sep, int width) {
        Vector out = new Vector();
        if (text != null && text.length() > 0) {
            Font font = CanvasHelper.font != null ? CanvasHelper.font : Font.getDefaultFont();
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf(sep, start);
                if (end < 0) {
                    end = text.length();
                }
                // A separator at the very end of the text gives no extra empty line.
                if (start == text.length() && start > 0) {
                    break;
                }
                String piece = text.substring(start, end);
                if (piece.length() > 0 && piece.charAt(piece.length() - 1) == '\r') {
                    piece = piece.substring(0, piece.length() - 1);
                }
                wrapPiece(piece, font, width, out);
                start = end + 1;
            }
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static void wrapPiece(String piece, Font font, int width, Vector out) {
        if (width <= 0 || font.stringWidth(piece) <= width) {
            out.addElement(piece);
            return;
        }
        int lineStart = 0;
        int length = piece.length();
        while (lineStart < length) {
            int lineWidth = 0;
            int lastSpace = -1;
            int i = lineStart;
            for (; i < length; i++) {
                char c = piece.charAt(i);
                int w = font.charWidth(c);
                if (lineWidth + w > width && i > lineStart) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = i;
                }
                lineWidth += w;
            }
            if (i >= length) {
                out.addElement(piece.substring(lineStart));
                break;
            }
            if (lastSpace > lineStart) {
                // Breaks at the space; the space itself is dropped.
                out.addElement(piece.substring(lineStart, lastSpace));
                lineStart = lastSpace + 1;
            } else {
                out.addElement(piece.substring(lineStart, i));
                lineStart = i;
            }
        }
    }

    /** Splits text at each occurrence of sep; trailing empty pieces are dropped ("" gives none). */
    public static String[] split(String text, String sep) {
        Vector out = new Vector();
        if (text != null && sep != null && sep.length() > 0) {
            int start = 0;
            int end;
            while ((end = text.indexOf(sep, start)) >= 0) {
                out.addElement(text.substring(start, end));
                start = end + sep.length();
            }
            out.addElement(text.substring(start));
        } else if (text != null) {
            out.addElement(text);
        }
        while (out.size() > 0 && ((String) out.lastElement()).length() == 0) {
            out.removeElementAt(out.size() - 1);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
