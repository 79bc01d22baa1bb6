// Makes the placeholder art, font and music of src/main/resources: flat-colour rectangles of the
// sizes the game reads, a bitmap font drawn from DejaVu Sans, and a silent bar of MIDI.
// Run from the project's root: java tools/MakeResources.java
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

public class MakeResources {
    static final String DIR = "src/main/resources";
    static final int KEY = 0xFFFF00FF; // a sprite cell's top-left pixel, made transparent by readSprite

    /**
     * The plain images are written into the 240 folder, which mkdirs creates together with DIR
     * itself, so the later writes to DIR's root also have a folder to land in.
     */
    public static void main(String[] args) throws Exception {
        new File(DIR + "/240").mkdirs();
        write("/240/l", rect(200, 100, 0xFF3C78C8));
        write("/240/a", rect(200, 60, 0xFFF0C83C));
        write("/240/o", rect(160, 40, 0xFF78B43C));
        write("/240/m", rect(240, 320, 0xFFC8E6FA));
        write("/240/load", rect(139, 17, 0xFF503214));
        write("/240/face", rect(40, 48, 0xFFE6A078));
        // An 8×8 image holds only the top-left quarter of the 16×16 ovals. This leaves a rounded
        // corner with a one-pixel dark rim around a light fill.
        BufferedImage curve = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = curve.createGraphics();
        g.setColor(new Color(0x6B3A10));
        g.fillOval(0, 0, 16, 16);
        g.setColor(new Color(0xFFF4D0));
        g.fillOval(1, 1, 14, 14);
        write("/curve.png", curve);

        int[] creature = { 0xFF808080, 0xFF3CB43C, 0xFF50C850, 0xFF64DC64, 0xFF78F078, 0xFF96FF96,
                0xFFDC3C3C, 0xFF3C3CDC };
        // The 13 entries are a 240×320 background, bars of 12×216 and 108×12, an outlined 72×72
        // tile, eight 36×36 squares inset by 4 pixels, and one inset by 12.
        byte[][] set = new byte[13][];
        set[0] = png(rect(240, 320, 0xFFB4DC8C));
        set[1] = png(rect(12, 216, 0xFF8C643C));
        set[2] = png(rect(108, 12, 0xFF8C643C));
        BufferedImage tile = rect(72, 72, 0xFFA0C878);
        // drawRect covers width+1 pixels, so 71 keeps the outline inside the 72-pixel tile.
        tile.createGraphics().drawRect(0, 0, 71, 71);
        set[3] = png(tile);
        for (int i = 0; i < 8; i++) set[4 + i] = png(inset(36, 36, 4, creature[i]));
        set[12] = png(inset(36, 36, 12, 0xFFFFFF00));
        table("/240/1", set);

        byte[][] sprites = new byte[35][];
        // Slots without art stay as zero-length entries, so table still writes all 35 lengths.
        // Only slots 0, 1, 6, 7–9 and 31–34 are filled.
        for (int i = 0; i < 35; i++) sprites[i] = new byte[0];
        sprites[0] = sprite(24, 40, new int[] { 0xFF8040C0, 0xFF9050D0 }, 300, new int[][] { { 0, 1 }, { 0, 1 }, { 1, 0 } });
        sprites[1] = sprite(10, 10, new int[] { 0xFFE03020, 0xFFFF6040 }, 200, new int[][] { { 0, 1 } });
        sprites[6] = sprite(24, 30, new int[] { 0xFF2040A0, 0xFF4060C0 }, 200, new int[][] { { 0, 1 }, { 0, 1 } });
        int[][] cartColours = { { 0xFFC06020, 0xFFD07030, 0xFFE08040 }, { 0xFF2080C0, 0xFF3090D0, 0xFF40A0E0 }, { 0xFF20A060, 0xFF30B070, 0xFF40C080 } };
        for (int i = 0; i < 3; i++) sprites[7 + i] = sprite(60, 30, cartColours[i], 200, new int[][] { { 0, 1 }, { 1, 2 }, { 0 }, { 0, 1, 2 } });
        sprites[31] = sprite(30, 30, new int[] { 0xFFFFD700, 0xFFFFB000 }, 500, new int[][] { { 0, 1 } });
        sprites[32] = sprite(16, 12, new int[] { 0xFF202020, 0xFF505050 }, 100, new int[][] { { 0, 1 } });
        sprites[33] = sprite(36, 36, new int[] { 0xFFFF8000, 0xFFFFB040, 0xFFFFE080 }, 100, new int[][] { { 0, 1, 2 } });
        sprites[34] = sprite(20, 20, new int[] { 0xFFFF0000, 0xFFFFFFFF }, 150, new int[][] { { 0, 1 } });
        table("/240/sp1", sprites);

        font();
        music();
    }

    static BufferedImage rect(int w, int h, int argb) {
        return inset(w, h, 0, argb);
    }

    static BufferedImage inset(int w, int h, int margin, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(argb, true));
        // The margin is cut from each side. For example, inset(36, 36, 4, c) fills a 28×28 square
        // at (4, 4), and a margin of 12 leaves 12×12.
        g.fillRect(margin, margin, w - 2 * margin, h - 2 * margin);
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void write(String name, BufferedImage image) throws IOException {
        writeBytes(name, png(image));
    }

    static void writeBytes(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(DIR + name)) { out.write(data); }
    }

    /** GameCanvas.loadImageSet and loadSprites: a count, each entry's length, then the entries. */
    static void table(String name, byte[][] entries) throws IOException {
        // Values are big-endian ints. With 13 entries the header takes 4 + 13×4 = 56 bytes, and
        // each entry's offset is 56 plus the lengths before it.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.length);
        for (byte[] entry : entries) out.writeInt(entry.length);
        for (byte[] entry : entries) out.write(entry);
        writeBytes(name, bytes.toByteArray());
    }

    /** GameCanvas.readSprite: one sheet of cells in the given colours, and its sequences. */
    static byte[] sprite(int w, int h, int[] colours, int delay, int[][] sequences) throws IOException {
        // Cells lie side by side, one per colour. A cart with three colours gives a 180×30 sheet.
        BufferedImage sheet = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i], true));
            g.fillRect(i * w, 0, w, h);
            // The key pixel is set after the cell is filled, since the fill would otherwise paint
            // over it.
            sheet.setRGB(i * w, 0, KEY);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(w);
        out.writeShort(h);
        // writeByte keeps only the low 8 bits, so a sequence count or cell index above 255 would
        // wrap.
        out.writeByte(sequences.length);
        // Every sequence gets the same delay. For sprite 0 this is three ints of 300, followed by
        // the sequences {0,1}, {0,1} and {1,0}.
        for (int[] sequence : sequences) out.writeInt(delay);
        for (int[] sequence : sequences) {
            out.writeByte(sequence.length);
            for (int cell : sequence) out.writeByte(cell);
        }
        byte[] data = png(sheet);
        out.writeInt(data.length);
        out.write(data);
        return bytes.toByteArray();
    }

    /** TextRenderer.loadFont, face 0: pages of glyphs cut from one strip each. */
    static void font() throws IOException {
        String ascii = "", cyrillic = "";
        for (char c = ' '; c <= '~'; c++) ascii += c;
        // The ASCII page has 95 characters from space to tilde. А to я gives 64, and Ё is appended
        // after them, making 65. The third page has 5 characters. Each count fits its length byte.
        for (char c = 'А'; c <= 'я'; c++) cyrillic += c;
        String[] pages = { ascii, cyrillic + "Ё", "ё«»—№" };
        // Each range string matches its page. The first gives the page's two end characters, the
        // second gives the ends followed by the appended Ё, and the third lists its five
        // characters.
        String[] ranges = { " ~", "АяЁ", "ё«»—№" };
        Font awtFont = new Font("DejaVu Sans", Font.PLAIN, 11);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = probe.getFontMetrics(awtFont);
        int height = metrics.getAscent() + metrics.getDescent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(height);
        out.writeByte(pages.length);
        byte[][] images = new byte[pages.length][];
        for (int p = 0; p < pages.length; p++) {
            String page = pages[p];
            out.writeByte(page.length());
            int total = 0;
            for (int i = 0; i < page.length(); i++) {
                // A space is given a fixed width of 4 pixels. The same rule is repeated when
                // drawing, so the widths written here match where each glyph lands in the strip.
                int w = page.charAt(i) == ' ' ? 4 : metrics.charWidth(page.charAt(i));
                out.writeByte(w);
                total += w;
            }
            BufferedImage strip = new BufferedImage(total, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = strip.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(awtFont);
            g.setColor(new Color(0x202020));
            int x = 0;
            for (int i = 0; i < page.length(); i++) {
                // Drawing on a baseline at the ascent puts the top of every glyph at row 0 of the
                // strip.
                g.drawString(String.valueOf(page.charAt(i)), x, metrics.getAscent());
                x += page.charAt(i) == ' ' ? 4 : metrics.charWidth(page.charAt(i));
            }
            images[p] = png(strip);
        }
        // writeUTF puts a two-byte length before each string. One zero byte per page follows, then
        // the strip lengths and the strips.
        for (String range : ranges) out.writeUTF(range);
        for (String page : pages) out.writeByte(0);
        for (byte[] image : images) out.writeInt(image.length);
        for (byte[] image : images) out.write(image);
        writeBytes("/fontB", bytes.toByteArray());
    }

    /** A MIDI file of one silent bar: a tempo, a four-beat rest, the end of the track. */
    static void music() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The track starts with a tempo meta event whose value is 0x07A120, which is 500000 µs per
        // quarter note. The delta 0x8F 0x00 is a variable-length quantity: 15×128 = 1920 ticks,
        // which is four quarters at 480 ticks each. The end-of-track event follows.
        byte[] track = { 0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, (byte) 0x8F, 0, (byte) 0xFF, 0x2F, 0 };
        out.writeBytes("MThd");
        // The header holds format 0, one track and 480 ticks per quarter note.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        writeBytes("/music.mid", bytes.toByteArray());
    }
}
