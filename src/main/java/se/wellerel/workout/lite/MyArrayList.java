/*
 * Holds at most the three most recent Float values, overwriting the oldest in rotation, and
 * averages whatever it holds.
 */
package se.wellerel.workout.lite;

import java.util.ArrayList;

public class MyArrayList<T> extends ArrayList<Float> {

   private static final long serialVersionUID = 1481207374808851574L;
   private int mIndex = 0;
   private final int mValuesCount = 3;

   public MyArrayList() {
   }

   @Override
   public boolean add(Float object) {
      if (super.size() < mValuesCount) {
         return super.add(object); // If we have less than 3 values we add them
      }
      // Example: after a, b and c, adding d gives [d, b, c], then e gives [d, e, c], f gives [d,
      // e, f] and g wraps round to [g, e, f].
      if (mIndex == mValuesCount) { // If we reach 3 we start over
         mIndex = 0;
      }
      super.set(mIndex++, object);

      return true;
   }

   @Override
   public void clear() {
      super.clear();
      mIndex = 0;
   }

   /**
    * An empty list gives NaN, since the sum 0 is divided by a size of 0.
    */
   public float getMean() {
      float mean = 0;
      for (float f : this) {
         mean += f;
      }
      return mean / size();
   }
}
