package galbeto.animation.nativeCore;

public class ToolManager {
  
}
