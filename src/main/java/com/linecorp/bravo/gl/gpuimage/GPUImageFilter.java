/*
 * Compiles a vertex and fragment shader pair into one program at init. Each draw feeds two-float
 * position and texture-coordinate buffers, binds the input texture to unit 0, lets subclasses set
 * uniforms in onDrawArraysPre, and draws a four-vertex triangle strip. init must run with a
 * current GL context before draw does anything. Subclasses read the output size through
 * outputWidth and outputHeight. Static helpers build programs and linear, edge-clamped textures.
 */
package com.linecorp.bravo.gl.gpuimage;

import android.opengl.GLES20;

import com.linecorp.bravo.gl.oasis.GroupFrameBuffer;

import java.nio.FloatBuffer;

/**
 * One GLES 2.0 shader pass over a quad. onDraw renders the input texture into the next texture of
 * the shared group frame buffer and returns that texture, so passes chain; draw renders into
 * whatever frame buffer is bound.
 */
public class GPUImageFilter {
    /**
     * Passes each vertex position and texture coordinate through unchanged.
     */
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    /**
     * Copies each input texel unchanged, so a plain GPUImageFilter is an identity pass.
     */
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String vertexShader;
    private final String fragmentShader;
    protected int glProgId;
    protected int glAttribPosition;
    protected int glUniformTexture;
    protected int glAttribTextureCoordinate;
    protected int outputWidth;
    protected int outputHeight;
    /**
     * Gates draw: nothing is drawn before init or after destroy.
     */
    private boolean initialized;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Final so subclasses extend onInit instead. The flag is set after onInit, so draw stays off
     * if onInit throws.
     */
    public final void init() {
        onInit();
        initialized = true;
    }

    public void onInit() {
        // Locations are looked up by name, so these names must match the shader sources.
        glProgId = loadProgram(vertexShader, fragmentShader);
        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "position");
        glUniformTexture = GLES20.glGetUniformLocation(glProgId, "inputImageTexture");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId, "inputTextureCoordinate");
    }

    public void destroy() {
        initialized = false;
        // The flag is cleared first so later draws are skipped; glProgId still holds the deleted
        // program's id.
        GLES20.glDeleteProgram(glProgId);
    }

    /**
     * Only stores the size. Subclasses read it in onDrawArraysPre, as the 3x3 sampler does for its
     * texel step.
     */
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GroupFrameBuffer frameBuffer = GroupFrameBuffer.getDefaultGroupFrameBuffer();
        // bind switches to the other texture of the pair and returns it, so this texture is what
        // the next pass should receive as textureId.
        int outputTexture = frameBuffer.bind();
        draw(textureId, cubeBuffer, textureBuffer);
        // Rebinding frame buffer 0 sends later drawing back to the default target.
        frameBuffer.unbind();
        return outputTexture;
    }

    protected void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!initialized) {
            return;
        }
        GLES20.glUseProgram(glProgId);
        // glVertexAttribPointer with a Buffer reads from its current position, so a buffer left
        // advanced would shift every vertex.
        cubeBuffer.position(0);
        // Two floats per vertex, tightly packed: four vertices take eight floats, as in the
        // TextureRotationUtil tables.
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(getTextureTarget(), textureId);
        // Sampler 0 matches the GL_TEXTURE0 unit activated above.
        GLES20.glUniform1i(glUniformTexture, 0);
        // Runs after the program is in use and the texture is bound, so subclass uniforms go to
        // this program.
        onDrawArraysPre();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        // Unbinds the input so the next pass starts from a clean unit, even if it uses another
        // texture target.
        GLES20.glBindTexture(getTextureTarget(), 0);
    }

    protected int getTextureTarget() {
        // The camera input filter overrides this with the external texture target.
        return GLES20.GL_TEXTURE_2D;
    }

    /** Sets the pass's own uniforms and textures before the quad is drawn. */
    protected void onDrawArraysPre() {
    }

    public static int loadProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** An empty 2D texture of the given size, linear and clamped. */
    public static int createTexture(int width, int height) {
        // createTexture(target) leaves the new texture bound, so this upload goes to it. Null data
        // only allocates storage: 720x1280 RGBA takes 3,686,400 bytes.
        int texture = createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        return texture;
    }

    /** A new texture bound to target (2D or the camera's external one), linear and clamped. */
    public static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // GL_LINEAR for minification needs no mipmaps, and clamp-to-edge wrapping lets GLES 2.0
        // sample non-power-of-two sizes.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The texture is returned still bound to target.
        return textures[0];
    }
}
