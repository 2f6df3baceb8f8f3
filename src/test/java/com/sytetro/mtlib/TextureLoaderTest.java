/*
 * Checks how TextureLoader builds textures from a file path, a byte array, a sub-rectangle, text,
 * digit strings and the debug font, and how their stored sizes change once DeviceInfo is given a
 * renderer that needs resized textures. setUp writes one 30 by 20 PNG to the file that #S#/tex.png
 * resolves to, so both tests load the same image. tearDown turns the resize switch back off
 * through reflection, because the second test leaves it on and the field is static, so it would
 * carry into later tests.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

@RunWith(HostRunner.class)
public class TextureLoaderTest {

    private byte[] png;

    @Before
    public void setUp() throws Exception {
        Launch.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty 30x20 ARGB bitmap; PNG is lossless and ignores the quality value. The bytes are
        // kept in png for the byte-array loader as well as written to disk.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        try (FileOutputStream file = new FileOutputStream(ResourceRouter.getPath("#S#/tex.png"))) {
            file.write(png);
        }
    }

    @After
    public void tearDown() {
        // setVariousSwitchFromRenderer sets _isResizeTexture. Without this reset, a test that runs
        // after the resizing test would get power-of-two stored sizes.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "_isResizeTexture", false);
    }

    @Test
    public void texturesFromPathBytesRectTextNumbersAndTheDebugFont() {
        Texture t = TextureLoader.loadTexture("#S#/tex.png", 1.0f);
        assertEquals(30, t.width);
        // With resizing off, the stored size matches the image, so 20 is kept even though it is
        // not a power of two.
        assertEquals(20, t.texHeight);
        assertEquals(30, TextureLoader.loadTextureFromByteArray(png).texWidth);
        // The last two arguments become the texture's width and height, 10 and 8, taken from (5,
        // 5) in the image.
        Texture r = TextureLoader.loadTextureWithRect("#S#/tex.png", 5, 5, 10, 8);
        assertEquals(10, r.width);
        assertEquals(8, r.height);

        Texture text = TextureLoader.createTextTexture("abc", 20, 0);
        assertTrue(text.width > 1);
        assertTrue(TextureLoader.createTextTexture("", 20, 0).width > 1); // five spaces
        Texture num = TextureLoader.createTextNumTexture("123", 20, 0);
        // Digits get fixed cells: each one takes the width of "0" plus one pixel, so "123" is
        // exactly three such cells wide.
        assertEquals(3 * (FontUtils.getStringSize("0", 20) + 1), num.width);

        Texture font = TextureLoader.createDebugFont(12);
        // One bit set means texWidth and texHeight are powers of two. width divides into 16
        // half-size cells across (width >> 4), and height into 6 down.
        assertEquals(Integer.bitCount(font.texWidth), 1);
        assertEquals(Integer.bitCount(font.texHeight), 1);
        assertEquals(font.width >> 4, font.halfFontSizeWidth);
        assertEquals(font.height, font.halfFontSizeHeight * 6);
    }

    @Test
    public void onAResizingRendererOnlyNonPowerOfTwoSizesAreRoundedUp() {
        // A renderer name with no special case, given right after Adreno 205, leaves resizing off
        // and isAnySizeOfTexture at 1.
        DeviceInfo.setVariousSwitchFromRenderer("Adreno 205");
        DeviceInfo.setVariousSwitchFromRenderer("Stand-in Renderer");
        assertFalse(DeviceInfo.isResizeTexture());
        assertEquals(1, DeviceInfo.isAnySizeOfTexture());
        DeviceInfo.setVariousSwitchFromRenderer("PowerVR SGX 540");
        assertTrue(DeviceInfo.isResizeTexture());
        assertEquals(0, DeviceInfo.isAnySizeOfTexture());

        // 30x20 rounds up to 32x32: width stays the image's 30, while texWidth and texHeight
        // become the next power of two on each side.
        Texture t = TextureLoader.loadTexture("#S#/tex.png", 1.0f);
        assertEquals(30, t.width);
        assertEquals(32, t.texWidth);
        assertEquals(32, t.texHeight);

        // Both sides are already powers of two, so neither changes and the texture is not made
        // square.
        Texture square = TextureLoader.loadTexture(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888), 1.0f);
        assertEquals(64, square.texWidth);
        assertEquals(32, square.texHeight);

        Texture text = TextureLoader.createTextTexture("abc", 20, 0);
        assertEquals(1, Integer.bitCount(text.texWidth));
        assertEquals(1, Integer.bitCount(text.texHeight));
    }
}
