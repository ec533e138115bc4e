package Quake;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the 2D images.
 */
final class ImageLoader {

    /** Returns the image at path; a failed load is printed and gives null. */
    public Image load(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            System.out.println("Failed to load image " + path + " " + ex);
        }
        return null;
    }
}
