/* Stand-in for the app's bundled libffmpeg, which nativeCore.Core loads before libanimationish.
 * It has no code of its own: the pom links it with -Wl,--no-as-needed against Debian's
 * libavformat, libavcodec, libavutil and libswscale, so loading it loads those libraries
 * (FFmpeg 5.1), which the video exporter (src/main/cpp/export_avi.cpp) calls. */
