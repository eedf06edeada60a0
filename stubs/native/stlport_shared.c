/* Stand-in for an ffmpeg JNI dependency that FFmpegHandler loads first; it holds no code. */
