package scratch;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.linecorp.bravo.ffmpeg.FFmpegHandler;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FfmpegScratchTest {
    @Test
    public void gif() throws Exception {
        FFmpegHandler h = new FFmpegHandler();
        for (int c : new int[] {Color.RED, Color.BLUE, Color.GREEN}) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(c);
            h.addMemoryBitmap(b, 64, 48);
        }
        File out = new File("target/scratch.gif");
        h.ffmpegMain(new String[] {"", "-c:v", "rawvideo", "-f", "rawvideo", "-pix_fmt", "bgr32", "-s", "64x48", "-r", "10", "-i", "mem",
                "-vf", "scale=320:-1:sws_dither=a_dither", "-r", "10", "-pix_fmt", "pal8", "-y", "-f", "gif", out.getAbsolutePath()});
        h.clearMemoryBitmap();
        ImageInputStream in = ImageIO.createImageInputStream(out);
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(in);
        assertEquals(3, r.getNumImages(true));
        System.out.println("RGB " + Integer.toHexString(r.read(0).getRGB(5, 5)) + " " + r.read(0).getWidth());
    }
}
