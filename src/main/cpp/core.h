// The native core's entry points shared between its parts (the exporter renders through them).
#pragma once

// Number of panels of the open project.
int pfPanelCount();

// Renders panel `index` of the open project, with its background photo, into `rgba`
// (width * height * 4 bytes, laid out as glReadPixels returns it) under the column-major 4x4
// matrix `mvp` (model units to clip space). Returns the number of bytes written.
int pfRenderPanel(int index, int width, int height, const float* mvp, unsigned char* rgba);
