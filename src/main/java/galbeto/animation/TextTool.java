/*
 * Text tool for the native tool manager. All three pointer handlers return true, and only
 * pointer-down is logged with its coordinates. registerToManager hands the manager a wrapper
 * around this object's native pointer.
 */
package galbeto.animation;

import android.util.Log;

import galbeto.animation.nativeCore.PFT_ToolCallback;
import galbeto.animation.nativeCore.PFT_ToolManager;
import galbeto.animation.nativeCore.SWIGTYPE_p_PFT_ToolCallback;

public class TextTool extends PFT_ToolCallback {

  @Override
  public boolean pointerDown(EventContext ctx, float x, float y) {
    Log.i("BoomGoggles", "textTool event down: "+x+","+y);
    return true;
  }

  @Override
  public boolean pointerMove(EventContext ctx, float x, float y) {
    return true;
  }

  @Override
  public boolean pointerUp(EventContext ctx) {
    return true;
  }
  
  void registerToManager(PFT_ToolManager t) {
    // getCPtr(this) gives the native pointer of this callback object; the wrapper only points at
    // it.
    t.setTextTool( new mySwigWrapper(getCPtr(this)) );
  }

  // Wraps the native pointer of this tool without taking ownership of it.
  public class mySwigWrapper extends SWIGTYPE_p_PFT_ToolCallback{
    mySwigWrapper(long cptr) {
      super(cptr, false);
    }
  }
}
