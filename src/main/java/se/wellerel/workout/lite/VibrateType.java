/*
 * Names three vibration kinds: HIGH, LOW and END.
 */
package se.wellerel.workout.lite;

public enum VibrateType{
  HIGH,
  LOW,
  END;
}
