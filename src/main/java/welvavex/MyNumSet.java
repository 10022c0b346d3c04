package welvavex;

/**
 * Base for number sets. The static helpers work on raw int, long and short bit masks, eleven bits
 * at a time, through lookup tables.
 */
public abstract class MyNumSet
  implements Cloneable
  {
   /**
    * Tables cover 11-bit chunks of 2048 entries; an int spans at most 3 chunks, a long 6.
    */
   static final int T_BITS = 11;
   static final int T_LENGTH = 1<<T_BITS;
   static final int T_MASK = T_LENGTH - 1;

   // Object Variables
   static final byte[] countTable = new byte[T_LENGTH];   // lookup table for counting number of bits
   static final byte[] lowestTable = new byte[T_LENGTH];  // find the lowest set bit in the table
   static final byte[] highestTable = new byte[T_LENGTH]; // find the highest set bit in the table

   /***** Constructors *****/

   /* Build Bit Lookup Tables */
   static
     {
      // Index 0 has no set bit, so lowest and highest hold -1 there; the helpers look up only
      // non-zero chunks.
      countTable[0] = 0;
      lowestTable[0] = -1;
      highestTable[0] = -1;

      for (int i=1, n=2, h=0; i<T_LENGTH; ++i)
        {
         // The bit count of i is that of i without its low bit, plus the low bit: 6 gives count(3)
         // + 0 = 2.
         countTable[i] = (byte)(countTable[i>>>1] + (i&1));
         // An odd i has lowest bit 0; an even i has one more than i/2: 12 gives lowest(6) + 1 = 2.
         lowestTable[i] = (byte)((i&1) != 0 ? 0 : lowestTable[i>>>1]+1);

         // h is the floor of log2 i, raised whenever i reaches the next power of two n: at i = 8,
         // h becomes 3 and n becomes 16.
         if (i == n)
           {
            ++h;
            n <<= 1;
           }

         highestTable[i] = (byte)h;
        }
     }

   /* Default Constructor */
   public MyNumSet()
     {
     }

   /* Clone Object */
   public Object clone()
     {
      try {return(super.clone());} catch (CloneNotSupportedException ex) {throw(new RuntimeException(ex));}
     }

   /* Get Integer Value of Set */
   public abstract int intValue();

   /* Get Hash Code of Set */
   public abstract int hashCode();

   /* Check Set Equality */
   public boolean equals(Object o)
     {
      if (o == this)
        return true;

      // Goes to the overload for the runtime type of o, so equality is decided by the subclass
      // isEqualTo.
      if (o instanceof MyBitSet)
        return isEqualTo((MyBitSet)o);

      if (o instanceof MyCountedBitSet)
        return isEqualTo((MyCountedBitSet)o);

      return false;
     }

   /* Check if Set is Empty */
   public abstract boolean isEmpty();

   /* Check Set Equality */
   public abstract boolean isEqualTo(MyBitSet set);

   /* Check Set Equality */
   public abstract boolean isEqualTo(MyCountedBitSet set);

   /* Check Set Equality */
   public boolean isEqualTo(MyNumSet set)
     {
      if (set == this)
        return true;

      if (set instanceof MyBitSet)
        return isEqualTo((MyBitSet)set);

      if (set instanceof MyCountedBitSet)
        return isEqualTo((MyCountedBitSet)set);

      // Only the two known subclasses are accepted; any other set, or null, throws.
      throw(new IllegalArgumentException());
     }

   /* Check if Intersects Bit Set */
   public abstract boolean intersects(MyBitSet set);

   /* Check if Intersects Bit Set */
   public abstract boolean intersects(MyCountedBitSet set);

   /* Check if Intersects Bit Set */
   public boolean intersects(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        return intersects((MyBitSet)set);

      if (set instanceof MyCountedBitSet)
        return intersects((MyCountedBitSet)set);

      throw(new IllegalArgumentException());
     }

   /* Check if Subset Including Empty Set */
   public abstract boolean subsetOf(MyBitSet set);

   /* Check if Subset Including Empty Set */
   public abstract boolean subsetOf(MyCountedBitSet set);

   /* Check if Subset Including Empty Set */
   public boolean subsetOf(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        return subsetOf((MyBitSet)set);

      if (set instanceof MyCountedBitSet)
        return subsetOf((MyCountedBitSet)set);

      throw(new IllegalArgumentException());
     }

   /* Check if Superset Including Empty Set */
   public abstract boolean supersetOf(MyBitSet set);

   /* Check if Superset Including Empty Set */
   public abstract boolean supersetOf(MyCountedBitSet set);

   /* Check if Superset Including Empty Set */
   public boolean supersetOf(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        return supersetOf((MyBitSet)set);

      if (set instanceof MyCountedBitSet)
        return supersetOf((MyCountedBitSet)set);

      throw(new IllegalArgumentException());
     }

   /* Check If Number Set Contains Value */
   public abstract boolean contains(int value);

   /* Check if Set is Simple Count */
   public abstract boolean isSimpleCount();

   /* Get Maximum Count of items in Set */
   public abstract int getMaxCount();

   /* Get Count of items in Number Set For Given Number */
   public abstract int countOf(int value);

   /* Return total number of intersecting numbers between bit sets */
   public abstract int countIntersections(MyBitSet set);

   /* Return total number of intersecting numbers between bit sets */
   public abstract int countIntersections(MyCountedBitSet set);

   /* Return total number of intersecting numbers between bit sets */
   public int countIntersections(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        return countIntersections((MyBitSet)set);

      if (set instanceof MyCountedBitSet)
        return countIntersections((MyCountedBitSet)set);

      throw(new IllegalArgumentException());
     }

   /* Get Lowest Number in Set */
   public abstract int lowest();

   /* Get Lowest Bit in Integer Array */
   public static int lowest(int bits)
     {
      int off = 0;   // offset in array to return

      while (bits != 0)
        {
        // Scans chunks from the bottom; the unsigned shift lets negative values finish. For bit 12
        // alone, the first chunk is 0, the second is 2, giving 11 + 1 = 12.
        int i = bits&T_MASK;

        if (i != 0)
          return off+lowestTable[i];

        bits >>>= T_BITS;
        off += T_BITS;
        }

      return NotFound;
     }

   /* Get Lowest Bit in Long Array */
   public static int lowest(long bits)
     {
      int off = 0;   // offset in array to return

      while (bits != 0)
        {
        int i = (int)(bits&T_MASK);

        if (i != 0)
          return off+lowestTable[i];

        bits >>>= T_BITS;
        off += T_BITS;
        }

      return NotFound;
     }

   /* Get Lowest Bit in Short Array */
   public static int lowest(short bits)
     {
      // A negative short always has a set bit below 16, which is found before the sign-extended
      // bits.
      return(lowest((int)bits));
     }

   /* Get Highest Number in Set */
   public abstract int highest();

   /* Get Highest Bit in Integer Array */
   public static int highest(int bits)
     {
      // A negative value has bit 31 as highest; handling it first keeps the signed comparison
      // against T_MASK below valid.
      if (bits < 0)
        return 31;

      int off = 0;         // offset in array to return

      // Shifts whole chunks off until the value fits one table entry: bit 12 alone shifts once to
      // 2, giving 11 + 1 = 12.
      while (bits > T_MASK)
        {
        bits >>>= T_BITS;
        off += T_BITS;
        }

      if (bits != 0)
        return off+highestTable[bits];

      return NotFound;
     }

   /* Get Highest Bit in Long Array */
   public static int highest(long bits)
     {
      if (bits < 0)
        return 63;

      int off = 0;         // offset in array to return

      while (bits > T_MASK)
        {
        bits >>>= T_BITS;
        off += T_BITS;
        }

      if (bits != 0)
        return off+highestTable[(int)bits];

      return NotFound;
     }

   /* Get Highest Bit in Short Array */
   public static int highest(short bits)
     {
      // Bit 15 is the highest of a negative short; widening it would report 31.
      if (bits < 0)
        return 15;

      return(highest((int)bits));
     }

   /* Get Next Number in Set */
   public abstract int next(int idx);

   /* Get Next Bit in Integer Array */
   public static int next(int s, int idx)
     {
      // Idx must be 0 to 31; a larger shift distance would be taken modulo 32.
      if ((idx & 0xFFFFFFE0) != 0)   // invalid index
        return NotFound;

      s >>>= idx;
      int off = idx;

      while (s != 0)
        {
        int i = (int)(s&T_MASK);

        if (i != 0)
          return off+lowestTable[i];

        s >>>= T_BITS;
        off += T_BITS;
        }

      return NotFound;
     }

   /* Get Next Number in Set */
   public static int next(long s, int idx)
     {
      if ((idx & 0xFFFFFFC0) != 0)   // invalid index
        return NotFound;

      s >>>= idx;
      int off = idx;

      while (s != 0)
        {
        int i = (int)(s&T_MASK);

        if (i != 0)
          return off+lowestTable[i];

        s >>>= T_BITS;
        off += T_BITS;
        }

      return NotFound;
     }

   /* Get Next Number in Set */
   public static int next(short s, int idx)
     {
      if ((idx & 0xFFFFFFF0) != 0)   // invalid index
        return NotFound;

      // Masked to 16 bits before shifting so sign extension adds no members; at most 16 bits
      // remain, so two chunk lookups suffice.
      int bits = ((int)s&0xFFFF)>>>idx;

      if (bits != 0)
        {
        int i = bits&T_MASK;

        if (i != 0)
          return idx+lowestTable[i];

        return idx+T_BITS+lowestTable[bits>>>T_BITS];
        }

      return NotFound;
     }

   /* Get Total Count of items in Set */
   public abstract int count();

   /* Get Count of Integer */
   public static int count(int s)
     {
      int n = 0;

      while (s != 0)
        {
         // Adds the table count of each chunk; the unsigned shift lets negative values finish too.
         n += countTable[(int)(s&T_MASK)];
         s >>>= T_BITS;
        }

      return n;
     }

   /* Get Count of Long */
   public static int count(long s)
     {
      int n = 0;

      while (s != 0)
        {
         n += countTable[(int)(s&T_MASK)];
         s >>>= T_BITS;
        }

      return n;
     }

   /* Get Count of Short */
   public static int count(short i)
     {
      // Masked to 16 bits so a negative short does not count 16 sign-extended bits.
      return count((int)i&0xFFFF);
     }

   /* Get Sum of Number Set */
   public abstract int getSum(int[] data);

   /* Get Product of Number Set */
   public abstract long getProduct(int[] data);

   /* Show Numbers With Strings */
   public abstract String toString(String[] data);

   /* Clear All Values */
   public abstract void clear();

   /* Set From Another Bit Set */
   public abstract void setSet(MyBitSet set);

   /* Set From Another Bit Set */
   public abstract void setSet(MyCountedBitSet set);

   /* Set From Another Bit Set */
   public void setSet(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        setSet((MyBitSet)set);
      else if (set instanceof MyCountedBitSet)
        setSet((MyCountedBitSet)set);
      else
        throw(new IllegalArgumentException());
     }

   /* Add Value To Number Set */
   public abstract void add(int value);

   /* Remove Value From Number Set */
   public abstract void remove(int value);

   /* Intersect With Another Bit Set */
   public abstract void intersectSet(MyBitSet set);

   /* Intersect With Another Bit Set */
   public abstract void intersectSet(MyCountedBitSet set);

   /* Intersect With Another Bit Set */
   public void intersectSet(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        intersectSet((MyBitSet)set);
      else if (set instanceof MyCountedBitSet)
        intersectSet((MyCountedBitSet)set);
      else
        throw(new IllegalArgumentException());
     }

   /* Union With Another Bit Set */
   public abstract void unionSet(MyBitSet set);

   /* Union With Another Bit Set */
   public abstract void unionSet(MyCountedBitSet set);

   /* Union With Another Bit Set */
   public void unionSet(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        unionSet((MyBitSet)set);
      else if (set instanceof MyCountedBitSet)
        unionSet((MyCountedBitSet)set);
      else
        throw(new IllegalArgumentException());
     }

   /* Add Another Bit Set */
   public abstract void addSet(MyBitSet set);

   /* Add Another Bit Set */
   public abstract void addSet(MyCountedBitSet set);

   /* Add Another Bit Set */
   public void addSet(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        addSet((MyBitSet)set);
      else if (set instanceof MyCountedBitSet)
        addSet((MyCountedBitSet)set);
      else
        throw(new IllegalArgumentException());
     }

   /* Subtract Another Bit Set */
   public abstract void minusSet(MyBitSet set);

   /* Subtract Another Bit Set */
   public abstract void minusSet(MyCountedBitSet set);

   /* Subtract Another Bit Set */
   public void minusSet(MyNumSet set)
     {
      if (set instanceof MyBitSet)
        minusSet((MyBitSet)set);
      else if (set instanceof MyCountedBitSet)
        minusSet((MyCountedBitSet)set);
      else
        throw(new IllegalArgumentException());
     }

   /* Get Iterator To Bit Set */
   public MyIterator iterator()
     {
      return new MyIterator(this);
     }

   /**
    * Iterates by draining the set it holds: next removes and returns its lowest member.
    */
   public static class MyIterator
     {
      // Object Variables
      MyNumSet _bitSet;

      /***** Constructors *****/

      /* Initialize iterator to given bit set */
      public MyIterator(MyBitSet set)
        {
         _bitSet = new MyBitSet(set);
        }

      /* Initialize iterator to empty bit set of given size */
      public MyIterator(int size)
        {
         _bitSet = new MyBitSet(size);
        }

      /* Initialize iterator to given counted bit set */
      public MyIterator(MyCountedBitSet set)
        throws CloneNotSupportedException
        {
         _bitSet = new MyCountedBitSet(set);
        }

      /* Clone Constructor */
      public MyIterator(MyNumSet set)
        {
         _bitSet = (MyNumSet)set.clone();
        }

      /* Use default Bit Set */
      public MyIterator()
        {
         _bitSet = new MyBitSet();
        }

      /***** Instance Methods *****/

      /* Check no more iterations */
      public boolean hasNext()
        {
         return !_bitSet.isEmpty();
        }

      /* Get next number in iterator */
      public int next()
        {
         // Returns NotFound once empty; a counted set gives each number once per count, since
         // remove lowers the count by one.
         int l = _bitSet.lowest();

         if (l >= 0)
           _bitSet.remove(l);

         return l;
        }

      /* Reset iterator with given bit set */
      public void resetWith(MyBitSet set)
        {
         if (_bitSet instanceof MyBitSet)
           ((MyBitSet)_bitSet).setSet(set);
         else
           _bitSet = new MyBitSet(set);
        }

      /* Reset iterator with given counted bit set */
      public void resetWith(MyCountedBitSet set)
        throws CloneNotSupportedException
        {
         if (_bitSet instanceof MyCountedBitSet)
           ((MyCountedBitSet)_bitSet).setSet(set);
         else
           _bitSet = new MyCountedBitSet(set);
        }

      /* Reset iterator with given number set */
      public void resetWith(MyNumSet set)
        {
         // A set of the same class is reused through setSet; otherwise a clone of the given set is
         // taken.
         if (_bitSet.getClass() == set.getClass())
           _bitSet.setSet(set);
         else
           _bitSet = (MyNumSet)set.clone();
        }

      /* Reset iterator with given integer */
      public void resetWith(int set)
        {
         if (_bitSet instanceof MyBitSet)
           ((MyBitSet)_bitSet).setSet(set);
         else
           _bitSet = new MyBitSet(set);
        }

      /* Reset iterator with given iterator */
      public void resetWith(MyIterator iter)
        {
         resetWith(iter._bitSet);
        }
     }

   /**
    * Returned by the search methods when there is no such member.
    */
   public static final int NotFound = -1;
  }
