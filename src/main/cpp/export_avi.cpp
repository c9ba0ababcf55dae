// PFM_ExportAvi: the video exporter behind ExportOggJNI's PFM_ExportAvi functions. Each call to
// processOneFrame renders the next panel of the open project (pfRenderPanel) and encodes it as
// one frame of an MPEG-4 Part 2 video in an AVI file, with Debian's FFmpeg 5.1 libraries.
#include <jni.h>
#include <string>
#include <vector>

extern "C" {
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>
}

#include "core.h"

namespace {

class PFM_ExportAvi {
public:
    PFM_ExportAvi(int fps, int width, int height, const float* m)
        // The encoder wants even sizes.
        : mFps(fps), mWidth(width & ~1), mHeight(height & ~1), mMvp(m, m + 16) {}

    ~PFM_ExportAvi() { close(); }

    bool startExport(const char* filename) {
        mPanels = pfPanelCount();
        mDone = 0;
        if (avformat_alloc_output_context2(&mFormat, nullptr, "avi", filename) < 0) return false;
        const AVCodec* codec = avcodec_find_encoder(AV_CODEC_ID_MPEG4);
        mCodec = avcodec_alloc_context3(codec);
        mCodec->width = mWidth;
        mCodec->height = mHeight;
        mCodec->pix_fmt = AV_PIX_FMT_YUV420P;
        mCodec->time_base = AVRational{1, mFps};
        mCodec->framerate = AVRational{mFps, 1};
        mCodec->gop_size = 12;
        // Constant quality (as ffmpeg's -q:v 3): drawings stay sharp at any frame rate.
        mCodec->flags |= AV_CODEC_FLAG_QSCALE;
        mCodec->global_quality = FF_QP2LAMBDA * 3;
        if (mFormat->oformat->flags & AVFMT_GLOBALHEADER) mCodec->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
        if (avcodec_open2(mCodec, codec, nullptr) < 0) return false;

        mStream = avformat_new_stream(mFormat, nullptr);
        avcodec_parameters_from_context(mStream->codecpar, mCodec);
        mStream->time_base = mCodec->time_base;
        if (avio_open(&mFormat->pb, filename, AVIO_FLAG_WRITE) < 0) return false;
        if (avformat_write_header(mFormat, nullptr) < 0) return false;

        mFrame = av_frame_alloc();
        mFrame->format = AV_PIX_FMT_YUV420P;
        mFrame->width = mWidth;
        mFrame->height = mHeight;
        av_frame_get_buffer(mFrame, 0);
        mPacket = av_packet_alloc();
        mScale = sws_getContext(mWidth, mHeight, AV_PIX_FMT_RGBA, mWidth, mHeight,
                                AV_PIX_FMT_YUV420P, SWS_BILINEAR, nullptr, nullptr, nullptr);
        mRgba.resize((size_t)mWidth * mHeight * 4);
        mOpen = true;
        return true;
    }

    // Encodes the next panel; false once every panel is done (or nothing is open).
    bool processOneFrame() {
        if (!mOpen || mDone >= mPanels) return false;
        pfRenderPanel(mDone, mWidth, mHeight, mMvp.data(), mRgba.data());
        // The buffer is what glReadPixels returns; the export matrix negates y, so its row 0 is
        // already the top of the picture, as the picture export uses it.
        const uint8_t* src[1] = {mRgba.data()};
        const int srcStride[1] = {mWidth * 4};
        av_frame_make_writable(mFrame);
        sws_scale(mScale, src, srcStride, 0, mHeight, mFrame->data, mFrame->linesize);
        mFrame->pts = mDone;
        mFrame->quality = mCodec->global_quality;
        encode(mFrame);
        mDone++;
        return true;
    }

    int percentageAccomplished() const { return mPanels > 0 ? mDone * 100 / mPanels : 100; }

    // Flushes the encoder and writes the AVI index.
    void finishExport() {
        if (!mOpen) return;
        encode(nullptr);
        av_write_trailer(mFormat);
        close();
    }

    // Stops without finishing the file; the caller deletes it.
    void cancelExport() { close(); }

private:
    // Sends a frame (nullptr: end of stream) and writes the packets that come out.
    void encode(AVFrame* frame) {
        avcodec_send_frame(mCodec, frame);
        while (avcodec_receive_packet(mCodec, mPacket) == 0) {
            av_packet_rescale_ts(mPacket, mCodec->time_base, mStream->time_base);
            mPacket->stream_index = mStream->index;
            av_interleaved_write_frame(mFormat, mPacket);
        }
    }

    void close() {
        mOpen = false;
        sws_freeContext(mScale);
        mScale = nullptr;
        av_packet_free(&mPacket);
        av_frame_free(&mFrame);
        avcodec_free_context(&mCodec);
        if (mFormat) {
            if (mFormat->pb) avio_closep(&mFormat->pb);
            avformat_free_context(mFormat);
            mFormat = nullptr;
        }
    }

    int mFps, mWidth, mHeight;
    std::vector<float> mMvp;
    std::vector<unsigned char> mRgba;
    int mPanels = 0, mDone = 0;
    bool mOpen = false;
    AVFormatContext* mFormat = nullptr;
    AVCodecContext* mCodec = nullptr;
    AVStream* mStream = nullptr;
    AVFrame* mFrame = nullptr;
    AVPacket* mPacket = nullptr;
    SwsContext* mScale = nullptr;
};

PFM_ExportAvi* self(jlong ptr) { return reinterpret_cast<PFM_ExportAvi*>(ptr); }

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_galbeto_animation_nativeCore_ExportOggJNI_new_1PFM_1ExportAvi_1_1SWIG_10(
        JNIEnv* env, jclass, jlong fps, jlong width, jlong height, jfloatArray m) {
    jfloat* mvp = env->GetFloatArrayElements(m, nullptr);
    PFM_ExportAvi* e = new PFM_ExportAvi((int)fps, (int)width, (int)height, mvp);
    env->ReleaseFloatArrayElements(m, mvp, JNI_ABORT);
    return reinterpret_cast<jlong>(e);
}

JNIEXPORT void JNICALL Java_galbeto_animation_nativeCore_ExportOggJNI_delete_1PFM_1ExportAvi(
        JNIEnv*, jclass, jlong ptr) {
    delete self(ptr);
}

JNIEXPORT jboolean JNICALL Java_galbeto_animation_nativeCore_ExportOggJNI_PFM_1ExportAvi_1startExport(
        JNIEnv* env, jclass, jlong ptr, jobject, jstring filename) {
    const char* name = env->GetStringUTFChars(filename, nullptr);
    bool ok = self(ptr)->startExport(name);
    env->ReleaseStringUTFChars(filename, name);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_galbeto_animation_nativeCore_ExportOggJNI_PFM_1ExportAvi_1processOneFrame(
        JNIEnv*, jclass, jlong ptr, jobject) {
    return self(ptr)->processOneFrame();
}

JNIEXPORT void JNICALL Java_galbeto_animation_nativeCore_ExportOggJNI_PFM_1ExportAvi_1cancelExport(
        JNIEnv*, jclass, jlong ptr, jobject) {
    self(ptr)->cancelExport();
}

JNIEXPORT void JNICALL Java_galbeto_animation_nativeCore_ExportOggJNI_PFM_1ExportAvi_1finishExport(
        JNIEnv*, jclass, jlong ptr, jobject) {
    self(ptr)->finishExport();
}

JNIEXPORT jint JNICALL Java_galbeto_animation_nativeCore_ExportOggJNI_PFM_1ExportAvi_1percentageAccomplished(
        JNIEnv*, jclass, jlong ptr, jobject) {
    return self(ptr)->percentageAccomplished();
}

}  // extern "C"
