// JNI side of org.opencv.xcam.cmt.CMT: one global object tracker (OpenCV CSRT)
// and a panorama stitcher (cv::Stitcher), both handed to OpenCV 4.
#include <jni.h>

#include <mutex>
#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/stitching.hpp>
#include <opencv2/tracking.hpp>

namespace {

std::mutex g_lock;
cv::Ptr<cv::Tracker> g_tracker;
cv::Rect g_box;           // last known box
bool g_started = false;   // OpenCMT has been called
bool g_found = false;     // object found in the last image
double g_initStd = 0.0;   // grey-level spread of the box when tracking started
cv::Mat g_templ;          // grey patch of the box when tracking started, to find the object again

// Gray Mat for the texture check, BGR Mat for the tracker.
bool toGrayAndBgr(jlong addr, cv::Mat &gray, cv::Mat &bgr) {
    if (addr == 0) return false;
    const cv::Mat &in = *reinterpret_cast<cv::Mat *>(addr);
    if (in.empty() || in.depth() != CV_8U) return false;
    switch (in.channels()) {
        case 1: gray = in; cv::cvtColor(in, bgr, cv::COLOR_GRAY2BGR); break;
        case 3: bgr = in; cv::cvtColor(in, gray, cv::COLOR_BGR2GRAY); break;
        case 4: cv::cvtColor(in, bgr, cv::COLOR_BGRA2BGR); cv::cvtColor(in, gray, cv::COLOR_BGRA2GRAY); break;
        default: return false;
    }
    return true;
}

double spread(const cv::Mat &gray, const cv::Rect &box) {
    cv::Rect r = box & cv::Rect(0, 0, gray.cols, gray.rows);
    if (r.area() <= 0) return 0.0;
    cv::Scalar mean, dev;
    cv::meanStdDev(gray(r), mean, dev);
    return dev[0];
}

// A box that has lost nearly all of the texture it started with no longer holds the object.
bool looksEmpty(const cv::Mat &gray, const cv::Rect &box) {
    double s = spread(gray, box);
    return s < 2.0 || s < 0.2 * g_initStd;
}

// CSRT does not recover by itself once it has reported a loss: look for the starting patch
// in the whole image and restart the tracker there when it matches well.
bool findAgain(const cv::Mat &gray, const cv::Mat &bgr) {
    if (g_templ.empty() || g_templ.cols > gray.cols || g_templ.rows > gray.rows) return false;
    cv::Mat score;
    cv::matchTemplate(gray, g_templ, score, cv::TM_CCOEFF_NORMED);
    double best;
    cv::Point at;
    cv::minMaxLoc(score, nullptr, &best, nullptr, &at);
    if (!(best >= 0.7)) return false;
    cv::Rect box(at, g_templ.size());
    if (looksEmpty(gray, box)) return false;
    g_tracker = cv::TrackerCSRT::create();
    g_tracker->init(bgr, box);
    g_box = box;
    return true;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_org_opencv_xcam_cmt_CMT_OpenCMT(JNIEnv *, jclass, jlong addr,
                                                            jlong x, jlong y, jlong w, jlong h) {
    std::lock_guard<std::mutex> guard(g_lock);
    g_started = true;
    g_found = false;
    g_tracker.release();
    g_templ.release();
    g_box = cv::Rect((int)x, (int)y, (int)w, (int)h);
    try {
        cv::Mat gray, bgr;
        if (!toGrayAndBgr(addr, gray, bgr)) return;
        cv::Rect box = g_box & cv::Rect(0, 0, bgr.cols, bgr.rows);
        if (box.width < 2 || box.height < 2) return;
        g_box = box;
        g_initStd = spread(gray, box);
        g_templ = gray(box).clone();
        g_tracker = cv::TrackerCSRT::create();
        g_tracker->init(bgr, box);
        g_found = true;
    } catch (const cv::Exception &) {
        g_tracker.release();
        g_found = false;
    }
}

JNIEXPORT void JNICALL Java_org_opencv_xcam_cmt_CMT_ProcessCMT(JNIEnv *, jclass, jlong addr) {
    std::lock_guard<std::mutex> guard(g_lock);
    if (!g_tracker) return;
    try {
        cv::Mat gray, bgr;
        if (!toGrayAndBgr(addr, gray, bgr)) {
            g_found = false;
            return;
        }
        if (!g_found) {
            g_found = findAgain(gray, bgr);
            return;
        }
        cv::Rect box;
        bool ok = g_tracker->update(bgr, box);
        if (ok) g_box = box;
        g_found = ok && !looksEmpty(gray, box);
    } catch (const cv::Exception &) {
        g_found = false;
    }
}

JNIEXPORT jintArray JNICALL Java_org_opencv_xcam_cmt_CMT_CMTgetRect(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> guard(g_lock);
    if (!g_started) return nullptr;
    const cv::Rect &b = g_box;
    jint v[9] = {b.x, b.y,                      // top-left
                 b.x + b.width, b.y,            // top-right
                 b.x, b.y + b.height,           // bottom-left
                 b.x + b.width, b.y + b.height, // bottom-right
                 g_found ? 1 : 0};
    jintArray out = env->NewIntArray(9);
    if (out != nullptr) env->SetIntArrayRegion(out, 0, 9, v);
    return out;
}

JNIEXPORT jint JNICALL Java_org_opencv_xcam_cmt_CMT_stitcher(
        JNIEnv *, jclass, jlong out,
        jlong a0, jlong a1, jlong a2, jlong a3, jlong a4, jlong a5,
        jlong a6, jlong a7, jlong a8, jlong a9, jlong a10, jlong a11,
        jlong a12, jlong a13, jlong a14, jlong a15, jlong a16, jlong a17,
        jlong a18, jlong a19, jlong a20, jlong a21, jlong a22, jlong a23) {
    const jlong addrs[24] = {a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11,
                             a12, a13, a14, a15, a16, a17, a18, a19, a20, a21, a22, a23};
    if (out == 0) return -1;
    try {
        // Inputs keep their channel order (the app passes RGB); the result has the same order.
        std::vector<cv::Mat> images;
        for (jlong addr : addrs) {
            if (addr == 0) continue;
            const cv::Mat &m = *reinterpret_cast<cv::Mat *>(addr);
            if (m.empty() || m.depth() != CV_8U) continue;
            cv::Mat img;
            if (m.channels() == 1) cv::cvtColor(m, img, cv::COLOR_GRAY2BGR);
            else if (m.channels() == 4) cv::cvtColor(m, img, cv::COLOR_BGRA2BGR);
            else if (m.channels() == 3) img = m;
            else continue;
            images.push_back(img);
        }
        if (images.size() < 2) return -1;
        cv::Mat pano;
        cv::Ptr<cv::Stitcher> s = cv::Stitcher::create(cv::Stitcher::PANORAMA);
        if (s->stitch(images, pano) != cv::Stitcher::OK || pano.empty()) return -1;
        pano.copyTo(*reinterpret_cast<cv::Mat *>(out));
        return 0;
    } catch (const cv::Exception &) {
        return -1;
    } catch (const std::exception &) {
        return -1;
    }
}

}  // extern "C"
