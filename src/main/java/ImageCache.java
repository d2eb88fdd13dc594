/*
 * A single static image slot, reached without any instance.
 */
import javax.microedition.lcdui.Image;

/**
 * Images kept outside the sprite sheets. GameCanvas releases them on the splash screen and when a
 * level is unloaded.
 */
public final class ImageCache {
    public static Image[] images = new Image[1];
}
