// native-lib: the JNI side of com.miratia.peam.framework.utils.OpenCVUtils.
// Every long argument is a cv::Mat* (Mat.getNativeObjAddr()); image Mats are RGBA CV_8UC4 from
// Utils.bitmapToMat. Each function returns false on invalid input, and Java then skips the
// write-back. An exception escaping into the JVM would abort it, so every body catches everything.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cstdint>
#include <vector>

namespace {

bool isRgba(const cv::Mat &m) { return !m.empty() && m.type() == CV_8UC4; }

// Non-empty and fully inside m (written so that huge values cannot overflow).
bool insideOf(const cv::Mat &m, const cv::Rect &r) {
    return r.x >= 0 && r.y >= 0 && r.width > 0 && r.height > 0
           && r.width <= m.cols - r.x && r.height <= m.rows - r.y;
}

void setRegion(JNIEnv *env, jintArray region, const cv::Rect &r) {
    if (region == nullptr || env->GetArrayLength(region) < 4) return;
    const jint values[4] = {r.x, r.y, r.width, r.height};
    env->SetIntArrayRegion(region, 0, 4, values);
}

// dst = src(rect) with its alpha scaled by channel `channel` of weights (all RGBA, rect-sized).
// weights may be dst itself: it is read before dst is written.
bool copyWeighted(const cv::Mat &src, const cv::Rect &rect, const cv::Mat &weights, int channel, cv::Mat &dst) {
    if (!isRgba(src) || !isRgba(weights) || !isRgba(dst) || !insideOf(src, rect)
        || weights.size() != rect.size() || dst.size() != rect.size()) {
        return false;
    }
    std::vector<cv::Mat> rgba;
    cv::split(src(rect), rgba);
    cv::Mat weight;
    cv::extractChannel(weights, weight, channel);
    cv::multiply(rgba[3], weight, rgba[3], 1.0 / 255);
    cv::merge(rgba, dst);  // same size and type, so dst keeps its buffer
    return true;
}

}  // namespace

extern "C" {

// Restores original pixels (origMat) into srcMat wherever the accumulated fill mask is non-zero.
JNIEXPORT jboolean JNICALL Java_com_miratia_peam_framework_utils_OpenCVUtils_nativeCopyToMask(
        JNIEnv *, jclass, jlong srcAddr, jlong origAddr, jlong maskAddr,
        jint left, jint top, jint width, jint height) {
    try {
        cv::Mat &src = *reinterpret_cast<cv::Mat *>(srcAddr);
        const cv::Mat &orig = *reinterpret_cast<cv::Mat *>(origAddr);
        const cv::Mat &mask = *reinterpret_cast<cv::Mat *>(maskAddr);
        const cv::Rect roi(left, top, width, height);
        if (!isRgba(src) || !isRgba(orig) || mask.empty() || mask.type() != CV_8UC1
            || orig.size() != src.size() || mask.size() != src.size() || !insideOf(src, roi)) {
            return JNI_FALSE;
        }
        cv::Mat dst = src(roi);
        orig(roi).copyTo(dst, mask(roi));
        return JNI_TRUE;
    } catch (...) {
        return JNI_FALSE;
    }
}

// Magic erase (colour 0) or paint bucket (ARGB colour) from the seed; hands back the filled
// region's mask (CV_8UC1, 0 = filled, 255 elsewhere) and its rectangle {x, y, width, height}.
JNIEXPORT jboolean JNICALL Java_com_miratia_peam_framework_utils_OpenCVUtils_nativeFloodFill(
        JNIEnv *env, jclass, jlong srcAddr, jlong maskAddr, jint seedX, jint seedY,
        jint argbColour, jint tolerance, jintArray retRegion) {
    try {
        cv::Mat &src = *reinterpret_cast<cv::Mat *>(srcAddr);
        cv::Mat &maskOut = *reinterpret_cast<cv::Mat *>(maskAddr);
        if (!isRgba(src) || seedX < 0 || seedY < 0 || seedX >= src.cols || seedY >= src.rows) {
            return JNI_FALSE;
        }
        const bool seedTransparent = src.at<cv::Vec4b>(seedY, seedX)[3] == 0;
        if (seedTransparent && argbColour == 0) return JNI_FALSE;  // erasing would change nothing

        cv::Mat rgb;
        cv::cvtColor(src, rgb, cv::COLOR_RGBA2RGB);
        cv::Mat mask = cv::Mat::zeros(src.rows + 2, src.cols + 2, CV_8UC1);
        cv::Mat inner = mask(cv::Rect(1, 1, src.cols, src.rows));
        if (!seedTransparent) {  // unpremultiplied transparent pixels read as black: keep the fill out
            cv::Mat alpha;
            cv::extractChannel(src, alpha, 3);
            inner.setTo(1, alpha == 0);
        }
        const double tol = std::clamp(static_cast<int>(tolerance), 0, 255);
        cv::Rect rect;
        cv::floodFill(rgb, mask, cv::Point(seedX, seedY), cv::Scalar(), &rect,
                      cv::Scalar::all(tol), cv::Scalar::all(tol),
                      4 | cv::FLOODFILL_MASK_ONLY | (255 << 8));
        const cv::Mat filled = inner == 255;
        if (rect.empty() || cv::countNonZero(filled) == 0) return JNI_FALSE;

        const uint32_t c = static_cast<uint32_t>(argbColour);
        src.setTo(cv::Scalar((c >> 16) & 255, (c >> 8) & 255, c & 255, c >> 24), filled);
        cv::Mat regionMask;  // freshly allocated, so the Mat Java keeps owns its data
        cv::bitwise_not(filled(rect), regionMask);
        maskOut = regionMask;
        setRegion(env, retRegion, rect);
        return JNI_TRUE;
    } catch (...) {
        return JNI_FALSE;
    }
}

// Crop: dstMat (the drawn path mask) becomes src(rect) with alpha scaled by the mask's red channel.
JNIEXPORT jboolean JNICALL Java_com_miratia_peam_framework_utils_OpenCVUtils_nativeCopy(
        JNIEnv *env, jclass, jlong srcAddr, jlong dstAddr,
        jint left, jint top, jint width, jint height, jintArray retRegion) {
    try {
        const cv::Mat &src = *reinterpret_cast<cv::Mat *>(srcAddr);
        cv::Mat &dst = *reinterpret_cast<cv::Mat *>(dstAddr);
        const cv::Rect rect(left, top, width, height);
        if (!copyWeighted(src, rect, dst, 0, dst)) return JNI_FALSE;  // dst is mask and output
        setRegion(env, retRegion, rect);
        return JNI_TRUE;
    } catch (...) {
        return JNI_FALSE;
    }
}

// Clone stamp: newMat = src(rect) with alpha scaled by the brush patch's (brushMat's) alpha.
JNIEXPORT jboolean JNICALL Java_com_miratia_peam_framework_utils_OpenCVUtils_nativeStamp(
        JNIEnv *, jclass, jlong srcAddr, jlong newAddr, jlong brushAddr,
        jint left, jint top, jint width, jint height) {
    try {
        const cv::Mat &src = *reinterpret_cast<cv::Mat *>(srcAddr);
        cv::Mat &dst = *reinterpret_cast<cv::Mat *>(newAddr);
        const cv::Mat &brush = *reinterpret_cast<cv::Mat *>(brushAddr);
        return copyWeighted(src, cv::Rect(left, top, width, height), brush, 3, dst) ? JNI_TRUE : JNI_FALSE;
    } catch (...) {
        return JNI_FALSE;
    }
}

}  // extern "C"
