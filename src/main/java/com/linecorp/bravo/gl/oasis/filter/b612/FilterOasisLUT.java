/*
 * Recolours each pixel through a look-up image: the fragment shader finds the two tiles nearest
 * the pixel's blue, samples both at the pixel's red and green spot, and blends them by blue's
 * fraction, keeping the input alpha. onInit decodes the resource into a second texture,
 * onDrawArraysPre binds it to texture unit 1, and destroy frees it.
 */
package com.linecorp.bravo.gl.oasis.filter.b612;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.linecorp.bravo.gl.gpuimage.GPUImageFilter;

/**
 * Colour look-up filter. The LUT image is a 64x64 grid of 4x4 tiles of 16x16: the tile number is
 * blue, x in a tile is red and y is green. Resource id 0 passes colours through.
 */
public class FilterOasisLUT extends GPUImageFilter {
    /**
     * Worked example: blue 0.5 gives 7.5, so tiles 7 at (3, 1) and 8 at (0, 2), mixed half and
     * half. inTile keeps red and green half a texel inside the 0.25-wide tile, so samples never
     * bleed into a neighbour.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D lookupTexture;\n"
            + "void main() {\n"
            + "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    highp float blue = color.b * 15.0;\n"
            + "    highp vec2 quad1 = vec2(mod(floor(blue), 4.0), floor(floor(blue) / 4.0));\n"
            + "    highp vec2 quad2 = vec2(mod(ceil(blue), 4.0), floor(ceil(blue) / 4.0));\n"
            + "    highp vec2 inTile = 0.5 / 64.0 + (0.25 - 1.0 / 64.0) * color.rg;\n"
            + "    highp vec4 color1 = texture2D(lookupTexture, quad1 * 0.25 + inTile);\n"
            + "    highp vec4 color2 = texture2D(lookupTexture, quad2 * 0.25 + inTile);\n"
            + "    gl_FragColor = vec4(mix(color1, color2, fract(blue)).rgb, color.a);\n"
            + "}";

    private final Context context;
    private final int lutResId;
    /**
     * Zero means no texture was created, which is always the case with resource id 0.
     */
    private int lookupTexture;
    private int uniformLookupTexture;

    public FilterOasisLUT(Context context, int lutResId) {
        // With id 0 the shader has no lookupTexture uniform, and onInit skips the LUT setup.
        super(NO_FILTER_VERTEX_SHADER, lutResId == 0 ? NO_FILTER_FRAGMENT_SHADER : FRAGMENT_SHADER);
        this.context = context;
        this.lutResId = lutResId;
    }

    @Override
    public void onInit() {
        super.onInit();
        if (lutResId != 0) {
            uniformLookupTexture = GLES20.glGetUniformLocation(glProgId, "lookupTexture");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This stops the decoder from scaling the image to screen density, which would move
            // the tile grid.
            options.inScaled = false;
            Bitmap lut = BitmapFactory.decodeResource(context.getResources(), lutResId, options);
            lookupTexture = createTexture(GLES20.GL_TEXTURE_2D);
            // This uploads into whichever texture is bound to GL_TEXTURE_2D, and GL keeps its own
            // copy, so the bitmap can be recycled next.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, lut, 0);
            lut.recycle();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (lookupTexture != 0) {
            GLES20.glDeleteTextures(1, new int[] { lookupTexture }, 0);
            // Resetting the id makes a second destroy, or a draw after destroy, skip the freed
            // texture.
            lookupTexture = 0;
        }
    }

    @Override
    protected void onDrawArraysPre() {
        if (lookupTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture);
            GLES20.glUniform1i(uniformLookupTexture, 1);
            // Switching back to unit 0 keeps later binds on the default unit from replacing the
            // LUT on unit 1.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
}
