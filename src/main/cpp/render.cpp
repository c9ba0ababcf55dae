// Software rasterizer: panels into RGBA buffers laid out as glReadPixels returns them (row 0 is
// the bottom row), white behind the drawing; template thumbnails as BMP files.
#include "core.h"
#include "model.h"

#include <algorithm>
#include <cmath>

Gles gGles;

// Model -> pixels for a 4x4 MVP stored row by row (the Java side hands over transposed GL
// matrices); pixel (x, y) covers [x, x+1) x [y, y+1), y counted from the bottom.
Affine pixelMap(const float* m, int w, int h) {
  float hw = w / 2.f, hh = h / 2.f;
  return {m[0] * hw, m[1] * hw, (m[3] + 1) * hw, m[4] * hh, m[5] * hh, (m[7] + 1) * hh};
}

void clearCanvas(Canvas& c) { std::fill(c.px, c.px + size_t(c.w) * c.h * 4, 255); }

static void blend(uint8_t* d, uint32_t color, float a) {
  a *= (color & 255) / 255.f;
  for (int k = 0; k < 3; ++k) {
    float s = (color >> (24 - 8 * k)) & 255;
    d[k] = uint8_t(d[k] + (s - d[k]) * a + .5f);
  }
}

struct Rect { int x0, y0, x1, y1; };

// The pixels that a pixel-space box touches, within the canvas.
static Rect clip(const Canvas& c, float x0, float y0, float x1, float y1) {
  auto at = [](float v, int hi) { return (int)std::floor(std::clamp(v, 0.f, (float)hi)); };
  return {at(x0, c.w), at(y0, c.h), at(std::ceil(x1), c.w), at(std::ceil(y1), c.h)};
}

static Rect clip(const Canvas& c, const Affine& t, float w, float h) {  // the box (0,0)-(w,h) under t
  Box b{1e30f, 1e30f, -1e30f, -1e30f};
  for (Pt p : {Pt{0, 0}, Pt{w, 0}, Pt{0, h}, Pt{w, h}}) {
    Pt q = t(p);
    b = {std::min(b.x0, q.x), std::min(b.y0, q.y), std::max(b.x1, q.x), std::max(b.y1, q.y)};
  }
  return clip(c, b.x0, b.y0, b.x1, b.y1);
}

// A round-capped polyline in pixel space, anti-aliased, blended once where segments overlap.
static void drawStroke(Canvas& c, const std::vector<Pt>& pts, float radius, uint32_t color, float alpha) {
  Box b{1e30f, 1e30f, -1e30f, -1e30f};
  for (Pt p : pts) b = {std::min(b.x0, p.x), std::min(b.y0, p.y), std::max(b.x1, p.x), std::max(b.y1, p.y)};
  float m = radius + 1;
  Rect r = clip(c, b.x0 - m, b.y0 - m, b.x1 + m, b.y1 + m);
  if (r.x0 >= r.x1 || r.y0 >= r.y1) return;
  int bw = r.x1 - r.x0;
  std::vector<float> cov(size_t(bw) * (r.y1 - r.y0), 0.f);
  for (size_t i = pts.size() > 1 ? 1 : 0; i < pts.size(); ++i) {
    Pt a = pts[i ? i - 1 : 0], e = pts[i];
    Rect s = clip(c, std::min(a.x, e.x) - m, std::min(a.y, e.y) - m, std::max(a.x, e.x) + m, std::max(a.y, e.y) + m);
    for (int y = s.y0; y < s.y1; ++y)
      for (int x = s.x0; x < s.x1; ++x) {
        float v = std::min(radius + .5f - distToSegment({x + .5f, y + .5f}, a, e), 1.f);
        float& cv = cov[size_t(y - r.y0) * bw + x - r.x0];
        cv = std::max(cv, v);
      }
  }
  for (int y = r.y0; y < r.y1; ++y)
    for (int x = r.x0; x < r.x1; ++x) {
      float v = cov[size_t(y - r.y0) * bw + x - r.x0];
      if (v > 0) blend(c.px + (size_t(y) * c.w + x) * 4, color, v * alpha);
    }
}

static void drawFill(Canvas& c, const Item& it, const Affine& toPix, float alpha) {
  Affine t = mul(toPix, it.place), inv = invert(t);
  const Mask& m = *it.mask;
  Rect r = clip(c, t, m.w, m.h);
  for (int y = r.y0; y < r.y1; ++y)
    for (int x = r.x0; x < r.x1; ++x) {
      Pt q = inv({x + .5f, y + .5f});
      int u = (int)std::floor(q.x), v = (int)std::floor(q.y);
      if (u >= 0 && v >= 0 && u < m.w && v < m.h && m.on[v * m.w + u])
        blend(c.px + (size_t(y) * c.w + x) * 4, it.color, alpha);
    }
}

void drawItems(Canvas& c, const Affine& toPix, const std::vector<Item>& items, float alpha) {
  float scale = scaleOf(toPix);
  for (const Item& it : items) {
    if (it.isFill()) {
      drawFill(c, it, toPix, alpha);
    } else {
      std::vector<Pt> px;
      for (Pt p : it.pts) px.push_back(toPix(p));
      drawStroke(c, px, std::max(it.width * scale / 2, .6f), it.color, alpha);
    }
  }
}

// The photo covers the 5000 x 3750 picture around the origin, keeping its aspect (bilinear).
void drawPhoto(Canvas& c, const Affine& toPix, const Photo& ph) {
  float s = std::max(5000.f / ph.w, 3750.f / ph.h);
  Affine t = mul(toPix, {s, 0, -ph.w * s / 2, 0, -s, ph.h * s / 2});  // photo pixel -> canvas pixel
  Affine inv = invert(t);
  Rect r = clip(c, t, ph.w, ph.h);
  auto at = [&](int x, int y) { return &ph.rgb[(size_t(y) * ph.w + x) * 3]; };
  for (int y = r.y0; y < r.y1; ++y)
    for (int x = r.x0; x < r.x1; ++x) {
      Pt q = inv({x + .5f, y + .5f});
      if (q.x < 0 || q.y < 0 || q.x >= ph.w || q.y >= ph.h) continue;
      float u = std::clamp(q.x - .5f, 0.f, ph.w - 1.f), v = std::clamp(q.y - .5f, 0.f, ph.h - 1.f);
      int i = (int)u, j = (int)v, i1 = std::min(i + 1, ph.w - 1), j1 = std::min(j + 1, ph.h - 1);
      float fx = u - i, fy = v - j;
      uint8_t* d = c.px + (size_t(y) * c.w + x) * 4;
      for (int k = 0; k < 3; ++k) {
        float top = at(i, j)[k] + (at(i1, j)[k] - at(i, j)[k]) * fx;
        float bottom = at(i, j1)[k] + (at(i1, j1)[k] - at(i, j1)[k]) * fx;
        d[k] = uint8_t(top + (bottom - top) * fy + .5f);
      }
    }
}

// A thin frame (the selection box) around a model-space box.
void drawFrame(Canvas& c, const Affine& toPix, const Box& b) {
  std::vector<Pt> px;
  for (Pt p : {Pt{b.x0, b.y0}, Pt{b.x1, b.y0}, Pt{b.x1, b.y1}, Pt{b.x0, b.y1}, Pt{b.x0, b.y0}}) px.push_back(toPix(p));
  drawStroke(c, px, 1, 0x3080ffff, 1);
}

int renderPanelInto(int panel, int w, int h, const float* rowMajor, uint8_t* out) {
  Canvas c{w, h, out};
  Affine toPix = pixelMap(rowMajor, w, h);
  clearCanvas(c);
  if (const Panel* p = panelAt(panel)) {
    if (p->photo) drawPhoto(c, toPix, *p->photo);
    drawItems(c, toPix, p->items, 1);
  }
  return w * h * 4;
}

int pfPanelCount() {
  Guard g(gLock);
  return (int)gProject.panels.size();
}

int pfRenderPanel(int index, int width, int height, const float* mvp, unsigned char* rgba) {
  float t[16];
  for (int i = 0; i < 16; ++i) t[i] = mvp[(i % 4) * 4 + i / 4];  // column-major -> row-major
  Guard g(gLock);
  return renderPanelInto(index, width, height, t, rgba);
}

// The template's drawing fitted into a kThumbW x kThumbH 24-bit BMP (rows bottom first, as the
// canvas holds them).
std::vector<uint8_t> templateThumbnail(const Panel& p) {
  std::vector<uint8_t> px(kThumbW * kThumbH * 4);
  Canvas c{kThumbW, kThumbH, px.data()};
  clearCanvas(c);
  if (!p.items.empty()) {
    Box b{1e30f, 1e30f, -1e30f, -1e30f};
    for (const Item& it : p.items) {
      Box ib = bounds(it);
      b = {std::min(b.x0, ib.x0), std::min(b.y0, ib.y0), std::max(b.x1, ib.x1), std::max(b.y1, ib.y1)};
    }
    float s = .85f * std::min(kThumbW / (b.x1 - b.x0), kThumbH / (b.y1 - b.y0));
    drawItems(c, {s, 0, kThumbW / 2.f - s * (b.x0 + b.x1) / 2, 0, s, kThumbH / 2.f - s * (b.y0 + b.y1) / 2},
              p.items, 1);
  }
  const int stride = (kThumbW * 3 + 3) & ~3;
  std::vector<uint8_t> f(kThumbBytes, 0);
  auto put = [&](int at, uint32_t v, int n) {
    for (int k = 0; k < n; ++k) f[at + k] = uint8_t(v >> (8 * k));
  };
  f[0] = 'B';
  f[1] = 'M';
  put(2, kThumbBytes, 4);
  put(10, 54, 4);  // pixel data offset
  put(14, 40, 4);  // BITMAPINFOHEADER
  put(18, kThumbW, 4);
  put(22, kThumbH, 4);
  put(26, 1, 2);   // planes
  put(28, 24, 2);  // bits per pixel
  put(34, stride * kThumbH, 4);
  for (int y = 0; y < kThumbH; ++y)
    for (int x = 0; x < kThumbW; ++x)
      for (int k = 0; k < 3; ++k) f[54 + y * stride + x * 3 + k] = px[(y * kThumbW + x) * 4 + 2 - k];
  return f;
}
