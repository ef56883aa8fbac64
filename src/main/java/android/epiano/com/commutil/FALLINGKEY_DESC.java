package android.epiano.com.commutil;

/**
 * How a scheme image is shown. rotate is the spin factor: the key image turns 12 degrees per
 * animation frame times rotate, and 0 keeps it still.
 */
public class FALLINGKEY_DESC {
    int rotate = 0;
}
