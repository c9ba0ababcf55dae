// The project model: panels, undo snapshots, the .bogo text format, the template library.
#include "model.h"

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstring>
#include <fstream>
#include <map>
#include <sstream>

std::recursive_mutex gLock;
Project gProject;
std::vector<Panel> gLibrary;
std::string gDataDir;

static std::vector<std::vector<Panel>> sUndo;
static const size_t kMaxUndo = 40;
static int sNextId = 1;

int newId() { return sNextId++; }

// ---- geometry

Affine mul(const Affine& l, const Affine& r) {
  return {l.a * r.a + l.b * r.d, l.a * r.b + l.b * r.e, l.a * r.c + l.b * r.f + l.c,
          l.d * r.a + l.e * r.d, l.d * r.b + l.e * r.e, l.d * r.c + l.e * r.f + l.f};
}

Affine invert(const Affine& m) {
  float det = m.a * m.e - m.b * m.d;
  if (det == 0) return {0, 0, 0, 0, 0, 0};
  float a = m.e / det, b = -m.b / det, d = -m.d / det, e = m.a / det;
  return {a, b, -(a * m.c + b * m.f), d, e, -(d * m.c + e * m.f)};
}

float scaleOf(const Affine& m) { return std::sqrt(std::fabs(m.a * m.e - m.b * m.d)); }

float distToSegment(Pt p, Pt a, Pt b) {
  float dx = b.x - a.x, dy = b.y - a.y, l2 = dx * dx + dy * dy;
  float t = l2 > 0 ? std::clamp(((p.x - a.x) * dx + (p.y - a.y) * dy) / l2, 0.f, 1.f) : 0;
  return std::hypot(p.x - a.x - t * dx, p.y - a.y - t * dy);
}

Box bounds(const Item& it) {
  Box b{1e30f, 1e30f, -1e30f, -1e30f};
  auto add = [&](Pt p) {
    b.x0 = std::min(b.x0, p.x); b.y0 = std::min(b.y0, p.y);
    b.x1 = std::max(b.x1, p.x); b.y1 = std::max(b.y1, p.y);
  };
  if (it.isFill()) {
    float w = it.mask->w, h = it.mask->h;
    for (Pt c : {Pt{0, 0}, Pt{w, 0}, Pt{0, h}, Pt{w, h}}) add(it.place(c));
  } else {
    for (Pt p : it.pts) add(p);
    float r = it.width / 2;
    b = {b.x0 - r, b.y0 - r, b.x1 + r, b.y1 + r};
  }
  return b;
}

void transform(Item& it, const Affine& m) {
  if (it.isFill()) {
    it.place = mul(m, it.place);
  } else {
    for (Pt& p : it.pts) p = m(p);
    it.width *= scaleOf(m);
  }
}

// ---- panels and undo

Panel fresh(const Panel& p) {
  Panel out = p;
  std::map<int, int> groups;
  for (Item& it : out.items) {
    it.id = newId();
    auto g = groups.find(it.group);
    it.group = g != groups.end() ? g->second : (groups[it.group] = newId());
  }
  return out;
}

const Panel* panelAt(int i) {
  return i >= 0 && i < (int)gProject.panels.size() ? &gProject.panels[i] : nullptr;
}

Panel& editPanel() {
  if ((int)gProject.panels.size() <= gProject.current) gProject.panels.resize(gProject.current + 1);
  return gProject.panels[gProject.current];
}

void pushUndo() {
  if (sUndo.size() == kMaxUndo) sUndo.erase(sUndo.begin());
  sUndo.push_back(gProject.panels);
}

bool popUndo() {
  if (sUndo.empty()) return false;
  gProject.panels = std::move(sUndo.back());  // the current panel stays: the timeline keeps its selection
  sUndo.pop_back();
  return true;
}

// Starts an edit of the panel list: one undo step, no selection or operation left over.
static void panelEdit() {
  pushUndo();
  resetOperation();
}

bool insertBlankPanelAfter(int p) {
  // The timeline passes the higher of two adjacent panels: the blank one goes between them.
  if (p < 0 || p > (int)gProject.panels.size()) return false;
  panelEdit();
  gProject.panels.insert(gProject.panels.begin() + p, Panel());
  return true;
}

bool duplicatePanel(int p) {
  if (!panelAt(p)) return false;
  panelEdit();
  gProject.panels.insert(gProject.panels.begin() + p + 1, fresh(gProject.panels[p]));
  gProject.current = p + 1;
  return true;
}

bool deletePanel(int p) {
  if (!panelAt(p)) return false;
  panelEdit();
  gProject.panels.erase(gProject.panels.begin() + p);
  if (gProject.panels.empty()) gProject.panels.resize(1);
  return true;
}

void movePanelTo(int from, int to, int opt) {
  if (!panelAt(from) || to < 0) return;
  panelEdit();
  auto& ps = gProject.panels;
  if ((int)ps.size() < to + (opt == REPLACE)) ps.resize(to + (opt == REPLACE));  // a filler cell
  Panel moved = ps[from];
  if (opt == REPLACE) {
    ps[to] = std::move(moved);
    ps.erase(ps.begin() + from);
    gProject.current = to - (from < to ? 1 : 0);
  } else {
    int at = std::min(to + (opt == INSERT_RIGHT), (int)ps.size());
    ps.erase(ps.begin() + from);
    if (from < at) --at;
    ps.insert(ps.begin() + at, std::move(moved));
    gProject.current = at;
  }
}

void dropTemplate(int tpl, int frame, int opt, Pt at) {
  if (tpl < 0 || tpl >= (int)gLibrary.size() || frame < 0) return;
  panelEdit();
  Panel t = fresh(gLibrary[tpl]);
  auto& ps = gProject.panels;
  gProject.current = frame;  // the dropped-on cell, which the timeline shows selected
  if (opt == PASTE) {
    // Centred on the drop point, on top of the panel's drawing, and selected.
    Box b{1e30f, 1e30f, -1e30f, -1e30f};
    for (const Item& it : t.items) {
      Box ib = bounds(it);
      b = {std::min(b.x0, ib.x0), std::min(b.y0, ib.y0), std::max(b.x1, ib.x1), std::max(b.y1, ib.y1)};
    }
    Affine move{1, 0, at.x - (b.x0 + b.x1) / 2, 0, 1, at.y - (b.y0 + b.y1) / 2};
    Panel& p = editPanel();
    for (Item& it : t.items) {
      transform(it, move);
      p.items.push_back(it);
      gTools.selection.push_back(it.id);
    }
  } else if (opt == REPLACE) {
    if ((int)ps.size() <= frame) ps.resize(frame + 1);
    ps[frame] = std::move(t);
  } else {
    if ((int)ps.size() < frame) ps.resize(frame);
    int i = std::min(frame + (opt == INSERT_RIGHT ? 1 : 0), (int)ps.size());
    ps.insert(ps.begin() + i, std::move(t));
  }
}

void setBackground(int w, int h, const int32_t* argb) {
  // Kept at most 400 pixels on its longer side: it is saved inside the project file.
  int step = std::max(w, h) / 400 + 1;
  auto ph = std::make_shared<Photo>();
  ph->w = w / step;
  ph->h = h / step;
  for (int y = 0; y < ph->h; ++y)
    for (int x = 0; x < ph->w; ++x) {
      uint32_t c = argb[(size_t)y * step * w + x * step];
      ph->rgb.insert(ph->rgb.end(), {uint8_t(c >> 16), uint8_t(c >> 8), uint8_t(c)});
    }
  if (ph->w == 0 || ph->h == 0) return;
  pushUndo();
  editPanel().photo = ph;
}

// ---- files
// A project is text, one record a line:
//   animationish 1
//   paints <count>
//   panel                                   (starts a panel)
//   photo <w> <h> <base64 of RGB bytes, top row first>
//   stroke <group> <RRGGBBAA> <width> <x> <y> <x> <y> ...
//   fill <group> <RRGGBBAA> <a b c d e f: cell -> model> <w> <h> <alternating runs of 0s and 1s>
// predefined.library and the demos use the same format (a template is a panel).

static const char* kB64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static std::string toBase64(const std::vector<uint8_t>& in) {
  std::string out;
  for (size_t i = 0; i < in.size(); i += 3) {
    uint32_t v = in[i] << 16 | (i + 1 < in.size() ? in[i + 1] << 8 : 0) | (i + 2 < in.size() ? in[i + 2] : 0);
    for (int k = 0; k < 4; ++k)
      out += i * 8 + k * 6 < in.size() * 8 ? kB64[(v >> (18 - 6 * k)) & 63] : '=';
  }
  return out;
}

static std::vector<uint8_t> fromBase64(const std::string& s) {
  std::vector<uint8_t> out;
  uint32_t v = 0;
  int bits = 0;
  for (char ch : s) {
    const char* p = std::strchr(kB64, ch);
    if (!p) break;
    v = v << 6 | uint32_t(p - kB64);
    if ((bits += 6) >= 8) out.push_back(uint8_t(v >> (bits -= 8)));
  }
  return out;
}

bool saveProject(const Project& pr, const std::string& path) {
  FILE* f = std::fopen(path.c_str(), "w");
  if (!f) return false;
  std::fprintf(f, "animationish 1\npaints %d\n", pr.paints);
  for (const Panel& p : pr.panels) {
    std::fputs("panel\n", f);
    if (p.photo) std::fprintf(f, "photo %d %d %s\n", p.photo->w, p.photo->h, toBase64(p.photo->rgb).c_str());
    for (const Item& it : p.items) {
      if (it.isFill()) {
        const Affine& m = it.place;
        std::fprintf(f, "fill %d %08x %g %g %g %g %g %g %d %d", it.group, it.color, m.a, m.b, m.c, m.d, m.e,
                     m.f, it.mask->w, it.mask->h);
        const auto& on = it.mask->on;
        uint8_t cur = 0;
        for (size_t i = 0, run = 0; i <= on.size(); ++i, ++run)
          if (i == on.size() || on[i] != cur) {
            std::fprintf(f, " %zu", run);
            run = 0;
            if (i < on.size()) cur = on[i];
          }
      } else {
        std::fprintf(f, "stroke %d %08x %g", it.group, it.color, it.width);
        for (Pt q : it.pts) std::fprintf(f, " %g %g", std::round(q.x * 10) / 10, std::round(q.y * 10) / 10);
      }
      std::fputc('\n', f);
    }
  }
  return std::fclose(f) == 0;
}

bool readProject(const std::string& path, Project& out) {
  std::ifstream in(path);
  std::string line, word;
  if (!in || !std::getline(in, line) || line.rfind("animationish", 0) != 0) return false;
  out.panels.clear();
  out.paints = 0;
  while (std::getline(in, line)) {
    std::istringstream ls(line);
    ls >> word;
    if (word == "paints") {
      ls >> out.paints;
    } else if (word == "panel") {
      out.panels.emplace_back();
    } else if (out.panels.empty()) {
      continue;
    } else if (word == "photo") {
      auto ph = std::make_shared<Photo>();
      std::string data;
      ls >> ph->w >> ph->h >> data;
      ph->rgb = fromBase64(data);
      if (ph->w > 0 && ph->h > 0 && ph->rgb.size() == size_t(ph->w) * ph->h * 3) out.panels.back().photo = ph;
    } else if (word == "stroke" || word == "fill") {
      Item it;
      ls >> it.group >> std::hex >> it.color >> std::dec;
      if (word == "stroke") {
        Pt q;
        ls >> it.width;
        while (ls >> q.x >> q.y) it.pts.push_back(q);
        if (it.pts.empty()) continue;
      } else {
        Affine& m = it.place;
        auto mask = std::make_shared<Mask>();
        ls >> m.a >> m.b >> m.c >> m.d >> m.e >> m.f >> mask->w >> mask->h;
        size_t run;
        for (uint8_t v = 0; ls >> run; v ^= 1) mask->on.insert(mask->on.end(), run, v);
        if (mask->w <= 0 || mask->on.size() != size_t(mask->w) * mask->h) continue;
        it.mask = mask;
      }
      out.panels.back().items.push_back(it);
    }
  }
  for (Panel& p : out.panels) p = fresh(p);
  if (out.panels.empty()) out.panels.resize(1);
  return true;
}

static void reset(const std::string& path) {
  sUndo.clear();
  resetOperation();
  gProject.path = path;
  gProject.current = 0;
}

void newProject(const std::string& path) {
  reset(path);
  gProject.panels.assign(1, Panel());
  gProject.paints = 0;
  saveProject(gProject, path);  // takes the name
}

void loadProject(const std::string& path) {
  // A missing file gives a blank project under that name.
  if (!readProject(path, gProject)) {
    gProject.panels.assign(1, Panel());
    gProject.paints = 0;
  }
  reset(path);
}

void loadLibrary() {
  Project lib;
  gLibrary.clear();
  if (readProject(gDataDir + "/predefined.library", lib)) gLibrary = lib.panels;
}

std::string thumbnailPath(const std::string& path) {
  const std::string ext = ".bogo";
  bool has = path.size() >= ext.size() && path.compare(path.size() - ext.size(), ext.size(), ext) == 0;
  return (has ? path.substr(0, path.size() - ext.size()) : path) + ".png";
}
