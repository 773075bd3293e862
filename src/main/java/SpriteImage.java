/*
 * Loads an image from a resource and draws it whole, as a clipped sub-rectangle, mirrored, or
 * rotated with Nokia DirectGraphics, or copies one frame into a new image. Sprite sheets are read
 * as vertical strips, where startY or index picks the frame. For example, drawClipped(g, 71, 128,
 * 32, 32, 0, 64) draws the sheet at (71, 64) and clips to 71..103, 128..160, showing sheet rows 64
 * to 95. The clipped draws reset the clip to the full 176 x 208 screen afterwards, so any clip the
 * caller set is lost.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteImage {
    Image image;
    InputStream stream = null;
    InputStreamReader reader = null;

    /**
     * If reading or decoding fails, the exception is swallowed and the previous image is returned,
     * which is null on a fresh object; the draw methods skip a null image.
     */
    Image loadImage(String filename) {
        byte[] imageData;
        int value;
        try {
            stream = getClass().getResourceAsStream(filename);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // the first byte of the resource is not part of the image data
            stream.read();
               while ((value = stream.read()) != -1) {
                   out.write(value);
                }
            stream.close();
            imageData = out.toByteArray();
            out.close();
            image = Image.createImage(imageData, 0, imageData.length);
            stream=null;
        } catch (Exception ex) {
        }
        return image;
    }

    void drawImage(Graphics g, int x, int y, int attributes) {
        if (image != null) {
            g.drawImage(image, x, y, attributes);
        }
    }

    void drawClipped(Graphics g, int x, int y, int width, int height, int startX, int startY) {
        if (image != null) {
            int x1 = x - startX;
            int y1 = y - startY;
            g.setClip(x, y, width, height);
            g.drawImage(image, x1, y1, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Only 90, 180 and 270 draw; any other angle draws nothing.
     */
    void drawRotated(Graphics g, int x, int y, int angle) {
        if (image != null) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            switch (angle) {
                case 90:
                    dg.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_90);
                    break;
                case 180:
                    dg.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_180);
                    break;
                case 270:
                    dg.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP, DirectGraphics.ROTATE_270);
                    break;
                default:
                    break;
            }
        }
    }

    void drawClippedDirect(Graphics g, int x, int y, int width, int height, int startX, int startY) {
        if (image != null) {
            int x1 = x - startX;
            int y1 = y - startY;
            g.setClip(x, y, width, height);
            DirectUtils.getDirectGraphics(g).drawImage(image, x1, y1, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
        }
        g.setClip(0, 0, 176, 208);
    }

    Image createFrame(int width, int height, int index) {
        // The new frame is filled with ARGB 0, and the sheet is shifted up by height*index, so
        // index 2 at height 32 copies rows 64 to 95.
        Image image1 = DirectUtils.createImage(width, height, 0);
        Graphics g = image1.getGraphics();
        g.drawImage(image, 0, -height * index, Graphics.LEFT | Graphics.TOP);
        return image1;
    }
}
