/*
 * Abstracts a timeline's cell count, current cell, and selecting a cell by index.
 */
package galbeto.animation;

public interface TimelineCtrl {
      public long numCells();
      public long currentCell();
      public void selectCell(long index);
}
