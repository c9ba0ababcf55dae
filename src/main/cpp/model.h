// The native core's own model, shared by its source files (JNI glue in jni.cpp).
// Model units: the picture is about 5000 x 3750 units around the origin, +y up.
#pragma once
#include <cstdint>
#include <memory>
#include <mutex>
#include <string>
#include <vector>

struct Pt { float x, y; };
struct Box { float x0, y0, x1, y1; };

// 2D affine map: x' = a x + b y + c, y' = d x + e y + f.
struct Affine {
  float a, b, c, d, e, f;
  Pt operator()(Pt p) const { return {a * p.x + b * p.y + c, d * p.x + e * p.y + f}; }
};
Affine mul(const Affine& l, const Affine& r);  // r first, then l
Affine invert(const Affine& m);
float scaleOf(const Affine& m);                // length factor of a similarity
float distToSegment(Pt p, Pt a, Pt b);

// A filled region: grid cells, placed in model space by Item::place (cell units -> model).
struct Mask {
  int w = 0, h = 0;
  std::vector<uint8_t> on;  // row-major, 1 = filled
};

// One drawing item: a stroke (round-capped polyline) or a fill (mask).
struct Item {
  int id = 0, group = 0;    // items sharing a group select together
  uint32_t color = 0xff;    // 0xRRGGBBAA
  float width = 0;          // stroke width, model units
  std::vector<Pt> pts;      // stroke points
  std::shared_ptr<const Mask> mask;  // set for a fill
  Affine place{};
  bool isFill() const { return mask != nullptr; }
};
Box bounds(const Item& it);
void transform(Item& it, const Affine& m);

struct Photo { int w = 0, h = 0; std::vector<uint8_t> rgb; };  // top row first

struct Panel {
  std::vector<Item> items;  // in drawing order, bottom first
  std::shared_ptr<const Photo> photo;
};

struct Project {
  std::string path;
  std::vector<Panel> panels;
  int current = 0;  // may point past the last panel (a filler cell)
  int paints = 0;   // successful paint-bucket fills of this project
};

enum DropOption { INSERT_LEFT, INSERT_RIGHT, REPLACE, PASTE };

// All state below is guarded by gLock (the app calls from the UI and the GL thread).
extern std::recursive_mutex gLock;
typedef std::lock_guard<std::recursive_mutex> Guard;
extern Project gProject;
extern std::vector<Panel> gLibrary;  // templates of predefined.library
extern std::string gDataDir;

int newId();                      // fresh item / group id
Panel fresh(const Panel& p);      // copy with fresh ids and groups
const Panel* panelAt(int i);      // null past the last panel
Panel& editPanel();               // current panel, extending the scene with blank panels up to it
void pushUndo();                  // snapshot before an edit
bool popUndo();                   // restores the last snapshot

// project.cpp
void newProject(const std::string& path);
void loadProject(const std::string& path);
bool saveProject(const Project& p, const std::string& path);
bool readProject(const std::string& path, Project& out);
void loadLibrary();
std::string thumbnailPath(const std::string& path);
bool insertBlankPanelAfter(int p);
bool duplicatePanel(int p);
bool deletePanel(int p);
void movePanelTo(int from, int to, int opt);
void dropTemplate(int tpl, int frame, int opt, Pt at);
void setBackground(int w, int h, const int32_t* argb);

// tools.cpp
enum Tool { SELECT, BRUSH, ERASER, PAINT, TEXT };
enum Context { DRAWING_VIEW, TIMELINE_CELL, PLAYBACK_VIEW, EXPORTER };
enum Operation { COPY_OP, DELETE_OP, RAISE_OP, LOWER_OP, GROUP_OP, UNGROUP_OP };
struct Tools {
  int tool = BRUSH;
  uint32_t color = 0x000000ff;
  float pensize = 75;
  int onion = 1, behind = 0;
  std::vector<int> selection;  // item ids in the current panel
};
extern Tools gTools;
const float kMinPensize = 10, kMaxPensize = 300;
void setTool(int t);
void resetOperation();           // drops the operation in progress and the selection
void pointerDown(Pt p);
void pointerMove(Pt p);
void pointerUp();
void resetInitialClick(Pt p);
void gesture(Pt d, float scale, float rotation, Pt pivot);
void cancelOperation();
void performOperation(int op);
bool selectionBox(Box& b);
bool makeSureSelectionIsNotEmpty();
bool paintAt(Pt p);
void drawCurrentPanel(int ctx);

// render.cpp: RGBA canvases laid out as glReadPixels returns them (row 0 is the bottom row).
struct Canvas { int w, h; uint8_t* px; };
Affine pixelMap(const float* rowMajor, int w, int h);  // model -> pixels for a 4x4 MVP
void clearCanvas(Canvas& c);
void drawPhoto(Canvas& c, const Affine& toPix, const Photo& ph);
void drawItems(Canvas& c, const Affine& toPix, const std::vector<Item>& items, float alpha);
void drawFrame(Canvas& c, const Affine& toPix, const Box& b);
int renderPanelInto(int panel, int w, int h, const float* rowMajor, uint8_t* out);
std::vector<uint8_t> templateThumbnail(const Panel& p);  // a 24-bit BMP file
const int kThumbW = 128, kThumbH = 96, kThumbBytes = 54 + ((kThumbW * 3 + 3) & ~3) * kThumbH;
struct Gles {  // PFG_GLES2 stand-in: the drawing view renders into buf
  int w = 0, h = 0;
  std::vector<uint8_t> buf;
  float mvp[16] = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
};
extern Gles gGles;
