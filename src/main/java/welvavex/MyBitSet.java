package welvavex;

import java.io.Serializable;

////////////////////////////////////////////////////////////////////////
//
//      MyBitSet.java
//
/**
 * BitSet
 *
 * Performance:    Use of 11-bit lowest bits table.
 * Info:           Note many methods shared with the MyBigBitSet class
////////////////////////////////////////////////////////////////////////*/
public class MyBitSet
extends MyNumSet
implements Cloneable, Serializable, Comparable {

   //====================================================================
   //                    _bits
   //              00000000 00000000 00000000 00000000
   //
   //  Bit on (1)    = present (added)
   //  Bit off (0)   = absent (not_added, removed)
   //====================================================================

   /** Bits used */  int   _bits;
   /** Max bits supported */  public  static final int   MAX_VALUE       = 31;

   // for serialization compatibility
   static final long serialVersionUID = 1L;

   //====================================================================
   //                 Create
   //--------------------------------------------------------------------

   /** Create new empty BitSet */
   public MyBitSet() {
      _bits = 0;
   }

   /**
    * Create using given value
    * @param bits any integer
    */
   public MyBitSet(int bits) {
      // Every bit of the int is an element, including bit 31, so negative values are valid sets.
      _bits = bits;
   }

   /** Create new BitSet the same as given BitSet */
   public MyBitSet(MyBitSet set) {
      _bits = set._bits;
   }

   /** Set to BitSet copy of given counted BitSet */
   public MyBitSet(MyCountedBitSet set) {
      _bits = set.intValue();
   }   

   /**
    * Copy from NumSet object
    * @param set  any NumSet object  
    */
   public MyBitSet(MyNumSet set) {
      _bits = set.intValue();
   }

   //end Create =================================================== Java

   //====================================================================
   //                 intValue                  Java
   //--------------------------------------------------------------------

   /**
    * @return int value
    */
   public int intValue() {
      return _bits;
   }
   //end intValue ===================================================== Java

   //====================================================================
   //                 longValue
   //--------------------------------------------------------------------

   /** @return bits as long
    */
   public long longValue() {
      // The mask zero-extends, so a set holding element 31 stays positive: 0x80000000 gives
      // 2147483648L, not -2147483648L.
      return (long)_bits&0xFFFFFFFFL;
   }
   //end longValue ==================================================== Java

   //====================================================================
   //                 Hash & Equals
   //--------------------------------------------------------------------

   /** HashCode */
   public int hashCode() {
      // Equal bit sets always give equal hashes.
      return _bits;
   }

   //end Hash & Equals ================================================ Java

   //====================================================================
   //                   Empty
   //--------------------------------------------------------------------

   /** @return true if bitset is empty */
   public boolean isEmpty() {
      return _bits == 0;
   }

   /** @return true if 2 BitSet's equal */
   public boolean isEqualTo(MyBitSet set) {
      return _bits == set._bits;
   }

   /** @return true if 2 BitSet's equal */
   public boolean isEqualTo(MyCountedBitSet set) {
      return set.isEqualTo(this);
   }

   /** @return true if equals given int bit set */
   public boolean isEqualTo(int bits) {
      return _bits == bits;
   }
   //end Empty ======================================================== Java

   //====================================================================
   //                   Intersects
   //--------------------------------------------------------------------

   /** @return true if 2 BitSet's intersect */
   public boolean intersects(MyBitSet set) {
      return (_bits & set._bits) != 0;
   }

   /** @return true is given counted intersects with this bit set */
   public boolean intersects(MyCountedBitSet set) {
      // An empty set intersects nothing, so the counted set is consulted only when this set has
      // bits.
      return _bits != 0 && set.intersects(this);
   }

   /** @return true if intersects with given bits */
   public boolean intersects(int bits) {
      return (_bits & bits) != 0;
   }
   //end Intersects =================================================== Java

   //====================================================================
   //								SubsetOf
   //--------------------------------------------------------------------

   /** @return true if BitSet is subset of given BitSet */
   public boolean subsetOf(MyBitSet superset) {
      return (_bits & superset._bits) == _bits;
   }
   
   /** @return true if this bitset is subset of given counted bitset */
   public boolean subsetOf(MyCountedBitSet set) {
      // An empty set is a subset of anything, so the counted set is consulted only for a non-empty
      // set.
      return _bits == 0 || set.supersetOf(this);
   }

   /** @return true if subset of given int bits */
   public boolean subsetOf(int superset) {
      return (_bits & superset) == _bits;
   }
   //end SubsetOf ===================================================== Java

   //====================================================================
   //								Superset
   //--------------------------------------------------------------------

   /** @return true if BitSet is superset of given BitSet */
   public boolean supersetOf(MyBitSet set) {
      return (_bits & set._bits) == set._bits;
   }

   /** @return true if bitset is superset of given counted bitset */
   public boolean supersetOf(MyCountedBitSet set) {
      return set.subsetOf(this);
   }

   /** @return true if superset of given int bits */
   public boolean supersetOf(int subset) {
      return (_bits & subset) == subset;
   }
   //end Superset ===================================================== Java

   //====================================================================
   //							Contains
   //--------------------------------------------------------------------

   /**
    * @return true if element is in bitset
    * @param element 0..MAX-1
    */
   public boolean contains(int element) {
      // Java uses only the low 5 bits of an int shift count, so element must be 0..31.
      // contains(32) would test element 0.
      return (_bits & (1 << element)) != 0;
   }
   //end Contains ===================================================== Java

   //====================================================================
   //                  isSimpleCount
   //--------------------------------------------------------------------

   /** always true */
   public boolean isSimpleCount() {
      return true;
   }
   //end isSimpleCount ================================================ Java

   //====================================================================
   //                   getMaxCount
   //--------------------------------------------------------------------

   /**
    * @return maximum possible counts
    */
   public int getMaxCount() {
      // Each element is present at most once, so the highest count is 1, or 0 when the set is
      // empty.
      return _bits == 0 ? 0 : 1;
   }
   //end getMaxCount ================================================== Java

   //====================================================================
   //                   countOf
   //--------------------------------------------------------------------

   /**
    * @return 1 if bit present else 0 
    * @param  bit
    */
   public int countOf(int bit) {
      // The same 0..31 rule as contains applies.
      return (_bits & (1 << bit)) != 0 ? 1 : 0;
   }
   //end countOf ===================================================== Java

   /** @return number intersections with passed bitset */
   public int countIntersections(MyBitSet set) {
      return count(_bits & set._bits);
   }

   /** @return number intersections with passed counted bitset */
   public int countIntersections(MyCountedBitSet set) {
      return _bits != 0 ? set.countIntersections(this) : 0;
   }

   /** @return number intersections with passed int bits */
   public int countIntersections(int bits) {
      return count(_bits & bits);
   }

   //====================================================================
   //                   lowest/highest & count
   //--------------------------------------------------------------------

   /** @return lowest bit set */
   public int lowest() {
      int i;
      int bits = _bits;
      // Scans 11 bits at a time (i = 0, 11, 22). The unsigned shift lets a negative value reach 0
      // and end the loop. Returns -1 when empty.
      for (i=0; bits != 0; i+=11) {
         int b4 = bits&0x7FF;
         if (b4!=0) return i+lowestTable[b4];
         bits >>>= 11;
      } 
      return -1;
   }

   /** @return highest bit set */
   public int highest() {
      int i;
      int bits = _bits;
      // Bit 31 makes the int negative and would fail the signed compare below, so it is answered
      // first.
      if (bits < 0) return 31;	// top bit set
      // Shifts until the rest fits in 11 bits, e.g. 0x02000000 is shifted twice, giving i = 22 and
      // leaving 0x8 for the table lookup.
      for (i=0; bits > 0x7ff; i+=11)
         bits >>>= 11;
      if (bits != 0)
         return i+highestTable[bits];
      return -1;
   }

   /**
    * @return next bit set from bit on
    * @param  bit
    */
   public int next(int bit) {
      // The range check matters because a shift by 32 acts as a shift by 0, so next(32) would
      // otherwise restart at element 0.
      if (bit < 0 || bit > 31) return -1;
      // The search starts at element bit itself, so callers step with next(i + 1).
      int bits = _bits >>> bit;
      for (int i=bit; bits != 0; i+=11) {
         int b4 = bits&0x7FF;
         if (b4!=0) return i+lowestTable[b4];
         bits >>>= 11;
      }
      return -1;
   }

   /** @returns number of 1 bits */
   public int count() {
      int n;
      int bits = _bits;
      int i = n = 0;
      // Uses the same 11-bit chunks as lowest(), so countTable is indexed 0..2047.
      for (; bits != 0; i+=11, bits>>>=11) 
         n += countTable[bits&0x7FF];
      return  n;
   }

   //end lowest/highest & count ======================================= Java

   //====================================================================
   //                   add & remove & toggle
   //--------------------------------------------------------------------

   /**
    * Add element to BitSet
    * @param element 0..MAX-1
    */
   public void add(int element) {
      // element must be 0..31, because a larger one wraps through shift masking, e.g. add(33) adds
      // element 1. The same applies to remove and toggle.
      _bits |= 1 << element;
   }

   /**
    * Remove element from BitSet
    * @param element 0..MAX-1
    */
   public void remove(int element) {
      _bits &= ~(1<<element);
   }

   /**
    * Toggle element from BitSet
    * @param element 0..MAX-1
    */
   public void toggle(int element) {
      _bits ^= 1<<element;
   }
   //end add & remove & toggle ======================================== Java

   //====================================================================
   //                   intersect
   //--------------------------------------------------------------------

   /** Intersect with given BitSet */
   public void intersectSet(MyBitSet set) {
      _bits &= set._bits;
   }

   /** Intersect with given counted BitSet */
   public void intersectSet(MyCountedBitSet set) {
      _bits &= set.intValue();
   }

   /** Intersect with given int bits */
   public void intersectSet(int bits) {
      _bits &= bits;
   }
   //end intersect==================================================== Java

   //====================================================================
   //                   minus
   //--------------------------------------------------------------------

   /**
    * @param set will be removed
    */
   public void minusSet(MyBitSet set) {
      _bits &= ~set._bits;
   }

   /**
    * @param set will be removed
    */
   public void minusSet(MyCountedBitSet set) {
      _bits &= ~set.intValue();
   }

   /**
    * Remove set from BitSet
    * @param bits bits to remove
    */
   public void minusSet(int bits) {
      _bits &= ~bits;
   }
   //end minus ========================================================= Java

   //====================================================================
   //                   union
   //--------------------------------------------------------------------

   /**
    * Add set to current
    * @param set  (not changed)
    */
   public void unionSet(MyBitSet set) {
      _bits |= set._bits;
   }

   /**
    * Add set to current
    * @param set (not changed)
    */
   public void unionSet(MyCountedBitSet set) {
      _bits |= set.intValue();
   }

   /**
    * Add set to int set bits
    * @param bits Add
    */
   public void unionSet(int bits) {
      _bits |= bits;
   }
   //end union ========================================================= Java

   //====================================================================
   //                   add
   //--------------------------------------------------------------------

   /** Add given BitSet */
   public void addSet(MyBitSet set) {
      _bits |= set._bits;
   }

   /** Add given BitSet */
   public void addSet(MyCountedBitSet set) {
      _bits |= set.intValue();
   }
   //end add =========================================================== Java

   //====================================================================
   //                   toggle
   //--------------------------------------------------------------------

   /**
    * Toggle BitSet into current
    * @param  set toggle
    */
   public void toggleSet(MyBitSet set) {
      _bits ^= set._bits;
   }
   //end toggle =========================================================== Java

   //====================================================================
   //							Clear
   //--------------------------------------------------------------------

   /** Clear BitSet */
   public void clear() {
      _bits = 0;
   }
   //end Clear ======================================================== Java

   //====================================================================
   //                   set range
   //--------------------------------------------------------------------

   /**
    * Set 0..n-1 values
    * @param n number bits to set
    */
   public void setRange(int n) {
      // n must be 0..31. n = 32 masks the shift to 0 and gives an empty set rather than all 32
      // elements. E.g. n = 3 gives 0b111, elements 0..2.
      _bits = (1<<n)-1;
   }

   /**
    *  Set bits from - "to"
    * @param  from  inclusive
    * @param  to    exclusive
    */
   public void setRange(int from, int to) {
      if (from < to) {
         // E.g. from 2 and to 5 give (1 << 5) - 1 = 0x1F, and clearing 0..1 leaves 0x1C, elements
         // 2..4. to is limited to 31, as in setRange(n).
         _bits = (1 << to)-1;
         if (from > 0)
            removeRange(from);
      }
      else _bits = 0;
   }

   /**
    * Add 0..n-1 values
    * @param n 0 for nothing
    */
   public void addRange(int n) {
      // n = 0 adds nothing, since (1 << 0) - 1 is 0.
      _bits |= (1<<n)-1;
   }

   /**
    * Remove 0..n-1 values
    * @param n number bits to remove
    */
   public void removeRange(int n) {
      _bits &= ~((1<<n)-1);
   }

   /**
    * Toggle 0..n-1 values
    * @param n number bits to toggle
    */
   public void toggleRange(int n) {
      _bits ^= (1<<n)-1;
   }
   //end set range ===================================================== Java

   //====================================================================
   //                   set
   //--------------------------------------------------------------------

   /** Set to BitSet the same as given. */
   public void setSet(MyBitSet set) {
      _bits = set._bits;
   }

   /**
    * Set from counted BitSet
    * @param set  
    */
   public void setSet(MyCountedBitSet set) {
      _bits = set.intValue();
   }

   /**
    * Copy from NumSet object
    * @param set any NumSet object
    */
   public void setSet(MyNumSet set) {
      _bits = set.intValue();
   }
   //end set ========================================================== Java

   //====================================================================
   //                   setInt
   //--------------------------------------------------------------------

   /** Set to given int bits. */
   public void setSet(int bits) {
      _bits = bits;
   }
   //end setInt ======================================================= Java

   //====================================================================
   //                  getSum & getProduct
   //--------------------------------------------------------------------

   /**
    * Sum bit set array values
    * @param  values values by number order
    * @return sum of values
    */
   public int getSum(int values[]) {
      int sum=0;
      // values must have an entry for every present element, so its length must exceed highest().
      for (int i=lowest(); i>=0; i=next(i+1))
         sum += values[i];
      return sum;
   }

   /**
    * Product of values
    * @param  values values for numbers
    * @return product of all set bits
    */
   public long getProduct(int values[]) {
      // Accumulates in a long starting at 1, so an empty set gives 1 and e.g. values 3 and 4 give
      // 12.
      long product=1;
      for (int i=lowest(); i>=0; i=next(i+1))
         product *= values[i];
      return product;
   }
   //end getSum & getProduct ============================================ Java

   //====================================================================
   //                  ToString
   //--------------------------------------------------------------------

   /**
    * @return BitSet toString
    * @param names name for each bit number
    */
   public String toString(String []names) {
      StringBuffer sb = new StringBuffer();
      // names is indexed by element, and entries are joined without separators.
      for (int i=lowest(); i>=0; i=next(i+1))
         sb.append(names[i]);
      return sb.toString();
   }

   /**
    * @return BitSet toString
    */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      // Elements print 1-based with no separators, e.g. {0, 2} gives "13".
      for (int i=lowest(); i>=0; i=next(i+1))
         sb.append(i+1);
      return sb.toString();
   }//end ToString ===================================================== Java

   //====================================================================
   //                  compareTo
   //--------------------------------------------------------------------

   /**
    * Compare
    * @return -1 if this is before (0-1 are before 0-3)
    *	1 if after
    */
   public int compareTo(Object obj) {
      // A counted set delegates with a negated result. Any other object gets -1.
      if (obj instanceof MyBitSet) {
         MyBitSet bs2 = (MyBitSet)obj;
         if (_bits == bs2._bits)
            return 0;
         // The set holding the lowest element where the two differ sorts first. {0, 1} against {0,
         // 3} differ first at element 1, which this set holds, so the result is -1.
         return contains(lowest(_bits^bs2._bits)) ? -1 : 1; 
      }
      else if (obj instanceof MyCountedBitSet)
         return -((MyCountedBitSet)obj).compareTo(this);
      else
         return -1;
   }//end compareTo ==================================================== Java

}
