// JNI entry points of galbeto.animation.nativeCore that the app reaches (SWIG calling convention:
// instance calls pass the native pointer and its Java wrapper). PFM_Project, PFT_ToolManager,
// PFM_CommandManager and PFM_TemplateManager are singletons: their constructors answer the one
// object (the one instance() answers), and their delete frees nothing.
#include <jni.h>

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <fstream>

#include "model.h"

#define J(ret, name) extern "C" JNIEXPORT ret JNICALL Java_galbeto_animation_nativeCore_##name
#define SELF JNIEnv* env, jclass, jlong, jobject  // an instance call

static std::string str(JNIEnv* env, jstring s) {
  const char* c = env->GetStringUTFChars(s, nullptr);
  std::string out(c);
  env->ReleaseStringUTFChars(s, c);
  return out;
}

static void copyFile(const std::string& from, const std::string& to) {
  std::ifstream in(from, std::ios::binary);
  if (in) std::ofstream(to, std::ios::binary) << in.rdbuf();
}

// Renders a panel for the Java side; answers the bytes written (0 when `len` is too small).
static jlong render(JNIEnv* env, int panel, jlong w, jlong h, const float* mvp, jbyteArray out, jlong len) {
  if (w <= 0 || h <= 0 || len < w * h * 4) return 0;
  std::vector<uint8_t> px(w * h * 4);
  {
    Guard g(gLock);
    renderPanelInto(panel, (int)w, (int)h, mvp, px.data());
  }
  env->SetByteArrayRegion(out, 0, (jsize)px.size(), (const jbyte*)px.data());
  return (jlong)px.size();
}

J(jint, Core_libraryLoaded)(JNIEnv*, jclass) { return 192345; }  // Core.LOADED_CODE

// ---- PFM_Project

J(jlong, ProjectJNI_new_1PFM_1Project)(JNIEnv*, jclass) { return (jlong)&gProject; }
J(void, ProjectJNI_delete_1PFM_1Project)(JNIEnv*, jclass, jlong) {}
J(jlong, ProjectJNI_PFM_1Project_1instance)(JNIEnv*, jclass) { return (jlong)&gProject; }

J(void, ProjectJNI_PFM_1Project_1setApplicationDataDirectory)(JNIEnv* env, jclass, jstring dir) {
  Guard g(gLock);
  gDataDir = str(env, dir);
}

J(void, ProjectJNI_PFM_1Project_1newProject)(SELF, jstring file) {
  Guard g(gLock);
  newProject(str(env, file));
}

J(void, ProjectJNI_PFM_1Project_1loadProject)(SELF, jstring file) {
  Guard g(gLock);
  loadProject(str(env, file));
}

J(void, ProjectJNI_PFM_1Project_1saveProject)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  saveProject(gProject, gProject.path);
}

// The demo is opened as a new project under `file`, which is written at once.
J(void, ProjectJNI_PFM_1Project_1loadDemoProject)(SELF, jstring demo, jstring file) {
  Guard g(gLock);
  loadProject(str(env, demo));
  gProject.path = str(env, file);
  saveProject(gProject, gProject.path);
}

// Rename, copy and delete take the thumbnail PNG along.
J(void, ProjectJNI_PFM_1Project_1renameProject)(SELF, jstring from, jstring to) {
  std::string a = str(env, from), b = str(env, to);
  std::rename(a.c_str(), b.c_str());
  std::rename(thumbnailPath(a).c_str(), thumbnailPath(b).c_str());
}

J(void, ProjectJNI_PFM_1Project_1copyProject)(SELF, jstring from, jstring to) {
  std::string a = str(env, from), b = str(env, to);
  copyFile(a, b);
  copyFile(thumbnailPath(a), thumbnailPath(b));
}

J(void, ProjectJNI_PFM_1Project_1deleteProject)(SELF, jstring file) {
  std::string a = str(env, file);
  std::remove(a.c_str());
  std::remove(thumbnailPath(a).c_str());
}

J(jstring, ProjectJNI_PFM_1Project_1projectFilename)(SELF) {
  Guard g(gLock);
  return env->NewStringUTF(gProject.path.c_str());
}

J(jstring, ProjectJNI_PFM_1Project_1projectThumbnailFile)(SELF) {
  Guard g(gLock);
  return env->NewStringUTF(gProject.path.empty() ? "" : thumbnailPath(gProject.path).c_str());
}

J(jstring, ProjectJNI_PFM_1Project_1projectFileSufix)(JNIEnv* env, jclass) { return env->NewStringUTF(".bogo"); }
J(jstring, ProjectJNI_PFM_1Project_1projectThumbnailSuffix)(JNIEnv* env, jclass) { return env->NewStringUTF(".png"); }

J(jint, ProjectJNI_PFM_1Project_1getNumberOfPanelsInScene)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  return (jint)gProject.panels.size();
}

J(jint, ProjectJNI_PFM_1Project_1getCurrentPanel)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  return gProject.current;
}

J(void, ProjectJNI_PFM_1Project_1setCurrentPanel)(JNIEnv*, jclass, jlong, jobject, jint p) {
  Guard g(gLock);
  if (p < 0 || p == gProject.current) return;
  resetOperation();  // a selection belongs to its panel
  gProject.current = p;
}

J(jboolean, ProjectJNI_PFM_1Project_1insertBlankPanelAfter)(JNIEnv*, jclass, jlong, jobject, jint p) {
  Guard g(gLock);
  return insertBlankPanelAfter(p);
}

J(jboolean, ProjectJNI_PFM_1Project_1duplicatePanel)(JNIEnv*, jclass, jlong, jobject, jint p) {
  Guard g(gLock);
  return duplicatePanel(p);
}

J(jboolean, ProjectJNI_PFM_1Project_1deletePanel)(JNIEnv*, jclass, jlong, jobject, jint p) {
  Guard g(gLock);
  return deletePanel(p);
}

J(void, ProjectJNI_PFM_1Project_1movePanelTo)(JNIEnv*, jclass, jlong, jobject, jint from, jint to, jint opt) {
  Guard g(gLock);
  movePanelTo(from, to, opt);
}

// There is one template category: the category argument is not needed.
J(void, ProjectJNI_PFM_1Project_1dropTemplateAtFrame_1_1SWIG_10)(JNIEnv*, jclass, jlong, jobject, jlong, jlong tpl,
                                                                 jint frame, jint opt, jfloat x, jfloat y) {
  Guard g(gLock);
  dropTemplate((int)tpl, frame, opt, {x, y});
}

J(void, ProjectJNI_PFM_1Project_1dropTemplateAtFrame_1_1SWIG_12)(JNIEnv*, jclass, jlong, jobject, jlong, jlong tpl,
                                                                 jint frame, jint opt) {
  Guard g(gLock);
  dropTemplate((int)tpl, frame, opt, {0, 0});
}

// ARGB pixels, top row first (Bitmap.getPixels).
J(void, ProjectJNI_PFM_1Project_1setProjectPanelBackgroundImagePixels)(SELF, jint w, jint h, jintArray px) {
  jint* argb = env->GetIntArrayElements(px, nullptr);
  {
    Guard g(gLock);
    setBackground(w, h, argb);
  }
  env->ReleaseIntArrayElements(px, argb, JNI_ABORT);
}

// ---- PFM_CommandManager: undo over the project's snapshots

J(jlong, CommandManagerJNI_new_1PFM_1CommandManager)(JNIEnv*, jclass) { return (jlong)&gProject; }
J(void, CommandManagerJNI_delete_1PFM_1CommandManager)(JNIEnv*, jclass, jlong) {}

J(void, CommandManagerJNI_PFM_1CommandManager_1undoLastOperation)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  resetOperation();
  popUndo();
}

// ---- PFM_TemplateManager: predefined.library from the application data directory

J(jlong, TemplateManagerJNI_new_1PFM_1TemplateManager)(JNIEnv*, jclass) {
  Guard g(gLock);
  loadLibrary();
  return (jlong)&gLibrary;
}

J(void, TemplateManagerJNI_delete_1PFM_1TemplateManager)(JNIEnv*, jclass, jlong) {}
J(jlong, TemplateManagerJNI_PFM_1TemplateManager_1defaultCategory)(JNIEnv*, jclass, jlong, jobject) { return 0; }

J(jlong, TemplateManagerJNI_PFM_1TemplateManager_1numTemplatesForCategory)(JNIEnv*, jclass, jlong, jobject, jlong) {
  Guard g(gLock);
  return (jlong)gLibrary.size();
}

J(jlong, TemplateManagerJNI_PFM_1TemplateManager_1thumbnailSizeForTemplate)(JNIEnv*, jclass, jlong, jobject, jlong,
                                                                           jlong tpl) {
  Guard g(gLock);
  return tpl >= 0 && tpl < (jlong)gLibrary.size() ? kThumbBytes : 0;
}

// Writes the template's thumbnail (a BMP file) into data; answers the bytes written.
J(jlong, TemplateManagerJNI_PFM_1TemplateManager_1thumbnailForTemplate)(SELF, jlong, jlong tpl, jbyteArray data,
                                                                       jlong size) {
  std::vector<uint8_t> bmp;
  {
    Guard g(gLock);
    if (tpl < 0 || tpl >= (jlong)gLibrary.size()) return 0;
    bmp = templateThumbnail(gLibrary[tpl]);
  }
  jsize n = (jsize)std::min<jlong>(size, (jlong)bmp.size());
  env->SetByteArrayRegion(data, 0, n, (const jbyte*)bmp.data());
  return n;
}

// ---- PFM_ThumbnailManager: timeline thumbnails at the size and matrix set once

static struct { int w = 0, h = 0; float mvp[16] = {}; } sThumbnails;

J(jlong, ThumbnailManagerJNI_PFM_1ThumbnailManager_1instance)(JNIEnv*, jclass) { return (jlong)&sThumbnails; }

J(void, ThumbnailManagerJNI_PFM_1ThumbnailManager_1setResolution)(SELF, jint w, jint h, jfloatArray m) {
  Guard g(gLock);
  sThumbnails.w = w;
  sThumbnails.h = h;
  env->GetFloatArrayRegion(m, 0, 16, sThumbnails.mvp);
}

J(jlong, ThumbnailManagerJNI_PFM_1ThumbnailManager_1thumbnailForPanel)(SELF, jint panel, jbyteArray out, jlong len) {
  return render(env, panel, sThumbnails.w, sThumbnails.h, sThumbnails.mvp, out, len);
}

// ---- PFC_Palette, PFC_RGBA

struct RGBA { float r, g, b, a; };  // PFC_RGBA, channels 0..1

// 48 colours in 12 columns of 4 (PaletteViewGroup): greys from black, then 11 hues, each dark,
// full, light and pale.
struct Palette {
  RGBA colors[48];
  Palette() {
    const float sat[4] = {1, 1, .55f, .25f};
    for (int i = 0; i < 48; ++i) {
      int col = i / 4, row = i % 4;
      float h = (col - 1) * 6 / 11.f, v = col ? (row ? 1 : .55f) : row / 3.f, s = col ? sat[row] : 0;
      auto ch = [&](float n) {  // HSV to RGB
        float k = std::fmod(n + h, 6.f);
        return v - v * s * std::max(0.f, std::min({k, 4 - k, 1.f}));
      };
      colors[i] = {ch(5), ch(3), ch(1), 1};
    }
  }
};

J(jlong, PaletteJNI_new_1PFC_1Palette)(JNIEnv*, jclass) { return (jlong) new Palette(); }
J(void, PaletteJNI_delete_1PFC_1Palette)(JNIEnv*, jclass, jlong p) { delete (Palette*)p; }
J(jint, PaletteJNI_PFC_1Palette_1numColors)(JNIEnv*, jclass, jlong, jobject) { return 48; }
J(jlong, PaletteJNI_PFC_1Palette_1color)(JNIEnv*, jclass, jlong p, jobject, jint i) {
  return (jlong) & ((Palette*)p)->colors[i];
}

J(jfloat, RGBAJNI_PFC_1RGBA_1r_1get)(JNIEnv*, jclass, jlong c, jobject) { return ((RGBA*)c)->r; }
J(jfloat, RGBAJNI_PFC_1RGBA_1g_1get)(JNIEnv*, jclass, jlong c, jobject) { return ((RGBA*)c)->g; }
J(jfloat, RGBAJNI_PFC_1RGBA_1b_1get)(JNIEnv*, jclass, jlong c, jobject) { return ((RGBA*)c)->b; }

// ---- PFG_GLES2: renderer stand-in (no GL); drawCurrentPanel renders into its buffer

J(jlong, GLES2JNI_PFG_1GLES2_1instance)(JNIEnv*, jclass) { return (jlong)&gGles; }

J(void, GLES2JNI_PFG_1GLES2_1setSurfaceSize)(JNIEnv*, jclass, jlong, jobject, jint w, jint h) {
  Guard g(gLock);
  gGles.w = w;
  gGles.h = h;
}

J(void, GLES2JNI_PFG_1GLES2_1mvpMatrix_1set)(JNIEnv* env, jclass, jfloatArray m) {
  Guard g(gLock);
  env->GetFloatArrayRegion(m, 0, 16, gGles.mvp);
}

J(void, GLES2JNI_PFG_1GLES2_1recreateShaders)(JNIEnv*, jclass) {}                // no shaders without GL
J(void, GLES2JNI_PFG_1GLES2_1setPreventWatermark)(JNIEnv*, jclass, jboolean) {}  // no watermark is drawn

// ---- PFT_ToolCallback: the Java text tool, reached through ToolJNI's SwigDirector_ methods

struct ToolCallback { jobject self = nullptr; };
static ToolCallback* sTextTool = nullptr;
static jclass sToolJNI;
static jmethodID sDown, sMove, sUp;

J(void, ToolJNI_swig_1module_1init)(JNIEnv* env, jclass cls) {
  sToolJNI = (jclass)env->NewGlobalRef(cls);
  sDown = env->GetStaticMethodID(cls, "SwigDirector_PFT_ToolCallback_pointerDown",
                                 "(Lgalbeto/animation/nativeCore/PFT_ToolCallback;IFF)Z");
  sMove = env->GetStaticMethodID(cls, "SwigDirector_PFT_ToolCallback_pointerMove",
                                 "(Lgalbeto/animation/nativeCore/PFT_ToolCallback;IFF)Z");
  sUp = env->GetStaticMethodID(cls, "SwigDirector_PFT_ToolCallback_pointerUp",
                               "(Lgalbeto/animation/nativeCore/PFT_ToolCallback;I)Z");
}

J(jlong, ToolJNI_new_1PFT_1ToolCallback)(JNIEnv*, jclass) { return (jlong) new ToolCallback(); }

J(void, ToolJNI_delete_1PFT_1ToolCallback)(JNIEnv* env, jclass, jlong p) {
  Guard g(gLock);
  auto* cb = (ToolCallback*)p;
  if (sTextTool == cb) sTextTool = nullptr;
  if (cb->self) env->DeleteGlobalRef(cb->self);
  delete cb;
}

J(void, ToolJNI_PFT_1ToolCallback_1director_1connect)(JNIEnv* env, jclass, jobject self, jlong p, jboolean, jboolean) {
  ((ToolCallback*)p)->self = env->NewGlobalRef(self);
}

// True when the event goes to the Java text tool (the tool manager's pointer calls are JNI calls,
// so the calling thread is attached).
static bool toText() { return gTools.tool == TEXT && sTextTool && sTextTool->self; }

// ---- PFT_ToolManager

J(jlong, ToolManagerJNI_new_1PFT_1ToolManager)(JNIEnv*, jclass) { return (jlong)&gTools; }
J(void, ToolManagerJNI_delete_1PFT_1ToolManager)(JNIEnv*, jclass, jlong) {}
J(jlong, ToolManagerJNI_PFT_1ToolManager_1instance)(JNIEnv*, jclass) { return (jlong)&gTools; }
J(void, ToolManagerJNI_PFT_1ToolManager_1setTempFolder)(JNIEnv*, jclass, jstring) {}  // the core writes no temp files

J(void, ToolManagerJNI_PFT_1ToolManager_1setTextTool)(JNIEnv*, jclass, jlong, jobject, jlong cb) {
  Guard g(gLock);
  sTextTool = (ToolCallback*)cb;
}

J(jint, ToolManagerJNI_PFT_1ToolManager_1currentTool)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  return gTools.tool;
}

J(void, ToolManagerJNI_PFT_1ToolManager_1setCurrentTool)(JNIEnv*, jclass, jlong, jobject, jint t) {
  Guard g(gLock);
  setTool(t);
}

// Copies a palette colour.
J(void, ToolManagerJNI_PFT_1ToolManager_1setCurrentColor)(JNIEnv*, jclass, jlong, jobject, jlong c) {
  Guard g(gLock);
  auto* rgba = (RGBA*)c;
  auto byte = [](float v) { return (uint32_t)std::lround(std::clamp(v, 0.f, 1.f) * 255); };
  gTools.color = byte(rgba->r) << 24 | byte(rgba->g) << 16 | byte(rgba->b) << 8 | byte(rgba->a);
}

J(jfloat, ToolManagerJNI_PFT_1ToolManager_1pensize)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  return gTools.pensize;
}

J(void, ToolManagerJNI_PFT_1ToolManager_1setPensize)(JNIEnv*, jclass, jlong, jobject, jfloat s) {
  Guard g(gLock);
  gTools.pensize = s;
}

J(jfloat, ToolManagerJNI_PFT_1ToolManager_1minPensize)(JNIEnv*, jclass) { return kMinPensize; }
J(jfloat, ToolManagerJNI_PFT_1ToolManager_1maxPensize)(JNIEnv*, jclass) { return kMaxPensize; }

J(jint, ToolManagerJNI_PFT_1ToolManager_1onionSkinState)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  return gTools.onion;
}

J(void, ToolManagerJNI_PFT_1ToolManager_1setOnionSkinState)(JNIEnv*, jclass, jlong, jobject, jint s) {
  Guard g(gLock);
  gTools.onion = s;
}

J(jint, ToolManagerJNI_PFT_1ToolManager_1drawBehind)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  return gTools.behind;
}

J(void, ToolManagerJNI_PFT_1ToolManager_1setDrawBehindState)(JNIEnv*, jclass, jlong, jobject, jint s) {
  Guard g(gLock);
  gTools.behind = s;
}

J(jint, ToolManagerJNI_PFT_1ToolManager_1numberOfSuccesfullPaint)(JNIEnv*, jclass) {
  Guard g(gLock);
  return gProject.paints;
}

J(jboolean, ToolManagerJNI_PFT_1ToolManager_1pointerDown)(SELF, jint ctx, jfloat x, jfloat y) {
  Guard g(gLock);
  if (toText()) return env->CallStaticBooleanMethod(sToolJNI, sDown, sTextTool->self, ctx, x, y);
  pointerDown({x, y});
  return true;
}

J(jboolean, ToolManagerJNI_PFT_1ToolManager_1pointerMove)(SELF, jint ctx, jint n, jfloatArray xs, jfloatArray ys) {
  std::vector<float> x(n), y(n);
  env->GetFloatArrayRegion(xs, 0, n, x.data());
  env->GetFloatArrayRegion(ys, 0, n, y.data());
  Guard g(gLock);
  bool handled = true;
  for (int i = 0; i < n; ++i) {
    if (toText())
      handled = env->CallStaticBooleanMethod(sToolJNI, sMove, sTextTool->self, ctx, x[i], y[i]);
    else
      pointerMove({x[i], y[i]});
  }
  return handled;
}

J(jboolean, ToolManagerJNI_PFT_1ToolManager_1pointerUp)(SELF, jint ctx) {
  Guard g(gLock);
  if (toText()) return env->CallStaticBooleanMethod(sToolJNI, sUp, sTextTool->self, ctx);
  pointerUp();
  return true;
}

J(void, ToolManagerJNI_PFT_1ToolManager_1resetInitialClick)(JNIEnv*, jclass, jlong, jobject, jint, jfloat x, jfloat y) {
  Guard g(gLock);
  resetInitialClick({x, y});
}

J(jboolean, ToolManagerJNI_PFT_1ToolManager_1gesture)(JNIEnv*, jclass, jlong, jobject, jint, jfloat dx, jfloat dy,
                                                      jfloat scale, jfloat rotation, jfloat px, jfloat py) {
  Guard g(gLock);
  gesture({dx, dy}, scale, rotation, {px, py});
  return true;
}

J(void, ToolManagerJNI_PFT_1ToolManager_1cancelCurrentToolOperation)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  cancelOperation();
}

J(void, ToolManagerJNI_PFT_1ToolManager_1performOperations)(JNIEnv*, jclass, jlong, jobject, jint op) {
  Guard g(gLock);
  performOperation(op);
}

J(jboolean, ToolManagerJNI_PFT_1ToolManager_1hasValidSelection)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  Box b;
  return selectionBox(b);
}

// Model-space corners of the selection: top-left x, y, then bottom-right x, y.
J(jboolean, ToolManagerJNI_PFT_1ToolManager_1selectionBox)(SELF, jfloatArray out) {
  Box b;
  {
    Guard g(gLock);
    if (!selectionBox(b)) return false;
  }
  float v[4] = {b.x0, b.y1, b.x1, b.y0};
  env->SetFloatArrayRegion(out, 0, 4, v);
  return true;
}

J(jboolean, ToolManagerJNI_PFT_1ToolManager_1makeSureSelectionIsNotEmptyIfPossible)(JNIEnv*, jclass, jlong, jobject) {
  Guard g(gLock);
  return makeSureSelectionIsNotEmpty();
}

J(void, ToolManagerJNI_PFT_1ToolManager_1drawCurrentPanel)(JNIEnv*, jclass, jlong, jobject, jint ctx) {
  Guard g(gLock);
  drawCurrentPanel(ctx);
}

// The project thumbnail shows the first panel.
J(jlong, ToolManagerJNI_PFT_1ToolManager_1thumbnailForProject)(SELF, jlong w, jlong h, jfloatArray m, jbyteArray out,
                                                              jlong len) {
  float mvp[16];
  env->GetFloatArrayRegion(m, 0, 16, mvp);
  return render(env, 0, w, h, mvp, out, len);
}

J(jlong, ToolManagerJNI_PFT_1ToolManager_1renderPanel)(SELF, jint panel, jlong w, jlong h, jfloatArray m,
                                                      jbyteArray out, jlong len) {
  float mvp[16];
  env->GetFloatArrayRegion(m, 0, 16, mvp);
  return render(env, panel, w, h, mvp, out, len);
}
