/*
 * Every process_* method copies the source pixels into an ARGB int array with pixels(), changes
 * that array, and writes it back through put(), which uses dst's own width and height, so dst is
 * expected to match the source size. blur() serves both smoothing and sharpening, and caricature()
 * serves all three caricature entry points.
 */
package com.nhn.android.common.image.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the native face-filter library (StickerFilter). Each process_* does one simple
 * pixel operation in Java: box-blur smoothing, unsharp sharpening, black-and-white sketch,
 * posterised caricature with an edge outline, average skin colour, and a tinted fill of a
 * template that keeps its alpha.
 */
public class StickerFilter {

    public static class sticker_region {
        public int x, y, width, height;
    }

    public static class sticker_color {
        public int r, g, b, r1, g1, b1, r2, g2, b2;

        public int getR() { return r; }
        public int getG() { return g; }
        public int getB() { return b; }
        public int getR1() { return r1; }
        public int getG1() { return g1; }
        public int getB1() { return b1; }
        public int getR2() { return r2; }
        public int getG2() { return g2; }
        public int getB2() { return b2; }
        public void setR(int v) { r = v; }
        public void setG(int v) { g = v; }
        public void setB(int v) { b = v; }
        public void setR1(int v) { r1 = v; }
        public void setG1(int v) { g1 = v; }
        public void setB1(int v) { b1 = v; }
        public void setR2(int v) { r2 = v; }
        public void setG2(int v) { g2 = v; }
        public void setB2(int v) { b2 = v; }
    }

    public static class sticker_skin_color_param {
        public sticker_region face;
        public int image_width, image_height, image_channel;
    }

    public static class sticker_manga_param {
        public sticker_region face, lEye, rEye, mouth;
        public int image_width, image_height, image_channel;
        public float manga_arg0, manga_arg1, manga_arg2, manga_arg3;
    }

    public static class sticker_caricuture_param {
        public sticker_region face, lEye, rEye, mouth;
        public int image_width, image_height, image_channel;
        public int blemish_power, white_power, eye_l_power, eye_r_power, mouth_power;
        public int eye_l_radius, eye_r_radius, mouth_radius;
        public float manga_arg0, manga_arg1, manga_arg2, manga_arg3;
        public int lineR, lineG, lineB;
        public int flow_smooth;
    }

    public static class sticker_filter_param {
        public int image_channel, image_width, image_height, power;
    }

    public static class sticker_color_fill_param {
        public int image_width, image_height, image_channel;
        public int r, g, b, r1, g1, b1, r2, g2, b2;
        public int skinLuminosity;
    }

    public static class sticker_eyes_param {
        public int image_width, image_height, image_channel;
        public sticker_region rEye, lEye;
        public int eye_l_power, eye_l_radius, eye_r_power, eye_r_radius;
    }

    /** Average colour of the opaque pixels in the region as base tone, a shade and a highlight. */
    public void process_extract_skin_color(Bitmap face, sticker_skin_color_param param, sticker_color out) {
        sticker_region rg = param.face;
        int[] px = new int[rg.width * rg.height];
        face.getPixels(px, 0, rg.width, rg.x, rg.y, rg.width, rg.height);
        long r = 0, g = 0, b = 0, n = 0;
        for (int p : px) {
            if (Color.alpha(p) > 0) {
                r += Color.red(p);
                g += Color.green(p);
                b += Color.blue(p);
                n++;
            }
        }
        if (n == 0) {
            return;
        }
        out.r = (int) (r / n);
        out.g = (int) (g / n);
        out.b = (int) (b / n);
        out.r1 = out.r * 4 / 5;
        out.g1 = out.g * 4 / 5;
        out.b1 = out.b * 4 / 5;
        out.r2 = out.r + (255 - out.r) / 3;
        out.g2 = out.g + (255 - out.g) / 3;
        out.b2 = out.b + (255 - out.b) / 3;
    }

    /** Dark, middle and light template pixels take the shade, base and highlight tones. */
    public void process_color_fill(Bitmap template, Bitmap dst, sticker_color_fill_param p) {
        int[] px = pixels(template);
        for (int i = 0; i < px.length; i++) {
            int lum = luminance(px[i]);
            int r = lum < 85 ? p.r1 : lum < 170 ? p.r : p.r2;
            int g = lum < 85 ? p.g1 : lum < 170 ? p.g : p.g2;
            int b = lum < 85 ? p.b1 : lum < 170 ? p.b : p.b2;
            px[i] = Color.argb(Color.alpha(px[i]), clamp(r + p.skinLuminosity), clamp(g + p.skinLuminosity), clamp(b + p.skinLuminosity));
        }
        dst.setPixels(px, 0, template.getWidth(), 0, 0, template.getWidth(), template.getHeight());
    }

    /** 3x3 box blur. */
    public void process_skin_smooth(Bitmap src, Bitmap dst, sticker_filter_param param) {
        put(dst, blur(src));
    }

    /** Unsharp mask: adds power percent of the difference to the blurred image. */
    public void process_sharpen(Bitmap src, Bitmap dst, sticker_filter_param param) {
        int[] px = pixels(src);
        int[] blurred = blur(src);
        for (int i = 0; i < px.length; i++) {
            int p = px[i], q = blurred[i];
            px[i] = Color.argb(Color.alpha(p), sharpen(Color.red(p), Color.red(q), param.power),
                    sharpen(Color.green(p), Color.green(q), param.power), sharpen(Color.blue(p), Color.blue(q), param.power));
        }
        put(dst, px);
    }

    /** Black-and-white sketch: dark pixels become black lines, the rest white paper. */
    public void process_manga(Bitmap src, Bitmap dst, sticker_manga_param param) {
        int[] px = pixels(src);
        for (int i = 0; i < px.length; i++) {
            px[i] = (luminance(px[i]) < 100 ? Color.BLACK : Color.WHITE) & 0x00FFFFFF | (px[i] & 0xFF000000);
        }
        put(dst, px);
    }

    public void process_caricuture(Bitmap src, Bitmap dst, sticker_caricuture_param param) {
        put(dst, caricature(src, param, true));
    }

    public void process_caricuture_without_line(Bitmap src, Bitmap dst, sticker_caricuture_param param) {
        put(dst, caricature(src, param, false));
    }

    public void process_caricuture_mix(Bitmap src, Bitmap dst, Bitmap dstNoLine, sticker_caricuture_param param) {
        put(dst, caricature(src, param, true));
        put(dstNoLine, caricature(src, param, false));
    }

    /** Colours posterised to four levels; with line, strong luminance edges take the line colour. */
    private static int[] caricature(Bitmap src, sticker_caricuture_param param, boolean line) {
        int w = src.getWidth();
        int[] px = pixels(src);
        int[] out = new int[px.length];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            out[i] = Color.argb(Color.alpha(p), Color.red(p) / 64 * 85, Color.green(p) / 64 * 85, Color.blue(p) / 64 * 85);
            boolean edge = i % w + 1 < w && i + w < px.length
                    && Math.max(Math.abs(luminance(p) - luminance(px[i + 1])), Math.abs(luminance(p) - luminance(px[i + w]))) > 48;
            if (line && edge) {
                out[i] = Color.argb(Color.alpha(p), param.lineR, param.lineG, param.lineB);
            }
        }
        return out;
    }

    private static int[] blur(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = pixels(src);
        int[] out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int yy = Math.max(0, y - 1); yy <= Math.min(h - 1, y + 1); yy++) {
                    for (int xx = Math.max(0, x - 1); xx <= Math.min(w - 1, x + 1); xx++) {
                        int p = px[yy * w + xx];
                        a += Color.alpha(p);
                        r += Color.red(p);
                        g += Color.green(p);
                        b += Color.blue(p);
                        n++;
                    }
                }
                out[y * w + x] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
        return out;
    }

    private static int sharpen(int value, int blurred, int power) {
        return clamp(value + (value - blurred) * power / 100);
    }

    private static int luminance(int p) {
        return (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] px = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(px, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return px;
    }

    private static void put(Bitmap dst, int[] px) {
        dst.setPixels(px, 0, dst.getWidth(), 0, 0, dst.getWidth(), dst.getHeight());
    }
}
