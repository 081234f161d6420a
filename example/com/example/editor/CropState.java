/*
 * Carries the angle that Editor.onRotated logs; a newly built instance gives 0.
 */
package com.example.editor;

/** A state model: the caller hands it to the methods that take it. */
public class CropState {
  public int angle;
}
