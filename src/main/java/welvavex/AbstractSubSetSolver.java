package welvavex;

import java.io.Serializable;
import java.util.EventListener;
import java.util.ResourceBundle;

// Provide static services to find subsets within AbstractSolver cells maps.
abstract 
public class AbstractSubSetSolver extends AbstractSolver 
implements Serializable
{
   static final long serialVersionUID = 1L;
   
   /**
    * Scratch buffers shared by every search below, which is why those methods are static
    * synchronized. They hold at most 32 entries, so more than 32 non-empty maps overflow them.
    */
   private static final int[] stack = new int[32];
   private static final int[] bits = new int[32];
   /**
    * Reused result holders: listeners get the same two objects on every call and must copy them to
    * keep a result.
    */
   private static MyBitSet sSubsetX, sSubsetY;
   
   // return codes from findSubset().
   public static final byte noSubSetFound = 0;
   public static final byte usefulSubSetFound = 1;
   public static final byte uselessSubSetFound = 2;       
      
   public AbstractSubSetSolver() {
   }
   
   public AbstractSubSetSolver(int maxSize) {
      super(maxSize);
   }
   
   public boolean hasPatternSize() {
      return true;
   }

   public int getDefaultMinSize() {
      return 2;
   }
   
   public String nameForCount(int count) {
      ResourceBundle resBundle = WelvaVex.getResBundle();
      if ((1 <= count) && (count <= 5))
         return resBundle.getString("SubSet" + count);
      else
         return resBundle.getString("SubSet");
   }
   
   public boolean isEnabled() {
      // A size of 0 or Integer.MAX_VALUE means no limit, so the solver is always enabled.
      if (_maxSize==0 || _maxSize==Integer.MAX_VALUE)
         return true;
      
      // limit naked subsets to at most half-grid.
      int gridSize = _doc._grid._gridSize;
      // E.g. a 9-wide grid allows subsets of at most 4.
      int gridMaxSubsetSize = gridSize / 2;
      return (_maxSize <= gridMaxSubsetSize); 
   }
      
   // returns an integer set formed by combining the input ints as bits.
   // note: this gives a canonical form to store the subset items.
   private static int ints2bits(int[] ints, int len) {
      // Each int must be in 0..31 to get its own bit, e.g. [1,9,4] gives 0x212.
      int bits = 0;
      for (int i=0; i<len; ++i)
         bits |= (1 << ints[i]);
      return bits;
   }
   
   // Find subset of size 1 <= size <= maxSize.
   // Note: Passed maps are modified to remove subsets from superset.
   public static synchronized byte findSubset(
      int[] maps, int mapLen, // array of maps, first mapLen values are considered.
      int minSubSetSize,      // maximum subset size.
      MyBitSet subset,        // return the subset items as bits in subset._bits.
                              //       e.g. [1,9,4] is returned as 0x212 (==2**1 + 2**4 + 2**9).
      MyBitSet supset, // return the subset support items as bits in supset._bits.
      boolean usefulOnly // return only useful subsets, else any subset found.
   )
   {
      // A mapLen of 0 means the whole array.
      if (mapLen==0)
         mapLen = maps.length;
      // build stack of non-empty entries.
      int msize = 0;
      int superset = 0;
      int last = 0;
      for (int i=0; i<mapLen; ++i)
         if (maps[i] != 0) {
            // last is the highest non-empty index; the search ends once slot 0 reaches it.
            last = i;
            superset |= maps[stack[msize++] = i];
         }
      // basic tests.
      if (msize < 2)           
         return 0;              // no possible subset.
      // Despite its name, minSubSetSize is the largest subset size tried. With 0 it defaults to
      // half the maps, e.g. 9 gives 4.
      if (minSubSetSize == 0)
         minSubSetSize = mapLen / 2; // half-houses default.
      // Keep at least one map outside the subset, so it has a proper superset to clear.
      if (minSubSetSize >= msize) 
         minSubSetSize = msize-1;
      
      //----------------------------------------------------------------
      // forward/backward search for subsets in stack.
      int subSize = 0;
      // stack[0..subSize) holds the chosen map indexes in increasing order. bits[k] holds the
      // value mask before the k-th was added, so backtracking restores it.
      int indx = -1;
      int maxi, subset_mask = 0;
      bsearch: while (stack[0] < last) {
         maxi = msize;
         // Picks the smallest unchosen index above indx, enumerating index combinations in
         // lexicographic order. Setting indx to last forces a backtrack.
         if (indx < last  &&  subSize < minSubSetSize)
            for (int i=subSize; i<msize; ++i) 
               if (stack[i] > indx  &&  
                   (maxi >= msize  ||  stack[i] < stack[maxi]))
                  maxi  = i;
         
         if (maxi >= msize) {
            if (subSize == 0)
               break bsearch; // no subset found.
            // Pop the last choice; the next pick must come after it.
            indx = stack[--subSize];
            subset_mask = bits[subSize];
         }
         else {
            indx = stack[maxi];
            stack[maxi] = stack[subSize];
            stack[subSize] = indx;
            bits[subSize++] = subset_mask;
            subset_mask |= maps[indx];
            int cnt = MyNumSet.count(subset_mask );
            // k maps sharing exactly k values form a locked set.
            if (cnt == subSize) {
               // locked subset: remove subset values from the other maps.
               boolean hasUseful = false;
               for (int i=subSize; i<msize; ++i) {
                  int other = stack[i];
                  if ((maps[other] & subset_mask) != 0) {
                     hasUseful = true;
                     // The caller's maps are changed in place here.
                     maps[other] &= ~subset_mask; // remove subset mask...
                  }
               }
               if (hasUseful || !usefulOnly) {
                  subset.setSet(ints2bits(stack, subSize));
                  supset.setSet(subset_mask);
                  return (byte)(hasUseful? 
                        usefulSubSetFound : uselessSubSetFound);
               }
               // No superset of a locked set is tried.
               indx = last; // backtrack...
               continue;
            }
            // Stop extending once the union has more values than the largest size, since adding
            // maps never shrinks it.
            if (cnt <= minSubSetSize)
               continue;
            indx = last;
         }
      }
      // no subset found.
      return 0;
   }

   // Find subsets of size: minSize <= size <= maxSize.
   // If listener.foundSubSet() returns false, continue to look for other subsets.
   // You can iterate through all possible subsets by just returning false.
   public static synchronized int findSubsets(
      int[] maps, int mapLen, // array of maps, first mapLen values are considered.
      int minSize,            // minimum subset size.
      int maxSize,            // maximum subset size.
      SubSetListener listener // called for each subset found.
   )
   {
      if (mapLen==0)
         mapLen = maps.length;
      // build stack of non-empty entries.
      int msize = 0;
      int superset = 0;
      int last = 0;
      for (int i=0; i<mapLen; ++i)
         if (maps[i] != 0) {
            last = i;
            superset |= maps[stack[msize++] = i];
         }
      // basic tests.
      if (minSize == 0)
         minSize = 2;
      // findSubsets never changes maps. A minSize of 0 means 2.
      if (msize < minSize) {
         return 0;              // no possible subset.
      }
      if (maxSize == 0)
         maxSize = Math.max(minSize, mapLen / 2); // half-houses default.
      if (maxSize >= msize) 
         maxSize = msize-1;
      
      //----------------------------------------------------------------
      // forward/backward search for subsets in stack.
      int subSize = 0;
      int cnt, indx = -1;
      int maxi, found=0, subset_mask = 0;
      bsearch: while (stack[0] < last) {
         maxi = msize;
         if (indx < last  &&  subSize < maxSize)
            for (int i=subSize; i<msize; ++i)
               if (stack[i] > indx && 
                   (maxi >= msize || stack[i] < stack[maxi]))
                  maxi  = i;
         
         if (maxi >= msize) {
            if (subSize == 0)
               break bsearch; // no more subsets.
            indx = stack[--subSize];
            subset_mask = bits[subSize];
         }
         else {
            indx = stack[maxi];
            stack[maxi] = stack[subSize];
            stack[subSize] = indx;
            bits[subSize++] = subset_mask;
            subset_mask |= maps[indx];
            cnt = MyNumSet.count(subset_mask);
            // After a hit, the search goes on extending the same set while its values stay within
            // maxSize.
            if (cnt == subSize 
            &&  subSize >= minSize 
            &&  subSize <= maxSize) {
               if (sSubsetX == null) {
                  sSubsetX = new MyBitSet();
                  sSubsetY = new MyBitSet();
               }
               ++found;
               sSubsetX.setSet(ints2bits(stack, subSize));
               sSubsetY.setSet(subset_mask);
               // A true return stops the search. Values are passed first, then indexes.
               if (listener.foundSubSet(sSubsetY, sSubsetX))
                  break bsearch;
            }
            if (cnt > maxSize)
               indx = last;
         }
      }
      return found;
   }
   
   // Find almost locked sets: minSize maps sharing exactly minSize+1 values.
   // Use toBeResolved to find only those sets whose values intersect it
   // at least twice.
   public static synchronized 
   int findALS(
      int[] maps, int mapLen, // array of maps, first mapLen values are considered.
      int minSize,            // size of remainder set.
      SubSetListener listener,// called for each remainder set found.
      MyBitSet toBeResolved   // may be null: find only remainder sets
                              // containing pattern elements.
   )
   {
      if (mapLen == 0)
         mapLen = maps.length;
      if (sSubsetX == null) {
         sSubsetX = new MyBitSet();
         sSubsetY = new MyBitSet();
      }
      
      // first, delete all inner naked subsets with size <= minSize.
      while (findSubset(maps, mapLen, minSize, sSubsetX, sSubsetY, false) 
                != 0) 
      {
         for (int i = 0; i < mapLen; ++i)
            maps[i] &= ~sSubsetY._bits;
      }
      
      // build stack of non-empty entries.
      int msize = 0;
      int superset = 0;
      int last = 0;
      for (int i=0; i<mapLen; i++)
         if (maps[i] != 0) {
            last = i;
            superset |= maps[stack[msize++] = i];
         }
      // The 0 default is the same half-maps size that findSubset used above.
      if (minSize == 0)
         minSize = mapLen / 2;
      // basic tests.
      if (msize < minSize) {
         return 0;              // empty result.
      }
      if (toBeResolved != null) {
         // The union of all values must meet toBeResolved at least twice, or no set can.
         int inter = toBeResolved.countIntersections(superset);
         if (inter < 2)
            return 0;
      }
      
      // forward/backward search for subsets in msize-length stack.
      int indx = -1;
      int maxi, found=0, subSize = 0;
      int subset_mask = 0;
      bsearch: while (stack[0] < last) {
         maxi = msize;
         if (indx < last  &&  subSize < minSize)
            for (int i=subSize; i<msize; ++i)
               if (stack[i] > indx && 
                   (maxi >= msize || stack[i] < stack[maxi]))
                  maxi  = i;
         if (maxi >= msize) {
            if (subSize == 0)
               break bsearch;
            indx = stack[--subSize];
            subset_mask = bits[subSize];
         }
         else {
            indx = stack[maxi];
            stack[maxi] = stack[subSize];
            stack[subSize] = indx;
            bits[subSize++] = subset_mask;
            subset_mask |= maps[indx];
            int cnt = MyNumSet.count(subset_mask);
            // An almost locked set: k maps sharing k+1 values, reported only at exactly minSize
            // maps.
            if (cnt == subSize+1) {
               // got subSize maps sharing subSize+1 values.
               if (subSize == minSize) {
                  if (toBeResolved != null) {
                     int inter = toBeResolved.countIntersections(subset_mask);
                     if (inter < 2)
                        continue;
                  }
                  sSubsetX.setSet(ints2bits(stack, subSize));
                  sSubsetY.setSet(subset_mask);
                  ++found;
                  if (listener.foundSubSet(sSubsetY, sSubsetX))
                     break bsearch;
               }
            }
            // Once the union has more than minSize+1 values, no extension can qualify.
            if (cnt > minSize+1)
               indx = last;
         }
      }
      // end bsearch
      return found;
   }

   public interface SubSetListener extends EventListener {
      /**
       * Return true to stop the search.
       */
      public abstract boolean foundSubSet(MyBitSet values, MyBitSet indexes);
   }
   
}
