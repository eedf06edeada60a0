/* Stand-in for the ffmpeg encoder library that FFmpegHandler loads; it holds no code. */
