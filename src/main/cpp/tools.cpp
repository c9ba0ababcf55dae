// The tool manager: brush, eraser, paint bucket, select tool and the selection operations, in
// model coordinates on the current panel. The text tool lives in Java (jni.cpp hands it the events).
#include "model.h"

#include <algorithm>
#include <cmath>
#include <map>
#include <set>

Tools gTools;

enum Op { NONE, DRAW, ERASE, MOVE, RECT };
static Op sOp = NONE;
static bool sEditing = false;  // the operation in progress has taken its undo snapshot
static int sActive = 0;        // id of the stroke being drawn
static Pt sDown, sLast;
static const float kTolerance = 30;                    // model units around an item that a tap hits
static const Box kPicture{-2500, -1875, 2500, 1875};  // what the exported picture shows (4:3)

// The current panel, for an edit that belongs to the operation in progress (one undo step each).
static Panel& beginEdit() {
  if (!sEditing) pushUndo();
  sEditing = true;
  return editPanel();
}

static void endOperation() {
  sOp = NONE;
  sEditing = false;
}

void resetOperation() {
  endOperation();
  gTools.selection.clear();
}

void setTool(int t) {
  endOperation();
  if (t != SELECT) gTools.selection.clear();
  gTools.tool = t;
}

static Box join(Box a, Box b) {
  return {std::min(a.x0, b.x0), std::min(a.y0, b.y0), std::max(a.x1, b.x1), std::max(a.y1, b.y1)};
}

// ---- selection

static bool isSelected(const Item& it) {
  return std::find(gTools.selection.begin(), gTools.selection.end(), it.id) != gTools.selection.end();
}

// Indices of the selected items of the current panel, bottom first.
static std::vector<size_t> selectedItems() {
  std::vector<size_t> out;
  if (const Panel* p = panelAt(gProject.current))
    for (size_t i = 0; i < p->items.size(); ++i)
      if (isSelected(p->items[i])) out.push_back(i);
  return out;
}

// Selects every item of the panel whose group is in `groups`.
static void selectGroups(const Panel& p, const std::set<int>& groups) {
  gTools.selection.clear();
  for (const Item& it : p.items)
    if (groups.count(it.group)) gTools.selection.push_back(it.id);
}

bool selectionBox(Box& b) {
  auto sel = selectedItems();
  if (sel.empty()) return false;
  b = {1e30f, 1e30f, -1e30f, -1e30f};
  for (size_t i : sel) b = join(b, bounds(gProject.panels[gProject.current].items[i]));
  return true;
}

bool makeSureSelectionIsNotEmpty() {
  if (!selectedItems().empty()) return true;
  const Panel* p = panelAt(gProject.current);
  if (!p || p->items.empty()) return false;
  // The last drawn item has the highest id.
  auto last = std::max_element(p->items.begin(), p->items.end(),
                               [](const Item& a, const Item& b) { return a.id < b.id; });
  selectGroups(*p, {last->group});
  return true;
}

static void transformSelection(const Affine& m) {
  auto sel = selectedItems();
  if (sel.empty()) return;
  Panel& p = beginEdit();
  for (size_t i : sel) transform(p.items[i], m);
}

static bool hits(const Item& it, Pt p) {
  if (it.isFill()) {
    Pt c = invert(it.place)(p);
    int u = (int)std::floor(c.x), v = (int)std::floor(c.y);
    return u >= 0 && v >= 0 && u < it.mask->w && v < it.mask->h && it.mask->on[v * it.mask->w + u];
  }
  for (size_t i = 0; i < it.pts.size(); ++i)
    if (distToSegment(p, it.pts[i ? i - 1 : 0], it.pts[i]) <= it.width / 2 + kTolerance) return true;
  return false;
}

static void selectDown(Pt p) {
  const Panel* pn = panelAt(gProject.current);
  const Item* hit = nullptr;
  for (size_t i = pn ? pn->items.size() : 0; i-- > 0 && !hit;)
    if (hits(pn->items[i], p)) hit = &pn->items[i];
  Box b;
  if (hit && !isSelected(*hit)) {
    selectGroups(*pn, {hit->group});
    sOp = MOVE;
  } else if (hit || (selectionBox(b) && p.x >= b.x0 && p.x <= b.x1 && p.y >= b.y0 && p.y <= b.y1)) {
    sOp = MOVE;
  } else {
    sOp = RECT;
  }
}

static void selectUp() {
  if (std::hypot(sLast.x - sDown.x, sLast.y - sDown.y) < kTolerance) {
    gTools.selection.clear();  // a tap on empty space
    return;
  }
  Box r{std::min(sDown.x, sLast.x), std::min(sDown.y, sLast.y), std::max(sDown.x, sLast.x),
        std::max(sDown.y, sLast.y)};
  std::set<int> groups;
  const Panel* p = panelAt(gProject.current);
  for (size_t i = 0; p && i < p->items.size(); ++i) {
    Box b = bounds(p->items[i]);
    if (b.x0 >= r.x0 && b.x1 <= r.x1 && b.y0 >= r.y0 && b.y1 <= r.y1) groups.insert(p->items[i].group);
  }
  if (p) selectGroups(*p, groups);
}

void performOperation(int op) {
  auto sel = selectedItems();
  if (sel.empty()) return;
  endOperation();
  pushUndo();
  auto& items = editPanel().items;
  int n = (int)items.size();
  switch (op) {
    case COPY_OP: {  // the copy, slightly offset, on top and selected
      std::map<int, int> groups;
      gTools.selection.clear();
      for (size_t i : sel) {
        Item c = items[i];
        c.id = newId();
        c.group = groups.count(c.group) ? groups[c.group] : (groups[c.group] = newId());
        transform(c, {1, 0, 80, 0, 1, -80});
        items.push_back(c);
        gTools.selection.push_back(c.id);
      }
      break;
    }
    case DELETE_OP:
      items.erase(std::remove_if(items.begin(), items.end(), isSelected), items.end());
      gTools.selection.clear();
      break;
    case RAISE_OP:  // each selected item one step up, past an unselected neighbour
      for (int i = n - 2; i >= 0; --i)
        if (isSelected(items[i]) && !isSelected(items[i + 1])) std::swap(items[i], items[i + 1]);
      break;
    case LOWER_OP:
      for (int i = 1; i < n; ++i)
        if (isSelected(items[i]) && !isSelected(items[i - 1])) std::swap(items[i], items[i - 1]);
      break;
    case GROUP_OP: {
      int g = newId();
      for (size_t i : sel) items[i].group = g;
      break;
    }
    case UNGROUP_OP:
      for (size_t i : sel) items[i].group = newId();
      break;
  }
}

// ---- eraser

// Appends to `out` what is left of `it` after erasing along a-b with radius r; true when
// something was erased.
static bool erase(const Item& it, Pt a, Pt b, float r, std::vector<Item>& out) {
  Box bb = bounds(it);
  if (std::max(a.x, b.x) + r < bb.x0 || std::min(a.x, b.x) - r > bb.x1 || std::max(a.y, b.y) + r < bb.y0 ||
      std::min(a.y, b.y) - r > bb.y1) {
    out.push_back(it);
    return false;
  }
  if (it.isFill()) {  // clears the cells under the eraser
    Affine inv = invert(it.place);
    Pt ca = inv(a), cb = inv(b);
    float rc = r / scaleOf(it.place);
    auto m = std::make_shared<Mask>(*it.mask);
    int u0 = std::max(0, (int)(std::min(ca.x, cb.x) - rc)), u1 = std::min(m->w, (int)(std::max(ca.x, cb.x) + rc) + 1);
    int v0 = std::max(0, (int)(std::min(ca.y, cb.y) - rc)), v1 = std::min(m->h, (int)(std::max(ca.y, cb.y) + rc) + 1);
    bool erased = false;
    for (int v = v0; v < v1; ++v)
      for (int u = u0; u < u1; ++u)
        if (m->on[v * m->w + u] && distToSegment({u + .5f, v + .5f}, ca, cb) <= rc) {
          m->on[v * m->w + u] = 0;
          erased = true;
        }
    if (!erased) {
      out.push_back(it);
      return false;
    }
    if (std::count(m->on.begin(), m->on.end(), 1)) {
      out.push_back(it);
      out.back().mask = m;
    }
    return true;
  }
  // A stroke: resampled finely, the points under the eraser go, the pieces left stay.
  float reach = r + it.width / 2, step = std::max(it.width / 4, 4.f);
  std::vector<Pt> dense{it.pts[0]};
  for (size_t i = 1; i < it.pts.size(); ++i) {
    Pt p0 = it.pts[i - 1], p1 = it.pts[i];
    int n = std::max(1, (int)std::ceil(std::hypot(p1.x - p0.x, p1.y - p0.y) / step));
    for (int k = 1; k <= n; ++k) dense.push_back({p0.x + (p1.x - p0.x) * k / n, p0.y + (p1.y - p0.y) * k / n});
  }
  if (std::none_of(dense.begin(), dense.end(), [&](Pt q) { return distToSegment(q, a, b) <= reach; })) {
    out.push_back(it);
    return false;
  }
  Item piece = it;
  piece.pts.clear();
  for (size_t i = 0; i <= dense.size(); ++i) {
    if (i < dense.size() && distToSegment(dense[i], a, b) > reach) {
      piece.pts.push_back(dense[i]);
    } else if (!piece.pts.empty()) {
      piece.id = newId();
      out.push_back(piece);
      piece.pts.clear();
    }
  }
  return true;
}

static void eraseAlong(Pt a, Pt b) {
  const Panel* p = panelAt(gProject.current);
  if (!p) return;
  std::vector<Item> out;
  bool changed = false;
  for (const Item& it : p->items) changed |= erase(it, a, b, gTools.pensize / 2, out);
  if (changed) beginEdit().items = std::move(out);
}

// ---- paint bucket

bool paintAt(Pt tap) {
  const Panel* p = panelAt(gProject.current);
  if (!p) return false;
  // A grid over the picture, the panel's lines and the tap; the panel's lines are its walls.
  Box g = join(kPicture, {tap.x, tap.y, tap.x, tap.y});
  for (const Item& it : p->items)
    if (!it.isFill()) g = join(g, bounds(it));
  float cell = std::max(6.f, std::max(g.x1 - g.x0, g.y1 - g.y0) / 1200);
  g = {g.x0 - 2 * cell, g.y0 - 2 * cell, g.x1 + 2 * cell, g.y1 + 2 * cell};
  int W = (int)std::ceil((g.x1 - g.x0) / cell), H = (int)std::ceil((g.y1 - g.y0) / cell);
  enum { EMPTY, WALL, FILLED, UNDER };
  std::vector<uint8_t> grid(size_t(W) * H, EMPTY);
  for (const Item& it : p->items) {
    if (it.isFill()) continue;
    float r = std::max(it.width / 2, cell * .75f);  // thick enough that the flood cannot slip through
    for (size_t i = 0; i < it.pts.size(); ++i) {
      Pt a = it.pts[i ? i - 1 : 0], b = it.pts[i];
      int u0 = std::max(0, (int)((std::min(a.x, b.x) - r - g.x0) / cell));
      int u1 = std::min(W, (int)((std::max(a.x, b.x) + r - g.x0) / cell) + 1);
      int v0 = std::max(0, (int)((std::min(a.y, b.y) - r - g.y0) / cell));
      int v1 = std::min(H, (int)((std::max(a.y, b.y) + r - g.y0) / cell) + 1);
      for (int v = v0; v < v1; ++v)
        for (int u = u0; u < u1; ++u)
          if (distToSegment({g.x0 + (u + .5f) * cell, g.y0 + (v + .5f) * cell}, a, b) <= r) grid[v * W + u] = WALL;
    }
  }
  int tu = (int)((tap.x - g.x0) / cell), tv = (int)((tap.y - g.y0) / cell);
  if (grid[tv * W + tu] != EMPTY) return false;
  // Flood fill; reaching the border means the area is not closed.
  std::vector<int> stack{tv * W + tu};
  grid[stack[0]] = FILLED;
  int u0 = tu, u1 = tu, v0 = tv, v1 = tv;
  while (!stack.empty()) {
    int c = stack.back(), u = c % W, v = c / W;
    stack.pop_back();
    if (u == 0 || v == 0 || u == W - 1 || v == H - 1) return false;
    u0 = std::min(u0, u); u1 = std::max(u1, u); v0 = std::min(v0, v); v1 = std::max(v1, v);
    for (int n : {c - 1, c + 1, c - W, c + W})
      if (grid[n] == EMPTY) {
        grid[n] = FILLED;
        stack.push_back(n);
      }
  }
  // One more ring of cells under the lines, so that no gap shows between fill and lines.
  u0 = std::max(u0 - 1, 1), v0 = std::max(v0 - 1, 1), u1 = std::min(u1 + 1, W - 2), v1 = std::min(v1 + 1, H - 2);
  for (int v = v0; v <= v1; ++v)
    for (int u = u0; u <= u1; ++u) {
      int c = v * W + u;
      if (grid[c] == WALL && (grid[c - 1] == FILLED || grid[c + 1] == FILLED || grid[c - W] == FILLED || grid[c + W] == FILLED))
        grid[c] = UNDER;
    }
  auto mask = std::make_shared<Mask>();
  mask->w = u1 - u0 + 1;
  mask->h = v1 - v0 + 1;
  for (int v = v0; v <= v1; ++v)
    for (int u = u0; u <= u1; ++u) mask->on.push_back(grid[v * W + u] >= FILLED);
  Item fill;
  fill.id = newId();
  fill.group = newId();
  fill.color = gTools.color;
  fill.mask = mask;
  fill.place = {cell, 0, g.x0 + u0 * cell, 0, cell, g.y0 + v0 * cell};
  pushUndo();
  auto& items = editPanel().items;
  // Under the lines: below the lowest stroke, above the fills under it.
  auto at = std::find_if(items.begin(), items.end(), [](const Item& it) { return !it.isFill(); });
  items.insert(at, fill);
  ++gProject.paints;
  return true;
}

// ---- pointer events

static Item* activeStroke() {
  if (!panelAt(gProject.current)) return nullptr;
  for (Item& it : gProject.panels[gProject.current].items)
    if (it.id == sActive) return &it;
  return nullptr;
}

void pointerDown(Pt p) {
  endOperation();
  sDown = sLast = p;
  switch (gTools.tool) {
    case BRUSH: {
      Panel& pn = beginEdit();
      Item it;
      it.id = sActive = newId();
      it.group = newId();
      it.color = gTools.color;
      it.width = gTools.pensize;
      it.pts = {p};
      pn.items.insert(gTools.behind ? pn.items.begin() : pn.items.end(), it);
      sOp = DRAW;
      break;
    }
    case ERASER:
      sOp = ERASE;
      eraseAlong(p, p);
      break;
    case PAINT:
      paintAt(p);
      break;
    case SELECT:
      selectDown(p);
      break;
  }
}

void pointerMove(Pt p) {
  if (sOp == DRAW) {
    Item* it = activeStroke();
    if (it && std::hypot(p.x - it->pts.back().x, p.y - it->pts.back().y) >= 2) it->pts.push_back(p);
  } else if (sOp == ERASE) {
    eraseAlong(sLast, p);
  } else if (sOp == MOVE) {
    transformSelection({1, 0, p.x - sLast.x, 0, 1, p.y - sLast.y});
  }
  sLast = p;
}

void pointerUp() {
  if (sOp == RECT) selectUp();
  endOperation();
}

// The finger left on the view after a two-finger gesture restarts the drag.
void resetInitialClick(Pt p) {
  endOperation();
  sDown = sLast = p;
  if (gTools.tool == SELECT && !selectedItems().empty()) sOp = MOVE;
}

void gesture(Pt d, float scale, float rotation, Pt pivot) {
  // Moves by d, then scales and rotates (counter-clockwise, radians) about the pivot.
  float c = std::cos(rotation) * scale, s = std::sin(rotation) * scale;
  Affine about{c, -s, pivot.x - c * pivot.x + s * pivot.y, s, c, pivot.y - s * pivot.x - c * pivot.y};
  transformSelection(mul(about, {1, 0, d.x, 0, 1, d.y}));
}

void cancelOperation() {
  if (sEditing) popUndo();
  endOperation();
}

// ---- drawing view

void drawCurrentPanel(int ctx) {
  if (gGles.w <= 0 || gGles.h <= 0) return;
  gGles.buf.resize(size_t(gGles.w) * gGles.h * 4);
  Canvas c{gGles.w, gGles.h, gGles.buf.data()};
  Affine toPix = pixelMap(gGles.mvp, c.w, c.h);
  clearCanvas(c);
  const Panel* p = panelAt(gProject.current);
  const Panel* before = panelAt(gProject.current - 1);
  bool view = ctx == DRAWING_VIEW;
  if (p && p->photo) drawPhoto(c, toPix, *p->photo);
  if (view && gTools.onion && before) drawItems(c, toPix, before->items, .25f);
  if (p) drawItems(c, toPix, p->items, 1);
  Box b;
  if (view && selectionBox(b)) drawFrame(c, toPix, b);
  if (view && sOp == RECT)
    drawFrame(c, toPix, {std::min(sDown.x, sLast.x), std::min(sDown.y, sLast.y), std::max(sDown.x, sLast.x),
                         std::max(sDown.y, sLast.y)});
}
