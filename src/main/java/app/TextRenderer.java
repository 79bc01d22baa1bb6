/*
 * Draws text with the device's default font (id 100) or with bitmap faces, where id 101 and up use
 * face index id - 101. loadFont reads face 0 from /fontB: line height, page count, each page's
 * glyph widths turned into running offsets, character ranges, y offsets, image sizes and image
 * data. findGlyph maps a character to a glyph index and sets the shared currentPage as it does so.
 * For that reason callers read the offsets and the page under mutex straight after the call.
 * wrapText splits text into lines, and drawGlyphs draws each glyph by clipping its page image to
 * that glyph's slice.
 */
package app;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {

    /**
     * The device default font, used only for font id 100.
     */
    private static Font font = Font.getDefaultFont();
    private static Image[][] glyphImages;
    private static int[][][] glyphOffsets;
    private static int[][] glyphY;
    private static String[][] glyphRanges;
    /**
     * Page of the glyph found last by findGlyph; getGlyphOffsets and drawGlyphs read it.
     */
    private static int currentPage = 0;
    /**
     * Held around each findGlyph call and its offset reads, so another thread cannot change
     * currentPage between them.
     */
    private static Object mutex = new Object();
    private static int[] lineHeights;
    /**
     * wrapText cuts words that are too wide into pieces of maxWidth / charWidth characters.
     */
    private static int charWidth = 6;

    public static void loadFont() {
        try {
            // The font loads only once; later calls do nothing.
            if (glyphImages == null) {

                int page;

                TextRenderer.lineHeights = new int[3];
                TextRenderer.glyphY = new int[3][];
                TextRenderer.glyphImages = new Image[3][];
                TextRenderer.glyphOffsets = new int[3][][];
                TextRenderer.glyphRanges = new String[3][];

                int glyphCount, pageCount;
                int[] sizes;
                DataInputStream stream = new DataInputStream(Midlet.instance.getClass()
                        .getResourceAsStream("/fontB"));

                try {
                    TextRenderer.lineHeights[0] = stream.readByte();

                    pageCount = stream.readByte();
                    TextRenderer.glyphImages[0] = new Image[pageCount];
                    TextRenderer.glyphOffsets[0] = new int[pageCount][];
                    TextRenderer.glyphRanges[0] = new String[pageCount];
                    TextRenderer.glyphY[0] = new int[pageCount];

                    for (page = 0; page < pageCount; page++) {
                        glyphCount = stream.readByte();
                        TextRenderer.glyphOffsets[0][page] = new int[glyphCount + 1];
                        // Widths go into slots 1 to n and are then summed in place, so slot i is
                        // where glyph i starts and slot i+1 minus slot i is its width. E.g. widths
                        // 3, 5, 4 become 0, 3, 8, 12.
                        for (int i = 1; i <= glyphCount; i++) {
                            TextRenderer.glyphOffsets[0][page][i] = stream.readByte();
                        }
                        for (int i = 1; i <= glyphCount; i++) {
                            TextRenderer.glyphOffsets[0][page][i] =
                                TextRenderer.glyphOffsets[0][page][i - 1] +
                                TextRenderer.glyphOffsets[0][page][i];
                        }
                    }

                    for (page = 0; page < pageCount; page++) {
                        TextRenderer.glyphRanges[0][page] = stream.readUTF();
                    }

                    for (page = 0; page < pageCount; page++) {
                        TextRenderer.glyphY[0][page] = stream.readByte();
                    }

                    sizes = new int[pageCount];

                    for(page = 0; page < pageCount; page++) {
                        sizes[page] = stream.readInt();
                    }
                    
                    for (page = 0; page < pageCount; page++) {
                        TextRenderer.glyphImages[0][page] = TextRenderer.readImage(stream, sizes[page]);
                    }
                } catch (Exception exception) { } finally {
                    stream.close();
                }

                System.gc();
            }

        } catch (Exception exception) { }
    }

    private static Image readImage(DataInputStream stream, int size) {
        byte[] data = new byte[size];
        try {
            stream.readFully(data);
        } catch (Exception ex) { }
        // Data of 10 bytes or less gives a null image for that page.
        if (size > 10) {
            return Image.createImage(data, 0, size);
        }
        return null;
    }

    public static int getLineHeight(int fontId) {
        if (fontId == 100) {
            return TextRenderer.font.getHeight();
        }
        // Font 101 uses lineHeights[0].
        return TextRenderer.lineHeights[fontId - 100 - 1];
    }

    private static int measureWidth(final String text, int fontId) {
        int width;
        if (fontId == 100) {
            width = TextRenderer.font.stringWidth(text);
        } else {
            int face = fontId - 100 - 1;
            width = 0;
            int missingCount = 0;
            for (int i = 0; i < text.length(); ++i) {
                synchronized (TextRenderer.mutex) {
                    int glyph;
                    if ((glyph = findGlyph(text.charAt(i), face)) == -1) {
                        ++missingCount;
                    } else {
                        try {
                            width += getGlyphOffsets(face)[glyph + 1] - getGlyphOffsets(face)[glyph];
                        } catch (Exception ex) { }
                    }
                }
            }
            // Each character with no glyph counts as 4 pixels, and 1 pixel is added between
            // characters; e.g. "ab" with widths 3 and 5 measures 9. Empty text measures -1.
            width = width + (missingCount << 2) + (text.length() - 1);
        }
        return width;
    }

    public static int drawLines(final Graphics graphics, final String[] lines, final int x, final int y, final int anchor, final int fontId) {
        for (int i = 0; i < lines.length; ++i) {
            // Line i is drawn i line heights below y; the method always returns 0.
            drawGlyphs(graphics, lines[i], x, y + i * getLineHeight(fontId), anchor, fontId);
        }
        return 0;
    }

    public static int drawWrapped(final Graphics graphics, final String text, final int x, final int y, final int maxWidth, final int anchor, final int fontId) {
        // Text that fits in maxWidth is drawn as one line without wrapping.
        if (measureWidth(text, fontId) <= maxWidth) {
            drawGlyphs(graphics, text, x, y, anchor, fontId);
        } else {
            drawLines(graphics, wrapText(text, maxWidth, fontId), x, y, anchor, fontId);
        }
        return 0;
    }

    public static String[] wrapText(String text, final int maxWidth, int fontId) {
        // E.g. maxWidth 214 gives pieces of 35 characters.
        int chunkLength = maxWidth / TextRenderer.charWidth;
        text = text.trim();
        final Vector tokens = new Vector();
        int tokenStart = 0;
        for (int i = 0; i < text.length(); ++i) {
            // Words are split at spaces. A '\r' ends a token after the character that follows it,
            // so a "\r\n" pair stays at the end of its word.
            if (text.charAt(i) == ' ') {
                tokens.addElement(text.substring(tokenStart, i));
                tokenStart = i + 1;
            }
            if (text.charAt(i) == '\r') {
                tokens.addElement(text.substring(tokenStart, i + 2));
                tokenStart = i + 2;
            }
        }
        tokens.addElement(text.substring(tokenStart, text.length()));
        final String[] words = new String[tokens.size()];
        tokens.copyInto(words);
        final Vector lines = new Vector();
        String line = words[0];
        int lineWidth = measureWidth(line, fontId);
        int startIndex = 0;
        // A single word that fits becomes the only line.
        if (words.length == 1 && lineWidth <= maxWidth) {
            lines.addElement(words[0]);
        }
        // A first word wider than maxWidth is cut into chunkLength pieces, or cut earlier at a
        // "\r\n" inside the chunk. The loop stops once the rest fits.
        while (lineWidth > maxWidth) {
            final String chunk;
            if ((chunk = words[0].substring(startIndex, startIndex + chunkLength)).indexOf("\r\n") != -1) {
                lines.addElement(words[0].substring(startIndex, words[0].indexOf("\r\n", startIndex)));
                line = words[0].substring(words[0].indexOf("\r\n", startIndex));
                startIndex += line.indexOf("\r\n");
            } else {
                lines.addElement(chunk);
                line = words[0].substring(startIndex + chunkLength);
                startIndex += chunkLength;
            }
            lineWidth = measureWidth(line, fontId);
            if (words.length == 1 && lineWidth <= maxWidth) {
                lines.addElement(line);
            }
        }
            for (int i = 1; i < words.length; ++i) {
                // A word that would push the line past maxWidth, or that holds "\r\n", ends the
                // current line and starts a new one. If that word is itself too wide, it is cut
                // into chunkLength pieces.
                if (lineWidth + measureWidth(words[i], fontId) + 1 > maxWidth || words[i].indexOf("\r\n") >= 0) {
                    lines.addElement(line);
                    lineWidth = measureWidth(line = words[i], fontId);
                    int offset = 0;
                    while (lineWidth > maxWidth) {
                        lines.addElement(words[i].substring(offset, offset + chunkLength));
                        line = words[i].substring(offset + chunkLength);
                        offset += chunkLength;
                        lineWidth = measureWidth(line, fontId);
                    }
                } else {
                    line = line + " " + words[i];
                    lineWidth = measureWidth(line, fontId);
                }
                // The line holding the last word is added once the last word is placed.
                if (i == words.length - 1) {
                    lines.addElement(line);
                }
            }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor) {
        drawGlyphs(graphics, text, x, y, anchor, 101);
    }

    private static void drawGlyphs(final Graphics graphics, final String text, int x, int y, int anchor, final int fontId) {
        if (fontId == 100) {
            // Anchor 3 (HCENTER|VCENTER) becomes 17 (HCENTER|TOP), because MIDP drawString does
            // not accept VCENTER.
            if (anchor == 3) {
                anchor = 17;
            }
            final int color = graphics.getColor();
            // Text is drawn in white, and then the caller's colour is set back.
            graphics.setColor(0xFFFFFF);
            graphics.drawString(text, x, y, anchor);
            graphics.setColor(color);
            return;
        }
        int face = fontId - 100 - 1;
        int lineHeight = TextRenderer.lineHeights[face];
        // The caller's clip is saved because each glyph changes the clip; it is restored at the
        // end.
        int clipHeight = graphics.getClipHeight();
        int clipWidth = graphics.getClipWidth();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        // Anchor 3 centres the text on (x, y), and 24 (RIGHT|TOP) right-aligns it. Any other
        // anchor draws from the top-left.
        if (anchor == 3) {
            x -= measureWidth(text, fontId) / 2;
            y -= lineHeight / 2;
        }
        if (anchor == 24) {
            x -= measureWidth(text, fontId);
        }
        final int startX = x;
        for (int i = 0; i < text.length(); ++i) {
            try {
                int glyphStart;
                int glyphEnd;
                int glyph;
                int page;
                synchronized (TextRenderer.mutex) {
                    glyphStart = 0;
                    glyphEnd = 0;
                    if ((glyph = findGlyph(text.charAt(i), face)) != -1) {
                        glyphEnd = getGlyphOffsets(face)[glyph + 1];
                        glyphStart = getGlyphOffsets(face)[glyph];
                    } else if (text.charAt(i) == '\r') {
                        i++;
                        drawText(graphics, text.substring(i), startX, y + TextRenderer.getLineHeight(fontId), anchor);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        return;
                    }
                    // The page is read inside the lock, since findGlyph has just set it for this
                    // character.
                    page = TextRenderer.currentPage;
                }
                int glyphX = x;
                int glyphTop = y + glyphY[face][page];
                int glyphWidth = glyphEnd - glyphStart;
                int glyphHeight = lineHeight;
                boolean onScreen = true;
                // The glyph's clip rectangle is limited to the 240x320 screen. A glyph wholly to
                // the right or below is not drawn, but x still moves on by its width.
                if (glyphX < 0) {
                    glyphX = 0;
                }
                if (glyphTop < 0) {
                    glyphTop = 0;
                }
                if (glyphX + glyphWidth > 240) {
                    if (glyphX < 240) {
                        glyphWidth = 240 - glyphX;
                    } else {
                        onScreen = false;
                    }
                }
                if (glyphTop + glyphHeight > 320) {
                    if (glyphTop < 320) {
                        glyphHeight = 320 - glyphTop;
                    } else {
                        onScreen = false;
                    }
                }
                if (text.charAt(i) != ' ' && glyph != -1) {
                    graphics.setClip(glyphX, glyphTop, glyphWidth, glyphHeight);
                    if (onScreen) {
                        // The whole page image is shifted left by glyphStart, so only this glyph's
                        // slice falls inside the clip. Anchor 20 is TOP|LEFT.
                        graphics.drawImage(glyphImages[face][page],
                                x - glyphStart, y + glyphY[face][page],
                                20);
                    }
                    x += glyphEnd - glyphStart;
                    continue;
                }
                // A space always moves x on 4 pixels, even if the face has a glyph for it. Other
                // characters with no glyph move x on by nothing.
                if (text.charAt(i) == ' ') {
                    x += 4;
                }
            } catch (Exception ex) { }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static int[] getGlyphOffsets(final int face) {
        // Offsets of the page that the last findGlyph call chose.
        return glyphOffsets[face][TextRenderer.currentPage];
    }

    private static int findGlyph(final char c, final int face) {
        // Pages are searched in order and the first match wins. A two-character range string is an
        // inclusive range; e.g. "AZ" maps 'C' to glyph 2. A three-character string adds a third
        // character, which maps to the page's last glyph. Any other string lists its characters,
        // and the index in that string is the glyph. With no match the result is -1 and
        // currentPage is left as it was.
        for (int i = 0; i < glyphOffsets[face].length; ++i) {
            if (TextRenderer.glyphRanges[face][i].length() == 2) {
                if (TextRenderer.glyphRanges[face][i].charAt(0) <= c && c <= TextRenderer.glyphRanges[face][i].charAt(1)) {
                    TextRenderer.currentPage = i;
                    return c - TextRenderer.glyphRanges[face][i].charAt(0);
                }
            } else if (TextRenderer.glyphRanges[face][i].length() == 3) {
                if (TextRenderer.glyphRanges[face][i].charAt(0) <= c && c <= TextRenderer.glyphRanges[face][i].charAt(1)) {
                    TextRenderer.currentPage = i;
                    return c - TextRenderer.glyphRanges[face][i].charAt(0);
                }
                if (TextRenderer.glyphRanges[face][i].charAt(2) == c) {
                    TextRenderer.currentPage = i;
                    return TextRenderer.glyphOffsets[face][i].length - 2;
                }
            } else if (TextRenderer.glyphRanges[face][i].indexOf(c) != -1) {
                TextRenderer.currentPage = i;
                return TextRenderer.glyphRanges[face][i].indexOf(c);
            }
        }
        return -1;
    }

}
