import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite of one sprite set (a unit's kind). The tables of every set come from /a.bin:
 * GameCanvas.loadData leaves the file in resourceData, and the first Sprite (or load) that needs
 * a set reads all sets not yet held; releaseSet drops one set until it is needed again.
 */
public class Sprite
{
    /** Per set: animation, then the frame numbers it plays. */
    public static byte[][][] animFrames;
    /** Per set and frame: the anchor, subtracted from the position, and the size. */
    public static byte[][] frameOffsetX;
    public static byte[][] frameOffsetY;
    public static short[][] frameWidth;
    public static short[][] frameHeight;
    /** Per set, frame and part: the part's offset in the frame and its image (a region). */
    public static byte[][][] partX;
    public static byte[][][] partY;
    public static byte[][][] partImage;
    /** Per set: the size of each part image. */
    public static short[][] imageWidth;
    public static short[][] imageHeight;
    /** Per set: where each part image lies on its sheet. */
    public static short[][] regionX;
    public static short[][] regionY;
    public static short[][] regionW;
    public static short[][] regionH;
    // Per set: the image index drawn from while a sprite's image is -1.
    private static byte[] sheets;

    /** World position; drawing subtracts GameCanvas.drawOffsetX/Y. */
    public int x;
    public int y;
    public int animation;
    public int frame;
    public int layer;
    public int depth;
    public boolean looping;
    public boolean mirrored;
    public boolean changed;
    public boolean visible;
    public short tile;
    public int drawFlags;
    public byte startedAnimation;
    /** Updates each frame stays for. */
    public int frameCount;
    /** Image index of the sheet (a unit's image); -1 uses the set's own sheet. */
    public byte image;
    private int set;
    private int tick;

    public Sprite(int kind)
    {
        set = kind;
        image = -1;
        visible = true;
        changed = true;
        frameCount = 1;
        load(kind);
    }

    /** Makes sure the tables of set s are held. */
    public static void load(int s)
    {
        if (animFrames == null || s >= 0 && s < animFrames.length && animFrames[s] == null)
        {
            readSets();
        }
    }

    // Reads every set not held from /a.bin: resourceData while loadData has it, else the file.
    private static void readSets()
    {
        byte[] d = GameCanvas.resourceData;
        int[] table = GameCanvas.resourceTable;
        if (d == null || table == null)
        {
            d = GameCanvas.loadResource("/a.bin");
            table = null;
        }
        if (d == null)
        {
            return;
        }
        int n = u16(d, 0);
        if (animFrames == null)
        {
            animFrames = new byte[n][][];
            frameOffsetX = new byte[n][];
            frameOffsetY = new byte[n][];
            frameWidth = new short[n][];
            frameHeight = new short[n][];
            partX = new byte[n][][];
            partY = new byte[n][][];
            partImage = new byte[n][][];
            imageWidth = new short[n][];
            imageHeight = new short[n][];
            regionX = new short[n][];
            regionY = new short[n][];
            regionW = new short[n][];
            regionH = new short[n][];
            sheets = new byte[n];
        }
        for (int s = 0; s < n && s < animFrames.length; s++)
        {
            if (animFrames[s] == null)
            {
                readSet(d, s, table != null ? table[s] : s32(d, 2 + 4 * s));
            }
        }
    }

    private static void readSet(byte[] d, int s, int p)
    {
        sheets[s] = d[p++];
        int count = d[p++] & 255;
        regionX[s] = new short[count];
        regionY[s] = new short[count];
        regionW[s] = new short[count];
        regionH[s] = new short[count];
        for (int i = 0; i < count; i++, p += 8)
        {
            regionX[s][i] = (short) u16(d, p);
            regionY[s][i] = (short) u16(d, p + 2);
            regionW[s][i] = (short) u16(d, p + 4);
            regionH[s][i] = (short) u16(d, p + 6);
        }
        imageWidth[s] = regionW[s];
        imageHeight[s] = regionH[s];
        count = d[p++] & 255;
        frameOffsetX[s] = new byte[count];
        frameOffsetY[s] = new byte[count];
        frameWidth[s] = new short[count];
        frameHeight[s] = new short[count];
        partX[s] = new byte[count][];
        partY[s] = new byte[count][];
        partImage[s] = new byte[count][];
        for (int f = 0; f < count; f++)
        {
            frameOffsetX[s][f] = d[p];
            frameOffsetY[s][f] = d[p + 1];
            frameWidth[s][f] = (short) u16(d, p + 2);
            frameHeight[s][f] = (short) u16(d, p + 4);
            int parts = d[p + 6] & 255;
            p += 7;
            partX[s][f] = new byte[parts];
            partY[s][f] = new byte[parts];
            partImage[s][f] = new byte[parts];
            for (int i = 0; i < parts; i++, p += 3)
            {
                partX[s][f][i] = d[p];
                partY[s][f][i] = d[p + 1];
                partImage[s][f][i] = d[p + 2];
            }
        }
        count = d[p++] & 255;
        byte[][] anims = new byte[count][];
        for (int a = 0; a < count; a++)
        {
            anims[a] = new byte[d[p++] & 255];
            System.arraycopy(d, p, anims[a], 0, anims[a].length);
            p += anims[a].length;
        }
        animFrames[s] = anims;
    }

    private static int u16(byte[] d, int p)
    {
        return (d[p] & 255) | (d[p + 1] & 255) << 8;
    }

    private static int s32(byte[] d, int p)
    {
        return u16(d, p) | u16(d, p + 2) << 16;
    }

    /** Drops the tables of set s; they are read again when the set is next used. */
    public static void releaseSet(int s)
    {
        if (animFrames != null && s >= 0 && s < animFrames.length)
        {
            animFrames[s] = null;
            frameOffsetX[s] = frameOffsetY[s] = null;
            frameWidth[s] = frameHeight[s] = null;
            partX[s] = partY[s] = partImage[s] = null;
            imageWidth[s] = imageHeight[s] = null;
            regionX[s] = regionY[s] = regionW[s] = regionH[s] = null;
        }
    }

    /** Frees image idx; GameCanvas.loadImage brings it back. */
    public static void clearImage(int idx)
    {
        GameCanvas.images[idx] = null;
    }

    /** Switches to set s and starts its animation 0. */
    public void switchSet(int s)
    {
        set = s;
        setFrame(0, 0);
    }

    public void setFrame(int anim, int f)
    {
        animation = anim;
        frame = f;
        tick = 0;
        startedAnimation = (byte) anim;
        changed = true;
    }

    // The frame numbers of the current animation, or null.
    private byte[] frames()
    {
        load(set);
        if (animFrames == null || set < 0 || set >= animFrames.length || animFrames[set] == null
                || animation < 0 || animation >= animFrames[set].length)
        {
            return null;
        }
        return animFrames[set][animation];
    }

    /** Advances one update: the frame moves on after frameCount updates; the end wraps only when looping. */
    public void update()
    {
        depth = y;
        byte[] list = frames();
        int delay = frameCount < 1 ? 1 : frameCount;
        if (list == null)
        {
            return;
        }
        if (tick < delay)
        {
            tick++;
        }
        // A non-looping animation stays on its last frame with tick == delay: finished.
        if (tick < delay || frame + 1 >= list.length && !looping)
        {
            return;
        }
        frame = frame + 1 < list.length ? frame + 1 : 0;
        tick = 0;
        changed = true;
    }

    /** True once a non-looping animation has shown its last frame for its time. */
    public boolean isFinished()
    {
        byte[] list = frames();
        return !looping && (list == null || frame >= list.length - 1 && tick >= (frameCount < 1 ? 1 : frameCount));
    }

    /**
     * Draws the current frame at the position minus GameCanvas.drawOffsetX/Y. flags is a MIDP
     * transform of 0..3 (2 mirrors, 1 flips); mirrored adds a mirror. Parts are flipped about the
     * anchor.
     */
    public void draw(Graphics g, int flags)
    {
        byte[] list;
        if (!visible || (list = frames()) == null || list.length == 0)
        {
            return;
        }
        int f = list[frame < 0 ? 0 : (frame < list.length ? frame : list.length - 1)];
        boolean flipX = ((flags & 2) != 0) ^ mirrored;
        boolean flipY = (flags & 1) != 0;
        int transform = (flipX ? 2 : 0) | (flipY ? 1 : 0);
        int sx = x - GameCanvas.drawOffsetX;
        int sy = y - GameCanvas.drawOffsetY;
        int ox = frameOffsetX[set][f] & 255;
        int oy = frameOffsetY[set][f] & 255;
        int idx = image >= 0 ? image : sheets[set];
        // Sheets 6 and 7 are cut into imageSets[0] and [1] by buildImages.
        Image[] cut = idx == 6 ? GameCanvas.imageSets[0] : (idx == 7 ? GameCanvas.imageSets[1] : null);
        for (int i = 0; i < partImage[set][f].length; i++)
        {
            int r = partImage[set][f][i];
            int px = partX[set][f][i] & 255;
            int py = partY[set][f][i] & 255;
            Image img = cut != null && r < cut.length ? cut[r] : null;
            int rx = 0;
            int ry = 0;
            int w;
            int h;
            if (img != null)
            {
                w = img.getWidth();
                h = img.getHeight();
            }
            else
            {
                img = sheet(idx);
                if (img == null)
                {
                    return;
                }
                rx = regionX[set][r];
                ry = regionY[set][r];
                // Keep the region inside the sheet: drawRegion throws for one outside it.
                w = Math.min(regionW[set][r], img.getWidth() - rx);
                h = Math.min(regionH[set][r], img.getHeight() - ry);
                if (w <= 0 || h <= 0)
                {
                    continue;
                }
            }
            int dx = flipX ? sx + ox - px - w : sx - ox + px;
            int dy = flipY ? sy + oy - py - h : sy - oy + py;
            g.drawRegion(img, rx, ry, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Sheet idx, loaded when missing; the set's own sheet when idx cannot be loaded.
    private Image sheet(int idx)
    {
        if (idx < 0 || idx >= GameCanvas.images.length)
        {
            idx = sheets[set];
        }
        GameCanvas.loadImage(idx);
        if (GameCanvas.images[idx] == null && idx != sheets[set])
        {
            idx = sheets[set];
            GameCanvas.loadImage(idx);
        }
        return GameCanvas.images[idx];
    }
}
