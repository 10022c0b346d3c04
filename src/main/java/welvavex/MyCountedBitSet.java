package welvavex;

import java.io.Serializable;
import java.util.Arrays;

/***** Simple dense counted numbers set *****/

public class MyCountedBitSet
  extends MyNumSet
  implements Cloneable, Serializable, Comparable
  {
   // Object Identification
   static final long serialVersionUID = 1L;   // serialized version signature

   // Object Variables
   byte[] _count;   // counters 0 to the length of the byte counter array - 1

   /***** Constructors *****/

   /* Initialize New Counted Bit Set Using Size Of Counter Array */
   public MyCountedBitSet(int size)
     {
      // Index i holds how many times number i has been added; the array length fixes the range of
      // numbers, and add, remove or contains past it throws.
      _count = new byte[size];
     }

   /* Clone Constructor */
   public MyCountedBitSet(MyCountedBitSet bitSet)
     throws CloneNotSupportedException
     {
      // Copies the counter array, so later changes to either set do not reach the other.
      _count = (byte[])bitSet._count.clone();
     }

   /* Get Integer Value of Set */
   public int intValue()
     {
      // Keeps presence only: any non-zero count sets bit i, and numbers from 32 up are dropped.
      // Counts {0:2, 3:1} give binary 1001 = 9.
      int bits = 0;             // value to return

      // Copy counter flags into bit value flags
      for (int i = Math.min(_count.length, 32); --i >= 0;)
        if (_count[i] != 0)                       // if any counts then set real flag in value
          bits |= 1<<i;

      // Return the Integer Value of Set
      return bits;
     }

   /* Get Hash Code of Set */
   public int hashCode()
     {
      // Bit i takes the low bit of count i, and a count above 1 also sets bit i plus the length
      // when that is below 32. With length 9, counts {0:3, 2:2} set bits 0, 9 and 11.
      int key = 0;

      for (int i = Math.min(_count.length, 32); --i >= 0;)
        {
        final int count = _count[i];

        if ((count&1) != 0)
          key |= 1<<i;

        int j;
        if (count > 1 && (j = i+_count.length) < 32)
          key |= 1<<j;
        }

      return key;
     }

   /* Check Set Equality */
   public boolean isEqualTo(MyCountedBitSet set)
     {
      if (set == this)
        return true;

      // Sets of different lengths are equal when the shared part matches and the longer tail holds
      // only zeros.
      if (_count.length == set._count.length)
        return Arrays.equals(_count, set._count);

      int min = Math.min(_count.length, set._count.length);
      int i;

      for (i = 0; i < min; i++)
        if (_count[i] != set._count[i])
          return false;

      if (_count.length > set._count.length)
        {
        while (i < _count.length)
          if (_count[i++] != 0)
            return false;
        }
      else
        {
        while (i < set._count.length)
          if (set._count[i++] != 0)
            return false;
        }

      return true;
     }

   /* Check Set Equality */
   public boolean isEqualTo(MyBitSet bitSet)
     {
      // A bit set member at or past the counter length can never be matched.
      if (bitSet.highest() >= _count.length)
        return false;

      for (int i = _count.length; --i >= 0;)
        if (_count[i] != bitSet.countOf(i))
          return false;

      return true;
     }

   /* Check if Set is Empty */
   public boolean isEmpty()
     {
      for (int i = _count.length; --i >= 0;)
        if (_count[i] != 0)
          return false;

      return true;
     }

   /* Check if Set is Simple Count */
   public boolean isSimpleCount()
     {
      // True when no number was added more than once; an empty set also counts as simple.
      for (int i = _count.length; --i >= 0;)
        if (_count[i] > 1)
          return false;

      return true;
     }

   /* Check if Intersects Bit Set */
   public boolean intersects(MyCountedBitSet set)
     {
      for (int i = Math.min(_count.length, set._count.length); --i >= 0;)
        if (_count[i] != 0 && set._count[i] != 0)
          return true;

      return false;
     }

   /* Check if Intersects Bit Set */
   public boolean intersects(MyBitSet bitSet)
     {
      if (bitSet.isEmpty())
        return false;

      // Only numbers below both the counter length and one past the bit set's highest member can
      // be shared.
      final int end = Math.min(_count.length, bitSet.highest() + 1);

      for (int i=bitSet.lowest(); i<end; i++)
        if (_count[i] != 0 && bitSet.contains(i))
          return true;

      return false;
     }

   /* Check if Subset Including Empty Set */
   public boolean subsetOf(MyCountedBitSet set)
     {
      int len = _count.length;

      // Counters past the other set's length must be zero, since the other holds nothing there;
      // then each shared count must not exceed the other's.
      if (len > set._count.length)
        {
        for (int i=set._count.length; i<len; i++)
          if (_count[i] != 0)
          return false;

        len = set._count.length;
        }

      for (int i=0; i<len; i++)
        if (_count[i] > set._count[i])
          return false;

      return true;
     }

   /* Check if Subset Including Empty Set */
   public boolean subsetOf(MyBitSet bitSet)
     {
      int len = _count.length;

      // Numbers from 32 up are treated as outside the bit set, so any count there rules out a
      // subset.
      if (len > 32)
        {
        for (int i=32; i<len; i++)
          if (_count[i] != 0)
          return false;

        len = 32;
        }

      for (int i=0; i<len; i++)
        {
        if (_count[i] > bitSet.countOf(i))
          return false;
        }

      return true;
     }

   /* Check if Superset Including Empty Set */
   public boolean supersetOf(MyCountedBitSet set)
     {
      return set.subsetOf(this);
     }

   /* Check if Superset Including Empty Set */
   public boolean supersetOf(MyBitSet bitSet)
     {
      // Tests presence only, not counts; a bit set member past the counter length means this is
      // not a superset.
      final int end = bitSet.highest() + 1;

      if (end > _count.length)
        return false;

      for (int i=0; i<end; i++)
        if (_count[i] == 0 && bitSet.contains(i))
          return false;

      return true;
     }

   /* Check If Number Set Contains Value */
   public boolean contains(int value)
     {
      return _count[value] != 0;
     }

   /* Get Maximum Count of items in Set */
   public int getMaxCount()
     {
      // Starts at 0, so an empty set returns 0.
      byte n = 0;

      for (int i = _count.length; --i >= 0;)
        n = (byte)Math.max(n, _count[i]);

      return (int)n;
     }

   /* Get Count of items in Number Set For Given Number */
   public int countOf(int idx)
     {
      return _count[idx];
     }

   /* Return total number of intersecting numbers between bit sets */
   public int countIntersections(MyBitSet bitSet)
     {
      int count = 0;

      if (bitSet.isEmpty())
        return 0;

      // Counts numbers present in both, ignoring how many times each was added here.
      final int end = Math.min(_count.length, bitSet.highest() + 1);

      for (int i=bitSet.lowest(); i<end; i++)
        if (_count[i] != 0 && bitSet.contains(i))
          count++;

      return count;
     }

   /* Return total number of intersecting numbers between bit sets */
   public int countIntersections(MyCountedBitSet bitSet)
     {
      int count = 0;

      // Each shared number adds the smaller of its two counts: {1:2, 4:1} against {1:3, 4:0} gives
      // 2.
      for (int i = Math.min(_count.length, bitSet._count.length); --i >= 0;)
        count += Math.min(_count[i], bitSet._count[i]);

      return count;
     }

   /* Get Lowest Number in Set */
   public int lowest()
     {
      for (int i = 0; i < _count.length; ++i)
        if (_count[i] != 0)
          return i;

      return NotFound;
     }

   /* Get Highest Number in Set */
   public int highest()
     {
      for (int i = _count.length; --i >= 0;)
        if (_count[i] != 0)
          return i;

      return NotFound;
     }

   /* Get Next Number in Set */
   public int next(int idx)
     {
      // Idx itself is returned when present.
      for (int i= idx; i<_count.length; i++)
        if (_count[i] != 0)
          return i;

      return NotFound;
     }

   /* Get Total Count of items in Set */
   public int count()
     {
      int count = 0;

      // Sums the counts, so {2:3, 5:1} gives 4, while countSimple gives 2 for the same set.
      for (int i = _count.length; --i >= 0;)
        count += _count[i];

      return count;
     }

   /* Get Count of Set */
   public int countSimple()
     {
      int n = 0;

      for (int i = _count.length; --i >= 0;)
        if (_count[i] != 0)
          ++n;

      return n;
     }

   /* Add Value To Number Set */
   public void add(int value)
     {
      // Counts are signed bytes, so more than 127 adds of one number wrap the count negative.
      ++_count[value];
     }

   /* Remove Value From Number Set */
   public void remove(int value)
     {
      // A count never drops below zero; removing an absent number does nothing.
      if (_count[value] > 0)
        --_count[value];
     }

   /* Clear All Values */
   public void clear()
     {
      Arrays.fill(_count, (byte)0);
     }

   /* Intersect With Another Bit Set */
   public void intersectSet(MyCountedBitSet bitSet)
     {
      // Keeps the smaller count per number; counters past the other set's length are zeroed, as
      // nothing there can be shared.
      final int intersect = Math.min(_count.length, bitSet._count.length);

      // Intersect with the other bit set
      for (int i = 0; i < intersect; ++i)
        {
        byte n = bitSet._count[i];

        if (n < _count[i])
          _count[i] = n;
        }

      // Fill rest of set with zeroes
      if (intersect < _count.length)
        Arrays.fill(_count, intersect, _count.length, (byte)0);
     }

   /* Intersect With Another Bit Set */
   public void intersectSet(MyBitSet bitSet)
     {
      // The result is plain presence: a surviving number gets count 1 whatever its count was.
      final int intersect = Math.min(_count.length, bitSet.highest()+1);

      // Intersect with the other type of bit set
      for (int i = 0; i < intersect; ++i)
        _count[i] = (byte)(_count[i] != 0 && bitSet.contains(i) ? 1 : 0);

      // Fill rest of set with zeroes
      if (intersect < _count.length)
        Arrays.fill(_count, intersect, _count.length, (byte)0);
     }

   /* Union With Another Bit Set */
   public void unionSet(MyCountedBitSet bitSet)
     {
      // Keeps the larger count per number; walks the other set's length, so this set must be at
      // least as long or the index throws.
      for (int i = bitSet._count.length; --i >= 0;)
        {
        byte n = bitSet._count[i];

        if (n > _count[i])
          _count[i] = n;
        }
     }

   /* Union With Another Bit Set */
   public void unionSet(MyBitSet bitSet)
     {
      // Numbers of the bit set that are absent here get count 1; existing counts are left
      // unchanged.
      if (!bitSet.isEmpty())
        {
        final int end = bitSet.highest()+1;
        int pos = bitSet.lowest();

        while (pos < end)
          {
          if (_count[pos] == 0 && bitSet.contains(pos))
            _count[pos] = 1;

          pos++;
          }
        }
     }

   /* Add Another Bit Set */
   public void addSet(MyCountedBitSet bitSet)
     {
      // Adds counts number by number; this set must be at least as long as the other.
      for (int i = bitSet._count.length; --i >= 0;)
        _count[i] += bitSet._count[i];
     }

   /* Add Another Bit Set */
   public void addSet(MyBitSet bitSet)
     {
      // Reads the bit mask directly and clears its lowest set bit each round, so each member adds
      // exactly one.
      int bits = bitSet._bits;

      while (bits != 0)
        {
        final int pos = lowest(bits);
        _count[pos]++;
        bits &= ~(1<<pos);
        }
     }

   /* Subtract Another Bit Set */
   public void minusSet(MyCountedBitSet bitSet)
     {
      for (int i = Math.min(_count.length, bitSet._count.length); --i >= 0;)
        {
        final byte n = bitSet._count[i];

        // Subtraction stops at zero: a count of 2 minus 5 leaves 0.
        if (_count[i] > n)
          _count[i] -= n;
        else
          _count[i] = 0;
        }
     }

   /* Subtract Another Bit Set */
   public void minusSet(MyBitSet bitSet)
     {
      int bits = bitSet._bits;

      while (bits != 0)
        {
        final int pos = lowest(bits);

        // Members come in rising order, so the first one past the counter length means all later
        // ones are too.
        if (pos >= _count.length)
          return;

        if (_count[pos] > 0)
          _count[pos]--;

        bits &= ~(1<<pos);
        }
     }

   /* Subtract Another Bit Set */
   public void minusSet(int bits)
     {
      while (bits != 0)
        {
        final int pos = lowest(bits);

        if (pos >= _count.length)
          return;

        if (_count[pos] > 0)
          _count[pos]--;

        bits &= ~(1<<pos);
        }
     }

   /* Set From Another Bit Set */
   public void setSet(MyCountedBitSet bitSet)
     {
      try
        {
        // Reuses the array when lengths match; otherwise takes a copy of the other array, so this
        // set's length can change.
        if (bitSet._count.length == _count.length)
          System.arraycopy(bitSet._count, 0, _count, 0, _count.length);
        else
          {
          _count = (byte[])bitSet._count.clone();
          }
        }
      catch (Throwable t)
        {
         // Passes any Throwable on unchanged, without wrapping or declaring it.
         throw(rethrow(t));
        }
     }

   /* Set From Another Bit Set */
   public void setSet(MyBitSet bitSet)
     {
      // Cleared first, so only the bit set's members end with count 1.
      Arrays.fill(_count, (byte)0);

      int bits = bitSet._bits;

      while (bits != 0)
        {
        final int pos = lowest(bits);
        _count[pos] = 1;
        bits &= ~(1<<pos);
        }
     }

   /* Set Range of numbers */
   public void setRange(int len, byte value)
     {
      // Numbers 0 to len-1 take value, the rest 0; len past the array length throws.
      Arrays.fill(_count, 0, len, value);

      if (len < _count.length)
        Arrays.fill(_count, len, _count.length, (byte)0);
     }

   /* Set Range of numbers */
   public void setRange(int lowVal, int highVal, byte value)
     {
      // Only lowVal up to highVal-1 take value; an empty or reversed range leaves the set empty.
      Arrays.fill(_count, (byte)0);

      if (lowVal < highVal)
        Arrays.fill(_count, lowVal, highVal, value);
     }

   /* Get Sum of Number Set */
   public int getSum(int[] data)
     {
      int i = 0;

      // Weights each count by data at that number: counts {1:2, 3:1} with data[1]=5 and data[3]=7
      // give 17.
      for (int n = Math.min(_count.length, data.length); --n >= 0;)
        i += _count[n] * data[n];

      return i;
     }

   /* Get Product of Number Set */
   public long getProduct(int[] data)
     {
      long i = 1;

      // Each present number multiplies in its count times its data, not data raised to the count:
      // count 2 with data 5 multiplies by 10. An empty set gives 1.
      for (int n = Math.min(_count.length, data.length); --n >= 0;)
        {
        long j = _count[n];
        if (j != 0)
          i *= j * data[n];
        }

      return i;
     }

   /* Show Numbers With Strings */
   public String toString(String[] data)
     {
      StringBuffer buf = new StringBuffer();

      for (int i = 0, n = Math.min(_count.length, data.length); i < n; ++i)
        for (int c = _count[i]; c > 0; --c)
          buf.append(data[i]);

      return buf.toString();
     }

   /* Show Otherwise Indistinguishable Bit Set */
   public String toString()
     {
      StringBuffer buf = new StringBuffer();

      // Prints each number plus one, once per count: counts {0:2, 4:1} print "115".
      for (int i = 0; i < _count.length; ++i)
        for (int c = _count[i]; c > 0; --c)
          buf.append(i+1);

      return buf.toString();
     }

   /* Clone Bit Set */
   public Object clone()
     {
      try
        {
        MyCountedBitSet obj = (MyCountedBitSet)super.clone();
        // The inherited clone shares the array reference, so the array is copied to keep the clone
        // independent.
        obj._count = (byte[])_count.clone();
        return obj;
        }
      catch (Throwable t)
        {
         throw(rethrow(t));
        }
     }

   /* Inplementation of Comparable */
   public int compareTo(Object o)
     {
      if (o instanceof MyCountedBitSet)
        {
        MyCountedBitSet set = (MyCountedBitSet)o;
        int min = Math.min(_count.length, set._count.length);

        // The first differing count decides, and the larger count sorts first; a non-zero tail on
        // this set sorts it first, on the other set sorts it after.
        for (int i=0; i<min; i++)
          if (set._count[i] != _count[i])
            return _count[i] > set._count[i] ? -1 : 1;

        for (int i=min; i<_count.length; i++)
          if (_count[i] != 0)
            return -1;

        for (int i=min; i<set._count.length; i++)
          if (set._count[i] != 0)
            return 1;

        return 0;
        }
      else if (o instanceof MyBitSet)
        {
        MyBitSet set = (MyBitSet)o;
        // Compared against the bit set's counts up to its highest member; a bit set reaching past
        // this set's length sorts this set after it.
        int max = set.highest()+1;
        int min = Math.min(_count.length, max);

        for (int i=0; i<min; i++)
          {
          int count = set.countOf(i);

          if (count != _count[i])
            return _count[i] > count ? -1 : 1;
          }

        for (int i=min; i<_count.length; i++)
          if (_count[i] != 0)
            return -1;

        if (_count.length < max)
          return 1;

        return 0;
        }

      // Any other object, null included, compares as greater than this set.
      return -1;
     }

   /* Combine Checked Exception and Throwable */
   private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T
     {
      // Never returns; the RuntimeException return type only lets callers write throw rethrow(t)
      // so the branch is seen to end.
      throw ((T)ex);   // unchecked cast lets any Throwable pass undeclared
     }
  }
