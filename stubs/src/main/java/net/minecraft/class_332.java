// Stand-in for Minecraft's DrawContext (class_332): paints fills and shadowed text into a
// java.awt image, alpha-blended, and keeps every text drawn with its position.
package net.minecraft;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class class_332 {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final List<DrawnText> texts = new ArrayList<>();

    public class_332(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        // Text is drawn in a 10-point monospaced system font, not the game's glyph textures, so
        // the pixels differ from the game's even though class_327 measures 6 px per character.
        graphics.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
    }

    public int method_51421() {
        return image.getWidth();
    }

    public int method_51443() {
        return image.getHeight();
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** A colour with no alpha bits is drawn opaque, as the game does. Returns the end x. */
    public int method_25303(class_327 font, String text, int x, int y, int color) {
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        texts.add(new DrawnText(text, x, y, argb));
        graphics.setColor(new Color((argb >>> 2 & 0x3F3F3F) | (argb & 0xFF000000), true));
        graphics.drawString(text, x + 1, y + 9);
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 8);
        return x + font.method_1727(text) + 1;
    }

    public BufferedImage image() {
        return image;
    }

    public List<DrawnText> texts() {
        return texts;
    }

    public void writePng(Path path) throws IOException {
        Files.createDirectories(path.toAbsolutePath().getParent());
        ImageIO.write(image, "png", path.toFile());
    }

    public record DrawnText(String text, int x, int y, int color) {
    }
}
