package welvavex;

////////////////////////////////////////////////////////////////////////
//
//      MyBigBitSet.java
//
/**
 *      Standalone BitSet-like class.
 *      Shares a lot of methods with the MyBitSet/MyNumSet classes.
 *
//////////////////////////////////////////////////////////////////////*/
public class MyBigBitSet
implements Cloneable {
   ///////////////////////////////////////////////////////////////////////////
   //                    _bits
   //              00000000 00000000 00000000 00000000
   //
   //  Bit on (1)    = present (added)
   //  Bit off (0)   = absent (not_added, removed)
   //
   ///////////////////////////////////////////////////////////////////////////

   private int []     _bits;         // bits
   /**
    * Count cache: an exact element count when >= 0, -1 when count() must recompute it. Only a
    * known 0 lets methods skip scanning the words.
    */
   private int        _count;        // bits count, -1 = unknown
   /**
    * Hash cache: H_DIRTY means hashCode() recomputes it on the next call. hashCode() never leaves
    * the cache equal to H_DIRTY.
    */
   private int        _hash;         // hash cache  [0] = dirty

   /**
    * Hash of a set with no bits on. hashCode() starts from this value and XORs in nothing when
    * every word is zero, so methods may store it directly once the set is known empty.
    */
   private static final
   int   H_EMPTY  = 1234;
   private static final
   int   H_DIRTY  = 0;

   //====================================================================
   //                 Create
   //--------------------------------------------------------------------

   /** Create new empty BitSet */
   public MyBigBitSet(int capacity) {
      // Rounds up to whole 32-bit words, e.g. capacity 81 gives 3 words (96 bits). Capacity 0
      // gives an empty array.
      _bits = new int[(capacity+31) >>> 5];
      _count = 0; _hash = H_EMPTY;
   }

   /** Create new BitSet the same as given BitSet */
   public MyBigBitSet(MyBigBitSet set) {
      try {
         // The copy gets its own array, so later changes to either set never show in the other.
         // The caches stay valid because the bits are identical.
         _bits = (int[])set._bits.clone();
         _count = set._count;
         _hash = set._hash;
      } catch (Throwable t) { throw rethrowUnchecked(t); }
   }
   //end Create ================================================= Java

   //====================================================================
   //                 Hash & Equals
   //--------------------------------------------------------------------

   /** HashCode */
   public int hashCode() {
      // Each word is weighted by its index + 1, so the same word at another position hashes
      // differently. Zero words add nothing, so sets that differ only in trailing zero words hash
      // alike, which isEqualTo relies on.
      if (_hash == H_DIRTY) {
         _hash = H_EMPTY;
         for (int i=_bits.length; --i>=0; )
            _hash ^= _bits[i]*(i+1);
         // A computed 0 would read as dirty and be recomputed on every call, so the low bit is
         // flipped.
         if (_hash == H_DIRTY) _hash ^= 1;
      }
      return _hash;
   }

   /** @return true if Object equals BitSet */
   public boolean equals(Object o) {
      if (o instanceof MyBigBitSet)
         return isEqualTo((MyBigBitSet)o);
      return false;
   }

   /** @return true if 2 BitSet's equal */
   public boolean isEqualTo(MyBigBitSet set) {
      // When the sets match, a count known on one side is copied into the other side's unknown
      // count.
      if (set == this) return true;
      // Cheap rejection first. Equal sets always have equal hashes, even when their arrays differ
      // in length.
      if (hashCode() != set.hashCode()) return false;
      if (_count == 0 && set._count == 0)
         return true;
      // Counts are compared only when both are known. A -1 on either side falls through to the
      // word comparison.
      if (_count != set._count			// counts aren't = +
            && _count >= 0 && set._count >= 0)
         return false;
      // faster compare
      if (_bits.length == set._bits.length) {
         if (!java.util.Arrays.equals(_bits, set._bits))
            return false;
      }
      else if ((_bits.length > set._bits.length)) {
         // With arrays of different length, the shared prefix must match and the extra words of
         // the longer array must all be zero.
         int i,n;
         for (i=0, n=Math.min(_bits.length, set._bits.length); i<n; i++) 
            if ((_bits[i] != set._bits[i]))
               return false;
         for (; i<_bits.length; i++)
            if (_bits[i] != 0)
               return false;
      }
      else {	// (_bits.length < set._bits.length)
         int i,n;
         for (i=0, n=Math.min(_bits.length, set._bits.length); i<n; i++) 
            if ((_bits[i] != set._bits[i]))
               return false;
         for (; i<set._bits.length; i++)
            if (set._bits[i] != 0)
               return false;
      }
      // need to update counts
      if (_count < 0)
         _count = set._count;
      else
      if (set._count < 0)
         set._count = _count;
      return true;
   }
   //end Hash & Equals ================================================ Java

   //====================================================================
   //                  Capacity
   //--------------------------------------------------------------------

   /** @return capacity (maximum possible elements) */
   public int capacity() {
      // Always a multiple of 32, and it may exceed the capacity passed to the constructor, e.g. 81
      // requested gives 96.
      return _bits.length << 5;
   }
   //end Capacity ===================================================== Java

   //====================================================================
   //                   Empty
   //--------------------------------------------------------------------

   /** @return true if bitset is empty */
   public boolean isEmpty() {
      // A known count answers directly. Otherwise the words are scanned, and when all are zero
      // both caches are set.
      if (_count >= 0)
         return _count == 0;
      for (int i=_bits.length; --i>=0; )
         if (_bits[i] != 0) return false;
      _count = 0;
      _hash = H_EMPTY;
      return true;
   }
   //end Empty ======================================================== Java

   //====================================================================
   //                   Intersects
   //--------------------------------------------------------------------

   /** @return true if 2 BitSet's intersect */
   public boolean intersects(MyBigBitSet set) {
      // Only a known count of 0 short-cuts; -1 still scans. Words past the shorter array cannot
      // intersect.
      if (_count == 0 || set._count == 0)
         return false;
      for (int i=Math.min(_bits.length, set._bits.length); --i>=0; )
         if ((_bits[i] & set._bits[i]) != 0)
            return true;
      return false;
   }
   //end Intersects =================================================== Java

   //====================================================================
   //								SubsetOf
   //--------------------------------------------------------------------

   /** @return true if BitSet is subset of given BitSet */
   public boolean subsetOf(MyBigBitSet set) {
      if (_count == 0)
         return true;
      // A larger known count cannot fit inside a smaller known count. The shortcut applies only
      // when both counts are known.
      if (_count > set._count && set._count >= 0)
         return false;
      int i,n,w;
      for (i=0, n=Math.min(_bits.length, set._bits.length); i<n; i++)
         if ((_bits[i] & set._bits[i]) != (w=_bits[i]))
            return false;
      // Words past the end of the given set must be empty in this one.
      for (; i<_bits.length; i++)
         if (_bits[i] != 0)
            return false;
      return true;
   }
   //end SubsetOf ===================================================== Java

   //====================================================================
   //								Superset
   //--------------------------------------------------------------------

   /** @return true if BitSet is superset of given set */
   public boolean supersetOf(MyBigBitSet set) {
      return set.subsetOf(this);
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
      if (_count == 0)
         return false;
      int i;
      // Negative elements and elements past the last word return false here instead of throwing,
      // because >>> turns a negative element into a huge word index.
      return (i=element>>>5) < _bits.length
            && (_bits[i] & (1 << (element&31))) != 0;
   }
   //end Contains ===================================================== Java

   //====================================================================
   //							Lowest
   //--------------------------------------------------------------------

   /** @return lowest element */
   //TODO: OPTIMIZE: change algorithm
   public int lowest() {
      if (_count == 0)
         return -1;
      for (int i=0, n=_bits.length; i<n; i++) {
         int bits;	// faster, check if 0 here
         if ((bits=_bits[i]) != 0) {
            // i<<5 is the first element of word i, e.g. word 2 starts at element 64.
            return (i<<5) + MyNumSet.lowest(bits);
         }
      }
      return -1;
   }
   //end Lowest ======================================================= Java

   //====================================================================
   //							Highest
   //--------------------------------------------------------------------

   /** @return highest element */
   //TODO: OPTIMIZE: change algorithm
   public int highest() {
      if (_count == 0)
         return -1;
      for (int i=_bits.length; --i>=0; ) {
         int bits;	// faster, check if 0 here
         if ((bits=_bits[i]) != 0) {
            return (i<<5) + MyNumSet.highest(bits);
         }
      }
      return -1;
   }
   //end Highest ====================================================== Java

   //====================================================================
   //							next
   //--------------------------------------------------------------------

   /**
    * @return next bit set after from
    * @param from element to start from
    */
   //TODO: OPTIMIZE: change algorithm
   public int next(int from) {
      if (_count == 0)
         return -1;
      int i;
      // As in contains, a negative or too-large from returns -1.
      if ((i=from>>>5) >= _bits.length)
         return -1;
      int bits;
      // The search includes from itself, since the mask clears only the bits below it in its word.
      // E.g. from = 37 keeps bits 5..31 of word 1, so callers step with next(i + 1).
      bits = _bits[i] & (~0 << (from&31));
      if (bits != 0)
         return (i<<5) + MyNumSet.lowest(bits);
      for (int n=_bits.length; ++i<n; )
         if ((bits=_bits[i]) != 0)
            return (i<<5) + MyNumSet.lowest(bits);
      return -1;
   }
   //end next ========================================================= Java

   //====================================================================
   //						Count
   //--------------------------------------------------------------------

   /** @returns Number of 1 bits */
   public int count() {
      // Counts in 11-bit chunks (11 + 11 + 10 bits per word), so countTable is indexed 0..2047.
      // The unsigned shift ends the loop even for words with bit 31 on.
      if (_count < 0) {
         _count = 0;
         for (int i=_bits.length; --i>=0; )
         for (int bits=_bits[i]; bits != 0; bits >>>= 11)
            _count += MyNumSet.countTable[bits&0x7FF];
         if (_count == 0)
            _hash = H_EMPTY;
      }
      return _count;
   }
   //end Count ======================================================== Java

   //====================================================================
   //						Count intersections
   //--------------------------------------------------------------------

   /** @returns Number of 1 bits in intersection with given BitSet  */
   public int countIntersections(MyBigBitSet set) {
      // Leaves both sets and their caches untouched. Only words present in both arrays are
      // counted.
      if (_count == 0 || set._count == 0)
         return 0;
      int i;
      int count = 0;
      for (i=Math.min(_bits.length, set._bits.length); --i>=0; )
      for (int bits=_bits[i] & set._bits[i]; bits != 0; bits >>>= 11)
         count += MyNumSet.countTable[bits&0x7FF];
      return count;
   }
   //end Count ======================================================== Java

   //====================================================================
   //                   Add
   //--------------------------------------------------------------------

   /**
    * Add element to BitSet
    * @param element 0..MAX-1
    * @return true if added else was already present
    */
   public boolean add(int element) {
      int i;
      int bit;
      int iBit;

      // Java evaluates the left operand first, so the old word is compared with the word after
      // OR-ing in the bit, and they differ only if the bit was off. element must be
      // 0..capacity()-1, because the word index is not range-checked here.
      if ((iBit=_bits[i=element>>>5]) != (iBit|=(bit=1<<(element&31)))) {
         _bits[i] = iBit;
         // An unknown count stays unknown, and a known one stays exact.
         if (_count >= 0)
            _count++;
         _hash = H_DIRTY;
         return true;
      }
      return false;
   }
   //end Add ========================================================== Java

   //====================================================================
   //                   Remove
   //--------------------------------------------------------------------

   /**
    * Remove element from BitSet
    * @param element 0..MAX-1
    * @return true if removed, else not in set
    */
   public boolean remove(int element) {
      // A known-empty set has nothing to remove. Unlike add, an element past the array returns
      // false.
      if (_count == 0)
         return false;
      int i;
      if ((i=element>>>5) >= _bits.length)
         return false;
      int bit, iBit;
      if ((iBit=_bits[i]) != (iBit&=~(bit=1<<(element&31)))) {
         _bits[i] = iBit;
         _hash = H_DIRTY;
         // When a known count reaches 0, the empty hash is stored at once. An unknown count stays
         // -1.
         if (_count > 0)
            if (--_count == 0)
               _hash = H_EMPTY;
         return true;
      }
      return false;
   }
   //end Remove ======================================================= Java

   //====================================================================
   //                   Set
   //--------------------------------------------------------------------

   /**
    * Set bit in position given value
    * @param element (0..MAX-1)
    * @param value
    *          true to be present, false to be absent
    */
   public void set(int element, boolean value) {
      int i;
      int bit;
      // note: check of existence is faster
      if (value) {
         // Returning early on no change keeps both caches valid. element must be below capacity(),
         // as in add.
         if ((_bits[i=element>>>5] & (bit=1<<(element&31))) != 0)
            return;
         _bits[i] |= bit;
         if (_count >= 0)
            _count++;
      }
      else {
         if ((_bits[i=element>>>5] & (bit=1<<(element&31))) == 0)
            return;
         _bits[i] &= ~bit;
         if (_count > 0)
            _count--;
      }
      _hash = H_DIRTY;
   }
   //end Set =========================================================== Java

   //====================================================================
   //                   Toggle
   //--------------------------------------------------------------------

   /**
    * Toggle element from BitSet
    * @param element 0..MAX-1
    */
   public void toggle(int element) {
      int i;
      int bit;
      // The direction of the change is not tracked, so the count becomes unknown.
      _bits[i=element>>>5] ^= (bit=1<<(element&31));
      _count = -1;
      _hash = H_DIRTY;
   }
   //end Toggle ======================================================== Java

   //====================================================================
   //                   Intersect set
   //--------------------------------------------------------------------

   /**
    * Make intersection with given BitSet and store it
    * in current BitSet.
    * @return true if modified else already=
    */
   //TODO: OPTIMIZE: change algorithm
   public boolean intersectSet(MyBigBitSet set) {
      // Intersecting a known-empty set changes nothing.
      if (_count == 0)
         return false;
      // When the given set is known empty, the result is empty, and isEmpty() decides whether
      // anything actually changed.
      if (set._count == 0) {
         boolean rc=false;
         if (!isEmpty()) {
            java.util.Arrays.fill(_bits, 0);
            rc = true;
         }
         _count = 0;
         _hash = H_EMPTY;
         return rc;
      }
      // find intersection
      int i, n;
      int bits, iBit;
      boolean rc = false;
      for (i=0, n=Math.min(_bits.length, set._bits.length); i<n; i++)
         if ((bits=(iBit=_bits[i]) & set._bits[i]) != iBit) {
            _bits[i] = bits;
            rc = true;
         }
      // Elements in words past the given set's array are not in the given set, so those words must
      // end up zero.
      if (n < _bits.length) {
         // words beyond the given set must be cleared
         if (!rc) {
            for (i=n; i<_bits.length; i++)
               if (_bits[i] != 0) {
                  rc = true;
                  // Words before index i are already zero, so clearing can start here.
                  n=i;
                  break;
               }
            if (!rc) return false;
         }
         // some changed after intersection, so empty all greater elements
         java.util.Arrays.fill(_bits, n, _bits.length, 0);
      }
      if (rc) {
         // Bits were removed in an unknown amount, so the count is recomputed later.
         _count = -1;
         _hash = H_DIRTY;
      }
      return rc;
   }
   //end Intersect set ================================================= Java

   //====================================================================
   //                   Remove Set
   //--------------------------------------------------------------------

   /**
    * Remove set from BitSet
    * @param set
    * @return true if changed
    */
   public boolean minusSet(MyBigBitSet set) {
      if (_count == 0 || set._count == 0)
         return false;
      boolean rc=false;
      int bits,iBit;
      // Words past the given set's array have nothing to subtract and stay as they are.
      for (int i=Math.min(_bits.length, set._bits.length); --i>=0; )
         if ((bits=(iBit=_bits[i]) & ~set._bits[i]) != iBit) {
            _bits[i] = bits;
            rc=true;
         }
      if (rc) {
         _count = -1;
         _hash = H_DIRTY;
      }
      return rc;
   }
   //end Remove Set ==================================================== Java

   //====================================================================
   //                   Add Set
   //--------------------------------------------------------------------

   /** Union with given BitSet quick with assume not changed */
   public void qUnionSet(MyBigBitSet set) {
      // No change is reported, and the caches are always marked dirty. This set's array must be at
      // least as long as the given set's, since every index of set._bits is written.
      if (set._count == 0)
         return;
      if (_count == 0) {
         // A known count of 0 means every word is already zero, so copying the prefix reproduces
         // the given set. Its count and hash stay valid because extra zero words change neither.
         System.arraycopy(set._bits, 0, _bits, 0, set._bits.length);
         _count = set._count;
         _hash = set._hash;
         return;
      }
      for (int i=set._bits.length; --i>=0; )
         _bits[i] |= set._bits[i];
      _count = -1;
      _hash = H_DIRTY;
   }

   /**
    * Union with given set
    * @param set (not changed)
    * @return true if changed
    */
   public boolean unionSet(MyBigBitSet set) {
      // The length rule is the same as in qUnionSet. Returns true only when at least one word
      // gained a bit.
      if (set._count == 0)
         return false;
      if (_count == 0) {
         // The given set's count may be -1, so isEmpty() checks whether there is anything to copy.
         if (!set.isEmpty()) {
            System.arraycopy(set._bits, 0, _bits, 0, set._bits.length);
            _count = set._count;
            _hash = set._hash;
            return true;
         }
         return false;
      }
      int i,iBit;
      int bits;
      boolean rc=false;
      for (i=set._bits.length; --i>=0; ) {
         // Zero words cannot add bits.
         if ((bits=set._bits[i]) == 0)
            continue;
         if ((iBit=_bits[i]) != (iBit|=bits)) {
            rc = true;
            _bits[i] = iBit;
         }
      }
      if (rc) {
         _count = -1;
         _hash = H_DIRTY;
      }
      return rc;
   }
   //end Add Set ====================================================== Java

   //====================================================================
   //							Clear
   //--------------------------------------------------------------------

   /** Clear BitSet */
   public void clear() {
      java.util.Arrays.fill(_bits, 0);
      _count = 0;
      _hash = H_EMPTY;
   }
   //end Clear ======================================================== Java

   //====================================================================
   //                   SetRange 
   //--------------------------------------------------------------------

   /**
    * Set 0..n-1 values
    * @param n number bits to set
    */
   //TODO: OPTIMIZE: change algorithm
   public void setRange(int n) {
      int i;
      int bit;
      // n must be 0..capacity(). E.g. n = 40 makes word 0 all ones and word 1 (1 << 8) - 1 = 0xFF,
      // and zeroes later words, so the count is exactly n.
      if ((i=n>>>5) != 0)
         java.util.Arrays.fill(_bits, 0, i, 0xFFFFFFFF);
      if ((bit=n&31) != 0)
         _bits[i++] = ((1 << bit)-1); 
      if (i < _bits.length)
         java.util.Arrays.fill(_bits, i, _bits.length, 0);
      _count = n;
      _hash = H_DIRTY;
   }
   //end SetRange ===================================================== Java

   //====================================================================
   //                   RemoveRange 
   //--------------------------------------------------------------------

   /**
    * Remove 0..n-1 values
    * @param n number bits to remove
    */
   //TODO: OPTIMIZE: change algorithm
   public void removeRange(int n) {
      int i;
      // n must be 0..capacity(). E.g. n = 40 zeroes word 0 and the low 8 bits of word 1; higher
      // bits are untouched, so the count becomes unknown.
      if ((i=n>>>5) != 0)
         java.util.Arrays.fill(_bits, 0, i, 0);
      // From here n holds the bit count within the last partly cleared word.
      if ((n&=31) != 0)
         _bits[i] &= ~((1 << n)-1); 
      _count = -1;
      _hash = H_DIRTY;
   }
   //end RemoveRange ================================================== Java

   //====================================================================
   //                   SetSet
   //--------------------------------------------------------------------

   /** Set to BitSet the same as given BitSet quick */
   public void setSet(MyBigBitSet set) {
      try {
         // Reuses this array when the lengths match and otherwise takes a copy. Either way the two
         // sets never share an array afterwards.
         if (set._bits.length == _bits.length)
            System.arraycopy(set._bits, 0, _bits, 0, _bits.length);
         else
            _bits = (int[])set._bits.clone();
         _count = set._count;
         _hash = set._hash;
      } catch (Throwable t) { throw rethrowUnchecked(t); }
   }
   //end SetSet ================================================== Java

   //====================================================================
   //						Clone
   //--------------------------------------------------------------------

   /** @return clone of BitSet */
   public Object clone() {
      // super.clone() also copies _count and _hash, which stay valid because the bits are copied
      // unchanged.
      try {
         // Clone shares internal array
         MyBigBitSet set = (MyBigBitSet) super.clone();
         // copy array
         set._bits = (int[])_bits.clone();
         return set;
      }
      catch (CloneNotSupportedException ex) {
         throw new RuntimeException(ex);
      }
   }
   //end Clone ======================================================== Java

   //====================================================================
   //                  ToString
   //--------------------------------------------------------------------

   /** @return BitSet toString */
   public String toString() {
      StringBuffer sb = new StringBuffer();
      // Elements print as 1-based numbers, each followed by a space, e.g. {0, 4} gives "1 5 ".
      for (int i=lowest(); i>=0; i=next(i+1))
         sb.append(i+1).append(' ');
      return sb.toString();
   }//end ToString ================================================ Java

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException
   rethrowUnchecked(Throwable cause) throws T {
	  // Type erasure makes this cast unchecked, so the original throwable propagates unchanged and
	  // undeclared. The RuntimeException return type lets callers write "throw
	  // rethrowUnchecked(t)"; the method never returns normally.
	  throw (T)cause;
   }
}
